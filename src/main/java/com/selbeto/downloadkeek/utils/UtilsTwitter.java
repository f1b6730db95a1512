/*
 * Recognises Twitter links and takes the last path segment of a link as its id.
 */
package com.selbeto.downloadkeek.utils;

public class UtilsTwitter {
    public static final String DEFAULT_EXT_VIDEO = "MP4";
    public static final String DEFAULT_EXT_PHOTO = "JPG";
    private static final String TAG = "U_Twitter";

    public static boolean isTwitter(String link) {
        try {
            return UtilsMatcher.checkText(link, "https?://(w{3}\\.)?(twitter.com)/.*", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Everything from the first "#" or "!" is removed before taking the text after the last "/",
     * so ".../status/123#top" gives "123". Any failure gives "".
     */
    public static String getId(String link) {
        String id="";
        try {
            link = UtilsMatcher.replaceAll(link, "(#|!).*", "", false);
            id = link.substring(link.lastIndexOf("/") + 1, link.length());
            Utils.log(TAG, "id [" + id + "]");
        } catch (Exception e) {
            id = "";
        }
        return id;
    }
}
