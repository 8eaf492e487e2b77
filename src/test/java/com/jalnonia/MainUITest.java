/*
 * Robolectric tests of the main screen and the More tab against the stub server started by
 * AppHost. They check what startup builds (five tabs, the courier grid, the remind table, the
 * bound service) and what it stores from the update server. They also check that each radio button
 * shows its tab, that the update check compares against the server's version code, and that
 * packaged resource ids match R. Expected keys and URLs come from the stub's settings file, which
 * is copied fresh for each test.
 */
package com.jalnonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.jalnonia.service.RemindService;

import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainUITest {

	@Rule
	public AppHost host = new AppHost();

	@Test
	public void startShowsFiveTabsGridDatabaseServiceAndServerFlags() throws Exception {
		MainUI main = AppHost.startMain();
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		ExpressIndex index = (ExpressIndex) main.getLocalActivityManager().getActivity("tab_express");
		GridView grid = (GridView) index.findViewById(R.id.common_express);
		// Twelve grid cells, of which only the first eleven must carry an image.
		assertEquals(12, grid.getAdapter().getCount());
		for (int i = 0; i < 11; i++)
			assertNotEquals(0, ((java.util.HashMap<?, ?>) grid.getAdapter().getItem(i)).get("itemImage"));
		// The cursor has a row only if a table named remind exists.
		Cursor c = MainUI.dbHelper.getReadableDatabase().rawQuery("select name from sqlite_master where name = 'remind'", null);
		assertTrue(c.moveToFirst());
		c.close();
		assertTrue(MainUI.remindService instanceof RemindService.ServiceBinder);

		SharedPreferences prefs = main.getSharedPreferences("com.jalnonia", 0);
		// The update-server answers are stored from another thread, so the looper is pumped until
		// the download URL appears before the other values are checked.
		AppHost.waitFor(() -> !prefs.getString("download_url", "").equals(""));
		assertEquals("http://update.example/download.html", prefs.getString("download_url", ""));
		assertEquals("stub-express-key-0001", prefs.getString("ekey", ""));
		assertEquals("stub-express-key-0001", UtilityTools.QUERY_KEY);
		assertEquals(1, prefs.getInt("recomand", 0));
		assertEquals("http://update.example/recommend.html", prefs.getString("recomandUrl", ""));
		assertEquals("1", prefs.getString("adWall", ""));
		// The More tab's new-mark shows after startup.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_new_tv).getVisibility());
	}

	@Test
	public void radioButtonsSwitchTabsAndStartTheirActivities() throws Exception {
		MainUI main = AppHost.startMain();
		int[] buttons = { R.id.main_tab_query, R.id.main_tab_remind, R.id.main_tab_history, R.id.main_tab_more, R.id.main_tab_express };
		// Same order as buttons, with the express tab last, so the test also switches away from
		// and back to the first tab.
		Class<?>[] screens = { ExpressQuery.class, ExpressRemind.class, ExpressHistory.class, ExpressMore.class, ExpressIndex.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], main.getCurrentActivity().getClass());
		}
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_tab_new_tv).getVisibility()); // seen on the More tab
	}

	@Test
	public void checkUpdateShowsNewerVersionOrLatestAndAboutShowsVersion() throws Exception {
		MainUI main = AppHost.startMain();
		Activity more = AppHost.openTab(main, R.id.main_tab_more);
		more.findViewById(R.id.check_update).performClick();
		CheckUpdate update = AppHost.startNext(main);
		AppHost.waitFor(() -> update.findViewById(R.id.update_result).getVisibility() == View.VISIBLE);
		// The app's own version name; the newer 1.1 comes from the stub settings.
		assertEquals("1.0版本", ((TextView) update.findViewById(R.id.app_version)).getText().toString());
		assertEquals("检测到有新版本1.1", ((TextView) update.findViewById(R.id.update_text)).getText().toString());
		update.findViewById(R.id.update_btn).performClick();
		Intent download = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://update.example/express.apk", download.getDataString());

		// Setting the copied settings to versionCode=1 makes the second check expect the
		// latest-version text and a hidden button.
		Files.writeString(host.settings.toPath(), Files.readString(host.settings.toPath()).replace("versionCode=2", "versionCode=1"));
		more.findViewById(R.id.check_update).performClick();
		CheckUpdate latest = AppHost.startNext(main);
		AppHost.waitFor(() -> latest.findViewById(R.id.update_result).getVisibility() == View.VISIBLE);
		assertEquals("当前已是最新版本", ((TextView) latest.findViewById(R.id.update_text)).getText().toString());
		assertEquals(View.GONE, latest.findViewById(R.id.update_btn).getVisibility());

		more.findViewById(R.id.about_us).performClick();
		AboutUs about = AppHost.startNext(main);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void packagedResourcesKeepTheIdsOfRJava() throws Exception {
		Resources res = org.robolectric.RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		// Compares every public field of every nested R class with the id the packaged resources
		// give for that type and name, and skips names that resolve to 0.
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				int packaged = res.getIdentifier(field.getName(), type.getSimpleName(), "com.jalnonia");
				if (packaged != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), packaged);
					checked++;
				}
			}
		}
		// Requires many matches, so the test cannot pass by finding none.
		assertTrue(checked > 250);
	}
}
