/*
 * Callbacks for a DownloadFile run, all called on its worker thread, so an implementation must
 * move any UI work to the main thread itself. onDownloadComplete, onRemoteCallError,
 * onEmptyCallComplete and onNoDiskSpace each end a run, and onStartDownloading and onDownloading
 * come before them.
 */
package net.jalrenex.webservice;

import java.util.ArrayList;

public interface DownloadServiceListener {
    /**
     * Called at the begining of any download from the download service.
     *
     * @param downloadId - the downloadId set for the download
     * @param fileUrl    - the file url
     * @param progress   - the download progress
     */
    void onStartDownloading(String downloadId, String fileUrl, int progress);

    /**
     * Called as long as the file is downloading. the progress gives information about the state
     *
     * @param downloadId - the downloadId set for the download
     * @param fileUrl    - the file url
     * @param progress   - the download progress
     */
    void onDownloading(String downloadId, String fileUrl, int progress);

    /**
     * Provides the error message
     *
     * @param downloadId   - the downloadId set for the download
     * @param errorMessage a String that describing the error that had place while trying to download the file
     */
    void onRemoteCallError(String downloadId, String errorMessage);

    void onNoInternetError();

    /**
     * @param downloadHeaders the headers of the downloaded files
     */
    void onDownloadComplete(ArrayList<DownloadHeaders> downloadHeaders);

    /**
     * Provides information in case the service worked but retrieved nothing
     *
     * @param downloadId - the downloadId set for the download
     * @param fileUrl    the url od the downloaded file
     */
    void onEmptyCallComplete(String downloadId, String fileUrl);


    /**
     * Called when storage is unavailable or its check fails before a file, and for any IOException
     * raised while writing or installing a file.
     */
    void onNoDiskSpace();
}
