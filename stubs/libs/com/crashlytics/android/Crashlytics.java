// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting kit of the Fabric SDK, not served by
// any registry here). It reports and keeps nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
