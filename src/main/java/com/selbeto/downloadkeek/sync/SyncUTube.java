/*
 * Resolves a YouTube link into a list of downloadable formats on a background thread, filling in
 * the ItemLinks record given to the constructor. doInBackground extracts the video id, requests
 * get_video_info in the device language, and reads the URL-encoded reply key by key: title, four
 * image candidates, a reason key that stops the task with an error, and the stream map, which
 * get_para splits into one ItemMultiLinks per format. setInfo then picks one format through
 * UtilsUTube.getInfoByTag and makes it the record's download link, after which size, thumbnail and
 * image are filled in. get_cancel is polled between steps and inside the parse loops, and
 * onPostExecute or onCancelled passes the record to the listener.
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
import com.selbeto.downloadkeek.utils.UtilsMime;
import com.selbeto.downloadkeek.utils.UtilsSettings;
import com.selbeto.downloadkeek.utils.UtilsUTube;
import com.google.firebase.crash.FirebaseCrash;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class SyncUTube extends AsyncTask<ItemLinks, Void, ItemLinks> {

    private static final String TAG = "SYNC_U_TUBE";

    private ItemLinks mInfo;
    private sync_utube_Listener mListener;

    public interface sync_utube_Listener {
        void onComplete(ItemLinks mInfo);
    }

    public SyncUTube(ItemLinks mInfo, sync_utube_Listener aListener) {
        this.mInfo = mInfo;
        mListener = aListener;
    }

    @Override
    protected ItemLinks doInBackground(ItemLinks... params) {
        try {
            // The query ends with hl= so that the language code appended next becomes its value;
            // the version and video_id parameters follow it.
            String sLinkGVI = "https://www.youtube.com/get_video_info?eurl=http%3A%2F%2Ftwitter.com%2F&sts=16407&hl=";
            ArrayList<ItemMultiLinks> mMultiLinks = new ArrayList<>();
            String sGetInfo, sLanguage, sVideoID, sThumbnailUrl, sIurlmq, sIurl, sIurlhq, sKey, sVal;

            // check cancel
            if (get_cancel()) return mInfo;

            // link video
            sVideoID = UtilsUTube.getId(mInfo.getLinkDownload());
            Utils.log(TAG, "id Video [" + sVideoID + "]");

            // get_video_info
            sLanguage = Locale.getDefault().getLanguage();
            // For example, with the language "en" and the id abc the request ends in
            // hl=en&version=3&video_id=abc.
            sGetInfo = UtilsLink.getSourceHtml(sLinkGVI + sLanguage + "&version=3&video_id=" + sVideoID);

            // check cancel
            if (get_cancel()) return mInfo;

            // check get_video_info
            if (Utils.isEmpty(sGetInfo)) {
                mInfo.setError(UtilsError.ERROR_URL);
                return mInfo;
            }

            // Starting all four image candidates as empty strings lets setThumbnail and setImage
            // skip any the reply did not contain.
            sThumbnailUrl = sIurlmq = sIurl = sIurlhq = "";
            // Scanner splits the reply on whitespace, and each token is then split on & into
            // key=value pairs.
            Scanner mScanner = new Scanner(sGetInfo);
            while (mScanner.hasNext()) {
                // check cancel
                if (get_cancel()) return mInfo;

                String[] values = mScanner.next().split("&");
                for (String value : values) {
                    // check cancel
                    if (get_cancel()) return mInfo;

                    // Pairs with no = sign or an empty value give fewer than two parts and are
                    // skipped; only the first two parts are read.
                    String[] parameter = value.split("=");
                    if (parameter.length > 1) {
                        sKey = Utils.fromHtml(URLDecoder.decode(parameter[0], "UTF-8"));
                        sVal = Utils.fromHtml(URLDecoder.decode(parameter[1], "UTF-8"));

                        // A reason key ends the whole task at once with the state or error that
                        // checkError stored in the record.
                        if (checkError(sKey, sVal)) return mInfo;
                        switch (sKey) {
                            case "title":
                                Utils.log(TAG, "title [" + sVal + "]");
                                mInfo.setName(sVal);
                                break;

                            // set thumbnail url
                            case "thumbnail_url":
                                Utils.log(TAG, "thumbnail_url [" + sVal + "]");
                                sThumbnailUrl = sVal;
                                break;
                            case "iurl":
                                Utils.log(TAG, "iurl [" + sVal + "]");
                                sIurl = sVal;
                                break;
                            case "iurlmq":
                                Utils.log(TAG, "iurlmq [" + sVal + "]");
                                sIurlmq = sVal;
                                break;
                            case "iurlhq":
                                Utils.log(TAG, "iurlhq [" + sVal + "]");
                                sIurlhq = sVal;
                                break;

                            // url download
                            case "url_encoded_fmt_stream_map":
                                Utils.log(TAG, "url_encoded_fmt_stream_map [" + sVal + "]");

                                String mime, link;
                                int tag;
                                // The stream map value was decoded once above; each
                                // comma-separated format still holds &-joined fields, which
                                // get_para decodes again.
                                String[] sInfo = sVal.split(",");
                                for (String format : sInfo) {
                                    // check cancel
                                    if (get_cancel()) return mInfo;

                                    String[] para = get_para(format);
                                    // A format without an itag is skipped.
                                    if (Utils.isEmpty(para[2])) continue;
                                    mime = para[0];
                                    link = para[1];
                                    // A non-numeric itag throws here, and the outer catch then
                                    // ends the whole method with the record as filled so far.
                                    tag = Integer.parseInt(para[2]);

                                    // Each format is added unselected with size -1; only the one
                                    // chosen by setInfo is marked selected and sized later.
                                    if (link.length() > 10)
                                        mMultiLinks.add(new ItemMultiLinks(0L, tag, -1, link, mime, "", "", "", false));
                                }
                                break;
                        }
                    }
                }
            }

            if (get_cancel()) return mInfo;
            // A reply that listed no usable format is reported as ERROR_URL.
            if (mMultiLinks.size() < 1) {
                mInfo.setError(UtilsError.ERROR_URL);
                return mInfo;
            }

            if (get_cancel()) return mInfo;
            ItemMultiLinks changeInfo = setInfo(mMultiLinks);
            if (changeInfo == null) {
                mInfo.setError(UtilsError.ERROR_URL);
                return mInfo;
            }

            // set size
            if (get_cancel()) return mInfo;
            // The size is stored on both the chosen format and the record, and only when the
            // show-size setting is on and the size is positive.
            if (UtilsSettings.checkShowSize()) {
                int iSize = UtilsLink.getSize(changeInfo.getLink());
                if (iSize > 0) {
                    changeInfo.setSize(iSize);
                    mInfo.setSize(iSize);
                }
            }

            // get links
            mInfo.setMultiLink(mMultiLinks);

            // thumbnail & image
            if (get_cancel()) return mInfo;
            setThumbnail(sThumbnailUrl, sIurlmq, sIurl, sIurlhq);
            if (get_cancel()) return mInfo;
            setImage(sThumbnailUrl, sIurlmq, sIurl, sIurlhq);

            // check error
            if (get_cancel()) return mInfo;
            // Called last, once every field it may inspect has been set.
            UtilsError.updateError(mInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mInfo;
    }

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

    @Override
    protected void onCancelled() {
        try {
            // AsyncTask calls this in place of onPostExecute after a cancel, so the listener still
            // receives the record, marked with ERROR_STOP_CHECK.
            mInfo.setError(UtilsError.ERROR_STOP_CHECK);
            mListener.onComplete(mInfo);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onCancelled");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Each empty branch falls through to the stop code: the task was cancelled, the record's check
     * flag was cleared, or FrgntNew.bDestroy is set; unlike SyncTwitter, no extra flag is raised.
     */
    private boolean get_cancel() {
        try {
            if (isCancelled()) {
            } else if (!mInfo.getCheck()) {
            } else if (FrgntNew.bDestroy) {
            } else {
                return false;
            }
            mInfo.setError(UtilsError.ERROR_STOP_CHECK);
            return true;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "get_cancel");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reacts only to the reason key and keeps the text before the first <u>, so "Video
     * unavailable<u>more</u>" stores "Video unavailable" as the state. If that text turns empty
     * after fromHtml, ERROR_URL is set instead; a reason that starts with <u> returns false and
     * parsing goes on.
     */
    private boolean checkError(String sKey, String sVal) {
        try {
            if (sKey.equals("reason")) {

                String[] reason = sVal.split("<u>");
                String sState = "";

                if (!Utils.isEmpty(reason[0])) {
                    sState = Utils.fromHtml(reason[0]);

                    if (!Utils.isEmpty(sState)) {
                        mInfo.setState(sState);
                        mInfo.setError(UtilsError.ERROR_OTHER_NEW_STATE);
                    } else {
                        mInfo.setError(UtilsError.ERROR_URL);
                    }

                    return true;
                }

            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkError");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The image prefers iurlhq, then iurl, then iurlmq, then thumbnail_url; when all four are
     * empty the record keeps its current image.
     */
    private void setImage(String sThumbnailUrl, String sIurlmq, String sIurl, String sIurlhq) {
        try {
            // image & thumbnail
            if (!Utils.isEmpty(sIurlhq)) {
                mInfo.setUrlImage(sIurlhq);
            } else if (!Utils.isEmpty(sIurl)) {
                mInfo.setUrlImage(sIurl);
            } else if (!Utils.isEmpty(sIurlmq)) {
                mInfo.setUrlImage(sIurlmq);
            } else if (!Utils.isEmpty(sThumbnailUrl)) {
                mInfo.setUrlImage(sThumbnailUrl);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setImage");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * The thumbnail reverses the image order and prefers thumbnail_url, then iurlmq, then iurl,
     * then iurlhq.
     */
    private void setThumbnail(String sThumbnailUrl, String sIurlmq, String sIurl, String sIurlhq) {
        try {
            // image & thumbnail
            if (!Utils.isEmpty(sThumbnailUrl)) {
                mInfo.setUrlThumbnail(sThumbnailUrl);
            } else if (!Utils.isEmpty(sIurlmq)) {
                mInfo.setUrlThumbnail(sIurlmq);
            } else if (!Utils.isEmpty(sIurl)) {
                mInfo.setUrlThumbnail(sIurl);
            } else if (!Utils.isEmpty(sIurlhq)) {
                mInfo.setUrlThumbnail(sIurlhq);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setThumbnail");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Copies the link and extension of the format chosen by UtilsUTube.getInfoByTag into the
     * record and uses that extension to choose the folder. It returns null when no format is
     * chosen or an error occurs, and the caller turns that into ERROR_URL.
     */
    private ItemMultiLinks setInfo(ArrayList<ItemMultiLinks> mMultiLinks) {
        try {
            ItemMultiLinks changeInfo = UtilsUTube.getInfoByTag(mMultiLinks);

            if (changeInfo != null) {
                String sMime = changeInfo.getMime();

                // update info
                mInfo.setLinkDownload(changeInfo.getLink());
                mInfo.setMime(sMime);
                mInfo.setDir(UtilsFolder.getFolderByExtension(sMime));

                changeInfo.setSelected(true);
                return changeInfo;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setInfo");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return null;
    }

    // returns {extension, url, itag}
    private String[] get_para(String format) {
        // Every slot starts as an empty string, so callers can test with isEmpty without guarding
        // against null.
        String[] val = new String[]{"", "", ""};
        try {
            String sigS, sig, signature;
            sigS = sig = signature = "";
            String[] param = format.split("&");

            for (String par : param) {
                String para = URLDecoder.decode(par, "UTF-8");
                // The inner try keeps one bad field from losing the fields already read in this
                // format.
                try {
                    if (para.startsWith("type=")) {
                        val[0] = UtilsMime.getExtensionInMime(para.substring(5).trim(), "MP4");
                        Utils.log(TAG, "type [" + val[0] + "]");
                    } else if (para.startsWith("url=")) {
                        val[1] = para.substring(4).trim();
                        Utils.log(TAG, "url [" + val[1] + "]");
                    } else if (para.startsWith("itag=")) {
                        val[2] = para.substring(5).trim();
                        Utils.log(TAG, "itag [" + val[2] + "]");
                    } else if (para.startsWith("s=")) {
                        sigS = para.substring(2).trim();
                        Utils.log(TAG, "s [" + sigS + "]");
                    } else if (para.startsWith("sig=")) {
                        sig = para.substring(4).trim();
                        Utils.log(TAG, "sig [" + sig + "]");
                    } else if (para.startsWith("signature=")) {
                        signature = para.substring(10).trim();
                        Utils.log(TAG, "signature [" + signature + "]");
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // Without a url there is nothing to sign; the caller then sees an empty link, which
            // fails its length test.
            if (Utils.isEmpty(val[1])) return val;
            String sSign = "";
            // The signature is taken from s first, then sig, then signature, and only one of them
            // is used.
            if (!Utils.isEmpty(sigS)) {
                sSign = sigS;
            } else if (!Utils.isEmpty(sig)) {
                sSign = sig;
            } else if (!Utils.isEmpty(signature)) {
                sSign = signature;
            }
            if (!Utils.isEmpty(sSign) && !val[1].contains(sSign)) val[1] += "&signature=" + sSign;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

}
