/*
 * Stand-in for Fabric, which starts the Crashlytics kit; no package registry serves it. Nothing
 * is sent anywhere: the kits are only kept.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    /**
     * The context is ignored and any objects pass as kits, whereas Fabric's own with takes Kit
     * instances and starts them with that context.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
