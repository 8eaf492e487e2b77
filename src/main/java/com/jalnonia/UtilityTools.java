/*
 * Gathers the app's network calls and small conversions. A tracking lookup sends QUERY_KEY, the
 * company and the order number as a GET query, and parseQueryResult turns the XML body into an
 * ExpressOrder. Update-server calls POST mPackageName, mVersionCode and a type, so those statics
 * should be set first. Both paths share encode and readBody, which accept only HTTP 200 and always
 * disconnect. The public statics are process-wide and are also set from outside this class.
 */
package com.jalnonia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers: the tracking API, the update server, state texts and device values.
 */
public class UtilityTools {

	/** Key of the tracking API; handed over by the update server. */
	public static String QUERY_KEY = "";
	/** Whether the ad wall entry is offered. */
	public static boolean isShow = false;
	/**
	 * Package name and version code sent with both update-server requests; empty until set.
	 */
	public static String mVersionCode = "";
	public static String mPackageName = "";
	/** Ad slot and account of the ad wall. */
	public static String WEI_ADSLOT = "";
	public static String WEI_ACOUNT_KEY = "";

	private static final String QUERY_URL = "https://api.express.example/query";
	private static final String UPDATE_URL = "https://update.example/express_udt.php";
	/**
	 * Connect and read timeouts in milliseconds, 30 seconds each.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Null when the package manager throws, so the three getters below fall back to "".
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static String getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	public static String getPackgeName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.packageName;
	}

	/**
	 * Joins the entries as key=value pairs separated by '&', each side URL-encoded as UTF-8, in
	 * HashMap iteration order. An empty map gives "". Example: {nu: "12 3"} becomes nu=12+3.
	 */
	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return query.toString();
	}

	/** Form POST in UTF-8; returns the answer's body and throws when there is none. */
	public static String POST(String url, Map<String, String> params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		OutputStream out = conn.getOutputStream();
		out.write(encode(params).getBytes("UTF-8"));
		out.close();
		return readBody(conn);
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		try {
			// Any status but 200 becomes an IOException such as "HTTP 404", and the finally block
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4 KB at a time until read returns -1. Decoding once at the end keeps a
			// multibyte character whole when it is split across chunks.
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** Tracking records of one order as XML; throws UncheckedIOException on a network failure. */
	public static String getExpressResult(String companyID, String orderNumber) {
		Map<String, String> params = new HashMap<String, String>();
		// The key is read at call time; an empty key is still sent.
		params.put("key", QUERY_KEY);
		params.put("com", companyID);
		params.put("nu", orderNumber);
		try {
			// A GET with the parameters in the query string, e.g.
			// QUERY_URL?com=yunda&nu=999&key=K, in whatever order the map yields.
			HttpURLConnection conn = (HttpURLConnection) new URL(QUERY_URL + "?" + encode(params)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			return readBody(conn);
		} catch (IOException e) {
			// Network and HTTP failures leave unchecked, so callers that report them must catch
			// UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads &lt;xml&gt;&lt;message/&gt;&lt;status/&gt;&lt;state/&gt;&lt;data&gt;&lt;time/&gt;&lt;context/&gt;&lt;/data&gt;...&lt;/xml&gt;.
	 * Returns null when the text is not that XML.
	 */
	public static ExpressOrder parseQueryResult(String result) {
		if (result == null)
			return null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(result));
			// order stays null until the root tag is read; data points at the latest <data>, so
			// time and context land on that record.
			ExpressOrder order = null;
			EData data = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				String tag = parser.getName();
				if (order == null) {
					// The first start tag decides: any root other than <xml>, such as <html>,
					// yields null.
					if (!tag.equals("xml"))
						return null;
					order = new ExpressOrder();
				} else if (tag.equals("data")) {
					data = new EData();
					order.getDatas().add(data);
				} else if (tag.equals("message")) {
					order.setMessage(parser.nextText().trim());
				} else if (tag.equals("status")) {
					// parseInt throws on text like "x"; the catch below turns that, and truncated
					// XML, into null.
					order.setStatus(Integer.parseInt(parser.nextText().trim()));
				} else if (tag.equals("state")) {
					order.setState(Integer.parseInt(parser.nextText().trim()));
				} else if (data != null && tag.equals("time")) {
					data.setTime(parser.nextText().trim());
				} else if (data != null && tag.equals("context")) {
					data.setContext(parser.nextText().trim());
				}
			}
			return order;
		} catch (Exception e) {
			return null;
		}
	}

	/** Below 2 an order is under way, 2 and above it is finished. */
	public static String mapStateCode2String(int state) {
		// Codes outside 0 to 4, negatives included, get the default text.
		switch (state) {
		case 0:
			return "在途中";
		case 1:
			return "已揽收";
		case 2:
			return "疑难件";
		case 3:
			return "已签收";
		case 4:
			return "已退回";
		default:
			return "暂无";
		}
	}

	/** 0 is tracked, 1 and 2 are stopped, 3 is finished. */
	public static String mapRemindStatus2String(int status) {
		// Any status above 2, and any negative one, maps to the default text.
		switch (status) {
		case 0:
			return "跟踪中";
		case 1:
		case 2:
			return "已停止";
		default:
			return "已结束";
		}
	}

	public static int dp2px(int dp) {
		// Adding 0.5 before the cast rounds positive values: with DENSITY 1.5, 11 dp is 16.5, plus
		// 0.5 gives 17.
		return (int) (dp * MainUI.DENSITY + 0.5f);
	}

	/**
	 * A new map on each call, so callers can add keys such as "u".
	 */
	private static Map<String, String> updateParams(String type) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("p", mPackageName);
		params.put("v", mVersionCode);
		params.put("t", type);
		return params;
	}

	/** The page that the share text links to; "" when the server names none. */
	public static String getAppDownloadURL(String url) throws IOException {
		Map<String, String> params = updateParams("download");
		params.put("u", url);
		// Unlike getAdList, failures propagate here as IOException.
		String answer = POST(UPDATE_URL, params);
		return answer == null ? "" : answer.trim();
	}

	/** The recommended apps as XML; "" on failure. */
	public static String getAdList() {
		try {
			// Any failure becomes "", which parseAdList turns into an empty list.
			return POST(UPDATE_URL, updateParams("adlist"));
		} catch (Exception e) {
			return "";
		}
	}

	/** &lt;apps&gt;&lt;app&gt;&lt;packageName/&gt;&lt;name/&gt;&lt;words/&gt;&lt;url/&gt;&lt;/app&gt;...&lt;/apps&gt;, one map per app. */
	public static ArrayList<HashMap<String, String>> parseAdList(String result) {
		ArrayList<HashMap<String, String>> apps = new ArrayList<HashMap<String, String>>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(result));
			HashMap<String, String> app = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				// Each <app> starts a new map. Every later text-only start tag is stored under its
				// own name, so a repeated tag overwrites the earlier one, and the root <apps> is
				// never stored.
				if (parser.getName().equals("app")) {
					app = new HashMap<String, String>();
					apps.add(app);
				} else if (app != null) {
					app.put(parser.getName(), parser.nextText().trim());
				}
			}
		} catch (Exception e) {
		}
		// On a parse error, the apps read so far are still returned.
		return apps;
	}
}
