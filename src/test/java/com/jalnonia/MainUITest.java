package com.jalnonia;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TabHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jalnonia.service.RemindService;

@RunWith(RobolectricTestRunner.class)
public class MainUITest {

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void startShowsFiveTabsGridDatabaseAndService() throws Exception {
		MainUI main = Robolectric.buildActivity(MainUI.class).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		ExpressIndex index = (ExpressIndex) main.getLocalActivityManager().getActivity("tab_express");
		GridView grid = (GridView) index.findViewById(R.id.common_express);
		assertEquals(12, grid.getAdapter().getCount());
		Cursor c = MainUI.dbHelper.getReadableDatabase().rawQuery("select name from sqlite_master where name = 'remind'", null);
		assertTrue(c.moveToFirst());
		c.close();
		AppHost.waitFor(() -> MainUI.remindService != null);
		assertTrue(MainUI.remindService instanceof RemindService.ServiceBinder);
	}
}
