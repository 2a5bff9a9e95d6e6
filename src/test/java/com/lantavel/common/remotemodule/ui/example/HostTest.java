package com.lantavel.common.remotemodule.ui.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lantavel.common.remotemodule.core.network.RemoteInteractor;
import com.lantavel.common.remotemodule.ui.R;
import com.lantavel.common.remotemodule.ui.themestyle.CompatListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ThemeServer;

/** Runs the example host against the stub server; one RemoteInteractor per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected HttpServer mServer;
    protected String mServerUrl;
    protected ActivityController<ExampleActivity> mController;
    protected ExampleActivity mActivity;

    @Before
    public void setUpHost() throws Exception {
        mServer = ThemeServer.start(0);
        mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        Field instance = RemoteInteractor.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDownHost() {
        mServer.stop(0);
        ImageLoader.getInstance().destroy();
    }

    protected ExampleActivity launch(String appId, boolean needPoster) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("server", mServerUrl).putExtra("app", appId)
                .putExtra("posters", needPoster);
        mController = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        mActivity = mController.get();
        return mActivity;
    }

    protected CompatListView list() {
        return (CompatListView) mActivity.findViewById(R.id.remote_online_list_view);
    }

    /** Idles the main looper until done, for 10 s at most. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
