/*
 * Recognises Tumblr links, extracts a post id from them and builds the titles shown for the media
 * items of a post.
 */
package com.selbeto.downloadkeek.utils;

import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemMultiLinks;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

public class UtilsTumblr {
    public static final String DEFAULT_EXT_VIDEO = "MP4";
    public static final String DEFAULT_EXT_AUDIO = "MP3";
    public static final String DEFAULT_EXT_PHOTO = "JPG";
    private static final String TAG = "UTILS_TUMBLR";

    public static boolean isTumblr(String link) {
        try {
            return UtilsMatcher.checkText(link, "https?://(w{3}\\.)?((?!(w{3}\\.))[\\w-_]+\\.)(tumblr.com|tmblr.co)/.*", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes the segment after "/post/", which is "123" for the link above. If that finds nothing,
     * it takes the segment after "co/", as in a tmblr.co short link.
     */
    public static String getId(String link) {
        String id=UtilsMatcher.findId(link, "(?<=/post/)[^/]*");
        Utils.log(TAG, "id [" + id + "]");
        if (Utils.isEmpty(id)) {
            id=UtilsMatcher.findId(link, "(?<=co/)[^/]*");
        }
        return id;
    }

    /**
     * Untitled items get name_0, name_1 and so on, counting only the untitled ones, and the title
     * is written back so later calls reuse it. Titles [null, "Clip", null] with name "post" give
     * ["post_0", "Clip", "post_1"], one entry per item in lstArray order.
     */
    public static ArrayList<CharSequence> getListShow(ArrayList<ItemMultiLinks> lstArray,String name) {
        ArrayList<CharSequence> lstShow=new ArrayList<>();
        int p=0;
        try {
            for (int i = 0; i < lstArray.size(); i++) {
               ItemMultiLinks info_multi_link= lstArray.get(i);
                String title = info_multi_link.getTitle();
                if (Utils.isEmpty(title)) {
                    String new_title=name + "_" + p;
                    if(lstShow.add(new_title)) {
                        info_multi_link.setTitle(new_title);
                        p++;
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
}
