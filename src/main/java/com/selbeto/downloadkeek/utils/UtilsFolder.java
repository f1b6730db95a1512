/*
 * Finds download folders on shared external storage. getFolderById turns a category constant into
 * a public directory path. existsFolder falls back from that directory to Downloads, then to the
 * storage root, then to "". getFolderByExtension reads the user's saved folder from
 * MainActivity.prefs, and uses getFolderById results as the defaults. It picks the preference key
 * from the "radio_dir" setting and from the MIME type of the extension. removeFolderAbs strips the
 * storage root from a path.
 */
package com.selbeto.downloadkeek.utils;

import android.os.Build;
import android.os.Environment;

import com.selbeto.downloadkeek.fragment.FrgntSettings;
import com.selbeto.downloadkeek.fragment.MainActivity;

import java.io.File;

public class UtilsFolder {

    /**
     * Category ids taken by getFolderById. Any other value resolves to the storage root.
     */
    public static final int GENERAL = 0;
    public static final int AUDIO = 1;
    public static final int VIDEO = 2;
    public static final int IMAGE = 3;
    public static final int TEXT = 4;
    public static final int APP = 5;

    /**
     * Returns an existing directory for a category. It returns "" when storage is not mounted,
     * when no candidate exists, or when an exception occurs. Example: for AUDIO, if there is no
     * Music folder but Downloads exists, the result is the Downloads path.
     */
    public static String getFolderById(int id) {
        String folder = "";
        try {
            String dirSD = Environment.getExternalStorageDirectory().getAbsolutePath();
            String dirGeneral = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            String dirAudio = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
            String dirVideo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
            String dirImage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            // The Documents path is built from the root plus a folder name, because dirDocuments
            // returns only the name and not a full path.
            String dirText = dirSD + File.separator + dirDocuments();
            // APP resolves to the same Downloads directory as GENERAL.
            String dirApp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

            // A folder is chosen only when storage is mounted. Otherwise the method returns "".
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (id) {
                    case APP:
                        folder = existsFolder(dirApp, dirGeneral, dirSD);
                        break;
                    case AUDIO:
                        folder = existsFolder(dirAudio, dirGeneral, dirSD);
                        break;
                    case GENERAL:
                        folder = existsFolder(dirGeneral, dirGeneral, dirSD);
                        break;
                    case IMAGE:
                        folder = existsFolder(dirImage, dirGeneral, dirSD);
                        break;
                    case VIDEO:
                        folder = existsFolder(dirVideo, dirGeneral, dirSD);
                        break;
                    case TEXT:
                        folder = existsFolder(dirText, dirGeneral, dirSD);
                        break;
                    default:
                        folder = existsFolder(dirSD, dirGeneral, dirSD);
                        break;
                }
            }
        } catch (Exception e) {
        }
        return folder;
    }

    /**
     * Returns the name of the documents folder. The literal "Documents" is used on API 18 and
     * below, because DIRECTORY_DOCUMENTS exists only from API 19. It is also used if the lookup
     * throws.
     */
    private static String dirDocuments() {
        String documents = "Documents";
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getName();
            }
        } catch (Exception e) {

        }
        return documents;
    }

    /**
     * Returns url if it exists, else urlOne, else last, else "". An exception while checking also
     * yields "".
     */
    private static String existsFolder(String url, String urlOne, String last) {
        String dirVoid = "";
        try {
            if (!(new File(url).exists())) {
                if (new File(urlOne).exists()) {
                    url = urlOne;
                } else {
                    if (new File(last).exists()) {
                        url = last;
                    } else {
                        url = dirVoid;
                    }
                }
            }
        } catch (Exception e) {
            url = dirVoid;
        }
        return url;
    }

    /**
     * Removes every occurrence of the storage root, matched literally and case-insensitively.
     * Example: with root "/storage/emulated/0", the path "/storage/emulated/0/Music" becomes
     * "/Music". On error the input comes back unchanged.
     */
    public static String removeFolderAbs(String folder) {
        try {
            folder = UtilsMatcher.replaceAll(folder, Environment.getExternalStorageDirectory().getAbsolutePath(), "", true);
        } catch (Exception e) {
        }
        return folder;
    }

    /**
     * Chooses the saved folder for a file extension. The general folder is used if reading prefs
     * throws, for example when prefs is null.
     */
    public static String getFolderByExtension(String extension) {
        String folder;
        try {
            // An unset "radio_dir" counts as GROUP_TYPE. Only GROUP_All sends every file to the
            // single "dir_general_a" folder.
            if (MainActivity.prefs.getInt("radio_dir", FrgntSettings.GROUP_TYPE) == FrgntSettings.GROUP_All) {
                folder = MainActivity.prefs.getString("dir_general_a", UtilsFolder.getFolderById(UtilsFolder.GENERAL));
            } else {
                // The MIME type is tested by substring in this order: audio, video, image, text,
                // application. The first hit wins, so "video/mp4" maps to "dir_video". A MIME type
                // that matches none of these uses "dir_general_b".
                String mime = UtilsMime.getMimeInExtension(extension);
                if (UtilsMatcher.containsText(mime, "audio", true)) {
                    folder = MainActivity.prefs.getString("dir_audio", UtilsFolder.getFolderById(UtilsFolder.AUDIO));
                } else if (UtilsMatcher.containsText(mime, "video", true)) {
                    folder = MainActivity.prefs.getString("dir_video", UtilsFolder.getFolderById(UtilsFolder.VIDEO));
                } else if (UtilsMatcher.containsText(mime, "image", true)) {
                    folder = MainActivity.prefs.getString("dir_image", UtilsFolder.getFolderById(UtilsFolder.IMAGE));
                } else if (UtilsMatcher.containsText(mime, "text", true)) {
                    folder = MainActivity.prefs.getString("dir_text", UtilsFolder.getFolderById(UtilsFolder.TEXT));
                } else if (UtilsMatcher.containsText(mime, "application", true)) {
                    folder = MainActivity.prefs.getString("dir_app", UtilsFolder.getFolderById(UtilsFolder.APP));
                } else {
                    folder = MainActivity.prefs.getString("dir_general_b", UtilsFolder.getFolderById(UtilsFolder.GENERAL));
                }
            }
        } catch (Exception e) {
            folder = UtilsFolder.getFolderById(UtilsFolder.GENERAL);
        }
        return folder;
    }

}
