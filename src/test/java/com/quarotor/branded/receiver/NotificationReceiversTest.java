/*
 * Checks that the notification receivers turn PLAY and STOP broadcasts into start commands for the
 * matching player service, and that they log analytics events. The podcast receiver does this only
 * once a stored podcast is selected.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;

public class NotificationReceiversTest extends AppTest {

    private void broadcast(Class<?> receiver, String action) {
        // An explicit broadcast to the receiver class; idling lets it run before anything is
        // checked.
        app.sendBroadcast(new Intent(BROADCAST + action).setClass(app, receiver));
        idle();
    }

    @Test
    public void liveStreamBroadcastsCommandStreamService() {
        broadcast(NotificationPlayerBroadcastReceiver.class, "PLAY");
        assertStarted(StreamService.class, "PLAY");
        broadcast(NotificationPlayerBroadcastReceiver.class, "STOP");
        assertStarted(StreamService.class, "STOP");
        assertEquals("streaming_player Bundle[{action=play, source=lock screen}]\nstreaming_player Bundle[{action=pause, source=lock screen}]\n", events());

        // A null intent must start nothing.
        new NotificationPlayerBroadcastReceiver().onReceive(app, null);
        assertNull(nextStarted());
    }

    @Test
    public void podcastBroadcastsCommandPodcastServiceOnlyWithASelectedPodcast() {
        // With no podcast selected, STOP starts nothing and logs no event.
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "STOP");
        assertNull(nextStarted());
        assertEquals("", events());

        selectStoredPodcast("http://localhost/p1.mp3");
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "STOP");
        assertStarted(PodcastService.class, "STOP");
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY");
        assertStarted(PodcastService.class, "PLAY");
        String events = events();
        // The events are searched rather than compared in full, because podcast and podcast_player
        // events are both expected.
        assertTrue(events, events.contains("podcast Bundle[{action=pause, podcast=Episode 1}]"));
        assertTrue(events, events.contains("event=AUDIO_PAUSE") && events.contains("event=AUDIO_PLAYBACK"));
    }
}
