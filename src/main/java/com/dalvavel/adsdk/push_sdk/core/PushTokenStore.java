/*
 * Keeps the sender id, the GCM token and a sent-to-server flag in static fields for the life of
 * the process; nothing here saves them.
 */
package com.dalvavel.adsdk.push_sdk.core;

public class PushTokenStore {
    private static String senderId = "";
    private static String gcmToken = "";
    private static boolean sentToServer = false;

    /**
     * Turns a null set through setSenderId back into "", so callers can use equals and isNumericId
     * without a null check.
     */
    public static String getSenderId() {
        if(senderId == null) {
            senderId = "";
        }

        return senderId;
    }

    public static void setSenderId(String senderId) {
        PushTokenStore.senderId = senderId;
    }

    public static String getGcmToken() {
        return gcmToken;
    }

    public static void setGcmToken(String gcmToken) {
        PushTokenStore.gcmToken = gcmToken;
    }

    public static boolean isSentToServer() {
        return sentToServer;
    }

    public static void setSentToServer(boolean isSent) {
        sentToServer = isSent;
    }
}
