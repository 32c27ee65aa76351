/*
 * Query and update layer over the default Realm that holds the catalogue written by the splash.
 * Each with() call opens a new Realm instance, exposed as the public realm field, which callers
 * also use for their own transactions. Category lists go through byCategory, which maps the fav_id
 * pseudo-category to the favourite flag, and then byName, which adds an optional name filter. The
 * resume pseudo-category is handled only for movies. The favourite setters each run a complete
 * transaction and then call the given callback.
 */
package com.fenvozo.livestore.helper;

import com.fenvozo.livestore.apps.Constants;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

/**
 * Consultas ao banco local. Os parâmetros (boolean, int) das listas por categoria são a ordenação:
 * o app passa sempre false, 0, a ordem do servidor.
 */
public class RealmController {

    public Realm realm;

    private RealmController() {
        realm = Realm.getDefaultInstance();
    }

    public static RealmController with() {
        return new RealmController();
    }

    public RealmResults<EPGChannel> getLiveChannelsByCategory(CategoryModel category, String key, boolean sort, int sortType) {
        // sort and sortType are not read; results keep the stored order.
        return byCategory(realm.where(EPGChannel.class), category, key);
    }

    public RealmResults<MovieModel> getMovieModelsByCategory(CategoryModel category, String key, boolean sort, int sortType) {
        RealmQuery<MovieModel> query = realm.where(MovieModel.class);
        // resume_id selects movies with a resume_position above 0, whatever their category.
        if (Constants.RESUME_ID.equals(category.getId())) return byName(query.greaterThan("resume_position", 0), key);
        return byCategory(query, category, key);
    }

    public RealmResults<SeriesModel> getSeriesModelsByCategory(CategoryModel category, String key, boolean sort, int sortType) {
        return byCategory(realm.where(SeriesModel.class), category, key);
    }

    public RealmResults<MovieModel> getMoviesByKey(String key, boolean sort) {
        // Case-insensitive substring search on name; sort is not read.
        return realm.where(MovieModel.class).contains("name", key, Case.INSENSITIVE).findAll();
    }

    public RealmResults<SeriesModel> getSeriesByKey(String key) {
        return realm.where(SeriesModel.class).contains("name", key, Case.INSENSITIVE).findAll();
    }

    public void addToFavMovie(String id, boolean fav, Runnable done) {
        // If no row has this id, the transaction still commits with no change and done still runs.
        realm.beginTransaction();
        MovieModel m = realm.where(MovieModel.class).equalTo("stream_id", id).findFirst();
        if (m != null) m.setIs_favorite(fav);
        commit(done);
    }

    public void addToFavSeries(String id, boolean fav, Runnable done) {
        realm.beginTransaction();
        SeriesModel m = realm.where(SeriesModel.class).equalTo("series_id", id).findFirst();
        if (m != null) m.setIs_favorite(fav);
        commit(done);
    }

    public void addToFavChannels(String id, boolean fav, Runnable done) {
        realm.beginTransaction();
        EPGChannel m = realm.where(EPGChannel.class).equalTo("stream_id", id).findFirst();
        if (m != null) m.setIs_favorite(fav);
        commit(done);
    }

    private void commit(Runnable done) {
        realm.commitTransaction();
        // done runs on the calling thread right after the commit.
        if (done != null) done.run();
    }

    /** fav_id: os favoritos; senão, os da categoria */
    private <E extends RealmObject> RealmResults<E> byCategory(RealmQuery<E> query, CategoryModel category, String key) {
        // The field names are used as strings and must match the model fields; all three models
        // share category_id, is_favorite and name.
        if (Constants.FAV_ID.equals(category.getId())) return byName(query.equalTo("is_favorite", true), key);
        return byName(query.equalTo("category_id", category.getId()), key);
    }

    /** Uma chave não vazia filtra os nomes, sem diferenciar maiúsculas */
    private <E extends RealmObject> RealmResults<E> byName(RealmQuery<E> query, String key) {
        // A key of "VIAGEM" matches names containing viagem in any case; a null or empty key
        // leaves the query unfiltered.
        if (key != null && !key.isEmpty()) query.contains("name", key, Case.INSENSITIVE);
        return query.findAll();
    }
}
