/*
 * Routes the SDK's log output through android.util.Log under tags that start with
 * "DalvavelPushSdk.", with a global on/off switch, a minimum level, and an optional interceptor.
 * logMessage handles plain messages, logThrowable handles exceptions, and each short public form
 * maps to one of these two. A broadcast can change the level at runtime. The level is saved in SDK
 * preferences, and registerLogLevelReceiver applies a saved level again at start-up.
 */
package com.dalvavel.adsdk.push_sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

public class PushLogger {
    /**
     * All state is static and shared across the process. The defaults log everything from VERBOSE
     * upward with no interceptor.
     */
    private static boolean enabled = true;
    private static String packageName = "";
    private static int minLevel = Log.VERBOSE;
    private static PushLogger.LogInterceptor logInterceptor;

    public static void setLogLevel(int level) {
        minLevel = level;
    }

    public static void setLogInterceptor(PushLogger.LogInterceptor interceptor) {
        logInterceptor = interceptor;
    }

    public static void setEnabled(boolean loggingEnabled) {
        enabled = loggingEnabled;
    }

    public static void setPackageName(Context context) {
        packageName = context.getPackageName();
    }

    /**
     * String.format runs only when args are passed, so a message containing a literal % and no
     * args is logged as it is. An interceptor consumes a message by returning true; if it returns
     * false, or there is no interceptor, the message goes to Logcat. Level 8 is passed to
     * logThrowable together with an AssertionError.
     */
    public static void logMessage(int logLevel, String tag, String message, Object... args) {
        if(enabled && minLevel <= logLevel && message != null) {
            String logTag = "DalvavelPushSdk";
            if(tag != null) {
                logTag = logTag + "." + tag;
            }

            if(args.length > 0) {
                message = String.format(message, args);
            }

            // Levels of ASSERT and above are never handed to the interceptor
            if(logInterceptor == null || logLevel >= Log.ASSERT || !logInterceptor.intercept(logLevel, logTag, message)) {
                switch(logLevel) {
                    case Log.VERBOSE:
                        Log.v(logTag, message);
                        break;
                    case Log.DEBUG:
                        Log.d(logTag, message);
                        break;
                    case Log.INFO:
                        Log.i(logTag, message);
                        break;
                    case Log.WARN:
                        Log.w(logTag, message);
                        break;
                    case Log.ERROR:
                        Log.e(logTag, message);
                        break;
                    case 8:
                        logThrowable(8, logTag, message, new AssertionError(message));
                }
            }

        }
    }

    /**
     * Compares minLevel only against ASSERT, not against logLevel, so exceptions are logged
     * whenever logging is enabled and minLevel is ASSERT or lower. The interceptor sees the
     * throwable but can't suppress the output, because its return value is ignored, and it
     * receives the tag without the prefix. The summary line is always written at error priority.
     * At VERBOSE the filtered stack frames and a one-line summary of the cause follow.
     */
    public static void logThrowable(int logLevel, String tag, String message, Throwable tr) {
        if(enabled && minLevel <= Log.ASSERT) {
            if(logInterceptor != null) {
                logInterceptor.intercept(logLevel, tag, message, tr);
            }

            String logTag = "DalvavelPushSdk";
            if(tag != null) {
                logTag = logTag + "." + tag;
            }

            String logMessage = "";
            if(message != null) {
                logMessage = message + ": ";
            }

            String baseMessage = logMessage + "<" + tr.getClass().getSimpleName() + "> " + tr.getMessage();
            Log.e(logTag, baseMessage);
            switch(logLevel) {
                case Log.VERBOSE:
                    Log.w("", baseMessage);
                    StackTraceElement[] stackTrace = tr.getStackTrace();
                    int count = stackTrace.length;

                    // Only frames from the library or the host app are printed
                    for(int index = 0; index < count; ++index) {
                        StackTraceElement stackTraceElement = stackTrace[index];
                        String className = stackTraceElement.getClassName();
                        if(className.contains("com.dalvavel.adsdk") || className.contains(packageName)) {
                            Log.w(logTag, stackTraceElement.toString());
                        }
                    }

                    if(tr.getCause() != null) {
                        Log.w(logTag, "Caused by: <" + tr.getCause().getClass().getSimpleName() + "> " + tr.getCause().getMessage());
                    }
                    break;
                case 1:
                    tr.printStackTrace();
            }

        }
    }

    public static void logVerbose(String tag, String message) {
        logMessage(Log.VERBOSE, tag, message);
    }

    public static void logVerbose(String message) {
        logMessage(Log.VERBOSE, null, message);
    }

    public static void logInfo(String tag, String message) {
        logMessage(Log.INFO, tag, message);
    }

    public static void logInfo(String message) {
        logMessage(Log.INFO, null, message);
    }

    public static void logWarning(String tag, String message) {
        logMessage(Log.WARN, tag, message);
    }

    public static void logError(String tag, String message) {
        logMessage(Log.ERROR, tag, message);
    }

    public static void logError(String message) {
        logMessage(Log.ERROR, null, message);
    }

    public static void logVerbose(String tag, String message, Throwable tr) {
        logThrowable(Log.VERBOSE, tag, message, tr);
    }

    public static void logVerbose(String message, Throwable tr) {
        logThrowable(Log.VERBOSE, null, message, tr);
    }

    public static void logVerbose(Throwable tr) {
        logThrowable(Log.VERBOSE, null, null, tr);
    }

    /**
     * A stored value of -1 means no level was saved; any other stored value is applied and also
     * turns logging back on. Each broadcast then enables logging, sets the level (VERBOSE when the
     * extra is missing) and stores it for the next start. The receiver is registered on the
     * application context, and each call registers another one.
     */
    public static void registerLogLevelReceiver(final Context context) {
        SharedPreferences prefs = SdkPreferences.getPrefs();
        int logLevel = prefs.getInt("vp_dalvavel_log_level", -1);
        if(logLevel != -1) {
            setEnabled(true);
            setLogLevel(logLevel);
        }

        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int logLevel = intent.getIntExtra("log_level", Log.VERBOSE);
                Log.i("DalvavelPushSdk.Log", "Received set debug level intent, log level: " + logLevel);
                PushLogger.setEnabled(true);
                PushLogger.setLogLevel(logLevel);
                SharedPreferences prefs = SdkPreferences.getPrefs();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("vp_dalvavel_log_level", logLevel);
                editor.apply();
            }
        }, new IntentFilter("com.dalvavel.log_level_broadcast_action"));
    }

    /**
     * Both methods return true to claim a message, but only the three-argument form's result is
     * acted on.
     */
    public interface LogInterceptor {
        boolean intercept(int level, String tag, String message);

        boolean intercept(int level, String tag, String message, Throwable throwable);
    }
}
