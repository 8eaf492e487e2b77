package com.jalnonia.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up, registered in robolectric.properties: lets Android's real TabActivity, TabHost and
 * LocalActivityManager run (Robolectric's stock shadows fake them and start no child activity),
 * and applies Android's own rule for implicit service Intents. Holds no app logic.
 */
public class HostShadows {

	/** A child activity's parent is the real one, as on a device. */
	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ChildActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Not part of this device: LocalActivityManager asks it of every child Intent. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** Implicit service Intents are refused only from target SDK 21 on, as Android does. */
	@Implements(className = "android.app.ContextImpl")
	public static class LegacyServiceIntents extends ShadowContextImpl {
		@Implementation
		protected void validateServiceIntent(Intent service) {
			if (service.getComponent() == null && service.getPackage() == null
					&& RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 21)
				return;
			super.validateServiceIntent(service);
		}
	}
}
