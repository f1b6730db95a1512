/*
 * Builds names for downloads from a title or a URL, cleaned to lowercase, underscore-separated
 * text. addName and getName clean a candidate and compare it with the names of the other items in
 * the list. On a clash they append a timestamp suffix from getRandom. When no usable text is left,
 * they fall back to the last URL path segment or to the timestamp alone.
 */
package com.selbeto.downloadkeek.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.google.firebase.crash.FirebaseCrash;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class UtilsName {
    public static final int MAX_FILE_NAME = 65;
    private static final String TAG = "UTILS_NAME";
    /**
     * Same rule as UtilsMime.filterMime: inserted text with any character other than an ASCII
     * letter, digit or underscore is rejected whole, so spaces and accented letters cannot be
     * typed.
     */
    public static InputFilter filterName = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && !source.toString().matches("\\w*")) {
                return "";
            }
            return null;
        }
    };

    /**
     * Removes the array_split fragments from name and cleans it, and derives a name from the URL
     * when nothing is left. A clash gets one timestamp suffix, so "my_song" becomes "my_song_"
     * plus the formatted time, and the suffixed name is not compared again. Any exception gives
     * "".
     */
    public static String addName(String[] array_split, ArrayList<ItemLinks> lstArray, long id, String name, String url) {
        String new_name="";
        try {
            new_name = finalName(extractInText(array_split, name));
            if (!Utils.isEmpty(new_name)) {
                if (checkList(lstArray, id, new_name)) {
                    new_name = finalName(new_name + getRandom());
                }
            } else {
                new_name = finalName(extractInUrl(url));
                if (checkList(lstArray, id, new_name)) {
                    new_name = finalName(new_name + getRandom());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new_name = "";
        }
        return new_name;
    }

    /**
     * Like addName, but with no fragments or URL: empty cleaned text becomes a timestamp name, and
     * an exception returns the input unchanged.
     */
    public static String getName(ArrayList<ItemLinks> lstArray, long id, String name) {
        String new_name=name;
        try {
            new_name = finalName(extractInText(new String[0], new_name));
            if (!Utils.isEmpty(new_name)) {
                if (checkList(lstArray, id, new_name)) {
                    new_name = finalName(new_name + getRandom());
                }
            } else {
                new_name = finalName(getRandom());
            }
        } catch (Exception e) {
            new_name=name;
            e.printStackTrace();
        }
        return new_name;
    }

    private static boolean checkList(ArrayList<ItemLinks> lstArray, long id, String name) {
        try {
            // Every item is compared. Null items (the header row of a screen's list) and the item
            // with the same id are skipped.
            for (int i = 0; i < lstArray.size(); i++) {
                ItemLinks info_link=lstArray.get(i);
                if (info_link != null && info_link.getId() != id && info_link.getName().equals(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkList");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Collapses whitespace to single spaces, then drops everything except letters of any script,
     * digits, spaces and underscores, so "My  Song!" becomes "My Song". Null or empty input gives
     * "".
     */
    private static String extractInText(String[] array_split, String name) {
        try {
            if (!Utils.isEmpty(name)) {
                name = name.trim();
                for (String aArray_split : array_split) {
                    name = UtilsMatcher.replaceAll(name, aArray_split, "", true);
                }
                name = UtilsMatcher.replaceAll(name, "\\s+", " ", false);
                name = UtilsMatcher.replaceAll(name, "[^\\p{L} _\\d]+", "", false);
                return name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Underscore runs are collapsed first, so removing one leading and one trailing underscore is
     * enough. One-character names skip the trim, which keeps "_" as "_". "My Song" becomes
     * "my_song".
     */
    private static String finalName(String name) {
        try {
            name = UtilsMatcher.replaceAll(name, "[^\\w\\s]+", "", false);
            name = UtilsMatcher.replaceAll(name, "\\s+", "_", false);
            name = UtilsMatcher.replaceAll(name, "_+", "_", false);
            name = name.toLowerCase(Locale.getDefault());
            if (name.length() > 1) {
                name = UtilsMatcher.replaceAll(name, "^_", "", false);
            }
            if (name.length() > 1) {
                name = UtilsMatcher.replaceAll(name, "_$", "", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return name;
        }
        try {
            // Names of 65 or more characters are cut to the first 65, and the cut can leave a
            // trailing underscore.
            if (name.length() > MAX_FILE_NAME - 1) {
                name = name.substring(0, MAX_FILE_NAME);
            }
        } catch (Exception e2) {
        }
        return name;
    }

    /**
     * Takes the text after the last "/" of the link from UtilsLink.getOnlyLink. A link ending in
     * "/" leaves nothing, so a timestamp name is used.
     */
    private static String extractInUrl(String url) {
        String name;
        try {
            url = UtilsLink.getOnlyLink(url);
            name = url.substring(url.lastIndexOf("/") + 1, url.length());
            name = extractInText(new String[0], name);
            if (!Utils.isEmpty(name)) {
                return name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        name = getRandom();
        return name;
    }

    /**
     * Returns "_" plus the current time as day, month, year, hour, minute, second and millisecond,
     * with Locale.US keeping the digits ASCII. Two calls in the same millisecond give the same
     * suffix. A random number below 999999999 is the fallback, and "_" is the last resort.
     */
    private static String getRandom() {
        String random="";
        try {
            SimpleDateFormat dt = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_S", Locale.US);
            String _text = dt.format(Calendar.getInstance().getTime());
            if (!Utils.isEmpty(_text)) {
                return "_" + _text;
            }
            return "_" + new Random().nextInt(999999999);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return "_" + new Random().nextInt(999999999);
            } catch (Exception e2) {
                random="_";

                return random;
            }
        }

    }
}
