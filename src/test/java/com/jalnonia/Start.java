package com.jalnonia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * The start, not a test: does the host's part (the server stand-in on 127.0.0.1, the launcher's
 * start of MainUI), prints the first screen and writes its picture to target/main.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void start() throws Exception {
		MainUI main = Robolectric.buildActivity(MainUI.class).setup().get();
		AppHost.waitFor(() -> MainUI.remindService != null);
		StringBuilder tabs = new StringBuilder("Tabs:");
		for (int id : new int[] { R.id.main_tab_express, R.id.main_tab_query, R.id.main_tab_remind, R.id.main_tab_history, R.id.main_tab_more })
			tabs.append(' ').append(((RadioButton) main.findViewById(id)).getText());
		System.out.println(tabs);
		Activity express = main.getLocalActivityManager().getActivity("tab_express");
		GridView grid = (GridView) express.findViewById(R.id.common_express);
		StringBuilder couriers = new StringBuilder("Couriers:");
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			couriers.append(' ').append(((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("itemText"));
		System.out.println(couriers);

		View window = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/main.png");
	}
}
