/*
 * Decides at start-up whether there is an account and, if there is, fills the local catalogue
 * before moving on. onCreate reads the saved username from PreferenceHelper. When it is empty,
 * LoginActivity opens at once; otherwise a spinner shows and LoadRunnable runs on a new thread.
 * That thread calls loadCatalog, which checks the account against player_api.php, downloads six
 * lists, replaces the Realm rows and the LTVApp category lists, then hands the result to
 * WebBridge.PreloadRunnable. finishAfterPreload takes a success flag and opens HomeActivity, or
 * LoginActivity with a toast.
 */
package com.fenvozo.livestore;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LoginActivity;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.WebBridge;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.util.List;

import org.json.JSONObject;

/** Splash: sem conta vai ao login; com conta carrega o catálogo do servidor e abre a home */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceHelper prefs = new PreferenceHelper(this);
        // Only the username is checked here; the empty-string default, which is returned when
        // nothing was saved, counts as no account.
        if (prefs.getSharedPreferenceUsername().isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Returning here keeps the spinner and the load thread from starting once login has
            // been opened.
            return;
        }
        setContentView(new ProgressBar(this));
        // The network and Realm work runs off the main thread; the spinner stays until another
        // activity is started.
        new Thread(new LoadRunnable(this, prefs)).start();
    }

    /**
     * Both branches finish the splash, so it is left behind in either case; a failed load also
     * shows load_failed.
     */
    public void finishAfterPreload(boolean success) {
        if (!success) Toast.makeText(this, R.string.load_failed, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, success ? HomeActivity.class : LoginActivity.class));
        finish();
    }

    /** Baixa categorias, canais, filmes e séries; troca as listas salvas numa só transação */
    static boolean loadCatalog(PreferenceHelper prefs) {
        // Base request reused for every call: the server URL, then player_api.php with user and
        // password passed through WebBridge.encodeQueryValue. fetch appends &action=... to it.
        String api = prefs.getSharedPreferenceServerUrl()
                + "/player_api.php?username=" + WebBridge.encodeQueryValue(prefs.getSharedPreferenceUsername())
                + "&password=" + WebBridge.encodeQueryValue(prefs.getSharedPreferencePassword());
        try {
            JSONObject user = new JSONObject(WebBridge.httpGetStatic(api)).optJSONObject("user_info");
            // user_info must be present with auth equal to 1. optInt gives 0 when the key is
            // missing, so such a reply counts as a failed login and nothing is downloaded or
            // changed.
            if (user == null || user.optInt("auth") != 1) return false;
            // All six lists are fetched before Realm is touched, so an exception in any request
            // leaves the stored catalogue as it was.
            List<CategoryModel> live = fetch(api, "get_live_categories", CategoryModel.class);
            List<CategoryModel> vod = fetch(api, "get_vod_categories", CategoryModel.class);
            List<CategoryModel> series = fetch(api, "get_series_categories", CategoryModel.class);
            List<EPGChannel> channels = fetch(api, "get_live_streams", EPGChannel.class);
            List<MovieModel> movies = fetch(api, "get_vod_streams", MovieModel.class);
            List<SeriesModel> shows = fetch(api, "get_series", SeriesModel.class);

            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // Channels, movies and series are deleted and reinserted inside one transaction, so
            // the old rows are replaced by the new set in a single commit.
            realm.delete(EPGChannel.class);
            realm.delete(MovieModel.class);
            realm.delete(SeriesModel.class);
            realm.insert(channels);
            realm.insert(movies);
            realm.insert(shows);
            realm.commitTransaction();
            realm.close();
            // Categories are not stored in Realm; they live only in these static fields.
            LTVApp.live_categories = live;
            LTVApp.vod_categories = vod;
            LTVApp.series_categories = series;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Downloads one action and lets Gson build a List of the given class, for example
     * get_live_streams into List<EPGChannel>.
     */
    private static <T> List<T> fetch(String api, String action, Class<T> type) {
        String json = WebBridge.httpGetStatic(api + "&action=" + action);
        return new Gson().fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }

    /** Carrega o catálogo fora da UI thread, depois faz o preload do WebBridge */
    public static class LoadRunnable implements Runnable {

        private MainActivity activity;
        private PreferenceHelper prefs;

        public LoadRunnable(MainActivity activity, PreferenceHelper prefs) {
            this.activity = activity;
            this.prefs = prefs;
        }

        @Override
        public void run() {
            boolean success = loadCatalog(prefs);
            // run is called directly, so PreloadRunnable works on this same background thread with
            // the load result.
            new WebBridge.PreloadRunnable(activity, success).run();
        }
    }
}
