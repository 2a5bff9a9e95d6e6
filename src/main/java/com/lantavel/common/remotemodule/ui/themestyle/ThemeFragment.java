/*
 * An abstract base for a theme Fragment that stores the host's listener, a typeface listener and
 * flags for subclasses to read. onCreateView and onDestroy forward to the abstract
 * onCreateViewImpl and onDestroyImpl, and onDestroyImpl runs after the framework's own teardown.
 * The other abstract methods are the host's API for data, drawables, styles, ads and startWorking,
 * and what each one does depends on the subclass. Toasts use the context received in onAttach.
 */
package com.lantavel.common.remotemodule.ui.themestyle;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lantavel.common.remotemodule.core.data.AdsInfo;
import com.lantavel.common.remotemodule.core.data.RemoteAdsInfo;
import com.lantavel.common.remotemodule.core.data.RemotePkgInfo;
import com.lantavel.common.remotemodule.core.data.ThemeInfo;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/** Base of the theme fragments that a host adds and drives. */
public abstract class ThemeFragment extends Fragment {
    /**
     * It is set in onAttach and never cleared here, because onDetach is not overridden.
     */
    protected Context mContext = null;
    protected CompatFragmentListener mListener = null;
    protected CompatListView.TypefaceListener mTypefaceListener = null;
    protected boolean mNeedInstallReceiver = false;
    protected boolean mIsDebug = false;

    /** The host's callbacks. */
    public interface CompatFragmentListener {
        void onCompatFragmentThemeImgFetchStat(long singleFetchTime, int successPercent);

        void onCompatFragmentThemeListFetchTimeStat(long costTime);

        /** "update_s", "update_f" or "none". */
        void onCompatFragmentThemeListFetchStatusStat(String status);

        void onCompatFragmentThemeFetchNoData();

        void onCompatFragmentApplySuggestPosterPolicy(ArrayList<RemotePkgInfo> posters);

        void onCompatFragmentSuggestPosterClick(String pkgName);

        void onCompatFragmentThemeClick(ThemeInfo themeInfo);

        /**
         * The image and ads callbacks take the same arguments as those of
         * CompatListView.CompatListListener, so a subclass can forward them unchanged.
         */
        void onCompatFragmentLoadImgDone(String url, boolean isSuccess);

        void onCompatFragmentBindAds(AdsViewHolder viewHolder, AdsInfo adsInfo,
                ImageLoadingListener imageLoadingHandler);

        void onCompatFragmentBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo,
                ImageLoadingListener imageLoadingHandler);

        void onCompatFragmentUnBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo);
    }

    public void setListener(CompatFragmentListener listener) {
        mListener = listener;
    }

    public void setTypefaceListener(CompatListView.TypefaceListener typefaceListener) {
        mTypefaceListener = typefaceListener;
    }

    /** Takes effect when set before onCreate. */
    public void setNeedInstallReceiver(boolean needInstallReceiver) {
        mNeedInstallReceiver = needInstallReceiver;
    }

    public void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept as given, not as the application context, so toasts use the attached
        // activity's context.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Subclasses build their view in onCreateViewImpl, and this override adds nothing else.
        return onCreateViewImpl(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs first, so subclass cleanup happens after the framework's teardown.
        super.onDestroy();
        onDestroyImpl();
    }

    /**
     * Both overloads use mContext, so they need the fragment to have been attached.
     */
    protected void showTip(String tip) {
        Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
    }

    protected void showTip(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    public abstract View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
            Bundle saveInstanceState);

    protected abstract void onDestroyImpl();

    public abstract void setOnlineInfos(String appId, int pageItemNum, boolean needPoster,
            ArrayList<RemotePkgInfo> internalPosters, ArrayList<ThemeInfo> internalThemes);

    public abstract void setUIDrawables(Drawable posterBk, Drawable themeBk, Drawable loadingBk,
            Drawable loadingIcon, Drawable loadErrorIcon);

    public abstract void setClickAndSelectedBackground(Drawable clickBackground,
            Drawable selectedBackground, Drawable titleBackground, Drawable downloadDrawable);

    public abstract void setTitleColor(int selectedColor, int unSelectedColor);

    public abstract void setUIStyles(boolean needTitle, boolean needInstalled,
            boolean needFetchStats);

    public abstract void setUISize(float posterRatio, float themeRatio);

    public abstract void startWorking();

    public abstract void setCurrentTheme(String pkgName);

    public abstract void setAdsInfo(AdsInfo adsInfo);

    public abstract void setPosterAdsInfo(RemoteAdsInfo adsInfo);
}
