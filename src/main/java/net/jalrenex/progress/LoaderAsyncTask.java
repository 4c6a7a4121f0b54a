/*
 * Base for background loads that can show an indeterminate "Loading..." dialog while running.
 * Subclasses supply doInBackground, and any override of onPostExecute must call super or the
 * dialog stays open.
 */
package net.jalrenex.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class LoaderAsyncTask<T> extends AsyncTask<Void, Void, T>{
	private boolean needProgress = false;
	private ProgressDialog dialog;
	
	public LoaderAsyncTask(Context activity, boolean needProgress){
		this.needProgress = needProgress;
		if (needProgress) {
			// The dialog is shown at construction, before execute; failures are swallowed and
			// leave it null.
			try {
				dialog = ProgressDialog.show(activity, "", "Loading...", true);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		try {
			if (needProgress && dialog != null) {
				dialog.show();
			}
		} catch(Exception e) {
		}
	}
	
	@Override
	protected void onPostExecute(T result) {
		try {
			if (needProgress && dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
}
