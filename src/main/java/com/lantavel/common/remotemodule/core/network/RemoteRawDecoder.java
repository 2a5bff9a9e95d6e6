/*
 * Parses the server's JSON into data objects and appends them to a list the caller owns. Each
 * decoder collects items in a temporary list and adds them only after the whole array has parsed.
 * One bad item therefore leaves the target list unchanged rather than half-filled.
 */
package com.lantavel.common.remotemodule.core.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lantavel.common.remotemodule.core.data.RemotePkgInfo;
import com.lantavel.common.remotemodule.core.data.ThemeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Appends the items of the server's lists. Null or malformed json adds nothing. */
public class RemoteRawDecoder {

    /** {"themes": [{"pkg", "title", "preview"}]} */
    public static void decodeThemeListRaw(ArrayList<ThemeInfo> list, JSONObject json,
            Context context, String currentTheme) {
        if (json == null) {
            return;
        }
        ArrayList<ThemeInfo> themes = new ArrayList<>();
        try {
            JSONArray array = json.getJSONArray("themes");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ThemeInfo info = new ThemeInfo(item.getString("pkg"), item.getString("title"),
                        item.getString("preview"));
                // The package manager is asked per item, so the flag reflects the device at decode
                // time.
                info.mIsInstalled = isInstalled(context, info.mPkgName);
                // A null currentTheme matches no theme, because equals on a non-null name returns
                // false.
                info.mIsCurrent = info.mPkgName.equals(currentTheme);
                themes.add(info);
            }
        } catch (JSONException e) {
            return;
        }
        list.addAll(themes);
    }

    /** {"list": [{"pkg", "poster"}]} */
    public static void decodeRemoteListRaw(ArrayList<RemotePkgInfo> list, JSONObject json) {
        if (json == null) {
            return;
        }
        ArrayList<RemotePkgInfo> infos = new ArrayList<>();
        try {
            // A missing "list" key throws here and ends the decode with nothing added.
            JSONArray array = json.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                infos.add(new RemotePkgInfo(item.getString("pkg"), item.getString("poster")));
            }
        } catch (JSONException e) {
            return;
        }
        list.addAll(infos);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception becomes the false result.
     */
    private static boolean isInstalled(Context context, String pkgName) {
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
