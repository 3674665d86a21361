package com.branofen.android;

import android.app.Activity;

import backend.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"): launches the
 * launcher activity with the launcher's intent, lets the app run, and prints the activity reached
 * and the texts on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // The backend's API server is started before the app so it is up during the run, and
        // stopped at 24 once the run is over.
        ApiServer api = Host.startApiServer();
        Host host = new Host();
        // The run length comes from the "start.millis" system property, or 8000 ms when it is
        // unset.
        Activity activity = host.run(host.start(Host.launcherIntent()), Long.getLong("start.millis", 8000));
        api.stop();
        System.out.println("Activity: " + activity.getClass().getName());
        for (String text : Host.texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
