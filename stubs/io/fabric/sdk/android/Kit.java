// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK not served by any registry).
package io.fabric.sdk.android;

/** A part of the SDK that Fabric.with starts (Crashlytics, Answers). */
public abstract class Kit {

    public abstract String getIdentifier();
}
