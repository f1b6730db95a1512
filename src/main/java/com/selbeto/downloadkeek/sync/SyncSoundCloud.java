/*
 * Turns a SoundCloud track link into a direct download link off the UI thread and fills in the
 * ItemLinks item given to the constructor. doInBackground upgrades the link to https, then tries
 * three resolver sites in turn. It moves to the next site whenever either returned URL is under 10
 * characters. Each lookup records its site in the static WEB field, and that value then decides
 * how type, folder, name, thumbnail and size are read from the chosen response. get_cancel is
 * polled between steps, and the listener gets the item from onPostExecute or onCancelled.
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

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class SyncSoundCloud extends AsyncTask<ItemLinks, Void, ItemLinks> {

    private static final String TAG = "SYNC_SOUNDCLOUD";
    /**
     * Called on the UI thread with the finished or stopped item; it is the only way results leave
     * this task.
     */
    private sync_soundcloud_Listener mListener;
    private ItemLinks mInfo;
    /**
     * Each getLinksIn method sets this before its request, so after the fallback chain it names
     * the last site tried. Because it is static, all instances share one value.
     */
    private static int WEB = 0;
    private static final int SAVEDEO_COM = 0;
    private static final int CLIP_CONVERTER_COM = 1;
    private static final int DOWNLOADER_COM = 2;

    public SyncSoundCloud(ItemLinks info, sync_soundcloud_Listener call) {
        this.mInfo = info;
        this.mListener = call;
    }

    @Override
    protected ItemLinks doInBackground(ItemLinks... params) {
        try {
            if (get_cancel()) {
                return mInfo;
            }

            final String linkHttps = UtilsLink.httpToHttps(mInfo.getLinkDownload());

            if (get_cancel()) {
                return mInfo;
            }

            // Each lookup returns {response body, original link, download link}, with all three
            // left as empty strings when it gives up early.
            String[] Links = getLinksInSavedeo(linkHttps);
            if (get_cancel()) {
                return mInfo;
            }

            String html = Links[0];
            String urlOriginal = Links[1];
            String urlDownload = Links[2];

            // A link under 10 characters counts as not found; for example, an empty result of
            // length 0 sends the task on to the next site.
            if (urlOriginal.length() < 10 || urlDownload.length() < 10) {
                Links = getLinksInClipConverter(linkHttps);
                if (get_cancel()) {
                    return mInfo;
                }

                html = Links[0];
                urlOriginal = Links[1];
                urlDownload = Links[2];

                if (urlOriginal.length() < 10 || urlDownload.length() < 10) {
                    Links = getLinksInDownloader(linkHttps);
                    if (get_cancel()) {
                        return mInfo;
                    }

                    html = Links[0];
                    urlOriginal = Links[1];
                    urlDownload = Links[2];
                }
            }

            if (get_cancel()) {
                return mInfo;
            }

            // Reached only when the last site tried produced both links, so WEB below names the
            // site whose response is in html.
            if (urlOriginal.length() < 10 || urlDownload.length() < 10) {
                mInfo.setError(UtilsError.ERROR_URL);
                return mInfo;
            }

            mInfo.setLinkDownload(urlDownload);

            // The site that produced the links decides which extension key is read from its
            // response.
            switch (WEB) {
                case CLIP_CONVERTER_COM: {

                    if (get_cancel()) {
                        return mInfo;
                    }

                    // The "filetype" value is read from the response text that follows the
                    // original link.
                    setMimeDir(html, urlOriginal, urlDownload, "filetype");
                    setName(html);
                    setImages(html);

                    if (get_cancel()) {
                        return mInfo;
                    }

                    // Size comes the same way, for example "1234" taken from
                    // `...link","size":"1234"`; a missing or non-numeric value leads setSize to
                    // its fallback.
                    String downloadSize = getDataAfterLink(html, urlOriginal, "size");
                    setSize(urlDownload, downloadSize);

                    break;
                }
                case DOWNLOADER_COM: {

                    if (get_cancel()) {
                        return mInfo;
                    }

                    setMimeDir(html, urlOriginal, urlDownload, "ext");
                    setName(html);
                    setImages(html);

                    if (get_cancel()) {
                        return mInfo;
                    }

                    // "-1" means no size is known, so setSize may ask the link itself.
                    setSize(urlDownload, "-1");

                    break;
                }

                default: {

                    if (get_cancel()) {
                        return mInfo;
                    }

                    // The first site's response is not searched for a type; MP3 is assumed.
                    setMimeDir();
                    setName(html);
                    setImages(html);

                    if (get_cancel()) {
                        return mInfo;
                    }

                    setSize(urlDownload, "-1");

                    break;
                }
            }

            UtilsError.updateError(mInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mInfo;
    }

    @Override
    protected void onPostExecute(ItemLinks result) {
        // Listener failures are logged and reported to Firebase Crash rather than rethrown.
        try {
            mListener.onComplete(result);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onPostExecute");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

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
     * Returns true, and marks the item ERROR_STOP_CHECK, when the task is cancelled, the item is
     * unchecked, or FrgntNew.bDestroy is set. If the check itself throws, it reports the error and
     * returns false, so work goes on.
     */
    private boolean get_cancel() {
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
     * Sends the link as an encoded url query parameter and keeps an href filtered by
     * "media.sndcdn". That same URL serves as both original and download link, with no
     * getFilterLink pass.
     */
    private String[] getLinksInSavedeo(String link) {
        String[] Links = {"", "", ""};
        try {
            WEB = SAVEDEO_COM;
            final String parameters = "url=" + URLEncoder.encode(link, "UTF-8");
            final String finalLink = "https://savedeo.com/download?" + parameters;
            final String html = UtilsLink.getSourceHtml(finalLink);
            final String urlOriginal = UtilsMatcher.findRegexIfOr(html, "href\\s*=\\s*['\"]([^'\"]*)", "media.sndcdn", true);
            Utils.log(TAG, "SAVEDEO_COM [" + urlOriginal + "]");
            Links = new String[]{html, urlOriginal, urlOriginal};
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Links;
    }

    /**
     * Posts the link as mediaurl. An empty reply, or one mentioning both "redirect" and "captcha",
     * leaves the empty result.
     */
    private String[] getLinksInClipConverter(String link) {
        String[] Links = {"", "", ""};
        try {
            WEB = CLIP_CONVERTER_COM;
            final String parameters = "mediaurl=" + URLEncoder.encode(link, "UTF-8");
            final String murl = "http://www.clipconverter.cc/check.php";

            final String html = UtilsLink.getSourceHtmlPost(murl, parameters, true);

            if (Utils.isEmpty(html)) return Links;

            if (UtilsMatcher.containsText(html, "redirect", true) && UtilsMatcher.containsText(html, "captcha", true))
                return Links;

            // The raw match keeps the escaping of the response; getFilterLink cleans it for
            // downloading, while the raw form is kept for getDataAfterLink to find in html.
            final String urlOriginal = UtilsMatcher.findRegexIfOr(html, "(https?:[^'\"]*)", "stream", false);
            final String urlDownload = getFilterLink(urlOriginal);
            Utils.log(TAG, "CLIP_CONVERTER_COM [" + urlOriginal + "]");
            Utils.log(TAG, "CLIP_CONVERTER_COM [" + urlDownload + "]");

            if (urlOriginal.length() < 10 || urlDownload.length() < 10) return Links;

            Links = new String[]{html, urlOriginal, urlDownload};

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Links;
    }

    /**
     * Same flow as the previous site, with a url form field and no captcha check.
     */
    private String[] getLinksInDownloader(String link) {
        String[] Links = {"", "", ""};
        try {
            WEB = DOWNLOADER_COM;
            final String parameters = "url=" + URLEncoder.encode(link, "UTF-8");
            final String murl = "http://soundcloud.downloader.online/ajax.php";

            final String html = UtilsLink.getSourceHtmlPost(murl, parameters, true);
            if (Utils.isEmpty(html)) return Links;

            final String urlOriginal = UtilsMatcher.findRegexIfOr(html, "(https?:[^'\"]*)", "stream", false);
            final String urlDownload = getFilterLink(urlOriginal);
            Utils.log(TAG, "DOWNLOADER_COM [" + urlOriginal + "]");
            Utils.log(TAG, "DOWNLOADER_COM [" + urlDownload + "]");

            if (urlOriginal.length() < 10 || urlDownload.length() < 10) return Links;

            Links = new String[]{html, urlOriginal, urlDownload};
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Links;
    }

    private String getDataAfterLink(String html, String link, String find) {
        String data = "";
        try {
            // Pattern.quote makes characters such as '?' and '.' in the link literal. [^<]* lets
            // the key sit anywhere after the link up to the next '<'. The key may be in JSON or
            // attribute form, so both `"size":"42"` and `size"="42"` yield 42.
            final String param = Pattern.quote(link) + "[^<]*" + find + "\\s*['\"]\\s*:?\\s*['\"]([^'\"]*)";
            data = UtilsMatcher.findRegex(html, param, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    private String getFilterLink(String link) {
        String murl = link;
        try {
            if (murl.contains("#"))
                murl = murl.substring(0, murl.indexOf("#"));

            murl = URLDecoder.decode(Utils.fromHtml(murl), "UTF-8");
            murl = murl.replaceAll("\\\\", "");
            return murl;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return murl;
    }

    /**
     * Uses the key's value as the type, falling back to UtilsMime.getExtension on the download URL
     * with "MP3". The save folder is then chosen from that type.
     */
    private boolean setMimeDir(String html, String urlOriginal, String urlDownload, String find) {
        try {
            String mime = getDataAfterLink(html, urlOriginal, find);
            Utils.log(TAG, "ext [" + mime + "]");
            if (Utils.isEmpty(mime)) mime = UtilsMime.getExtension(urlDownload, "MP3");
            mInfo.setMime(mime);
            mInfo.setDir(UtilsFolder.getFolderByExtension(mime));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean setMimeDir() {
        try {
            final String mime = "MP3";
            mInfo.setMime(mime);
            mInfo.setDir(UtilsFolder.getFolderByExtension(mime));
            return true;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setMimeDir.Empty");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * def is a size already known from the response, or "-1". A value that parses to anything but
     * -1 is stored as given. Otherwise the link is queried only if UtilsSettings.checkShowSize()
     * allows it, and only a positive result is stored. A non-numeric def throws and ends in -1.
     */
    private int setSize(String link, String def) {
        int iSize = -1;
        try {
            if (!Utils.isEmpty(def))
                iSize = Integer.parseInt(def);

            if (iSize != -1) {
                mInfo.setSize(iSize);
                return iSize;
            }

            if (UtilsSettings.checkShowSize()) {
                iSize = UtilsLink.getSize(link);
                if (iSize > 0) {
                    mInfo.setSize(iSize);
                    return iSize;
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setSize");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Tries og:title meta, then "filename", "id3title" and "title" keys, in that order. Only the
     * key matches pass through unicodeToString. The quote needed before "title" stops it matching
     * inside "id3title". An empty result leaves the item's name unchanged.
     */
    private boolean setName(String html) {
        try {
            final String vtitle = "<\\s*meta.*?property\\s*=\\s*['\"]og:title['\"].*?content\\s*=\\s*['\"]([^'\"]*)";
            String name = UtilsMatcher.findRegex(html, vtitle, false);

            if (Utils.isEmpty(name)) {
                name = Utils.unicodeToString(UtilsMatcher.findRegex(html, "filename\\s*['\"]\\s*:?\\s*['\"]([^'\"]*)", false));

                if (Utils.isEmpty(name)) {
                    name = Utils.unicodeToString(UtilsMatcher.findRegex(html, "id3title\\s*['\"]\\s*:?\\s*['\"]([^'\"]*)", false));

                    if (Utils.isEmpty(name))
                        name = Utils.unicodeToString(UtilsMatcher.findRegex(html, "['\"]title\\s*['\"]\\s*:?\\s*['\"]([^'\"]*)", false));
                }
            }

            Utils.log(TAG, "name [" + name + "]");
            if (Utils.isEmpty(name)) return false;

            mInfo.setName(name);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Tries og:image, then "thumbnail", then "thumb" keys, cleaning each through getFilterLink
     * before its length test.
     */
    private boolean setImages(String html) {
        try {
            final String vimage = "<\\s*meta.*?property\\s*=\\s*['\"]og:image['\"].*?content\\s*=\\s*['\"]([^'\"]*)";
            String img = UtilsMatcher.findRegex(html, vimage, false);
            img = getFilterLink(img);

            if (img.length() < 10) {
                img = UtilsMatcher.findRegex(html, "thumbnail\\s*['\"]\\s*:?\\s*['\"]([^'\"]*)", false);
                img = getFilterLink(img);
                if (img.length() < 10) {
                    img = UtilsMatcher.findRegex(html, "thumb\\s*['\"]\\s*:?\\s*['\"]([^'\"]*)", false);
                    img = getFilterLink(img);
                }
            }

            Utils.log(TAG, "img [" + img + "]");

            if (img.length() > 10) {
                // The thumbnail is the image URL passed through UtilsMatcher.replaceAll with
                // "t500x500" and "large"; the unchanged URL is kept as the full image.
                mInfo.setUrlThumbnail(UtilsMatcher.replaceAll(img, "t500x500", "large", true));
                mInfo.setUrlImage(img);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public interface sync_soundcloud_Listener {
        void onComplete(ItemLinks info);
    }
}
