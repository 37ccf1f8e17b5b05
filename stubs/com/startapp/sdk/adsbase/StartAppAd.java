// Stand-in for the StartApp ad SDK, which is not served: ads are not rebuilt, so a back press
// shows none.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
	public static void onBackPressed(Context context) {
	}
}
