/*
 * Static state shared by the update code, with no instances.
 */
package com.zalvidor.shentu.constants;

public class GlobalStatus {
    // The game server whose extra files are updated; set at start from the settings.
    public static String sServerID;
}
