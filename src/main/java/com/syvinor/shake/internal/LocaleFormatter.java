package com.syvinor.shake.internal;

import java.util.Locale;

public class LocaleFormatter {

    /**
     * Gives the underscore form, such as "en_US".
     */
    public static String formatLocale(Locale locale) {
        // A variant is added too, so language de, country DE and variant POSIX give "de_DE_POSIX".
        return locale.toString();
    }

}
