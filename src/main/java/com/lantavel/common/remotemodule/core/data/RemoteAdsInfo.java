package com.lantavel.common.remotemodule.core.data;

/** The host's ads after the posters. */
public class RemoteAdsInfo {
    /**
     * Its identity, not this id, decides when the poster ads container is rebound.
     */
    public String mAdsId;

    public RemoteAdsInfo(String adsId) {
        mAdsId = adsId;
    }
}
