/*
 * Exercises login, the splash and the bridge queries end to end under Robolectric, against the
 * panel stub started by AppRun. Each test drives the real activities and reads the bridge's JS
 * callbacks back through AppRun.callback. It then compares the returned ids, joined by ids, with
 * the values expected from the stub's data.
 */
package com.fenvozo.livestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LoginActivity;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.helper.WebBridge;
import com.fenvozo.livestore.models.MovieModel;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login, splash and the catalogue it loads from the panel stub. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Joins the given key of each object in a JSON array with commas: [{"k":"1"},{"k":"2"}] with
     * key k gives 1,2, and an empty array gives an empty string.
     */
    static String ids(String json, String key) throws Exception {
        JSONArray list = new JSONArray(json);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.length(); i++) ids.append(i > 0 ? "," : "").append(list.getJSONObject(i).getString(key));
        return ids.toString();
    }

    /**
     * Fills the three fields and clicks the button, so the real onClick validation and saving run.
     */
    private static LoginActivity typeLogin(String server, String user, String pass) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_server)).setText(server);
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(pass);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void loginLoadsTheCatalogAndHomeListsTheVisibleCategories() throws Exception {
        // The hidden VOD ids are written as raw JSON before the splash runs, in the format
        // PreferenceHelper reads; category 11 is then left out of the VOD list.
        AppRun.context().getSharedPreferences("livestore", 0).edit().putString("invisible_vod", "[\"11\"]").apply();
        // Login starts the splash; the splash is then built from that intent and waited on until
        // it opens Home.
        Intent splash = AppRun.next(typeLogin(AppRun.server(), AppRun.USER, AppRun.PASS));
        assertEquals(MainActivity.class.getName(), splash.getComponent().getClassName());
        Intent home = AppRun.next(Robolectric.buildActivity(MainActivity.class, splash).setup().get());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        WebView view = Robolectric.buildActivity(HomeActivity.class, home).setup().get().findViewById(R.id.catalog_webview);
        WebBridge bridge = AppRun.bridge(view);
        bridge.getVodCategories();
        // Favourites and resume come first, then the loaded category left after hiding 11; live
        // and series get only the favourites entry in front.
        assertEquals("fav_id,resume_id,10", ids(AppRun.callback(view, "onVodCategoriesLoaded"), "category_id"));
        bridge.getLiveCategories();
        assertEquals("fav_id,1,2", ids(AppRun.callback(view, "onLiveCategoriesLoaded"), "category_id"));
        bridge.getSeriesCategories();
        assertEquals("fav_id,20,21", ids(AppRun.callback(view, "onSeriesCategoriesLoaded"), "category_id"));
    }

    @Test
    public void noAccountOrWrongPasswordLeadsToLogin() throws Exception {
        // With no username, the splash starts Login inside onCreate, so no waiting is needed.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedActivity().getComponent().getClassName());

        // A wrong password reaches the stub, the load fails, and the splash returns to Login with
        // load_failed.
        AppRun.saveAccount("wrong");
        Intent next = AppRun.next(Robolectric.setupActivity(MainActivity.class));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppRun.context().getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyFieldShowsAToastAndSavesNothing() throws Exception {
        // A password of one space is trimmed to empty, so the toast shows, no username is saved
        // and no activity starts.
        LoginActivity login = typeLogin(AppRun.server(), AppRun.USER, " ");
        assertEquals(AppRun.context().getString(R.string.fill_all), ShadowToast.getTextOfLatestToast());
        assertEquals("", new PreferenceHelper(login).getSharedPreferenceUsername());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void listsPerCategoryFavouritesResumeAndSearch() throws Exception {
        // AppRun.home saves the right account and goes through the splash, so Realm holds the
        // stub's catalogue here.
        WebView view = AppRun.home().findViewById(R.id.catalog_webview);
        WebBridge bridge = AppRun.bridge(view);
        // Each list call answers through its own callback, with the rows of that category in
        // stored order.
        bridge.getLiveChannels("1");
        assertEquals("101,102", ids(AppRun.callback(view, "onLiveChannelsLoaded"), "stream_id"));
        bridge.getVodList("10");
        assertEquals("201,202", ids(AppRun.callback(view, "onVodListLoaded"), "stream_id"));
        bridge.getSeriesList("21");
        assertEquals("302", ids(AppRun.callback(view, "onSeriesListLoaded"), "series_id"));

        // Marking 203 as a favourite makes it the only row of the favourites list.
        bridge.toggleFavMovieNative("203", true);
        bridge.getFavoriteMovies();
        assertEquals("203", ids(AppRun.callback(view, "onVodListLoaded"), "stream_id"));

        // resume_position is set straight in Realm, inside a transaction, which puts 202 in the
        // resume list without playing it.
        Realm realm = RealmController.with().realm;
        realm.beginTransaction();
        realm.where(MovieModel.class).equalTo("stream_id", "202").findFirst().setResume_position(42000);
        realm.commitTransaction();
        bridge.getResumeMoviesNative();
        assertEquals("202", ids(AppRun.callback(view, "onVodListLoaded"), "stream_id"));

        // The search is case-insensitive and covers both movies and series; the series icon is
        // read back under the stream_icon key.
        bridge.searchContent("VIAGEM");
        JSONObject found = new JSONObject(AppRun.callback(view, "onNativeSearchLoaded"));
        assertEquals("201,202", ids(found.getJSONArray("movies").toString(), "stream_id"));
        assertEquals("302", ids(found.getJSONArray("series").toString(), "series_id"));
        assertTrue(found.getJSONArray("series").getJSONObject(0).getString("stream_icon").endsWith("/img/302.png"));
    }
}
