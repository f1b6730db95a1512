/*
 * Resolves a media item through the savedeo download page. doInBackground URL-encodes the item's
 * current download link into a query, fetches the page HTML and takes a title and a preview image
 * from its meta tags. It then scans table rows and their cells for links whose event attribute
 * names a recognized extension. The first accepted cell supplies the item's main link, extension,
 * folder and size, and when more than one cell is accepted the whole list is attached as
 * multi-links. get_cancel runs between steps and on every loop pass. The listener receives the
 * shared ItemLinks from onPostExecute, or from onCancelled after cancellation.
 */
package com.selbeto.downloadkeek.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.adapter.ItemMultiLinks;
import com.selbeto.downloadkeek.fragment.FrgntNew;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsError;
import com.selbeto.downloadkeek.utils.UtilsFolder;
import com.selbeto.downloadkeek.utils.UtilsLink;
import com.selbeto.downloadkeek.utils.UtilsMatcher;
import com.selbeto.downloadkeek.utils.UtilsMime;
import com.selbeto.downloadkeek.utils.UtilsSettings;
import com.google.firebase.crash.FirebaseCrash;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SyncSavedeo extends AsyncTask<ItemLinks, Void, ItemLinks> {

    private static final String TAG = "SYNC_SAVEDEO";
    /**
     * Receives mInfo from onPostExecute or onCancelled; SyncShort uses it to pass the result on to
     * its own listener.
     */
    private sync_savedeo_Listener mListener;
    /**
     * The single item this task mutates in place and returns; the execute() arguments in params
     * are never read.
     */
    private ItemLinks mInfo;

    interface sync_savedeo_Listener {
        void onComplete(ItemLinks info);
    }

    SyncSavedeo(ItemLinks info, sync_savedeo_Listener call) {
        mInfo = info;
        mListener = call;
    }

    /**
     * Every exit returns mInfo. A cancel exit carries ERROR_STOP_CHECK from get_cancel, an empty
     * page leaves it untouched, and only a full pass updates link, name, mime, folder and size.
     */
    @Override
    protected ItemLinks doInBackground(ItemLinks... params) {
        try {
            if (get_cancel()) return mInfo;

            // Build the savedeo request
            String parameters = "url=" + URLEncoder.encode(mInfo.getLinkDownload(), "UTF-8");
            // The original link is the only query parameter, encoded as UTF-8 so that its own '?',
            // '&' and '/' characters survive inside the query string.
            String finalLink = "https://savedeo.com/download?" + parameters;
            Utils.log(TAG, "finalLink [" + finalLink + "]");
            // Get html
            String html = UtilsLink.getSourceHtml(finalLink);
            // No page means nothing to parse, so the item goes back exactly as it came in.
            if (Utils.isEmpty(html)) return mInfo;

            if (get_cancel()) return mInfo;

            String sLinkDownloadOne = "", sTitleOne = "", sUrlImageOne = "", sExtOne = "",
                    sDirOne = "";
            // -1 stands for an unknown size and is kept unless getSize finds a positive value.
            int iSizeOne = -1;

            // Get title and link image
            sTitleOne = getTitle(html);
            sUrlImageOne = getUrlImage(html);

            if (get_cancel()) return mInfo;

            // Counts accepted cells; it is each item's id, the suffix of its title, and the flag
            // for which item is the first.
            int xId = 0;
            ArrayList<ItemMultiLinks> mMultiLinkImages = new ArrayList<>();

            // Walk table rows, then their cells
            final String rgx1 = "<(TR*)\\b[^>]*>(.*?)</\\1>";
            Matcher m1 = Pattern.compile(rgx1, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                    .matcher(html);
            // Each matched row's inner HTML (group 2) is matched again for cells, and each cell's
            // inner HTML is tested as a download candidate.
            while (m1.find()) {
                if (get_cancel()) return mInfo;

                String stringTR = m1.group(2);

                final String rgx2 = "<(TH|TD*)\\b[^>]*>(.*?)</\\1>";
                Matcher m2 = Pattern.compile(rgx2, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                        .matcher(stringTR);

                while (m2.find()) {
                    if (get_cancel()) return mInfo;

                    String stringTD = m2.group(2);

                    // The link must appear in an href that follows an event attribute. Links of 10
                    // characters or fewer are treated as missing and the cell is skipped.
                    String sLinkDownloadItem = UtilsMatcher.findRegex(stringTD,
                            "event\\s*=.*?href\\s*=\\s*[>'\"](.*?)[>'\"]*\"", true);
                    if (Utils.isEmpty(sLinkDownloadItem) || sLinkDownloadItem.length() <= 10)
                        continue;

                    String sExtItem = getExtItem(stringTD, "");
                    String sTitleItem = getTitleItem(stringTD, sTitleOne, sExtItem, xId);
                    int iSizeItem = -1;

                    // A cell counts only when getExtItem recognized an extension, because the
                    // default passed in is empty; so a cell whose event parts name no known mime
                    // type never becomes an item.
                    if (Utils.isEmpty(sExtItem) || Utils.isEmpty(sTitleItem)) continue;

                    // Set variable one
                    if (xId == 0) {
                        // Only the first accepted cell fills the main values. Its size is the only
                        // one fetched, so every later item keeps size -1 and costs no extra
                        // request.
                        sLinkDownloadOne = sLinkDownloadItem;
                        sExtOne = sExtItem;
                        sDirOne = UtilsFolder.getFolderByExtension(sExtOne);
                        iSizeOne = iSizeItem = getSize(sLinkDownloadItem);
                    }

                    ItemMultiLinks IML = new ItemMultiLinks(xId, 0, iSizeItem, sLinkDownloadItem,
                            sExtItem, sTitleItem, "", "", xId == 0);

                    // ArrayList.add always returns true, so xId advances once per accepted cell.
                    if (mMultiLinkImages.add(IML)) xId++;
                }
            }

            if (get_cancel()) return mInfo;

            // length check one
            if (Utils.isEmpty(sLinkDownloadOne)) return mInfo;

            // length check array
            if (mMultiLinkImages.size() < 1) return mInfo;

            // Set var
            if (mMultiLinkImages.size() > 1) mInfo.setMultiLink(mMultiLinkImages);
            // A single result only replaces the main link; the multi-link list is stored only when
            // there are at least two choices.
            mInfo.setLinkDownload(sLinkDownloadOne);
            if (!Utils.isEmpty(sUrlImageOne)) {
                mInfo.setUrlImage(sUrlImageOne);
                mInfo.setUrlThumbnail(sUrlImageOne);
            }
            if (!Utils.isEmpty(sTitleOne)) mInfo.setName(sTitleOne);
            if (!Utils.isEmpty(sExtOne)) mInfo.setMime(sExtOne);
            if (!Utils.isEmpty(sDirOne)) mInfo.setDir(sDirOne);
            // Set even when it is -1, so an earlier size on the item is overwritten.
            mInfo.setSize(iSizeOne);

            // Check error
            if (Utils.isEmpty(mInfo.getName())) mInfo.setError(UtilsError.ERROR_NAME);
            // Name, mime and folder are checked in that order and each empty one calls setError.
            // The item then goes through UtilsError.updateError before its error is set to
            // NOT_ERROR_LINK.
            if (Utils.isEmpty(mInfo.getMime())) mInfo.setError(UtilsError.ERROR_MIME);
            if (Utils.isEmpty(mInfo.getDir())) mInfo.setError(UtilsError.ERROR_FOLDER);

            // Update error
            UtilsError.updateError(mInfo);

            // Set error
            mInfo.setError(UtilsError.NOT_ERROR_LINK);

        } catch (Exception e) {
            // Any failure, including an unsupported encoding or a regex or network error, leaves
            // mInfo as far as it got and still returns it to onPostExecute.
            e.printStackTrace();
        }

        return mInfo;
    }

    /**
     * Runs on the UI thread. A listener exception is reported to crash logging instead of escaping
     * the callback.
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
     * AsyncTask skips onPostExecute after cancel(), so the listener is told here instead, with the
     * item marked ERROR_STOP_CHECK.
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

    // get cancel
    private boolean get_cancel() {
        // Stops on any of three conditions: the task was cancelled, the item's check flag was
        // turned off, or the static FrgntNew.bDestroy is set. Each sets ERROR_STOP_CHECK before
        // returning true.
        try {
            if (isCancelled() || !mInfo.getCheck() || FrgntNew.bDestroy) {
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
     * Tries og:title, then og:description, then the description meta tag. It takes the first
     * non-empty content that does not mention "savedeo", filters it, and returns "" when none
     * qualifies.
     */
    private String getTitle(String html) {
        try {
            String og_title = UtilsMatcher.findRegex(html,
                    "<\\s*meta.*?property\\s*=\\s*['\"]og:title['\"]" +
                            ".*?content\\s*=\\s*['\"]([^'\"]*)", false);
            if (!Utils.isEmpty(og_title) && !UtilsMatcher.containsText(og_title, "savedeo", false))
                return getFilterTitle(og_title);

            String og_description = UtilsMatcher.findRegex(html,
                    "<\\s*meta.*?property\\s*=\\s*['\"]og:description['\"]" +
                            ".*?content\\s*=\\s*['\"]([^'\"]*)", false);
            if (!Utils.isEmpty(og_description) &&
                    !UtilsMatcher.containsText(og_description, "savedeo", false))
                return getFilterTitle(og_description);

            String description = UtilsMatcher.findRegex(html,
                    "<\\s*meta.*?name\\s*=\\s*['\"]description['\"]" +
                            ".*?content\\s*=\\s*['\"]([^'\"]*)", false);
            if (!Utils.isEmpty(description) &&
                    !UtilsMatcher.containsText(description, "savedeo", false))
                return getFilterTitle(description);
            
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getTitle");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds "<title> <ext> <id>". For an event value "x|mp4|My clip" with id 0, the result is "My
     * clip mp4 0". With no part and an empty page title it becomes "mp4 0 0", because the id is
     * appended twice.
     */
    private String getTitleItem(String td, String title, String ext, int id) {
        try {
            String sTitleItem = "";

            // Title is the last "|" part of the event attribute
            String regexTitleItem = UtilsMatcher.findRegex(td,
                    "event\\s*=\\s*[>'\"](.*?)[>'\"]", false);
            if (!Utils.isEmpty(regexTitleItem)) {
                // The last '|' part is the item's own title. An exception while reading it is
                // swallowed, so the page title is used instead.
                String[] splitRegexTitleItem = regexTitleItem.split("\\|");
                if (splitRegexTitleItem.length > 0)
                    try {
                        sTitleItem = getFilterTitle(splitRegexTitleItem[
                                splitRegexTitleItem.length - 1]);
                    } catch (Exception e) {
                    }
            }

            if (Utils.isEmpty(sTitleItem)) {
                sTitleItem = title;
            }

            if (!Utils.isEmpty(sTitleItem)) sTitleItem = sTitleItem + " " + ext;
            else sTitleItem = ext + " " + id;

            return sTitleItem + " " + id;

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getTitleItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return "";
    }

    // Strip links and @mentions
    private String getFilterTitle(String sTitle) {
        // Removes every http or https address up to the next whitespace and every '@' run enclosed
        // by non-letter characters, then trims. On failure it returns the text as filtered so far.
        try {
            sTitle = UtilsMatcher.replaceAll(sTitle, "https?://\\S+", "", false);
            sTitle = UtilsMatcher.replaceAll(sTitle, "[^\\p{L}]@.*?[^\\p{L}]", "", false);

            sTitle = sTitle.trim();

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getFilterTitle");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return sTitle;
    }

    /**
     * Returns the og:image content only when it is longer than 10 characters, otherwise "". The
     * caller uses it for both the image and the thumbnail.
     */
    private String getUrlImage(String html) {
        try {
            String s = UtilsMatcher.findRegex(html,
                    "<\\s*meta.*?property\\s*=\\s*['\"]og:image['\"]" +
                            ".*?content\\s*=\\s*['\"]([^'\"]*)", true);

            if (!Utils.isEmpty(s) && s.length() > 10)
                return s;

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getUrlImage");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return "";
    }

    // Extension is the second to last "|" part of the event attribute
    private String getExtItem(String td, String def) {
        // For an event value "x|mp4|My clip" the split gives three parts and the second to last,
        // "mp4", is the candidate. A value with no '|' yields def.
        try {
            String regexTitleItem = UtilsMatcher.findRegex(td,
                    "event\\s*=\\s*[>'\"](.*?)[>'\"]", false);
            if (Utils.isEmpty(regexTitleItem)) return def;

            String[] splitRegexTitleItem = regexTitleItem.split("\\|");
            if (splitRegexTitleItem.length <= 1) return def;

            try {
                String s = splitRegexTitleItem[splitRegexTitleItem.length - 2];
                // The candidate is accepted only when UtilsMime maps it to a real mime type;
                // otherwise def is returned.
                if (!Utils.isEmpty(UtilsMime.getRealMimeInExtension(s))) return s;
            } catch (Exception e) {
            }

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getExtItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return def;
    }

    /**
     * Makes a network request only when the show-size setting is on. Zero, negative and failed
     * results all become -1.
     */
    private int getSize(String Link) {
        try {
            if (UtilsSettings.checkShowSize()) {
                final int size = UtilsLink.getSize(Link);
                if (size > 0) return size;
            }

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getSize");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return -1;
    }

}
