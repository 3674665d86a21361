/*
 * Rebroadcasts every intent it receives as a new intent with action ACTION_SHARE_STORY, without
 * the original action or extras.
 */
package com.branofen.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyChooserIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("ACTION_SHARE_STORY"));
    }
}
