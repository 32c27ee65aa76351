/*
 * Holds a category id and name, filled by Gson from the server's keys or built directly for the
 * fav_id and resume_id pseudo-categories.
 */
package com.fenvozo.livestore.models;

import com.google.gson.annotations.SerializedName;

/** Categoria do servidor (category_id / category_name) */
public class CategoryModel {

    @SerializedName("category_id")
    private String id;

    @SerializedName("category_name")
    private String name;

    public CategoryModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
}
