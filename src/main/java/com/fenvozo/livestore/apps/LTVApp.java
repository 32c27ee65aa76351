/*
 * Initialises Realm when the process starts, before any activity opens a Realm, and holds the
 * category lists shared across screens.
 */
package com.fenvozo.livestore.apps;

import android.app.Application;

import com.fenvozo.livestore.models.CategoryModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class LTVApp extends Application {

    /** Categorias carregadas do servidor pelo splash */
    public static List<CategoryModel> live_categories = new ArrayList<>();
    public static List<CategoryModel> vod_categories = new ArrayList<>();
    public static List<CategoryModel> series_categories = new ArrayList<>();

    /** Categorias mostradas: as pseudo-categorias e as não ocultas */
    public static List<CategoryModel> live_categories_filter;
    /**
     * These stay null until the matching Constants method fills them.
     */
    public static List<CategoryModel> vod_categories_filter;
    public static List<CategoryModel> series_categories_filter;

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
