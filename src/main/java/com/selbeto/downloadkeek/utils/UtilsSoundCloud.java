/*
 * Recognises SoundCloud links by pattern, and any error while matching counts as false.
 */
package com.selbeto.downloadkeek.utils;

public class UtilsSoundCloud {
    public static final String DEFAULT_EXT_AUDIO = "MP3";

    public static boolean isSoundCloud(String link) {
        try {
            return UtilsMatcher.checkText(link, "https?://(w{3}\\.)?(soundcloud.com)/.*", false);
        } catch (Exception e) {
            return false;
        }
    }
}
