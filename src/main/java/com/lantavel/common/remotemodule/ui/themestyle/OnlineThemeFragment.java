/*
 * Shows a pull-to-refresh, paged list of remote themes with a strip of suggestion posters above
 * it, filled first from cached JSON and then from the network. startWorking builds the request
 * URLs, puts any internal posters and themes in place, and asks RemoteInteractor for cached copies
 * of page 1 and of the suggest list. Each cached answer is shown and then triggers a live network
 * fetch. Answers are told apart by matching their URL against the current suggest and theme URLs.
 * Live answers replace page 1 or append later pages, and non-empty ones are written back to the
 * cache. Pulling to refresh moves to the next page; errors and empty pages step the page counter
 * back.
 */
package com.lantavel.common.remotemodule.ui.themestyle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.lantavel.common.remotemodule.core.data.AdsInfo;
import com.lantavel.common.remotemodule.core.data.RemoteAdsInfo;
import com.lantavel.common.remotemodule.core.data.RemotePkgInfo;
import com.lantavel.common.remotemodule.core.data.ThemeInfo;
import com.lantavel.common.remotemodule.core.network.ImageLoaderWrapper;
import com.lantavel.common.remotemodule.core.network.RemoteInteractor;
import com.lantavel.common.remotemodule.core.network.RemoteRawDecoder;
import com.lantavel.common.remotemodule.core.network.RemoteUrlFactory;
import com.lantavel.common.remotemodule.ui.R;
import com.lantavel.common.uimodule.swiperefreshlayout.SwipeRefreshLayout;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as the RemoteInteractor listener for the theme and suggest requests, as the refresh
 * listener that asks for the next page, and as the list listener whose item events are passed on
 * to mListener.
 */
