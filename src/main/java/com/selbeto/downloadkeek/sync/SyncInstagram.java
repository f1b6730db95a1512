/*
 * Resolves an Instagram post page into a downloadable media link and fills the shared ItemLinks
 * with its type, folder, name, preview image and optional size. doInBackground fetches the page
 * once over https and passes the same HTML to getLinkDownload, setName and setImages, which read
 * its og meta tags; setSize then queries the resolved link. get_cancel runs between steps so a
 * stop request takes effect before the next network or parse call. The listener gets the item
 * through onPostExecute, or through onCancelled with ERROR_STOP_CHECK.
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
import com.selbeto.downloadkeek.utils.UtilsSettings;
import com.google.firebase.crash.FirebaseCrash;

public class SyncInstagram extends AsyncTask<ItemLinks, Void, ItemLinks> {
    private static final String TAG = "SYNC_INSTAGRAM";

    public interface sync_instagram_Listener {
        void onComplete(ItemLinks info);
    }
    private sync_instagram_Listener mListener;
    private ItemLinks mInfo;

    public SyncInstagram(ItemLinks info, sync_instagram_Listener call) {
        mInfo = info;
        mListener = call;
    }

    /**
     * The varargs are not read; the task works on the constructor's item, so execute needs no
     * arguments. An exception is swallowed and the item is returned as it stood, without
     * updateError.
     */
    protected ItemLinks doInBackground(ItemLinks... params) {
        try {
            if (get_cancel()) return mInfo;

            String SourceHTML, linkDownload;

            // The local variable first holds the page URL, then is reused for the resolved media
            // link.
            linkDownload = UtilsLink.httpToHttps(mInfo.getLinkDownload());
            SourceHTML = UtilsLink.getSourceHtml(linkDownload);

            if (get_cancel()) return mInfo;
            linkDownload = getLinkDownload(SourceHTML);
            Utils.log(TAG, "link download ["+linkDownload+"]");
            if (get_cancel()) return mInfo;

            // getLinkDownload returns either "" or a string longer than 10 characters; "" has
            // length 0 and yields ERROR_URL, leaving the page link in place.
            if (linkDownload.length() < 10) {
                mInfo.setError(UtilsError.ERROR_URL);
                return mInfo;
            }
            mInfo.setLinkDownload(linkDownload);

            if (get_cancel()) return mInfo;
            setName(SourceHTML);
            if (get_cancel()) return mInfo;
            setImages(SourceHTML);
            if (get_cancel()) return mInfo;
            setSize(linkDownload);

            UtilsError.updateError(mInfo);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mInfo;
    }
    /**
     * A throwing listener is reported to crash reporting instead of propagating out of the main
     * thread.
     */
    protected void onPostExecute(ItemLinks result) {
        try {
            mListener.onComplete(result);
        } catch(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onPostExecute");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }
    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so the listener is still told
     * once, with ERROR_STOP_CHECK.
     */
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
     * True, with ERROR_STOP_CHECK set, when the task is cancelled, the item's check flag is off,
     * or FrgntNew.bDestroy is set; if evaluating this throws, it returns false and work goes on.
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
     * og:type picks the kind and sets mime and folder before any URL is found; video tries
     * og:video then og:video:secure_url. If og:type names neither video nor photo, nothing is set
     * and "" comes back.
     */
    private String getLinkDownload(String SourceHTML) {
        try {
            /*
             * <meta property="og:video:secure_url" content="..."/>
             * og:type = video
             * og:type = photo
             */
            String url, og_type = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:type['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
            if (UtilsMatcher.containsText(og_type, "video", true)) {
                setMimeDir("MP4");
                url = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:video['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
                // A match of 10 characters or fewer counts as missing and falls through.
                if (url.length() > 10) return url;

                url = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:video:secure_url['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
                if (url.length() > 10) return url;
            } else if (UtilsMatcher.containsText(og_type, "photo", true)) {
                setMimeDir("JPG");
                url = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:image['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
                if (url.length() > 10) return url;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    private boolean setMimeDir(String ext) {
        try {
            mInfo.setMime(ext);
            mInfo.setDir(UtilsFolder.getFolderByExtension(ext));
            return true;
        } catch(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setMimeDir");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }
    private boolean setName(String SourceHTML) {
        try {
            /*
             * <meta property="og:title" content="Instagram photo by @user &quot;...&quot;"/>
             * <meta property="og:image" content="..."/>
             */
            String title = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:title['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
            title = UtilsMatcher.replaceAll(title,"instagram (photo|video) by", "", false);
            title = UtilsMatcher.replaceAll(title,"\\b.{3}\\s*\\d{1,2}\\s*,?\\s*\\d{2,4}\\s*(AT)?\\s*\\d{1,2}:\\d{1,2}\\s*(A|P)M\\s*UTC", "", false);
            title = UtilsMatcher.replaceAll(title,"[^\\p{L} ]+","", false);
            // If cleaning leaves nothing, takes what the pattern captures after the first "@" in
            // og:description up to whitespace, e.g. "by @anna on" gives "anna".
            if (Utils.isEmpty(title)) {
                title = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:description['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
                title = UtilsMatcher.findRegex(title, "@(.*?)\\s+", false);
            }
            // An empty result leaves the item's existing name untouched.
            if (!Utils.isEmpty(title)) {
                Utils.log(TAG, "title ["+title+"]");
                mInfo.setName(title);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * The one og:image URL serves as both thumbnail and full image.
     */
    private boolean setImages(String SourceHTML) {
        try {
            /*
             * <meta property="og:image" content="..."/>
             */
            String og_image = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:image['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
            if (og_image.length() > 10) {
                Utils.log(TAG, "og_image ["+og_image+"]");
                mInfo.setUrlThumbnail(og_image);
                mInfo.setUrlImage(og_image);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Asks the server only when the show-size setting is on; a size of 0 or less is not stored.
     */
    private boolean setSize(String Link) {
        try {
            if (UtilsSettings.checkShowSize()) {
                int size = UtilsLink.getSize(Link);
                if (size > 0) {
                    mInfo.setSize(size);
                    return true;
                }
            }
        } catch(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setSize");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }
}
