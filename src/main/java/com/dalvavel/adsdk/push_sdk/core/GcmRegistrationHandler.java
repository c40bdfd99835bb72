/*
 * Runs the push registration chain on a background executor. It refreshes the sender id from a
 * remote JSON config when the last check is more than seven days old, deletes the token of a
 * replaced sender id, gets a GCM token through InstanceID, and then posts it with registerDevice.
 * Each step that can fail for a passing reason reschedules only itself through ExponentialBackoff,
 * under its own key, and passes the Bundle it received back into scheduleRetry. The static
 * registering flag stops start from launching overlapping runs. Only the chain's end states clear
 * it: server acceptance, a non-numeric stored sender id, or a JSON build error.
 */
package com.dalvavel.adsdk.push_sdk.core;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;
import com.dalvavel.adsdk.TaskScheduler;
import com.dalvavel.adsdk.push_sdk.DalvavelPushSdk;
import com.dalvavel.adsdk.push_sdk.retry.ExponentialBackoff;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistrationHandler {
    /**
     * Set by start and cleared only at the chain's end states; while it is set, further start
     * calls are ignored with a warning. A chain that keeps retrying keeps it set.
     */
    private static boolean registering = false;

    /**
     * Hands the work to TaskScheduler's executor because every later step makes blocking network
     * or InstanceID calls.
     */
    public static void start() {
        if(!registering) {
            registering = true;
            TaskScheduler.getExecutor().execute(new Runnable() {
                public void run() {
                    GcmRegistrationHandler.refreshSenderId(null);
                }
            });
        } else {
            PushLogger.logWarning("VpGcmRegistrationHandler", "Process was already started, not starting it again");
        }

    }

    /**
     * retryBundle is null on the first pass. On a retry it is the Bundle the backoff delivered,
     * and it is passed straight back to scheduleRetry. When the cached id is still fresh, the
     * fetch is skipped and registration uses whatever PushTokenStore holds.
     */
    private static void refreshSenderId(Bundle retryBundle) {
        if(isSenderIdStale()) {
            PushLogger.logInfo("VpGcmRegistrationHandler", "Updating Adnest SenderID");
            String oldSenderId = PushTokenStore.getSenderId();
            String json = ConnectionManager.fetchUrlContent("https://config.adnest.example/push_sdk/sender_id.json");
            String senderId = parseSenderId(json);
            PushLogger.logInfo("VpGcmRegistrationHandler", "Received response: \n" + json + "\nExtracted SenderID: " + senderId);
            // parseSenderId returns "" for a null response, bad JSON or a missing field, so all of
            // these fail this check and lead to a retry. A valid id equal to the stored one skips
            // unregistering but still renews the saved timestamp through saveSenderId.
            if(SdkUtils.isNumericId(senderId)) {
                if(!senderId.equals(oldSenderId)) {
                    // The old token is deleted before the store switches ids, so registerWithGcm
                    // below reads the new id. An unregister failure schedules its own retry and
                    // doesn't stop the rest of this pass.
                    unregisterSenderId(oldSenderId, null);
                    PushTokenStore.setSenderId(senderId);
                }
                saveSenderId(senderId);

                registerWithGcm(null);
            } else {
                PushLogger.logWarning("VpGcmRegistrationHandler", "Received invalid SenderID: " + senderId + ". Will try again...");
                retryFetchSenderId(retryBundle);
            }
        } else {
            registerWithGcm(null);
        }

    }

    private static void retryFetchSenderId(Bundle result) {
        ExponentialBackoff.scheduleRetry(result, "vp_fetch_sender_id_exponential_backoff", true, new ExponentialBackoff.BackoffCallback() {
            public void onRetry(Bundle result) {
                GcmRegistrationHandler.refreshSenderId(result);
            }
        });
    }

    // The sender id is re-fetched once a week
    private static boolean isSenderIdStale() {
        SharedPreferences prefs = SdkPreferences.getPrefs();
        // A missing key defaults to 0, so a fresh install always counts as stale and fetches on
        // its first run. For example, with a last check at time T the id becomes stale once now
        // passes T + 604800000 ms.
        long lastCheckTime = prefs.getLong("vp_sender_id_last_check_time", 0L);
        return lastCheckTime + TimeUnit.DAYS.toMillis(7L) < System.currentTimeMillis();
    }

    /**
     * Returns "" rather than null on every failure so that isNumericId can reject all of them the
     * same way. A JSON object without "sender_id" also gives "".
     */
    private static String parseSenderId(String string) {
        String senderId = "";
        if(string != null) {
            try {
                JSONObject json = new JSONObject(string);
                senderId = json.optString("sender_id", "");
            } catch (Exception exception) {
                PushLogger.logVerbose("VpGcmRegistrationHandler", "Received invalid JSON", exception);
            }
        } else {
            PushLogger.logError("VpGcmRegistrationHandler", "Received invalid response");
        }

        return senderId;
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     * The stored timestamp is what the next isSenderIdStale call compares against.
     */
    private static void saveSenderId(String senderId) {
        PushLogger.logInfo("VpGcmRegistrationHandler", "Saving new SenderID to SharedPrefs");
        SharedPreferences prefs = SdkPreferences.getPrefs();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("vp_dalvavel_sender_id", senderId);
        prefsEditor.putLong("vp_sender_id_last_check_time", System.currentTimeMillis());
        prefsEditor.apply();
    }

    /**
     * Only numeric ids are unregistered, so an empty previous id is skipped without a log entry.
     * An exception from deleteToken schedules a retry of this same step with the captured
     * senderId.
     */
    private static void unregisterSenderId(final String senderId, final Bundle retryBundle) {
        try {
            if(SdkUtils.isNumericId(senderId)) {
                PushLogger.logInfo("VpGcmRegistrationHandler", "Unregistering from SenderID: " + senderId);
                InstanceID instanceID = InstanceID.getInstance(DalvavelPushSdk.getAppContext());
                instanceID.deleteToken(senderId, "GCM");
                PushLogger.logInfo("VpGcmRegistrationHandler", "Unregistered from SenderID: " + senderId);
            }
        } catch (Exception exception) {
            PushLogger.logError("VpGcmRegistrationHandler", "Couldn\'t unregister from SenderID: " + senderId + ". Will try again...");
            retryUnregister(senderId, retryBundle);
            PushLogger.logVerbose("VpGcmRegistrationHandler", exception);
        }

    }

    private static void retryUnregister(final String senderId, Bundle result) {
        ExponentialBackoff.scheduleRetry(result, "vp_unregister_from_sender_id_exponential_backoff", true, new ExponentialBackoff.BackoffCallback() {
            public void onRetry(Bundle result) {
                GcmRegistrationHandler.unregisterSenderId(senderId, result);
            }
        });
    }

    /**
     * Reads the id from PushTokenStore rather than taking it as a parameter, so a retry picks up
     * the latest stored value. On success the token is stored and sendTokenToServer starts with a
     * null bundle, which gives that step its own backoff. A non-numeric id ends the chain and
     * clears registering.
     */
    private static void registerWithGcm(Bundle result) {
        String senderId = PushTokenStore.getSenderId();
        PushLogger.logInfo("VpGcmRegistrationHandler", "Registering with SenderID: " + senderId);
        if(SdkUtils.isNumericId(senderId)) {
            InstanceID instanceID = InstanceID.getInstance(DalvavelPushSdk.getAppContext());

            try {
                String token = instanceID.getToken(senderId, "GCM", null);
                PushTokenStore.setGcmToken(token);
                PushLogger.logInfo("VpGcmRegistrationHandler", "Received GCM token");
                sendTokenToServer(senderId, null);
            } catch (Exception exception) {
                PushLogger.logVerbose("VpGcmRegistrationHandler", "Failed to fetch GCM token, will try again...", exception);
                retryRegisterWithGcm(result);
            }
        } else {
            PushLogger.logError("VpGcmRegistrationHandler", "Can\'t fetch GCM token, invalid SenderID: " + senderId);
            registering = false;
        }

    }

    private static void retryRegisterWithGcm(Bundle result) {
        ExponentialBackoff.scheduleRetry(result, "vp_fetch_token_from_gcm_exponential_backoff", true, new ExponentialBackoff.BackoffCallback() {
            public void onRetry(Bundle result) {
                GcmRegistrationHandler.registerWithGcm(result);
            }
        });
    }

    /**
     * Success needs status_code 0 in the JSON reply. A JSONException means the payload itself
     * couldn't be built, so the chain ends without retrying. A rejecting reply or any other
     * exception is retried.
     */
    private static void sendTokenToServer(final String senderId, Bundle result) {
        PushLogger.logInfo("VpGcmRegistrationHandler", "Sending GCM token to Adnest server...");

        try {
            String response = ConnectionManager.registerDevice(senderId);
            if(isServerAccepted(response)) {
                registering = false;
                PushLogger.logInfo("VpGcmRegistrationHandler", "GCM token sent to Adnest server successfully, finished registration process");
            } else {
                PushLogger.logError("VpGcmRegistrationHandler", "GCM token was not sent to Adnest server successfully, will try again...");
                retrySendToken(senderId, result);
            }
        } catch (JSONException exception) {
            PushLogger.logVerbose("VpGcmRegistrationHandler", "JSONException occured while trying to send GCM token to Adnest server, won\'t try again (it will propably happen everytime)", exception);
            registering = false;
        } catch (Exception exception) {
            PushLogger.logVerbose("VpGcmRegistrationHandler", "Unexpected exception occured while trying to send GCM token to Adnest server, will try again...", exception);
            retrySendToken(senderId, result);
        }

    }

    private static void retrySendToken(final String senderId, Bundle result) {
        ExponentialBackoff.scheduleRetry(result, "vp_send_token_to_vp_server_exponential_backoff", true, new ExponentialBackoff.BackoffCallback() {
            public void onRetry(Bundle result) {
                GcmRegistrationHandler.sendTokenToServer(senderId, result);
            }
        });
    }

    /**
     * A non-zero code, an absent code (read as -1), a null response or an unparsable response all
     * count as rejection. For example, {"status_code":0} is accepted, but {"status_code":1} and {}
     * are not.
     */
    private static boolean isServerAccepted(String response) {
        boolean serverAccepted = false;
        if(response != null) {
            try {
                JSONObject json = new JSONObject(response);
                int statusCode = json.optInt("status_code", -1);
                if(statusCode == 0) {
                    serverAccepted = true;
                }
            } catch (Exception exception) {
                PushLogger.logVerbose("VpGcmRegistrationHandler", "Couldn\'t read response from sending GCM token to Adnest server", exception);
            }
        }

        return serverAccepted;
    }
}
