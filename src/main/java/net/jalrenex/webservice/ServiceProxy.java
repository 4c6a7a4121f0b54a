/*
 * A static factory that builds a WebServiceTask from a context, a progress-dialog flag and a
 * RemoteCallListener.
 */
package net.jalrenex.webservice;

import android.content.Context;

public class ServiceProxy {

    public static WebServiceTask createWebServiceTask(Context mContext, WebServiceTask.RemoteCallListener listener, boolean bShowProgressDialog) {
        return new WebServiceTask(mContext, bShowProgressDialog, listener);
    }

}
