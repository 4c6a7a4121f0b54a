/*
 * Sets up process-wide state when the application starts. It stores itself as a static context,
 * sets the phone or tablet flag from the screen size class, then runs the first-start database
 * copy on the main thread. The first-start flag lives in the settings preferences file and is read
 * and cleared through the static helpers, which all need onCreate to have set the context.
 */
package net.jalrenex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import net.jalrenex.db.DatabaseFiller;
import net.jalrenex.fragment.SettingsFragment;

/**
 * Copies the content database on the first start, before any activity opens it, and keeps the
 * first-start flag in the application preferences.
 */
public class EbibliaApplication extends Application {

    private static final String FIRST_APPLICATION_START = "FIRST_APPLICATION_START";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because every static helper below reads it; before onCreate it is null.
        // Example: a normal screen (size class 2) is below large (3), so IS_PHONE becomes true,
        // while large and xlarge give false.
        context = this;
        // Same size test as ScreenUtil: below the large layout class counts as a phone.
        Constants.IS_PHONE = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Runs on this thread so the copy is complete before the first ContentDao use in
        // EBibliaHomeActivity.onCreate; it does nothing after the first start.
        new DatabaseFiller(this, null).run();
    }

    /**
     * The application context, for helpers that are called without one.
     */
    public static Context getContext() {
        return context;
    }

    public static boolean isFirstApplicationStart() {
        // A missing key defaults to true, so a fresh install counts as a first start until
        // storeFirstApplication runs.
        return getPreferences().getBoolean(FIRST_APPLICATION_START, true);
    }

    public static void storeFirstApplication() {
        // commit writes synchronously; its success result is dropped here.
        getPreferences().edit().putBoolean(FIRST_APPLICATION_START, false).commit();
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(SettingsFragment.SETTINGS, Context.MODE_PRIVATE);
    }
}
