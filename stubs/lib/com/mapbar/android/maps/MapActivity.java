/* Stand-in for the Mapbar maps library's MapActivity: the Activity that hosts a MapView. */
package com.mapbar.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
