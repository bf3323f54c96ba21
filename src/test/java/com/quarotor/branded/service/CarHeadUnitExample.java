/*
 * Walks through what a car head unit does. It serves the live stream, connects, lists the root,
 * picks Listen Live and runs the service that starts, printing what the car would show and hear.
 */
package com.quarotor.branded.service;

import static org.robolectric.Shadows.shadowOf;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.R;

import org.junit.Test;

/** The start: does a car head unit's part against the app. Run: mvn -q test -Dtest=CarHeadUnitExample */
public class CarHeadUnitExample extends AppTest {

    @Test
    public void browseAndPlayListenLive() {
        String liveStream = app.getString(R.string.live_stream_url);
        // Without registered media, the fake player would have nothing to prepare.
        servedMedia(liveStream);
        connectCar();
        System.out.println("Car shows: " + children(browser.getRoot()));
        carControls().onPlayFromMediaId("listenLiveMediaId", null);
        // The car only asks for the service to start; running it here lets playback begin.
        StreamService stream = runNextStarted(StreamService.class);
        System.out.println("Playing " + liveStream + ": " + stream.mediaPlayer.isPlaying()
                + "; notification: " + shadowOf(stream).getLastForegroundNotification().extras.getString("android.title"));
    }
}
