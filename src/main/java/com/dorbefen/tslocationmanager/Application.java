package com.dorbefen.tslocationmanager;

/**
 * Stand-in for the string decoder of the full library: the source hides its strings
 * behind decode(""), and this stand-in decodes nothing, returning its argument unchanged.
 */
public class Application {
    /**
     * Returns its argument unchanged.
     */
    public static String decode(String value) {
        return value;
    }
}
