/*
 * Recognises Keek URLs on keek.com or k.to and takes the last path segment as the video id.
 */
package com.selbeto.downloadkeek.utils;

public class UtilsKeek {

    private static final String TAG = "U_Keek";
    public static final String DEFAULT_EXT_VIDEO = "MP4";

    public static boolean isKeek(String url) {
        boolean keek = false;
        try {
            keek = UtilsMatcher.checkText(url, "https?://(w{3}\\.)?(keek.com|k.to)/.*", false);
        } catch (Exception e) {
        }
        return keek;
    }

    public static String getId(String url) {
        String id = "";
        try {
            url = UtilsMatcher.replaceAll(url, "(#|!).*", "", false);
            id = url.substring(url.lastIndexOf("/") + 1, url.length());
            Utils.log(TAG, "id [" + id + "]");
        } catch (Exception e) {
            id = "";
        }
        return id;
    }


}
