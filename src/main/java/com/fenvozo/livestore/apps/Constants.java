/*
 * Builds the category lists shown to the user from those loaded by the splash, with
 * pseudo-categories in front and hidden ids dropped. The results go into the *_filter fields of
 * LTVApp instead of being returned.
 */
package com.fenvozo.livestore.apps;

import android.content.Context;

import com.fenvozo.livestore.R;
import com.fenvozo.livestore.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

public class Constants {

    /**
     * RealmController recognises these ids and lists favourites or started movies instead of a
     * server category.
     */
    public static final String FAV_ID = "fav_id";
    public static final String RESUME_ID = "resume_id";

    public static void getLiveGroupModels(List<String> hiddenIds, Context context) {
        LTVApp.live_categories_filter = visible(LTVApp.live_categories, hiddenIds, favorites(context));
    }

    public static void getVodGroupModels(List<String> hiddenIds, Context context) {
        // Only VOD gets the resume pseudo-category, after favourites.
        LTVApp.vod_categories_filter = visible(LTVApp.vod_categories, hiddenIds, favorites(context),
                new CategoryModel(RESUME_ID, context.getString(R.string.resume)));
    }

    public static void getSeriesGroupModels(List<String> hiddenIds, Context context) {
        LTVApp.series_categories_filter = visible(LTVApp.series_categories, hiddenIds, favorites(context));
    }

    private static CategoryModel favorites(Context context) {
        return new CategoryModel(FAV_ID, context.getString(R.string.favorites));
    }

    /** As pseudo-categorias primeiro, depois as carregadas que não estão ocultas */
    private static List<CategoryModel> visible(List<CategoryModel> loaded, List<String> hiddenIds, CategoryModel... first) {
        List<CategoryModel> list = new ArrayList<>();
        for (CategoryModel c : first) list.add(c);
        // With loaded categories 10 and 11 and hiddenIds ["11"], the VOD list is fav_id,
        // resume_id, 10. Ids are compared as strings, and an empty loaded list leaves only the
        // pseudo-categories.
        for (CategoryModel c : loaded) {
            if (!hiddenIds.contains(c.getId())) list.add(c);
        }
        return list;
    }
}
