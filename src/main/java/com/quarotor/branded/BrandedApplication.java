package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds the state that the receivers, the players and the Android Auto service share: the one
 * media session, the selected podcast and which player is current and playing.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    private String selectedPodcastURL;
    private PlayerType currentPlayer;
    private boolean playing;
    private boolean podcastPlaying;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** The stored podcast with the selected URL, or null. */
    public Podcast getSelectedPodcast() {
        if(selectedPodcastURL == null)
            return null;
        return Realm.getDefaultInstance().where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    /** Whether the live stream plays. */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }
}
