/*
 * Keeps one SQLite table of downloads, each row tying a shown link and a download link to a local
 * file path and a time. A caller builds the adapter with a Context and must call open() first,
 * because mDb stays null until then and the guarded methods return their default result. addToDb
 * checks the normalized shown link first, then the download link, and updates the first match it
 * finds or else inserts a new row. Lookups by either link column return the stored path or time.
 * Each failure is logged and reported to Firebase Crash, then turned into false, an empty string
 * or zero.
 */
package com.selbeto.downloadkeek.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsLink;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;

public class DbAdapter {

    private static final String TAG = "DB_ADAPTER";
    private Context mContext = null;
    private DatabaseHelper mDbHelper = null;
    /**
     * Set only by open(); null means nothing is written or read by the methods that check it.
     */
    private SQLiteDatabase mDb = null;

    public DbAdapter(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Each call builds a new helper, which creates the table the first time the database file is
     * used. It returns this so construction and opening can be chained.
     */
    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * This is the only place the helper is closed, so its connection is released when the
     * collector finalizes the adapter.
     */
    @Override
    public void finalize() throws Throwable {
        if (mDbHelper != null) mDbHelper.close();
        super.finalize();
    }

    /**
     * The schema version is fixed at 1, and onUpgrade drops and recreates the table, so an upgrade
     * would discard every stored row.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, Tables.DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(Tables.TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_NAME);
            onCreate(db);
        }
    }

    private boolean dbInsert(ItemLinks mItem) {
        boolean result = false;
        try {
            if (mDb != null) {
                final ContentValues mValues = new ContentValues();
                Tables.populateValues(mValues, mItem);
                // SQLiteDatabase.insert returns -1 on failure, for example when a NOT NULL column
                // gets null. So true means a row id came back.
                result = mDb.insert(Tables.TABLE_NAME, null, mValues) != -1;
            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "dbInsert");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every row whose local path equals url and reports true if at least one was deleted.
     * A null url passes through String.valueOf as the text "null", so it only matches a path
     * stored with that text.
     */
    public boolean pathDelete(String url) {
        boolean result = false;
        try {
            Utils.log(TAG, "pathDelete[" + url + "]");
            if (mDb != null) {
                final ContentValues mValues = new ContentValues();
                mValues.put(Tables.KEY_LOCAL_URI, url);
                int total = mDb.delete(Tables.TABLE_NAME, Tables.KEY_LOCAL_URI + "=?",
                        new String[]{String.valueOf(mValues.getAsString(Tables.KEY_LOCAL_URI))});
                result = total > 0;
            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "pathDelete");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }
        return result;
    }

    private boolean dbUpdate(ItemLinks mItem, String colUrl) {
        boolean result = false;
        try {
            if (mDb != null) {
                final ContentValues mValues = new ContentValues();
                Tables.populateValues(mValues, mItem);
                // The match value is read back from the values built from the item, so the row
                // with the same normalized shown link or download link is overwritten with all of
                // the item's fields. Every matching row is updated.
                int total = mDb.update(Tables.TABLE_NAME, mValues, colUrl + "=?",
                        new String[]{String.valueOf(mValues.getAsString(colUrl))});
                result = total > 0;
            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "dbUpdate");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true when any row has url in column colUrl. Because a failure also counts as found,
     * an error during the lookup in addToDb leads to an update instead of a duplicate insert.
     */
    private boolean dbCheck(String colUrl, String url) {
        boolean result = false;
        Cursor cur = null;
        try {
            final ContentValues mValues = new ContentValues();
            mValues.put(colUrl, url);
            cur = mDb.query(Tables.TABLE_NAME, Tables.COLUMNS, colUrl + "=?",
                    new String[]{String.valueOf(mValues.getAsString(colUrl))}, null, null, null);
            result = cur.getCount() > 0;
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "dbCheck");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
            // A failed lookup is treated as an existing entry
            result = true;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Returns the local path of the first matching row. It returns an empty string when colUrl or
     * url is empty, when the adapter is not open, when nothing matches, or on error. No ordering
     * is requested, so with several matches the returned row is not defined.
     */
    public String getPathFile(String colUrl, String url) {
        String finalUrl = "";
        if (!Utils.isEmpty(colUrl)) {
            if (!Utils.isEmpty(url)) {
                if (mDb != null) {
                    Cursor cur = null;
                    try {
                        final ContentValues mValues = new ContentValues();
                        mValues.put(colUrl, url);
                        cur = mDb.query(Tables.TABLE_NAME, Tables.COLUMNS, colUrl + "=?",
                                new String[]{String.valueOf(mValues.getAsString(colUrl))}, null, null, null);
                        if (cur.getCount() > 0) {
                            cur.moveToFirst();
                            finalUrl = cur.getString(cur.getColumnIndex(Tables.KEY_LOCAL_URI));
                        }
                    } catch (Exception ex) {
                        FirebaseCrash.logcat(Log.ERROR, TAG, "getPathFile");
                        FirebaseCrash.report(ex);
                        ex.printStackTrace();
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                }
            }
        }
        return finalUrl;
    }

    /**
     * Returns the stored time of the first matching row, or 0 when nothing matches or the query
     * fails.
     */
    public long getTime(String colUrl, String url) {
        long mTime = 0L;
        Cursor cur = null;
        try {
            final ContentValues tempValues = new ContentValues();
            tempValues.put(colUrl, url);
            cur = mDb.query(Tables.TABLE_NAME, Tables.COLUMNS, colUrl + "=?",
                    new String[]{String.valueOf(tempValues.getAsString(colUrl))}, null, null, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                mTime = cur.getLong(cur.getColumnIndex(Tables.KEY_TIME));
            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getTime");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return mTime;
    }

    public boolean existsFile(String colUrl, String url) {
        boolean result = false;
        try {
            if (!Utils.isEmpty(url)) {
                String mPath = getPathFile(colUrl, url);
                if (!Utils.isEmpty(mPath)) {
                    // A row is not enough here: if the file was deleted from storage after it was
                    // recorded, the result is false.
                    result = new File(mPath).exists();
                }
            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "existsFile");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Example: if an item's shown link normalizes to a value already stored, that row is updated.
     * Otherwise, if its download link is stored, that row is updated. Otherwise a new row is
     * inserted when either link is non-empty. If both links are empty, or the path is empty,
     * nothing is written and the result is false.
     */
    public boolean addToDb(ItemLinks mItem) {
        boolean result = false;
        try {
            if (mDb != null) {
                if (!Utils.isEmpty(mItem.getPath())) {
                    // The link is normalized the same way populateValues stores it, so the lookup
                    // compares like with like.
                    String mTempUrl = UtilsLink.getOnlyLink(mItem.getLinkShow());
                    if (!Utils.isEmpty(mTempUrl) && dbCheck(Tables.KEY_URL_SHOW, mTempUrl)) {
                        result = dbUpdate(mItem, Tables.KEY_URL_SHOW);
                    } else {
                        String mDownloadUrl = mItem.getLinkDownload();
                        if (!Utils.isEmpty(mDownloadUrl) && dbCheck(Tables.KEY_URL_DOWNLOAD, mDownloadUrl)) {
                            result = dbUpdate(mItem, Tables.KEY_URL_DOWNLOAD);
                        } else if (!Utils.isEmpty(mTempUrl) || !Utils.isEmpty(mDownloadUrl))
                            result = dbInsert(mItem);
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "addToDb");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }
        return result;
    }
}
