// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts crash reporting kits. Nothing is
// reported anywhere here; Fabric keeps the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(Arrays.asList(kits));
        }
        return instance;
    }
}
