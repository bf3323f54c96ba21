/*
 * Turns player and podcast actions into Firebase Analytics events. Each method builds a Bundle of
 * string parameters and logs it under a fixed event name: "streaming_player", "podcast" or
 * "podcast_player". One shared instance, created lazily, holds the FirebaseAnalytics handle that
 * every tracking method uses.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

/**
 * Logs player events to Firebase Analytics, one event per call.
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * synchronized so that two first callers on different threads cannot each build an instance.
     * Only the first caller's context is used, and it is swapped for its application context;
     * later calls ignore their argument.
     */
    public static synchronized Analytics getInstance(Context context) {
        if(instance == null)
            instance = new Analytics(context.getApplicationContext());
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, PodcastPlaylist playlist, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        // The podcast must not be null, because its title is read unconditionally. A null playlist
        // just leaves the "playlist" key out of the bundle.
        params.putString("podcast", podcast.getTitle());
        if(playlist != null)
            params.putString("playlist", playlist.getTitle());
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        // The event is logged by its enum name, so AUDIO_PAUSE appears as event=AUDIO_PAUSE, which
        // is what the tests search for.
        params.putString("event", event.name());
        params.putString("source", source);
        params.putString("podcast", podcast.getTitle());
        firebaseAnalytics.logEvent("podcast_player", params);
    }
}
