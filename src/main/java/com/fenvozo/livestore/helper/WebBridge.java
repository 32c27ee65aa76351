/*
 * Connects JavaScript running in a WebView to native catalog, favorite, playback and account
 * features, and builds static caches while the splash screen is showing. JavaScript calls the
 * annotated methods. Data methods read Realm, serialize the result with Gson and reply by calling
 * a named global JS function through evalJs on the UI thread; the *Sync getters, getCachedImage
 * and lookupLocal instead return strings directly. PreloadRunnable runs preloadCatalogIndex on a
 * background thread. That method builds the title indexes and recent lists first, then the hero
 * slides, which match against those indexes, then the image downloads, which read both results, so
 * this order must be kept. Series playback depends on lastSeriesJson, which a previous
 * getSeriesInfo call stores.
 */
package com.fenvozo.livestore.helper;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvozo.livestore.MainActivity;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LoginActivity;
import com.fenvozo.livestore.activities.MoviePlayerActivity;
import com.fenvozo.livestore.activities.SeriesPlayerActivity;
import com.fenvozo.livestore.activities.mobile.MovieMobilePlayer;
import com.fenvozo.livestore.activities.mobile.SeriesMobilePlayer;
import com.fenvozo.livestore.apps.Constants;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.EpisodeModel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.google.gson.Gson;
import com.primetv.ibo.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ponte Java <-> WebView. O JavaScript chama métodos com @JavascriptInterface.
 * Quando há resposta assíncrona (ex.: getLiveCategories), chamamos o callback
 * JavaScript via evaluateJavascript() na UI thread.
 */
public class WebBridge {

    /** Cache de imagens em base64 preparado em background durante o splash */
    public static java.util.concurrent.ConcurrentHashMap<String, String> imageCache;

