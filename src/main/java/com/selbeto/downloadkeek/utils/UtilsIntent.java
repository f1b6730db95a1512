/*
 * Hands files, links and support mail to other apps through Android intents. Each public method
 * builds an intent and starts it only if resolveActivity finds a handler. It returns whether an
 * activity was started. When there is no handler or an exception occurs, it shows a toast if bmsg
 * is true. Exceptions are also sent to crash reporting. sendEmail fills the mail body with
 * getSysInfo, a block of app and device details.
 */
package com.selbeto.downloadkeek.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.selbeto.downloadkeek.R;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.lang.reflect.Field;

public class UtilsIntent {

    private static final String TAG = "UTILS_INTENT";
    /**
     * The platform line separator, used between the lines of the report.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * Opens a local file path in a viewer chosen by the MIME type derived from the path, passing a
     * file Uri. Returns true only when an activity was started.
     */
    public static boolean launchFile(Activity activity, String url, boolean bmsg) {
        boolean bopen = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(url)), UtilsMime.getMimeInPath(url));
            // If resolveActivity finds no handler, nothing is started; the method returns false
            // instead of failing in startActivity.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                bopen = true;
            } else {
                if (bmsg) {
                    Utils.showToast(activity, R.string.no_app_open_file, Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "launchFile");
            FirebaseCrash.report(e);
            e.printStackTrace();
            if (bmsg) {
                Utils.showToast(activity, R.string.no_app_open_file, Toast.LENGTH_SHORT);
            }
        }
        return bopen;
    }

    /**
     * Shares a file through a chooser titled with R.string.share. True means the chooser was
     * shown, not that anything was sent.
     */
    public static boolean shareFile(Activity activity, String url, boolean bmsg) {
        boolean bshare = false;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(UtilsMime.getMimeInPath(url));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(url)));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
                bshare = true;
            } else {
                if (bmsg) {
                    Utils.showToast(activity, R.string.no_app_share, Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "shareFile");
            FirebaseCrash.report(e);
            e.printStackTrace();
            if (bmsg) {
                Utils.showToast(activity, R.string.no_app_share, Toast.LENGTH_SHORT);
            }
        }
        return bshare;
    }

    /**
     * Views any URI string, for example a web or mailto link. sendEmail calls it as a fallback.
     */
    public static boolean openLink(Activity activity, String url, boolean bmsg) {
        boolean bopen = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                bopen = true;
            } else {
                if (bmsg) {
                    Utils.showToast(activity, R.string.no_app_open_link, Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "openLink");
            FirebaseCrash.report(e);
            e.printStackTrace();
            if (bmsg) {
                Utils.showToast(activity, R.string.no_app_open_link, Toast.LENGTH_SHORT);
            }
        }
        return bopen;
    }

    /**
     * Tries the form URI first. Only if no activity handles it does the same intent get the link
     * URI instead. Returns true on the first one that starts.
     */
    public static boolean openMarket(Activity activity, String form, String link, boolean bmsg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(form));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return true;
            } else {
                intent.setData(Uri.parse(link));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    return true;
                } else {
                    if (bmsg) {
                        Utils.showToast(activity, R.string.no_app_open_link, Toast.LENGTH_SHORT);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "openMarket");
            FirebaseCrash.report(e);
            e.printStackTrace();
            if (bmsg) {
                Utils.showToast(activity, R.string.no_app_open_link, Toast.LENGTH_SHORT);
            }
        }
        return false;
    }

    /**
     * Composes a support message with one recipient, an empty subject and the getSysInfo body. The
     * type message/rfc822 narrows the handlers to mail apps.
     */
    public static boolean sendEmail(Activity activity, boolean bmsg) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, getSysInfo(activity));
            intent.setType("message/rfc822");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return true;
            } else {
                // Fallback through a mailto link. It passes bmsg false so only this method's own
                // no-email toast can show.
                if (UtilsIntent.openLink(activity, "mailto:support@mail.example", false)) {
                    return true;
                } else {
                    if (bmsg) {
                        Utils.showToast(activity, R.string.no_app_email, Toast.LENGTH_SHORT);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "sendEmail");
            FirebaseCrash.report(e);
            e.printStackTrace();
            if (bmsg) {
                Utils.showToast(activity, R.string.no_app_email, Toast.LENGTH_SHORT);
            }
        }
        return false;
    }

    /**
     * Builds the mail body: three blank lines, then the app name and version, device build fields,
     * API level, locale and configuration, then the closing title string. Returns "" if any step
     * throws.
     */
    private static String getSysInfo(Activity activity) {
        String msgSys = "";
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(NEW_LINE).append(NEW_LINE).append(NEW_LINE);
            sb.append("-------------------------------------------").append(NEW_LINE);
            sb.append("APP: ").append(activity.getString(R.string.app_name)).append(NEW_LINE);
            sb.append("VERSION.APP: ").append(activity.getString(R.string.app_vir_val)).append(NEW_LINE);
            sb.append("-------------------------------------------").append(NEW_LINE);
            sb.append("BRAND: ").append(Build.BRAND).append(NEW_LINE);
            sb.append("DEVICE: ").append(Build.DEVICE).append(NEW_LINE);
            sb.append("BUILD ID: ").append(Build.DISPLAY).append(NEW_LINE);
            sb.append("CHANGELIST NUMBER: ").append(Build.ID).append(NEW_LINE);
            sb.append("MODEL: ").append(Build.MODEL).append(NEW_LINE);
            sb.append("PRODUCT: ").append(Build.PRODUCT).append(NEW_LINE);
            sb.append("TAGS: ").append(Build.TAGS).append(NEW_LINE);
            sb.append("VERSION.INCREMENTAL: ").append(Build.VERSION.INCREMENTAL).append(NEW_LINE);
            sb.append("VERSION.RELEASE: ").append(Build.VERSION.RELEASE).append(NEW_LINE);
            // getApiLevel returns 0 on failure, so the SDK line is left out in that case.
            if (getApiLevel() > 0) {
                sb.append("VERSION.SDK_INT: ").append(getApiLevel()).append(NEW_LINE);
            }

            if (activity.getResources() != null && activity.getResources().getConfiguration() != null) {
                Configuration cfg = activity.getResources().getConfiguration();
                // Configuration.getLocales exists from API 24 (N). Older versions read the locale
                // field, and the first locale is reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sb.append("LOCALE: ").append(cfg.getLocales().get(0)).append(NEW_LINE);
                } else {
                    sb.append("LOCALE: ").append(cfg.locale).append(NEW_LINE);
                }
                sb.append("CONFIGURATION: ").append(cfg.toString()).append(NEW_LINE);
            }

            sb.append("-------------------------------------------").append(NEW_LINE);
            sb.append(activity.getString(R.string.title_email)).append(NEW_LINE);

            msgSys = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgSys;
    }

    /**
     * Reads Build.VERSION.SDK_INT by reflection and returns 0 if that fails.
     */
    private static int getApiLevel() {
        try {
            Field field = Build.VERSION.class.getField("SDK_INT");
            if (field != null) {
                return field.getInt(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
