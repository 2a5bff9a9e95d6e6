package com.lantavel.common.remotemodule.core.data;

/** A suggested package, shown as a poster. */
public class RemotePkgInfo {
    /**
     * mPkgName goes to the poster click callback; mPosterUrl is the poster image.
     */
    public String mPkgName;
    public String mPosterUrl;

    public RemotePkgInfo(String pkgName, String posterUrl) {
        mPkgName = pkgName;
        mPosterUrl = posterUrl;
    }
}
