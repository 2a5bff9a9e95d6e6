/*
 * A ListView that builds its rows from two lists and two optional ads, mapping each adapter
 * position to a poster, the poster ads container, a theme or the ads row. Most setters change a
 * field and call notifyDataSetChanged, so the rows are redrawn from the current fields. Every
 * image goes through ImageLoaderWrapper with one shared listener. That listener swaps the loading
 * and error drawables, times each load per view and reports the result to the host. The host's
 * CompatListListener gets clicks, image results and the ads bind and unbind calls. release unbinds
 * the poster ads, detaches the adapter and drops both listeners.
 */
package com.lantavel.common.remotemodule.ui.themestyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavel.common.remotemodule.core.data.AdsInfo;
import com.lantavel.common.remotemodule.core.data.RemoteAdsInfo;
import com.lantavel.common.remotemodule.core.data.RemotePkgInfo;
import com.lantavel.common.remotemodule.core.data.ThemeInfo;
import com.lantavel.common.remotemodule.core.network.ImageLoaderWrapper;
import com.lantavel.common.remotemodule.ui.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows: the posters, the poster ads when set, then the themes with the ads row among them.
 */
public class CompatListView extends ListView {
    private final ArrayList<RemotePkgInfo> mPosterList = new ArrayList<>();
    private final ArrayList<ThemeInfo> mThemeList = new ArrayList<>();
    /**
     * Filled by onLoadingStarted and emptied per view by onLoadDone.
     */
    private final HashMap<View, Long> mLoadStartTimes = new HashMap<>();
    private final CompatAdapter mAdapter = new CompatAdapter();
    private CompatListListener mCompatListListener = null;
    private TypefaceListener mTypefaceListener = null;
    private AdsInfo mAdsInfo = null;
    /**
     * Counted in themes, not adapter positions; hasAds accepts only 0 through the theme count, so
     * any other value hides the ads row.
     */
    private int mAdsPosition = 0;
    private RemoteAdsInfo mPosterAdsInfo = null;
    /**
     * The poster ads last handed to the host's bind call. It is compared by reference with
     * mPosterAdsInfo so each object is bound once, and it is what unbindPosterAds reports later.
     */
    private RemoteAdsInfo mBoundPosterAdsInfo = null;
    /**
     * One container serves as the poster ads row on every bind, so the host's ad view is not
     * rebuilt while scrolling.
     */
    private final FrameLayout mPosterAdsContainer = new FrameLayout(getContext());
    private Drawable mPosterBk, mThemeBk, mLoadingBk, mLoadingIcon, mLoadErrorIcon;
    private Drawable mClickBackground, mSelectedBackground, mTitleBackground, mDownloadDrawable;
    private int mSelectedColor = Color.YELLOW;
    private int mUnSelectedColor = Color.WHITE;
    private boolean mNeedShowTitle = true;
    private boolean mNeedShowInstalled = true;
    private boolean mNeedImageFetchStats = false;
    /**
     * Image height as a fraction of the list's inner width: with a 1000 px inner width, 0.4 makes
     * posters 400 px tall and 1.5 makes theme previews 1500 px.
     */
    private float mPosterRatio = 0.4f;
    private float mThemeRatio = 1.5f;
    /**
     * These counters change only while mNeedImageFetchStats is true, and this class never resets
     * them.
     */
    private int mFetchEndCount = 0;
    private int mFetchSuccessCount = 0;
    private long mFetchSuccessTime = 0;

    public interface CompatListListener {
        void onCompatSuggestPosterClick(String pkgName);

        void onCompatThemeClick(ThemeInfo themeInfo);

        void onCompatLoadImgDone(String url, boolean isSuccess);

        void onCompatBindAds(AdsViewHolder viewHolder, AdsInfo adsInfo,
                ImageLoadingListener imageLoadingHandler);

        void onCompatBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo,
                ImageLoadingListener imageLoadingHandler);

