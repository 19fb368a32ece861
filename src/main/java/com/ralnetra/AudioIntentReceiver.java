package com.ralnetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver registered for audio broadcasts; every broadcast it gets is ignored, so nothing here
 * changes player state.
 */
public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts are accepted but not acted upon.
    }

}
