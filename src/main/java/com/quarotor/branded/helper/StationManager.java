package com.quarotor.branded.helper;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.Sort;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The Radiopup station browser over the stations stored in Realm. A market's media id is
 * "market:" and its name, a genre's "genre:" and its name; a station's is its id.
 */
public class StationManager {

    public static void generateAndroidAutoMarketItems(Result<List<MediaItem>> result, List<MediaItem> items) {
        generateBrowsableItems(result, items, "market:", Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(Result<List<MediaItem>> result, List<MediaItem> items) {
        generateBrowsableItems(result, items, "genre:", Station::getGenre);
    }

    /** The favorites for FAVORITES_MEDIA_ID, else the stations of the market or genre that parentId names. */
    public static void generateAndroidAutoStationItems(Result<List<MediaItem>> result, Realm realm, String parentId, List<MediaItem> items, Context context) {
        for(Station station : realm.where(Station.class).findAll().sort("name", Sort.ASCENDING)) {
            if(parentId.equals(AndroidAutoService.FAVORITES_MEDIA_ID) ? station.isFavorite()
                    : parentId.equals("market:" + station.getMarket()) || parentId.equals("genre:" + station.getGenre()))
                items.add(item(station.getId(), station.getName(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(items);
    }

    /** Saves the station's stream URL where StreamService reads it. */
    public static void saveStreamUrl(String mediaId) {
        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).equalTo("id", mediaId).findFirst();
        if(station != null) {
            BrandedApplication.getContext().getSharedPreferences("station", Context.MODE_PRIVATE).edit()
                    .putString("streamUrl", station.getStreamURL()).apply();
        }
        realm.close();
    }

    /** One browsable item per distinct value, A to Z. */
    private static void generateBrowsableItems(Result<List<MediaItem>> result, List<MediaItem> items, String prefix, Function<Station, String> value) {
        Realm realm = Realm.getDefaultInstance();
        TreeSet<String> names = new TreeSet<>();
        for(Station station : realm.where(Station.class).findAll())
            names.add(value.apply(station));
        realm.close();
        for(String name : names)
            items.add(item(prefix + name, name, MediaItem.FLAG_BROWSABLE));
        result.sendResult(items);
    }

    private static MediaItem item(String mediaId, String title, int flags) {
        return new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
