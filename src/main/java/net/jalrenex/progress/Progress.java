/*
 * Wraps one ProgressDialog that the methods here share and replace. It can be a spinner, a
 * horizontal bar, or a cancellable download dialog. setTotalWork must come before show(false,
 * ...), since the bar's maximum is read from size at that moment. hide and incrementWorkDone use
 * the dialog directly, so show or createDownloadProgress must have run first.
 */
package net.jalrenex.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.jalrenex.R;

public class Progress {
	Context mContext;
	private ProgressDialog downloadProgressDialog;
	/**
	 * Bar maximum for determinate mode; it stays 0 until setTotalWork is called.
	 */
	int size;

	public Progress(Context context) {
		mContext = context;
	}

	private void displayDownloadProgress(int max, boolean indeterminate, String title) {
		// The spinner path reuses an existing dialog and only changes its title and mode.
		if (indeterminate) {
			if (downloadProgressDialog == null) {
				downloadProgressDialog = ProgressDialog.show(mContext, "Installer", title, indeterminate);
				downloadProgressDialog.show();
			} else {
				downloadProgressDialog.setTitle(title);
				downloadProgressDialog.setIndeterminate(indeterminate);
				downloadProgressDialog.show();
			}
		} else {
			// The bar path resets progress to 0 on every call. For example, with size 500,
			// show(false, "x") starts at 0/500.
			if (downloadProgressDialog == null) {
				downloadProgressDialog = new ProgressDialog(mContext);
				downloadProgressDialog.setCancelable(false);
				downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			downloadProgressDialog.setTitle(title);
			downloadProgressDialog.setIndeterminate(indeterminate);
			downloadProgressDialog.setProgress(0);
			downloadProgressDialog.setMax(max);
			downloadProgressDialog.show();
		}
	}
	
	public void show(boolean indeterminate, String title) {
		displayDownloadProgress(size,indeterminate, title);
	}

	public void createDownloadProgress(final DismissAndCancelListener dismissAndCancelListener) {
		// This always builds a fresh dialog and drops any earlier one without dismissing it.
		downloadProgressDialog = new ProgressDialog(mContext);
		downloadProgressDialog.setTitle("Download");
		downloadProgressDialog.setIndeterminate(true);
		downloadProgressDialog.setCancelable(false);
		downloadProgressDialog.setMessage(mContext.getResources().getString(R.string.dowloadingContent));
		
		// Cancel button dismisses the dialog and notifies the listener
		downloadProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dismissAndCancelListener.onDismiss();
			}
		});
		downloadProgressDialog.show();
	}

	public interface DismissAndCancelListener {
		void onDismiss();
	}
	
	public void hide() {
		downloadProgressDialog.dismiss();
	}
	public void setTotalWork(int size) {
		this.size = size;
	}
	
	/**
	 * Sets the absolute value rather than adding to it: calling with 250 after a total of 500
	 * shows 250/500.
	 */
	public void incrementWorkDone(int writtenSoFar) {
		downloadProgressDialog.setProgress(writtenSoFar);
	}
	
	public void setSectionName(String sectionName) {
		
	}
}
