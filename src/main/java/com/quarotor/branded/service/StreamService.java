/*
 * Runs a MediaPlayer inside a foreground service. Each start command goes through handleAction,
 * and then the notification is posted again, so its single action matches the playing flag at that
 * moment. play releases any old player and prepares a new one asynchronously. Only when
 * preparation completes does playback start, the shared state in BrandedApplication switch to
 * playing and the notification change to Stop. Subclasses change the notification id, the
 * receiver, the title and the actions handled.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the live stream, or on Radiopup builds the station whose URL StationManager saved, in the
 * foreground. Its notification's action sends play or stop to NotificationPlayerBroadcastReceiver.
 * PodcastService builds on it.
 */
public class StreamService extends Service {

    /**
     * Package-visible so that PodcastService matches the same action strings.
     */
    static final String ACTION_PLAY = "com.quarotor.jackfm987.ACTION_PLAYER_PLAY";
    static final String ACTION_STOP = "com.quarotor.jackfm987.ACTION_PLAYER_STOP";
    private static final String CHANNEL_ID = "player";

    protected MediaPlayer mediaPlayer;
    protected boolean playing;
    /**
     * Also serves as the PendingIntent request code, so the two services' notification actions do
     * not overwrite each other.
     */
    protected int notificationId = 1;
    protected Class<?> notificationReceiver = NotificationPlayerBroadcastReceiver.class;

    @Override
    public void onCreate() {
        super.onCreate();
        // IMPORTANCE_LOW lets the player notification post without sound.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Player").build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start comes from startForegroundService, so each one shows the notification.
        handleAction(intent == null ? null : intent.getAction());
        showNotification();
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    protected void handleAction(String action) {
        if(ACTION_PLAY.equals(action)) {
            // Plays the URL that StationManager saved under "streamUrl", falling back to the
            // brand's live stream URL when none has been saved.
            play(getSharedPreferences("station", MODE_PRIVATE).getString("streamUrl", getString(R.string.live_stream_url)));
        } else if(ACTION_STOP.equals(action)) {
            release();
            setPlaying(false);
        }
    }

    protected void play(String url) {
        // Releasing first means a second PLAY replaces the player instead of leaving the old one
        // running.
        release();
        mediaPlayer = new MediaPlayer();
        // Starting playback, setting the state and updating the notification all wait for this
        // callback. Right after play returns, playing is still false and the notification still
        // offers Play.
        mediaPlayer.setOnPreparedListener(player -> {
            player.start();
            setPlaying(true);
            showNotification();
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // On a failing data source, the half-built player is released and the playing flag is
            // left as it was.
            release();
        }
    }

    protected void release() {
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * PodcastService overrides this to record PODCASTS and podcastPlaying instead.
     */
    protected void setPlaying(boolean playing) {
        this.playing = playing;
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        BrandedApplication.getContext().setPlaying(playing);
    }

    protected String getTitle() {
        return "Listen Live";
    }

    protected void showNotification() {
        Intent broadcast = new Intent(this, notificationReceiver);
        // The broadcast asks for the opposite of the current state: Stop while playing, Play
        // otherwise.
        broadcast.setAction(playing ? "com.quarotor.jackfm987.BROADCAST_PLAYER_STOP" : "com.quarotor.jackfm987.BROADCAST_PLAYER_PLAY");
        PendingIntent action = PendingIntent.getBroadcast(this, notificationId, broadcast, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Calling startForeground again with the same id replaces the shown notification, which
        // refreshes its title and action.
        startForeground(notificationId, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(getTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Stop" : "Play", action)
                .build());
    }

    @Override
    public void onDestroy() {
        // Also clears the shared playing state, so other components do not keep treating this
        // player as playing.
        release();
        setPlaying(false);
        super.onDestroy();
    }
}
