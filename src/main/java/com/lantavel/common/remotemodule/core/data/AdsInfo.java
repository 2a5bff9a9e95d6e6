package com.lantavel.common.remotemodule.core.data;

/** The host's ads among the themes. */
public class AdsInfo {
    /**
     * Handed unchanged to the host's onCompatBindAds callback.
     */
    public String mAdsId;

    public AdsInfo(String adsId) {
        mAdsId = adsId;
    }
}
