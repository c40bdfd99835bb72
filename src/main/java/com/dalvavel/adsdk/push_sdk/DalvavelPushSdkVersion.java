package com.dalvavel.adsdk.push_sdk;

/**
 * DalvavelPushSdk version info
 */
public class DalvavelPushSdkVersion {

    /**
     * DalvavelPushSdk Library Version
     */
    public static final String VERSION = "101";
}
