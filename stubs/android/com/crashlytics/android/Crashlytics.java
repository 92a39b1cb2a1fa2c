// Stand-in for Crashlytics' crash reporting kit (com.crashlytics.android.Crashlytics), given to the
// Fabric stand-in. Nothing is reported anywhere here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
