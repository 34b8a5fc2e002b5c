// Stand-in for Fabric (a crash-reporting service that cannot be had here): starting it does nothing.
package io.fabric.sdk.android;

import android.content.Context;
import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}
