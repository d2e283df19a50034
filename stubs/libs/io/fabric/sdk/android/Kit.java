// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (crash reporting service, not served by any registry
// here): the base type of the kits Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