public class OnlineThemeFragment extends ThemeFragment implements RemoteInteractor.RemoteResponseListener,
        SwipeRefreshLayout.OnRefreshListener, CompatListView.CompatListListener {
    private static final String TAG = OnlineThemeFragment.class.getSimpleName();
    /**
     * Handler message that shows the loading spinner once SHOW_REFRESH_DELAY (500 ms) has passed
     * after cached themes were shown.
     */
    private static final int MSG_SHOW_REFRESH = 9000;
    private static final long SHOW_REFRESH_DELAY = 500;
    /**
     * Result of getResponseType: the URL matches neither current request, so the answer is
     * ignored.
     */
    private static final int DATA_UNKNOWN = 0;
    private static final int DATA_SUGGEST = 1;
    private static final int DATA_THEME = 2;
    private String mAppId = null;
    private String mCurrentTheme = null;
    private String mGetThemeListUrl = null;
    /**
     * Theme list URL of the page before mCurrentPage, set in nextPage; it is cancelled before each
     * new theme fetch.
     */
    private String mOldGetThemeListUrl = null;
    private String mGetSuggestListUrl = null;
    private long mGetThemeListStartTime = 0;
    private long mGetSuggestListStartTime = 0;
    private String mStrFetchThemeError = null;
    /**
     * Items per page; setOnlineInfos replaces any value of 0 or less with 10.
     */
    private int mPageItemNum = 10;
    /**
     * 1-based number of the theme page last asked for; 0 until the first nextPage call.
     */
    private int mCurrentPage = 0;
    /**
     * Number of suggest retries made after errors; retries stop once it reaches 3.
     */
    private int mSuggestRetryCount = 0;
    /**
     * Stays true until the first network fetch is posted, so onResume does not refetch before
     * startWorking has run.
     */
    private boolean mIsFirstFetch = true;
    private boolean mIsNeedPoster = true;
    /**
     * Reused for each decoded suggest answer; it is cleared before each decode.
     */
    private ArrayList<RemotePkgInfo> mSuggestInfoBuffer = null;
    private ArrayList<ThemeInfo> mThemeInfoBuffer = null;
    /**
     * Posters and themes from setOnlineInfos, always put ahead of any remote entries.
     */
    private ArrayList<RemotePkgInfo> mInternalPosters = null;
    private ArrayList<ThemeInfo> mInternalThemes = null;
    private CompatListView mCompatListView = null;
    private SwipeRefreshLayout mRefreshLayout = null;
    private Handler mUIHandler = null;
    private InstallReceiver mInstallReceiver = null;
    private boolean mIsUseNewStyle = false;

    /**
     * Runs before setOnlineInfos is expected to be called, because that method adds to the
     * internal lists created here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mNeedInstallReceiver) {
            setThemePkgAddReceiver();
        }
        mInternalPosters = new ArrayList<RemotePkgInfo>();
        mInternalThemes = new ArrayList<ThemeInfo>();
    }

    /**
     * Listens for installs and removals of any package so the list can mark themes as installed or
     * not; the package scheme is needed because these broadcasts carry a package: URI. Registering
     * only when mInstallReceiver is null prevents a second registration.
     */
    private void setThemePkgAddReceiver() {
        if (mInstallReceiver == null) {
            mInstallReceiver = new InstallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            try {
                mContext.registerReceiver(mInstallReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before startWorking and the setUI methods, since they work on the list and refresh
     * views found here; until then those setters do nothing.
     */
    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
            Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.remote_online_theme_fragment, container, false);
        mRefreshLayout = view.findViewById(R.id.remote_online_refresh_layout);
        mCompatListView = view.findViewById(R.id.remote_online_list_view);
        mRefreshLayout.setColorScheme(R.color.remote_refresh_color1, R.color.remote_refresh_color2,
                R.color.remote_refresh_color3, R.color.remote_refresh_color4);
        mRefreshLayout.setRefreshMode(1);
        if (mTypefaceListener != null) {
            mCompatListView.setTypefaceListener(mTypefaceListener);
        }
        return view;
    }

    /**
     * Pausing stops image loading and removes this listener, so answers that come in while paused
     * are not delivered to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        ImageLoaderWrapper.pauseImageLoader();
        RemoteInteractor.getInstance(mContext).cancelRequest(mGetSuggestListUrl);
        RemoteInteractor.getInstance(mContext).cancelRequest(mOldGetThemeListUrl);
        RemoteInteractor.getInstance(mContext).removeListener(this);
    }

    /**
     * Re-registers for answers and resets the retry budget. If a fetch was already made but the
     * list still has no themes or (when posters are wanted) no posters, the missing data is
     * fetched again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ImageLoaderWrapper.resumeImageLoader();
        RemoteInteractor.getInstance(mContext).addListener(this);
        mSuggestRetryCount = 0;
        if (!mIsFirstFetch) {
            if (mCompatListView != null) {
                if (mCompatListView.getThemeCount() <= 0) {
                    postFetchThemeData();
                }
                if (mIsNeedPoster && mCompatListView.getPosterCount() <= 0) {
                    postFetchSuggestData();
                }
            }
        }
    }

    /**
     * Reports image fetch stats while the list view still exists, then releases it and drops the
     * buffers and handler. The pending spinner message is removed before mUIHandler is cleared so
     * it cannot fire after teardown.
     */
    @Override
    protected void onDestroyImpl() {
        if (mInstallReceiver != null) {
            try {
                mContext.unregisterReceiver(mInstallReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mCompatListView != null) {
            if (mListener != null) {
                mListener.onCompatFragmentThemeImgFetchStat(
                        mCompatListView.getSingleImageFetchTime(),
                        mCompatListView.getImageFetchSuccessPercent());
            }
            mCompatListView.release();
            mCompatListView = null;
        }
        if (mSuggestInfoBuffer != null) {
            mSuggestInfoBuffer.clear();
            mSuggestInfoBuffer = null;
        }
        if (mThemeInfoBuffer != null) {
            mThemeInfoBuffer.clear();
            mThemeInfoBuffer = null;
        }
        if (mInternalPosters != null) {
            mInternalPosters.clear();
            mInternalPosters = null;
        }
        if (mInternalThemes != null) {
            mInternalThemes.clear();
            mInternalThemes = null;
        }
        if (mRefreshLayout != null) {
            mRefreshLayout.setOnClickListener(null);
            mRefreshLayout = null;
        }
        RemoteInteractor.getInstance(mContext).removeListener(this);
        RemoteInteractor.getInstance(mContext).cancelRequest(mGetSuggestListUrl);
        RemoteInteractor.getInstance(mContext).cancelRequest(mGetThemeListUrl);
        cancelDelayShowRefresh();
        mUIHandler = null;
    }

    /**
     * Must be called after onCreate and before startWorking, because startWorking builds its URLs
     * from mAppId and mPageItemNum.
     */
    @Override
    public void setOnlineInfos(String appId, int pageItemNum, boolean needPoster,
            ArrayList<RemotePkgInfo> internalPosters, ArrayList<ThemeInfo> internalThemes) {
        mAppId = appId;
        mPageItemNum = pageItemNum;
        mIsNeedPoster = needPoster;
        if (pageItemNum <= 0) {
            mPageItemNum = 10;
        }
        // With 3 retries already counted, a failed suggest request is never retried.
        if (!mIsNeedPoster) {
            // no posters needed: exhaust suggest retries up front
            mSuggestRetryCount = 3;
        }
        // Added rather than assigned, so calling this twice adds both sets of entries.
        if (internalPosters != null) {
            mInternalPosters.addAll(internalPosters);
        }
        if (internalThemes != null) {
            mInternalThemes.addAll(internalThemes);
        }
    }

    @Override
    public void setUIDrawables(Drawable posterBk, Drawable themeBk, Drawable loadingBk,
            Drawable loadingIcon, Drawable loadErrorIcon) {
        if (mCompatListView != null) {
            mCompatListView.setItemBk(posterBk, themeBk);
            mCompatListView.setLoadingRes(loadingBk, loadingIcon, loadErrorIcon);
        }
    }

    @Override
    public void setClickAndSelectedBackground(Drawable clickBackground,
            Drawable selectedBackground, Drawable titleBackground, Drawable downloadDrawable) {
        if (mCompatListView != null) {
            mCompatListView.setClickAndSelectedBackground(clickBackground, selectedBackground,
                    titleBackground, downloadDrawable);
        }
    }

    @Override
    public void setTitleColor(int selectedColor, int unSelectedColor) {
        if (mCompatListView != null) {
            mCompatListView.setTitleColor(selectedColor, unSelectedColor);
        }

    }

    @Override
    public void setUIStyles(boolean needTitle, boolean needInstalled, boolean needFetchStats) {
        if (mCompatListView != null) {
            mCompatListView.needShowTitle(needTitle);
            mCompatListView.needShowInstalled(needInstalled);
            mCompatListView.needImageFetchStats(needFetchStats);
        }
    }

    @Override
    public void setUISize(float posterRatio, float themeRatio) {
        if (mCompatListView != null) {
            mCompatListView.setPosterRatio(posterRatio);
            mCompatListView.setThemeRatio(themeRatio);
        }
    }

    /**
     * Order matters here: the buffers, the suggest URL and the handler must exist before any
     * answer arrives. nextPage moves mCurrentPage from 0 to 1 and sets the page-1 URL, which the
     * cache request then uses. Internal entries are shown at once so the list is not empty while
     * the cache is read.
     */
    @Override
    public void startWorking() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setOnRefreshListener(this);
        }
        if (mCompatListView != null) {
            mCompatListView.setCompatListListener(this);
        }
        mStrFetchThemeError = getResources().getString(R.string.remote_fetch_theme_error);
        mThemeInfoBuffer = new ArrayList<ThemeInfo>();
        mSuggestInfoBuffer = new ArrayList<RemotePkgInfo>();
        mGetSuggestListUrl = RemoteUrlFactory.assembleGetAdsListUrl(mAppId);
        initHandler();
        if (!mInternalPosters.isEmpty()) {
            mCompatListView.setPosterList(mInternalPosters);
        }
        if (!mInternalThemes.isEmpty()) {
            mCompatListView.setThemeInfoList(mInternalThemes);
        }
        nextPage();
        postGetThemeDataCache();
        postGetSuggestDataCache();

    }

    /**
     * Runs on the main looper, so the delayed spinner change always touches the views on the UI
     * thread.
     */
    private void initHandler() {
        mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                boolean handled = true;
                switch (msg.what) {
                    case MSG_SHOW_REFRESH:
                        // needShowUI is true, so a spinner that is already running is switched off
                        // and then on again.
                        switchThemeUI(0x1, true);
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }

        });
    }

    /**
     * Kept in a field as well, because decodeThemeListRaw takes it on every theme answer.
     */
    @Override
    public void setCurrentTheme(String pkgName) {
        mCurrentTheme = pkgName;
        if (mCompatListView != null) {
            mCompatListView.setCurrentTheme(pkgName);
        }
    }

    @Override
    public void setAdsInfo(AdsInfo adsInfo) {
        if (mCompatListView != null) {
            mCompatListView.setAdsInfo(adsInfo);
        }
    }

    @Override
    public void setPosterAdsInfo(RemoteAdsInfo adsInfo) {
        if (mCompatListView != null) {
            mCompatListView.setPosterAdsInfo(adsInfo);
        }
    }

    /**
     * Each pull moves to the following page: after startWorking (page 1), the first pull asks for
     * page 2 and the next for page 3. The page counter goes back down when the fetch fails or
     * comes back empty.
     */
    @Override
    public void onRefresh(int refreshDirection) {
        switchThemeUI(0x1);
        nextPage();
        postFetchThemeData();
    }

    @Override
    public void onCompatSuggestPosterClick(String pkgName) {
        if (mListener != null) {
            mListener.onCompatFragmentSuggestPosterClick(pkgName);
        }

    }

    @Override
    public void onCompatThemeClick(ThemeInfo themeInfo) {
        if (mListener != null) {
            mListener.onCompatFragmentThemeClick(themeInfo);
        }

    }

    @Override
    public void onCompatLoadImgDone(String url, boolean isSuccess) {
        if (mListener != null) {
            mListener.onCompatFragmentLoadImgDone(url, isSuccess);
        }

    }

    @Override
    public void onCompatBindAds(AdsViewHolder viewHolder, AdsInfo adsInfo,
            ImageLoadingListener imageLoadingHandler) {
        if (mListener != null) {
            mListener.onCompatFragmentBindAds(viewHolder, adsInfo, imageLoadingHandler);
        }

    }

    @Override
    public void onCompatBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo,
            ImageLoadingListener imageLoadingHandler) {
        if (mListener != null) {
            mListener.onCompatFragmentBindPosterAds(adsContainer, adsInfo, imageLoadingHandler);
        }
    }

    @Override
    public void onCompatUnBindPosterAds(ViewGroup adsContainer, RemoteAdsInfo adsInfo) {
        if (mListener != null) {
            mListener.onCompatFragmentUnBindPosterAds(adsContainer, adsInfo);
        }

    }

    /**
     * Network answers only; an answer for an older page URL matches neither current URL and is
     * dropped. A failed cast leaves object null and it is still passed to the decoders.
     */
    @Override
    public void onResponse(String requestUrl, Object response) {
        final int type = getResponseType(requestUrl);
        if (DATA_UNKNOWN != type) {
            JSONObject object = null;
            try {
                object = (JSONObject) response;
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (type) {
                case DATA_SUGGEST:
                    // The elapsed time is measured from when the request was posted, then the
                    // start time is reset to now.
                    final long suggestCostTime = System.currentTimeMillis()
                            - mGetSuggestListStartTime;
                    mGetSuggestListStartTime = System.currentTimeMillis();
                    if (mIsDebug) {
                        Log.d(TAG, "fetch url=" + requestUrl + " cost time " + suggestCostTime
                                + " ms");
                    }
                    onGetSuggestDataResponse(object, false);
                    break;
                case DATA_THEME:
                    final long costTime = System.currentTimeMillis() - mGetThemeListStartTime;
                    mGetThemeListStartTime = System.currentTimeMillis();
                    if (mIsDebug) {
                        Log.d(TAG, "fetch url=" + requestUrl + " cost time " + costTime + " ms");
                    }
                    if (mListener != null) {
                        mListener.onCompatFragmentThemeListFetchTimeStat(costTime);
                        // The success status stat is sent only for page 1, where the fetch
                        // refreshes the whole list.
                        if (1 == mCurrentPage) {
                            mListener
                                    .onCompatFragmentThemeListFetchStatusStat("update_s");
                        }
                    }
                    onGetThemeDataResponse(object, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cached answers are passed on with isComeFromCache set, which makes the handlers show the
     * data and then post the live fetch.
     */
    @Override
    public void onCacheResponse(String requestUrl, Object response) {
        final int type = getResponseType(requestUrl);
        if (DATA_UNKNOWN != type) {
            JSONObject object = null;
            try {
                object = (JSONObject) response;
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (type) {
                case DATA_SUGGEST:
                    onGetSuggestDataResponse(object, true);
                    break;
                case DATA_THEME:
                    onGetThemeDataResponse(object, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a log line and a user tip from the error class and HTTP status, when one is present.
     * Example: a failure with status 500 turns the tip into the fetch-error text followed by the
     * class name and " error code: 500".
     */
    @Override
    public void onErrorResponse(String requestUrl, VolleyError error) {
        String tip = mStrFetchThemeError;
        final int type = getResponseType(requestUrl);
        if (DATA_UNKNOWN != type) {
            StringBuilder builder = new StringBuilder();
            builder.append("get request url: ").append(requestUrl).append(" error: ");
            if (error == null) {
                builder.append(" unkown");
                tip += " unkown";
            } else if (error.networkResponse == null) {
                builder.append(error.getClass().getSimpleName()).append(" status code null");
                tip += error.getClass().getSimpleName() + " error code unkown";
            } else {
                builder.append(error.getClass().getSimpleName()).append(" status code: ")
                        .append(error.networkResponse.statusCode);
                tip += error.getClass().getSimpleName() + " error code: "
                        + error.networkResponse.statusCode;
            }
            if (mIsDebug) {
                Log.d(TAG, builder.toString());
            }
            switch (type) {
                case DATA_SUGGEST:
                    // Retries only while no posters are shown, at most three times: the first
                    // three errors post new requests and a fourth error is left alone.
                    if (mCompatListView != null && mCompatListView.getPosterCount() <= 0
                            && mSuggestRetryCount < 3) {
                        mSuggestRetryCount++;
                        Log.d(TAG, "retry No." + mSuggestRetryCount + " to fetch suggest info !!");
                        postFetchSuggestData();
                    }
                    break;
                case DATA_THEME:
                    boolean isNoneData = false;
                    if (mCompatListView != null) {
                        int themeCount = mCompatListView.getThemeCount();
                        // On page 1, an error with themes already shown (for example cached ones)
                        // counts as a failed update; with no themes it counts as no data.
                        if (mListener != null && 1 == mCurrentPage) {
                            if (themeCount > 0) {
                                mListener
                                        .onCompatFragmentThemeListFetchStatusStat("update_f");
                            } else {
                                mListener
                                        .onCompatFragmentThemeListFetchStatusStat("none");
                                isNoneData = true;
                            }
                        }
                        // Steps back the page that nextPage moved forward, so the next pull asks
                        // for the same page again: a failed page 3 returns mCurrentPage to 2,
                        // which onRefresh advances to 3 again. Page 1 is never stepped back.
                        if (mCurrentPage > 1) {
                            mCurrentPage--;
                        }
                        // With no themes the refresh layout is hidden (error mode); otherwise the
                        // list stays visible and the spinner stops.
                        if (themeCount <= 0) {
                            switchThemeUI(0x2);
                        } else {
                            switchThemeUI(0);
                        }
                        showTip(tip);
                    }
                    if (mListener != null) {
                        if (isNoneData) {
                            mListener.onCompatFragmentThemeFetchNoData();
                        }
                        // A time of -1 marks the fetch as failed in the timing stat.
                        mListener.onCompatFragmentThemeListFetchTimeStat(-1L);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes into the shared buffer and puts the internal posters first. mListener may then
     * reorder or filter the list through the poster policy before it is shown.
     */
    private void onGetSuggestDataResponse(JSONObject object, boolean isComeFromCache) {
        if (mCompatListView != null) {
            mSuggestInfoBuffer.clear();
            RemoteRawDecoder.decodeRemoteListRaw(mSuggestInfoBuffer, object);
            // Any cached answer, even an empty one, leads to a live fetch. An empty cached list is
            // not shown, so internal posters set in startWorking stay visible.
            if (isComeFromCache) {
                if (!mSuggestInfoBuffer.isEmpty()) {
                    if (!mInternalPosters.isEmpty()) {
                        mSuggestInfoBuffer.addAll(0, mInternalPosters);
                    }
                    if (mListener != null) {
                        mListener.onCompatFragmentApplySuggestPosterPolicy(mSuggestInfoBuffer);
                    }
                    mCompatListView.setPosterList(mSuggestInfoBuffer);
                }
                postFetchSuggestData();
            } else {
                // An empty live answer leaves the posters shown as they are and is not cached, so
                // a good cached copy is not overwritten.
                if (!mSuggestInfoBuffer.isEmpty()) {
                    if (!mInternalPosters.isEmpty()) {
                        mSuggestInfoBuffer.addAll(0, mInternalPosters);
                    }
                    if (mListener != null) {
                        mListener.onCompatFragmentApplySuggestPosterPolicy(mSuggestInfoBuffer);
                    }
                    mCompatListView.setPosterList(mSuggestInfoBuffer);
                    RemoteInteractor.getInstance(mContext).postCacheJson(mGetSuggestListUrl, object);
                }
            }
        }
    }

    /**
     * Decodes one theme page, marking mCurrentTheme during decoding. Internal themes are added at
     * the front only when the list is replaced, not when a later page is appended.
     */
    private void onGetThemeDataResponse(JSONObject object, boolean isComeFromCache) {
        if (mCompatListView != null) {
            mThemeInfoBuffer.clear();
            RemoteRawDecoder.decodeThemeListRaw(mThemeInfoBuffer, object, mContext, mCurrentTheme);
            // Cached themes are shown at once, the live fetch for the same page is posted, and the
            // spinner is queued to show after 500 ms.
            if (isComeFromCache) {
                if (!mThemeInfoBuffer.isEmpty()) {
                    if (!mInternalThemes.isEmpty()) {
                        mThemeInfoBuffer.addAll(0, mInternalThemes);
                    }
                    mCompatListView.setThemeInfoList(mThemeInfoBuffer);
                }
                postFetchThemeData();
                delayShowRefresh();
            } else {
                // An empty live page is read as the end of the list: the page counter goes back
                // one step (not below 1) and a "no more themes" tip is shown.
                if (mThemeInfoBuffer.isEmpty()) {
                    Log.i(TAG, "fetch theme page is empty, current page=" + mCurrentPage
                            + ", may be is not more data");
                    if (mCurrentPage > 1) {
                        mCurrentPage--;
                    }
                    showTip(R.string.remote_no_more_theme);
                } else {
                    Log.i(TAG, "fetch done, current page=" + mCurrentPage);
                    // Only page 1 replaces the list and is cached, so the cached copy always holds
                    // the first page.
                    if (1 == mCurrentPage) {
                        if (!mInternalThemes.isEmpty()) {
                            mThemeInfoBuffer.addAll(0, mInternalThemes);
                        }
                        RemoteInteractor.getInstance(mContext).postCacheJson(mGetThemeListUrl,
                                object);
                        mCompatListView.setThemeInfoList(mThemeInfoBuffer);
                    } else {
                        mCompatListView.addThemeInfoList(mThemeInfoBuffer);
                    }
                }
                // Uses the total item count, so the list stays visible after an empty later page
                // as long as earlier items remain.
                if (mCompatListView.getItemCount() <= 0) {
                    switchThemeUI(0x2);
                } else {
                    switchThemeUI(0);
                }
            }
            // Emptied for the next answer once the list view has been given its entries.
            mThemeInfoBuffer.clear();
        }
    }

    /**
     * Compares with equals against the URLs now in use, so after nextPage an answer for the
     * previous page URL counts as unknown.
     */
    private int getResponseType(String requestUrl) {
        int type = DATA_UNKNOWN;
        if (requestUrl != null) {
            if (requestUrl.equals(mGetSuggestListUrl)) {
                type = DATA_SUGGEST;
            } else if (requestUrl.equals(mGetThemeListUrl)) {
                type = DATA_THEME;
            }
        }
        return type;
    }

    private void switchThemeUI(int mode) {
        switchThemeUI(mode, false);
    }

    /**
     * Mode 0 shows the list and stops the spinner, 1 shows the spinner, and any other value (2 is
     * used) hides the refresh layout. Modes 0 and 2 also cancel a pending delayed spinner message.
     * Nothing happens once the views are gone.
     */
    private void switchThemeUI(int mode, boolean needShowUI) {
        if (mCompatListView != null && mRefreshLayout != null) {
            if (0 == mode) { // normal
                cancelDelayShowRefresh();
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayout.setRefreshing(false);
            } else if (1 == mode) { // loading
                mRefreshLayout.setVisibility(View.VISIBLE);
                // Turning refreshing off and then on again when needShowUI is set restarts the
                // spinner.
                if (needShowUI && mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.setRefreshing(false);
                }
                mRefreshLayout.setRefreshing(true);
            } else { // error
                cancelDelayShowRefresh();
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void delayShowRefresh() {
        // Removes any earlier message first, so only one delayed spinner change is queued at a
        // time.
        if (mUIHandler != null) {
            mUIHandler.removeMessages(MSG_SHOW_REFRESH);
            mUIHandler.sendEmptyMessageDelayed(MSG_SHOW_REFRESH, SHOW_REFRESH_DELAY);
        }
    }

    private void cancelDelayShowRefresh() {
        if (mUIHandler != null) {
            mUIHandler.removeMessages(MSG_SHOW_REFRESH);
        }
    }

    /**
     * Sets both URLs around the increment: going from page 1 to 2, mOldGetThemeListUrl gets the
     * page-1 URL and mGetThemeListUrl the page-2 URL.
     */
    private void nextPage() {
        mOldGetThemeListUrl = RemoteUrlFactory.assembleGetThemeListUrl(mAppId, mCurrentPage,
                mPageItemNum);
        mCurrentPage++;
        mGetThemeListUrl = RemoteUrlFactory.assembleGetThemeListUrl(mAppId, mCurrentPage,
                mPageItemNum);
    }

    /**
     * Any request still running for the same URL is cancelled first, so only one suggest request
     * is pending.
     */
    private void postFetchSuggestData() {
        mIsFirstFetch = false;
        mGetSuggestListStartTime = System.currentTimeMillis();
        RemoteInteractor.getInstance(mContext).cancelRequest(mGetSuggestListUrl);
        RemoteInteractor.getInstance(mContext).postGetJsonObjectRequest(mGetSuggestListUrl, true,
                true);
        if (mIsDebug) {
            Log.d(TAG, "postFetchSuggestData: " + mGetSuggestListUrl);
        }
    }

    /**
     * Skipped when no posters are wanted, so no suggest data is read at all in that case.
     */
    private void postGetSuggestDataCache() {
        if (mIsNeedPoster) {
            RemoteInteractor.getInstance(mContext).cancelRequest(mGetSuggestListUrl);
            RemoteInteractor.getInstance(mContext).postGetCacheJson(mGetSuggestListUrl);
            if (mIsDebug) {
                Log.d(TAG, "postGetSuggestDataCache: " + mGetSuggestListUrl);
            }
        }
    }

    /**
     * Shows the spinner, cancels the previous page's request and posts the current page, recording
     * the start time for the timing stat.
     */
    private void postFetchThemeData() {
        mIsFirstFetch = false;
        mGetThemeListStartTime = System.currentTimeMillis();
        switchThemeUI(0x1);
        RemoteInteractor.getInstance(mContext).cancelRequest(mOldGetThemeListUrl);
        RemoteInteractor.getInstance(mContext).postGetJsonObjectRequest(mGetThemeListUrl, true,
                true);
        if (mIsDebug) {
            Log.d(TAG, "postFetchThemeData: " + mGetThemeListUrl);
        }

    }

    /**
     * Cancels a live request for the same URL before the cache read, so the cached answer is not
     * followed by an older live answer.
     */
    private void postGetThemeDataCache() {
        switchThemeUI(0x1);
        RemoteInteractor.getInstance(mContext).cancelRequest(mGetThemeListUrl);
        RemoteInteractor.getInstance(mContext).postGetCacheJson(mGetThemeListUrl);
        if (mIsDebug) {
            Log.d(TAG, "postGetThemeDataCache: " + mGetThemeListUrl);
        }

    }

    /**
     * Has no effect until the list view exists.
     */
    public void setAdsPosition(int position) {
        if (mCompatListView != null) {
            mCompatListView.setAdsPosition(position);
        }

    }

    /**
     * The scheme-specific part of a package: URI is the package name, which is matched against the
     * listed themes.
     */
    private class InstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Uri uri = intent.getData();
            if (uri != null && mCompatListView != null) {
                String pkgName = uri.getSchemeSpecificPart();
                if (pkgName != null) {
                    String action = intent.getAction();
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        mCompatListView.markThemeInstalled(pkgName);
                    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                        mCompatListView.markThemeUninstall(pkgName);
                    }
                }
            }
        }
    }

}
