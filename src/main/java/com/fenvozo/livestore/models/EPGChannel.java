/*
 * Realm row for one live channel. The field names match the server's JSON keys, so Gson fills them
 * and RealmController can query them by name.
 */
package com.fenvozo.livestore.models;

import io.realm.RealmObject;

/** Canal ao vivo, com as chaves do servidor */
public class EPGChannel extends RealmObject {

    private String stream_id;
    private String name;
    private String stream_icon;
    private String category_id;
    private boolean is_favorite;

    public boolean is_favorite() { return is_favorite; }

    public void setIs_favorite(boolean is_favorite) { this.is_favorite = is_favorite; }
}
