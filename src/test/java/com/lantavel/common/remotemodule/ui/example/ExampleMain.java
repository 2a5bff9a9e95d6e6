package com.lantavel.common.remotemodule.ui.example;

import com.lantavel.common.remotemodule.core.data.RemotePkgInfo;
import com.lantavel.common.remotemodule.core.data.ThemeInfo;
import com.lantavel.common.remotemodule.ui.themestyle.CompatListView;

import org.junit.Test;

/**
 * Runs the example: the host's list of app "demo" from the stub server, printed row by row with
 * the callbacks that the host received. mvn -q test -Dtest=ExampleMain
 */
public class ExampleMain extends HostTest {

    @Test
    public void run() throws Exception {
        launch("demo", true);
        waitFor(() -> mActivity.mLog.contains("ThemeListFetchStatusStat update_s")
                && list().getPosterCount() > 1);
        CompatListView list = list();
        for (int i = 0; i < list.getItemCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ThemeInfo) {
                ThemeInfo theme = (ThemeInfo) item;
                System.out.println("theme  " + theme.mPkgName + " \"" + theme.mTitle + "\""
                        + (theme.mIsInstalled ? " installed" : "")
                        + (theme.mIsCurrent ? " current" : ""));
            } else if (item instanceof RemotePkgInfo) {
                System.out.println("poster " + ((RemotePkgInfo) item).mPkgName);
            } else {
                System.out.println("ads    " + item.getClass().getSimpleName());
            }
        }
        mController.pause().stop().destroy();
        for (String call : mActivity.mLog) {
            System.out.println("host: " + call);
        }
    }
}
