package net.jalrenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ViewFlipper;

import java.util.function.BooleanSupplier;

import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/** Starts the stand-in server once and the app's activity as the launcher does; never destroys it (onDestroy exits). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<EBibliaHomeActivity> controller;
    protected EBibliaHomeActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(80);
    }

    @After
    public void tearDownService() {
        BibleService.destroy();
    }

    protected EBibliaHomeActivity startApp() {
        controller = Robolectric.buildActivity(EBibliaHomeActivity.class).setup();
        activity = controller.get();
        waitFor("home menu", () -> menuGrid() != null && menuGrid().getCount() > 0);
        return activity;
    }

    protected GridView menuGrid() {
        return (GridView) activity.findViewById(R.id.menuGrid);
    }

    protected int shownView() {
        return ((ViewFlipper) activity.findViewById(R.id.view_flipper_home)).getDisplayedChild();
    }

    protected void tapMenu(int position) {
        GridView grid = menuGrid();
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work (AsyncTasks, HTTP) goes on, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static boolean visible(View v) {
        return v != null && v.isShown();
    }
}
