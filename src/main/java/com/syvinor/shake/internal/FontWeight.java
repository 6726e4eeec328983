/*
 * Maps an integer code to a font asset path. Code 1 gives MEDIUM and 2 gives BOLD; any other
 * value, including 0 and negatives, gives REGULAR.
 */
package com.syvinor.shake.internal;

public enum FontWeight {

    BOLD("fonts/HKGrotesk-Bold.otf"),
    MEDIUM("fonts/HKGrotesk-SemiBold.otf"),
    REGULAR("fonts/HKGrotesk-Regular.otf");

    public String fontPath;

    FontWeight(String fontPath) {
        this.fontPath = fontPath;
    }

    public static FontWeight fromCode(int value) {
        switch (value) {
            case 1:
                return MEDIUM;
            case 2:
                return BOLD;
        }

        return REGULAR;
    }

    public String getFontPath() {
        return fontPath;
    }

}
