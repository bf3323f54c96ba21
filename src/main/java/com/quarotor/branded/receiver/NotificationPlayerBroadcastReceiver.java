/*
 * Turns the stop and play broadcasts from the lock-screen player controls into start commands for
 * StreamService, then records a matching pause or play analytics event with the source "lock
 * screen". Only these two broadcast actions are acted on; any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context == null || intent == null)
            return;

        String action = intent.getAction();

        // Stop is sent as a foreground-service start carrying the stop action, so the service
        // handles it in its own start-command path; the analytics event is logged right after the
        // intent is sent.
        if(action.equals("com.quarotor.jackfm987.BROADCAST_PLAYER_STOP")) {
            Intent stopStreamServiceIntent = new Intent(context, StreamService.class);
            stopStreamServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(context, stopStreamServiceIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if(action.equals("com.quarotor.jackfm987.BROADCAST_PLAYER_PLAY")) {
            Intent playStreamServiceIntent = new Intent(context, StreamService.class);
            playStreamServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playStreamServiceIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
