/*
 * Static helpers around the one Universal Image Loader singleton that every caller shares. The
 * pause and resume calls check isInited and do nothing until a first displayImage has configured
 * the loader, so they only take effect after an image has been shown.
 */
package com.lantavel.common.remotemodule.core.network;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/** Universal Image Loader, initialised on the first image. */
public class ImageLoaderWrapper {

    public static void displayImage(String url, ImageView view, ImageLoadingListener listener) {
        ImageLoader loader = ImageLoader.getInstance();
        // The first call configures the loader with memory and disk caching as the defaults for
        // every later display.
        if (!loader.isInited()) {
            loader.init(new ImageLoaderConfiguration.Builder(view.getContext())
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .cacheInMemory(true).cacheOnDisk(true).build()).build());
        }
        loader.displayImage(url, view, listener);
    }

    public static void pauseImageLoader() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().pause();
        }
    }

    public static void resumeImageLoader() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().resume();
        }
    }
}
