// Stand-in for Fabric: logs that the kits it is started with (the crash reporter) started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Only logs; Fabric.with initialises each kit.
     */
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Crash reporting stand-in started: " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
