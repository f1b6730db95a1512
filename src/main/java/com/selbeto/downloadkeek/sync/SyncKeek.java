/*
 * Resolves a Keek page into a downloadable video link and fills the shared ItemLinks with MP4
 * type, folder, name, preview image and optional size. doInBackground fetches the page once over
 * https, then getLinkDownload, setName and setImages each search that same HTML for meta or media
 * tags, and setSize queries the resolved link. get_cancel is checked between steps so stopping
 * takes effect before the next call. The listener receives the item from onPostExecute, or from
 * onCancelled with ERROR_STOP_CHECK.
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

public class SyncKeek extends AsyncTask<ItemLinks, Void, ItemLinks> {
    private static final String TAG = "SYNC_KEEK";

    public interface sync_keek_Listener {
        void onComplete(ItemLinks info);
    }
    private sync_keek_Listener mListener;
    private ItemLinks mInfo;

    public SyncKeek(ItemLinks info, sync_keek_Listener call) {
        mInfo = info;
        mListener = call;
    }

    /**
     * Works on the item passed to the constructor, not on params. Exceptions are swallowed, so the
     * item may come back partly filled and without updateError.
     */
    protected ItemLinks doInBackground(ItemLinks... params) {
        try {
            if (get_cancel()) return mInfo;

            String SourceHTML, linkDownload;

            linkDownload = UtilsLink.httpToHttps(mInfo.getLinkDownload());
            SourceHTML = UtilsLink.getSourceHtml(linkDownload);

            if (get_cancel()) return mInfo;
            linkDownload = getLinkDownload(SourceHTML);
            Utils.log(TAG, "link download ["+linkDownload+"]");
            if (get_cancel()) return mInfo;

            // Failure here is reported as ERROR_DEL_IN_KEEK; getLinkDownload returns "" or a
            // string over 10 characters, so "" (length 0) takes this branch.
            if (linkDownload.length() < 10) {
                mInfo.setError(UtilsError.ERROR_DEL_IN_KEEK);
                return mInfo;
            }
            mInfo.setLinkDownload(linkDownload);

            if (get_cancel()) return mInfo;
            // Mime and folder are always MP4 and are set only after a link was found, so a failed
            // page leaves them as they were.
            setMimeDir();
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
     * Listener exceptions are reported to crash reporting rather than escaping the main thread.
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
     * AsyncTask runs this instead of onPostExecute after cancel, so the listener still hears once.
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
     * Stops when the task is cancelled, the item's check flag is cleared, or FrgntNew.bDestroy is
     * set, marking ERROR_STOP_CHECK; an exception while checking yields false.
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
     * Tries five sources in order, og:video:url, og:video:secure_url, a video tag's
     * data-video-file, the first source tag's src, then twitter:player:stream's value, each with
     * "embed" passed to findRegexIfNot. The first result longer than 10 characters wins; otherwise
     * "" is returned.
     */
    private String getLinkDownload(String SourceHTML) {
        try {
            /*
             * <meta property="og:video:url" content="..."/>
             * <meta property="og:video:secure_url" content="..."/>
             * <meta name="twitter:player:stream" class="js-tweet-player-stream" value="..."/>
             */
            String url = UtilsMatcher.findRegexIfNot(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:video:url['\"].*?content\\s*=\\s*['\"]([^'\"]*)", "embed");
            if (url.length() > 10) return url;
            url = UtilsMatcher.findRegexIfNot(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:video:secure_url['\"].*?content\\s*=\\s*['\"]([^'\"]*)", "embed");
            if (url.length() > 10) return url;
            url = UtilsMatcher.findRegexIfNot(SourceHTML, "<\\s*video.*?data-video-file\\s*=\\s*['\"]([^'\"]*)", "embed");
            if (url.length() > 10) return url;
            url = UtilsMatcher.findRegexIfNot(SourceHTML, "<\\s*source.*?src\\s*=\\s*['\"]([^'\"]*)", "embed");
            if (url.length() > 10) return url;
            url = UtilsMatcher.findRegexIfNot(SourceHTML, "<\\s*meta.*?name\\s*=\\s*['\"]twitter:player:stream['\"].*?value\\s*=\\s*['\"]([^'\"]*)", "embed");
            if (url.length() > 10) return url;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    private boolean setMimeDir() {
        try {
            mInfo.setMime("MP4");
            mInfo.setDir(UtilsFolder.getFolderByExtension("MP4"));
            return true;
        } catch(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setMimeDir");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Name comes from og:description, else og:title, else twitter:title, used as found with no
     * cleanup; if all are empty the item's name is left unchanged.
     */
    private boolean setName(String SourceHTML) {
        try {
            /*
             * <meta property="og:description" content="..."/>
             *
             * <meta property="og:title" content="Unknown Title"/>
             */
            String title = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:description['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
            if (Utils.isEmpty(title)) {
                title = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:title['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
                if (Utils.isEmpty(title)) {
                    title = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?name\\s*=\\s*['\"]twitter:title['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
                }
            }
            if (!Utils.isEmpty(title)) {
                Utils.log(TAG, "name ["+title+"]");
                mInfo.setName(title);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Falls back to twitter:image when og:image is under 10 characters; the chosen URL is both
     * thumbnail and full image, and only a result over 10 characters is stored.
     */
    private boolean setImages(String SourceHTML) {
        try {
            /*
             * <meta property="og:image" content="..."/>
             * <meta name="twitter:image" content="...">
             */
            String img = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?property\\s*=\\s*['\"]og:image['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
            if (img.length() < 10) {
                img = UtilsMatcher.findRegex(SourceHTML, "<\\s*meta.*?name\\s*=\\s*['\"]twitter:image['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
            }
            if (img.length() > 10) {
                Utils.log(TAG, "img ["+img+"]");
                mInfo.setUrlThumbnail(img);
                mInfo.setUrlImage(img);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Queries the resolved link only when the show-size setting is on; sizes of 0 or below are
     * discarded.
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
