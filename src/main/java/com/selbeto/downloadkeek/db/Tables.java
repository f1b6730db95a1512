/*
 * Holds the names and schema of the single links table and copies one item's fields into
 * ContentValues for both insert and update in DbAdapter.
 */
package com.selbeto.downloadkeek.db;

import android.content.ContentValues;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.utils.UtilsLink;

public class Tables {

    static final String DATABASE_NAME = "data";

    static final String TABLE_NAME = "_links";
    private final static String KEY_ID_DB = "_id";
    private final static String KEY_ID_DM = "_id_dm";
    static final String KEY_TIME = "_time";
    public static final String KEY_URL_SHOW = "_url_show";
    public static final String KEY_URL_DOWNLOAD = "_url_download";
    static final String KEY_LOCAL_URI = "_path_file";

    /**
     * The download link and local path are NOT NULL, so an item with either missing cannot be
     * inserted. The shown link may be null, and _id is assigned by SQLite.
     */
    static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
            + "(" + KEY_ID_DB + " INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", " + KEY_ID_DM + " INTEGER"
            + ", " + KEY_TIME + " INTEGER"
            + ", " + KEY_URL_SHOW + " TEXT"
            + ", " + KEY_URL_DOWNLOAD + " TEXT NOT NULL"
            + ", " + KEY_LOCAL_URI + " TEXT NOT NULL"
            + ");";

    /**
     * DbAdapter reads columns by name through getColumnIndex, so this order matters only for the
     * projection.
     */
    static final String[] COLUMNS = {KEY_ID_DB, KEY_ID_DM, KEY_TIME, KEY_URL_SHOW, KEY_URL_DOWNLOAD, KEY_LOCAL_URI};

    /**
     * No _id is put, so SQLite assigns it on insert and an update leaves it unchanged. The shown
     * link is stored in its getOnlyLink form.
     */
    static void populateValues(final ContentValues mValues, final ItemLinks item) {
        mValues.put(Tables.KEY_ID_DM, item.getId());
        mValues.put(Tables.KEY_TIME, item.getTime());
        mValues.put(Tables.KEY_URL_SHOW, UtilsLink.getOnlyLink(item.getLinkShow()));
        mValues.put(Tables.KEY_URL_DOWNLOAD, item.getLinkDownload());
        mValues.put(Tables.KEY_LOCAL_URI, item.getPath());
    }
}
