package net.jalrenex.progress;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.util.Msg;

/**
 * Manages one download notification under the fixed id 1. Call createNotification first, because
 * done and completed use the manager and notification it creates.
 */
public class NotificationHelper {
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private final int NOTIFICATION_ID = 1;
    private CharSequence mContentTitle;
    private final Context mContext;
    private PendingIntent mContentIntent;

    public NotificationHelper(Context context) {
        mContext = context;
    }

    public void createNotification(String documentTitle) {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        final int icon = android.R.drawable.stat_sys_download;
        CharSequence tickerText = Msg.gettext("Downloading {0} ", documentTitle);
        final long when = System.currentTimeMillis();

        mNotification = new Notification(icon, tickerText, when);

        mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_progress);
        // The bar is indeterminate, so a max of 100 and a progress of 1 have no visible effect.
        mNotification.contentView.setProgressBar(R.id.status_progress, 100, 1, true);

        mContentTitle = Msg.gettext("Downloading {0} ", documentTitle);
        mContentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, EBibliaHomeActivity.class), 0);

        // This is who should be launched if the user selects our notification.
        mNotification.contentIntent = mContentIntent;


        // The ongoing flag stops the user from clearing the notification while the download runs;
        // auto-cancel is left for done, so a tap does not remove it either.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Pass the Notification to the NotificationManager:
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void progressUpdate(int percentageComplete) {
    }

    public void done(String msg) {
        // Updates the notification
        mNotification.icon = android.R.drawable.stat_sys_download_done;
        // This assignment replaces all flags, which drops FLAG_ONGOING_EVENT. The finished
        // notification can then be dismissed, and it clears itself when tapped.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotification.setLatestEventInfo(mContext, mContentTitle, msg, mContentIntent);
        // Reusing the same id replaces the download notification instead of adding a second one.
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void completed() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
