/*
 * Stand-in for Fabric, which is not served: with() starts nothing and logs the kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    private static final Fabric sFabric = new Fabric();

    /**
     * Accepts any Object as a kit, unlike Fabric, whose with() takes only Kit arguments.
     */
    public static Fabric with(Context context, Object... kits) {
        Log.d("Fabric", "with " + Arrays.toString(kits));
        return sFabric;
    }
}
