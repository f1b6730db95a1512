/*
 * Keeps a single-choice selection over a list of ItemMultiLinks: setAllSelect marks the chosen id
 * and clears the others, and getIdSelected reads it back. Failures are logged and reported to
 * Firebase crash reporting instead of being thrown.
 */
package com.selbeto.downloadkeek.utils;

import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemMultiLinks;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

public class UtilsMultiLinks {
    private static final String TAG = "UTILS_MULTI_LINKS";

    /**
     * Gives the id of the first selected item through Utils.longToInt. It gives 0 when nothing is
     * selected or the list is null.
     */
    public static int getIdSelected(ArrayList<ItemMultiLinks> lstArray) {
        try {
            for (int i = 0; i < lstArray.size(); i++) {
                ItemMultiLinks info_multi_link=lstArray.get(i);
                if (info_multi_link.getSelected()) {
                    return Utils.longToInt(info_multi_link.getId());
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getIdSelected");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Every item with a matching id is selected, and the last such item is returned, or null if
     * none matches. An exception mid-loop leaves the earlier items already changed.
     */
    public static ItemMultiLinks setAllSelect(ArrayList<ItemMultiLinks> lstArray,int id) {
        ItemMultiLinks info=null;
        try {
            for (int i = 0; i < lstArray.size(); i++) {
                ItemMultiLinks info_multi_link=lstArray.get(i);
                if (info_multi_link.getId() == id) {
                    info=info_multi_link;
                    info_multi_link.setSelected(true);
                } else {
                    info_multi_link.setSelected(false);
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setAllSelect");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return info;
    }
}
