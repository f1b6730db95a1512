/*
 * Regex helpers that compile every pattern case-insensitive; all but findId are also multiline.
 * When bquote is true, find is matched as literal text. Errors are swallowed and a default comes
 * back: the input unchanged, false, "" or an empty list. The extractors take capture group 1, run
 * it through Utils.fromHtml after trimming, and usually URL-decode it as UTF-8. Most of them also
 * ignore results of 10 characters or fewer.
 */
package com.selbeto.downloadkeek.utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilsMatcher {

    /**
     * rep is a Matcher replacement string, so '$' and '\' in it are special even when bquote is
     * true.
     */
    public static String replaceAll(String url, String find, String rep, boolean bquote) {
        try {
            Pattern pattern = Pattern.compile((bquote) ? Pattern.quote(find) : find, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            url = pattern.matcher(url).replaceAll(rep);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * True if the pattern occurs anywhere in url, using find().
     */
    public static boolean containsText(String url, String find, boolean bquote) {
        boolean bContains = false;
        try {
            Pattern pattern = Pattern.compile((bquote) ? Pattern.quote(find) : find, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher match = pattern.matcher(url);
            bContains = match.find();
        } catch (Exception e) {
        }
        return bContains;
    }

    /**
     * True only if the entire input matches, using matches().
     */
    static boolean checkText(String url, String find, boolean bquote) {
        boolean bCheck = false;
        try {
            Pattern pattern = Pattern.compile((bquote) ? Pattern.quote(find) : find, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher match = pattern.matcher(url);
            bCheck = match.matches();
        } catch (Exception e) {
        }
        return bCheck;
    }

    /**
     * Returns group 1 of the first match, URL-decoded only when bLink is true. The regex must
     * define group 1; without it the call throws and the result is "". An empty result after
     * fromHtml also gives "".
     */
    public static String findRegex(String url, String regex, boolean bLink) {
        String data = "";
        try {
            Pattern mPatt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher mMatch = mPatt.matcher(url);
            if (mMatch.find()) {
                data = Utils.fromHtml(mMatch.group(1).trim());
                if (!Utils.isEmpty(data)) {
                    if (bLink) {
                        data = URLDecoder.decode(data, "UTF-8");
                    }
                    return data;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the first group-1 value that is longer than 10 characters and does not contain no,
     * matched literally.
     */
    public static String findRegexIfNot(String url, String regex, String no) {
        try {
            Pattern mPatt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher mMatch = mPatt.matcher(url);
            while (mMatch.find()) {
                String rsp = Utils.fromHtml(mMatch.group(1).trim());
                if (!UtilsMatcher.containsText(rsp, no, true) && (rsp.length() > 10)) {
                    return URLDecoder.decode(rsp, "UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Scans group-1 values longer than 10 characters. The first one containing search wins at
     * once. If none does, the result is the first candidate when bnot is false, or "" when bnot is
     * true. Example: for "xxxxxxxxxxxx" then "yyyyyyyyyyyysearch", the second is returned.
     */
    public static String findRegexIfOr(String url, String regex, String search, boolean bnot) {
        String result = "";
        boolean first = false;
        try {
            Pattern mPatt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher mMatch = mPatt.matcher(url);
            while (mMatch.find()) {
                String rsp = Utils.fromHtml(mMatch.group(1).trim());
                if (rsp.length() > 10) {
                    if (containsText(rsp, search, true)) {
                        result = URLDecoder.decode(rsp, "UTF-8");
                        break;
                    }
                    if (!first && !bnot) {
                        result = URLDecoder.decode(rsp, "UTF-8");
                    }
                    first = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Collects every group-1 value. Unlike the other helpers, it decodes before applying the
     * 10-character length test. It never returns null.
     */
    public static ArrayList<String> whileRegex(String url, String regex) {
        ArrayList<String> result = null;
        try {
            result = new ArrayList<>();
            Pattern mPatt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher mMatch = mPatt.matcher(url);
            while (mMatch.find()) {
                String rsp = Utils.fromHtml(mMatch.group(1).trim());
                rsp = URLDecoder.decode(rsp, "UTF-8");
                if (rsp.length() > 10) {
                    result.add(rsp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Returns the whole match (group 0), not group 1, and compiles without MULTILINE. No match or
     * an empty match gives "".
     */
    static String findId(String url, String regex) {
        String result = "";
        try {
            Pattern mPatt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher mMatch = mPatt.matcher(url);
            if (mMatch.find()) {
                if (!Utils.isEmpty(mMatch.group())) {
                    result = mMatch.group();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

}
