package com.lantavel.common.remotemodule.core.data;

/**
 * One theme of the list. Installed and current are kept up to date by the list view.
 */
public class ThemeInfo {
    public String mPkgName;
    public String mTitle;
    public String mPreviewUrl;
    public boolean mIsInstalled = false;
    public boolean mIsCurrent = false;

    public ThemeInfo(String pkgName, String title, String previewUrl) {
        mPkgName = pkgName;
        mTitle = title;
        mPreviewUrl = previewUrl;
    }
}
