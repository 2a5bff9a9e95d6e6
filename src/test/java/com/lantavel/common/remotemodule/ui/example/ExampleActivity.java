package com.lantavel.common.remotemodule.ui.example;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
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
 * The example host: shows the online theme list of the app id in the "app" extra from the theme
 * server in the "server" extra, and logs each callback. Extras "posters" and "internal" (true
 * unless given) ask for posters and give the internal poster and theme. Its ads are plain
 * placeholders: ad services are not rebuilt.
 */
public class ExampleActivity extends Activity implements ThemeFragment.CompatFragmentListener {
    private static final String TAG = ExampleActivity.class.getSimpleName();
    public static final String DEFAULT_THEME = "com.demo.theme.default";
    public final ArrayList<String> mLog = new ArrayList<String>();
    public OnlineThemeFragment mFragment = null;
    private String mServerUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServerUrl = getIntent().getStringExtra("server");
        RemoteUrlFactory.setServerUrl(mServerUrl);
        mFragment = new OnlineThemeFragment();
        mFragment.setListener(this);
        mFragment.setNeedInstallReceiver(true);
        mFragment.setDebug(true);
        mFragment.setTypefaceListener(title -> title.setTypeface(Typeface.DEFAULT_BOLD));
        mFragment.setCurrentTheme(DEFAULT_THEME);
        getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
        ArrayList<RemotePkgInfo> posters = new ArrayList<RemotePkgInfo>();
        posters.add(new RemotePkgInfo("com.demo.app.store", mServerUrl + "/img/poster3.png"));
        ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
        ThemeInfo defaultTheme = new ThemeInfo(DEFAULT_THEME, "Default",
                mServerUrl + "/img/theme06.png");
        defaultTheme.mIsInstalled = true;
        defaultTheme.mIsCurrent = true;
        themes.add(defaultTheme);
        boolean internal = getIntent().getBooleanExtra("internal", true);
        mFragment.setOnlineInfos(getIntent().getStringExtra("app"), 5,
                getIntent().getBooleanExtra("posters", true), internal ? posters : null,
                internal ? themes : null);
    }

    /** The fragment's view exists from here on. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mFragment.setUIDrawables(solid(0xFFE0E0E0), solid(0xFFFFFFFF), solid(0xFFBDBDBD),
                solid(0xFF757575), solid(0xFFD32F2F));
        mFragment.setClickAndSelectedBackground(solid(0xFF90CAF9), solid(0xFFFFE082),
                solid(0x99000000), solid(0xFF1565C0));
        mFragment.setTitleColor(0xFFFFD600, Color.WHITE);
        mFragment.setUIStyles(true, true, true);
        mFragment.setUISize(0.4f, 1.2f);
        mFragment.setAdsInfo(new AdsInfo("example-ads"));
        mFragment.setAdsPosition(2);
        mFragment.setPosterAdsInfo(new RemoteAdsInfo("example-poster-ads"));
        mFragment.startWorking();
    }

    private static Drawable solid(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setSize(48, 48);
        return drawable;
    }

    private void log(String call) {
        Log.i(TAG, call);
        mLog.add(call);
    }

    @Override
    public void onCompatFragmentThemeImgFetchStat(long singleFetchTime, int successPercent) {
        log("ThemeImgFetchStat " + singleFetchTime + " " + successPercent);
    }

    @Override
    public void onCompatFragmentThemeListFetchTimeStat(long costTime) {
        log("ThemeListFetchTimeStat " + costTime);
    }

    @Override
    public void onCompatFragmentThemeListFetchStatusStat(String status) {
        log("ThemeListFetchStatusStat " + status);
    }

    @Override
    public void onCompatFragmentThemeFetchNoData() {
        log("ThemeFetchNoData");
    }

    /** This host shows three posters at most. */
    @Override
    public void onCompatFragmentApplySuggestPosterPolicy(ArrayList<RemotePkgInfo> posters) {
        while (posters.size() > 3) {
            posters.remove(posters.size() - 1);
        }
        log("ApplySuggestPosterPolicy " + posters.size());
    }

    @Override
    public void onCompatFragmentSuggestPosterClick(String pkgName) {
        log("SuggestPosterClick " + pkgName);
    }

    @Override
    public void onCompatFragmentThemeClick(ThemeInfo themeInfo) {
        log("ThemeClick " + themeInfo.mPkgName);
    }

    @Override
    public void onCompatFragmentLoadImgDone(String url, boolean isSuccess) {
        log("LoadImgDone " + url + " " + isSuccess);
    }

    @Override
    public void onCompatFragmentBindAds(AdsViewHolder viewHolder, AdsInfo adsInfo,
            ImageLoadingListener imageLoadingHandler) {
        viewHolder.mTitleView.setText("Ad");
        ImageLoaderWrapper.displayImage(mServerUrl + "/img/ad.png", viewHolder.mImageView,
                imageLoadingHandler);
        log("BindAds " + adsInfo.mAdsId);
    }

    @Override
    public void onCompatFragmentBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo,
            ImageLoadingListener imageLoadingHandler) {
        ImageView image = new ImageView(this);
        image.setMinimumHeight(120);
        adsContainer.addView(image);
        ImageLoaderWrapper.displayImage(mServerUrl + "/img/ad.png", image, imageLoadingHandler);
        log("BindPosterAds " + adsInfo.mAdsId);
    }

    @Override
    public void onCompatFragmentUnBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo) {
        adsContainer.removeAllViews();
        log("UnBindPosterAds " + adsInfo.mAdsId);
    }
}
