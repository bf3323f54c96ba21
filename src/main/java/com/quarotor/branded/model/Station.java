/*
 * A radio station stored in Realm. StationManager groups stations by market and genre for the
 * car's browser, lists the favorites and saves a station's stream URL for StreamService to play.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Station extends RealmObject {

    private String id;
    private String name;
    private String market;
    private String genre;
    private String streamURL;
    /**
     * Marks the station for the favorites list that StationManager builds.
     */
    private boolean favorite;

    public Station() {
    }

    public Station(String id, String name, String market, String genre, String streamURL, boolean favorite) {
        this.id = id;
        this.name = name;
        this.market = market;
        this.genre = genre;
        this.streamURL = streamURL;
        this.favorite = favorite;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
