package com.selnedor.game.shared;

/**
 * The configuration of the running build.
 */
public class RuntimeConfiguration {
    /**
     * True for a debuggable build; set from the app's flags when the game activity is created.
     */
    public static boolean IS_DEBUG = false;
}
