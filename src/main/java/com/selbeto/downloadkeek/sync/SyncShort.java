/*
 * Resolves a possibly shortened or redirecting link and classifies it. doInBackground tries up to
 * four redirect resolvers in turn, puts the old host in front of a relative result, and then
 * either stops with an error or stores the new link and a type from the first matching Utils*
 * recognizer. CANCEL_CHECK_SHORT, set on every early stop, tells onPostExecute what to do next. It
 * either reports the item directly, hands it to SyncSavedeo with the shown link when the URL was
 * too short, or passes it on to RunnableCheckLink on a one-thread executor. get_cancel runs before
 * and after the network steps.
 */
package com.selbeto.downloadkeek.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.fragment.FrgntNew;
import com.selbeto.downloadkeek.other.RunnableCheckLink;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsError;
import com.selbeto.downloadkeek.utils.UtilsInstagram;
import com.selbeto.downloadkeek.utils.UtilsKeek;
import com.selbeto.downloadkeek.utils.UtilsLink;
import com.selbeto.downloadkeek.utils.UtilsMatcher;
import com.selbeto.downloadkeek.utils.UtilsSoundCloud;
import com.selbeto.downloadkeek.utils.UtilsTumblr;
import com.selbeto.downloadkeek.utils.UtilsTwitter;
import com.selbeto.downloadkeek.utils.UtilsUTube;
import com.selbeto.downloadkeek.utils.UtilsVine;
import com.google.firebase.crash.FirebaseCrash;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncShort extends AsyncTask<ItemLinks, Void, ItemLinks> {

    private static final String TAG = "SYNC_SHORT";
    /**
     * Connect and read timeout in milliseconds for stepTWO and stepTHREE, so each of their
     * requests can wait up to 3 seconds per phase.
     */
    private static final int TIME = 3000;
    private sync_short_Listener mListener;
    private ItemLinks mInfo;
    /**
     * True after any early stop. onPostExecute then skips RunnableCheckLink and either reports or
     * falls back to SyncSavedeo.
     */
    private boolean CANCEL_CHECK_SHORT;

    public interface sync_short_Listener {
        void onComplete(ItemLinks info);
    }

    public SyncShort(ItemLinks info, sync_short_Listener call) {
        mInfo = info;
        mListener = call;
    }

    /**
     * Cleared first so that a task object always starts without a stop. Every error path below
     * sets it back to true before returning.
     */
    @Override
    protected ItemLinks doInBackground(ItemLinks... params) {
        try {
            // Set
            CANCEL_CHECK_SHORT = false;

            if (get_cancel()) return mInfo;

            // Get link
            String oldLink = mInfo.getLinkDownload();
            // Get new
            String newLink = getRedirect(oldLink);
            if (!Utils.isEmpty(newLink) && !UtilsMatcher.containsText(newLink, "https?://", false)) {
                // get host
                String getHost = UtilsMatcher.findRegex(oldLink, "(https?://.*?)/", true);
                if (!Utils.isEmpty(getHost)) newLink = getHost + newLink;
            }
            // log
            Utils.log(TAG, "oldLink [" + oldLink + "]");
            Utils.log(TAG, "newLink [" + newLink + "]");

            if (get_cancel()) return mInfo;

            // Tested on the old link, not the resolved one. When UtilsLink.testLink accepts it,
            // the check ends with ERROR_HTTP and the item is reported as is.
            if (UtilsLink.testLink(oldLink)) {
                CANCEL_CHECK_SHORT = true;
                mInfo.setError(UtilsError.ERROR_HTTP);
                return mInfo;
            }

            // Anything under 10 characters, such as an empty resolver result, is ERROR_URL. That
            // is the one error onPostExecute retries through SyncSavedeo.
            if (newLink.length() < 10) {
                CANCEL_CHECK_SHORT = true;
                mInfo.setError(UtilsError.ERROR_URL);
                return mInfo;
            }

            // Stored before the equality test so both branches keep it. An unchanged link is typed
            // OTHER, but the flag stays false, so it still goes on to RunnableCheckLink.
            mInfo.setLinkDownload(newLink);
            // Check
            if (oldLink.equals(newLink)) {
                // Check type
                mInfo.setType(Utils.ID_LINK_OTHER);
                return mInfo;
            }

            // The recognizers below are tried in a fixed order and the first match wins. A link
            // that is still short after one redirect is typed ID_LINK_SHORT, and anything
            // unmatched is OTHER.
            if (get_cancel()) return mInfo;

            // Set type
            if (UtilsKeek.isKeek(newLink))
                mInfo.setType(Utils.ID_LINK_KEEK);
            else if (UtilsUTube.isUTube(newLink))
                mInfo.setType(Utils.ID_LINK_UTUBE);
            else if (UtilsVine.isVine(newLink))
                mInfo.setType(Utils.ID_LINK_VINE);
            else if (UtilsInstagram.isInstagram(newLink))
                mInfo.setType(Utils.ID_LINK_INSTAGRAM);
            else if (UtilsTumblr.isTumblr(newLink))
                mInfo.setType(Utils.ID_LINK_TUMBLR);
            else if (UtilsSoundCloud.isSoundCloud(newLink))
                mInfo.setType(Utils.ID_LINK_SOUNDCLOUD);
            else if (UtilsTwitter.isTwitter(newLink))
                mInfo.setType(Utils.ID_LINK_TWITTER);
            else if (UtilsLink.isShort(newLink))
                mInfo.setType(Utils.ID_LINK_SHORT);
            else
                mInfo.setType(Utils.ID_LINK_OTHER);
            // Log
            Utils.log(TAG, "type [" + mInfo.getType() + "]");

        } catch (Exception e) {
            // An exception leaves the flag as it was. With the flag false the partly updated item
            // still goes to RunnableCheckLink.
            e.printStackTrace();
        }

        return mInfo;
    }

    /**
     * Runs on the UI thread only when the task was not cancelled. Each of the three branches ends
     * in exactly one listener call.
     */
    @Override
    protected void onPostExecute(ItemLinks result) {
        try {
            Utils.log(TAG, "CANCEL_CHECK_SHORT [" + CANCEL_CHECK_SHORT + "]");
            if (CANCEL_CHECK_SHORT) {
                // The redirect result was unusable, so the download link is reset to the shown
                // link and the savedeo page is asked for it; the savedeo result goes straight to
                // this task's listener.
                if (result.getError() == UtilsError.ERROR_URL) {
                    // Fall back to savedeo with the shown link
                    mInfo.setLinkDownload(mInfo.getLinkShow());
                    new SyncSavedeo(mInfo, new SyncSavedeo.sync_savedeo_Listener() {
                        @Override
                        public void onComplete(ItemLinks info) {
                            mListener.onComplete(info);
                        }
                    }).execute();
                } else {
                    mListener.onComplete(mInfo);
                }
            } else {
                // A new one-thread pool per item moves the link check off the UI thread; the
                // listener is called from RunnableCheckLink's onUpdate.
                ExecutorService mExecutor = Executors.newFixedThreadPool(1);
                mExecutor.execute(new RunnableCheckLink(result, new RunnableCheckLink.runnable_link_Listener() {
                    @Override
                    public void onUpdate(ItemLinks info) {
                        mListener.onComplete(info);
                    }
                }));
                try {
                    // Shutdown still lets the submitted check run to completion; it only stops the
                    // pool from taking new tasks.
                    mExecutor.shutdown();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onPostExecute");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Replaces onPostExecute after cancel(). Setting the flag keeps the state consistent with the
     * other stop paths.
     */
    @Override
    protected void onCancelled() {
        try {
            CANCEL_CHECK_SHORT = true;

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
        // Same three stop conditions as in SyncSavedeo. In addition it sets CANCEL_CHECK_SHORT so
        // that onPostExecute reports the item without further checks.
        try {
            if (isCancelled() || !mInfo.getCheck() || FrgntNew.bDestroy) {
                CANCEL_CHECK_SHORT = true;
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

    // Try each resolver until one gives a different link
    private String getRedirect(String oldLink) {
        // The order is UtilsLink.getLocation, then the followed URL, then a single unfollowed
        // Location header, then a meta refresh. Each later step costs another request and runs
        // only when the earlier ones return oldLink unchanged.
        try {
            String stepONE = UtilsLink.getLocation(oldLink);
            if (!oldLink.equals(stepONE)) return stepONE;

            String stepTWO = stepTWO(oldLink);
            if (!oldLink.equals(stepTWO)) return stepTWO;

            String stepTHREE = stepTHREE(oldLink);
            if (!oldLink.equals(stepTHREE)) return stepTHREE;

            String stepFOUR = stepFOUR(oldLink);
            if (!oldLink.equals(stepFOUR)) return stepFOUR;

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getRedirect");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        // default old
        return oldLink;
    }

    // http-equiv refresh
    private String stepFOUR(String link) {
        // With a non-empty page, whatever findRegex returns replaces link, even when no refresh
        // tag matched; only an empty page or an exception keeps link.
        String s = link;
        try {
            String html = UtilsLink.getSourceHtml(link);
            if (!Utils.isEmpty(html))
                s = UtilsMatcher.findRegex(html,
                        "<\\s*meta\\s+.*?http-equiv\\s*=\\s*['\"]refresh['\"]" +
                                "(?:[^<>]+)url\\s*=\\s*([^'\";]+)", true);
        } catch (Exception e) {
        }

        return s;
    }

    // connection URL
    private String stepTWO(String link) {
        // Follows the redirects and returns the connection URL once connected when it is longer
        // than 10 characters, else link. Any failure also gives link, and the connection is
        // always closed in finally.
        String Location;
        HttpURLConnection conn = null;
        try {
            URL obj = new URL(link);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setConnectTimeout(TIME);
            conn.setReadTimeout(TIME);
            // Sends desktop-browser style headers and a Referer on the request.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36");
            conn.setRequestProperty("charset", "UTF-8");
            conn.setRequestProperty("Content-Language", Locale.getDefault().toString());
            conn.addRequestProperty("Referer", "google.com");
            // Redirects are followed by HttpURLConnection itself, so the URL read after opening
            // the stream is the final address reached.
            conn.setInstanceFollowRedirects(true);

            InputStream is = conn.getInputStream();
            // Read only after getInputStream, because the connection follows the redirects while
            // connecting.
            Location = conn.getURL().toString();
            if (!Utils.isEmpty(Location) && Location.length() > 10) {
                is.close();
                return Location;
            }

            is.close();

        } catch (Exception e) {
            // fall back to the original link
        } finally {
            // Close connect
            if (conn != null) conn.disconnect();
        }

        return link;
    }

    // redirect Location header
    private String stepTHREE(String link) {
        // Asks exactly once and reads the redirect target itself, without following it.
        String Location;
        HttpURLConnection conn = null;

        try {
            URL obj = new URL(link);

            conn = (HttpURLConnection) obj.openConnection();
            conn.setConnectTimeout(TIME);
            conn.setReadTimeout(TIME);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36");
            conn.setRequestProperty("charset", "UTF-8");
            conn.setRequestProperty("Content-Language", Locale.getDefault().toString());
            conn.addRequestProperty("Referer", "google.com");
            // Without this the response code would be that of the final page and the Location
            // header would be lost.
            conn.setInstanceFollowRedirects(false);

            // getResponseCode connects and reads the status line, and only the redirect codes
            // below are looked at.
            int status = conn.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_MULT_CHOICE:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                // 307 is the temporary redirect, written as a literal because HttpURLConnection
                // has no named constant for it.
                case 307:
                    Location = conn.getHeaderField("Location");
                    // A relative Location longer than 10 characters is also returned;
                    // doInBackground later prefixes it with the old host.
                    if (!Utils.isEmpty(Location) && Location.length() > 10) return Location;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // fall back to the original link
        } finally {
            // Close connect
            if (conn != null) conn.disconnect();
        }

        // Any other status, a short or empty Location, or a failure gives back the unchanged link,
        // which makes getRedirect move on to stepFOUR.
        return link;
    }

}
