/*
 * Exercises the home screen end to end under Robolectric: each test opens a HomeActivity through
 * AppRun against the panel server, takes its catalog and sport WebViews and a WebBridge on the
 * catalog, and calls the bridge as the page's JavaScript would. Results are checked in three
 * places: the string AppRun.callback gives for a named page callback, the Intents the activity
 * starts (taken one by one from the shadow's queue), and the WebViews' visibility, focus and last
 * evaluated JavaScript. Player tests build MoviePlayerActivity and SeriesPlayerActivity directly
 * and read the VideoView they show.
 */
package com.fenvozo.livestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LoginActivity;
import com.fenvozo.livestore.activities.MoviePlayerActivity;
import com.fenvozo.livestore.activities.SeriesPlayerActivity;
import com.fenvozo.livestore.activities.mobile.MovieMobilePlayer;
import com.fenvozo.livestore.activities.mobile.SeriesMobilePlayer;
import com.fenvozo.livestore.helper.WebBridge;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** HomeActivity, the bridges it creates and the players they start, with the catalogue from the panel stub. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private HomeActivity home;
    /**
     * catalog hosts the catalogue page that most bridge calls answer into; sport is the home page,
     * loaded at index.html#home, whose own bridge opens the catalogue.
     */
    private WebView catalog;
    private WebView sport;
    private WebBridge bridge;
    private String server;

    @Before
    public void openHome() throws Exception {
        // Base of every stream, image and account URL the tests expect, e.g. server +
        // "/live/demo/demo123/101.ts".
        server = AppRun.server();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // driven by the remote, as on a TV
        home = AppRun.home();
        catalog = home.findViewById(R.id.catalog_webview);
        sport = home.findViewById(R.id.sport_webview);
        bridge = AppRun.bridge(catalog);
    }

    /**
     * Joins the values of key from the payload of the named callback in payload order, giving
     * strings such as "201,202,203".
     */
    private String ids(String callback, String key) throws Exception {
        return CatalogTest.ids(AppRun.callback(catalog, callback), key);
    }

    /**
     * Each call removes one Intent from the started queue, so calls must match starts one for one;
     * with nothing started the Intent is null and the test fails here.
     */
    private Intent started(Class<?> player) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(player.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Takes the first child of the content frame, so it relies on the player setting its VideoView
     * as the whole content view.
     */
    private static VideoView video(ActivityController<?> player) {
        return (VideoView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void favouritesToggleAndFillTheFavouriteLists() throws Exception {
        String movie = "{\"id\":\"201\",\"titulo\":\"A Viagem\",\"tipo\":\"movie\"}";
        // addFavorite toggles: this JSON first adds the movie and returns true, and the same JSON
        // again removes it and returns false.
        assertTrue(bridge.addFavorite(movie));
        assertTrue(bridge.isFavorite("201", "movie"));
        assertFalse(bridge.addFavorite(movie));
        assertFalse(bridge.isFavorite("201", "movie"));
        // No id is given here; isFavorite("301", "series") then being true shows the item is
        // matched to series 301 from its title.
        assertTrue(bridge.addFavorite("{\"titulo\":\"Família Drama\",\"tipo\":\"series\"}"));
        assertTrue(bridge.isFavorite("301", "series"));
        // An empty id matches nothing, even though a series favourite exists.
        assertFalse(bridge.isFavorite("", "series"));

        // Turning 302 on and 301 off leaves 302 as the only favourite series sent to
        // onSeriesListLoaded.
        bridge.toggleFavSeriesNative("302", true);
        bridge.toggleFavSeriesNative("301", false);
        bridge.getFavoriteSeries();
        assertEquals("302", ids("onSeriesListLoaded", "series_id"));
        bridge.toggleFavChannelNative("103", true);
        // After channel 103 is toggled on, isFavorite also answers for its name, Esporte Total,
        // under the type live.
        assertTrue(bridge.isFavorite("Esporte Total", "live"));
        bridge.getFavoriteChannels();
        assertEquals("103", ids("onLiveChannelsLoaded", "stream_id"));
    }

    @Test
    public void recentListsAndCachedPosters() throws Exception {
        bridge.getRecentMovies();
        // The callback lists come in catalogue order under stream_id and series_id, while the Sync
        // getters below give the same items in reverse order under the key id.
        assertEquals("201,202,203", ids("onRecentMoviesLoaded", "stream_id"));
        bridge.getRecentSeries();
        assertEquals("301,302", ids("onRecentSeriesLoaded", "series_id"));
        assertEquals("203,202,201", CatalogTest.ids(bridge.getRecentMoviesSync(), "id"));
        assertEquals("302,301", CatalogTest.ids(bridge.getRecentSeriesSync(), "id"));
        // Poster 203 is already cached once home is open and comes back as a data URI.
        assertTrue(bridge.getCachedImage(server + "/img/203.png").startsWith("data:image/jpeg;base64,iVBOR"));
        // The panel stub answers every /img/ path, so the empty string for 999 shows
        // getCachedImage does not fetch an image that is not cached.
        assertEquals("", bridge.getCachedImage(server + "/img/999.png"));
    }

    @Test
    public void streamUrlsEpgAndSeriesInfo() throws Exception {
        // Stream URLs are server/<kind>/<username>/<password>/<id>.<ext>: live always ends in .ts,
        // VOD takes the extension passed in.
        assertEquals(server + "/live/demo/demo123/101.ts", bridge.getStreamUrl("101"));
        assertEquals(server + "/movie/demo/demo123/201.mkv", bridge.getVodStreamUrl("201", "mkv"));
        bridge.getEpg("101");
        // The panel stub caps listings at the request's limit, 4 by default; index 1 is the second
        // listing.
        assertEquals("Entrevista", new JSONObject(AppRun.callback(catalog, "onEpgLoaded"))
                .getJSONArray("epg_listings").getJSONObject(1).getString("title"));
        bridge.getSeriesInfo("301");
        // Episodes are keyed by season number as a string; the first episode of season 2 of series
        // 301 is 3021.
        assertEquals("3021", new JSONObject(AppRun.callback(catalog, "onSeriesInfoLoaded"))
                .getJSONObject("episodes").getJSONArray("2").getJSONObject(0).getString("id"));
    }

    @Test
    public void onAPhoneTheMobilePlayersStart() throws Exception {
        // Robolectric's default device has no television qualifier, so isTv is false and the
        // mobile players start.
        assertFalse(bridge.isTv());
        // The logo set here travels as the logo_url extra of the next movie start.
        bridge.setPlayerLogo("logo.png");
        bridge.tocarFilmeNativo("201", "A Viagem", "mkv");
        Intent movie = started(MovieMobilePlayer.class);
        assertEquals("201", movie.getStringExtra("stream_id"));
        assertEquals("logo.png", movie.getStringExtra("logo_url"));
        // With an empty type and a null logo, tocarVideoNativo also opens the movie player,
        // passing stream_id and extension through.
        bridge.tocarVideoNativo("201", "A Viagem", false, "", "mkv", 0, null, "", "", "", 0, 0, "", false);
        movie = started(MovieMobilePlayer.class);
        assertEquals("201", movie.getStringExtra("stream_id"));
        assertEquals("mkv", movie.getStringExtra("extension"));

        // Series 301 is loaded and its callback read before an episode starts, the same steps that
        // come before the episode player test, which walks on to the next episode.
        bridge.getSeriesInfo("301");
        AppRun.callback(catalog, "onSeriesInfoLoaded");
        bridge.tocarSerieNativa("3021", "S02E01", "mp4", "Família Drama", 2);
        // tocarSerieNativa passes its last argument, 2, through as the position extra.
        assertEquals(2, started(SeriesMobilePlayer.class).getIntExtra("position", -1));
        // A type of series sends tocarVideoNativo to the series player; episode 3012 of series 301
        // gives position 1.
        bridge.tocarVideoNativo("301", "S01E02", false, "3012", "mkv", 0, "l.png", "series", "Família Drama", "", 1, 0, "", false);
        assertEquals(1, started(SeriesMobilePlayer.class).getIntExtra("position", -1));
    }

    @Test
    @Config(qualifiers = "television")
    public void onATvTheTvPlayersStart() throws Exception {
        // The television qualifier makes isTv true, so the same calls start the TV players.
        assertTrue(bridge.isTv());
        bridge.tocarFilmeNativo("203", "Comédia de Verão", "mp4");
        started(MoviePlayerActivity.class);
        bridge.tocarVideoNativo("", "Episódio", false, "9999", "mp4", 0, null, "series", "X", "", 1, 0, "", false);
        // With an empty series id and an episode id, 9999, that is in no loaded list, the position
        // extra is 0, though the same count argument gave 1 in the phone test.
        assertEquals(0, started(SeriesPlayerActivity.class).getIntExtra("position", -1));
    }

    @Test
    public void moviePlayerPlaysResumesAndStoresItsPosition() throws Exception {
        Intent intent = new Intent(home, MoviePlayerActivity.class).putExtra("stream_id", "201").putExtra("extension", "mkv");
        // setup() runs create, start and resume, so the player has set its video URI before the
        // check.
        ActivityController<MoviePlayerActivity> player = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
        assertEquals(server + "/movie/demo/demo123/201.mkv", shadowOf(video(player)).getVideoURIString());
        // Seeking to 7000 ms and pausing stores that position; the resume list sent to
        // onVodListLoaded then holds movie 201.
        video(player).seekTo(7000);
        player.pause();
        bridge.getResumeMoviesNative();
        assertEquals("201", ids("onVodListLoaded", "stream_id"));

        // Without an extension the player falls back to mp4, and the same stream id resumes at the
        // stored 7000 ms.
        intent.removeExtra("extension");
        ActivityController<MoviePlayerActivity> again = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
        assertEquals(server + "/movie/demo/demo123/201.mp4", shadowOf(video(again)).getVideoURIString());
        assertEquals(7000, video(again).getCurrentPosition());
    }

    @Test
    public void episodePlayerGoesOnToTheNextEpisode() throws Exception {
        bridge.getSeriesInfo("301");
        AppRun.callback(catalog, "onSeriesInfoLoaded");
        // Episode 3012 is S01E02 of series 301 in the loaded info; the started Intent is used as
        // is to build the TV series player.
        bridge.tocarSerieNativa("3012", "S01E02", "mkv", "Família Drama", 1);
        ActivityController<SeriesPlayerActivity> player =
                Robolectric.buildActivity(SeriesPlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertEquals(server + "/series/demo/demo123/3012.mkv", shadowOf(video(player)).getVideoURIString());
        shadowOf(video(player)).getOnCompletionListener().onCompletion(null);
        // Completion moves on to the next episode in the loaded list, 3021, the first of season 2,
        // with its own extension mp4.
        assertEquals(server + "/series/demo/demo123/3021.mp4", shadowOf(video(player)).getVideoURIString());
        shadowOf(video(player)).getOnCompletionListener().onCompletion(null);
        // 3021 is the last episode, so a second completion leaves the URI unchanged.
        assertEquals(server + "/series/demo/demo123/3021.mp4", shadowOf(video(player)).getVideoURIString());
    }

    @Test
    public void lookupLocalAccountLogoutAndExit() throws Exception {
        // Matching ignores case, a year in parentheses and a bracketed tag: "A VIAGEM (2019) [HD]"
        // finds movie 201.
        assertEquals("201", new JSONObject(bridge.lookupLocal("A VIAGEM (2019) [HD]", false)).getString("id"));
        // Accents are ignored too ("familia" finds "Família Drama"), and true searches series
        // instead of movies.
        assertEquals("301", new JSONObject(bridge.lookupLocal("familia drama", true)).getString("id"));
        // A title with no match gives the empty string, not a JSON object.
        assertEquals("", bridge.lookupLocal("Fora do Catálogo", false));

        // The account config holds the panel address and the credentials the test account logs in
        // with.
        JSONObject account = new JSONObject(bridge.getAccountConfigJson());
        assertEquals(server, account.getString("server"));
        assertEquals("demo", account.getString("username"));
        assertEquals("demo123", account.getString("password"));

        bridge.logout();
        // Logout starts LoginActivity with CLEAR_TASK set and finishes the home screen.
        assertTrue((started(LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
        // A second home is opened because the first is finishing; exitApp is reached through the
        // sport WebView's bridge and finishes that activity.
        HomeActivity other = AppRun.home();
        AppRun.bridge((WebView) other.findViewById(R.id.sport_webview)).exitApp();
        assertTrue(other.isFinishing());
    }

    @Test
    public void heroAndSearchOpenTheCatalogAndClosingReturnsFocus() throws Exception {
        // The sport WebView starts on the home section of the bundled page.
        assertEquals("file:///android_asset/index.html#home", shadowOf(sport).getLastLoadedUrl());
        AppRun.bridge(sport).abrirHero("{\"series_id\":\"301\"}");
        // abrirHero posts its work to the main looper, so the queue is run before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The view the hero was opened from is kept in the static lastFocusedId, which is where
        // focus goes back on closing.
        assertEquals(R.id.sport_webview, HomeActivity.lastFocusedId);
        assertEquals(View.VISIBLE, catalog.getVisibility());
        assertEquals(View.GONE, sport.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ly_home).getVisibility());
        // Robolectric loads no page, so onPageFinished is called by hand; only then does the
        // pending abrirItem call run on the catalogue.
        shadowOf(catalog).getWebViewClient().onPageFinished(catalog, shadowOf(catalog).getLastLoadedUrl());
        // The hero JSON reaches the page as a quoted, escaped JavaScript string literal.
        assertEquals("abrirItem(\"{\\\"series_id\\\":\\\"301\\\"}\");", shadowOf(catalog).getLastEvaluatedJavascript());

        bridge.fecharStreaming();
        shadowOf(Looper.getMainLooper()).idle();
        // fecharStreaming hides the catalogue, shows ly_home again and asks the sport page to
        // restore its focus.
        assertEquals(View.GONE, catalog.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ly_home).getVisibility());
        assertTrue(shadowOf(sport).getLastEvaluatedJavascript().contains("restaurarFocoHome"));

        // A search from the home page opens the catalogue the same way and, once the page has
        // finished, calls buscar with the title.
        AppRun.bridge(sport).buscarTitulo("Viagem");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(catalog).getWebViewClient().onPageFinished(catalog, shadowOf(catalog).getLastLoadedUrl());
        assertEquals("buscar(\"Viagem\");", shadowOf(catalog).getLastEvaluatedJavascript());
    }

    @Test
    public void liveTileOpensTheCatalogAndDpadUpOnTheHeroGoesToIt() throws Exception {
        View live = home.findViewById(R.id.ly_live);
        live.performClick();
        assertEquals(R.id.ly_live, HomeActivity.lastFocusedId);
        // The live tile loads the catalogue page with no fragment, while the home page uses #home.
        assertEquals("file:///android_asset/index.html", shadowOf(catalog).getLastLoadedUrl());
        bridge.fecharStreaming();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing puts focus back on the tile recorded in lastFocusedId.
        assertTrue(live.isFocused());

        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        // With the hero not at the top of the page, D-pad up stays within the sport WebView, which
        // keeps focus.
        AppRun.bridge(sport).setHeroAtTop(false);
        // Robolectric's WebView provider never takes focus; the real one ends in View's own focus gain.
        Method gain = View.class.getDeclaredMethod("handleFocusGainInternal", int.class, Rect.class);
        gain.setAccessible(true);
        gain.invoke(sport, View.FOCUS_DOWN, null);
        home.dispatchKeyEvent(up);
        assertTrue(sport.isFocused());
        AppRun.bridge(sport).setHeroAtTop(true);
        // With the hero at the top, the activity consumes D-pad up and moves focus to the live
        // tile.
        assertTrue(home.dispatchKeyEvent(up));
        assertTrue(live.isFocused());
    }
}