        void onCompatUnBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo);
    }

    public interface TypefaceListener {
        void onApplyTypeface(TextView titleView);
    }

    /** Every image load of the list, and of the host's ads, ends here. */
    private final ImageLoadingListener mImageListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // Starts this view's timer; a later load into the same view overwrites the start time.
            mLoadStartTimes.put(view, System.currentTimeMillis());
            if (view instanceof ImageView) {
                // Only ImageViews get the loading drawables, because the host may pass other views
                // with this listener.
                view.setBackground(mLoadingBk);
                ((ImageView) view).setImageDrawable(mLoadingIcon);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (view instanceof ImageView) {
                // The loading background is cleared so that the error icon shows alone.
                view.setBackground(null);
                ((ImageView) view).setImageDrawable(mLoadErrorIcon);
            }
            onLoadDone(imageUri, view, false);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The loader sets the bitmap itself, so only the loading background is removed here.
            if (view != null) {
                view.setBackground(null);
            }
            onLoadDone(imageUri, view, true);
        }
    };

    public CompatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(mAdapter);
        // Clicks are routed by item type, so the ads row and the poster ads container produce no
        // callback.
        setOnItemClickListener((parent, view, position, id) -> {
            Object item = mAdapter.getItem(position);
            if (mCompatListListener == null) {
                return;
            }
            if (item instanceof ThemeInfo) {
                mCompatListListener.onCompatThemeClick((ThemeInfo) item);
            } else if (item instanceof RemotePkgInfo) {
                mCompatListListener.onCompatSuggestPosterClick(((RemotePkgInfo) item).mPkgName);
            }
        });
    }

    /** Loads are timed by view: a view has one load at a time, a URL may have more. */
    private void onLoadDone(String url, View view, boolean isSuccess) {
        // The entry is removed even while stats are off, so the map does not grow. A null start
        // time still counts the load as ended but adds no success.
        Long startTime = mLoadStartTimes.remove(view);
        if (mNeedImageFetchStats) {
            mFetchEndCount++;
            if (isSuccess && startTime != null) {
                mFetchSuccessCount++;
                // Example: loads of 200 ms and 400 ms leave mFetchSuccessTime at 600 and
                // mFetchSuccessCount at 2.
                mFetchSuccessTime += System.currentTimeMillis() - startTime;
            }
        }
        if (mCompatListListener != null) {
            mCompatListListener.onCompatLoadImgDone(url, isSuccess);
        }
    }

    public long getSingleImageFetchTime() {
        // Mean success time in ms by integer division: 600 over 2 loads gives 300, and 0 before
        // any success.
        return mFetchSuccessCount > 0 ? mFetchSuccessTime / mFetchSuccessCount : 0;
    }

    public int getImageFetchSuccessPercent() {
        // Truncated whole percent: 2 successes out of 3 ended loads gives 66, and 0 before any
        // load ends.
        return mFetchEndCount > 0 ? mFetchSuccessCount * 100 / mFetchEndCount : 0;
    }

    /** The lists are copied: the caller reuses its own. */
    public void setPosterList(ArrayList<RemotePkgInfo> posters) {
        mPosterList.clear();
        mPosterList.addAll(posters);
        mAdapter.notifyDataSetChanged();
    }

    public void setThemeInfoList(ArrayList<ThemeInfo> themes) {
        mThemeList.clear();
        // Delegating gives a single notify after the list has been replaced.
        addThemeInfoList(themes);
    }

    public void addThemeInfoList(ArrayList<ThemeInfo> themes) {
        mThemeList.addAll(themes);
        mAdapter.notifyDataSetChanged();
    }

    public int getPosterCount() {
        return mPosterList.size();
    }

    public int getThemeCount() {
        return mThemeList.size();
    }

    public int getItemCount() {
        return mAdapter.getCount();
    }

    public void setCompatListListener(CompatListListener listener) {
        mCompatListListener = listener;
    }

    public void setTypefaceListener(TypefaceListener typefaceListener) {
        mTypefaceListener = typefaceListener;
        mAdapter.notifyDataSetChanged();
    }

    public void setItemBk(Drawable posterBk, Drawable themeBk) {
        mPosterBk = posterBk;
        mThemeBk = themeBk;
        mAdapter.notifyDataSetChanged();
    }

    public void setLoadingRes(Drawable loadingBk, Drawable loadingIcon, Drawable loadErrorIcon) {
        mLoadingBk = loadingBk;
        mLoadingIcon = loadingIcon;
        mLoadErrorIcon = loadErrorIcon;
        mAdapter.notifyDataSetChanged();
    }

    public void setClickAndSelectedBackground(Drawable clickBackground,
            Drawable selectedBackground, Drawable titleBackground, Drawable downloadDrawable) {
        mClickBackground = clickBackground;
        mSelectedBackground = selectedBackground;
        mTitleBackground = titleBackground;
        mDownloadDrawable = downloadDrawable;
        mAdapter.notifyDataSetChanged();
    }

    public void setTitleColor(int selectedColor, int unSelectedColor) {
        mSelectedColor = selectedColor;
        mUnSelectedColor = unSelectedColor;
        mAdapter.notifyDataSetChanged();
    }

    public void needShowTitle(boolean needShowTitle) {
        mNeedShowTitle = needShowTitle;
        mAdapter.notifyDataSetChanged();
    }

    public void needShowInstalled(boolean needShowInstalled) {
        mNeedShowInstalled = needShowInstalled;
        mAdapter.notifyDataSetChanged();
    }

    public void needImageFetchStats(boolean needImageFetchStats) {
        mNeedImageFetchStats = needImageFetchStats;
    }

    public void setPosterRatio(float posterRatio) {
        mPosterRatio = posterRatio;
        mAdapter.notifyDataSetChanged();
    }

    public void setThemeRatio(float themeRatio) {
        mThemeRatio = themeRatio;
        mAdapter.notifyDataSetChanged();
    }

    public void setCurrentTheme(String pkgName) {
        for (ThemeInfo info : mThemeList) {
            // Every theme is reassigned, so the previous current theme is cleared, and a null name
            // clears them all.
            info.mIsCurrent = info.mPkgName.equals(pkgName);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void markThemeInstalled(String pkgName) {
        setThemeInstalled(pkgName, true);
    }

    public void markThemeUninstall(String pkgName) {
        setThemeInstalled(pkgName, false);
    }

    private void setThemeInstalled(String pkgName, boolean isInstalled) {
        for (ThemeInfo info : mThemeList) {
            // There is no break, so every theme with this package is updated, duplicates included.
            if (info.mPkgName.equals(pkgName)) {
                info.mIsInstalled = isInstalled;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setAdsInfo(AdsInfo adsInfo) {
        mAdsInfo = adsInfo;
        mAdapter.notifyDataSetChanged();
    }

    /** The ads row goes after this many themes. */
    public void setAdsPosition(int position) {
        mAdsPosition = position;
        mAdapter.notifyDataSetChanged();
    }

    public void setPosterAdsInfo(RemoteAdsInfo adsInfo) {
        // Unbinding first lets the host release the old ad before getPosterAdsView binds the new
        // one on the next getView.
        unbindPosterAds();
        mPosterAdsInfo = adsInfo;
        mAdapter.notifyDataSetChanged();
    }

    private void unbindPosterAds() {
        // The listener may have been removed since the bind, so the host is told only if one
        // exists, and the field is cleared either way.
        if (mBoundPosterAdsInfo != null && mCompatListListener != null) {
            mCompatListListener.onCompatUnBindPosterAds(mPosterAdsContainer, mBoundPosterAdsInfo);
        }
        mBoundPosterAdsInfo = null;
    }

    public void release() {
        unbindPosterAds();
        mPosterList.clear();
        mThemeList.clear();
        // Detaching the adapter stops getView, so no row can bind ads after the host callbacks are
        // dropped.
        setAdapter(null);
        setOnItemClickListener(null);
        mCompatListListener = null;
        mTypefaceListener = null;
    }

    private View inflate(int layoutId, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
    }

    private void bindImage(View row, String url, float ratio) {
        ImageView image = row.findViewById(R.id.remote_item_image);
        // The height is worked out on every bind from the list's width at that moment, less the
        // horizontal padding.
        image.getLayoutParams().height =
                (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) * ratio);
        ImageLoaderWrapper.displayImage(url, image, mImageListener);
    }

    private View getThemeView(ThemeInfo info, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so no state from a
        // previous theme carries over.
        View row = inflate(R.layout.remote_theme_item, parent);
        StateListDrawable background = new StateListDrawable();
        if (mClickBackground != null) {
            // The pressed entry must come first: StateListDrawable uses the first matching entry,
            // and the empty state set matches every state.
            background.addState(new int[] {android.R.attr.state_pressed}, mClickBackground);
        }
        // The current theme takes the selected background in place of the normal one, not on top
        // of it.
        Drawable normal = info.mIsCurrent ? mSelectedBackground : mThemeBk;
        if (normal != null) {
            background.addState(new int[0], normal);
        }
        row.setBackground(background);
        bindImage(row, info.mPreviewUrl, mThemeRatio);
        TextView title = row.findViewById(R.id.remote_item_title);
        title.setVisibility(mNeedShowTitle ? VISIBLE : GONE);
        title.setText(info.mTitle);
        title.setTextColor(info.mIsCurrent ? mSelectedColor : mUnSelectedColor);
        title.setBackground(mTitleBackground);
        if (mTypefaceListener != null) {
            mTypefaceListener.onApplyTypeface(title);
        }
        ImageView state = row.findViewById(R.id.remote_item_state);
        state.setVisibility(mNeedShowInstalled ? VISIBLE : GONE);
        // An icon is chosen even when the state view is hidden: the installed mark, else the
        // host's download drawable, else the built-in one.
        if (info.mIsInstalled) {
            state.setImageResource(R.drawable.remote_installed_mark);
        } else if (mDownloadDrawable != null) {
            state.setImageDrawable(mDownloadDrawable);
        } else {
            state.setImageResource(R.drawable.remote_download);
        }
        return row;
    }

    private View getPosterAdsView() {
        // The host is asked to bind only when the object has changed by reference, so repeated
        // getView calls while scrolling do not rebind.
        if (mBoundPosterAdsInfo != mPosterAdsInfo && mCompatListListener != null) {
            mBoundPosterAdsInfo = mPosterAdsInfo;
            mCompatListListener.onCompatBindPosterAds(mPosterAdsContainer, mPosterAdsInfo,
                    mImageListener);
        }
        return mPosterAdsContainer;
    }

    private class CompatAdapter extends BaseAdapter {

        private boolean hasAds() {
            // Example: with 5 themes, positions 0 to 5 are valid; 5 puts the ads row after the
            // last theme, while 6 or -1 hides it.
            return mAdsInfo != null && mAdsPosition >= 0 && mAdsPosition <= mThemeList.size();
        }

        @Override
        public int getCount() {
            // Example: 2 posters, poster ads set, 5 themes and ads at 3 give 2 + 1 + 5 + 1 = 9
            // rows.
            return mPosterList.size() + (mPosterAdsInfo != null ? 1 : 0) + mThemeList.size()
                    + (hasAds() ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            if (position < mPosterList.size()) {
                return mPosterList.get(position);
            }
            // Positions after the posters are re-based, so that once the poster ads slot is
            // skipped they count themes plus the ads row.
            int themePosition = position - mPosterList.size();
            if (mPosterAdsInfo != null) {
                if (themePosition == 0) {
                    return mPosterAdsInfo;
                }
                themePosition--;
            }
            // Example with 2 posters, poster ads and ads at 3: position 6 becomes 3 and returns
            // the ads row, while position 7 becomes 4, then 3, and returns theme 3.
            if (hasAds() && themePosition >= mAdsPosition) {
                if (themePosition == mAdsPosition) {
                    return mAdsInfo;
                }
                themePosition--;
            }
            return mThemeList.get(themePosition);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getItem returns only these four kinds, so anything reaching the end is the AdsInfo
            // row.
            Object item = getItem(position);
            if (item instanceof ThemeInfo) {
                return getThemeView((ThemeInfo) item, parent);
            } else if (item instanceof RemotePkgInfo) {
                View row = inflate(R.layout.remote_poster_item, parent);
                row.setBackground(mPosterBk);
                bindImage(row, ((RemotePkgInfo) item).mPosterUrl, mPosterRatio);
                return row;
            } else if (item instanceof RemoteAdsInfo) {
                // The same container is returned for this position every time, never a newly
                // inflated row.
                return getPosterAdsView();
            }
            // A new ads row is inflated and the host fills it through the holder; with no
            // listener, it keeps the layout's defaults.
            View row = inflate(R.layout.remote_ads_item, parent);
            if (mCompatListListener != null) {
                mCompatListListener.onCompatBindAds(new AdsViewHolder(row), mAdsInfo,
                        mImageListener);
            }
            return row;
        }
    }
}
