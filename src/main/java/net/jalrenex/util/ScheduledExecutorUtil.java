package net.jalrenex.util;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutorUtil {

	private int scrollY = 0;
	private ScheduledFuture<?> future;
	private ScheduledExecutorService executor;

	public ScheduledExecutorUtil(final Context context, final WebView webView, ScheduledExecutorService scheduleTaskExecutor) {
		// The executor passed in is replaced by a new single-thread pool and the caller's
		// reference is left unchanged, so the scroll can only be cancelled through
		// stopScheduledExecutor, which also shuts the pool down.
		scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
		executor = scheduleTaskExecutor;
		Runnable scroller = new Runnable() {
			public void run() {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						// scrollY is only changed here on the UI thread, so the page moves down one
						// pixel per run.
						webView.scrollTo(0, scrollY++);
					}
				});
			}
		};
		// Runs at once, then 50 ms after each run ends, which comes to at most about 20 pixels per
		// second.
		future = scheduleTaskExecutor.scheduleWithFixedDelay(scroller, 0, 50, TimeUnit.MILLISECONDS);
	}

	public void stopScheduledExecutor() {
		if (future != null)
			future.cancel(true);
		executor.shutdown();
	}

}
