/*
 * Resolves a link into a downloadable media item off the UI thread. It fetches the page behind the
 * item's link over HTTPS and reads its meta tags for the stream URL, name, thumbnail and image.
 * The stream URL's extension sets the MIME type and folder, and the size is read if settings
 * allow. The item given to the constructor is changed in place and handed to the listener, through
 * onPostExecute or, after cancel(), through onCancelled. get_cancel is polled between steps, so
 * the work stops early once the task is cancelled, the item is unchecked or FrgntNew.bDestroy is
 * set.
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

public class SyncVine extends AsyncTask<ItemLinks, Void, ItemLinks> {

    /**
     * Receives the item on the UI thread when the task ends, whether it finished, stopped with an
     * error code on the item, or was cancelled.
     */
    public interface sync_vine_Listener {
        void onComplete(ItemLinks info);
    }

    private static final String TAG = "SYNC_VINE";
    private ItemLinks mInfo;
    private sync_vine_Listener mListener;

    public SyncVine(ItemLinks info, sync_vine_Listener call) {
        mInfo = info;
        mListener = call;
    }

    /**
     * The params argument is ignored; mInfo is used. A blank page or a stream URL under 10
     * characters sets ERROR_URL and returns early. Any exception is printed and the item is
     * returned as it stands. setMimeDir and setSize get the extracted stream URL, not the page
     * link.
     */
    @Override
    protected ItemLinks doInBackground(ItemLinks... params) {
        try {
            if (get_cancel()) {
                return mInfo;
            }

            String linkHttps = UtilsLink.httpToHttps(mInfo.getLinkDownload());
            if (get_cancel()) {
                return mInfo;
            }

            String html = UtilsLink.getSourceHtml(linkHttps);
            if (get_cancel()) {
                return mInfo;
            }

            if (Utils.isEmpty(html)) {
                mInfo.setError(UtilsError.ERROR_URL);
                return mInfo;
            }
            if (get_cancel()) {
                return mInfo;
            }

            // The lazy .*? lets other attributes sit between property and content, but a content
            // attribute written before property is not matched.
            String Link = UtilsMatcher.findRegex(html,
                    "<\\s*meta.*?property\\s*=\\s*['\"]twitter:player:stream['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
            Utils.log(TAG, "Link [" + Link + "]");
            if (Link.length() < 10) {
                mInfo.setError(UtilsError.ERROR_URL);
                return mInfo;
            }
            if (get_cancel()) {
                return mInfo;
            }
            mInfo.setLinkDownload(Link);

            if (get_cancel()) {
                return mInfo;
            }
            setName(html);

            if (get_cancel()) {
                return mInfo;
            }
            setMimeDir(Link);

            if (get_cancel()) {
                return mInfo;
            }
            setThumbnail(html);

            if (get_cancel()) {
                return mInfo;
            }
            setSize(Link);

            // Runs last so that a name, MIME or folder code still on the item is cleared if the
            // steps above filled that field.
            UtilsError.updateError(mInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mInfo;
    }

    /**
     * A listener exception is reported to Firebase Crash instead of reaching the app.
     */
    @Override
    protected void onPostExecute(ItemLinks result) {
        try {
            mListener.onComplete(result);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onPostExecute");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Sets ERROR_STOP_CHECK itself, because cancellation can come after the last get_cancel poll,
     * when no step has marked the item.
     */
    @Override
    protected void onCancelled() {
        try {
            mInfo.setError(UtilsError.ERROR_STOP_CHECK);
            mListener.onComplete(mInfo);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onCancelled");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns true after setting ERROR_STOP_CHECK when any stop condition holds. If evaluating
     * them throws, the failure is reported and false is returned, so the work goes on.
     */
    private boolean get_cancel() {
        try {
            if (this.isCancelled() || !mInfo.getCheck() || FrgntNew.bDestroy) {
                mInfo.setError(UtilsError.ERROR_STOP_CHECK);
                return true;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "get_cancel");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the text "vine by" and sets the rest as the name only if it is not blank; otherwise
     * the item keeps its earlier name.
     */
    private boolean setName(String html) {
        boolean result = false;
        try {
            String Name = UtilsMatcher.findRegex(html,
                    "<\\s*meta.*?property\\s*=\\s*['\"]twitter:description['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
            Utils.log(TAG, "Name [" + Name + "]");
            Name = UtilsMatcher.replaceAll(Name, "vine by", "", false);
            if (!Utils.isEmpty(Name)) {
                mInfo.setName(Name);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean setMimeDir(String link) {
        boolean result;
        try {
            String ext = UtilsMime.getExtension(link, "MP4");
            Utils.log(TAG, "ext [" + ext + "]");
            mInfo.setMime(ext);
            mInfo.setDir(UtilsFolder.getFolderByExtension(ext));
            result = true;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setMimeDir");
            FirebaseCrash.report(e);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * The same URL becomes both thumbnail and full image, and it is kept only when longer than 10
     * characters.
     */
    private boolean setThumbnail(String html) {
        try {
            String url = UtilsMatcher.findRegex(html,
                    "<\\s*meta.*?property\\s*=\\s*['\"]twitter:image:src['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
            Utils.log(TAG, "Thumbnail [" + url + "]");

            // Fall back to the Open Graph image
            if (url.length() < 10)
                url = UtilsMatcher.findRegex(html,
                        "<\\s*meta.*?property\\s*=\\s*['\"]og:image['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);

            if (url.length() > 10) {
                mInfo.setUrlThumbnail(url);
                mInfo.setUrlImage(url);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Skipped unless the show-size setting is on; a size of zero or less is not stored.
     */
    private boolean setSize(String Link) {
        try {
            if (UtilsSettings.checkShowSize()) {
                int iSize = UtilsLink.getSize(Link);
                if (iSize > 0) {
                    mInfo.setSize(iSize);
                    return true;
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setSize");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }

}
