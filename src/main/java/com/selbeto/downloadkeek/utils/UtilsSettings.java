/*
 * Holds the preference key names and reads three settings from the shared MainActivity.prefs. Each
 * reader returns its default when the key is missing or the read throws, for example while prefs
 * is still null.
 */
package com.selbeto.downloadkeek.utils;

import com.selbeto.downloadkeek.fragment.MainActivity;

public class UtilsSettings {
    public static final String KEY_SETTING = "setting";
    public static final String KEY_SEL_DIR = "radio_dir";
    public static final String KEY_LAST_TAG_CHOOSE = "last_choose_tag";
    public static final String KEY_DIR_GENERAL_A = "dir_general_a";
    public static final String KEY_DIR_GENERAL_B = "dir_general_b";
    public static final String KEY_DIR_APP = "dir_app";
    public static final String KEY_DIR_AUDIO = "dir_audio";
    public static final String KEY_DIR_VIDEO = "dir_video";
    public static final String KEY_DIR_IMAGE = "dir_image";
    public static final String KEY_DIR_TEXT = "dir_text";
    /**
     * Private, so this key is read only through checkShowSize.
     */
    private static final String KEY_SHOW_SIZE_FILE = "show_size_file";
    public static final String KEY_SHOW_NOTIFICATION = "show_notification";

    public static boolean checkShowSize() {
        try {
            return MainActivity.prefs.getBoolean(KEY_SHOW_SIZE_FILE, true);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean showNotification() {
        try {
            return MainActivity.prefs.getBoolean(KEY_SHOW_NOTIFICATION, true);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Gives -1 when nothing is stored. getInfoByTag calls this on every loop iteration to compare
     * with item tags.
     */
    static int lastTag() {
        try {
            return MainActivity.prefs.getInt(KEY_LAST_TAG_CHOOSE, -1);
        } catch (Exception e) {
            return -1;
        }
    }
}
