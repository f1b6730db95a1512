package com.selbeto.downloadkeek.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.selbeto.downloadkeek.R;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Message types: TOAST_ERROR gives a long red Snackbar, any other value a short green one.
     */
    public static final int TOAST_ERROR = 0;
    public static final int TOAST_SUCCESSFUL = 1;
    /**
     * Link-source codes; UtilsError.checkList switches on them to choose which site's id to
     * compare.
     */
    public static final int ID_LINK_OTHER = 0;
    public static final int ID_LINK_KEEK = 1;
    public static final int ID_LINK_SHORT = 2;
    public static final int ID_LINK_UTUBE = 3;
    public static final int ID_LINK_VINE = 4;
    public static final int ID_LINK_INSTAGRAM = 5;
    public static final int ID_LINK_TUMBLR = 6;
    public static final int ID_LINK_SOUNDCLOUD = 7;
    public static final int ID_LINK_TWITTER = 8;

    public static final String SHARED_TEXT = "SHARED_TEXT";
    public static final String GOTO_UTUBE = "tube";
    public static final String GOTO_APP = "app";
    public static final String GOTO_MAIL = "mail";
    public static final String GOTO_LINK_SHORT = "goo";

    public static final String CHAR_NEW = "NW";
    public static final String CHAR_DOWNLOADS = "DW";

    public static final Uri URI_DOWNLOAD = Uri.parse("content://downloads/my_downloads");

    private static final String TAG = "UTILS";

    public static void showToast(Activity actv, int text, int type) {
        showToast(actv, actv.getString(text), type);
    }

    /**
     * Needs a view with id coordinatorLayout in the activity to anchor the Snackbar. If making or
     * showing the Snackbar throws, the same text and type go to makeText as a Toast.
     */
    public static void showToast(Activity actv, String text, int type) {
        int duration, backgroundColor;
        if (type == TOAST_ERROR) {
            duration = Snackbar.LENGTH_LONG;
            backgroundColor = R.color.colorRed;
        } else {
            duration = Snackbar.LENGTH_SHORT;
            backgroundColor = R.color.colorGreen;
        }
        try {
            Snackbar snackbar = Snackbar.make(actv.findViewById(R.id.coordinatorLayout), text, duration);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(getColor(actv, backgroundColor));
            snackbar.show();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "showToast");
            FirebaseCrash.report(e);
            e.printStackTrace();
            makeText(actv, text, type);
        }
    }

    /**
     * Only TOAST_SUCCESSFUL is short; every other type, TOAST_ERROR included, uses
     * Toast.LENGTH_LONG.
     */
    public static void makeText(Context cont, String text, int type) {
        try {
            Toast.makeText(cont, text, type == TOAST_SUCCESSFUL ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "makeText Context");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    public static void makeText(Activity actv, String text, int type) {
        try {
            Toast.makeText(actv, text, type == TOAST_SUCCESSFUL ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "makeText Activity");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    public static String getDateTimeToShow(Activity actv, long time) {
        String text = "";
        try {
            // The the_hour string is wrapped in single quotes so SimpleDateFormat prints it
            // literally between the date and a 12-hour time with an AM/PM marker. The day has two
            // digits and the month is unpadded. Any failure gives an empty string.
            SimpleDateFormat dt = new SimpleDateFormat("dd-M-yyyy, '" + actv.getString(R.string.the_hour) + "' h:mm a", Locale.getDefault());
            text = dt.format(time);
        } catch (Exception ignored) {

        }
        return text;
    }

    @SuppressWarnings("deprecation")
    private static int getColor(Activity actv, int id) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return ContextCompat.getColor(actv, id);
        else
            return actv.getResources().getColor(id);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Activity actv, int id) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            return ContextCompat.getDrawable(actv, id);
        else
            return actv.getResources().getDrawable(id);
    }

    /**
     * Shows s, or the view's content description when s is blank. Returning true consumes the long
     * click, so no normal click follows. If s is blank and the view has no content description,
     * the exception is printed and nothing is shown.
     */
    public static void setMsgLongClick(final View v, final String s) {
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    String text;
                    if (!Utils.isEmpty(s))
                        text = s;
                    else
                        text = v.getContentDescription().toString();

                    Utils.makeText(v.getContext(), text, TOAST_SUCCESSFUL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    /**
     * Same text choice as setMsgLongClick, but on a normal click; it replaces any click listener
     * already on the view.
     */
    public static void setMsgClick(final View v, final String s) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String text;
                    if (!Utils.isEmpty(s))
                        text = s;
                    else
                        text = v.getContentDescription().toString();

                    Utils.makeText(v.getContext(), text, TOAST_SUCCESSFUL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * From API 23 checkSelfPermission is used, before that checkCallingOrSelfPermission. If the
     * check throws, true is returned, because granted starts true and only a result other than
     * granted clears it.
     */
    public static boolean isStoragePermission(Context context) {
        boolean granted = true;
        try {
            int res;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                res = context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            else
                res = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (res != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "isStoragePermission");
            FirebaseCrash.report(e);
        }
        return granted;
    }

    /**
     * Values outside the int range become 0 instead of wrapping: 3,000,000,000L gives 0, not a
     * negative number.
     */
    public static int longToInt(long duration) {
        return duration >= Integer.MIN_VALUE && duration <= Integer.MAX_VALUE ? (int) duration : 0;
    }

    /**
     * Null or blank input becomes an empty string, and &#09; and &#10; become spaces before
     * parsing. From Android N the legacy mode flag is passed.
     */
    public static String fromHtml(String text) {
        if (isEmpty(text))
            text = "";

        text = UtilsMatcher.replaceAll(text, "&#09;", " ", true);
        text = UtilsMatcher.replaceAll(text, "&#10;", " ", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        else
            return Html.fromHtml(text).toString();
    }

    public static String unicodeToString(String text) {
        String outStr = "";
        try {
            if (text.contains("\\u")) {
                int pos = text.indexOf("\\u");
                while (pos != -1) {
                    char theUnicode = (char) Integer.parseInt(text.substring(pos + 2, pos + 6), 16);
                    if (pos != 0) outStr += text.substring(0, pos);
                    text = text.substring(pos + 6);
                    outStr += theUnicode;
                    pos = text.indexOf("\\u");
                }
                outStr += text;
                text = outStr;
            }
        } catch (Exception e) {
            // A short or non-hex escape stops the decoding there: the text decoded before it is
            // kept, and the rest stays as it was.
            text = outStr.isEmpty() ? text : outStr + text;
            FirebaseCrash.logcat(Log.ERROR, TAG, "unicodeToString");
            FirebaseCrash.report(e);
        }
        return text;
    }

    /**
     * True for null and for text made only of whitespace.
     */
    public static boolean isEmpty(String text) {
        try {
            if (text == null || text.trim().length() < 1) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static String removeStartFileInPath(String path) {
        try {
            path = UtilsMatcher.replaceAll(path, "file://", "", true);
        } catch (Exception ignored) {
        }
        return path;
    }

    /**
     * Both values must be at least 1, or the result is 0. The multiply is done in long so large
     * counts cannot overflow: bytes 50,000,000 and total 200,000,000 give 5,000,000,000 /
     * 200,000,000 = 25. A byte count above the total gives more than 100.
     */
    public static int getPercentageInt(int total, int bytes) {
        int percent = 0;
        if (total >= 1 && bytes >= 1) {
            try {
                percent = (int) ((long) bytes * 100 / total);
            } catch (Exception ignored) {
            }
        }
        return percent;
    }

    /**
     * The sign comes first, as in %25. Anything under 1% truncates to 0 and shows the unknown
     * string.
     */
    public static String getPercentageText(Activity actv, int total, int bytes) {
        String text = "";
        try {
            text = actv.getString(R.string.unknown);
            int p = getPercentageInt(total, bytes);
            if (p > 0)
                text = "%" + p;
        } catch (Exception ignored) {
        }
        return text;
    }

    /**
     * Zero or negative sizes show the unknown string; positive ones go through Android's
     * Formatter, which picks the unit.
     */
    public static String formatFileSize(Activity actv, long bytes) {
        String text = "";
        try {
            text = actv.getString(R.string.unknown);
            text = (bytes > 0) ? Formatter.formatFileSize(actv, bytes) : text;
        } catch (Exception ignored) {
        }
        return text;
    }

    /**
     * Tries four sources in order and returns the first that works: a video frame, a scaled decode
     * of the file as an image, a frame from MediaMetadataRetriever, then the icon of an app that
     * can view the file's MIME type. It returns null if none works. bKind true picks the MINI
     * sizes, false the MICRO ones. OutOfMemoryError is not an Exception, so the catches pass it to
     * the caller.
     */
    public static Drawable getThumbnail(Activity actv, String path, boolean bKind) throws OutOfMemoryError {
        // Get the video thumbnail
        int kindVideo = (bKind) ? MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND;
        try {
            Bitmap bitmapVideo = ThumbnailUtils.createVideoThumbnail(path, kindVideo);
            if (bitmapVideo != null)
                return new BitmapDrawable(actv.getResources(), bitmapVideo);
        } catch (Exception ignored) {
        }

        // Get the image thumbnail, in the MINI (512 x 384) or MICRO (96 x 96) size
        int widthImages = (bKind) ? 512 : 96;
        int heightImages = (bKind) ? 384 : 96;
        try {
            Bitmap bitmapImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), widthImages, heightImages);
            if (bitmapImage != null)
                return new BitmapDrawable(actv.getResources(), bitmapImage);
        } catch (Exception ignored) {
        }

        // Get the thumbnail from Media Metadata Retriever, released whatever the outcome
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            Bitmap bitmapMMR = mmr.getFrameAtTime();
            if (bitmapMMR != null)
                return new BitmapDrawable(actv.getResources(), bitmapMMR);
        } catch (Exception ignored) {
        } finally {
            try {
                if (mmr != null) mmr.release();
            } catch (Exception ignored) {
            }
        }

        // Get the thumbnail from Package Manager
        try {
            PackageManager pm = actv.getPackageManager();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), UtilsMime.getMimeInPath(path));
            List<ResolveInfo> lri = pm.queryIntentActivities(intent, 0);
            // Of the activities that can view the file, the icon of the last one listed is used.
            if (lri != null && lri.size() > 0)
                return lri.get(lri.size() - 1).loadIcon(pm);
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * True only when the path is not blank, the file exists and deletion succeeds.
     */
    public static boolean removeFile(final String path) {
        try {
            if (!isEmpty(path)) {
                File file = new File(path);
                if (file.exists())
                    return file.delete();
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "removeFile");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The message goes out at info level under the caller's tag; a logging failure is reported
     * under this class's tag.
     */
    public static void log(String tag, String msg) {
        try {
            Log.i(tag, msg);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "log");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

}
