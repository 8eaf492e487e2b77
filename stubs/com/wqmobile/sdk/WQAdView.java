// Stand-in for the ad SDK's ad wall, which no registry here serves: it shows nothing.
package com.wqmobile.sdk;

import android.content.Context;

public class WQAdView {

	public static void openAdWall(Context context, String adSlot, String accountKey) {
	}
}
