/*
 * Converts dp to pixels with the display density captured by initInstance, which must run before
 * getInstance returns non-null.
 */
package tsou.utils;

import android.content.Context;

public class DensityUtil {
	public static int densityDpi;

	private static DensityUtil sInstance;
	private final float mScale;

	private DensityUtil(Context context) {
		mScale = context.getResources().getDisplayMetrics().density;
	}

	public static void initInstance(Context context) {
		sInstance = new DensityUtil(context);
	}

	public static DensityUtil getInstance() {
		return sInstance;
	}

	public int dip2px(float dpValue) {
		// Rounds half up: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
		return (int) (dpValue * mScale + 0.5f);
	}
}
