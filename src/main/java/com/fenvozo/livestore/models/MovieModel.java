/*
 * Realm row for one movie, filled by Gson from the server's keys. RealmController queries it
 * through the field names stream_id, category_id, name, is_favorite and resume_position.
 */
package com.fenvozo.livestore.models;

import io.realm.RealmObject;

/** Filme OnDemand, com as chaves do servidor e a posição onde o usuário parou */
public class MovieModel extends RealmObject {

    private String stream_id;
    private String name;
    private String stream_icon;
    private String category_id;
    private String added;
    private String container_extension;
    private boolean is_favorite;
    /**
     * Playback position in milliseconds, written by the player on pause; a value above 0 puts the
     * movie in the resume list.
     */
    private long resume_position;

    public String getStream_id() { return stream_id; }

    public String getName() { return name; }

    public String getStream_icon() { return stream_icon; }

    public String getAdded() { return added; }

    public String getExtension() { return container_extension; }

    public boolean isIs_favorite() { return is_favorite; }

    public void setIs_favorite(boolean is_favorite) { this.is_favorite = is_favorite; }

    public long getResume_position() { return resume_position; }

    public void setResume_position(long resume_position) { this.resume_position = resume_position; }
}
