/*
 * Maps between download URLs, MIME types and file extensions, and picks the icon shown for a file
 * type. getExtension tries its lookups in a fixed order: the URL's own extension, then the
 * server's Content-Type, then the JDK file-name map, then the raw text after the last dot, and
 * finally the caller's default. The MIME helpers use Android's MimeTypeMap, with a small built-in
 * table for types it may not cover. Extensions come back uppercase and MIME types lowercase. Every
 * helper catches its own exceptions and returns a fallback instead.
 */
package com.selbeto.downloadkeek.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.webkit.MimeTypeMap;

import com.selbeto.downloadkeek.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class UtilsMime {
    public static final String DEFAULT_EXT = "HTM";
    public static final int MAX_FILE_EXT = 10;
    /**
     * Returning "" drops the whole inserted chunk when it has any character outside \w, which
     * String.matches treats as ASCII letters, digits and underscore. Returning null keeps the edit
     * as typed, so pasting "mp3!" inserts nothing.
     */
    public static InputFilter filterMime = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && !source.toString().matches("\\w*")) {
                return "";
            }
            return null;
        }
    };

    /**
     * Fallback table for getExtensionInMime, used after MimeTypeMap finds nothing. Input is
     * lowercased, so "Image/JPEG" gives "jpg". Unknown types give "", and a null mime throws into
     * the caller's catch.
     */
    private static String getDefaultExtensionInMime(String mime) {
        switch (mime.toLowerCase(Locale.getDefault())) {
            case "audio/mpeg":
                return "mp3";
            case "audio/x-aiff":
                return "aif";
            case "audio/x-pn-realaudio":
                return "ram";
            case "image/jpeg":
                return "jpg";
            case "image/tiff":
                return "tif";
            case "text/plain":
                return "txt";
            case "video/3gpp":
                return "3gp";
            case "video/mpeg":
                return "mpg";
            case "video/quicktime":
                return "mov";
            case "application/msword":
                return "doc";
            case "application/vnd.ms-excel":
                return "xls";
            case "application/vnd.ms-powerpoint":
                return "pps";
            case "application/x-gtar":
                return "tgz";
            case "application/x-maker":
                return "frm";
            default:
                return "";
        }
    }

    private static String getFileExtensionFromUrl(String url) {
        try {
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            if (!Utils.isEmpty(ext)) {
                String tst = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (!Utils.isEmpty(tst)) {
                    return ext.toUpperCase(Locale.getDefault());
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * getContentType connects to the server, so this stage does network I/O; the connection is
     * closed afterwards. Any failure, or a type with no known extension, yields "".
     */
    private static String getExtensionURL(String url) {
        URLConnection conn = null;
        try {
            conn = new URL(url).openConnection();
            String mime = conn.getContentType();
            if (!Utils.isEmpty(mime)) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                if (!Utils.isEmpty(ext)) {
                    return ext.toUpperCase(Locale.getDefault());
                }
            }
        } catch (Exception e) {
        } finally {
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
        }
        return "";
    }

    /**
     * Guesses a MIME type from the URL text with the JDK's file-name map, without network access,
     * then turns it back into an extension through MimeTypeMap.
     */
    private static String getContentTypeFor(String url) {
        try {
            String mime = URLConnection.getFileNameMap().getContentTypeFor(url);
            if (!Utils.isEmpty(mime)) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                if (!Utils.isEmpty(ext)) {
                    return ext.toUpperCase(Locale.getDefault());
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Last resort: the text after the last dot, with the dot removed and uppercased. Gives "" when
     * there is no dot, nothing follows it, or the dot is not in the last path segment.
     */
    private static String getSubstring(String url) {
        String ext = "";
        try {
            if (url.contains(".") && !url.substring(url.lastIndexOf(".")).contains("/")) {
                ext = UtilsMatcher.replaceAll(url.substring(url.lastIndexOf(".")), ".", "", true);
                return !Utils.isEmpty(ext) ? ext.toUpperCase(Locale.getDefault()) : "";
            }
        } catch (Exception e) {
        }
        return ext;
    }

    public static String getExtension(String url, String def) {
        String ext=def;
        try {
            ext = getFileExtensionFromUrl(url);
            if (Utils.isEmpty(ext)) {
                ext = getExtensionURL(url);
                if (Utils.isEmpty(ext)) {
                    ext = getContentTypeFor(url);
                    if (Utils.isEmpty(ext)) {
                        ext = getSubstring(url);
                        if (Utils.isEmpty(ext)) {
                            ext = def.toUpperCase(Locale.getDefault());
                        }
                    }
                }
            }
        } catch (Exception e) {
            ext = def;
        }
        return ext;
    }

    /**
     * An unknown extension returns the extension itself rather than "", and getIconByMime relies
     * on this. A null ext returns null.
     */
    static String getMimeInExtension(String ext) {
        String mime;
        try {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.getDefault()));
            if (!Utils.isEmpty(mime)) {
                return mime.toLowerCase(Locale.getDefault());
            }
        } catch (Exception e) {
        }
        return ext;
    }

    /**
     * The same lookup as getMimeInExtension, but an unknown or null extension gives "".
     */
    public static String getRealMimeInExtension(String ext) {
        String mime;
        try {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.getDefault()));
            if (!Utils.isEmpty(mime)) {
                return mime.toLowerCase(Locale.getDefault());
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Runs the whole getExtension chain, so it may do network I/O. It gives "" when no extension
     * is found, otherwise the MIME type, or the lowercased extension when MimeTypeMap has none.
     */
    static String getMimeInPath(String path) {
        String mime = "";
        try {
            String ext = getExtension(path, "");
            if (!Utils.isEmpty(ext)) {
                mime = getMimeInExtension(ext).toLowerCase(Locale.getDefault());
            }
        } catch (Exception e) {
        }
        return mime;
    }

    /**
     * Tries the MIME type as given, then the built-in table, then both again on the text before
     * the first ";". So "text/plain; charset=utf-8" still reaches "TXT" if the full string is not
     * recognised. def is returned unchanged when all four miss or mime is null.
     */
    public static String getExtensionInMime(String mime, String def) {
        String ext;
        try {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime.toLowerCase(Locale.getDefault()));
            if (!Utils.isEmpty(ext)) {
                return ext.toUpperCase(Locale.getDefault());
            }
            ext = getDefaultExtensionInMime(mime);
            if (!Utils.isEmpty(ext)) {
                return ext.toUpperCase(Locale.getDefault());
            }
            // Retry with the mime type stripped of its parameters
            String[] mime_sp = mime.split(";");
            String _mime = "";
            try {
                _mime = mime_sp[0].toLowerCase(Locale.getDefault());
            } catch (Exception e) {
            }
            if (!Utils.isEmpty(_mime)) {
                ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(_mime);
                if (!Utils.isEmpty(ext)) {
                    return ext.toUpperCase(Locale.getDefault());
                }
                ext = getDefaultExtensionInMime(_mime);
                if (!Utils.isEmpty(ext)) {
                    return ext.toUpperCase(Locale.getDefault());
                }
            }
        } catch (Exception e2) {
        }
        return def;
    }

    /**
     * Matches the MIME text in the order audio, video, image, text, application, and the first hit
     * wins. An unknown extension is tested as it is, because getMimeInExtension returns it
     * unchanged. No match keeps the generic icon.
     */
    public static int getIconByMime(String ext) {
        int img = R.drawable.ic_file_grey600_48dp;
        try {
            String mime = getMimeInExtension(ext);
            if (UtilsMatcher.containsText(mime, "audio", true)) {
                img = R.drawable.ic_file_music_grey600_48dp;
            } else if (UtilsMatcher.containsText(mime, "video", true)) {
                img = R.drawable.ic_file_video_grey600_48dp;
            } else if (UtilsMatcher.containsText(mime, "image", true)) {
                img = R.drawable.ic_file_image_grey600_48dp;
            } else if (UtilsMatcher.containsText(mime, "text", true)) {
                img = R.drawable.ic_file_document_grey600_48dp;
            } else if (UtilsMatcher.containsText(mime, "application", true)) {
                img = R.drawable.ic_android_grey600_48dp;
            }
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Cuts at the last dot only: "a.tar.gz" gives "a.tar" and ".hidden" gives "". A name with no
     * dot comes back unchanged.
     */
    public static String removeExtension(String name) {
        try {
            if (name.contains(".")) {
                return name.substring(0, name.lastIndexOf("."));
            }
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Keeps only word and whitespace characters, turns whitespace runs into one underscore and
     * uppercases the result. " m p-3 " becomes "_M_P3_", and unlike UtilsName.finalName the edge
     * underscores stay. On failure it returns the partly cleaned text without the length cut.
     */
    public static String finalMime(String name) {
        try {
            name = UtilsMatcher.replaceAll(name, "[^\\w\\s]*", "", false);
            name = UtilsMatcher.replaceAll(name, "\\s+", "_", false);
            name = UtilsMatcher.replaceAll(name, "_+", "_", false);
            name = name.toUpperCase(Locale.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
            return name;
        }
        try {
            // Ten or more characters are cut to the first ten, so "ABCDEFGHIJKL" becomes
            // "ABCDEFGHIJ".
            if (name.length() > MAX_FILE_EXT - 1) {
                name = name.substring(0, MAX_FILE_EXT);
            }
        } catch (Exception e2) {
        }
        return name;
    }
}
