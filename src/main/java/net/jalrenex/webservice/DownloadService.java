/*
 * Starts and cancels DownloadFile tasks for the UI, sharing the cancel with the task through the
 * static Constants.KILL_DOWNLOAD flag. downloadFiles checks that storage is writable, clears the
 * flag and runs a new task with the application context. stopDownload sets the flag and closes the
 * current connection, and the task then reports the cancel through onEmptyCallComplete.
 */
package net.jalrenex.webservice;

import android.content.Context;

import net.jalrenex.Constants;
import net.jalrenex.progress.NotificationHelper;
import net.jalrenex.util.FileUtil;

/**
 * HelperClass to create an simpler and cleaner way to manage DowmloadFile AsyncTask
 */
public class DownloadService {

    public static volatile boolean DOWNLOAD_IN_PROGRESS = false;
    private DownloadFile downloadFile;
    Context context;
    DownloadServiceListener downloadServiceListener;
    boolean isBackgroundDownload;
    boolean showProgress;
    public NotificationHelper notificationHelper;

    public DownloadService(Context context, DownloadServiceListener downloadServiceListener, boolean isBackgroundDownload) {
        this.context = context;
        this.downloadServiceListener = downloadServiceListener;
        this.isBackgroundDownload = isBackgroundDownload;
        this.notificationHelper = new NotificationHelper(context);
    }

    public void downloadFiles(String downloadId, AsyncParams[] fileUrls) {
        // If storage is not writable, the listener gets onRemoteCallError at once on the calling
        // thread and no task starts.
        if (FileUtil.isMediaWritable(context.getApplicationContext())) {
            DOWNLOAD_IN_PROGRESS = true;
            // Clearing the flag here keeps a cancel left over from an earlier batch from ending
            // this batch at its first file.
            Constants.KILL_DOWNLOAD = false;
            downloadFile = new DownloadFile(context.getApplicationContext(), downloadId, downloadServiceListener);
            downloadFile.execute(fileUrls);
        } else {
            downloadServiceListener.onRemoteCallError(downloadId, "Cannot write file to internal or external memory");
        }
    }

    /**
     * Stops task that download books
     */
    public void stopDownload() {
        Constants.KILL_DOWNLOAD = true;
        if(downloadFile != null){
            // not cancel(): a task still queued must run to see KILL_DOWNLOAD and report it
            downloadFile.closeConnection();
        } ;
    }
}
