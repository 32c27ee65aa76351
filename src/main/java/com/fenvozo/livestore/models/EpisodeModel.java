/*
 * Plain episode record saved with Gson into the episode_models preference. The player reads only
 * the id and container extension, and a null extension falls back to mp4.
 */
package com.fenvozo.livestore.models;

/** Episódio de uma série, salvo na lista do player */
public class EpisodeModel {

    private String id;
    private String title;
    private String container_extension;
    private int season;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public void setTitle(String title) { this.title = title; }

    public String getContainer_extension() { return container_extension; }

    public void setContainer_extension(String container_extension) { this.container_extension = container_extension; }

    public void setSeason(int season) { this.season = season; }
}