    /**
     * Baixa uma imagem e armazena em cache como base64.
     * Chamado em thread background do ExecutorService do preloadImages.
     */
    public static void downloadImageToCache(String url) {
        // A null or non-http URL returns before any network access. The prefix test also accepts
        // https, so only absolute web addresses are fetched.
        if (url == null || !url.startsWith("http")) return;
        try {
            java.net.URL imgUrl = new java.net.URL(url);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) imgUrl.openConnection();
            // Short 2.5 s timeouts keep each pool worker brief, because preloadImages waits at
            // most 3 s for the whole pool.
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // try-with-resources closes the stream. The loop copies 4096-byte chunks until read
            // returns -1.
            try (java.io.InputStream is = conn.getInputStream()) {
                while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
            }
            byte[] data = bos.toByteArray();
            // An empty body is not cached, so getCachedImage returns "" for that URL.
            if (data.length > 0) {
                String b64 = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
                // The prefix always declares image/jpeg, and the response's own content type is
                // not read. JS can use the resulting data URI directly as an image source.
                String dataUri = "data:image/jpeg;base64," + b64;
                // The map is keyed by the exact URL that was requested, including any rewritten
                // TMDB size segment.
                if (imageCache != null) imageCache.put(url, dataUri);
            }
        } catch (Exception ignored) {}
    }

    /** Logo do conteúdo em reprodução — definido pelo JS via setPlayerLogo e usado por tocarFilmeNativo */
    public static String currentLogoUrl = null;

    /** Posição do hero informada pelo JS via setHeroAtTop */
    public static boolean heroAtTop;

    /**
     * The activity supplies preferences, starts player and login screens, and provides the UI
     * thread for callbacks.
     */
    private AppCompatActivity activity;
    /**
     * This is the WebView that receives callback scripts and can be hidden by the close command.
     */
    WebView webView;

    public WebBridge(AppCompatActivity activity, WebView webView) {
        this.activity = activity;  // Envia o contexto da Activity e do WebView para o construtor
        this.webView  = webView;
    }

    /** Executa no WebView a função global do JS: functionName(escapedArg) */
    private void callJsCallback(String fnName, String jsonLiteral) {
        // JSONObject.quote turns the JSON text into an escaped JS string literal, so the callback
        // receives a string that JS must parse. For example, toJson of ["a"] becomes
        // onX("[\"a\"]");.
        evalJs(fnName + "(" + JSONObject.quote(jsonLiteral) + ");");
    }

    private void evalJs(String js) {
        // Bridge methods run on a WebView-owned background thread, while WebView and view calls
        // must run on the UI thread, so all script work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This exact string acts as a command rather than a script, so a script with that
                // text is never run.
                if ("__CLOSE_WEBVIEW__".equals(js)) {
                    if (webView != null) {
                        // Loading about:blank replaces the current page so its playback stops
                        // before the view is hidden.
                        webView.loadUrl("about:blank");
                        webView.setVisibility(android.view.View.GONE);
                        webView.clearFocus();
                        // Mostra o sport_webview e a home novamente
                        android.view.View rootView = webView.getRootView();
                        if (rootView != null) {
                            WebView sportWv = rootView.findViewById(R.id.sport_webview);
                            if (sportWv != null) {
                                sportWv.setVisibility(android.view.View.VISIBLE);
                            }
                            android.view.View lyHome = rootView.findViewById(com.fenvozo.livestore.R.id.ly_home);
                            if (lyHome != null) {
                                lyHome.setVisibility(android.view.View.VISIBLE);
                            }
                            // HomeActivity.lastFocusedId chooses which home view gets focus back.
                            // A value of 0 or less falls back to ly_live.
                            int targetId = HomeActivity.lastFocusedId;
                            if (targetId <= 0) targetId = com.fenvozo.livestore.R.id.ly_live;
                            android.view.View targetView = rootView.findViewById(targetId);
                            if (targetView != null) {
                                targetView.requestFocus();
                                // When focus returns to the sport WebView, its page's
                                // restaurarFocoHome is also called if it exists, so focus inside
                                // that page is restored too.
                                if (targetId == R.id.sport_webview && sportWv != null) {
                                    sportWv.evaluateJavascript("if(window.restaurarFocoHome)window.restaurarFocoHome();", null);
                                }
                            }
                        }
                    }
                } else {
                    // Any other string runs as a script in this bridge's WebView, and its result
                    // is discarded.
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    /**
     * Returns the answer synchronously to JS as a boolean, with no callback involved.
     */
    @JavascriptInterface
    public boolean isTv() { // Modulo de identificação do aplicativo no dispositivo (Se é TV ou não)
        return GetSharedInfo.isTVDevice(activity);
    } // Verifica se o aparelho é uma Android TV

    @JavascriptInterface
    public String getAccountConfigJson() { // Método que devolve os dados do usuário específico em formato JSON
        // The stored server, username and password are read on every call and returned
        // synchronously as one JSON object string.
        PreferenceHelper prefs = new PreferenceHelper(activity);
        Map<String, Object> m = new HashMap<>();
        m.put("server", prefs.getSharedPreferenceServerUrl());
        m.put("username", prefs.getSharedPreferenceUsername());
        m.put("password", prefs.getSharedPreferencePassword());
        return toJson(m);
    }

    @JavascriptInterface
    public void logout() { // Método que funciona para derrubar a conta do usuário e desconectá-lo
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing Back on the login
        // screen cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @JavascriptInterface
    public void exitApp() { // Fecha o aplicativo
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity.
        activity.finishAffinity();
    }

    @JavascriptInterface
    public void getLiveCategories() { // Método que carrega as categorias de canais ao vivo disponíveis
        // The hidden-category preference is passed in first, and LTVApp.live_categories_filter is
        // serialized afterwards. The callback gets whatever that static list holds at that moment,
        // or "[]" if it is null.
        Constants.getLiveGroupModels(new PreferenceHelper(activity).getSharedPreferenceInvisibleLiveCategories(), activity);
        callJsCallback("onLiveCategoriesLoaded", toJson(LTVApp.live_categories_filter));
    }


    @JavascriptInterface
    public void getLiveChannels(String categoryId) {
        // The CategoryModel is built from the id alone with an empty name. The special ids
        // "fav_id" and "resume_id" reach the lookup through this same path via the wrappers below.
        CategoryModel category = new CategoryModel(categoryId, "");
        RealmController controller = RealmController.with();
        RealmResults<EPGChannel> channels = controller.getLiveChannelsByCategory(category, "", false, 0);
        // copyFromRealm detaches the results into plain objects before Gson walks them.
        callJsCallback("onLiveChannelsLoaded", toJson(controller.realm.copyFromRealm(channels)));
    }

    @JavascriptInterface
    public void getSeriesCategories() { // Método que permite carregar as categorias de séries disponíveis
        // Works the same way as getLiveCategories, but uses the series preference and
        // LTVApp.series_categories_filter.
        Constants.getSeriesGroupModels(new PreferenceHelper(activity).getSharedPreferenceInvisibleSeriesCategories(), activity);
        callJsCallback("onSeriesCategoriesLoaded", toJson(LTVApp.series_categories_filter));
    }

    @JavascriptInterface
    public void getSeriesList(String categoryId) { // Método que carrega do banco local as séries de determinada categoria
        CategoryModel category = new CategoryModel(categoryId, "");
        RealmController controller = RealmController.with();
        RealmResults<SeriesModel> series = controller.getSeriesModelsByCategory(category, "", false, 0);
        // The results are detached with copyFromRealm before serialization, the same as for live
        // channels.
        callJsCallback("onSeriesListLoaded", toJson(controller.realm.copyFromRealm(series)));
    }

    @JavascriptInterface
    public void getVodCategories() { // Método que permite carregar as categorias de filmes OnDemand disponíveis
        // Works the same way as getLiveCategories, but uses the VOD preference and
        // LTVApp.vod_categories_filter.
        Constants.getVodGroupModels(new PreferenceHelper(activity).getSharedPreferenceInvisibleVodCategories(), activity);
        callJsCallback("onVodCategoriesLoaded", toJson(LTVApp.vod_categories_filter));
    }

    @JavascriptInterface
    public void getVodList(String categoryId) { // Método que puxa a lista de filmes OnDemand da categoria
        CategoryModel category = new CategoryModel(categoryId, "");
        RealmController controller = RealmController.with();
        RealmResults<MovieModel> movies = controller.getMovieModelsByCategory(category, "", false, 0);
        // Resume and favorite movie lists also end up here, so they all reply through
        // onVodListLoaded.
        callJsCallback("onVodListLoaded", toJson(controller.realm.copyFromRealm(movies)));
    }

    @JavascriptInterface
    public void getResumeMoviesNative() { getVodList("resume_id"); } // Método utilizado para carregar os filmes que o usuário estiver assistindo na página principal

    @JavascriptInterface
    public void getFavoriteMovies() { getVodList("fav_id"); } // Modulo com os filmes favoritos cadastrados no usuário

    @JavascriptInterface
    public void getFavoriteSeries() { getSeriesList("fav_id"); } // Módulo com as séries favoritas cadastradas no usuário

    @JavascriptInterface
    public void getFavoriteChannels() { getLiveChannels("fav_id"); } // Módulo com os canais favoritos cadastrados no usuário


    @JavascriptInterface
    public void searchContent(String query) { // Sistema em que se pesquisa alguma coisa em filmes e em séries disponíveis
        RealmController controller = RealmController.with();
        RealmResults<MovieModel> moviesResult = controller.getMoviesByKey(query, false);
        RealmResults<SeriesModel> seriesResult = controller.getSeriesByKey(query);
        List<MovieModel> movies = controller.realm.copyFromRealm(moviesResult);
        List<SeriesModel> series = controller.realm.copyFromRealm(seriesResult);
        // The reply always has the shape {"movies":[...],"series":[...]}, and either array may be
        // empty.
        Map<String, List<?>> combined = new HashMap<>();
        combined.put("movies", movies);
        combined.put("series", series);
        callJsCallback("onNativeSearchLoaded", toJson(combined));
    }

    @JavascriptInterface
    public void getRecentMovies() { // Módulo que carrega do banco local os filmes com id e capa válidos
        // Every movie is copied out of Realm first. The instance is then closed, and the detached
        // copies stay usable.
        Realm realm = RealmController.with().realm;
        List<MovieModel> movies = realm.copyFromRealm(realm.where(MovieModel.class).findAll());
        realm.close();

        List<MovieModel> valid = new ArrayList<>();
        // A movie is kept only if its trimmed id is non-empty and not "0" and its icon is not
        // blank. For example, an id of " 0 " is skipped.
        for (MovieModel m : movies) {
            String id = m.getStream_id();
            if (id == null) continue;
            String trimmed = id.trim();
            if (trimmed.isEmpty()) continue;
            if ("0".equals(trimmed)) continue;
            String icon = m.getStream_icon();
            if (icon == null || icon.trim().isEmpty()) continue;
            valid.add(m);
        }
        // Unlike preloadMovies, this list is neither sorted by date nor capped, so it returns
        // every valid movie in Realm order.
        callJsCallback("onRecentMoviesLoaded", toJson(valid));
    }

    @JavascriptInterface
    public void getRecentSeries() { // Método que carrega do banco local as séries com id e capa válidos
        Realm realm = RealmController.with().realm;
        // Works the same way as getRecentMovies, but checks series_id and the series stream_icon.
        List<SeriesModel> series = realm.copyFromRealm(realm.where(SeriesModel.class).findAll());
        realm.close();

        List<SeriesModel> valid = new ArrayList<>();
        for (SeriesModel s : series) {
            String id = s.getSeries_id();
            if (id == null) continue;
            String trimmed = id.trim();
            if (trimmed.isEmpty()) continue;
            if ("0".equals(trimmed)) continue;
            String cover = s.getStream_icon();
            if (cover == null || cover.trim().isEmpty()) continue;
            valid.add(s);
        }
        callJsCallback("onRecentSeriesLoaded", toJson(valid));
    }

    @JavascriptInterface
    public String getRecentMoviesSync() { return recentMoviesJson != null ? recentMoviesJson : "[]"; }


    @JavascriptInterface
    public String getRecentSeriesSync() { return recentSeriesJson != null ? recentSeriesJson : "[]"; }


    @JavascriptInterface
    public String getCachedImage(String url) { // Devolve a imagem em base64 do cache ou "" se não houver
        // The result is never null: a null URL, a missing cache or a cache miss all give "", so JS
        // can simply test for an empty string.
        if (url == null) return "";
        // The static field is read once into a local, so the null check and the lookup use the
        // same map even if preloadImages replaces it in between.
        ConcurrentHashMap<String, String> cache = imageCache;
        if (cache == null) return "";
        String dataUri = cache.get(url);
        return dataUri != null ? dataUri : "";
    }

    @JavascriptInterface
    public String getStreamUrl(String streamId) { // Módulo que pega a URL streaming dos canais ao vivo individuais
        PreferenceHelper prefs = new PreferenceHelper(activity);
        // Live URLs always use the "ts" container, whatever the channel is.
        return GetSharedInfo.getLiveChannelUrl(
                prefs.getSharedPreferenceServerUrl(),
                prefs.getSharedPreferenceUsername(),
                prefs.getSharedPreferencePassword(),
                streamId, "ts");
    } // Método que devolve a URL streaming do canal ao vivo pretendido

    @JavascriptInterface
    public String getVodStreamUrl(String streamId, String extension) { // Módulo capaz de pegar a URL streaming dos filmes OnDemand específicos
        PreferenceHelper prefs = new PreferenceHelper(activity);
        // Movie URLs use the extension supplied by JS, unlike live URLs.
        return GetSharedInfo.getMovieUrl(
                prefs.getSharedPreferenceServerUrl(),
                prefs.getSharedPreferenceUsername(),
                prefs.getSharedPreferencePassword(),
                streamId, extension);
    }

    @JavascriptInterface
    public void getEpg(String streamId) { // Modulo que busca o EPG dos canais ao vivo através da API do servidor
        PreferenceHelper prefs = new PreferenceHelper(activity);
        // The stored server URL is used unchanged, with /player_api.php appended. Username,
        // password and stream id are percent-encoded so that characters such as & or spaces cannot
        // split the query. limit=6 requests at most six entries.
        String url = prefs.getSharedPreferenceServerUrl()
                + "/player_api.php?username=" + encodeQueryValue(prefs.getSharedPreferenceUsername())
                + "&password=" + encodeQueryValue(prefs.getSharedPreferencePassword())
                + "&action=get_short_epg&limit=6&stream_id=" + encodeQueryValue(streamId);
        // The HTTP request runs synchronously on the calling bridge thread, and on any failure the
        // callback receives "{}".
        callJsCallback("onEpgLoaded", httpGetString(url));
    }

    @JavascriptInterface
    public void getSeriesInfo(String seriesId) { // Módulo que busca as informações e metadados de séries específicas no servidor
        // A separate thread keeps the bridge thread free during the request, and the answer
        // arrives later through onSeriesInfoLoaded.
        new Thread(new SeriesInfoRunnable(this, seriesId)).start();
    }

    /**
     * This is public so that SeriesInfoRunnable can call it from its own thread.
     */
    public void fetchSeriesInfoAsync(String seriesId) { // Método que baixa as informações da série e as envia ao JS
        PreferenceHelper prefs = new PreferenceHelper(activity);
        String url = prefs.getSharedPreferenceServerUrl()
                + "/player_api.php?username=" + encodeQueryValue(prefs.getSharedPreferenceUsername())
                + "&password=" + encodeQueryValue(prefs.getSharedPreferencePassword())
                + "&action=get_series_info&series_id=" + encodeQueryValue(seriesId);
        String json = httpGetString(url);
        // The JSON is stored before JS is notified, so any episode play triggered by that callback
        // finds this same data in saveSeasonEpisodes. A failed request stores "{}", which leads to
        // the single-episode fallback.
        lastSeriesJson = json;
        callJsCallback("onSeriesInfoLoaded", json);
    }

    // Ultima informacao de séries
    private String lastSeriesJson = null;

    @JavascriptInterface
    public void fecharStreaming() { // Módulo que fecha a reprodução atual (Utilizado para fechar o WebView e retornar para a página anterior do aparelho)
        // Sends the sentinel string that evalJs treats as a request to hide this WebView and
        // restore the home views.
        evalJs("__CLOSE_WEBVIEW__");
    }

    @JavascriptInterface
    public void tocarVideoNativo(String streamId, String name, boolean ignoredIsLive,
                                  String episodeId, String extension,
                                  long ignoredResumeMs, String logoUrl,
                                  String type, String seriesName,
                                  String ignoredDescription, int season,
                                  int ignoredSeasonPos, String ignoredExtra,
                                  boolean ignoredHasTmdb) {
        // A non-empty type selects the series path, which uses episodeId. Otherwise the movie path
        // uses streamId.
        if (type != null && !type.isEmpty()) {
            EpisodeModel ep = new EpisodeModel();
            ep.setId(episodeId);
            ep.setTitle(name);
            ep.setContainer_extension(extension);
            ep.setSeason(season);
            // The returned position is the episode's index in the flattened list that
            // saveSeasonEpisodes stores.
            int position = saveSeasonEpisodes(episodeId, season, ep);
            Intent intent;
            if (GetSharedInfo.isTVDevice(activity)) {
                intent = new Intent(activity, SeriesPlayerActivity.class);
            } else {
                intent = new Intent(activity, SeriesMobilePlayer.class);
            }
            // season_pos is always 0 and season_name is fixed, because position already counts
            // across every season in the stored list.
            intent.putExtra("season_pos", 0);
            intent.putExtra("position", position);
            intent.putExtra("series_name", seriesName);
            intent.putExtra("season_name", "Temporada");
            intent.putExtra("tmdb_id", "");
            // logo_url is added only when JS supplies one, so the player sees the extra as missing
            // rather than null.
            if (logoUrl != null) intent.putExtra("logo_url", logoUrl);
            activity.startActivity(intent);
        } else {
            Intent intent;
            if (GetSharedInfo.isTVDevice(activity)) {
                intent = new Intent(activity, MoviePlayerActivity.class);
            } else {
                intent = new Intent(activity, MovieMobilePlayer.class);
            }
            intent.putExtra("name", name);
            intent.putExtra("stream_id", streamId);
            intent.putExtra("extension", extension);
            intent.putExtra("description", "");
            intent.putExtra("category_name", "");
            intent.putExtra("tmdb_id", "");
            if (logoUrl != null) intent.putExtra("logo_url", logoUrl);
            activity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void tocarFilmeNativo(String streamId, String name, String extension) {
        Intent intent;
        if (GetSharedInfo.isTVDevice(activity)) {
            intent = new Intent(activity, MoviePlayerActivity.class);
        } else {
            intent = new Intent(activity, MovieMobilePlayer.class);
        }
        intent.putExtra("name", name);
        intent.putExtra("stream_id", streamId);
        intent.putExtra("extension", extension);
        intent.putExtra("description", "");
        intent.putExtra("category_name", "");
        intent.putExtra("tmdb_id", "");
        if (currentLogoUrl != null) {
            intent.putExtra("logo_url", currentLogoUrl);
        }
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void tocarSerieNativa(String episodeId, String title, String containerExtension, String seriesName, int season) {
        EpisodeModel ep = new EpisodeModel();
        ep.setId(episodeId);
        ep.setTitle(title);
        ep.setContainer_extension(containerExtension);
        ep.setSeason(season);
        int position = saveSeasonEpisodes(episodeId, season, ep);
        Intent intent;
        if (GetSharedInfo.isTVDevice(activity)) {
            intent = new Intent(activity, SeriesPlayerActivity.class);
        } else {
            intent = new Intent(activity, SeriesMobilePlayer.class);
        }
        intent.putExtra("season_pos", 0);
        intent.putExtra("position", position);
        intent.putExtra("series_name", seriesName);
        intent.putExtra("season_name", "Temporada");
        intent.putExtra("tmdb_id", "");
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public boolean addFavorite(String item) {
        try {
            // The item must be a JSON object with "id", "titulo" and "tipo" keys. A missing "tipo"
            // defaults to "movie".
            JSONObject json = new JSONObject(item);
            String id    = json.optString("id", "");
            String name  = json.optString("titulo", "");
            String type  = json.optString("tipo", "movie");
            // This toggles the favorite: the new state is the opposite of the current one, looked
            // up by id or, when the id is empty, by name.
            boolean newFav = !isFavorite(!id.isEmpty() ? id : name, type);
            Realm realm = RealmController.with().realm;
            realm.beginTransaction();
            // "series" maps to SeriesModel, "movie" to MovieModel, and any other type to
            // EPGChannel. The first record whose id or name matches is updated.
            if ("series".equals(type)) {
                SeriesModel m = realm.where(SeriesModel.class).equalTo("series_id", id).or().equalTo("name", name).findFirst();
                if (m != null) m.setIs_favorite(newFav);
            } else if ("movie".equals(type)) {
                MovieModel m = realm.where(MovieModel.class).equalTo("stream_id", id).or().equalTo("name", name).findFirst();
                if (m != null) m.setIs_favorite(newFav);
            } else {
                EPGChannel m = realm.where(EPGChannel.class).equalTo("stream_id", id).or().equalTo("name", name).findFirst();
                if (m != null) m.setIs_favorite(newFav);
            }
            // If no record matched, the transaction commits without changes, but the toggled value
            // is still returned to JS.
            realm.commitTransaction();
            realm.close();
            return newFav;
        } catch (Throwable e) { throw sneakyThrow(e); }
    }

    @JavascriptInterface // favorito direto sem passar pelo addFavorite
    public void toggleFavMovieNative(String streamId, boolean fav) {
        // Sets the given state directly instead of toggling it, and passes no completion callback.
        RealmController.with().addToFavMovie(streamId, fav, null);
    }

    @JavascriptInterface
    public void toggleFavSeriesNative(String seriesId, boolean fav) {
        // Sets the series favorite state directly; the null argument means no callback.
        RealmController.with().addToFavSeries(seriesId, fav, null);
    }

    @JavascriptInterface
    public void toggleFavChannelNative(String channelId, boolean fav) {
        // Sets the channel favorite state directly; the null argument means no callback.
        RealmController.with().addToFavChannels(channelId, fav, null);
    }

    @JavascriptInterface
    public boolean isFavorite(String idOrName, String type) { // Modulo que verifica se o canal, filme ou série está marcado como favorito
        // A null or empty key returns false without opening Realm.
        if (idOrName == null || idOrName.isEmpty()) return false;
        Realm realm = RealmController.with().realm;
        boolean fav = false;
        // Routing follows the same rule as addFavorite, so any type other than "series" or "movie"
        // is looked up among channels.
        if ("series".equals(type)) {
            SeriesModel m = realm.where(SeriesModel.class).equalTo("series_id", idOrName)
                    .or().equalTo("name", idOrName).findFirst();
            if (m != null) fav = m.isIs_favorite();
        } else if ("movie".equals(type)) {
            MovieModel m = realm.where(MovieModel.class).equalTo("stream_id", idOrName)
                    .or().equalTo("name", idOrName).findFirst();
            if (m != null) fav = m.isIs_favorite();
        } else {
            EPGChannel m = realm.where(EPGChannel.class).equalTo("stream_id", idOrName)
                    .or().equalTo("name", idOrName).findFirst();
            // The channel getter is named is_favorite(), unlike isIs_favorite() on the other two
            // models.
            if (m != null) fav = m.is_favorite();
        }
        realm.close();
        return fav;
    }

    @JavascriptInterface
    public void abrirHero(String json) {
        ((HomeActivity) activity).abrirHero(json);
    }

    @JavascriptInterface
    public void buscarTitulo(String title) {
        ((HomeActivity) activity).buscarTitulo(title);
    }

    @JavascriptInterface
    public void setHeroAtTop(boolean atTop) {
        // The flag is static, so it outlives this bridge instance; this class only writes it.
        heroAtTop = atTop;
    }

    @JavascriptInterface
    public void setPlayerLogo(String logoUrl) {
        // The value is read by tocarFilmeNativo and persists until JS sets it again.
        currentLogoUrl = logoUrl;
    }

    /**
     * Salva os episódios da série no SharedPreferences (padrão do app nativo).
     * Retorna o índice do episódio atual na lista.
     */
    private int saveSeasonEpisodes(String episodeId, int season, EpisodeModel fallbackEp) {
        // The position stays 0 when the requested episode id is not found.
        int position = 0;
        List<EpisodeModel> list = new ArrayList<>();
        try {
            if (lastSeriesJson != null) {
                // The expected shape is
                // {"episodes":{"1":[{"id":...,"title":...,"container_extension":...}],"2":[...]}}.
                JSONObject root = new JSONObject(lastSeriesJson);
                JSONObject episodes = root.optJSONObject("episodes");
                if (episodes != null) {
                    // Temporadas em ordem numérica
                    TreeMap<Integer, JSONArray> eps = new TreeMap<>();
                    java.util.Iterator<String> keys = episodes.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            // A non-numeric season key throws NumberFormatException and that
                            // season is skipped.
                            Integer num = Integer.valueOf(key);
                            JSONArray arr = episodes.optJSONArray(key);
                            if (arr != null) eps.put(num, arr);
                        } catch (Exception ignored) {}
                    }
                    for (Map.Entry<Integer, JSONArray> e : eps.entrySet()) {
                        int seasonNumber = e.getKey();
                        JSONArray arr = e.getValue();
                        // All seasons are flattened into one list. If season 1 has 8 episodes and
                        // the match is the 3rd episode of season 2, the position becomes 10.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject ep = arr.optJSONObject(i);
                            if (ep == null) continue;
                            EpisodeModel model = new EpisodeModel();
                            String epId = ep.optString("id", "");
                            model.setId(epId);
                            model.setTitle(ep.optString("title", ""));
                            // A missing extension defaults to "mp4", and a missing title or id
                            // defaults to "".
                            model.setContainer_extension(ep.optString("container_extension", "mp4"));
                            model.setSeason(seasonNumber);
                            list.add(model);
                            if (epId.equals(episodeId)) {
                                // If an id appears more than once, the last occurrence decides the
                                // position.
                                position = list.size() - 1;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // When nothing was parsed, for example because lastSeriesJson is null or "{}", the single
        // episode built from the caller's arguments is stored at position 0.
        if (list.isEmpty()) {
            list.add(fallbackEp);
            position = 0;
        }
        // The stored episode list is overwritten every time a series episode is played.
        new PreferenceHelper(activity).setSharedPreferenceEpisodeModels(list);
        return position;
    }

    // ─── HTTP helper ────────────

    public static String encodeQueryValue(String value) {
        try {
            // String.valueOf turns null into the text "null", which is encoded as is. UTF-8 is
            // always supported on Java, so the "" branch is not reached in practice.
            return java.net.URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    private String httpGetString(String urlStr) {
        try {
            java.net.URL url = new java.net.URL(urlStr);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            // Bridge requests use 8 s timeouts, longer than the 6 s used during preload.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            try (InputStream is = conn.getInputStream()) {
                // The \A delimiter makes the Scanner return the whole body as one token, and an
                // empty body yields "{}".
                java.util.Scanner s = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
                return s.hasNext() ? s.next() : "{}";
            }
        } catch (Exception e) { return "{}"; }
    }

    // ─── PRELOAD: índice de filmes locais para rota instantânea ─────────────

    private static HashMap<String, String> movieIndex  = null;
    /**
     * Each index maps a normalized title to the compact JSON of the best-scoring local entry.
     * movieIndex and seriesIndex stay null until the preload assigns them.
     */
    private static HashMap<String, String> seriesIndex = null;
    /**
     * This holds a JSON array of up to six TMDB trending items enriched with local fields; here
     * only preloadImages reads it.
     */
    private static String preloadedHeroJson = null;

    /**
     * These are JSON arrays of at most 80 entries with posters, newest first, served by the *Sync
     * getters.
     */
    private static String recentMoviesJson = null;
    private static String recentSeriesJson = null;

    /**
     * This call blocks, covering Realm reads, up to three TMDB requests and up to 3 s of image
     * waiting. PreloadRunnable runs it off the UI thread, and lookupLocal may also run it on a
     * bridge thread.
     */
    public static void preloadCatalogIndex() {
        try {
            // A Realm instance opened on the calling thread serves both passes and is then closed.
            Realm realm = Realm.getDefaultInstance();
            preloadMovies(realm);
            preloadSeries(realm);
            realm.close();
        } catch (Exception ignored) {}
        preloadHeroFromTmdb();
        // Pré-carrega imagens (backgrounds + posters)
        preloadImages();
    }

    /**
     * Busca até 6 hero slides do TMDB e cruza com o catálogo local por título.
     * Resultado: JSON de array com títulos locais já enriquecidos com TMDB metadata.
     */
    private static void preloadHeroFromTmdb() {
        org.json.JSONArray out = new org.json.JSONArray();
        // seenIds prevents a title that appears on several trending pages from producing duplicate
        // slides.
        java.util.HashSet<Integer> seenIds = new java.util.HashSet<>();
        final String TMDB = "https://api.themoviedb.org/3";
        // The key is sent as the api_key query parameter on each trending request.
        final String KEY  = "YOUR_TMDB_API_KEY";

        // At most three pages are read, and reading stops as soon as six slides have been
        // collected.
        for (int page = 1; page <= 3 && out.length() < 6; page++) {
            try {
                String baseUrl = TMDB + "/trending/all/week?api_key=" + KEY + "&language=pt-BR&page=" + page;
                String resp = httpGetStatic(baseUrl);
                org.json.JSONObject j = new org.json.JSONObject(resp);
                org.json.JSONArray results = j.optJSONArray("results");
                // A failed request returns "{}", which has no "results" array, so that page is
                // skipped.
                if (results == null) continue;
                for (int i = 0; i < results.length() && out.length() < 6; i++) {
                    org.json.JSONObject tm = results.optJSONObject(i);
                    if (tm == null) continue;
                    String backdrop = tm.optString("backdrop_path", "");
                    // Items without a backdrop are skipped, because a slide needs a background
                    // image.
                    if (backdrop.isEmpty()) continue;
                    int tmdbId = tm.optInt("id");
                    if (seenIds.contains(tmdbId)) continue;
                    seenIds.add(tmdbId);

                    // A media_type of "tv" is matched against seriesIndex using name and
                    // original_name; anything else is matched against movieIndex using title and
                    // original_title.
                    boolean isTv = "tv".equals(tm.optString("media_type", "movie"));
                    String titleKey = isTv ? "name" : "title";
                    String origKey  = isTv ? "original_name" : "original_title";
                    HashMap<String, String> idx = isTv ? seriesIndex : movieIndex;
                    if (idx == null) continue;

                    String title = tm.optString(titleKey, "");
                    // The localized title is tried first and the original title second, both
                    // normalized the same way as the index keys.
                    String match = idx.get(normalizeTitle(title));
                    if (match == null) match = idx.get(normalizeTitle(tm.optString(origKey, "")));
                    if (match == null) continue; // sem local → descarta silenciosamente

                    // The local id, name, extension and poster are added under underscore-prefixed
                    // keys so they never overwrite TMDB fields.
                    org.json.JSONObject local = new org.json.JSONObject(match);
                    tm.put("_localId", local.optString("id", ""));
                    tm.put("_localName", local.optString("name", title));
                    tm.put("_localExt", local.optString("ext", "mp4"));
                    tm.put("_localPoster", local.optString("poster", ""));
                    out.put(tm);
                }
            } catch (Exception ignored) {}
        }
        // This is always assigned, and becomes "[]" when nothing matched or every request failed.
        preloadedHeroJson = out.toString();
    }

    /**
     * Cache de imagens em base64: { url → dataUri }
     * Preparado em background paralelo durante o splash.
     * O JS lê via getCachedImage(url).
     */
    private static void preloadImages() {
        // A new map replaces any earlier cache, so entries from a previous preload are dropped.
        imageCache = new java.util.concurrent.ConcurrentHashMap<>();
        // Pool de 6 threads para downloads paralelos
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(6);

        // 1. Hero background — maior prioridade
        try {
            if (preloadedHeroJson != null) {
                org.json.JSONArray hero = new org.json.JSONArray(preloadedHeroJson);
                if (hero.length() > 0) {
                    org.json.JSONObject first = hero.optJSONObject(0);
                    if (first != null) {
                        String backdrop = first.optString("backdrop_path", "");
                        if (!backdrop.isEmpty()) {
                            // Only the first slide's backdrop is fetched, at w780 size.
                            pool.submit(new ImgTask("https://image.tmdb.org/t/p/w780" + backdrop));
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // 2. Posters dos filmes recentes (primeiros 8)
        try {
            if (recentMoviesJson != null) {
                org.json.JSONArray arr = new org.json.JSONArray(recentMoviesJson);
                // At most 8 posters are taken from each recent list, so at most 17 downloads are
                // queued in total.
                for (int i = 0; i < arr.length() && i < 8; i++) {
                    org.json.JSONObject m = arr.optJSONObject(i);
                    if (m == null) continue;
                    String icon = m.optString("stream_icon", "");
                    // For image.tmdb.org icons the size segment is rewritten, so
                    // .../t/p/original/x.jpg becomes .../t/p/w342/x.jpg. The cache key is the
                    // rewritten URL, so a lookup must use that same w342 form.
                    if (!icon.startsWith("http")) continue;
                    // Força o tamanho w342 do TMDB
                    pool.submit(new ImgTask(icon.contains("image.tmdb.org")
                            ? icon.replaceAll("/t/p/[^/]+/", "/t/p/w342/")
                            : icon));
                }
            }
        } catch (Exception ignored) {}

        // 3. Posters das séries recentes (primeiras 8)
        try {
            if (recentSeriesJson != null) {
                org.json.JSONArray arr = new org.json.JSONArray(recentSeriesJson);
                for (int i = 0; i < arr.length() && i < 8; i++) {
                    org.json.JSONObject s = arr.optJSONObject(i);
                    if (s == null) continue;
                    String icon = s.optString("stream_icon", "");
                    if (!icon.startsWith("http")) continue;
                    // Series posters get the same w342 rewrite and key rule as movie posters.
                    pool.submit(new ImgTask(icon.contains("image.tmdb.org")
                            ? icon.replaceAll("/t/p/[^/]+/", "/t/p/w342/")
                            : icon));
                }
            }
        } catch (Exception ignored) {}

        // shutdown lets queued tasks finish. awaitTermination returns after at most 3 s, and any
        // unfinished downloads keep running and can fill the cache later.
        pool.shutdown();
        try { pool.awaitTermination(3, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception ignored) {}
    }

    /** Runnable interna para download de imagem no pool de preload */
    public static class ImgTask implements Runnable {

        /**
         * Holds the one URL that this task downloads.
         */
        private String url;

        public ImgTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // Results go into imageCache, and download failures are swallowed inside
            // downloadImageToCache.
            WebBridge.downloadImageToCache(url);
        }
    }

    private static void preloadMovies(Realm realm) {
        // map holds the winning JSON for each normalized title, and scoreByKey holds the score
        // that won, so duplicate titles are resolved by scoreStreamName.
        HashMap<String, String> map = new HashMap<>();
        HashMap<String, Integer> scoreByKey = new HashMap<>();
        // Índice mais recente: key = (long)added descending (TreeMap ordenado)
        // Usa TreeMap<Long(negativo do epoch), movieJson> para pegar o mais recente primeiro
        java.util.TreeMap<Long, JSONObject> recentTree = new java.util.TreeMap<>();
        // insertionIdx is packed into the low bits of the sort key, so items with the same date
        // get distinct keys.
        int insertionIdx = 0;
        try {
            io.realm.RealmResults<MovieModel> all = realm.where(MovieModel.class).findAll();
            for (MovieModel m : all) {
                String sid = m.getStream_id();
                if (sid == null) continue;
                String trimSid = sid.trim();
                // Ids that are blank or "0" after trimming are left out of both the index and the
                // recent list.
                if (trimSid.isEmpty() || "0".equals(trimSid)) continue;
                String name = m.getName();
                JSONObject obj = new JSONObject();
                // Each value is written under two key names (id/stream_id,
                // ext/container_extension, poster/stream_icon) so readers using either naming find
                // it.
                obj.put("id",   trimSid);
                obj.put("stream_id", trimSid);
                obj.put("name", name);
                String ext = m.getExtension();
                // A missing extension is stored as "mp4".
                if (ext == null || ext.isEmpty()) ext = "mp4";
                obj.put("ext", ext);
                obj.put("container_extension", ext);
                String poster = m.getStream_icon();
                obj.put("poster", poster);
                obj.put("stream_icon", poster);
                String added = m.getAdded();
                obj.put("added", added);
                String key = normalizeTitle(name);
                // A name that normalizes to "" is left out of the index but can still enter the
                // recent list.
                if (!key.isEmpty()) {
                    int sc = scoreStreamName(name);
                    Integer prev = scoreByKey.get(key);
                    // The strict comparison keeps the first entry on a tie. For example, "Matrix
                    // 4K" scores 60 and "Matrix Dublado" scores 180; both normalize to "matrix",
                    // so the dubbed entry wins.
                    if (prev == null || prev < sc) {
                        scoreByKey.put(key, sc);
                        map.put(key, obj.toString());
                    }
                }
                // Filmes recentes: usa campo "added" como timestamp (epoch)
                // Só entram filmes com capa (stream_icon não vazio)
                if (poster != null && !poster.trim().isEmpty()) {
                    // An "added" value that is missing or not numeric parses to 0 and sorts last.
                    long epoch = parseLongSafe(added);
                    // Chave negativa → ordem decrescente automática no TreeMap
                    recentTree.put(-(epoch << 20 | insertionIdx), obj); // desempate por inserção
                    insertionIdx++;
                }
            }
            // Pega os 80 mais recentes como JSON array
            org.json.JSONArray arr = new org.json.JSONArray();
            java.util.Iterator<JSONObject> it = recentTree.values().iterator();
            int cnt = 0;
            // Values are taken in ascending key order, which means newest first, and at most 80
            // are kept.
            while (it.hasNext() && cnt < 80) { arr.put(it.next()); cnt++; }
            recentMoviesJson = arr.toString();
        } catch (Exception ignored) {}
        // The index is assigned even when empty, which stops lookupLocal from starting the preload
        // again.
        movieIndex = map;
    }

    private static void preloadSeries(Realm realm) {
        HashMap<String, String> map = new HashMap<>();
        HashMap<String, Integer> scoreByKey = new HashMap<>();
        java.util.TreeMap<Long, JSONObject> recentTree = new java.util.TreeMap<>();
        int insertionIdx = 0;
        try {
            io.realm.RealmResults<SeriesModel> all = realm.where(SeriesModel.class).findAll();
            for (SeriesModel s : all) {
                String sid = s.getSeries_id();
                if (sid == null) continue;
                String trimSid = sid.trim();
                if (trimSid.isEmpty() || "0".equals(trimSid)) continue;
                String name = s.getName();
                JSONObject obj = new JSONObject();
                obj.put("id",   trimSid);
                obj.put("series_id", trimSid);
                obj.put("name", name);
                // Series entries always carry "mp4", and the poster is also copied under "cover".
                obj.put("ext",  "mp4");
                String poster = s.getStream_icon();
                obj.put("poster", poster);
                obj.put("stream_icon", poster);
                obj.put("cover", poster);
                String lastMod = s.getLast_modified();
                obj.put("last_modified", lastMod);
                String key = normalizeTitle(name);
                if (!key.isEmpty()) {
                    int sc = scoreStreamName(name);
                    Integer prev = scoreByKey.get(key);
                    if (prev == null || prev < sc) {
                        scoreByKey.put(key, sc);
                        map.put(key, obj.toString());
                    }
                }
                if (poster != null && !poster.trim().isEmpty()) {
                    // last_modified plays the role that "added" plays for movies, with the same
                    // negative-key ordering and 0 fallback.
                    long epoch = parseLongSafe(lastMod);
                    recentTree.put(-(epoch << 20 | insertionIdx), obj);
                    insertionIdx++;
                }
            }
            org.json.JSONArray arr = new org.json.JSONArray();
            java.util.Iterator<JSONObject> it = recentTree.values().iterator();
            int cnt = 0;
            while (it.hasNext() && cnt < 80) { arr.put(it.next()); cnt++; }
            recentSeriesJson = arr.toString();
        } catch (Exception ignored) {}
        // The partly built map is published even if the loop failed partway through.
        seriesIndex = map;
    }

    /**
     * Pontua o nome do stream para escolher a melhor versão de um mesmo título:
     * prefere não-4K, não legendado, dublado/dual e que não seja gravação de cinema.
     */
    private static int scoreStreamName(String name) {
        // A null name scores 0, the lowest possible score.
        if (name == null) return 0;
        int score = 0;
        String upper = name.toUpperCase();
        // The weights are 100, 50, 20 and 10, so each criterion outweighs all lower ones combined
        // (50+20+10 = 80 < 100).
        if (!upper.contains("4K") && !upper.contains("UHD") && !upper.contains("2160P")) score += 100;
        // Besides any "LEG", a standalone letter L such as "FILME L" also counts as subtitled.
        if (!upper.contains("LEG") && !upper.matches(".*\\bL\\b.*")) score += 50;
        if (upper.contains("DUB") || upper.contains("DUAL")) score += 20;
        // TS is penalized only as a whole word, so a title like "TSUNAMI" is not penalized for it.
        if (!upper.contains("CAM") && !upper.contains("TELESYNC") && !upper.contains("HDTS")
                && !upper.matches(".*\\bTS\\b.*")) score += 10;
        return score;
    }

    @JavascriptInterface
    public String lookupLocal(String title, boolean isTv) { // Busca no índice local o filme ou série pelo título normalizado
        // An empty title returns "" without touching the index.
        if (title == null || title.isEmpty()) return "";
        // Only movieIndex is checked. If it is null, the whole preload, including network and
        // image waits, runs synchronously on this bridge thread.
        if (movieIndex == null) preloadCatalogIndex();
        HashMap<String, String> idx = isTv ? seriesIndex : movieIndex;
        if (idx == null) return "";
        // The result is the stored JSON string of the best local match, or "" when there is no
        // match.
        String result = idx.get(normalizeTitle(title));
        return result != null ? result : "";
    }


    /**
     * Normaliza título para chave de cache:
     * - Remove acentos para matching consistente
     * - Remove tags de qualidade entre [ ] ( ) e menções como 4K, LEG, DUBLADO
     * - Mantém apenas letras/números/espaços
     */
    private static String normalizeTitle(String title) {
        if (title == null) return "";
        String s = title.toLowerCase();
        // NFD splits accented letters, and removing the combining marks turns "ação" into "acao".
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // Bracketed, parenthesized and pipe-delimited segments are removed non-greedily, so "Duna
        // [4K] (2021)" becomes "duna".
        s = s.replaceAll("\\[.*?\\]|\\(.*?\\)|\\|.*?\\|", " ");
        // Quality and language tags are removed only as whole words, so "hd" inside "shdow" is
        // kept.
        s = s.replaceAll("\\b(4k|fhd|uhd|hdr|dv|dolby\\s*vision|hd|sd|1080p|720p|2160p|leg|dub|dublado|dublada|legendado|legendada|dual|completo|cam|hdcam|camrip|cinema|ts|hdts|telesync)\\b", " ");
        // Runs of other characters collapse into one space. "Homem-Aranha: Longe de Casa" becomes
        // "homem aranha longe de casa".
        s = s.replaceAll("[^a-z0-9]+", " ").trim();
        return s;
    }

    private static long parseLongSafe(String s) {
        if (s == null) return 0;
        // Null, blank or non-numeric input yields 0 instead of throwing.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    /** Variante estática de httpGetString (para usar antes da instância ser criada) */
    public static String httpGetStatic(String urlStr) {
        try {
            java.net.URL url = new java.net.URL(urlStr);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            // A 6 s timeout is used for preload requests, which run on a background thread.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            try (InputStream is = conn.getInputStream()) {
                java.util.Scanner s = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
                // Behaves like httpGetString: the whole body is returned, or "{}" when the body is
                // empty or the request fails.
                return s.hasNext() ? s.next() : "{}";
            }
        } catch (Exception e) { return "{}"; }
    }

    // ─── Utilitário ──────────────────────────────────────────────────────────

    private String toJson(Object o) {
        // A null value becomes "[]" even where JS expects an object.
        if (o == null) return "[]";
        return new Gson().toJson(o);
    }

    /** Relança a exceção original sem precisar declará-la na assinatura */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original Throwable is thrown unchanged. The declared
        // return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /** Finaliza o splash na UI thread após o preload */
    public static class FinishLoadRunnable implements Runnable {

        /**
         * This is the splash activity that finishAfterPreload is called on.
         */
        private MainActivity activity;
        private boolean success;

        public FinishLoadRunnable(MainActivity activity, boolean success) {
            this.activity = activity;
            this.success = success;
        }

        @Override
        public void run() {
            // success is passed through exactly as PreloadRunnable received it; the preload
            // outcome does not change it.
            activity.finishAfterPreload(success);
        }
    }

    /** Executa o preload do catálogo em background e depois avisa a MainActivity */
    public static class PreloadRunnable implements Runnable {

        /**
         * The activity is used to reach the UI thread after the preload and to finish the splash.
         */
        private MainActivity activity;
        private boolean success;

        public PreloadRunnable(MainActivity activity, boolean success) {
            this.activity = activity;
            this.success = success;
        }

        @Override
        public void run() {
            // Blocks this worker thread until the indexes, hero slides and image wait are all
            // done.
            WebBridge.preloadCatalogIndex();
            // The splash is finished only after the preload returns, on the UI thread.
            activity.runOnUiThread(new FinishLoadRunnable(activity, success));
        }
    }

    /** Busca as informações da série fora da thread do JavaScript */
    public static class SeriesInfoRunnable implements Runnable {

        /**
         * Holds the bridge whose lastSeriesJson and WebView receive the result.
         */
        private WebBridge bridge;
        private String seriesId;

        public SeriesInfoRunnable(WebBridge bridge, String seriesId) {
            this.bridge = bridge;
            this.seriesId = seriesId;
        }

        @Override
        public void run() {
            // Runs the HTTP fetch and the JS callback on this thread, not on the bridge thread.
            bridge.fetchSeriesInfoAsync(seriesId);
        }
    }
}
