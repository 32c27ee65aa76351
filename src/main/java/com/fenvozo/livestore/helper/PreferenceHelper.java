/*
 * Wraps the private preferences file livestore. The three account strings are stored as plain
 * values, while the hidden category id lists and the episode list are stored as JSON text read
 * back through Gson. Every reader has an empty default, so a fresh install gives empty strings and
 * empty lists.
 */
package com.fenvozo.livestore.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.livestore.models.EpisodeModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** Conta do usuário, categorias ocultas e a lista de episódios do player, em SharedPreferences */
public class PreferenceHelper {

    private SharedPreferences prefs;
    private Gson gson = new Gson();

    public PreferenceHelper(Context context) {
        // Every instance opens the same file, so values written through one are read by any other.
        prefs = context.getSharedPreferences("livestore", Context.MODE_PRIVATE);
    }

    /**
     * A missing value reads as an empty string.
     */
    public String getSharedPreferenceServerUrl() { return prefs.getString("server_url", ""); }

    /**
     * apply writes in the background but updates the in-memory copy at once, so the next read in
     * the same process sees the new value.
     */
    public void setSharedPreferenceServerUrl(String value) { prefs.edit().putString("server_url", value).apply(); }

    /**
     * MainActivity treats this empty default as having no account.
     */
    public String getSharedPreferenceUsername() { return prefs.getString("username", ""); }

    public void setSharedPreferenceUsername(String value) { prefs.edit().putString("username", value).apply(); }

    public String getSharedPreferencePassword() { return prefs.getString("password", ""); }

    public void setSharedPreferencePassword(String value) { prefs.edit().putString("password", value).apply(); }

    /**
     * Read as a JSON array of id strings, for example ["11"].
     */
    public List<String> getSharedPreferenceInvisibleLiveCategories() { return getList("invisible_live", String.class); }

    public List<String> getSharedPreferenceInvisibleVodCategories() { return getList("invisible_vod", String.class); }

    public List<String> getSharedPreferenceInvisibleSeriesCategories() { return getList("invisible_series", String.class); }

    public List<EpisodeModel> getSharedPreferenceEpisodeModels() { return getList("episode_models", EpisodeModel.class); }

    public void setSharedPreferenceEpisodeModels(List<EpisodeModel> list) {
        // The whole list is replaced by its Gson JSON form; SeriesPlayerActivity reads it back
        // through getSharedPreferenceEpisodeModels.
        prefs.edit().putString("episode_models", gson.toJson(list)).apply();
    }

    private <T> List<T> getList(String key, Class<T> type) {
        String json = prefs.getString(key, null);
        // A missing key yields a new empty list, not null.
        if (json == null) return new ArrayList<>();
        // TypeToken.getParameterized builds List<type>, so Gson creates elements of the given
        // class instead of generic maps.
        return gson.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
