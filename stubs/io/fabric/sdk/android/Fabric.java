// Stand-in for Fabric: keeps the kits it is started with and logs that they started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        instance = new Fabric(Arrays.asList(kits));
        for (Kit kit : kits) {
            Log.i("Fabric", "Crash reporting stand-in started: " + kit.getClass().getSimpleName());
        }
        return instance;
    }
}
