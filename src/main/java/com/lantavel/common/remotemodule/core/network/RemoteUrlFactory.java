package com.lantavel.common.remotemodule.core.network;

/** The theme server's URLs on the base URL that the host sets. */
public class RemoteUrlFactory {
    /**
     * Must be set first; every URL is this prefix plus a path.
     */
    private static String sServerUrl = null;

    public static void setServerUrl(String serverUrl) {
        sServerUrl = serverUrl;
    }

    /** The page is 1-based. */
    public static String assembleGetThemeListUrl(String appId, int page, int pageItemNum) {
        // Page 2 with count 20 asks for themes 21 to 40.
        return sServerUrl + "/themes?app=" + appId + "&page=" + page + "&count=" + pageItemNum;
    }

    public static String assembleGetAdsListUrl(String appId) {
        return sServerUrl + "/ads?app=" + appId;
    }
}
