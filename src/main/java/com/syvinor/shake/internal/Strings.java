package com.syvinor.shake.internal;

/**
 * Utility methods for working with Strings.
 */
public final class Strings {

    /**
     * Returns the string value or empty string if value is null, for {@link String}.
     *
     * @param value string value
     * @return string value or empty string if value is null
     */
    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns {@code true} if value is {@code null} or is empty (equals to "").
     *
     * @param value string value
     * @return {@code true} if value is {@code null} or is empty (equals to ""),
     * {@code false} otherwise.
     */
    public static boolean isNullOrEmpty(String value) {
        if (null == value) {
            return true;
        }
        return value.isEmpty();
    }
}
