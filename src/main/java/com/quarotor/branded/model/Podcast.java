/*
 * A podcast episode stored in Realm, holding its id, title, stream URL and the playlist it belongs
 * to.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {

    private String podcastId;
    private String title;
    private String podcastURL;
    /**
     * Realm keeps this as a link. PodcastService's query on "playlist.id" follows it to find a
     * playlist's podcasts.
     */
    private PodcastPlaylist playlist;

    /**
     * Realm needs this no-argument constructor to build the objects it reads.
     */
    public Podcast() {
    }

    public Podcast(String podcastId, String title, String podcastURL, PodcastPlaylist playlist) {
        this.podcastId = podcastId;
        this.title = title;
        this.podcastURL = podcastURL;
        this.playlist = playlist;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }
}
