/*
 * Small helpers for the device type and for the stream URLs of the three content kinds.
 */
package com.fenvozo.livestore.helper;

import android.content.Context;
import android.content.res.Configuration;

public class GetSharedInfo {

    /** Verdadeiro quando o aparelho está no modo de interface de TV */
    public static boolean isTVDevice(Context context) {
        // Only the type bits of uiMode are compared, so other flags such as night mode do not
        // affect the result.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return mode == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static String getLiveChannelUrl(String server, String user, String pass, String id, String ext) {
        return streamUrl("live", server, user, pass, id, ext);
    }

    public static String getMovieUrl(String server, String user, String pass, String id, String ext) {
        return streamUrl("movie", server, user, pass, id, ext);
    }

    public static String getSeriesUrl(String server, String user, String pass, String id, String ext) {
        return streamUrl("series", server, user, pass, id, ext);
    }

    private static String streamUrl(String kind, String server, String user, String pass, String id, String ext) {
        // The path is server/kind/user/pass/id.ext. With server S, user demo, pass demo123, id 201
        // and ext mp4, the movie URL is S/movie/demo/demo123/201.mp4.
        return server + "/" + kind + "/" + user + "/" + pass + "/" + id + "." + ext;
    }
}
