/*
 * Robolectric tests of the history tab against AppHost's stub server. The first test opens three
 * result screens, then checks list order, opening an entry, deleting one and clearing all. The
 * second fills history through QueryResult.addHistory to test the fifty-entry limit and
 * de-duplication. History lives in the "history" preference of "com.jalnonia", with entries joined
 * by "##".
 */
package com.jalnonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void historyTabListsOpensDeletesAndClears() throws Exception {
		MainUI main = AppHost.startMain();
		AppHost.openResult("shentong", "268800000001");
		AppHost.openResult("yunda", "1200000000002");
		AppHost.openResult("yunda", "120000000000"); // its number begins the one above
		ExpressHistory history = AppHost.openTab(main, R.id.main_tab_history);
		ListView list = (ListView) history.findViewById(R.id.history_list);
		shadowOf(list).populateItems();
		assertEquals(3, list.getAdapter().getCount());
		// Newest first: the last order opened heads the list.
		assertEquals("yunda", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("companyID"));

		// Position 2 is the oldest entry, the first order opened.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent open = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(QueryResult.class.getName(), open.getComponent().getClassName());
		assertEquals("shentong", open.getStringExtra("company"));
		assertEquals("268800000001", open.getStringExtra("order"));

		// Deleting row 0 must remove 120000000000 but not 1200000000002, whose id starts with it;
		// the trailing underscore in the checks tells them apart.
		list.getChildAt(0).findViewById(R.id.cancel_history).performClick();
		assertEquals(2, list.getAdapter().getCount());
		SharedPreferences prefs = main.getSharedPreferences("com.jalnonia", 0);
		assertFalse(prefs.getString("history", "").contains("yunda_120000000000_"));
		assertTrue(prefs.getString("history", "").contains("##yunda_1200000000002_"));
		assertTrue(prefs.getString("history", "").contains("##shentong_268800000001_"));

		history.findViewById(R.id.title_btn).performClick();
		AppHost.confirm();
		// Clearing leaves only the bare separator.
		assertEquals("##", prefs.getString("history", ""));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.no_history).getVisibility());
	}

	@Test
	public void historyKeepsFiftyNewestAndOneEntryPerOrder() throws Exception {
		AppHost.startMain();
		QueryResult result = AppHost.openResult("shentong", "268800000001"); // the first after the app's empty "##"
		SharedPreferences prefs = result.getSharedPreferences("com.jalnonia", 0);
		for (int i = 0; i < 49; i++)
			result.addHistory("ems_" + i);
		result.addHistory("yunda_7");
		String[] entries = prefs.getString("history", "").split("##");
		// shentong, 49 ems entries and yunda_7 make 51. Keeping 50 drops shentong, so the split
		// gives an empty first piece plus 50 entries, newest at index 1.
		assertEquals(51, entries.length);
		assertTrue(entries[1].startsWith("yunda_7_"));
		assertTrue(entries[50].startsWith("ems_0_"));

		result.addHistory("ems_3");
		String history = prefs.getString("history", "");
		assertTrue(history.startsWith("##ems_3_"));
		// Re-adding ems_3 moves it to the front and leaves no other copy.
		assertEquals(history.indexOf("##ems_3_"), history.lastIndexOf("##ems_3_"));
	}
}
