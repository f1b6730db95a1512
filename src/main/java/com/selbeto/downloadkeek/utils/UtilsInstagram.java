/*
 * Recognises Instagram URLs and extracts a post id. Default photo and video extensions are kept
 * alongside.
 */
package com.selbeto.downloadkeek.utils;

public class UtilsInstagram {

    private static final String TAG = "U_Instagram";
    public static final String DEFAULT_EXT_PHOTO = "JPG";
    public static final String DEFAULT_EXT_VIDEO = "MP4";

    public static boolean isInstagram(String url) {
        boolean instagram = false;
        try {
            // The whole URL must match, case-insensitively: http or https, an optional www, the
            // host, then a slash.
            instagram = UtilsMatcher.checkText(url, "https?://(w{3}\\.)?(instagram.com)/.*", false);
        } catch (Exception e) {
        }
        return instagram;
    }

    public static String getId(String url) {
        // The id is the text after "/p/" up to the next slash. Example: ".../p/abc/" gives "abc".
        // No match gives "".
        String id = UtilsMatcher.findId(url, "(?<=/p/)[^/]*");
        Utils.log(TAG, "id [" + id + "]");
        return id;
    }


}
