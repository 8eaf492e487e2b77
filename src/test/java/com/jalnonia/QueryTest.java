/*
 * Robolectric tests of a lookup from form to result screen against AppHost's stub server, plus a
 * direct test of UtilityTools.parseQueryResult. They cover the form's checks, a found order with
 * its records and history entry, an unknown number, a stopped server, an answer that never parses,
 * and a refresh after a new record. Result screens are opened through AppHost and waited on until
 * their loading view is hidden.
 */
package com.jalnonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

import server.ExpressServer;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {

	@Rule
	public AppHost host = new AppHost();

	/**
	 * The cast fails if the id names a view that is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Starts MainUI first, so the service is bound and the statics are set before the result
	 * screen opens.
	 */
	private static QueryResult openResult(String company, String order) throws InterruptedException {
		AppHost.startMain();
		return AppHost.openResult(company, order);
	}

	@Test
	public void queryFormOpensResultWithRecordsAndHistory() throws Exception {
		MainUI main = AppHost.startMain();
		ExpressQuery query = AppHost.openTab(main, R.id.main_tab_query);
		query.findViewById(R.id.query_company_select).performClick();
		// Clicks the row at shentong's index in ExpressData.ExpressID, so the test follows that
		// array's order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(ExpressData.ExpressID).indexOf("shentong"));
		assertEquals("申通E物流", text(query, R.id.company_name));
		((EditText) query.findViewById(R.id.query_order_id)).setText("268800000001");
		query.findViewById(R.id.query_begin).performClick();

		QueryResult result = AppHost.answered(AppHost.startNext(main));
		assertEquals("申通E物流", text(result, R.id.result_company));
		assertEquals("268800000001", text(result, R.id.result_order));
		assertEquals("在途中", text(result, R.id.result_state));
		LinearLayout list = (LinearLayout) result.findViewById(R.id.result_list);
		assertEquals(3, list.getChildCount()); // two records and the splitter between them
		View last = list.getChildAt(2);
		assertEquals("快件离开上海转运中心，发往北京", ((TextView) last.findViewWithTag("item_context")).getText().toString());
		// The last row, the newest record, carries the in-transit icon.
		assertEquals(R.drawable.express_now, shadowOf(last.findViewWithTag("item_icon").getBackground()).getCreatedFromResId());
		String history = result.getSharedPreferences("com.jalnonia", 0).getString("history", "");
		assertTrue(history, history.startsWith("##shentong_268800000001_"));
	}

	@Test
	public void queryFormNeedsNumberAndCourier() throws Exception {
		MainUI main = AppHost.startMain();
		ExpressQuery query = AppHost.openTab(main, R.id.main_tab_query);
		query.findViewById(R.id.query_begin).performClick();
		// With both fields empty, only the number message shows.
		assertEquals("请输入快递单号", ShadowToast.getTextOfLatestToast());
		((EditText) query.findViewById(R.id.query_order_id)).setText("123");
		query.findViewById(R.id.query_begin).performClick();
		assertEquals("请选择快递公司", ShadowToast.getTextOfLatestToast());
		// Neither rejected attempt started a screen.
		assertNull(shadowOf((Activity) main).getNextStartedActivity());
	}

	@Test
	public void unknownNumberShowsServerMessageAndNoServerShowsNetworkError() throws Exception {
		QueryResult result = openResult("yunda", "999");
		assertEquals("没有查到该单号的物流记录", text(result, R.id.result_textview));
		assertEquals("暂无", text(result, R.id.result_state));

		// With the server gone, the refresh shows the network error text in place of the server's
		// message.
		host.stopServer();
		result.findViewById(R.id.query_refresh).performClick();
		AppHost.answered(result);
		assertEquals("网络有误，请稍后重试！", text(result, R.id.result_textview));
	}

	@Test
	public void unparsableAnswerIsRetriedThreeTimesThenReported() throws Exception {
		// A one-element array lets the anonymous handler count.
		int[] requests = { 0 };
		ExpressServer garbage = new ExpressServer(host.records, host.settings) {
			@Override
			protected void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().equals("/query"))
					requests[0]++;
				byte[] body = "<html>busy</html>".getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};
		// Sends the app's requests to this server for this test only; AppHost clears the property
		// afterwards.
		System.setProperty("https.proxyPort", String.valueOf(garbage.start()));
		try {
			QueryResult result = openResult("yunda", "1200000000002");
			assertEquals("返回数据有误，请稍后重试！", text(result, R.id.result_textview));
			// Four requests: the first one and three retries.
			assertEquals(4, requests[0]);
		} finally {
			garbage.stop();
		}
	}

	@Test
	public void refreshShowsNewRecords() throws Exception {
		QueryResult result = openResult("shentong", "268800000001");
		host.addRecord("shentong", "268800000001", 3, "2013-05-03 10:00:00", "北京海淀 已签收");
		result.findViewById(R.id.query_refresh).performClick();
		AppHost.answered(result);
		assertEquals("已签收", text(result, R.id.result_state));
		LinearLayout list = (LinearLayout) result.findViewById(R.id.result_list);
		assertEquals(5, list.getChildCount()); // this answer's three records and two splitters, once
		View newest = list.getChildAt(list.getChildCount() - 1);
		assertEquals("北京海淀 已签收", ((TextView) newest.findViewWithTag("item_context")).getText().toString());
		// The added record has state 3, so the newest row gets the end icon.
		assertEquals(R.drawable.express_end, shadowOf(newest.findViewWithTag("item_icon").getBackground()).getCreatedFromResId());
	}

	@Test
	public void parseQueryResultReadsTheTrackingXmlOnly() {
		// The parser decodes entities, so &amp; reads back as &.
		ExpressOrder order = UtilityTools.parseQueryResult("<xml><message>ok</message><status>1</status><state>3</state>"
				+ "<data><time>2013-05-01 10:00:00</time><context>a &amp; b</context></data>"
				+ "<data><time>2013-05-02 10:00:00</time><context>c</context></data></xml>");
		assertEquals("ok", order.getMessage());
		assertEquals(1, order.getStatus());
		assertEquals(3, order.getState());
		assertEquals(2, order.getDatas().size());
		assertEquals("a & b", order.getDatas().get(0).getContext());
		assertEquals("2013-05-02 10:00:00", order.getDatas().get(1).getTime());
		// Null for empty text, a root other than xml, truncated XML and a non-numeric state.
		assertNull(UtilityTools.parseQueryResult(""));
		assertNull(UtilityTools.parseQueryResult("<html>busy</html>"));
		assertNull(UtilityTools.parseQueryResult("<xml><message>ok</message><status>1"));
		assertNull(UtilityTools.parseQueryResult("<xml><state>x</state></xml>"));
	}
}
