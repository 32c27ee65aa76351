/*
 * Realm row for one series, filled by Gson and queried by series_id, category_id, name and
 * is_favorite.
 */
package com.fenvozo.livestore.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/** Série, com as chaves do servidor (a capa vem em "cover") */
public class SeriesModel extends RealmObject {

    private String series_id;
    private String name;
    /**
     * Gson reads either stream_icon or cover into this field and writes it back as stream_icon,
     * which the search test checks.
     */
    @SerializedName(value = "stream_icon", alternate = "cover")
    private String stream_icon;
    private String category_id;
    private String last_modified;
    private boolean is_favorite;

    public String getSeries_id() { return series_id; }

    public String getName() { return name; }

    public String getStream_icon() { return stream_icon; }

    public String getLast_modified() { return last_modified; }

    public boolean isIs_favorite() { return is_favorite; }

    public void setIs_favorite(boolean is_favorite) { this.is_favorite = is_favorite; }
}
