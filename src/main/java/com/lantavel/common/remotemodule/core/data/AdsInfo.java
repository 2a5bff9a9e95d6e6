package com.lantavel.common.remotemodule.core.data;

/**
 * The host's ads placement among the themes, handed back to it when the ads row is bound.
 */
public class AdsInfo {
    public String mAdsId;

    public AdsInfo(String adsId) {
        mAdsId = adsId;
    }
}
