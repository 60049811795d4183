package org.cyberix.commons.utils;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @param value The string to check.
     * @return True when the string is null, empty or whitespace only.
     */
    public static boolean isBlank(String value) {
        // String.isBlank also counts Unicode whitespace, so " \t\n" is blank.
        return value == null || value.isBlank();
    }
}
