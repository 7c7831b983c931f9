package com.evlevia.talesfromthedeep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start (README): MainActivity launched under Robolectric, its host here, as the
 * launcher starts it. It runs through the opener to the menu and into level 1, and saves each
 * screen as a picture in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File folder = new File("target/screens");

    @Test
    public void start() throws IOException {
        folder.mkdirs();
        Device device = new Device();
        save(device, "1-studio");
        device.idle(Duration.ofMillis(3_000));
        save(device, "2-title");
        device.idle(Duration.ofMillis(2_200));
        save(device, "3-menu");
        device.click(R.id.buttonStart);
        device.choose(0);
        device.frames(60);
        save(device, "4-intro");
        device.tap(1100, 40);
        device.frames(60);
        save(device, "5-level-1");
    }

    private void save(Device device, String name) throws IOException {
        View window = device.activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File(folder, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
