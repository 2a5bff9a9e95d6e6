/*
 * Hosts an OnlineThemeFragment for the tests and logs its callbacks. onCreate reads the intent
 * extras, points RemoteUrlFactory at the server and adds the fragment to the content view. It then
 * hands the fragment one local poster and one installed, current theme. onPostCreate styles the
 * fragment, sets its ad slots and only then calls startWorking. Each listener callback appends one
 * line to mLog, which the tests read. The ad callbacks also load an image from the server through
 * ImageLoaderWrapper into the views they are given.
 */
package com.lantavel.common.remotemodule.ui.example;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantavel.common.remotemodule.core.data.AdsInfo;
import com.lantavel.common.remotemodule.core.data.RemoteAdsInfo;
import com.lantavel.common.remotemodule.core.data.RemotePkgInfo;
import com.lantavel.common.remotemodule.core.data.ThemeInfo;
import com.lantavel.common.remotemodule.core.network.ImageLoaderWrapper;
import com.lantavel.common.remotemodule.core.network.RemoteUrlFactory;
import com.lantavel.common.remotemodule.ui.themestyle.AdsViewHolder;
import com.lantavel.common.remotemodule.ui.themestyle.OnlineThemeFragment;
import com.lantavel.common.remotemodule.ui.themestyle.ThemeFragment;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * The example host: the theme list of extra "app" from "server", with posters and internal items
 * unless "posters" or "internal" is false. It logs each callback.
 */
