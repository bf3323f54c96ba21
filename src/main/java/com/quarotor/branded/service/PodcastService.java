/*
 * Plays the selected podcast through the MediaPlayer that StreamService manages, reusing its
 * foreground notification under its own id and receiver. handleAction branches on the intent's
 * action. A remote play, or a plain play when no player exists yet, loads the podcast. Every other
 * action works on the running player and is dropped when there is none. The static builders turn
 * stored playlists and podcasts into media items for the car's browser, closing the Realm they are
 * handed before sending the result.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays BrandedApplication's selected podcast in the foreground: PLAY_REMOTE starts it, PLAY
 * resumes, STOP pauses, BACKWARD and FORWARD seek 30 seconds. Its notification's action goes to
 * NotificationPodcastPlayerBroadcastReceiver.
 */
public class PodcastService extends StreamService {

    private static final int JUMP_MS = 30000;

    private Podcast podcast;

    public PodcastService() {
        // Id 2 keeps this notification, and its PendingIntent request code, apart from the live
        // stream's id 1. Taps on its action go to the podcast receiver instead.
        notificationId = 2;
        notificationReceiver = NotificationPodcastPlayerBroadcastReceiver.class;
    }

    @Override
    protected void handleAction(String action) {
        // A plain PLAY with no player yet also lands here, so it loads the podcast rather than
        // trying to resume.
        if("com.quarotor.jackfm987.ACTION_PLAYER_PLAY_REMOTE".equals(action) || (ACTION_PLAY.equals(action) && mediaPlayer == null)) {
            // A podcast with the selected URL must be stored first. getSelectedPodcast returns
            // null when there is no selection or no match.
            podcast = BrandedApplication.getContext().getSelectedPodcast();
            play(podcast.getPodcastURL());
        } else if(mediaPlayer == null) {
            // Every branch below needs a player, so without one these actions do nothing.
            return;
        } else if(ACTION_PLAY.equals(action)) {
            // Resumes from the paused position instead of reloading. The tests see 30000 ms kept
            // across a STOP and a PLAY.
            mediaPlayer.start();
            setPlaying(true);
        } else if(ACTION_STOP.equals(action)) {
            mediaPlayer.pause();
            setPlaying(false);
        } else if("com.quarotor.jackfm987.ACTION_PLAYER_BACKWARD".equals(action)) {
            // Clamped at 0: from 10000 ms, a backward jump lands on 0, not -20000.
            mediaPlayer.seekTo(Math.max(mediaPlayer.getCurrentPosition() - JUMP_MS, 0));
        } else if("com.quarotor.jackfm987.ACTION_PLAYER_FORWARD".equals(action)) {
            // Clamped at the duration: with 600000 ms of audio and the position at 590000, a
            // forward jump lands on 600000.
            mediaPlayer.seekTo(Math.min(mediaPlayer.getCurrentPosition() + JUMP_MS, mediaPlayer.getDuration()));
        }
    }

    @Override
    protected void setPlaying(boolean playing) {
        this.playing = playing;
        // Marks podcasts as the current player. The tests show the car's play control then
        // starting PodcastService.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setPodcastPlaying(playing);
    }

    @Override
    protected String getTitle() {
        // Until a podcast is loaded, the notification shows the generic title.
        return podcast == null ? "Podcasts" : podcast.getTitle();
    }

    /** One browsable item per playlist, in the order given; its media id is the playlist's id. */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaItem> items, Context context) {
        for(PodcastPlaylist playlist : playlists)
            items.add(item(playlist.getId(), playlist.getTitle(), MediaItem.FLAG_BROWSABLE, context));
        // The Realm is closed only after the loop has read every playlist, so callers must not use
        // it afterwards.
        realm.close();
        result.sendResult(items);
    }

    /** One playable item per podcast of the playlist whose id is parentId; its media id is the podcastId. */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm, String parentId, List<MediaItem> items, Context context) {
        // Follows each podcast's playlist link and matches its id. The test expects Morning News
        // before Evening News, which is the order they were stored in.
        for(Podcast podcast : realm.where(Podcast.class).equalTo("playlist.id", parentId).findAll())
            items.add(item(podcast.getPodcastId(), podcast.getTitle(), MediaItem.FLAG_PLAYABLE, context));
        realm.close();
        result.sendResult(items);
    }

    private static MediaItem item(String mediaId, String title, int flags, Context context) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(mediaId);
        // Every podcast item carries the same icon, decoded again for each item.
        builder.setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts));
        builder.setTitle(title);
        return new MediaItem(builder.build(), flags);
    }
}
