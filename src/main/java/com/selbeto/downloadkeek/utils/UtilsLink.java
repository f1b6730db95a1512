/*
 * Makes the HTTP requests behind the link checks and rewrites link strings into comparable forms.
 * Every request passes through open, which sets timeouts and headers, sends an optional form body
 * and walks the redirect chain itself. The public readers then take the body, the final URL, the
 * length or the status from the connection it returns, and they always disconnect it. The string
 * helpers make no request at all.
 */
package com.selbeto.downloadkeek.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Network reads of the link checks. Redirects are followed here by hand, so a move from http to
 * https is followed too. Failures return "", -1 or false rather than throwing.
 */
public class UtilsLink {

    private static final String TAG = "UTILS_LINK";
    /**
     * Connect and read timeouts in milliseconds, 15 s each.
     */
    private static final int TIME = 15000;
    /**
     * The loop runs from 0 to 10 inclusive, so at most 11 requests are made before open gives up.
     */
    private static final int MAX_REDIRECTS = 10;
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36";
    private static final String[] HOSTS_SHORT = {"bit.ly", "goo.gl", "t.co", "tinyurl.com", "ow.ly", "is.gd", "buff.ly", "fb.me", "dlvr.it"};

    /**
     * Opens link with the given method and follows its redirects. The connection returned has its
     * status read already; its URL is where the link finally led.
     */
    private static HttpURLConnection open(String link, String method, String formBody, boolean bAjax) throws Exception {
        URL url = new URL(link);
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIME);
            conn.setReadTimeout(TIME);
            // The loop below handles redirects instead of HttpURLConnection, which does not follow
            // a redirect that changes protocol.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Language", Locale.getDefault().toString());
            if (bAjax) conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            conn.setRequestMethod(method);
            if (formBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Request properties can no longer be set once the output stream is open, so every
                // header is set above this point.
                OutputStream os = conn.getOutputStream();
                os.write(formBody.getBytes("UTF-8"));
                os.close();
            }
            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // Any status outside 3xx is returned as is, errors included, and so is a 3xx without a
            // Location, such as 304. Callers decide what an error status means.
            if (status < 300 || status > 399 || Utils.isEmpty(location)) return conn;
            conn.disconnect();
            // A redirected form is asked for again with GET, as browsers do.
            url = new URL(url, location);
            method = "GET";
            formBody = null;
        }
        // Reached only when the 11th response is still a redirect with a Location.
        throw new Exception("Too many redirects [" + link + "]");
    }

    private static String readBody(HttpURLConnection conn) throws Exception {
        // For a status of 400 or above, HttpURLConnection throws here. That is how read returns ""
        // for error pages.
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) out.write(buffer, 0, n);
        is.close();
        // The bytes are decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }

    /**
     * The body of the page, "" on failure or an HTTP error status.
     */
    public static String getSourceHtml(String link) {
        return read(link, "GET", null, false);
    }

    /**
     * The body of a form POST, formBody being already URL-encoded. bAjax sends it the way a page's
     * script would. "" on failure.
     */
    public static String getSourceHtmlPost(String link, String formBody, boolean bAjax) {
        return read(link, "POST", formBody, bAjax);
    }

    private static String read(String link, String method, String formBody, boolean bAjax) {
        HttpURLConnection conn = null;
        try {
            conn = open(link, method, formBody, bAjax);
            return readBody(conn);
        } catch (Exception e) {
            Utils.log(TAG, "read [" + link + "] " + e);
        } finally {
            // Runs both after readBody has taken the body and after a failure, so the connection
            // is closed on every path.
            if (conn != null) conn.disconnect();
        }
        return "";
    }

    /**
     * Where the link finally leads after its redirects: the link itself when it does not redirect,
     * "" on failure.
     */
    public static String getLocation(String link) {
        HttpURLConnection conn = null;
        try {
            conn = open(link, "GET", null, false);
            // open makes a new connection for each hop, so this is the last URL requested.
            return conn.getURL().toString();
        } catch (Exception e) {
            Utils.log(TAG, "getLocation [" + link + "] " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return "";
    }

    /**
     * Content-Length of the file, -1 when unknown or on failure.
     */
    public static int getSize(String link) {
        HttpURLConnection conn = null;
        try {
            conn = open(link, "HEAD", null, false);
            // A 3xx without a Location also passes this test. getContentLength gives -1 when no
            // length header was sent.
            if (conn.getResponseCode() < 400) return conn.getContentLength();
        } catch (Exception e) {
            Utils.log(TAG, "getSize [" + link + "] " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return -1;
    }

    /**
     * True when the link fails: no answer, or an HTTP error status.
     */
    public static boolean testLink(String link) {
        HttpURLConnection conn = null;
        try {
            conn = open(link, "GET", null, false);
            // Only 400 and above count as failing, so a 3xx without a Location counts as working.
            return conn.getResponseCode() >= 400;
        } catch (Exception e) {
            Utils.log(TAG, "testLink [" + link + "] " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return true;
    }

    /**
     * The link without scheme, leading "www.", "#fragment" and trailing "/", so one page written in
     * different ways compares equal. The query stays. "" for null.
     */
    public static String getOnlyLink(String link) {
        if (link == null) return "";
        String only = link.trim();
        only = UtilsMatcher.replaceAll(only, "^[a-z][a-z0-9+.-]*://", "", false);
        only = UtilsMatcher.replaceAll(only, "^www\\.", "", false);
        only = UtilsMatcher.replaceAll(only, "#.*$", "", false);
        only = UtilsMatcher.replaceAll(only, "/+$", "", false);
        return only;
    }

    /**
     * The host of the link without "www.", "" when there is none.
     */
    public static String getHost(String link) {
        try {
            // new URL throws for null or for text without a known protocol, and both give "".
            String host = new URL(link).getHost();
            return UtilsMatcher.replaceAll(host, "^www\\.", "", false);
        } catch (Exception e) {
            return "";
        }
    }

    public static String httpToHttps(String link) {
        return UtilsMatcher.replaceAll(link, "^http://", "https://", false);
    }

    /**
     * True for links of the known URL shorteners.
     */
    public static boolean isShort(String link) {
        String host = getHost(link);
        for (String sHost : HOSTS_SHORT) {
            if (sHost.equalsIgnoreCase(host)) return true;
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            // Any exception here, such as from a null context, is reported to Firebase Crash and
            // treated as no network.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "isNetworkAvailable");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }
}
