// Stand-in for the social sharing SDK, which no registry here serves: it hands the text to
// Android's own share sheet.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

public class UMServiceFactory {

	public static void shareTo(Activity activity, String text, Bitmap image) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(send, null));
	}
}
