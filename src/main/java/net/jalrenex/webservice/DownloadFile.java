/*
 * Downloads a batch of zipped modules on an AsyncTask worker thread, unzips each into app storage
 * and installs it with DatabaseFiller. Results go out only through DownloadServiceListener, and
 * the task result is always null. doInBackground takes the AsyncParams in order; for each one it
 * checks for a cancel and for disk space, derives the temporary paths from the URL, calls
 * downloadFile to stream the zip, then unzips it, deletes it and installs it. Every listener call
 * runs on the worker thread. The connection field is shared with closeConnection, which
 * DownloadService calls from another thread to abort a transfer.
 */
package net.jalrenex.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import net.jalrenex.Constants;
import net.jalrenex.db.DatabaseFiller;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.FileUtil;
import net.jalrenex.util.LogService;
import net.jalrenex.util.ZipHelper;

public class DownloadFile extends AsyncTask<AsyncParams, String /* the progress */, String /* the result */> {

    private static final String TAG = DownloadFile.class.getSimpleName();

    private final Context ctx;
    private final String downloadId;
    /**
     * downloadFile sets this for the current file and closeConnection clears it; closing it from
     * outside makes the blocked read throw, and downloadFile turns that into a cancel.
     */
    private HttpURLConnection connection;

    /**
     * the listener that manages the events
     */
    private DownloadServiceListener listener = null;

    /**
     * @param ctx        the Context
     * @param downloadId the downloadId
     * @param listener   the DownloadServiceListener set to listen for callback
     */
    public DownloadFile(Context ctx, String downloadId, DownloadServiceListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        this.downloadId = downloadId;
    }

