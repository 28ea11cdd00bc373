package com.quasatec.client.android;

import android.app.Activity;
import android.app.TabActivity;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.widget.TabHost;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric fakes TabActivity, TabHost and TabSpec, so no tab's activity starts. These shadows
 * have no methods, so the framework's own code runs and starts the tabs' activities; a tab's
 * activity then sees its host through getParent().
 */
public class TabShadows {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(Activity.class)
	public static class EmbeddedActivity extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
		}
	}

	/**
	 * Robolectric refuses GpsStatus listeners on SDK 35 for every app; a device refuses them only
	 * to apps that target R or later, and this one targets 10. Keeps them, added and removed.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusLocationManager extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			gpsStatusListeners().add(listener);
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			gpsStatusListeners().remove(listener);
		}

		private Set<GpsStatus.Listener> gpsStatusListeners() {
			return ReflectionHelpers.getField(this, "gpsStatusListeners");
		}
	}
}
