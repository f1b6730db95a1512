/*
 * Integer error codes for link items and the checks that choose them. checkError runs a fixed
 * series of tests on a new link and returns the first code that applies, using checkUrl and
 * checkList for two of the tests. updateError later clears a name, MIME or folder code once the
 * item has that field. Each method here swallows its exceptions, so a check that fails counts as
 * no error.
 */
package com.selbeto.downloadkeek.utils;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.db.DbAdapter;

import java.util.ArrayList;

public class UtilsError {

    /**
     * NOT_ERROR_LINK (0) is the only value notError accepts; every other code marks a problem.
     */
    public static final int NOT_ERROR_LINK = 0;
    public static final int ERROR_NAME = 1;
    public static final int ERROR_MIME = 2;
    public static final int ERROR_URL = 3;
    public static final int ERROR_EXISTS_URL = 4;
    public static final int ERROR_STOP_CHECK = 5;
    public static final int ERROR_DEL_IN_KEEK = 6;
    public static final int ERROR_NOT_MEDIA = 7;
    public static final int ERROR_FOLDER = 8;
    public static final int ERROR_EXISTS_FILE = 9;
    public static final int ERROR_OTHER_NEW_STATE = 10;
    public static final int ERROR_HTTP = 11;

    public static boolean notError(int error) {
        return (error == NOT_ERROR_LINK);
    }

    /**
     * Order decides the code when several apply. A URL already in the database gives
     * ERROR_EXISTS_FILE even if it is also too short, and name and folder are tested only after
     * the URL passes. An exception in any step, such as a null adapter, returns NOT_ERROR_LINK.
     */
    public static int checkError(DbAdapter mDbAdapter, ArrayList<ItemLinks> list, String sName, String sDir, String sURL, int iType) {
        try {
            // The lookup, like checkList, uses the URL as reduced by UtilsLink.getOnlyLink.
            if (mDbAdapter.existsFile("_url_show", UtilsLink.getOnlyLink(sURL)))
                return ERROR_EXISTS_FILE;

            if (checkUrl(sURL))
                return ERROR_URL;

            if (checkList(list, sURL, iType))
                return ERROR_EXISTS_URL;

            if (Utils.isEmpty(sName))
                return ERROR_NAME;

            if (Utils.isEmpty(sDir))
                return ERROR_FOLDER;

        } catch (Exception ignored) {
        }

        return NOT_ERROR_LINK;
    }

    /**
     * True means a bad URL: under 10 characters, or matched by one of the six site checks while
     * that site's getId is blank. A null text throws and so counts as valid.
     */
    private static boolean checkUrl(String text) {
        try {
            if (text.length() < 10)
                return true;
            if (    (UtilsKeek.isKeek(text) && Utils.isEmpty(UtilsKeek.getId(text))) ||
                    (UtilsUTube.isUTube(text) && Utils.isEmpty(UtilsUTube.getId(text))) ||
                    (UtilsVine.isVine(text) && Utils.isEmpty(UtilsVine.getId(text))) ||
                    (UtilsInstagram.isInstagram(text) && Utils.isEmpty(UtilsInstagram.getId(text))) ||
                    (UtilsTumblr.isTumblr(text) && Utils.isEmpty(UtilsTumblr.getId(text))) ||
                    (UtilsTwitter.isTwitter(text) && Utils.isEmpty(UtilsTwitter.getId(text)))) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * True when a listed item has the same reduced link. For the five types in the switch, it is
     * also true when the item belongs to the same site and both non-blank ids are equal. Other
     * types, such as ID_LINK_KEEK, match by reduced link only. A null list returns false.
     */
    private static boolean checkList(ArrayList<ItemLinks> lstLinks, String text, int typ) {
        try {
            String idFind, idInfo;
            String findOnlyLink = UtilsLink.getOnlyLink(text);
            // Every item is compared, from index 0.
            for (int position = 0; position < lstLinks.size(); position++) {
                ItemLinks info = lstLinks.get(position);
                String onlyLink = UtilsLink.getOnlyLink(info.getLinkShow());

                if (findOnlyLink.equals(onlyLink))
                    return true;

                switch (typ) {

                    case Utils.ID_LINK_UTUBE:
                        if (UtilsUTube.isUTube(info.getLinkShow())) {
                            idFind = UtilsUTube.getId(text);
                            idInfo = UtilsUTube.getId(info.getLinkShow());
                            if (!Utils.isEmpty(idFind) && !Utils.isEmpty(idInfo) && idFind.equals(idInfo))
                                return true;
                        }
                        break;

                    case Utils.ID_LINK_VINE:
                        if (UtilsVine.isVine(info.getLinkShow())) {
                            idFind = UtilsVine.getId(text);
                            idInfo = UtilsVine.getId(info.getLinkShow());
                            if (!Utils.isEmpty(idFind) && !Utils.isEmpty(idInfo) && idFind.equals(idInfo))
                                return true;
                        }
                        break;

                    case Utils.ID_LINK_INSTAGRAM:
                        if (UtilsInstagram.isInstagram(info.getLinkShow())) {
                            idFind = UtilsInstagram.getId(text);
                            idInfo = UtilsInstagram.getId(info.getLinkShow());
                            if (!Utils.isEmpty(idFind) && !Utils.isEmpty(idInfo) && idFind.equals(idInfo))
                                return true;
                        }
                        break;

                    case Utils.ID_LINK_TUMBLR:
                        if (UtilsTumblr.isTumblr(info.getLinkShow())) {
                            idFind = UtilsTumblr.getId(text);
                            idInfo = UtilsTumblr.getId(info.getLinkShow());
                            if (!Utils.isEmpty(idFind) && !Utils.isEmpty(idInfo) && idFind.equals(idInfo))
                                return true;
                        }
                        break;

                    case Utils.ID_LINK_TWITTER:
                        if (UtilsTwitter.isTwitter(info.getLinkShow())) {
                            idFind = UtilsTwitter.getId(text);
                            idInfo = UtilsTwitter.getId(info.getLinkShow());
                            if (!Utils.isEmpty(idFind) && !Utils.isEmpty(idInfo) && idFind.equals(idInfo))
                                return true;
                        }
                        break;

                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Only a code that matches its field is cleared: ERROR_NAME with a non-blank name, ERROR_MIME
     * with a non-blank MIME, ERROR_FOLDER with a non-blank folder. Any other code, ERROR_URL among
     * them, stays.
     */
    public static void updateError(ItemLinks info) {
        try {
            int idError = info.getError();
            if (!Utils.isEmpty(info.getName()) && idError == UtilsError.ERROR_NAME) {
                info.setError(UtilsError.NOT_ERROR_LINK);
            } else if (!Utils.isEmpty(info.getMime()) && idError == UtilsError.ERROR_MIME) {
                info.setError(UtilsError.NOT_ERROR_LINK);
            } else if (!Utils.isEmpty(info.getDir()) && idError == UtilsError.ERROR_FOLDER) {
                info.setError(UtilsError.NOT_ERROR_LINK);
            }
        } catch (Exception ignored) {
        }
    }

}
