/*
 * Stand-in for androidx.appcompat's AppCompatDelegate, which no registry here serves: it keeps the
 * application's chosen locales for the running process and recreates every live
 * AppCompatActivity, which applies them as it attaches again.
 */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AppCompatDelegate {
    static final Set<Activity> ACTIVITIES = new LinkedHashSet<>();
    private static LocaleListCompat applicationLocales = LocaleListCompat.getEmptyLocaleList();

    private AppCompatDelegate() {
    }

    public static LocaleListCompat getApplicationLocales() {
        return applicationLocales;
    }

    public static void setApplicationLocales(LocaleListCompat locales) {
        applicationLocales = locales;
        for (Activity activity : new ArrayList<>(ACTIVITIES)) activity.recreate();
    }
}
