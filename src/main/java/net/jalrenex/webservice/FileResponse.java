/*
 * Result of DownloadFile.downloadFile: either the headers of a finished transfer or an error flag
 * with a message. Callers check hasError first; hasError false with null downloadHeaders means a
 * user cancel cut the transfer.
 */
package net.jalrenex.webservice;

import java.io.Serializable;

/**
 * Class responsible to retrive from the response everything that was downloaded until a failure will appear
 */
public class FileResponse implements Serializable {
    private static final long serialVersionUID = -4127792055046614538L;
    public DownloadHeaders downloadHeaders;
    public boolean hasError;
    public String errorMessage;

    /**
     * Class constructor with an errorMessage attribute
     *
     * @param errorMessage - the error message
     */
    public FileResponse(String errorMessage) {
        this.hasError = false;
        this.errorMessage = errorMessage;
        this.hasError = true;
    }

    /**
     * Class constructor with a DownloadHeaders  attribute
     *
     * @param downloadHeaders - a DownloadHeaders object
     */
    public FileResponse(DownloadHeaders downloadHeaders) {
        this.hasError = false;
        this.downloadHeaders = downloadHeaders;
        this.hasError = false;
    }

    /**
     * Used for network exceptions: hasError says whether the failure counts as an error, and
     * downloadHeaders stays null.
     */
    public FileResponse(boolean hasError, String errorMessage) {
        this.hasError = hasError;
        this.errorMessage = errorMessage;
    }
}
