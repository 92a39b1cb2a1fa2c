// Stand-in for Fabric's kit base class (io.fabric.sdk.android.Kit): a service that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
