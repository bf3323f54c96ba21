/*
 * Checks a Radiopup build's car browsing and playback: setup mocks Utility.isRadiopup to true,
 * stores three stations and connects the car, and teardown closes that mock. One test walks the
 * browse tree from the root into its market, genre and favorites lists. The other plays a station
 * from the car controls and checks that StreamService's player is set to that station's URL.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** A Radiopup build: Utility.isRadiopup() is switched on, as that brand's setting does. */
public class RadiopupTest extends AppTest {

    private MockedStatic<Utility> radiopupBuild;

    @Before
    public void radiopupBuildWithStations() {
        // Unstubbed Utility statics return defaults while this mock is open, and it must be closed
        // in closeMock or the next mockStatic of Utility on this thread fails.
        radiopupBuild = Mockito.mockStatic(Utility.class);
        radiopupBuild.when(Utility::isRadiopup).thenReturn(true);
        // Two Austin and two Rock stations give the market and genre lists several entries each;
        // only s1 passes true last, and it alone appears under favorites.
        store(new Station("s1", "Rock 101", "Boston", "Rock", "http://localhost/s1", true),
                new Station("s2", "Jazz FM", "Austin", "Jazz", "http://localhost/s2", false),
                new Station("s3", "Classic Rock", "Austin", "Rock", "http://localhost/s3", false));
        connectCar();
    }

    @After
    public void closeMock() {
        radiopupBuild.close();
    }

    @Test
    public void carBrowsesStationsByMarketGenreAndFavorites() {
        // Each child reads "title=mediaId", with " playable" added for playable items; lists come
        // sorted by title, so Austin gives s3 "Classic Rock" before s2 "Jazz FM".
        assertEquals(List.of("Browse A-Z=marketsMediaId", "Genres=genresMediaId", "Favorites=favoritesMediaId"), children(browser.getRoot()));
        assertEquals(List.of("Austin=market:Austin", "Boston=market:Boston"), children("marketsMediaId"));
        assertEquals(List.of("Jazz=genre:Jazz", "Rock=genre:Rock"), children("genresMediaId"));
        assertEquals(List.of("Classic Rock=s3 playable", "Jazz FM=s2 playable"), children("market:Austin"));
        assertEquals(List.of("Classic Rock=s3 playable", "Rock 101=s1 playable"), children("genre:Rock"));
        assertEquals(List.of("Rock 101=s1 playable"), children(AndroidAutoService.FAVORITES_MEDIA_ID));
    }

    @Test
    public void playingAStationFromTheCarStreamsItsUrl() {
        servedMedia("http://localhost/s2");
        carControls().onPlayFromMediaId("s2", null);
        StreamService stream = runNextStarted(StreamService.class);
        assertEquals(DataSource.toDataSource("http://localhost/s2"), shadowOf(stream.mediaPlayer).getDataSource());
    }
}
