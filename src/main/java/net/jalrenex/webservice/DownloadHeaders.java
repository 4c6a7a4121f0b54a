/*
 * Carries the result of one file download. downloadFile fills md5Hash, lastModified, contentType
 * and success from the HTTP response; doInBackground then sets fileCode, fileUrl and dirPath
 * before adding the object to the list given to onDownloadComplete.
 */
package net.jalrenex.webservice;

import java.io.File;
import java.io.Serializable;

public class DownloadHeaders implements Serializable {
    private static final long serialVersionUID = -73689033176261908L;
    public String downloadId;
    public String fileUrl;
    public File dirPath;
    public String md5Hash;
    public String contentLength;
    public String contentType;
    public String lastModified;
    public boolean success;
    public String fileCode;

    @Override
    public String toString() {
        return "DownloadHeaders [downloadId=" + this.downloadId + ", fileUrl=" + this.fileUrl
                + ", dirPath=" + this.dirPath + ", md5Hash=" + this.md5Hash
                + ", contentLength=" + this.contentLength + ", contentType=" + this.contentType
                + ", lastModified=" + this.lastModified + ", success=" + this.success + ", fileCode=" + this.fileCode + "]";
    }
}
