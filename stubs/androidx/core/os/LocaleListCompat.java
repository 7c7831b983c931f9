/*
 * Stand-in for androidx.core's LocaleListCompat, which no registry here serves: it wraps the
 * platform's android.os.LocaleList.
 */
package androidx.core.os;

import android.os.LocaleList;

public final class LocaleListCompat {
    private final LocaleList locales;

    private LocaleListCompat(LocaleList locales) {
        this.locales = locales;
    }

    public static LocaleListCompat forLanguageTags(String tags) {
        return new LocaleListCompat(LocaleList.forLanguageTags(tags));
    }

    public static LocaleListCompat getEmptyLocaleList() {
        return new LocaleListCompat(LocaleList.getEmptyLocaleList());
    }

    public boolean isEmpty() {
        return locales.isEmpty();
    }

    public Object unwrap() {
        return locales;
    }
}
