/*
 * Robolectric shadows registered through configuration. ActivityShadow makes getParent return the
 * real mParent field, so embedded screens see their host, and the group and tab shadows inherit
 * that. The empty shadows for TabHost and TabSpec replace Robolectric's default shadows, so the
 * framework classes' own code runs. The sandbox shadow makes every activity start take the
 * ordinary path.
 */
package tsou;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows named in robolectric.properties, so that screens embedded in tabs and pagers run as on
 * a phone. Robolectric's own shadows of TabActivity and TabHost keep tabs in a list of their own
 * and never show a tab's screen: these empty ones take their place, and the real classes run.
 */
public class HostShadows {
	/** A screen embedded by a LocalActivityManager knows its host, as on a phone. */
	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@RealObject
		private Activity mRealActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			// The field is filled when a LocalActivityManager embeds the screen; while it is null,
			// the shadow's usual answer is kept.
			Activity parent = ReflectionHelpers.getField(mRealActivity, "mParent");
			return parent != null ? parent : super.getParent();
		}
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/**
	 * LocalActivityManager starts its screens through the real ActivityThread, which asks the
	 * package manager for the SDK sandbox's package; no screen of this app is one.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so every intent takes the ordinary activity start path.
			return false;
		}
	}
}
