/*
 * Tests AndroidAutoService as the car sees it: the browse tree from the root down to the podcasts,
 * playing from a media id, the transport controls, the custom jump actions and the media keys. The
 * tests call the session callback directly. They then check which player service was started with
 * which action, the session's playback state and the logged events.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.Test;

import java.util.List;

public class AndroidAutoServiceTest extends AppTest {

    /**
     * The Talk playlist has no podcasts; both episodes belong to News.
     */
    private void storePodcasts() {
        PodcastPlaylist news = new PodcastPlaylist("news", "News");
        store(new PodcastPlaylist("talk", "Talk"), news,
                new Podcast("p1", "Morning News", "http://localhost/p1.mp3", news),
                new Podcast("p2", "Evening News", "http://localhost/p2.mp3", news));
    }

    private int playbackState() {
        // Reads the state through the session's own controller, which is the value the car
        // displays.
        return carService.mSession.getController().getPlaybackState().getState();
    }

    @Test
    public void carBrowsesLiveStreamAndPodcastPlaylists() {
        connectCar();
        // With nothing stored, only Listen Live is offered.
        assertEquals(List.of("Listen Live=listenLiveMediaId playable"), children(browser.getRoot()));

        storePodcasts();
        // Podcasts appears at the root once playlists are stored.
        assertEquals(List.of("Listen Live=listenLiveMediaId playable", "Podcasts=podcastsMediaId"), children(browser.getRoot()));
        // News is expected before Talk, although Talk was stored first.
        assertEquals(List.of("News=news", "Talk=talk"), children("podcastsMediaId"));
        assertEquals(List.of("Morning News=p1 playable", "Evening News=p2 playable"), children("news"));
    }

    @Test
    public void playFromMediaIdStartsTheChosenPlayer() {
        storePodcasts();
        connectCar();
        // An unknown media id starts nothing.
        carControls().onPlayFromMediaId("unknown", null);
        assertNull(nextStarted());

        // A podcast id selects that podcast and starts PodcastService with PLAY_REMOTE. The
        // session already reports playing, although the service has not run.
        carControls().onPlayFromMediaId("p2", null);
        assertStarted(PodcastService.class, "PLAY_REMOTE");
        assertEquals("Evening News", app.getSelectedPodcast().getTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());

        carControls().onPlayFromMediaId("listenLiveMediaId", null);
        assertStarted(StreamService.class, "PLAY");
    }

    @Test
    public void transportControlsResumeTheCurrentPlayerAndStopItOnlyWhilePlaying() {
        connectCar();
        // With no current player set, pause starts nothing.
        carControls().onPause();
        assertNull(nextStarted());

        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        // A search for any text resumes the current player with a plain PLAY and logs nothing.
        carControls().onPlayFromSearch("anything", null);
        assertStarted(PodcastService.class, "PLAY");
        assertEquals("", events());

        app.setPodcastPlaying(true);
        // Car UI mode is set before the stop, and the expected event then has source android auto.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        carControls().onStop();
        assertStarted(PodcastService.class, "STOP");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState());
        // The stop is logged as a streaming_player pause, even with podcasts as the current
        // player.
        assertEquals("streaming_player Bundle[{action=pause, source=android auto}]\n", events());

        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        carControls().onPlay();
        assertStarted(StreamService.class, "PLAY");
        // With the live stream current, play starts StreamService and the session reports playing.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());
    }

    @Test
    public void customActionsJumpThePodcast() {
        connectCar();
        // The jumps go to PodcastService even though no current player has been set.
        carControls().onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        assertStarted(PodcastService.class, "BACKWARD");
        carControls().onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertStarted(PodcastService.class, "FORWARD");
    }

    private static Intent mediaButton(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void mediaKeysOnTheSessionToggleAndStopThePlayer() {
        connectCar();
        // A key-up is not handled: the callback returns false and no command is sent.
        assertFalse(carControls().onMediaButtonEvent(mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertNull(nextStarted());

        // A key-down play/pause toggles: it sends PLAY while nothing plays and STOP once the live
        // stream is marked as playing.
        assertTrue(carControls().onMediaButtonEvent(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertStarted(StreamService.class, "PLAY");
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        app.setPlaying(true);
        assertTrue(carControls().onMediaButtonEvent(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertStarted(StreamService.class, "STOP");
        // The toggles are logged with source lock screen.
        assertTrue(events().contains("action=play, source=lock screen") && events().contains("action=pause, source=lock screen"));
        // The stop key sends STOP.
        assertTrue(carControls().onMediaButtonEvent(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        assertStarted(StreamService.class, "STOP");
    }

    @Test
    public void mediaButtonReceiverConsumesAnOrderedMediaButtonBroadcast() {
        connectCar();
        boolean[] reachedLowerPriority = {false};
        IntentFilter lowerPriority = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority -1 places this receiver after any receiver at the default priority of 0.
        lowerPriority.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reachedLowerPriority[0] = true;
            }
        }, lowerPriority, Context.RECEIVER_EXPORTED);
        app.sendOrderedBroadcast(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY), null);
        idle();
        // The service's receiver aborts the ordered broadcast, so the lower-priority receiver
        // never gets the key.
        assertFalse(reachedLowerPriority[0]);
    }
}
