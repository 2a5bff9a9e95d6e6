/*
 * Tests OnlineThemeFragment inside ExampleActivity against the stub server. Most tests start with
 * launchDemo, then check rows, host log lines, toasts and the fragment's log counts. drag and pull
 * send touch events to the SwipeRefreshLayout to load further pages. The lifecycle is driven
 * through mController. Some tests stop the server or launch again to reach the cache, the retries
 * and what happens after destroy.
 */
package com.lantavel.common.remotemodule.ui.example;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavel.common.remotemodule.ui.R;
import com.lantavel.common.uimodule.swiperefreshlayout.SwipeRefreshLayout;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ThemeServer;

public class OnlineThemeFragmentTest extends HostTest {
    private static final String UPDATED = "ThemeListFetchStatusStat update_s";
    /**
     * Also reused for the removal broadcast's data and for the receiver check after destroy.
     */
    private static final Intent ADDED = new Intent(Intent.ACTION_PACKAGE_ADDED,
            Uri.parse("package:com.demo.theme.ocean"));

    private void launchDemo() throws InterruptedException {
        launch("demo", true, true);
        // Waits for a good fetch and for three posters, one local and the rest fetched, after the
        // host policy has run.
        waitFor(() -> mActivity.mLog.contains(UPDATED) && list().getPosterCount() == 3);
    }

    private boolean logged(String... calls) {
        return mActivity.mLog.containsAll(Arrays.asList(calls));
    }

    private SwipeRefreshLayout refreshLayout() {
        return mActivity.findViewById(R.id.remote_online_refresh_layout);
    }

    /**
     * Finds the first row whose text contains pkgName and builds a new view for it with no view to
     * recycle. It throws IndexOutOfBoundsException if no row matches.
     */
    private View row(String pkgName) {
        int position = 0;
        while (!rows().get(position).contains(pkgName)) {
            position++;
        }
        return list().getAdapter().getView(position, null, list());
    }

