/*
 * Base for Robolectric tests of ExampleActivity. Before each test it starts the stub ThemeServer
 * on a free port and resets RemoteInteractor's static singleton. After each test it stops the
 * server and destroys the ImageLoader singleton. launch builds and fully sets up the activity with
 * the given extras. list, rows and logCount read the fragment's list view and its log, and waitFor
 * runs the main looper while work on other threads completes.
 */
package com.lantavel.common.remotemodule.ui.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lantavel.common.remotemodule.core.data.RemotePkgInfo;
import com.lantavel.common.remotemodule.core.data.ThemeInfo;
import com.lantavel.common.remotemodule.core.network.RemoteInteractor;
import com.lantavel.common.remotemodule.ui.R;
import com.lantavel.common.remotemodule.ui.themestyle.CompatListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected HttpServer mServer;
    protected String mServerUrl;
    protected ActivityController<ExampleActivity> mController;
    protected ExampleActivity mActivity;

    @Before
    public void setUpHost() throws Exception {
        // Port 0 lets the system pick a free port; mServerUrl is built from the port actually
        // bound.
        mServer = ThemeServer.start(0);
        mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // Static fields live on across tests in one JVM, so sInstance is set to null by
        // reflection.
        Field instance = RemoteInteractor.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDownHost() {
        mServer.stop(0);
        ImageLoader.getInstance().destroy();
    }

    protected void launch(String appId, boolean needPoster, boolean internal) {
        Intent intent = new Intent().putExtra("server", mServerUrl).putExtra("app", appId)
                .putExtra("posters", needPoster).putExtra("internal", internal);
        // setup() drives the activity through create, start, post-create and resume, and makes it
        // visible.
        mController = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        mActivity = mController.get();
    }

    protected CompatListView list() {
        return mActivity.findViewById(R.id.remote_online_list_view);
    }

    /**
     * Describes each adapter item as text. A theme gives "theme pkg title" plus " installed" and "
     * current" when set, a poster gives "poster pkg", and anything else gives "ads " and its class
     * name, such as "ads AdsInfo".
     */
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getItemCount(); i++) {
            Object item = list().getAdapter().getItem(i);
            if (item instanceof ThemeInfo) {
                ThemeInfo theme = (ThemeInfo) item;
                rows.add("theme " + theme.mPkgName + " " + theme.mTitle
                        + (theme.mIsInstalled ? " installed" : "")
                        + (theme.mIsCurrent ? " current" : ""));
            } else if (item instanceof RemotePkgInfo) {
                rows.add("poster " + ((RemotePkgInfo) item).mPkgName);
            } else {
                rows.add("ads " + item.getClass().getSimpleName());
            }
        }
        return rows;
    }

    protected static long logCount(String part) {
        // ShadowLog holds every log line of the current test, so counts only grow within a test.
        return ShadowLog.getLogsForTag("OnlineThemeFragment").stream()
                .filter(log -> log.msg.contains(part)).count();
    }

    /** Idles the main looper at least once, until done, for 10 s at most. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            // The deadline is checked before each round, so a condition that is never met fails
            // with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives server and loader threads time to run; idleFor then moves the
            // paused main looper 20 ms ahead and runs what is due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (!done.getAsBoolean());
    }
}
