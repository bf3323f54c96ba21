/*
 * Exposes the app's content to media browser clients and routes their transport commands to the
 * stream and podcast services. On creation it attaches to a media session shared through the
 * application object, publishes that session's token, installs its callback and registers a
 * media-button receiver, which onDestroy unregisters. onLoadChildren builds a browse tree whose
 * shape depends on Utility.isRadiopup(), handing deeper levels to StationManager or
 * PodcastService. Callback methods turn requests into service start intents and publish playback
 * state through toggleMediaPlaybackState.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * These names are public so other code can build or match the same ids; the two custom action
     * names are matched against the action string in onCustomAction.
     */
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * onLoadChildren matches parentId against these private ids, and any id not listed here falls
     * to the station or podcast helper branches.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";

    /**
     * mSession may be an instance created by an earlier service and kept on the application
     * object, so it can outlive this service; mController is built against its token.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    private MediaSessionCompat.Token mSessionToken;
    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private MediaButtonIntentReceiver mediaButtonIntentReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session and its token are set up during creation, so setSessionToken has run before
        // any browse or transport request is handled.
        setupMediaSession();
        mediaButtonIntentReceiver = new MediaButtonIntentReceiver();
        // Registered as exported so media-button broadcasts sent from outside the app can reach
        // it; this registration is paired with the unregisterReceiver call in onDestroy.
        ContextCompat.registerReceiver(this, mediaButtonIntentReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy() releases the dynamic registration together with
        // the service; leaving it out would keep the receiver registered after the service is
        // gone.
        unregisterReceiver(mediaButtonIntentReceiver);
        super.onDestroy();
    }

    /**
     * Creates or reuses the one application-wide session, then configures it for this service
     * instance and publishes its token.
     */
    private void setupMediaSession() {
        // The component name and broadcast PendingIntent are given only to the constructor below,
        // so they take effect only when a new session is made, not when an existing one is reused.
        ComponentName receiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent btReceiver;

        // FLAG_IMMUTABLE exists from API 23, so older releases get FLAG_UPDATE_CURRENT alone; with
        // request code 0 and the same action, repeated calls update one PendingIntent rather than
        // adding another.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btReceiver = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            btReceiver = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The session lives on the application object so a recreated service reuses it instead of
        // creating a second one; on reuse the flags, active state and callback below are applied
        // again.
        if(BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", receiver, btReceiver);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // Both flags let the session receive button and transport requests, and setActive(true)
        // makes it eligible to receive them.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);

        // The callback is replaced each time a service instance is created, so a reused session
        // dispatches to the current service rather than to an earlier one.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * The same root is returned for any caller, whatever its package or uid, so browsing always
     * starts at ROOT_MEDIA_ID.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new MediaBrowserServiceCompat.BrowserRoot(ROOT_MEDIA_ID, null);
    }

    /**
     * Builds one level of the browse tree for parentId. A Realm instance is opened first. Branches
     * that answer here close it before calling sendResult. Branches that delegate hand both result
     * and the still-open realm to the helper.
     */
    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();

        // In this mode the root lists three browsable category nodes sharing one icon; the market
        // and genre helpers do not receive the realm, so it is closed before they are called.
        if(Utility.isRadiopup()) {
            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(MARKETS_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                builder.setTitle("Browse A-Z");

                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(GENRES_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                builder.setTitle("Genres");

                item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(FAVORITES_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                builder.setTitle("Favorites");

                item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                realm.close();
                result.sendResult(mediaItems);
            } else if(parentId.equals(MARKETS_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            } else if (parentId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            } else if (parentId.equals(FAVORITES_MEDIA_ID)) {
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            }
        } else {
            // Podcast Builds
            RealmResults<PodcastPlaylist> podcastPlaylists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);
            // The sorted playlist results feed two places: the root shows the Podcasts node only
            // when at least one playlist exists, and PODCASTS_MEDIA_ID passes them on to
            // PodcastService.
            if(parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                builder.setTitle("Listen Live");

                // Listen Live is FLAG_PLAYABLE rather than browsable, so selecting it reaches
                // onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID instead of loading children.
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);

                // With zero playlists the root holds only Listen Live; an empty playlist table
                // yields a one-item list.
                if (podcastPlaylists.size() > 0) {
                    builder = new MediaDescriptionCompat.Builder();
                    builder.setMediaId(PODCASTS_MEDIA_ID);
                    builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    builder.setTitle("Podcasts");

                    item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    mediaItems.add(item);
                }

                realm.close();
                result.sendResult(mediaItems);
            } else if(parentId.equals(PODCASTS_MEDIA_ID)) {
                // Any other id goes to PodcastService's podcast-item builder, again with the realm
                // still open.
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, podcastPlaylists, mediaItems, this);
            } else {
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
            }
        }
    }

    /**
     * Starts playback for a media id chosen in the browse tree. In the isRadiopup mode every id is
     * treated as a stream: it is passed to StationManager.saveStreamUrl before StreamService is
     * told to play. Otherwise LISTEN_LIVE_MEDIA_ID starts the stream, and any other id is looked
     * up as a Podcast by podcastId.
     */
    private void playAndroidAuto(String mediaId) {
        if(Utility.isRadiopup()) {
            StationManager.saveStreamUrl(mediaId);
            Intent playStreamServiceIntent = new Intent(this, StreamService.class);
            playStreamServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_PLAY");
            // startForegroundService can throw, for example when a foreground start is not allowed
            // in the current state; the exception is printed, and because toggleMediaPlaybackState
            // comes after the start call, the published state stays as it was.
            try {
                ContextCompat.startForegroundService(this, playStreamServiceIntent);
                toggleMediaPlaybackState(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent playStreamServiceIntent = new Intent(this, StreamService.class);
            playStreamServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, playStreamServiceIntent);
                toggleMediaPlaybackState(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Realm realm = Realm.getDefaultInstance();
            // Only the podcast's URL is stored on the application; playback goes on only if
            // getSelectedPodcast() then returns a podcast, so an unknown id or a null selection
            // plays nothing and leaves the state alone.
            Podcast selectedPodcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if(selectedPodcast != null) {
                BrandedApplication.getContext().setSelectedPodcastURL(selectedPodcast.getPodcastURL());
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent playPodcastServiceIntent = new Intent(this, PodcastService.class);
                    // This branch sends the remote play action, unlike the plain play action that
                    // resumeAndroidAuto sends to PodcastService.
                    playPodcastServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_PLAY_REMOTE");
                    try {
                        ContextCompat.startForegroundService(this, playPodcastServiceIntent);
                        toggleMediaPlaybackState(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The realm is closed on every path through this branch, including when no podcast
            // matches the id.
            realm.close();
        }
    }

    /**
     * Resumes whichever player the application reports as current: PODCASTS sends play to
     * PodcastService, and every other value, including null, falls back to StreamService.
     */
    private void resumeAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent playPodcastServiceIntent = new Intent(this, PodcastService.class);
            playPodcastServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, playPodcastServiceIntent);
                toggleMediaPlaybackState(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent playStreamServiceIntent = new Intent(this, StreamService.class);
            playStreamServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, playStreamServiceIntent);
                toggleMediaPlaybackState(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only a player that is both current and reported as playing; in any other combination,
     * such as current player PODCASTS with isPodcastPlaying() false, no intent is sent and the
     * published state is not touched.
     */
    private void stopAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent stopPodcastServiceIntent = new Intent(this, PodcastService.class);
            stopPodcastServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, stopPodcastServiceIntent);
                toggleMediaPlaybackState(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent stopStreamServiceIntent = new Intent(this, StreamService.class);
            stopStreamServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, stopStreamServiceIntent);
                toggleMediaPlaybackState(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Playing advertises only ACTION_PAUSE and stopped advertises only ACTION_PLAY, so clients see
     * a single toggle. Position is fixed at 0 with speed 1.0, so no progress is reported. The
     * custom jump actions are not part of this state.
     */
    protected void toggleMediaPlaybackState(boolean play) {
        PlaybackStateCompat state = (play) ?
                new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PAUSE)
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                        .build() :
                new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY)
                        .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                        .build();

        mSession.setPlaybackState(state);
    }

    /**
     * Incoming requests reach the services only through start intents. Analytics events in the
     * transport methods fire only when Utility.isCarUiMode is true, while onMediaButtonEvent logs
     * play/pause whatever the mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            // Stop is handled exactly like pause, down to the "pause" event name it logs.
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The event is logged as play even when playAndroidAuto starts nothing, for example
            // for a podcast id that matches no stored podcast.
            super.onPlayFromMediaId(mediaId, extras);

            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            playAndroidAuto(mediaId);
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // The search query and extras are ignored; a search request just resumes the current
            // player.
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Both jump actions go to PodcastService whatever player is current; any other action
            // name is ignored.
            super.onCustomAction(action, extras);
            if(action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent backwardPodcastServiceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                backwardPodcastServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_BACKWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, backwardPodcastServiceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent forwardPodcastServiceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                forwardPodcastServiceIntent.setAction("com.quarotor.jackfm987.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, forwardPodcastServiceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only key-down events are handled; up events, other actions and intents without a
            // KeyEvent return false, so the session treats them as unhandled.
            if(mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if(event == null || event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // Play/pause chooses its branch from isPlaying() alone, and it logs with
                        // the lock-screen source regardless of car mode.
                        if(BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        return true;
                    // The remaining keys map straight to stop or resume and log nothing; any other
                    // key code falls out of the switch and returns false.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stopAndroidAuto();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        resumeAndroidAuto();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        stopAndroidAuto();
                        return true;
                }
            }
            return false;
        }
    };

    /**
     * Receiver registered in onCreate for media-button broadcasts; it reads the KeyEvent, prints
     * the event's action and calls abortBroadcast, without passing the key to the session.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        /**
         * Holds the most recent event; each broadcast overwrites it.
         */
        private KeyEvent event;

        public MediaButtonIntentReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
                return;

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event == null)
                return;

            try {
                System.out.println(event.getAction());
            } catch(Exception e) {
            }

            // abortBroadcast only stops delivery to lower-priority receivers when the broadcast
            // was sent as an ordered broadcast.
            abortBroadcast();
        }
    }
}
