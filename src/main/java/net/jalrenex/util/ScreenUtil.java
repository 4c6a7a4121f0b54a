package net.jalrenex.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import net.jalrenex.Constants;

public class ScreenUtil {

	private Activity activity;

	public ScreenUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Flags are only ever set to true, never cleared. A density below high that is not exactly
	 * medium or low sets none of them.
	 */
	public void setActualScreenDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;
		if (density >= DisplayMetrics.DENSITY_HIGH) {
			Constants.IS_HDPI = true;
		} else if (density == DisplayMetrics.DENSITY_MEDIUM) {
			Constants.IS_MDPI = true;
		} else if (density == DisplayMetrics.DENSITY_LOW) {
			Constants.IS_LDPI = true;
		}
	}

	public void setActualScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Using >= makes the extra-large layout class count as large too.
		if ((activity.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			Constants.IS_LARGE_SCREEN = true;
		} else if ((activity.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			Constants.IS_NORMAL_SCREEN = true;
		} else if ((activity.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			Constants.IS_SMALL_SCREEN = true;
		}
	}

	/**
	 * After the swap, width is always the shorter side and height the longer one.
	 */
	public static void getScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		if (width > height) {
			int temp = width;
			width = height;
			height = temp;
		}
		// The diagonal uses the unswapped metrics, which gives the same result because only the
		// sum of squares is taken. For example, 1080x1920 at 480 dpi gives 2.25 and 4 inches, so
		// the diagonal is sqrt(5.0625 + 16) ≈ 4.59, and then 1920 >= 640 and 1080 >= 480 mark a
		// large screen. Each bound gives the longer side first, then the shorter one.
		double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
		double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		if (screenInches > 7.0) {
			Constants.IS_XLARGE_SCREEN = true;
		} else if (height >= 640 && width >= 480) {
			Constants.IS_LARGE_SCREEN = true;
		} else if (height >= 470 && width >= 320) {
			Constants.IS_NORMAL_SCREEN = true;
		} else if (height >= 426 && width >= 320) {
			Constants.IS_SMALL_SCREEN = true;
		}
	}

}
