package com.jalnonia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.ExpressServer;

/**
 * Test helper: runs the stubs/ server on 127.0.0.1 with its own copy of the data files, points the
 * app at it through the JVM's proxy setting, and resets the app's statics between tests.
 */
public class AppHost extends ExternalResource {

	public final TemporaryFolder folder = new TemporaryFolder();
	public File records, settings;
	private ExpressServer server;

	@Override
	protected void before() throws Throwable {
		folder.create();
		records = folder.newFile("records.txt");
		settings = folder.newFile("settings.properties");
		Files.copy(new File("stubs/server/records.txt").toPath(), records.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("stubs/server/settings.properties").toPath(), settings.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = new ExpressServer(records, settings);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.start()));
		ExpressRemind.remindItems = null;
		ExpressRemind.remindQuene.clear();
		ExpressQuery.companyID = "";
		ExpressHistory.hasChange = 1;
		MainUI.remindService = null;
		UtilityTools.QUERY_KEY = "";
		UtilityTools.isShow = false;
		ReflectionHelpers.setStaticField(com.jalnonia.service.RemindService.class, "itemsHasNew", "");
		ReflectionHelpers.setStaticField(MainUI.class, "curIndex", 0);
		ReflectionHelpers.setStaticField(ExpressRemind.class, "isCreated", false);
	}

	@Override
	protected void after() {
		// The test's process ends here: its reminder service is destroyed and its sleeping workers woken to end.
		if (MainUI.remindService != null) {
			((android.app.Service) ReflectionHelpers.getField(MainUI.remindService, "this$0")).onDestroy();
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getStackTrace().length > 0 && java.util.Arrays.stream(thread.getStackTrace())
						.anyMatch(frame -> frame.getClassName().startsWith("com.jalnonia.service.RemindService$")))
					thread.interrupt();
		}
		server.stop();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		folder.delete();
	}

	/** Adds a tracking record (company, order, state, time, text) to the server. */
	public void addRecord(String company, String order, int state, String time, String text) throws Exception {
		Files.writeString(records.toPath(), company + "\t" + order + "\t" + state + "\t" + time + "\t" + text + "\n",
				StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);
	}

	/** Stops the server: the app's requests then fail. */
	public void stopServer() {
		server.stop();
	}

	/** Starts MainUI as the launcher does and waits until RemindService is bound. */
	public static MainUI startMain() throws InterruptedException {
		MainUI main = org.robolectric.Robolectric.buildActivity(MainUI.class).setup().get();
		waitFor(() -> MainUI.remindService != null);
		return main;
	}

	/** Taps a tab's radio button and returns the activity that the tab shows. */
	@SuppressWarnings("unchecked")
	public static <T extends android.app.Activity> T openTab(MainUI main, int button) {
		main.findViewById(button).performClick();
		return (T) main.getCurrentActivity();
	}

	/** Waits until the result screen has its answer. */
	public static QueryResult answered(QueryResult result) throws InterruptedException {
		waitFor(() -> result.findViewById(R.id.query_loading).getVisibility() == android.view.View.INVISIBLE);
		return result;
	}

	/** Opens the result screen of an order, as the query form, history and reminders do, and waits for its answer. */
	public static QueryResult openResult(String company, String order) throws InterruptedException {
		android.content.Intent intent = new android.content.Intent().putExtra("company", company).putExtra("order", order);
		return answered(org.robolectric.Robolectric.buildActivity(QueryResult.class, intent).setup().get());
	}

	/** Starts the activity that the app asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends android.app.Activity> T startNext(android.app.Activity from) throws Exception {
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Hands a result back as Android does: a child of MainUI gets it through its parent, which
	 * routes it by the child's id (Robolectric's receiveResult skips that step).
	 */
	public static void deliverResult(android.app.Activity asker, int requestCode, int resultCode, android.content.Intent data) {
		android.app.Activity parent = asker.getParent();
		ReflectionHelpers.callInstanceMethod(parent == null ? asker : parent, "dispatchActivityResult",
				ClassParameter.from(String.class, parent == null ? null : ReflectionHelpers.getField(asker, "mEmbeddedID")),
				ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, resultCode),
				ClassParameter.from(android.content.Intent.class, data),
				ClassParameter.from(android.app.ComponentCaller.class, null),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the dialog shown last with its positive button. */
	public static void confirm() {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (worker threads post their answers there). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
