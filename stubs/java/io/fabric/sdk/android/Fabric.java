// Stand-in for the Fabric SDK that starts crash-reporting kits (not served here): starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