    @Override
    protected String doInBackground(AsyncParams... params) {
        // This is updated only when background downloads are disallowed; the catch blocks read it
        // to clear Constants.BACKGROUND_DOWNLOADING after a failure.
        boolean isBackgroundDownload = false;
        final long start = System.currentTimeMillis();
        try {
            ArrayList<DownloadHeaders> downloadHeaders = new ArrayList<DownloadHeaders>();
            // A batch gets one start event and percentage progress; a single file instead gets its
            // own start event and 200 KB progress events from downloadFile.
            final boolean multipleFiles = (params.length > 1);
            if (multipleFiles && listener != null) {
                listener.onStartDownloading(null, null, 0);

            }
            // Space is checked once before the loop and again before each file, so lost storage
            // stops the next file before anything is written to it.
            if ((!Constants.STORAGE_AVAILABLE || !FileUtil.checkStorage(ctx.getFilesDir())) && listener != null) {
                listener.onNoDiskSpace();
                return null;
            }

            for (int i = 0; i < params.length; i++) {
                // This is where a cancel set by DownloadService.stopDownload is seen between
                // files. The flag is reset so that the next batch is not stopped too. The listener
                // receives "DOWNLOAD Canceled" in the downloadId slot and an empty URL.
                if (Constants.KILL_DOWNLOAD) { // user canceled the loading
                    Constants.KILL_DOWNLOAD = false;
                    if (listener != null) {
                        listener.onEmptyCallComplete("DOWNLOAD Canceled", "");
                        return null;
                    }
                }
                if ((!Constants.STORAGE_AVAILABLE || !FileUtil.checkStorage(ctx.getFilesDir())) && listener != null) {
                    listener.onNoDiskSpace();
                    return null;
                }
                AsyncParams asyncParams = params[i];

                // background downloads stop the whole batch unless they are allowed
                if (!Constants.ALLOW_BACKGROUND_DOWNLOAD) {
                    // With background downloads disallowed, the first item marked as background
                    // ends the loop; the files installed before it are still reported through
                    // onDownloadComplete.
                    isBackgroundDownload = asyncParams.isBackgroundDownload;
                    if (isBackgroundDownload) {
                        break;
                    }
                }
                String fileURL = asyncParams.url;
                LogService.log("FILE URL", "File url : " + fileURL);
                System.out.println("--------URL: " + fileURL);
                String urlPath = "";
                // Strips the prefix of whichever mirror getClosestServer picks, leaving the path
                // below it.
                if (CommonUtils.getClosestServer() == 1){
                    urlPath = fileURL.replace("http://mirror-a.example/", ""); // the file url containing the zip file
                }
                else {
                    urlPath = fileURL.replace("http://mirror-b.example/", "");
                }


                // The first path segment is dropped: for a remainder of "a/bible/kjv.zip", urlFile
                // is "/bible/kjv.zip" and urlPath becomes "/bible". A remainder with no slash
                // makes substring throw, which the Throwable handler reports as "Exception in
                // download".
                String urlFile = urlPath.substring(urlPath.indexOf('/'));

                urlPath = urlPath.substring(urlPath.indexOf('/'), urlPath.lastIndexOf('/'));
                // For the example, the zip goes to storage + "/EBIBLIA/TEMP/bible/kjv.zip", and
                // its folder is created first because FileOutputStream does not create parent
                // folders.
                File output = new File(FileUtil.getStorage(ctx), "/EBIBLIA/TEMP" + urlFile);
                File outputDirectory = new File(FileUtil.getStorage(ctx), "/EBIBLIA/TEMP" + urlPath);
                if (!outputDirectory.exists()) {
                    outputDirectory.mkdirs();
                }

                // Name of the file
                final String fileName = "/EBIBLIA/TEMP" + urlFile;
                // For the example, fullDir is "/EBIBLIA/TEMP/bible/kjv" (stored later as dirPath),
                // newDirectory is "/EBIBLIA/TEMP/bible/", and the zip is extracted into
                // newDirectory followed by the item's dbName.
                String fullDir = fileName.substring(0, fileName.lastIndexOf('.'));
                String newDirectory = fileName.substring(0, fileName.lastIndexOf('/') + 1);
                File fileToUnzip = new File(FileUtil.getStorage(ctx), newDirectory + "/" + asyncParams.dbName);

                LogService.log(TAG, "---- newDirectory : " + newDirectory);
                LogService.log(TAG, "---- fullDir : " + fullDir);
                LogService.log(TAG, "---- newDirectoryFile.getAbsolutePath : " + fileToUnzip.getAbsolutePath());

                // Progress inside downloadFile is shown only for a single-file run. An error ends
                // the whole batch: files already installed stay installed, but onDownloadComplete
                // is not called.
                final FileResponse downloadAnswer = downloadFile(fileURL, output, !multipleFiles);
                if (downloadAnswer.hasError) {
                    if (listener != null) {
                        listener.onRemoteCallError(downloadId, downloadAnswer.errorMessage);
                    }
                    return null;
                }
                final DownloadHeaders downloadHeader = downloadAnswer.downloadHeaders;
                // Null headers mean the transfer was cut by a user cancel (see the catch in
                // downloadFile), and the run then ends through onEmptyCallComplete below.
                if (downloadHeader != null) {
                    downloadHeader.fileCode = asyncParams.dbName;
                    downloadHeader.fileUrl = fileURL;
                    LogService.log(TAG, " downloadHeader.fileUrl : " + downloadHeader.fileUrl);
                    if (downloadHeader.success) {
                        downloadHeader.dirPath = new File(FileUtil.getStorage(ctx), fullDir);
                        downloadHeader.success = true;

                        if (downloadHeader.success) {
                            // If the unzip fails, the run ends with onRemoteCallError and the zip
                            // stays in TEMP; if it succeeds, the zip is deleted before installing.
                            final boolean success = ZipHelper.unzip(new File(FileUtil.getStorage(ctx), "/EBIBLIA/TEMP" + urlFile), fileToUnzip);
                            if (success) {
                                File temp = new File(output.getPath());
                                if (temp.exists())
                                    temp.delete();
                                // getDBName maps the item's type to a name prefix, and a null
                                // prefix skips installing but still reports progress. The
                                // installed name joins the prefix and the item's dbName with an
                                // underscore, so prefix "P" and "kjv" give "P_kjv".
                                String dbName = Constants.getDBName(asyncParams.type);
                                if (null != dbName) {
                                    try {
                                        new DatabaseFiller(ctx, null).installContent(ctx, dbName + '_' + asyncParams.dbName, fileToUnzip, asyncParams.type, asyncParams.fullName, asyncParams.version);
                                        Runtime.getRuntime().gc();
                                    } catch (IOException ioe) {
                                        Runtime.getRuntime().gc();
                                        if (isBackgroundDownload) {
                                            Constants.BACKGROUND_DOWNLOADING = false;
                                        }
                                        LogService.err(getClass().getName(), ioe.getMessage(), ioe);
                                        if (listener != null) {
                                            listener.onNoDiskSpace();
                                        }
                                        downloadHeader.success = false;
                                        return null;
                                    } catch (Exception e) {
                                        LogService.err(getClass().getName(), e.getMessage(), e);
                                        downloadHeader.success = false;
                                    }
                                }
                                // Progress is sent after each file. A single file always reports
                                // 1. A batch reports the share of files before this one, so 3
                                // files give 0, 33 and 66; completion itself is signalled by
                                // onDownloadComplete.
                                if (!multipleFiles) {
                                    if (listener != null) {
                                        LogService.log(TAG, "single file download");
                                        listener.onDownloading(downloadId, fileURL, 1);
                                    }
                                } else {
                                    LogService.log(TAG, "multiple file download");
                                    listener.onDownloading(downloadId, fileURL, (i * 100) / params.length);
                                }
                            } else {
                                // nothing was installed: the download failed
                                if (listener != null) {
                                    listener.onRemoteCallError(downloadId, "Cannot unzip " + fileURL);
                                }
                                return null;
                            }
                        } else {
                            LogService.log("FILE URL", "File MD5 failed!" + fileURL);
                        }
                    } else {
                        // download failed
                        LogService.log("FILE URL", "File download failed!" + fileURL);
                    }
                    // A header is collected whether or not its success flag holds, so the
                    // completion list can include failed installs.
                    downloadHeaders.add(downloadHeader);
                } else {
                    if (listener != null) {
                        listener.onEmptyCallComplete(downloadId, fileURL);
                    }
                    return null;
                }
            } // for
            if (listener != null) {
                listener.onDownloadComplete(downloadHeaders);
            }
        } catch (IOException ioe) {
            Runtime.getRuntime().gc();
            if (isBackgroundDownload) {
                Constants.BACKGROUND_DOWNLOADING = false;
            }
            LogService.err(getClass().getName(), ioe.getMessage(), ioe);
            if (listener != null) {
                listener.onNoDiskSpace();
            }
        } catch (Throwable e) {
            Runtime.getRuntime().gc();
            if (isBackgroundDownload) {
                Constants.BACKGROUND_DOWNLOADING = false;
            }
            LogService.err(getClass().getName(), e.getMessage(), e);
            if (listener != null) {
                listener.onRemoteCallError(downloadId, "Exception in download");
            }
        }
        LogService.forceLog("-----------------------> END :::: " + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Streams one URL into output with a 120000 ms connect timeout and returns the ETag,
     * Last-Modified and Content-Type headers in a FileResponse. Status 400 or above gives an error
     * response carrying the status code. A network exception deletes the partial file and returns
     * a response whose hasError is false when the user cancelled, so the caller can tell a cancel
     * from a failure. Other exceptions, such as the output file failing to open, go up to
     * doInBackground.
     */
    private FileResponse downloadFile(String fileURL, File output, final boolean showProgress) throws Throwable {
        try {
            URL url = new URL(fileURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(120000);
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() >= 400) {
                // an error status brings no module: a server error, not a disk one
                String error = "Server error " + connection.getResponseCode();
                closeConnection();
                return new FileResponse(error);
            }
            DownloadHeaders downloadHeaders = new DownloadHeaders();
            String header = connection.getHeaderField("ETag");
            if (header != null) {
                // The quotes around the ETag are removed and the value is kept as md5Hash; it is
                // not compared with the file here.
                downloadHeaders.md5Hash = header.replaceAll("\"", "");
            }
            header = connection.getHeaderField("Last-Modified");
            if (header != null) {
                downloadHeaders.lastModified = header;
            }
            header = connection.getHeaderField("Content-Type");
            if (header != null) {
                downloadHeaders.contentType = header;
            }
            if (showProgress && listener != null) {
                LogService.log(TAG, "onStartDownloading");
                listener.onStartDownloading(downloadId, fileURL, 1);
            }
            FileOutputStream fos = new FileOutputStream(output);
            InputStream gzipIS = connection.getInputStream();
            LogService.log(TAG, "gzipIS : " + gzipIS);
            byte[] buffer = new byte[8192];
            int len;
            long sum = 0;
            long oldSum = 0;
            while ((len = gzipIS.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
                if (showProgress && listener != null) {
                    // Whole kilobytes are counted per read using integer division, so a read under
                    // 1024 bytes adds nothing and a full 8192-byte buffer adds 8. About every 25
                    // full reads (200 KB) one progress event goes out, always with the value 1.
                    sum += (len / 1024);
                    if ((sum - oldSum) >= 200) { // let's display only every 200k
                        oldSum = sum;
                        listener.onDownloading(downloadId, fileURL, 1);
                    }
                }
            }
            fos.close();
            gzipIS.close();
            closeConnection();
            downloadHeaders.success = true;
            return new FileResponse(downloadHeaders);
        } catch (SocketException | UnknownHostException | SocketTimeoutException | ProtocolException se) {
            LogService.err(TAG, se.getMessage(), se);
            // discard the partial file
            if (null != output) {
                output.delete();
            }
            // a network error, unless the user's cancel closed the connection
            return new FileResponse(!Constants.KILL_DOWNLOAD, "");
        }
    }

    private String getCredentials(String login, String token) {
        return Base64.encodeToString((login + ":" + token).getBytes(), Base64.NO_WRAP);
    }

    /**
     * This is public so that DownloadService.stopDownload can abort the current transfer from
     * another thread, which makes the pending read fail inside downloadFile. A second call does
     * nothing because the field is cleared.
     */
    public void closeConnection() {
        if (null != connection) {
            connection.disconnect();
            connection = null;
        }
    }
}
