/*
 * Recognises Vine links and extracts the video id from them.
 */
package com.selbeto.downloadkeek.utils;

public class UtilsVine {
    public static final String DEFAULT_EXT_VIDEO = "MP4";
    private static final String TAG = "U_Vine";

    public static boolean isVine(String link) {
        try {
            return UtilsMatcher.checkText(link, "https?://(w{3}\\.)?(vine.co)/.*", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getId(String link) {
        // The id is the segment after "/v/" up to the next slash, so ".../v/abc/embed" gives
        // "abc".
        String id=UtilsMatcher.findId(link, "(?<=/v/)[^/]*");
        Utils.log(TAG, "id [" + id + "]");
        return id;
    }
}
