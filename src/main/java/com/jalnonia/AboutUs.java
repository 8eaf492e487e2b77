/*
 * Shows an untitled screen with the app's version name, read through UtilityTools.getVersionName,
 * and a back control that finishes the activity.
 */
package com.jalnonia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AboutUs extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// window feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_us);
		initView();
	}
	
	private void initView(){
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Activity)v.getContext()).finish();
			}
		});
		String version = UtilityTools.getVersionName(this);
		((TextView)findViewById(R.id.app_version)).setText(version);
	}
}
