/*
 * Robolectric tests for the background reminder service, reached through the RemindDataInterface
 * binder that MainUI.remindService holds. The tests add records to the AppHost server, then wake
 * the service's sleeping workers by interrupting their threads, so polling and settings fetches
 * run at once. A poll yields a notification: one order opens its cached result, several open the
 * main screen. Other tests cover new-item flags, a deletion during a poll, shutdown, key and
 * frequency updates, the TIME_TICK start, the binder's save rules, ad-list parsing and the
 * recommended-app page.
 */
package com.jalnonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.jalnonia.service.RemindDataInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpExchange;

import server.ExpressServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * Per-test host whose records the service polls and whose settings it fetches.
	 */
	@Rule
	public AppHost host = new AppHost();

	/** Wakes the service's sleeping worker (RemindService$1 polls, $2 fetches key and frequencies); false if none runs. */
	static boolean wake(String worker) {
		boolean found = false;
		// Every live thread's stack is searched for a frame of the named anonymous class. The
		// break leaves only the inner loop, so every matching thread is interrupted, cutting its
		// sleep short.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (frame.getClassName().equals("com.jalnonia.service.RemindService$" + worker)) {
					thread.interrupt();
					found = true;
					break;
				}
		// false means no worker of that kind is alive; the shutdown test waits for exactly that.
		return found;
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Tracks order 300000000001 of shentong, then lets the server report news and waits for the notification. */
	private Notification trackAndPoll(MainUI main, int newState) throws Exception {
		// The item's lasted time equals this first record's time, so only the later record added
		// after it counts as news.
		host.addRecord("shentong", "300000000001", 1, "2013-06-01 08:00:00", "上海 已揽收");
		RItem item = RemindTest.item("shentong", "300000000001", 0);
		item.setLastedTime("2013-06-01 08:00:00");
		ExpressRemind.addRemindItem(item);
		host.addRecord("shentong", "300000000001", newState, "2013-06-02 09:00:00", "北京 派件中");
		// Wakes the polling worker instead of waiting out its interval.
		wake("1");
		AppHost.waitFor(() -> shadowOf(notifications()).size() > 0);
		return shadowOf(notifications()).getAllNotifications().get(0);
	}

	@Test
	public void pollingMarksNewsCachesTheResultAndNotifies() throws Exception {
		MainUI main = AppHost.startMain();
		Notification one = trackAndPoll(main, 0);
		// The ticker is the order number followed by the latest record's context.
		assertEquals("快递单号300000000001: 北京 派件中", one.tickerText.toString());
		Intent open = shadowOf(one.contentIntent).getSavedIntent();
		assertEquals(QueryResult.class.getName(), open.getComponent().getClassName());
		assertEquals("shentong", open.getStringExtra("company"));
		assertEquals("300000000001", open.getStringExtra("order"));
		assertEquals("service", open.getStringExtra("from"));
		RemindDataInterface service = MainUI.remindService;
		// Flagged ids are kept in one string, each followed by "#".
		assertTrue(service.getNewSymbolItems().contains("shentong_300000000001#"));
		assertTrue(service.getXMLResultAsStringById("shentong_300000000001").contains("北京 派件中"));
		// The status and time come from the newer record: 0 and the second record's time.
		assertEquals("0_2013-06-02 09:00:00", service.getRemindItemData("shentong_300000000001"));

		// The binder takes "courier_order_status_time"; this order exists only in the service, not
		// in the database.
		service.saveRemindItem("ems_400000000002_0_2013-06-01 08:00:00");
		host.addRecord("ems", "400000000002", 0, "2013-06-03 08:00:00", "广州 已发出");
		wake("1"); // a second single order while the first one's notification is still posted
		// The wait ends once the first posted notification names the second order.
		AppHost.waitFor(() -> shadowOf(notifications()).getAllNotifications().get(0).tickerText.toString().startsWith("快递单号400000000002"));
		Intent second = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("ems", second.getStringExtra("company"));
		assertEquals("400000000002", second.getStringExtra("order"));

		host.addRecord("ems", "400000000002", 0, "2013-06-04 08:00:00", "广州 再次发出");
		host.addRecord("shentong", "300000000001", 0, "2013-06-03 09:00:00", "北京 再次派件");
		// Cleared so the wait below sees only the new notification, which counts both orders with
		// news.
		notifications().cancelAll();
		wake("1");
		AppHost.waitFor(() -> shadowOf(notifications()).size() > 0);
		Notification several = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("2个快递单号有了新的进度。", several.tickerText.toString());
		Intent openMain = shadowOf(several.contentIntent).getSavedIntent();
		assertEquals(MainUI.class.getName(), openMain.getComponent().getClassName());
		assertEquals("service", openMain.getStringExtra("from"));
	}

	@Test
	public void itemDeletedWhileAnotherIsPolledLeavesTheRestPolledAndTheNotificationRight() throws Exception {
		AppHost.startMain();
		RemindDataInterface service = MainUI.remindService;
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		// Server that blocks the request for order 502 until the test releases it, signalling once
		// that request has arrived.
		ExpressServer slow = new ExpressServer(host.records, host.settings) {
			@Override
			protected void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getRawQuery().contains("nu=502")) {
					asked.countDown();
					try {
						answer.await();
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				super.handle(exchange);
			}
		};
		// start returns the server's port; setting it as the HTTPS proxy port routes the service's
		// HTTPS queries through this server.
		System.setProperty("https.proxyPort", String.valueOf(slow.start()));
		try {
			for (String order : new String[] { "501", "502", "503" })
				service.saveRemindItem("ems_" + order + "_0_2013-06-01 08:00:00");
			host.addRecord("ems", "502", 0, "2013-06-02 08:00:00", "广州 已发出");
			wake("1");
			// Proceeds only once the poll is stuck on 502, or fails after 15 seconds.
			assertTrue(asked.await(15, java.util.concurrent.TimeUnit.SECONDS));
			service.deleteRemindItem("ems_501"); // the user deletes another order meanwhile
			// News for 503 arrives while the poll is held, so the poll finds it after being
			// released.
			host.addRecord("ems", "503", 0, "2013-06-02 09:00:00", "深圳 已发出");
			answer.countDown();
			AppHost.waitFor(() -> shadowOf(notifications()).size() > 0);
			assertEquals("2个快递单号有了新的进度。", shadowOf(notifications()).getAllNotifications().get(0).tickerText.toString());
			// 503 was polled after the deletion and carries its new status and time.
			assertEquals("0_2013-06-02 09:00:00", service.getRemindItemData("ems_503"));
		} finally {
			// Stopped even on failure, so the proxy port no longer leads to a live server.
			slow.stop();
		}
	}

	@Test
	public void destroyedServiceEndsItsWorkers() throws Exception {
		AppHost.startMain();
		((Service) ReflectionHelpers.getField(MainUI.remindService, "this$0")).onDestroy();
		AppHost.waitFor(() -> !wake("1") & !wake("2"));
	}

	@Test
	public void notificationOpensTheCachedResultWithRemarkAndBackOpensMain() throws Exception {
		MainUI main = AppHost.startMain();
		Notification one = trackAndPoll(main, 0);
		// Any query would now fail, so the shown state and three rows must come from the cache.
		host.stopServer(); // the cached answer is shown without a query
		QueryResult result = AppHost.answered(Robolectric.buildActivity(QueryResult.class, shadowOf(one.contentIntent).getSavedIntent()).setup().get());
		assertEquals("在途中", ((TextView) result.findViewById(R.id.result_state)).getText().toString());
		assertEquals(3, ((LinearLayout) result.findViewById(R.id.result_list)).getChildCount());
		assertEquals("无", ((TextView) result.findViewById(R.id.result_remark)).getText().toString());
		assertEquals(View.VISIBLE, result.findViewById(R.id.remark_area).getVisibility());
		assertFalse(MainUI.remindService.getNewSymbolItems().contains("shentong_300000000001#"));
		result.findViewById(R.id.title_back).performClick();
		assertEquals(MainUI.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void remindersTabHighlightsNewsUntilTheItemIsOpened() throws Exception {
		MainUI main = AppHost.startMain();
		trackAndPoll(main, 3);
		ExpressRemind remind = AppHost.openTab(main, R.id.main_tab_remind);
		LinearLayout list = (LinearLayout) remind.findViewById(R.id.remind_item_list);
		View area = list.findViewWithTag("area_shentong_300000000001");
		assertEquals(R.drawable.new_item_bg, shadowOf(area.getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, list.findViewWithTag("new_shentong_300000000001").getVisibility());
		assertEquals("已签收", ((TextView) area.findViewWithTag("remind_state")).getText().toString());

		RemindTest.control(list, "shentong_300000000001", RemindTest.DETAIL).performClick();
		assertEquals(View.GONE, list.findViewWithTag("new_shentong_300000000001").getVisibility());
		assertEquals(R.drawable.item_bg, shadowOf(area.getBackground()).getCreatedFromResId());
		assertEquals(0, new RItemDao().find("shentong_300000000001").getHasNew());
		QueryResult result = AppHost.answered(AppHost.startNext(main));
		result.finish();
		main.findViewById(R.id.main_tab_express).performClick();
		main.findViewById(R.id.main_tab_remind).performClick();
		assertEquals("已结束", ((TextView) list.findViewWithTag("status_shentong_300000000001")).getText().toString());
		assertEquals(View.GONE, list.findViewWithTag("statusBtn_shentong_300000000001").getVisibility());
	}

	@Test
	public void serviceTakesKeyAndFrequenciesFromTheUpdateServer() throws Exception {
		MainUI main = AppHost.startMain();
		Files.writeString(host.settings.toPath(), Files.readString(host.settings.toPath())
				.replace("stub-express-key-0001", "stub-express-key-0002").replace("queryMinutes=20", "queryMinutes=7")
				.replace("adListHours=12", "adListHours=3"));
		Object service = ReflectionHelpers.getField(MainUI.remindService, "this$0");
		wake("2");
		// Both values are awaited, because the fetch writes them at different moments.
		AppHost.waitFor(() -> main.getSharedPreferences("com.jalnonia", 0).getString("ekey", "").equals("stub-express-key-0002")
				&& (int) ReflectionHelpers.getField(service, "AdListFrequence") == 3);
		assertEquals("stub-express-key-0002", UtilityTools.QUERY_KEY);
		assertEquals(7, (int) ReflectionHelpers.getField(service, "Frequence"));
		assertEquals(3, (int) ReflectionHelpers.getField(service, "AdListFrequence"));
	}

	@Test
	public void timeTickStartsTheService() throws Exception {
		MainUI main = AppHost.startMain();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals("com.jalnonia.service.RemindService", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void binderSavesNewerTimesOnlyAndForgetsDeletedItems() throws Exception {
		AppHost.startMain();
		RemindDataInterface service = MainUI.remindService;
		assertTrue(service.saveRemindItem("yunda_77_0_2013-05-02 10:00:00"));
		assertTrue(service.saveRemindItem("yunda_77_1_2013-05-01 10:00:00")); // older: kept as it was
		assertEquals("0_2013-05-02 10:00:00", service.getRemindItemData("yunda_77"));
		service.saveRemindItem("yunda_77_3_2013-05-03 10:00:00");
		assertEquals("3_2013-05-03 10:00:00", service.getRemindItemData("yunda_77"));
		assertFalse(service.saveRemindItem("yunda_77_0"));
		assertFalse(service.saveRemindItem("yunda_78_x_2013-05-03 10:00:00"));
		assertNull(service.getRemindItemData("yunda_78"));

		// Sets the static flag string directly; removing one id removes just its "id#" segment.
		ReflectionHelpers.setStaticField(com.jalnonia.service.RemindService.class, "itemsHasNew", "yunda_77#ems_1#");
		service.removeItemNewSymbol("yunda_77");
		assertEquals("ems_1#", service.getNewSymbolItems());
		service.deleteRemindItem("yunda_77");
		assertNull(service.getRemindItemData("yunda_77"));
	}

	@Test
	public void adListFromTheUpdateServerParsesIntoTheKeysTheServiceReads() throws Exception {
		AppHost.startMain();
		java.util.ArrayList<java.util.HashMap<String, String>> apps = UtilityTools.parseAdList(UtilityTools.getAdList());
		assertEquals(1, apps.size());
		assertEquals("com.example.notes", apps.get(0).get("packageName"));
		assertEquals("便签", apps.get(0).get("name"));
		assertEquals("试试这个便签应用", apps.get(0).get("words"));
		assertEquals("http://update.example/notes.html", apps.get(0).get("url"));
		host.stopServer();
		assertEquals("", UtilityTools.getAdList());
		assertTrue(UtilityTools.parseAdList("<html>busy").isEmpty());
	}

	@Test
	public void recommendedAppShowsDetailsAndOpensItsWebsite() {
		Intent intent = new Intent().putExtra("name", "便签").putExtra("version", "2.0").putExtra("size", "1.2M")
				.putExtra("count", "1000").putExtra("appFrom", "官方").putExtra("cate", "工具")
				.putExtra("introduce", "好用%br%免费").putExtra("icon", "icon.png").putExtra("pic1", "p1.png")
				.putExtra("pic2", "p2.png").putExtra("website", "http://update.example/notes.html");
		NewAppRecommand app = Robolectric.buildActivity(NewAppRecommand.class, intent).setup().get();
		assertEquals("便签", ((TextView) app.findViewById(R.id.app_name)).getText().toString());
		assertEquals("工具", ((TextView) app.findViewById(R.id.category)).getText().toString());
		assertEquals("官方", ((TextView) app.findViewById(R.id.come)).getText().toString());
		assertEquals("好用\n免费", ((TextView) app.findViewById(R.id.introduce)).getText().toString());
		app.findViewById(R.id.download).performClick();
		Intent site = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://update.example/notes.html", site.getDataString());
		app.findViewById(R.id.title_back).performClick();
		assertTrue(app.isFinishing());
	}
}