public class ExampleActivity extends Activity implements ThemeFragment.CompatFragmentListener {
    /**
     * Package of the built-in theme. It is used both as the fragment's current theme and for the
     * local ThemeInfo, so that row reads "installed current".
     */
    public static final String DEFAULT_THEME = "com.demo.theme.default";
    /**
     * Public so tests can read it. It gets one "Name args" line per callback in call order and is
     * never cleared, so it still holds every call after destroy.
     */
    public final ArrayList<String> mLog = new ArrayList<>();
    /**
     * Public so tests can call setCurrentTheme and setUIStyles on the running fragment.
     */
    public OnlineThemeFragment mFragment = null;
    /**
     * Null when the "server" extra is missing; every image URL below would then begin with the
     * text "null".
     */
    private String mServerUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServerUrl = getIntent().getStringExtra("server");
        // Set on the static factory before the fragment is built, so all of the fragment's
        // requests use this server.
        RemoteUrlFactory.setServerUrl(mServerUrl);
        mFragment = new OnlineThemeFragment();
        mFragment.setListener(this);
        mFragment.setNeedInstallReceiver(true);
        mFragment.setDebug(true);
        mFragment.setTypefaceListener(title -> title.setTypeface(Typeface.DEFAULT_BOLD));
        mFragment.setCurrentTheme(DEFAULT_THEME);
        // commitNow attaches the fragment synchronously, before the lists below are handed over.
        getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
        ArrayList<RemotePkgInfo> posters = new ArrayList<>();
        // A local poster; it reaches the fragment only when "internal" is true.
        posters.add(new RemotePkgInfo("com.demo.app.store", mServerUrl + "/img/poster3.png"));
        ArrayList<ThemeInfo> themes = new ArrayList<>();
        ThemeInfo defaultTheme = new ThemeInfo(DEFAULT_THEME, "Default",
                mServerUrl + "/img/theme06.png");
        // Both flags are set by hand, so this row shows as installed and current before any fetch.
        defaultTheme.mIsInstalled = true;
        defaultTheme.mIsCurrent = true;
        themes.add(defaultTheme);
        // Defaults to true when the extra is missing; false passes null for both local lists.
        boolean internal = getIntent().getBooleanExtra("internal", true);
        // The 5 is the page size: the tests see 1 local plus 5 fetched themes after page one, and
        // 11 after page two.
        mFragment.setOnlineInfos(getIntent().getStringExtra("app"), 5,
                getIntent().getBooleanExtra("posters", true), internal ? posters : null,
                internal ? themes : null);
    }

    /** The fragment's view exists from here on. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mFragment.setUIDrawables(new ColorDrawable(0xFFE0E0E0), new ColorDrawable(Color.WHITE),
                new ColorDrawable(0xFFBDBDBD), new ColorDrawable(0xFF757575),
                new ColorDrawable(0xFFD32F2F));
        mFragment.setClickAndSelectedBackground(new ColorDrawable(0xFF90CAF9),
                new ColorDrawable(0xFFFFE082), new ColorDrawable(0x99000000),
                new ColorDrawable(0xFF1565C0));
        // Tests show the first colour on the current theme's title and the second on the others.
        mFragment.setTitleColor(0xFFFFD600, Color.WHITE);
        // Passing false for the first two hides each row's title and install-state views, as the
        // tests check.
        mFragment.setUIStyles(true, true, true);
        // The second value scales a row image's height from the list width: a 500 px list gives
        // (int)(500 * 1.2) = 600 px.
        mFragment.setUISize(0.4f, 1.2f);
        mFragment.setAdsInfo(new AdsInfo("example-ads"));
        // With the ad at 2, the rows run default, ocean, ad, sunset.
        mFragment.setAdsPosition(2);
        // Appears as a row right after the posters.
        mFragment.setPosterAdsInfo(new RemoteAdsInfo("example-poster-ads"));
        // Called last, after every setter above.
        mFragment.startWorking();
    }

    @Override
    public void onCompatFragmentThemeImgFetchStat(long singleFetchTime, int successPercent) {
        mLog.add("ThemeImgFetchStat " + singleFetchTime + " " + successPercent);
    }

    @Override
    public void onCompatFragmentThemeListFetchTimeStat(long costTime) {
        mLog.add("ThemeListFetchTimeStat " + costTime);
    }

    @Override
    public void onCompatFragmentThemeListFetchStatusStat(String status) {
        mLog.add("ThemeListFetchStatusStat " + status);
    }

    @Override
    public void onCompatFragmentThemeFetchNoData() {
        mLog.add("ThemeFetchNoData");
    }

    /** This host shows three posters at most. */
    @Override
    public void onCompatFragmentApplySuggestPosterPolicy(ArrayList<RemotePkgInfo> posters) {
        // Trims the fragment's list in place from the end, so the first three posters are kept.
        // For example, a list of five loses its last two, and the log reads
        // "ApplySuggestPosterPolicy 3".
        while (posters.size() > 3) {
            posters.remove(posters.size() - 1);
        }
        mLog.add("ApplySuggestPosterPolicy " + posters.size());
    }

    @Override
    public void onCompatFragmentSuggestPosterClick(String pkgName) {
        mLog.add("SuggestPosterClick " + pkgName);
    }

    @Override
    public void onCompatFragmentThemeClick(ThemeInfo themeInfo) {
        mLog.add("ThemeClick " + themeInfo.mPkgName);
    }

    @Override
    public void onCompatFragmentLoadImgDone(String url, boolean isSuccess) {
        mLog.add("LoadImgDone " + url + " " + isSuccess);
    }

    @Override
    public void onCompatFragmentBindAds(AdsViewHolder viewHolder, AdsInfo adsInfo,
            ImageLoadingListener imageLoadingHandler) {
        viewHolder.mTitleView.setText("Ad");
        // The fragment's listener goes to the loader, so the fragment learns how this load ends.
        ImageLoaderWrapper.displayImage(mServerUrl + "/img/ad.png", viewHolder.mImageView,
                imageLoadingHandler);
        mLog.add("BindAds " + adsInfo.mAdsId);
    }

    @Override
    public void onCompatFragmentBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo,
            ImageLoadingListener imageLoadingHandler) {
        // A fresh view is made on each bind. Its minimum height of 120 px gives the container a
        // size before the image arrives.
        ImageView image = new ImageView(this);
        image.setMinimumHeight(120);
        adsContainer.addView(image);
        ImageLoaderWrapper.displayImage(mServerUrl + "/img/ad.png", image, imageLoadingHandler);
        mLog.add("BindPosterAds " + adsInfo.mAdsId);
    }

    @Override
    public void onCompatFragmentUnBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo) {
        // Removes every view that binds added, not only the last one.
        adsContainer.removeAllViews();
        mLog.add("UnBindPosterAds " + adsInfo.mAdsId);
    }
}
