package com.branofen.android;

import android.app.Activity;

import com.branofen.android.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** J1: the launcher's intent goes through SplashActivity to the home feed for a guest. */
    @Test
    public void launcherReachesHomeForGuest() {
        Host host = new Host();
        // A guest has no saved sign-in. The 3000 ms run has to cover the splash screen handing
        // over to the home activity.
        Activity activity = host.run(host.start(Host.launcherIntent()), 3000);
        // The reached activity's class name is the failure message.
        assertTrue(activity.getClass().getName(), activity instanceof HomeActivity);
    }
}
