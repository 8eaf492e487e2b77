// Stand-in for the analytics SDK's own update prompt, which no registry here serves: it does
// nothing (CheckUpdate is the app's real update check).
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
