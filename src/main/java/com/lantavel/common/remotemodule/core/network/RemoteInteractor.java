/*
 * A process-wide singleton that sends GET requests for JSON through one Volley queue and keeps a
 * small file cache of responses keyed by URL. Callers register listeners, then post a network
 * request or a cache read. Every result goes to a copy of the listener list, so listeners must
 * filter by the url they are given. postCacheJson writes the file that postGetCacheJson later
 * reads.
 */
package com.lantavel.common.remotemodule.core.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;

/** Fetches JSON through Volley; replies go to every listener, on the main thread. */
public class RemoteInteractor {
    private static final String TAG = RemoteInteractor.class.getSimpleName();
    private static RemoteInteractor sInstance = null;
    private final Context mContext;
    private final RequestQueue mRequestQueue;
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<RemoteResponseListener> mListeners = new ArrayList<>();

    public interface RemoteResponseListener {
        void onResponse(String requestUrl, Object response);

        void onCacheResponse(String requestUrl, Object response);

        void onErrorResponse(String requestUrl, VolleyError error);
    }

    private RemoteInteractor(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized RemoteInteractor getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so that the long-lived singleton does not hold an
            // activity.
            sInstance = new RemoteInteractor(context.getApplicationContext());
        }
        return sInstance;
    }

    public void addListener(RemoteResponseListener listener) {
        // Duplicates are ignored, so a listener is called once per reply however often it is
        // added.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(RemoteResponseListener listener) {
        mListeners.remove(listener);
    }

    /** Tagged with its url for cancelRequest. */
    public void postGetJsonObjectRequest(final String url, boolean shouldCache,
            boolean retryOnTimeout) {
        // A null body makes this a plain GET; both lambdas pass the request's url, so one listener
        // can tell several requests apart.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                (JSONObject) null, response -> {
                    for (RemoteResponseListener listener : listeners()) {
                        listener.onResponse(url, response);
                    }
                }, error -> {
                    for (RemoteResponseListener listener : listeners()) {
                        listener.onErrorResponse(url, error);
                    }
                });
        request.setTag(url);
        request.setShouldCache(shouldCache);
        // With retryOnTimeout set, one retry follows the default timeout; otherwise the first
        // timeout goes straight to onErrorResponse.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                retryOnTimeout ? 1 : 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }

    /** Always replies with onCacheResponse, with null when nothing is saved for url. */
    public void postGetCacheJson(final String url) {
        JSONObject json = null;
        // Any failure, such as a missing file, unreadable bytes or invalid JSON, leaves json null
        // instead of throwing.
        try {
            json = new JSONObject(new String(Files.readAllBytes(cacheFile(url).toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.d(TAG, "no cache for " + url);
        }
        final JSONObject cached = json;
        // The file is read on the calling thread; only the listener calls are posted to the main
        // thread.
        mUIHandler.post(() -> {
            for (RemoteResponseListener listener : listeners()) {
                listener.onCacheResponse(url, cached);
            }
        });
    }

    public void postCacheJson(String url, JSONObject json) {
        try {
            Files.write(cacheFile(url).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "cannot cache " + url, e);
        }
    }

    public void cancelRequest(String url) {
        if (url != null) {
            mRequestQueue.cancelAll(url);
        }
    }

    /**
     * Iterating a copy lets a listener add or remove listeners during a callback without a
     * ConcurrentModificationException.
     */
    private ArrayList<RemoteResponseListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    private File cacheFile(String url) {
        // The name is the hex of url.hashCode(), so two urls with equal hashes share one cache
        // file.
        return new File(mContext.getCacheDir(), "remote_" + Integer.toHexString(url.hashCode()));
    }
}
