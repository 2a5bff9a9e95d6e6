/*
 * Holds one theme's package, title and preview image URL; both flags start false and are set after
 * construction by other code.
 */
package com.lantavel.common.remotemodule.core.data;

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
