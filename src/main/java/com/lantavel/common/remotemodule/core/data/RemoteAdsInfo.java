package com.lantavel.common.remotemodule.core.data;

/**
 * The host's ads placement after the posters, handed back to it when it is bound or unbound.
 */
public class RemoteAdsInfo {
    public String mAdsId;

    public RemoteAdsInfo(String adsId) {
        mAdsId = adsId;
    }
}
