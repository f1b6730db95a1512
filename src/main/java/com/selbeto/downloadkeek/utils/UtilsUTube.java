/*
 * Recognises YouTube links, extracts the video id and prepares the stream choices for a video.
 * Each ItemMultiLinks gets a label looked up by its tag. getInfoByTag picks which item to
 * preselect, preferring the tag saved in settings and then the two named MP4 tags.
 */
package com.selbeto.downloadkeek.utils;

import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemMultiLinks;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

public class UtilsUTube {
    public static final String DEFAULT_EXT_VIDEO = "MP4";
    private static final int TAG_BASE_LINE_MP4_360P = 18;
    private static final int TAG_HIGH_MP4_720P = 22;
    private static final String TAG = "UTILS_UTUBE";

    public static boolean isUTube(String link) {
        try {
            return UtilsMatcher.checkText(link, "https?://(w{3}\\.)?(youtube.com|youtu.be)/.*", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getId(String link) {
        String id=UtilsMatcher.findId(link, "(?<=watch\\?v=|.be/)[^&#?]*");
        Utils.log(TAG, "id [" + id + "]");
        return id;
    }

    /**
     * An untitled item gets its label from array_split by tag, and its id becomes its position in
     * the returned list. Titled items keep their id and title. A tag with no label adds "".
     */
    public static ArrayList<CharSequence> getListShow(String[] array_split, ArrayList<ItemMultiLinks> lstArray) {
        ArrayList<CharSequence> lstShow=new ArrayList<>();
        try {
            for (int i = 0; i < lstArray.size(); i++) {
               ItemMultiLinks info_multi_link= lstArray.get(i);
                int tag = info_multi_link.getTag();
                String title = info_multi_link.getTitle();
                if (Utils.isEmpty(title)) {
                    String new_title=getTitle(array_split, String.valueOf(tag));
                    if(lstShow.add(new_title)) {
                        long id=lstShow.size()-1;
                        info_multi_link.setId(id);
                        info_multi_link.setTitle(new_title);
                    }
                }else {
                    lstShow.add(title);
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getListShow");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return lstShow;
    }

    /**
     * Each entry holds tags separated by U+23AD, then U+25AE, then the label. For "18" U+23AD "22"
     * U+25AE "Label", tag "22" returns "Label". A matching entry with no U+25AE part throws into
     * the catch and gives "" without trying later entries.
     */
    private static String getTitle(String[] array_split,String tag) {
        try {
            for(String val:array_split){
                String[] val_array_sp_a=val.split("\\u25AE");
                String[] val_array_sp_b=val_array_sp_a[0].split("\\u23AD");
                for(String val_array_sp_c:val_array_sp_b){
                    if(val_array_sp_c.equals(tag)){
                       return val_array_sp_a[1];
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getTitle");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the first item whose tag equals UtilsSettings.lastTag(). Otherwise it returns the
     * last item with TAG_BASE_LINE_MP4_360P, then the last with TAG_HIGH_MP4_720P, then the first
     * item. An empty list or a null item ends in the catch and returns null.
     */
    public static ItemMultiLinks getInfoByTag(ArrayList<ItemMultiLinks> lstArray) {
        ItemMultiLinks info = null;
        ItemMultiLinks info_base = null;
        ItemMultiLinks info_high = null;
        try {
            for (int i = 0; i < lstArray.size(); i++) {
                info = lstArray.get(i);
                if (info.getTag() == UtilsSettings.lastTag()) {
                    return info;
                }
                if (info.getTag() == TAG_BASE_LINE_MP4_360P) {
                    info_base = info;
                }
                if (info.getTag() == TAG_HIGH_MP4_720P) {
                    info_high = info;
                }
            }
            if (info_base != null) {
                return info_base;
            }
            if (info_high != null) {
                return info_high;
            }
            return lstArray.get(0);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getInfoByTag");
            FirebaseCrash.report(e);
            e.printStackTrace();
            info = null;
        }
        return info;
    }
}