    /** Drags up by 300 px, at the end of the list or where it is. */
    private void drag(boolean atTheEnd) throws InterruptedException {
        if (atTheEnd) {
            // Waits until the list can't scroll further down, so the drag starts at the end.
            list().setSelection(list().getCount() - 1);
            waitFor(() -> !list().canScrollVertically(1));
        }
        // Down at y 400, move to 100, up at 100, all at x 9: a 300 px drag upward.
        for (int[] event : new int[][] {{MotionEvent.ACTION_DOWN, 400},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            refreshLayout().dispatchTouchEvent(MotionEvent.obtain(0, 0, event[0], 9, event[1], 0));
        }
        // A refresh starts only when the list is at its end.
        assertEquals(atTheEnd, refreshLayout().isRefreshing());
    }

    private void pull() throws InterruptedException {
        drag(true);
        waitFor(() -> !refreshLayout().isRefreshing());
    }

    @Test
    public void showsInternalThemeThenPageOneAndPaintsItFromTheCacheNextTime() throws Exception {
        launchDemo();
        // Row 4 follows the three posters and the poster ad row.
        assertEquals("theme com.demo.theme.default Default installed current", rows().get(4));
        assertEquals(Arrays.asList("theme com.demo.theme.ocean Ocean", "ads AdsInfo",
                "theme com.demo.theme.sunset Sunset"), rows().subList(5, 8));
        assertTrue(mActivity.mLog.stream().anyMatch(c -> c.matches("ThemeListFetchTime.* \\d+")));
        mController.pause().stop().destroy();
        // With the server stopped, the second launch's fetch fails (update_f), yet the list still
        // holds 6 themes and 3 posters.
        mServer.stop(0);
        launch("demo", true, true);
        waitFor(() -> logged("ThemeListFetchStatusStat update_f"));
        assertEquals(6, list().getThemeCount());
        assertEquals(3, list().getPosterCount());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Error error code unkown"));
    }

    @Test
    public void pullAtTheEndShowsTheBarAndAppendsPagesUntilAnEmptyOne() throws Exception {
        launchDemo();
        drag(false);
        drag(true);
        SwipeRefreshLayout layout = refreshLayout();
        // The bar is checked 4 px above the bottom, once at the left edge and once at the right.
        int bar = layout.getHeight() - 4;
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(0xFFE53935, bitmap.getPixel(0, bar));
        assertEquals(0xFFFDD835, bitmap.getPixel(layout.getWidth() - 1, bar));
        waitFor(() -> !layout.isRefreshing());
        // 11 themes is 1 local plus two pages of 5.
        assertEquals("theme com.demo.theme.lagoon Lagoon", rows().get(11));
        assertEquals(11, list().getThemeCount());
        // The third pull adds the last 2 themes; the fourth gets page 4 empty and shows the toast.
        pull();
        pull();
        assertEquals("No more themes", ShadowToast.getTextOfLatestToast());
        // A further pull asks for page 4 again, so the empty-page log shows page 4 twice and the
        // count stays 13.
        pull();
        assertEquals(13, list().getThemeCount());
        assertEquals(2, logCount("empty, current page=4"));
    }

    @Test
    public void unknownAppIdHidesTheListAndRetriesPostersOnlyIfWanted() throws Exception {
        // The stub answers 404 for any request without the app id it knows, so "nope" fails.
        launch("nope", true, false);
        // Four errors on the ads request are the first try plus the three retries counted below.
        waitFor(() -> logCount("ads?app=nope error") == 4);
        assertTrue(logged("ThemeListFetchStatusStat none", "ThemeFetchNoData",
                "ThemeListFetchTimeStat -1"));
        assertEquals("Failed to get themes: ServerError error code: 404",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, refreshLayout().getVisibility());
        assertEquals(3, logCount("retry No."));
        mController.pause().stop().destroy();
        long suggestLogs = logCount("/ads?");
        // With posters off, neither the launch nor the refetch on resume requests /ads, so the
        // count stays as before.
        launch("nope", false, false);
        waitFor(() -> logged("ThemeFetchNoData"));
        mController.pause().resume();
        waitFor(() -> Collections.frequency(mActivity.mLog, "ThemeFetchNoData") == 2);
        assertEquals(suggestLogs, logCount("/ads?"));
    }

    @Test
    public void postersAfterTheHostPolicyAdsThatTheHostBindsAndTaps() throws Exception {
        launchDemo();
        assertEquals(Arrays.asList("poster com.demo.app.store", "poster com.demo.app.notes",
                "poster com.demo.app.weather", "ads RemoteAdsInfo"), rows().subList(0, 4));
        // Position 1 is the notes poster, and position 4 below is the default theme.
        list().performItemClick(list().getChildAt(1), 1, 1);
        // Scrolls so that both ad rows get bound.
        list().setSelection(6);
        waitFor(() -> logged("BindAds example-ads", "BindPosterAds example-poster-ads"));
        list().performItemClick(list().getChildAt(0), 4, 4);
        mController.pause().stop().destroy();
        // The poster ad is unbound on destroy.
        assertTrue(logged("SuggestPosterClick com.demo.app.notes",
                "ThemeClick com.demo.theme.default", "UnBindPosterAds example-poster-ads"));
    }

    @Test
    public void packageBroadcastsAndThePackageManagerMarkThemesInstalled() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.demo.theme.sunset";
        // Installed in the shadow package manager before launch, so sunset shows as installed from
        // the first rows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        launchDemo();
        assertTrue(rows().contains("theme com.demo.theme.sunset Sunset installed"));
        mActivity.sendBroadcast(ADDED);
        waitFor(() -> rows().contains("theme com.demo.theme.ocean Ocean installed"));
        ImageView state = row("ocean").findViewById(R.id.remote_item_state);
        // An installed row's state icon is made from remote_installed_mark.
        assertEquals(R.drawable.remote_installed_mark,
                shadowOf(state.getDrawable()).getCreatedFromResId());
        mActivity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, ADDED.getData()));
        waitFor(() -> rows().contains("theme com.demo.theme.ocean Ocean"));
    }

    @Test
    public void currentThemeAndTheHostLookShowInTheRows() throws Exception {
        launchDemo();
        // Sunset's title takes the first title colour; default, no longer current, takes white.
        mActivity.mFragment.setCurrentTheme("com.demo.theme.sunset");
        TextView title = row("sunset").findViewById(R.id.remote_item_title);
        assertEquals(0xFFFFD600, title.getCurrentTextColor());
        View row = row("default");
        title = row.findViewById(R.id.remote_item_title);
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals(Typeface.DEFAULT_BOLD, title.getTypeface());
        // The same cast as in the fragment: (int)(width * 1.2f).
        assertEquals((int) (list().getWidth() * 1.2f),
                row.findViewById(R.id.remote_item_image).getLayoutParams().height);
        mActivity.mFragment.setUIStyles(false, false, true);
        row = row("ocean");
        assertEquals(View.GONE, row.findViewById(R.id.remote_item_title).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.remote_item_state).getVisibility());
    }

    @Test
    public void imageLoadsReachTheHostAndTheirStatisticsOnDestroy() throws Exception {
        launchDemo();
        // Scrolling to the end binds every theme row, so each preview image is requested.
        list().setSelection(list().getCount() - 1);
        String done = "LoadImgDone " + mServerUrl + "/img/theme";
        // theme12.png is expected to fail and theme04.png to load.
        waitFor(() -> logged(done + "12.png false", done + "04.png true"));
        mController.pause().stop().destroy();
        // The stat line ends with a two-digit success percent, from 10 to 99.
        assertTrue(mActivity.mLog.stream().anyMatch(c -> c.matches("ThemeImg.* \\d+ [1-9]\\d")));
    }

    @Test
    public void resumeFetchesAgainWhatTheFirstFetchMissed() throws Exception {
        int port = mServer.getAddress().getPort();
        // The server stays down for the first launch, then restarts on the same port so the URL
        // still works.
        mServer.stop(0);
        launch("demo", true, false);
        waitFor(() -> logged("ThemeFetchNoData"));
        mServer = ThemeServer.start(port);
        mController.pause().resume();
        // 5 themes, since no local theme was passed.
        waitFor(() -> list().getThemeCount() == 5 && list().getPosterCount() == 3);
    }

    @Test
    public void afterDestroyRepliesAndBroadcastsChangeNothing() throws Exception {
        launchDemo();
        // Leaves a page request in flight when the activity is destroyed.
        drag(true);
        mController.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(ADDED));
        // Gives the late reply time to arrive; waitFor then runs the looper once.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(1, mActivity.mLog.stream().filter(c -> c.startsWith("ThemeListFetchTime"))
                .count());
    }
}
