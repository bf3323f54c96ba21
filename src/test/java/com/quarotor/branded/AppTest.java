/*
 * Shared base for the Robolectric tests. Each test gets the running BrandedApplication and a
 * cleared log, then drives the app the way a car, a media server or a user would. The helpers
 * store Realm objects, register fake media with ShadowMediaPlayer, idle the main looper so async
 * callbacks run, pop the services the app asked to start, and read logged Firebase events back as
 * text. connectCar must run before children and carControls, because they use the browser and the
 * service it sets.
 */
package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The app under Robolectric, with the parts that the car, the feed and the user play. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Prefixes of the player command actions and the notification broadcast actions; tests append
     * PLAY, STOP and the other suffixes.
     */
    protected static final String ACTION = "com.quarotor.jackfm987.ACTION_PLAYER_";
    protected static final String BROADCAST = "com.quarotor.jackfm987.BROADCAST_PLAYER_";

    protected BrandedApplication app;
    protected AndroidAutoService carService;
    protected MediaBrowserCompat browser;

    @Before
    public void startApp() {
        app = (BrandedApplication) RuntimeEnvironment.getApplication();
        // Clears the logs so that events() sees only this test's Firebase events.
        ShadowLog.clear();
    }

    protected void selectStoredPodcast(String url) {
        // Stored with no playlist. The title Episode 1 is what the expected events show.
        store(new Podcast("p1", "Episode 1", url, null));
        app.setSelectedPodcastURL(url);
    }

    protected static void store(RealmObject... objects) {
        // Copies all the objects in a single transaction on the default Realm.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            for(RealmObject object : objects)
                realm.copyToRealm(object);
        });
    }

    /** Serves ten minutes of audio at the URL. */
    protected static void servedMedia(String url) {
        // 600000 ms is the duration. The 0 is the preparation delay, so prepareAsync completes as
        // soon as the looper is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected Intent nextStarted() {
        // Each call removes one intent from the record of started services, so repeated calls walk
        // them in order. It returns null when none are left.
        return shadowOf(app).getNextStartedService();
    }

    protected void assertStarted(Class<?> service, String action) {
        Intent started = nextStarted();
        // Compares class and action as one string, so a failure shows both.
        assertEquals(service.getName() + " " + ACTION + action, started.getComponent().getClassName() + " " + started.getAction());
    }

    protected static String events() {
        StringBuilder events = new StringBuilder();
        // Each logged message becomes one line, so tests can compare the whole sequence or search
        // it.
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            events.append(item.msg).append('\n');
        return events.toString();
    }

    /** Runs a service as Android does with the intent that starts it (by default the next started one). */
    protected <T extends Service> T run(Class<T> serviceClass, Intent intent) {
        // Runs create and then onStartCommand with the given intent, then idles so the player's
        // prepared callback and the notification update happen.
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    protected <T extends Service> T runNextStarted(Class<T> serviceClass) {
        return run(serviceClass, nextStarted());
    }

    /** Connects a media browser to AndroidAutoService, as the car does. */
    protected void connectCar() {
        // The service is created directly, and its binder is registered for bindService, so the
        // browser reaches this instance.
        carService = Robolectric.buildService(AndroidAutoService.class).create().get();
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                carService.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        // Forgets the services started while connecting, so nextStarted returns only those the
        // test itself causes.
        shadowOf(app).clearStartedServices();
    }

    /** Each child as "title=media id", then " playable" where it is. */
    protected List<String> children(String parentId) {
        List<String> children = new ArrayList<>();
        // Results arrive through the callback. idle() runs it before the list is returned; without
        // it the list would still be empty.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                for(MediaBrowserCompat.MediaItem item : items)
                    children.add(item.getDescription().getTitle() + "=" + item.getMediaId() + (item.isPlayable() ? " playable" : ""));
            }
        });
        idle();
        return children;
    }

    /** The session callback that the system calls with the car's transport controls. */
    protected MediaSessionCompat.Callback carControls() {
        // Read by reflection from a field of the service, so renaming that field breaks these
        // tests.
        return ReflectionHelpers.getField(carService, "mMediaSessionCallback");
    }
}
