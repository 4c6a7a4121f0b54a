/*
 * Shows one indeterminate progress dialog at a time, plus alert dialogs, through a single shared
 * instance created on first use. displayProgress first clears any earlier progress dialog, alert
 * and timer through hideProgress, then shows the new dialog and schedules a timer that calls
 * hideProgress after 30 seconds. Every public displayWarning overload funnels into one private
 * method, which shows a resource message, a string, or the fallback text "Failure", and runs the
 * listener's onOK when the alert is confirmed or cancelled. Exceptions thrown while showing or
 * dismissing are swallowed.
 */
package net.jalrenex.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.jalrenex.R;

/**
 *	Dialog helper class
 *	 
 */
public class DialogFactory {
	
	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static DialogFactory instance;
	private ProgressDialog dialog;
	private AlertDialog alertdialog;
	/**
	 * Milliseconds: 30000 ms is 30 seconds, added to the current time to get the timer's firing
	 * date.
	 */
	private static final long DIALOG_TIMEOUT = 30000;
	/**
	 * One timer per progress dialog; hideProgress cancels it and clears the field.
	 */
	private Timer eventTimer;

	/**
	 * onOK runs both when OK is pressed and when the alert is cancelled, for example with the back
	 * key.
	 */
	public interface DialogListener {
		public void onOK();
	}

	public static DialogFactory getInstance() {
		if (instance == null) {
			instance = new DialogFactory();
		}
		return instance;
	}

	public final void displayLoading(final Context ctx) {
		displayProgress(ctx, R.string.loading);
	}

	public final synchronized void displayProgress(final Context ctx, final int message) {
		try {
			// Clearing first keeps at most one progress dialog and one timer alive; otherwise the
			// older dialog's reference would be overwritten and it could no longer be dismissed.
			// Any open alert is dismissed here too.
			hideProgress();
			// Empty title, indeterminate spinner; the message is resolved from the given string
			// resource id.
			dialog = ProgressDialog.show(ctx, "",
					ctx.getResources().getString(message), true);
			// The timer thread is named after the resource id's decimal digits.
			startDialogCollector(String.valueOf(message));
		} catch (final Exception e) {
		}
	}

	/**
	 * Dismisses both the progress and the alert dialog and cancels the timeout timer. Any
	 * exception thrown while dismissing is swallowed. Synchronized with displayProgress, as the
	 * timer calls it from its own thread.
	 */
	public final synchronized void hideProgress() {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (alertdialog != null) {
				alertdialog.dismiss();
				alertdialog = null;
			}
			if (eventTimer != null) {
				eventTimer.cancel();
			}
		} catch (final Exception e) {
		} finally {
			// The finally block clears these even when dismiss throws, so the next displayProgress
			// starts with no stale dialog or timer.
			dialog = null;
			eventTimer = null;
		}
	}

	public final void displayWarning(final Context ctx, final int message) {
		displayWarning(ctx, message, null, null);
	}

	public final void displayWarning(final Context ctx, final String message) {
		displayWarning(ctx, null, message, null);
	}

	public final void displayWarning(final Context ctx, final String message,
			final DialogListener dialogListener) {
		displayWarning(ctx, null, message, dialogListener);
	}

	/**
	 * message_id takes precedence over message; when both are null, "Failure" is shown. The built
	 * alert is stored in alertdialog so that hideProgress can dismiss it later.
	 */
	private final void displayWarning(final Context ctx,
			final Integer message_id, String message,
			final DialogListener dialogListener) {
		try {
			if (message_id != null) {
				alertdialog = new AlertDialog.Builder(ctx)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(message_id)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										if (dialogListener != null) {
											dialogListener.onOK();
										}
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (dialogListener != null) {
									dialogListener.onOK();
								}
							}
						}).show();
			} else if (message != null) {
				alertdialog = new AlertDialog.Builder(ctx)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										if (dialogListener != null) {
											dialogListener.onOK();
										}
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (dialogListener != null) {
									dialogListener.onOK();
								}
							}
						}).show();
			} else if (message_id == null && message == null) {
				// Reached only when neither a resource id nor text was given.
				message = "Failure";
				alertdialog = new AlertDialog.Builder(ctx)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										if (dialogListener != null) {
											dialogListener.onOK();
										}
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (dialogListener != null) {
									dialogListener.onOK();
								}
							}
						}).show();
			}
		} catch (final Throwable e) {
		}
	}

	/**
	 * If the dialog has not been dismissed after DIALOG_TIMEOUT (30 sec),
	 * force it to get dismissed.
	 */
	private void startDialogCollector(final String alertMessageID) {
		// A new Timer thread is created for each progress dialog; cancelling it in hideProgress
		// ends that thread.
		eventTimer = new Timer(alertMessageID);
		eventTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Fires once at the scheduled date. Because hideProgress also dismisses alerts, an
				// alert shown within the 30 seconds is closed here as well.
				hideProgress();
			}
		}, new Date(System.currentTimeMillis() + DIALOG_TIMEOUT));
	}
	
}
