/*
 * Handles the same stop and play lock-screen broadcasts as the live-stream receiver but forwards
 * them to PodcastService, and only while the application holds a selected podcast. Each accepted
 * action sends one start command to the service and then logs two analytics events, a general
 * podcast event and a player event. Both events carry the selected podcast and the lock-screen
 * source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context == null || intent == null)
            return;

        String action = intent.getAction();

        if(action.equals("com.quarotor.jackfm987.BROADCAST_PLAYER_STOP")) {
            // Without a selected podcast the broadcast is dropped: no command is sent and nothing
            // is logged, so neither analytics call ever receives a null podcast.
            if(BrandedApplication.getContext().getSelectedPodcast() == null)
                return;

            Intent stopPodcastServiceIntent = new Intent(context, PodcastService.class);
            stopPodcastServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(context, stopPodcastServiceIntent);
            // The selected podcast is read again for each call rather than held in a local, so
            // both events use whatever the application holds at that moment; the third argument of
            // the first event is passed as null.
            Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        } else if(action.equals("com.quarotor.jackfm987.BROADCAST_PLAYER_PLAY")) {
            if(BrandedApplication.getContext().getSelectedPodcast() == null)
                return;

            Intent playPodcastServiceIntent = new Intent(context, PodcastService.class);
            playPodcastServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playPodcastServiceIntent);
            Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        }
    }
}
