/*
 * Robolectric tests for the reminder feature: adding a tracked order from the add screen or the
 * result screen, listing rows in the reminders tab, starting and stopping with a cap of ten
 * tracked orders, editing remarks, deleting and opening detail. Each test starts the app through
 * the AppHost rule, whose server the tests feed with records or stop. Rows and their controls are
 * found by string tags built from a prefix plus the item id. State is checked three ways: the row
 * views, the stored RItem read back through RItemDao, and the service entry from
 * MainUI.remindService.getRemindItemData, a "status_time" string.
 */
package com.jalnonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RemindTest {

	/**
	 * Per-test host; tests use it to add server records (addRecord) or to stop the server and
	 * force failures.
	 */
	@Rule
	public AppHost host = new AppHost();

	/**
	 * The id is courier and order joined by "_", the key the DAO, the service and the row tags all
	 * use; order "109" gives an id ending in "_109". The toggle assertions treat rStatus 0 as
	 * tracked and 1 as stopped.
	 */
	static RItem item(String company, String order, int rStatus) {
		RItem item = new RItem();
		item.setId(company + "_" + order);
		item.setOrderCompany(company);
		item.setOrderId(order);
		item.setRStatus(rStatus);
		item.setEState(0);
		// A fixed old time, so any time a server record reports later is the one the row and the
		// service end up showing.
		item.setLastedTime("2013-05-01 18:20:00");
		item.setRemark("");
		return item;
	}

	/**
	 * The tab's click starts AddRemind for a result through the main activity, so the request is
	 * peeked from main, without consuming it. The screen is then built from that very intent so
	 * its extras carry over.
	 */
	private static AddRemind openAddRemind(MainUI main, ExpressRemind remind) {
		remind.findViewById(R.id.title_btn).performClick();
		// Peek rather than take, so the started request stays queued.
		ShadowActivity.IntentForResult request = shadowOf((Activity) main).peekNextStartedActivityForResult();
		assertEquals(AddRemind.class.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(AddRemind.class, request.intent).setup().get();
	}

	/**
	 * The dialog's item index is the courier's position in ExpressData.ExpressID, so the dialog
	 * must list couriers in that array's order; an unknown courier gives index -1.
	 */
	private static void fill(AddRemind add, String company, String order) {
		add.findViewById(R.id.query_company_select).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(ExpressData.ExpressID).indexOf(company));
		((EditText) add.findViewById(R.id.query_order_id)).setText(order);
	}

	/**
	 * Happy path: the number check passes against the host server, the screen finishes with
	 * RESULT_OK, and the tab adds the row once the result is handed over.
	 */
	@Test
	public void addRemindChecksTheNumberAndHandsTheItemToTheList() throws Exception {
		MainUI main = AppHost.startMain();
		ExpressRemind remind = AppHost.openTab(main, R.id.main_tab_remind);
		// With nothing stored, the empty-list view shows.
		assertEquals(View.VISIBLE, remind.findViewById(R.id.no_remind).getVisibility());
		AddRemind add = openAddRemind(main, remind);
		fill(add, "shentong", "268800000001");
		((EditText) add.findViewById(R.id.remark_text)).setText("书");
		add.findViewById(R.id.query_begin).performClick();
		// The check runs asynchronously; the screen only finishes once it succeeds.
		AppHost.waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// Robolectric does not route results between activities, so the result is delivered to the
		// tab by hand with request code 0.
		AppHost.deliverResult(remind, 0, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		LinearLayout list = (LinearLayout) remind.findViewById(R.id.remind_item_list);
		View row = list.findViewWithTag("item_shentong_268800000001");
		assertEquals("268800000001", ((TextView) row.findViewWithTag("remind_order")).getText().toString());
		// The shown time comes from the server's record, not from the time the item was built
		// with.
		assertEquals("2013-05-02 09:10:00", ((TextView) row.findViewWithTag("remind_time")).getText().toString());
		assertEquals("跟踪中", ((TextView) row.findViewWithTag("status_shentong_268800000001")).getText().toString());
		RItem stored = new RItemDao().find("shentong_268800000001");
		assertEquals("书", stored.getRemark());
		// The service entry is status 0 followed by the server's latest time.
		assertEquals("0_2013-05-02 09:10:00", MainUI.remindService.getRemindItemData("shentong_268800000001"));
	}

	/**
	 * Three refusals in order: empty number, a number already tracked, and a check that fails.
	 * Each one writes its tip into add_tips and leaves the screen open.
	 */
	@Test
	public void addRemindRefusesEmptyFieldsTrackedNumbersAndFailedChecks() throws Exception {
		MainUI main = AppHost.startMain();
		// Stored first so the duplicate check has something to match.
		ExpressRemind.addRemindItem(item("yunda", "1200000000002", 0));
		AddRemind add = openAddRemind(main, AppHost.openTab(main, R.id.main_tab_remind));
		TextView tips = (TextView) add.findViewById(R.id.add_tips);
		// No number entered, so the empty-field tip appears before any network check.
		add.findViewById(R.id.query_begin).performClick();
		assertEquals("请输入快递单号", tips.getText().toString());
		fill(add, "yunda", "1200000000002");
		add.findViewById(R.id.query_begin).performClick();
		assertEquals("该单号跟踪已存在", tips.getText().toString());

		// With the server down, the check for order "5" fails; the test waits for the checking
		// indicator to hide before reading the tip.
		host.stopServer();
		((EditText) add.findViewById(R.id.query_order_id)).setText("5");
		add.findViewById(R.id.query_begin).performClick();
		AppHost.waitFor(() -> add.findViewById(R.id.remind_checking).getVisibility() == View.GONE);
		assertEquals("当前网络不稳定，请重试", tips.getText().toString());
		assertFalse(add.isFinishing());
	}

	/**
	 * Opens the result screen for the order, then presses its add-reminder button.
	 */
	private static QueryResult addFromResult(String company, String order) throws InterruptedException {
		QueryResult result = AppHost.openResult(company, order);
		result.findViewById(R.id.add_remind).performClick();
		return result;
	}

	@Test
	public void resultScreenAddsTheOrderToReminders() throws Exception {
		MainUI main = AppHost.startMain();
		QueryResult result = addFromResult("yunda", "1200000000002");
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// A second press on the same order is refused by the duplicate check.
		result.findViewById(R.id.add_remind).performClick();
		assertEquals("跟踪已存在", ShadowToast.getTextOfLatestToast());
		// Status 3 comes from the server's record for this order, not from the add.
		assertEquals(3, new RItemDao().find("yunda_1200000000002").getRStatus()); // signed: finished

		// The tab is created only now, so it builds its list with the single stored row.
		ExpressRemind remind = AppHost.openTab(main, R.id.main_tab_remind); // first opened after the add: one row
		LinearLayout list = (LinearLayout) remind.findViewById(R.id.remind_item_list);
		// Each row is followed by a spacer view, so one row makes two children.
		assertEquals(2, list.getChildCount()); // the row and its spacer
		View row = list.findViewWithTag("item_yunda_1200000000002");
		assertEquals("已签收", ((TextView) row.findViewWithTag("remind_state")).getText().toString());
		assertEquals(View.GONE, row.findViewWithTag("statusBtn_yunda_1200000000002").getVisibility()); // no start/stop when finished

		// The tab already exists, so its list changes only when it resumes; switching tabs away
		// and back triggers that, and four children mean two rows.
		addFromResult("shentong", "268800000001"); // the tab exists: the row comes on its next resume
		main.findViewById(R.id.main_tab_express).performClick();
		main.findViewById(R.id.main_tab_remind).performClick();
		assertEquals(4, list.getChildCount());
		assertEquals("跟踪中", ((TextView) list.findViewWithTag("status_shentong_268800000001")).getText().toString());
	}

	/**
	 * Seeds the database before the app starts, then checks the cap of ten tracked orders,
	 * start/stop toggling, remark editing, deletion and opening detail.
	 */
	@Test
	public void remindersTabTracksAtMostTenEditsDeletesAndOpensDetail() throws Exception {
		// A helper set directly on MainUI so RItemDao can write before startup; it is closed again
		// so startMain opens its own.
		MainUI.dbHelper = new DataBaseHelper(RuntimeEnvironment.getApplication(), ExpressRemind.CreateRemindTable);
		RItem unopened = item("ems", "201", 1);
		unopened.setHasNew(1); // news not yet opened, no longer listed by the service
		new RItemDao().addRItem(unopened);
		new RItemDao().addRItem(item("ems", "109", 0)); // stored by an earlier run
		// The pause gives the next item a later stored time than order 109.
		Thread.sleep(5);
		new RItemDao().addRItem(item("shentong", "268800000001", 1)); // stored stopped, newer: handed over first
		MainUI.dbHelper.close();
		MainUI main = AppHost.startMain();
		// Order 109 was stored as tracked, so the service picks it up at startup; the stopped
		// order is never handed to it, even after its result screen opens.
		AppHost.waitFor(() -> MainUI.remindService.getRemindItemData("ems_109") != null);
		assertNull(MainUI.remindService.getRemindItemData("shentong_268800000001"));
		AppHost.openResult("shentong", "268800000001"); // still under way
		assertNull(MainUI.remindService.getRemindItemData("shentong_268800000001"));
		// Orders 100 to 108 plus the stored 109 make ten tracked; order 200 is added stopped.
		for (int i = 0; i < 9; i++)
			ExpressRemind.addRemindItem(item("ems", "10" + i, 0));
		ExpressRemind.addRemindItem(item("ems", "200", 1));

		host.addRecord("shentong", "300000000001", 1, "2013-06-01 08:00:00", "上海 已揽收");
		// With ten already tracked, the eleventh order is added but stays stopped, and the toast
		// says so.
		addFromResult("shentong", "300000000001"); // an eleventh, added stopped
		assertEquals("添加成功, 但跟踪未启动", ShadowToast.getTextOfLatestToast());
		host.addRecord("shentong", "300000000001", 0, "2013-06-02 09:00:00", "北京 派件中");
		host.addRecord("ems", "109", 0, "2013-06-02 09:00:00", "广州 已发出");
		// Both orders get news, but only tracked 109 is polled, so the notification names order
		// 109.
		ServiceTest.wake("1");
		AppHost.waitFor(() -> shadowOf(ServiceTest.notifications()).size() > 0);
		assertEquals("快递单号109: 广州 已发出", shadowOf(ServiceTest.notifications()).getAllNotifications().get(0).tickerText.toString());
		ExpressRemind remind = AppHost.openTab(main, R.id.main_tab_remind);
		LinearLayout list = (LinearLayout) remind.findViewById(R.id.remind_item_list);
		// Order 201's stored new flag still shows its marker, though the service no longer lists
		// it.
		assertEquals(View.VISIBLE, list.findViewWithTag("new_ems_201").getVisibility());

		// Starting order 200 is refused while ten are tracked, and its stored status stays 1.
		list.findViewWithTag("statusBtn_ems_200").performClick(); // start an eleventh
		assertEquals("最多只能10个单号处于跟踪状态!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new RItemDao().find("ems_200").getRStatus());
		// Stopping order 100 frees a slot: stored as 1 and dropped from the service. Order 200 can
		// then start, stored as 0 and handed to the service.
		list.findViewWithTag("statusBtn_ems_100").performClick();
		assertEquals("已停止", ((TextView) list.findViewWithTag("status_ems_100")).getText().toString());
		assertEquals(1, new RItemDao().find("ems_100").getRStatus());
		assertNull(MainUI.remindService.getRemindItemData("ems_100"));
		list.findViewWithTag("statusBtn_ems_200").performClick();
		assertEquals("跟踪中", ((TextView) list.findViewWithTag("status_ems_200")).getText().toString());
		assertEquals(0, new RItemDao().find("ems_200").getRStatus());
		assertNotNull(MainUI.remindService.getRemindItemData("ems_200"));

		// The edit control reveals the inline field; moving focus to the list commits the remark
		// to both the label and the database.
		control(list, "ems_101", EDIT).performClick();
		EditText edit = (EditText) list.findViewWithTag("edit_ems_101");
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.setText("公司");
		list.requestFocus();
		assertEquals("公司", ((TextView) list.findViewWithTag("remark_ems_101")).getText().toString());
		assertEquals("公司", new RItemDao().find("ems_101").getRemark());

		// Delete needs a confirmation; afterwards the row hides, and the database, the in-memory
		// list and the service all forget the item.
		control(list, "ems_102", CANCEL).performClick();
		AppHost.confirm();
		assertEquals(View.GONE, list.findViewWithTag("item_ems_102").getVisibility());
		assertNull(new RItemDao().find("ems_102"));
		assertEquals(-1, ExpressRemind.getRItemIndexFromListById("ems_102"));
		assertNull(MainUI.remindService.getRemindItemData("ems_102"));

		// Detail opens QueryResult, passing courier and order as the "company" and "order" extras.
		control(list, "ems_103", DETAIL).performClick();
		Intent detail = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(QueryResult.class.getName(), detail.getComponent().getClassName());
		assertEquals("ems", detail.getStringExtra("company"));
		assertEquals("103", detail.getStringExtra("order"));
	}

	/** The row's controls carry the item id as their tag, in this order. */
	static final int EDIT = 0, DETAIL = 1, CANCEL = 2;

	/**
	 * Returns the which-th view inside the item's row whose tag equals the bare item id; it throws
	 * IndexOutOfBoundsException if the row has fewer such controls.
	 */
	static View control(View list, String id, int which) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		collect(list.findViewWithTag("item_" + id), id, found);
		return found.get(which);
	}

	/**
	 * Depth-first, parent before children, so views are found in layout order; that order is what
	 * EDIT, DETAIL and CANCEL index.
	 */
	private static void collect(View view, String tag, java.util.List<View> found) {
		if (tag.equals(view.getTag()))
			found.add(view);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), tag, found);
	}
}
