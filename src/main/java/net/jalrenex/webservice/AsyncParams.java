/*
 * Holds one item of a download batch: the file URL, the module's name, type and version, and
 * whether it is a background download. DownloadFile reads url and isBackgroundDownload through
 * package access and passes dbName, type, fullName and version on to DatabaseFiller when it
 * installs the file.
 */
package net.jalrenex.webservice;

public final class AsyncParams {

    String url;
    boolean isBackgroundDownload;
    public int type;
    public String dbName;
    public String fullName;
    public int version;

    /**
     * @param isBackgroundDownload whether this is a background download
     * @param url                  the file url
     * @param type                 type of download
     * @param dbName               database name
     * @param fullName             the main name of the item
     * @param version              new version
     */
    public AsyncParams(boolean isBackgroundDownload, String url, int type, String dbName, String fullName, int version) {
        this.isBackgroundDownload = isBackgroundDownload;
        this.url = url;
        this.type = type;
        this.dbName = dbName;
        this.fullName = fullName;
        this.version = version;
    }

    @Override
    public String toString() {
        return "AsyncParams [url=" + url + ", isBackgroundDownload=" + isBackgroundDownload + ", type=" + type + ", dbName=" + dbName + ", fullName=" + fullName + "]";
    }
}
