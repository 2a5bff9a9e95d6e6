package com.lantavel.common.remotemodule.ui.example;

import org.junit.Test;

/** Prints the example host's rows of app "demo" and the callbacks it received. */
public class ExampleMain extends HostTest {

    @Test
    public void run() throws Exception {
        launch("demo", true, true);
        waitFor(() -> mActivity.mLog.contains("ThemeListFetchStatusStat update_s")
                && list().getPosterCount() > 1);
        for (String row : rows()) {
            System.out.println(row);
        }
        // Destroying first lets the callbacks sent at destroy, like image statistics and
        // unbinding, reach the log.
        mController.pause().stop().destroy();
        for (String call : mActivity.mLog) {
            System.out.println("host: " + call);
        }
    }
}
