/*
 * Holds the SDK version as a constant string, not a number.
 */
package com.dalvavel.adsdk;

public class SDKVersion {

    public static final String VERSION = "233";
}
