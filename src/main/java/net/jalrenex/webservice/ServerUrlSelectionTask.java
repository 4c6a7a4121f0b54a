/*
 * Chooses the command host URL off the main thread and hands it to a BibleServiceListener on the
 * main thread. doInBackground starts from the mirror that CommonUtils.getClosestServer indicates
 * and probes it with CommonUtils.isOnline. If the probe fails, it switches to the other mirror
 * without probing it. A timeout, unknown host or protocol error during the probe gives null.
 */
package net.jalrenex.webservice;

import android.content.Context;

import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.jalrenex.Constants;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.progress.LoaderAsyncTask;
import net.jalrenex.util.CommonUtils;

public class ServerUrlSelectionTask extends LoaderAsyncTask<String> {

    private Context context;
    private BibleServiceListener<String> listener;


    public ServerUrlSelectionTask(Context context, BibleServiceListener<String> listener) {
        super(context, false);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {

        String defaultUrl = null;
        boolean lastCheckedServerIsRo = false;
        // A value of 1 selects the first mirror and marks it as the one checked; any other value
        // selects the second.
        if (CommonUtils.getClosestServer() == 1) {
            defaultUrl = "http://mirror-a.example/" + Constants.CMD_HOST;
            lastCheckedServerIsRo = true;
        } else {
            defaultUrl = "http://mirror-b.example/" + Constants.CMD_HOST;
        }
        //change server url
        try {
            if (!CommonUtils.isOnline(context, defaultUrl)) {
                if (lastCheckedServerIsRo) {
                    defaultUrl = "http://mirror-b.example/" + Constants.CMD_HOST;
                } else {
                    defaultUrl = "http://mirror-a.example/" + Constants.CMD_HOST;
                }

            }
        } catch (SocketTimeoutException | UnknownHostException | ProtocolException e) {
            defaultUrl = null;
        }
        return defaultUrl;

    }

    @Override
    protected void onPostExecute(String result) {
        // The parent's handling runs before the listener, which receives an empty message whenever
        // a URL was chosen.
        super.onPostExecute(result);

        // a null url (no server reachable) goes to the listener with the error message
        listener.done(result, result == null ? "Resultat gol." : "");
    }

}
