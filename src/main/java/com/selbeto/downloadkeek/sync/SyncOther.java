/*
 * Handles a link that may point straight at a media file: it checks the link, derives an
 * extension, rejects HTML or unknown types, then records mime, folder and optional size on the
 * shared ItemLinks. When the check ends in ERROR_NOT_MEDIA, onPostExecute hands the same item to
 * SyncSavedeo using its shown link, and that task's result goes to the listener. get_cancel runs
 * between steps so a stop request ends the work early with ERROR_STOP_CHECK.
 */
package com.selbeto.downloadkeek.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.fragment.FrgntNew;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsError;
import com.selbeto.downloadkeek.utils.UtilsFolder;
import com.selbeto.downloadkeek.utils.UtilsLink;
import com.selbeto.downloadkeek.utils.UtilsMatcher;
import com.selbeto.downloadkeek.utils.UtilsMime;
import com.selbeto.downloadkeek.utils.UtilsSettings;
import com.google.firebase.crash.FirebaseCrash;

public class SyncOther extends AsyncTask<ItemLinks, Void, ItemLinks> {
    private static final String TAG = "SYNC_OTHER";

    public interface sync_other_Listener {
        void onComplete(ItemLinks info);
    }
    private sync_other_Listener mListener;
    private ItemLinks mInfo;

    public SyncOther(ItemLinks info, sync_other_Listener call) {
        mInfo = info;
        mListener = call;
    }

    /**
     * Reads only the constructor's item; no page is fetched, the link itself is examined.
     */
    protected ItemLinks doInBackground(ItemLinks... params) {
        try {
            String link;

            if (get_cancel()) return mInfo;
            link = mInfo.getLinkDownload();
            Utils.log(TAG, "link ["+link+"]");
            // A true result from testLink ends the check with ERROR_HTTP.
            if (UtilsLink.testLink(link)) {
                mInfo.setError(UtilsError.ERROR_HTTP);
                return mInfo;
            }
            if (get_cancel()) return mInfo;
            // "HTM" is passed as the fallback argument, so the containment test below also catches
            // that case; an extension like "HTML" matches too.
            String ext = UtilsMime.getExtension(link, "HTM");
            Utils.log(TAG, "ext ["+ext+"]");
            if (UtilsMatcher.containsText(ext, "HTM", true)) {
                mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
                return mInfo;
            }
            Utils.log(TAG, "getRealMimeInExtension ["+UtilsMime.getRealMimeInExtension(ext)+"]");
            // An extension with no known mime counts as not media, which also triggers the
            // SyncSavedeo retry.
            if (Utils.isEmpty(UtilsMime.getRealMimeInExtension(ext))) {
                mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
                return mInfo;
            }
            if (get_cancel()) return mInfo;

            mInfo.setMime(ext);
            mInfo.setDir(UtilsFolder.getFolderByExtension(ext));

            // The returned size, or -1, is not used; the effect is on the item only.
            setSize(link);

            if (get_cancel()) return mInfo;

            UtilsError.updateError(mInfo);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mInfo;
    }
    /**
     * Runs on the main thread, where AsyncTask.execute must be called, so the follow-up task can
     * start here.
     */
    protected void onPostExecute(ItemLinks result) {
        try {
            if (result.getError() == UtilsError.ERROR_NOT_MEDIA) {
                // Not a direct media link: retry with the shown link through SyncSavedeo
                mInfo.setLinkDownload(mInfo.getLinkShow());
                SyncSavedeo sds = new SyncSavedeo(mInfo, new SyncSavedeo.sync_savedeo_Listener() {
                    @Override
                    public void onComplete(ItemLinks info) {
                        mListener.onComplete(info);
                    }
                });
                sds.execute();
            } else {
                mListener.onComplete(result);
            }
        } catch(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onPostExecute");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }
    protected void onCancelled() {
        try {

            mInfo.setError(UtilsError.ERROR_STOP_CHECK);
            mListener.onComplete(mInfo);
        } catch(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onCancelled");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }
    /**
     * True, with ERROR_STOP_CHECK set, on cancel, a cleared check flag or FrgntNew.bDestroy.
     */
    private boolean get_cancel() {
        try {
            if (isCancelled()
                    || !mInfo.getCheck()
                    || FrgntNew.bDestroy) {
                mInfo.setError(UtilsError.ERROR_STOP_CHECK);
                return true;
            }
        } catch(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "get_cancel");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the stored size, or -1 when the setting is off, the size is 0 or less, or the lookup
     * throws.
     */
    private int setSize(String Link) {
        try {
            if (UtilsSettings.checkShowSize()) {
                int size = UtilsLink.getSize(Link);
                if (size > 0) {
                    mInfo.setSize(size);
                    return size;
                }
            }
        } catch(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setSize");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return -1;
    }
}
