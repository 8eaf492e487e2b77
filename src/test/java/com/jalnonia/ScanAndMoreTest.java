/*
 * Robolectric tests for scanning and for the secondary screens. Scanning is driven end to end: the
 * capture activity is started, its camera is fed synthetic preview frames, and the returned order
 * number is handed back to the query or add form. The More tab tests cover opening a scanned link,
 * sharing, the recommendation page, the ad entry and exit. Others cover the common-couriers grid
 * stored in shared preferences, the courier directory with dial, copy and website actions, and the
 * company picker and search. Startup settings come from the AppHost server; one test rewrites its
 * settings file before starting the app.
 */
package com.jalnonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.jalnonia.zxing.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanAndMoreTest {

	/**
	 * Per-test host whose settings file and server supply the download URL, the recommendation
	 * switch and the ad list.
	 */
	@Rule
	public AppHost host = new AppHost();

	/** Runs the scanner the app started and shows the camera a code holding the text. */
	private static Intent scan(Activity from, BarcodeFormat format, String text) throws Exception {
		// The scanner was started by from; it is built from that started intent.
		CaptureActivity capture = AppHost.startNext(from);
		SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder();
		// Robolectric creates no real surface, so each registered callback is told it was created;
		// that is what lets the capture screen open its camera.
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		// The opened camera is private to the activity, so it is read by reflection to drive its
		// preview callback.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame is width*height luminance bytes plus half as many chroma bytes;
		// 640x480 would give 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Uniform mid-gray holds no code, so the first frame must leave the scanner running.
		Arrays.fill(frame, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame.clone()); // nothing in view yet
		assertFalse(capture.isFinishing());
		// The code is drawn 40 pixels smaller than the preview and offset by 20, leaving a blank
		// margin on every side.
		BitMatrix code = new MultiFormatWriter().encode(text, format, size.width - 40, size.height - 40);
		// Only the luminance plane is written: dark modules become 0 and everything else 255,
		// while the chroma bytes stay at the neutral 128.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (x >= 20 && y >= 20 && x - 20 < code.getWidth() && y - 20 < code.getHeight()
						&& code.get(x - 20, y - 20) ? 0 : 255);
		// A decodable frame finishes the scanner with RESULT_OK and the text in its "Result"
		// extra.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		return shadowOf(capture).getResultIntent();
	}

	/**
	 * Scanning from the query tab and from the add screen fills the order field; a cancelled scan
	 * shows a failure toast, and Back on the scanner returns RESULT_CANCELED.
	 */
	@Test
	public void scannedOrderNumberFillsTheQueryFormAndAddRemind() throws Exception {
		MainUI main = AppHost.startMain();
		Activity query = AppHost.openTab(main, R.id.main_tab_query);
		query.findViewById(R.id.query_order_scan).performClick();
		assertEquals("请用手机横屏扫描", ShadowToast.getTextOfLatestToast());
		Intent result = scan(main, BarcodeFormat.CODE_128, "268800000001");
		assertEquals("268800000001", result.getStringExtra("Result"));
		AppHost.deliverResult(query, 0, Activity.RESULT_OK, result);
		assertEquals("268800000001", ((EditText) query.findViewById(R.id.query_order_id)).getText().toString());
		// A cancelled result with no intent must not touch the field; it only toasts.
		AppHost.deliverResult(query, 0, Activity.RESULT_CANCELED, null);
		assertEquals("扫描失败！", ShadowToast.getTextOfLatestToast());

		// Built standalone, with no starting intent.
		AddRemind add = Robolectric.buildActivity(AddRemind.class).setup().get();
		add.findViewById(R.id.query_order_scan).performClick();
		AppHost.deliverResult(add, 0, Activity.RESULT_OK, scan(add, BarcodeFormat.CODE_128, "1200000000002"));
		assertEquals("1200000000002", ((EditText) add.findViewById(R.id.query_order_id)).getText().toString());

		add.findViewById(R.id.query_order_scan).performClick();
		CaptureActivity cancelled = AppHost.startNext(add);
		cancelled.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	/**
	 * Tests each More entry: a scanned URL opens in a VIEW intent, share wraps a SEND intent in a
	 * chooser, the recommendation page loads its URL, the ad entry follows the adWall preference,
	 * and exit finishes after confirmation.
	 */
	@Test
	public void moreTabEntriesScanShareExitAndRecommendation() throws Exception {
		MainUI main = AppHost.startMain();
		SharedPreferences prefs = main.getSharedPreferences("com.jalnonia", 0);
		// Startup fetches settings from the update server asynchronously; the share text and page
		// URLs depend on them, so the test waits for download_url.
		AppHost.waitFor(() -> !prefs.getString("download_url", "").equals(""));
		Activity more = AppHost.openTab(main, R.id.main_tab_more);
		assertEquals(View.GONE, more.findViewById(R.id.ad_recommand).getVisibility());

		more.findViewById(R.id.qr_code).performClick();
		AppHost.deliverResult(more, 0, Activity.RESULT_OK, scan(main, BarcodeFormat.QR_CODE, "http://update.example/notes.html"));
		Intent opened = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://update.example/notes.html", opened.getDataString());

		more.findViewById(R.id.share_social).performClick();
		Intent chooser = shadowOf((Activity) main).getNextStartedActivity();
		// The chooser carries the real SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("这个工具很实用，查快递、寄快递都很方便，分享给大家！http://update.example/download.html", send.getStringExtra(Intent.EXTRA_TEXT));

		assertEquals(View.VISIBLE, more.findViewById(R.id.recommand).getVisibility());
		more.findViewById(R.id.recommand).performClick();
		Recommand page = AppHost.startNext(main);
		WebView web = (WebView) page.findViewById(R.id.adWebView);
		assertEquals("http://update.example/recommend.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.findViewById(R.id.adLoading).getVisibility());
		// The shadow WebView never finishes loading by itself, so the client callback is invoked
		// by hand to hide the loading view.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://update.example/recommend.html");
		assertEquals(View.GONE, page.findViewById(R.id.adLoading).getVisibility());
		page.findViewById(R.id.title_back).performClick();
		assertTrue(page.isFinishing());

		// The ad entry reads adWall when the tab resumes; "2" makes it visible after switching
		// away and back.
		prefs.edit().putString("adWall", "2").commit();
		main.findViewById(R.id.main_tab_express).performClick();
		main.findViewById(R.id.main_tab_more).performClick();
		assertEquals(View.VISIBLE, more.findViewById(R.id.ad_recommand).getVisibility());

		more.findViewById(R.id.exit_btn).performClick();
		AppHost.confirm();
		assertTrue(more.isFinishing());
	}

	/**
	 * The server's settings are rewritten before startup so it reports recommend=0, which must
	 * keep the entry hidden.
	 */
	@Test
	public void recommendationEntryStaysHiddenWithoutRecommendation() throws Exception {
		Files.writeString(host.settings.toPath(), Files.readString(host.settings.toPath()).replace("recommend=1", "recommend=0"));
		MainUI main = AppHost.startMain();
		SharedPreferences prefs = main.getSharedPreferences("com.jalnonia", 0);
		AppHost.waitFor(() -> !prefs.getString("download_url", "").equals(""));
		assertEquals(View.GONE, AppHost.openTab(main, R.id.main_tab_more).findViewById(R.id.recommand).getVisibility());
	}

	/**
	 * Each grid cell's adapter item is a HashMap whose "itemText" holds the courier's display
	 * name.
	 */
	private static String courierAt(GridView grid, int position) {
		return (String) ((HashMap<?, ?>) grid.getAdapter().getItem(position)).get("itemText");
	}

	/**
	 * The grid's last cell adds a courier chosen from a dialog indexed like ExpressData.ExpressID.
	 * The list persists in the "express_common" preference as ids, each followed by "##".
	 */
	@Test
	public void commonCouriersGridAddsDeletesAndFillsTheQueryTab() throws Exception {
		MainUI main = AppHost.startMain();
		Activity index = main.getCurrentActivity();
		GridView grid = (GridView) index.findViewById(R.id.common_express);
		SharedPreferences prefs = main.getSharedPreferences("com.jalnonia", 0);
		int debang = Arrays.asList(ExpressData.ExpressID).indexOf("debangwuliu");
		// Adding the same courier twice must leave one cell, so the count is 13, with the new
		// courier at 11 ahead of the add cell.
		for (int i = 0; i < 2; i++) { // the second add of the same courier changes nothing
			grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(debang);
		}
		assertEquals(13, grid.getAdapter().getCount());
		assertEquals("德邦物流", courierAt(grid, 11));
		assertTrue(prefs.getString("express_common", "").endsWith("##dhl##debangwuliu##"));

		View yunda = grid.getAdapter().getView(1, null, grid);
		// A long press plus confirmation removes position 1; the count drops to 12 and the next
		// courier slides into 1.
		grid.getOnItemLongClickListener().onItemLongClick(grid, yunda, 1, 1);
		AppHost.confirm();
		assertEquals(12, grid.getAdapter().getCount());
		assertEquals("顺丰速递", courierAt(grid, 1));
		assertFalse(prefs.getString("express_common", "").contains("yunda"));

		// After the removal the added courier sits at 10; a click switches to the query tab with
		// that courier's name shown.
		grid.performItemClick(null, 10, 10);
		assertEquals(ExpressQuery.class, main.getCurrentActivity().getClass());
		assertEquals("德邦物流", ((TextView) main.getCurrentActivity().findViewById(R.id.company_name)).getText().toString());
		main.findViewById(R.id.main_tab_express).performClick();
		grid.performItemClick(null, 1, 1);
		// The chosen courier is also stored in the static ExpressQuery.companyID.
		assertEquals("shunfeng", ExpressQuery.companyID);
	}

	/**
	 * The directory lists one courier per line of assets/stream. A row click offers dial (item 0)
	 * or website (item 1). When no activity can take the call, the number is copied to the
	 * clipboard and a toast explains.
	 */
	@Test
	public void directoryListsCouriersAndDialsCopiesOrOpensTheWebsite() throws Exception {
		MainUI main = AppHost.startMain();
		main.getCurrentActivity().findViewById(R.id.title_btn).performClick();
		ExpressAll all = AppHost.startNext(main);
		ListView list = (ListView) all.findViewById(R.id.company_list);
		List<String> lines = Files.readAllLines(Paths.get("assets/stream"));
		assertEquals(lines.size(), list.getAdapter().getCount());
		// Robolectric does not lay out list children on its own; this creates them so the first
		// row can be read.
		shadowOf(list).populateItems();
		View first = list.getChildAt(0);
		assertEquals("申通E物流", ((TextView) first.findViewById(R.id.company_name)).getText().toString());
		assertEquals("95543", ((TextView) first.findViewById(R.id.company_phone)).getText().toString());

		list.performItemClick(first, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent site = shadowOf(all).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.sto.cn", site.getDataString());

		list.performItemClick(first, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(all).getNextStartedActivity();
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:95543", call.getDataString());

		// Now unresolvable intents fail to start, so the dial action falls back to the clipboard.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no dialer on this phone
		list.performItemClick(first, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) all.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("95543", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("您的手机不支持直接拨号,\n已为您复制了电话号码", ShadowToast.getTextOfLatestToast());

		all.findViewById(R.id.title_back).performClick();
		assertTrue(all.isFinishing());
	}

	/**
	 * The full list shows every name in ExpressData.ExpressName. Typing switches to a filtered
	 * list and shows a clear button; clearing switches back. Picking a match finishes with result
	 * code 100 and the id and name as extras.
	 */
	@Test
	public void companyPickerFiltersClearsAndReturnsThePick() {
		SearchDialog picker = Robolectric.buildActivity(SearchDialog.class).setup().get();
		ListView all = (ListView) picker.findViewById(R.id.company_list);
		ListView found = (ListView) picker.findViewById(R.id.search_company_list);
		assertEquals(ExpressData.ExpressName.length, all.getAdapter().getCount());
		((EditText) picker.findViewById(R.id.search_edit)).setText("ems");
		assertEquals(View.VISIBLE, picker.findViewById(R.id.search_clear_btn).getVisibility());
		assertEquals(View.GONE, all.getVisibility());
		assertEquals(Arrays.asList("EMS", "EMS(英)"), Arrays.asList(found.getAdapter().getItem(0), found.getAdapter().getItem(1)));
		assertEquals(2, found.getAdapter().getCount());
		picker.findViewById(R.id.search_clear_btn).performClick();
		assertEquals(View.VISIBLE, all.getVisibility());
		assertEquals(View.GONE, found.getVisibility());

		((EditText) picker.findViewById(R.id.search_edit)).setText("顺丰");
		// Position 1 among the Chinese-name matches is the English variant, as the returned extras
		// show.
		found.performItemClick(null, 1, 1);
		assertEquals(100, shadowOf(picker).getResultCode());
		assertEquals("shunfengen", shadowOf(picker).getResultIntent().getStringExtra("companyID"));
		assertEquals("顺丰快递(英)", shadowOf(picker).getResultIntent().getStringExtra("companyName"));
		assertTrue(picker.isFinishing());
	}

	/**
	 * searchCompany returns courier ids. Empty text matches every id, matching ignores case,
	 * Chinese names match too, and no match gives an empty list.
	 */
	@Test
	public void companySearchIgnoresCaseAndEmptyTextMatchesAll() {
		assertEquals(ExpressData.ExpressID.length, CompanySearchManager.searchCompany("").size());
		assertEquals(Arrays.asList("fedex", "fedexus"), CompanySearchManager.searchCompany("FEDEX"));
		assertEquals(Arrays.asList("ztky"), CompanySearchManager.searchCompany("中铁快运"));
		assertTrue(CompanySearchManager.searchCompany("不存在的快递").isEmpty());
	}
}
