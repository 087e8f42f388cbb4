package com.fenremex.security;


import android.widget.TextView;

import com.mydata.msecurity.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.update.UpdateServer;

/**
 * The README's start command: the app from its launcher activity to the main screen, on Wi-Fi with
 * the update server stand-in running, printing what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.resetStatics();
        UpdateServer server = UpdateServer.start(18089, new File("stubs/update/zms-update.db"));
        try {
            AppHost.wifi();
            AppHost.launch(SplashActivity.class, null);
            AppHost.waitFor(() -> AppHost.host().peekNextStartedActivity() != null || idleSplash());
            MainActivity main = AppHost.launch(MainActivity.class, AppHost.nextActivity(MainActivity.class));
            int[] ids = {R.id.txtDeviceStatus, R.id.txtLastScanInfo, R.id.txtLastScanType,
                    R.id.txtLastUpdateInfo, R.id.txtUpdateToolTipMain};
            for (int id : ids) {
                TextView view = main.findViewById(id);
                System.out.println(main.getResources().getResourceEntryName(id) + ": " + view.getText());
            }
        } finally {
            server.stop();
        }
    }

    private static boolean idleSplash() {
        AppHost.idleFor(100);
        return false;
    }
}
