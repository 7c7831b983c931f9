/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: a plain
 * android.app.Activity that applies the locales chosen through AppCompatDelegate when it attaches
 * and stays known to AppCompatDelegate while it lives, so that a change of locales recreates it.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

public class AppCompatActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        if (locales.isEmpty()) return;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocales((LocaleList) locales.unwrap());
        applyOverrideConfiguration(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.ACTIVITIES.add(this);
    }

    @Override
    protected void onDestroy() {
        AppCompatDelegate.ACTIVITIES.remove(this);
        super.onDestroy();
    }
}
