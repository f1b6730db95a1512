/*
 * Resolves a Twitter page link into downloadable media on a background thread, filling in the
 * ItemLinks record given to the constructor and returning it. doInBackground fetches the page HTML
 * over https and tries three paths in order: video or GIF pages are resolved through two external
 * converter pages, pages with media images become a multi-link list built from og:image tags, and
 * any other page yields the first URL in its description as a short link. get_cancel is polled
 * between network steps and records a stop error when it fires. RUN_SHORT and CANCEL_CHECK are
 * written in the background and read by onPostExecute, which decides whether a short link gets an
 * extra RunnableCheckLink pass before the listener is told.
 */
package com.selbeto.downloadkeek.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.adapter.ItemMultiLinks;
import com.selbeto.downloadkeek.fragment.FrgntNew;
import com.selbeto.downloadkeek.other.RunnableCheckLink;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncTwitter extends AsyncTask<ItemLinks, Void, ItemLinks> {

    private static final String TAG = "SYNC_TWITTER";

    /**
     * The record that doInBackground changes in place and returns; the varargs passed to execute
     * are not read.
     */
    private ItemLinks mInfo;
    private sync_twitter_Listener mListener;

    public interface sync_twitter_Listener {
        void onComplete(ItemLinks mInfo);
    }

    /**
     * Set only when the description-link path runs to its end, so onPostExecute knows the result
     * is a short link still to be checked.
     */
    private boolean RUN_SHORT;
    /**
     * Set on an empty page, on any cancel, and as soon as a video, GIF or image path is chosen;
     * while true, onPostExecute skips the extra link check.
     */
    private boolean CANCEL_CHECK;

    public SyncTwitter(ItemLinks mInfo, sync_twitter_Listener aListener) {
        this.mInfo = mInfo;
        mListener = aListener;
    }

    @Override
    protected ItemLinks doInBackground(ItemLinks... params) {
        try {
            ArrayList<String> mLinkImages;
            String linkImage, html, linkTube;
            int idImg, itemSize;

            RUN_SHORT = false;
            CANCEL_CHECK = false;
            if (get_cancel()) return mInfo;

            // The https form of the link is used both for the page fetch and as the input sent to
            // the converter pages.
            String linkHttps = UtilsLink.httpToHttps(mInfo.getLinkDownload());
            if (get_cancel()) return mInfo;

            // html page
            html = UtilsLink.getSourceHtml(linkHttps);
            if (get_cancel()) return mInfo;
            // An empty page means the link could not be read, so the task ends with ERROR_URL
            // before any media test.
            if (Utils.isEmpty(html)) {
                CANCEL_CHECK = true;
                mInfo.setError(UtilsError.ERROR_URL);
                return mInfo;
            }

            // A page with an og:video meta tag or a single-quoted video_thumb URL is treated as a
            // video; CANCEL_CHECK is raised first so the short-link check never runs for it.
            if (isVideo(html) || isGif(html)) {
                CANCEL_CHECK = true;

                // use tubeoffline, then savedeo
                linkTube = getLinkInTubeoffline(linkHttps);
                if (Utils.isEmpty(linkTube)) {
                    linkTube = getLinkInSavedeo(linkHttps);
                }

                if (get_cancel()) return mInfo;
                if (Utils.isEmpty(linkTube)) {
                    mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
                    return mInfo;
                }

                if (get_cancel()) return mInfo;
                // Size is read from the resolved media link before it replaces the tweet link in
                // the record.
                setSize(linkTube);
                if (get_cancel()) return mInfo;
                mInfo.setLinkDownload(linkTube);
                setName(html);
                // MP4 is used as the extension when none can be read from the resolved link.
                setMimeDir(linkTube, "MP4");
                setImage(html);
                UtilsError.updateError(mInfo);
                return mInfo;
            }

            // images in twitter
            mLinkImages = lstImages(html);
            if (mLinkImages.size() > 0) {
                CANCEL_CHECK = true;

                ArrayList<ItemMultiLinks> mMultiLinkImages = new ArrayList<>();
                idImg = 0;
                for (String mLink : mLinkImages) {
                    if (get_cancel()) return mInfo;

                    linkImage = UtilsMatcher.findRegex(mLink, "(https?://.*?[^:]*)", true);

                    String ext = UtilsMime.getExtension(linkImage, "JPG");
                    // Only the first image is sized and copied into the record as its main link,
                    // name, type and preview; the others keep size -1 so no request is made for
                    // them here.
                    if (idImg == 0) {
                        itemSize = setSize(linkImage);
                        mInfo.setLinkDownload(linkImage);
                        setName(html);
                        setMimeDir(linkImage, "JPG");
                        mInfo.setUrlImage(linkImage);
                        mInfo.setUrlThumbnail(linkImage);
                        UtilsError.updateError(mInfo);
                    } else {
                        itemSize = -1;
                    }

                    // The last argument is true only for index 0, so the first image starts out
                    // selected.
                    ItemMultiLinks mItem = new ItemMultiLinks(idImg, 0, itemSize, linkImage, ext, "", linkImage, linkImage, (idImg == 0));
                    if (mMultiLinkImages.add(mItem)) {
                        idImg++;
                    }
                }

                if (get_cancel()) return mInfo;
                // Reached with an empty list only if every add failed, in which case no media is
                // reported.
                if (mMultiLinkImages.size() < 1) {
                    mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
                    return mInfo;
                }
                mInfo.setMultiLink(mMultiLinkImages);
                UtilsError.updateError(mInfo);
                return mInfo;
            }

            // link in description
            linkImage = getLinkInDescription(html);
            // Neither a video nor a media image was found, so the first URL written in the tweet
            // text is the last candidate.
            Utils.log(TAG, "UNKNOWN [" + linkImage + "]");
            if (Utils.isEmpty(linkImage)) {
                mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
                return mInfo;
            }

            // The record becomes a short-link type; no size or type is set here, since the link is
            // handed on to RunnableCheckLink after the task ends.
            RUN_SHORT = true;
            mInfo.setLinkDownload(linkImage);
            mInfo.setType(Utils.ID_LINK_SHORT);
            setName(html);
            setImage(html);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mInfo;
    }

    @Override
    protected void onPostExecute(ItemLinks result) {
        try {
            // check link
            if (RUN_SHORT && !CANCEL_CHECK) {
                ExecutorService mExecutor;
                mExecutor = Executors.newFixedThreadPool(1);
                mExecutor.execute(new RunnableCheckLink(result, new RunnableCheckLink.runnable_link_Listener() {
                    @Override
                    public void onUpdate(ItemLinks mInfo) {
                        mListener.onComplete(mInfo);
                    }
                }));
                try {
                    // shutdown lets the one queued check finish but accepts no new tasks, so the
                    // single-thread pool winds down once the check is done.
                    mExecutor.shutdown();
                } catch (Exception ignored) {
                }
                // Returning here keeps the listener from being called twice, once now and once
                // from the runnable.
                return;
            }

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
            CANCEL_CHECK = true;
            mInfo.setError(UtilsError.ERROR_STOP_CHECK);
            mListener.onComplete(mInfo);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onCancelled");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Each of the three empty branches falls through to the stop code: the task was cancelled, the
     * record's check flag was cleared, or FrgntNew.bDestroy is set. If the test itself throws, the
     * work goes on as if nothing was cancelled.
     */
    private boolean get_cancel() {
        try {
            if (isCancelled()) {
            } else if (!mInfo.getCheck()) {
            } else if (FrgntNew.bDestroy) {
            } else {
                return false;
            }
            CANCEL_CHECK = true;
            mInfo.setError(UtilsError.ERROR_STOP_CHECK);
            return true;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "get_cancel");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }

    private boolean isVideo(String mHtml) {
        try {
            String mVideo = UtilsMatcher.findRegex(mHtml,
                    "<\\s*meta.*?property\\s*=\\s*['\"]og:video.*?['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
            if (!Utils.isEmpty(mVideo)) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isGif(String mHtml) {
        try {
            String linkGif = UtilsMatcher.findRegex(mHtml, "'(https?://.*video_thumb.*)'", true);
            if (!Utils.isEmpty(linkGif)) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Collects the content of every og:image meta tag and keeps only those whose URL contains
     * /media/.
     */
    private ArrayList<String> lstImages(String mHtml) {
        ArrayList<String> mList = new ArrayList<>();
        try {
            ArrayList<String> mLinkImages = UtilsMatcher.whileRegex(mHtml,
                    "<\\s*meta.*?property\\s*=\\s*['\"]og:image['\"].*?content\\s*=\\s*['\"]([^'\"]*)");
            for (String linkImage : mLinkImages) {
                if (UtilsMatcher.containsText(linkImage, "/media/", true))
                    mList.add(linkImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mList;
    }

    /**
     * Builds the title from og:description by removing URLs, then removing each @ word that sits
     * between non-letter characters, then trimming; when nothing is left the current name is kept
     * and false is returned.
     */
    private boolean setName(String mHtml) {
        try {
            String linkName = UtilsMatcher.findRegex(mHtml,
                    "<\\s*meta.*?property\\s*=\\s*['\"]og:description['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
            String sTitle = UtilsMatcher.replaceAll(linkName, "https?://\\S+", "", false);
            sTitle = UtilsMatcher.replaceAll(sTitle, "[^\\p{L}]@.*?[^\\p{L}]", "", false);
            sTitle = sTitle.trim();

            if (!Utils.isEmpty(sTitle)) {
                mInfo.setName(sTitle);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the URL-encoded tweet link to tubeoffline and searches its reply for a twimg.com URL,
     * passing "thumb" to findRegexIfNot. Every failure gives an empty string instead of null, so
     * the caller's emptiness test decides whether to try savedeo.
     */
    private String getLinkInTubeoffline(String mLink) {
        String linkDownload = "";
        try {
            String para = "host=twitter&video=" + URLEncoder.encode(mLink, "UTF-8");
            String source = "https://www.tubeoffline.com/downloadFrom.php?" + para;
            String html = UtilsLink.getSourceHtml(source);
            if (Utils.isEmpty(html)) return linkDownload;

            linkDownload = UtilsMatcher.findRegexIfNot(html, "(https?://.*.twimg.com/[^'\"]*)", "thumb");
            Utils.log(TAG, "TUBEOFFLINE[" + linkDownload + "]");
            if (Utils.isEmpty(linkDownload)) linkDownload = "";
        } catch (Exception e) {
            e.printStackTrace();
            linkDownload = "";
        }
        return linkDownload;
    }

    /**
     * Same search as getLinkInTubeoffline, run against savedeo's reply page.
     */
    private String getLinkInSavedeo(String mLink) {
        String linkDownload = "";
        try {
            String para = "url=" + URLEncoder.encode(mLink, "UTF-8");
            String source = "https://savedeo.com/download?" + para;
            String html = UtilsLink.getSourceHtml(source);
            if (Utils.isEmpty(html)) return linkDownload;

            linkDownload = UtilsMatcher.findRegexIfNot(html, "(https?://.*.twimg.com/[^'\"]*)", "thumb");
            Utils.log(TAG, "SAVEDEO[" + linkDownload + "]");
            if (Utils.isEmpty(linkDownload)) linkDownload = "";
        } catch (Exception e) {
            e.printStackTrace();
            linkDownload = "";
        }
        return linkDownload;
    }

    /**
     * Uses the first URL containing "thumb" as both image and thumbnail, and ignores matches of 10
     * characters or fewer.
     */
    private boolean setImage(String mHtml) {
        try {
            String linkImage = UtilsMatcher.findRegex(mHtml, "(https?://.*thumb[^'\"]*)", true);
            if (linkImage.length() > 10) {
                mInfo.setUrlImage(linkImage);
                mInfo.setUrlThumbnail(linkImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private String getLinkInDescription(String mHtml) {
        try {
            String linkDescription = UtilsMatcher.findRegex(mHtml,
                    "<\\s*meta.*?property\\s*=\\s*['\"]og:description['\"].*?content\\s*=\\s*['\"]([^'\"]*)", true);
            if (Utils.isEmpty(linkDescription)) return "";

            String linkUrl = UtilsMatcher.findRegex(linkDescription, "(https?://\\S+)", true);
            if (Utils.isEmpty(linkUrl)) return "";
            String mLink = UtilsMatcher.replaceAll(linkUrl, "[^\\w]*$", "", false);
            if (mLink.length() > 10) return mLink;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The extension read from the link, or the default, decides both the stored type and the
     * folder chosen for it.
     */
    private boolean setMimeDir(String link, String defaultExt) {
        try {
            String ext = UtilsMime.getExtension(link, defaultExt);
            mInfo.setMime(ext);
            mInfo.setDir(UtilsFolder.getFolderByExtension(ext));
            return true;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setMimeDir");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks for the remote size only when the show-size setting is on; a size of zero or below, the
     * setting being off, or an error all return -1 and leave the record's size unchanged.
     */
    private int setSize(String linkName) {
        try {
            if (UtilsSettings.checkShowSize()) {
                int size = UtilsLink.getSize(linkName);
                if (size > 0) {
                    mInfo.setSize(size);
                    return size;
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setSize");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return -1;
    }

}
