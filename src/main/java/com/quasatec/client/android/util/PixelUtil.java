package com.quasatec.client.android.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Utility to convert dp value and pixel value.
 *
 */
public class PixelUtil {
	public static float dp2px(int dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
