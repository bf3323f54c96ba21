/*
 * Runs both player services end to end on fake media. Each test starts a service, checks its
 * player and the shared state, then drives it through the notification's action the way a user
 * would.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.BrandedApplication;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

public class PlayerServicesTest extends AppTest {

    /** Taps the notification's action; returns the command that its receiver sends. */
    private Intent tapNotificationAction(StreamService service, String expectedBroadcast) throws Exception {
        // The notification has one action, and its broadcast must ask for the opposite of the
        // current state.
        Notification.Action action = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(BROADCAST + expectedBroadcast, shadowOf(action.actionIntent).getSavedIntent().getAction());
        // Sending it runs the receiver, which asks for the service to start. That command is
        // returned instead of being delivered.
        action.actionIntent.send();
        idle();
        return nextStarted();
    }

    private static void command(StreamService service, Intent intent) {
        // Delivers the command to the service instance that is already running.
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    @Test
    public void streamServicePlaysTheLiveStreamAndStops() throws Exception {
        servedMedia("http://localhost:8000/live");
        StreamService stream = run(StreamService.class, new Intent(ACTION + "PLAY"));
        assertEquals(DataSource.toDataSource("http://localhost:8000/live"), shadowOf(stream.mediaPlayer).getDataSource());
        assertTrue(stream.mediaPlayer.isPlaying());
        assertTrue(app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());

        command(stream, tapNotificationAction(stream, "STOP"));
        // STOP releases the live player entirely, unlike the podcast's pause.
        assertNull(stream.mediaPlayer);
        assertFalse(app.isPlaying());
        assertEquals(ACTION + "PLAY", tapNotificationAction(stream, "PLAY").getAction());
    }

    @Test
    public void podcastServicePlaysPausesResumesAndJumps() throws Exception {
        servedMedia("http://localhost/p1.mp3");
        selectStoredPodcast("http://localhost/p1.mp3");
        PodcastService podcast = run(PodcastService.class, new Intent(ACTION + "PLAY_REMOTE"));
        assertTrue(podcast.mediaPlayer.isPlaying());
        assertTrue(app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());

        command(podcast, new Intent(ACTION + "FORWARD"));
        command(podcast, new Intent(ACTION + "FORWARD"));
        command(podcast, new Intent(ACTION + "BACKWARD"));
        // Two forward jumps from 0 reach 60000, and one backward jump leaves 30000.
        assertEquals(30000, podcast.mediaPlayer.getCurrentPosition());

        command(podcast, tapNotificationAction(podcast, "STOP"));
        assertFalse(podcast.mediaPlayer.isPlaying());
        assertFalse(app.isPodcastPlaying());
        command(podcast, tapNotificationAction(podcast, "PLAY"));
        assertTrue(podcast.mediaPlayer.isPlaying());
        // Resuming keeps the position reached before the pause.
        assertEquals(30000, podcast.mediaPlayer.getCurrentPosition());
    }
}
