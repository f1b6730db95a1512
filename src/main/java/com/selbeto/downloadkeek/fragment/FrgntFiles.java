/*
 * Lists the files this app has downloaded, taken from the system DownloadManager, as a paged grid,
 * and keeps that grid in step with newly finished downloads. A full scan (syncAddToList) runs
 * behind a full-screen progress popup. It fills the static mListItemAll with rows whose
 * description matches one of three app-name strings and whose file still exists, and writes each
 * item to the database. syncReadInfo then hands the adapter pages of LOAD_ITEMS items from that
 * list, using startId as the paging cursor and giving items alternating light and deep
 * backgrounds. A ContentObserver puts newly finished downloads at the front and shows a short
 * banner, while a delete removes an item from the adapter, the list, the disk, the DownloadManager
 * and the database.
 */
package com.selbeto.downloadkeek.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.adapter.AdapterFiles;
import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.db.DbAdapter;
import com.selbeto.downloadkeek.free.GoogleAds;
import com.selbeto.downloadkeek.free.PopupPlus;
import com.selbeto.downloadkeek.other.EndlessRecyclerOnScrollListener;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsError;
import com.selbeto.downloadkeek.utils.UtilsMime;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

public class FrgntFiles extends Fragment implements AdapterFiles.OnClickItem {

    private static final String TAG = "FILES";

    /**
     * Message codes for RefreshHandler, which show and hide the banner for a new item; DELAY is
     * how many milliseconds the hide message is held back by sendMessageDelayed.
     */
    private static final int SHOW_POPUP_ADD = 0;
    private static final int HIDE_POPUP_ADD = 1;
    private static final int DELAY = 3000;

    /**
     * Modes for refreshAdapter: READ pages the list already held in memory, and LOAD rescans the
     * DownloadManager first.
     */
    private static final int READ = 0;
    private static final int LOAD = 1;

    private static final boolean YES = true;
    private static final boolean NO = false;

    /**
     * Grid column count and the paging sizes that depend on it; readKey sets all three from a
     * resource before each refresh, so these starting values only hold until onStart runs.
     */
    private static int COLUMN = 2;
    private static int LOAD_ITEMS = 20;
    public static int VISIBLE_THRESHOLD = 10;

    /**
     * I_BACKGROUND alternates for each item as pages are read, and I_BACKGROUND_ADD alternates for
     * each item the observer adds; refreshAdapter resets both to their starting values.
     */
    private static boolean I_BACKGROUND = YES;
    private static boolean I_BACKGROUND_ADD = NO;

    /**
     * Every matching download from the last scan plus those added later, with additions put first.
     * Being static, it outlives a fragment instance, which lets onStart skip the scan while it is
     * non-empty. It is also the lock object for paging, inserts and deletes.
     */
    private static ArrayList<ItemLinks> mListItemAll = new ArrayList<>();

    /**
     * totalAll is the size of mListItemAll as last recorded and is compared against the scroll
     * listener's count to decide whether more pages remain; startId is the index of the last item
     * already paged into the adapter.
     */
    private int totalAll = 0;
    private int startId = 0;

    private Activity mActivity;

    private RecyclerView mRecyclerView;
    private AdapterFiles mAdapter;

    private TextView txtNotFils;

    /**
     * Static references to the two tasks, so onDestroy, the popup's Cancel button and the observer
     * can check a task's status or cancel it.
     */
    private static syncReadInfo mSyncReadInfo;
    private static syncAddToList mSyncAddToList;

    private PopupWindow mPopupWindow;
    private DbAdapter mDbAdapter;
    private RefreshHandler mRefreshHandler;
    private GoogleAds mGoogleAds;

    private DownloadManager mDownloadManager;
    private DownloadChangeObserver mDownloadObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.main_files, container, false);

        mActivity = FrgntFiles.this.getActivity();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        txtNotFils = (TextView) rootView.findViewById(R.id.txt_not_fils);
        TextView txtTitleAddItem = (TextView) rootView.findViewById(R.id.txt_title_add_item);

        mDownloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A null handler means onChange runs on whatever thread delivers the change, which is why
        // the UI work inside it is posted with runOnUiThread.
        mDownloadObserver = new DownloadChangeObserver(null);
        mPopupWindow = new PopupWindow(mActivity);

        // Created here on the main thread, so its messages, and the banner animations they start,
        // are handled on that thread.
        mRefreshHandler = new RefreshHandler(mActivity, txtTitleAddItem);

        FloatingActionButton btnCommands = (FloatingActionButton) rootView.findViewById(R.id.btn_commands);
        btnCommands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu(v);
            }
        });
        // A long press forces a full rescan of the DownloadManager (LOAD) instead of re-paging the
        // cached list.
        btnCommands.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                refreshAdapter(LOAD);
                return true;
            }
        });

        // Tapping the banner drops any pending show or hide message, hides it at once and scrolls
        // to the top, where addItem placed the new entry.
        txtTitleAddItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRefreshHandler.removeAllMessages();
                mRefreshHandler.sendEmptyMessage(HIDE_POPUP_ADD);
                mRecyclerView.smoothScrollToPosition(0);
            }
        });

        // Ads and the database are each set up inside their own try, so a failure in one is
        // reported and does not stop the other or the return of the view.
        try {
            mGoogleAds = new GoogleAds(mActivity);
            mGoogleAds.createInterstitial();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "mGoogleAds");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        try {
            mDbAdapter = new DbAdapter(mActivity).open();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "mDbAdapter");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // readKey must run first so that refreshAdapter builds the grid with the current COLUMN
        // and the page size derived from it.
        readKey();

        // An empty static list, as on the first start or after a cancelled scan, triggers a full
        // scan; otherwise the cached list is paged again from page 0 without querying the
        // DownloadManager.
        if (mListItemAll.size() < 1) {
            refreshAdapter(LOAD);
        } else {
            refreshAdapter(READ);
        }

        try {
            // Registered once however often the screen starts.
            mActivity.getContentResolver().unregisterContentObserver(mDownloadObserver);
            mActivity.getContentResolver().registerContentObserver(Utils.URI_DOWNLOAD, true, mDownloadObserver);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "registerContentObserver");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the scan's progress popup, then cancels both tasks if they are still pending or
        // running, and clears the static references so a later instance starts fresh.
        try {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
            if (mSyncAddToList != null) {
                if (mSyncAddToList.getStatus() == AsyncTask.Status.PENDING || mSyncAddToList.getStatus() == AsyncTask.Status.RUNNING) {
                    mSyncAddToList.cancel(true);
                }
                mSyncAddToList = null;
            }
            if (mSyncReadInfo != null) {
                if (mSyncReadInfo.getStatus() == AsyncTask.Status.PENDING || mSyncReadInfo.getStatus() == AsyncTask.Status.RUNNING) {
                    mSyncReadInfo.cancel(true);
                }
                mSyncReadInfo = null;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "mSyncAddToList - mSyncReadInfo");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        // Stops change callbacks from reaching a fragment whose views are being destroyed.
        try {
            mActivity.getContentResolver().unregisterContentObserver(mDownloadObserver);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "unregisterContentObserver");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        try {
            mDbAdapter.finalize();
        } catch (Throwable e) {

        }
    }

    /**
     * Removes one item from everywhere it is kept. The outer catch only handles failures outside
     * the inner tries, such as the adapter or list removal, and in that case the user gets the
     * "please try again" toast instead of the "deleted" one. Each later step has its own try, so a
     * failure in deleting the file does not stop the removal from the DownloadManager or the
     * database. The method always returns true.
     */
    @Override
    public boolean onDelete(ItemLinks info, int position) {
        try {
            mAdapter.removeAt(position);
            // The same position is removed from the adapter and from mListItemAll, so both must
            // hold the item at that index. totalAll and startId each drop by one so paging neither
            // skips an item nor expects one too many: with startId 19 after one page, a delete
            // leaves it at 18, and the next page still starts at the item that moved into index
            // 19.
            synchronized (mListItemAll) {
                mListItemAll.remove(position);
                totalAll--;
                startId--;
            }

            String path = info.getPath();

            try {
                // An empty path only skips the file step; the DownloadManager entry and the
                // database row are still removed.
                if (!Utils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "file.exists");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }

            try {
                mDownloadManager.remove(info.getId());
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "mDownloadManager.remove");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }

            try {
                mDbAdapter.pathDelete(path);
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "pathDelete");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }

            Utils.log(TAG, "Delete P[" + position + "] -ID[" + info.getId() + "] -PATH[" + path + "]");

            Utils.showToast(mActivity, R.string.deleted_completely, Toast.LENGTH_LONG);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onDelete");
            FirebaseCrash.report(e);
            e.printStackTrace();

            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }

        return true;
    }

    /**
     * Refresh re-pages the cached list (READ, with no rescan); every other menu item opens
     * PopupPlus in a new task. The listener returns false for both cases.
     */
    private void popupMenu(View v) {
        try {
            PopupMenu popup = new PopupMenu(mActivity, v);
            popup.getMenuInflater().inflate(R.menu.main_file, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_refresh:
                            refreshAdapter(READ);
                            break;
                        default:
                            startActivity(new Intent(mActivity, PopupPlus.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            popup.dismiss();
                            break;
                    }

                    return false;
                }
            });
            popup.show();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "popupMenu");
            FirebaseCrash.report(e);
            e.printStackTrace();

            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Example: onStart with a cached list of 45 items calls this with READ; totalAll becomes 45,
     * startId becomes 0, and OnRead(0) fills page 0, after which scrolling asks for more pages
     * only while the reported count is below 45.
     */
    private void refreshAdapter(int rl) {
        try {
            // Resets paging and colour state so page 0 starts from index 0 with a light
            // background. The layout manager, scroll listener and adapter are set anew on every
            // call, the scroll listener in place of the earlier ones.
            I_BACKGROUND = YES;
            I_BACKGROUND_ADD = NO;
            totalAll = mListItemAll.size();
            startId = 0;

            GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, COLUMN);
            mRecyclerView.setLayoutManager(gridLayoutManager);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.clearOnScrollListeners();
            // clearOnScrollListeners runs first, so only this listener asks for pages; a further
            // page is read only while the count it reports is below totalAll.
            mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore(int current_page, int totalItemsCount) {
                    if (totalItemsCount < totalAll) {
                        OnRead(current_page);
                    }
                }
            });

            // A new, empty adapter replaces the old one, so page 0 always lands on an empty grid,
            // where setData in syncReadInfo fills it.
            mAdapter = new AdapterFiles(mActivity, new ArrayList<ItemLinks>(), this);
            mAdapter.clearList();
            mRecyclerView.setAdapter(mAdapter);

            // For LOAD, OnRead is not called here; syncAddToList.onPostExecute calls OnRead(0)
            // itself once the scan has filled the list.
            if (rl == LOAD) {
                OnAddToList();
            } else {
                OnRead(0);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "refreshAdapter");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Starts a scan unless one is already pending or running, in which case the user gets the
     * "please try again" toast. executeOnExecutor with THREAD_POOL_EXECUTOR lets the scan run
     * alongside page reads rather than waiting behind them on the serial executor.
     */
    private void OnAddToList() {
        try {
            if (mSyncAddToList != null && (mSyncAddToList.getStatus() == AsyncTask.Status.PENDING || mSyncAddToList.getStatus() == AsyncTask.Status.RUNNING)) {
                Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
            } else {
                mSyncAddToList = new syncAddToList();
                mSyncAddToList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "OnAddToList");
            FirebaseCrash.report(e);
            e.printStackTrace();

            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Full scan of the DownloadManager. onPreExecute shows the progress popup and, on the main
     * thread, empties both the cached list and the adapter. doInBackground collects the matching
     * rows, and onPostExecute either shows the empty-state text or installs the list and reads
     * page 0. A cancel from the popup stops the loop at the next row, and onCancelled then runs
     * instead of onPostExecute.
     */
    private class syncAddToList extends AsyncTask<Void, Void, ArrayList<ItemLinks>> {

        @Override
        protected void onPreExecute() {
            try {
                popupWindow();
                mListItemAll.clear();
                mAdapter.clearList();
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "syncAddToList.onPreExecute");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        }

        /**
         * The query has no status filter, so rows of every status are read. A row is kept only
         * when its description equals one of the three app-name strings and its local file exists.
         * The cursor is closed in the finally block whether the loop ends normally, breaks on
         * cancel or throws.
         */
        @Override
        protected ArrayList<ItemLinks> doInBackground(Void... params) {
            ArrayList<ItemLinks> listItem = new ArrayList<>();

            Cursor c = null;
            try {
                DownloadManager.Query query = new DownloadManager.Query();

                c = mDownloadManager.query(query);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            c.moveToFirst();

                            while (!c.isAfterLast()) {
                                // Checked once per row, so cancel(true) stops the scan promptly.
                                // The items gathered so far are still returned, but AsyncTask
                                // passes a cancelled result to onCancelled and not to
                                // onPostExecute.
                                if (isCancelled()) {
                                    break;
                                }
                                // A row that can't be read is skipped, and the scan goes on.
                                try {
                                    String desc = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                                    if (getString(R.string.app_name).equals(desc) || getString(R.string.app_name_old).equals(desc) || getString(R.string.app_name_plus).equals(desc)) {
                                        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                                        long time = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                                        String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                        String columnUrl = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                                        // COLUMN_LOCAL_URI holds a URI string; it goes through
                                        // Utils.fromHtml, is URL-decoded as UTF-8, then goes
                                        // through Utils.removeStartFileInPath to give the path
                                        // used for File and stored in the item.
                                        path = Utils.removeStartFileInPath(URLDecoder.decode(Utils.fromHtml(path), "UTF-8"));

                                        File file = new File(path);
                                        if (file.exists()) {
                                            String name = file.getName();
                                            String ext = UtilsMime.getExtension(file.getPath(), "");

                                            Drawable tmb = Utils.getThumbnail(mActivity, file.getPath(), YES);

                                            // addInfo returns null if building the item throws,
                                            // and such a row is skipped like an unreadable one.
                                            final ItemLinks info = addInfo(id, time, file.length(), name, ext, file.getParent(), path, tmb, columnUrl);

                                            if (info != null) {
                                                // The database write is posted to the main thread,
                                                // so mDbAdapter is used there while the scan goes on
                                                // in the background.
                                                if (listItem.add(info)) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mDbAdapter.addToDb(info);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    FirebaseCrash.logcat(Log.ERROR, TAG, "syncAddToList.doInBackground.row");
                                    FirebaseCrash.report(e);
                                    e.printStackTrace();
                                }
                                c.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrash.logcat(Log.ERROR, TAG, "syncAddToList.doInBackground");
                        FirebaseCrash.report(e);
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return listItem;
        }

        /**
         * Runs on the main thread only after a scan that was not cancelled. An empty result shows
         * the empty-state text. Otherwise an interstitial ad is attempted, with any failure
         * ignored, the list is installed and page 0 is read. The progress popup is dismissed in
         * both cases.
         */
        @Override
        protected void onPostExecute(final ArrayList<ItemLinks> success) {
            try {
                if (success.size() < 1) {
                    mRecyclerView.setVisibility(View.GONE);
                    txtNotFils.setVisibility(View.VISIBLE);

                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    txtNotFils.setVisibility(View.GONE);

                    try {
                        mGoogleAds.showInterstitial();
                    } catch (Exception e) {

                    }

                    // mListItemAll was cleared in onPreExecute, and totalAll and startId are reset
                    // to match the new list before the first page is read.
                    mListItemAll.addAll(success);
                    totalAll = mListItemAll.size();
                    startId = 0;
                    OnRead(0);
                }
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "syncAddToList.onPostExecute");
                FirebaseCrash.report(e);
                e.printStackTrace();

                Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
            }
        }

        /**
         * Leaves an empty cached list and the empty-state text, so the next onStart sees size 0
         * and runs a full scan again.
         */
        @Override
        protected void onCancelled() {
            try {
                mListItemAll.clear();
                mRecyclerView.setVisibility(View.GONE);
                txtNotFils.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "syncAddToList.onCancelled");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        }
    }

    // An error while checking counts as "already present"
    private boolean checkInfo(ArrayList<ItemLinks> lst, long id, String path) {
        try {
            // Linear search over the list; an item counts as present if it has the same
            // DownloadManager id or the same path, so a re-download that has a new id but keeps
            // the same path is not added twice.
            for (int i = 0; i < lst.size(); i++) {
                ItemLinks info = lst.get(i);
                if (info.getId() == id || info.getPath().equals(path)) {
                    return YES;
                }
            }
            return false;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkInfo");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return YES;
    }

    /**
     * Builds an ItemLinks for a finished download, using fixed constants (R.drawable.box_deep,
     * Utils.ID_LINK_OTHER, UtilsError.NOT_ERROR_LINK, ItemLinks.GROUP_STOP, ItemLinks.DOWNLOAD_NO)
     * for the remaining fields, and narrows the size with Utils.longToInt. Callers pass the file's
     * parent directory as path and the full file path as link. Returns null if construction
     * throws.
     */
    private ItemLinks addInfo(long id, long time, long size, String name, String ext, String path, String link, Drawable tmb, String columnUrl) {
        try {
            return new ItemLinks(id, time, R.drawable.box_deep, Utils.ID_LINK_OTHER, UtilsError.NOT_ERROR_LINK, Utils.longToInt(size), tmb, "", columnUrl, name, ext, path, "", link, "", "", false, false, ItemLinks.GROUP_STOP, 0, ItemLinks.DOWNLOAD_NO, null);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "addInfo");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reuses the one PopupWindow made in onCreateView: it gets the progress layout, is made
     * focusable and as large as the screen, and is shown centred over the grid. Both the Cancel
     * button and any dismissal call cancel(true) on mSyncAddToList, and that includes the
     * dismissals in onPostExecute and onDestroy.
     */
    private void popupWindow() {
        try {
            LayoutInflater inflator = LayoutInflater.from(mActivity);
            View layout = inflator.inflate(R.layout.main_files_progress, new LinearLayout(mActivity));
            mPopupWindow.setContentView(layout);
            mPopupWindow.setFocusable(true);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mPopupWindow.setWidth(dm.widthPixels);
            mPopupWindow.setHeight(dm.heightPixels);
            mPopupWindow.setAnimationStyle(R.style.ScreensPopupAnimation);

            Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    mSyncAddToList.cancel(true);
                }
            });

            // showAtLocation takes its window token from the view it is given; mRecyclerView
            // serves as that anchor.
            mPopupWindow.showAtLocation(mRecyclerView, Gravity.CENTER, 0, 0);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mSyncAddToList.cancel(true);
                }
            });
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "popupWindow");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Unlike OnAddToList, this has no busy check, so several page reads can run at once; each one
     * claims its own index range from startId while holding the list lock.
     */
    private void OnRead(int page) {
        try {
            mSyncReadInfo = new syncReadInfo(page);
            mSyncReadInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "OnRead");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads one page from mListItemAll in the background and hands it to the adapter on the main
     * thread.
     */
    private class syncReadInfo extends AsyncTask<Void, Void, ArrayList<ItemLinks>> {

        private int mPage = 0;

        private syncReadInfo(int page) {
            mPage = page;
        }

        @Override
        protected ArrayList<ItemLinks> doInBackground(Void... params) {
            ArrayList<ItemLinks> listItem = new ArrayList<>();
            try {
                // Pages are read from the in-memory list mListItemAll. startId is the index of the
                // last item already handed to the adapter, so the next page starts one past it.
                // startId 0 (the reset value) or less gives a start below 2, which is clamped to
                // index 0. With LOAD_ITEMS 20: startId 0 reads indexes 0 to 19 and leaves startId
                // at 19; the next call reads 20 to 39 and leaves 39.
                // The list and startId are read and changed under the list's lock, so parallel page
                // reads and live additions or deletes take turns.
                synchronized (mListItemAll) {
                    int start = startId + 1;
                    if (start < 2) {
                        start = 0;
                    }
                    // Example past the end: with 45 items and startId 39, start is 40 and last is
                    // 60, so only indexes 40 to 44 are added and startId becomes 59.
                    int last = start + LOAD_ITEMS;

                    startId = last - 1;

                    for (int i = start; i < last; i++) {
                        try {
                            // Indexes past the end of the list add nothing, so the last page can
                            // be short or empty.
                            if (i <= mListItemAll.size() - 1) {
                                ItemLinks info = mListItemAll.get(i);
                                if (info != null) {
                                    int background;
                                    // The colour keeps alternating across pages, since
                                    // I_BACKGROUND is only reset in refreshAdapter: a 20-item page
                                    // 0 starts light and ends on deep, so item 20 starts page 1
                                    // light.
                                    if (I_BACKGROUND) {
                                        background = R.drawable.box_light;
                                    } else {
                                        background = R.drawable.box_deep;
                                    }
                                    // This changes the shared ItemLinks object itself, so the item
                                    // in mListItemAll and the one given to the adapter carry the
                                    // same background.
                                    info.setIdbackground(background);
                                    listItem.add(info);
                                    I_BACKGROUND = !I_BACKGROUND;
                                }
                            }
                        } catch (Exception e) {
                            FirebaseCrash.logcat(Log.ERROR, TAG, "syncReadInfo.doInBackground.for");
                            FirebaseCrash.report(e);
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "syncReadInfo.doInBackground");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }

            return listItem;
        }

        @Override
        protected void onPostExecute(final ArrayList<ItemLinks> success) {
            try {
                // Page 0 follows a refreshAdapter call or a scan and replaces the adapter's data;
                // higher pages come from the scroll listener and are appended.
                if (mPage == 0) {
                    mAdapter.setData(success);
                } else {
                    mAdapter.addData(success);
                }

                // After each page, the observer's scan is run once by hand, so successful
                // downloads that are not yet in mListItemAll are added at the top; checkInfo in
                // addItem keeps items that are already listed from being added twice.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDownloadObserver.onChange(YES);
                    }
                });
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "syncReadInfo.onPostExecute");
                FirebaseCrash.report(e);
                e.printStackTrace();

                Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Reacts to changes under Utils.URI_DOWNLOAD, where onStart registers it, by querying the
     * DownloadManager and posting addItem for each matching download. It is also called directly
     * after every page read in syncReadInfo.
     */
    private class DownloadChangeObserver extends ContentObserver {
        private DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        /**
         * The one-argument form forwards to the two-argument one, so both run the same query; the
         * uri is never used.
         */
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Cursor c = null;
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                // Only successful downloads are queried, and every row returned is examined.
                query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

                c = mDownloadManager.query(query);
                if (c != null) {
                    while (c.moveToNext()) {
                        String desc = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                        if (getString(R.string.app_name).equals(desc) || getString(R.string.app_name_old).equals(desc) || getString(R.string.app_name_plus).equals(desc)) {
                            final long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                            // Only a row reporting more than zero bytes whose file also exists is
                            // posted, so an entry with nothing downloaded or with its file already
                            // removed is skipped.
                            int bytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            final long time = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                            final String columnUrl = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                            String path_url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            String path = Utils.removeStartFileInPath(URLDecoder.decode(Utils.fromHtml(path_url), "UTF-8"));

                            final File file = new File(path);

                            if (bytes > 0 && file.exists()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // While a full scan is pending or running the item is not
                                        // added here, because that scan clears mListItemAll and
                                        // builds it again; when no scan has ever been started,
                                        // mSyncAddToList is null and the item is added.
                                        if (mSyncAddToList != null) {
                                            if (mSyncAddToList.getStatus() != AsyncTask.Status.PENDING && mSyncAddToList.getStatus() != AsyncTask.Status.RUNNING) {
                                                addItem(id, time, path, file, columnUrl);
                                            }
                                        } else {
                                            addItem(id, time, path, file, columnUrl);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "DownloadChangeObserver.onChange");
                FirebaseCrash.report(e);
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Adds one finished download to the top of the grid and the cached list unless checkInfo finds
     * its id or its path already there. Its background alternates with I_BACKGROUND_ADD, apart
     * from the paging colours. It then shows the banner for DELAY ms; pending show and hide
     * messages are dropped first, so additions close together restart the 3000 ms timer. Finally
     * it writes the item to the database.
     */
    private void addItem(long id, long time, String path, File file, String url) {
        try {
            if (!checkInfo(mListItemAll, id, path)) {
                String name = file.getName();
                String ext = UtilsMime.getExtension(file.getPath(), "");
                int background;
                if (I_BACKGROUND_ADD) {
                    background = R.drawable.box_light;
                } else {
                    background = R.drawable.box_deep;
                }
                Drawable tmb = Utils.getThumbnail(mActivity, file.getPath(), YES);

                ItemLinks info = addInfo(id, time, file.length(), name, ext, file.getParent(), path, tmb, url);
                if (info != null) {
                    info.setIdbackground(background);

                    // Rebuilds mListItemAll with the new item first and the previous items after
                    // it, in their old order, while no page is being read.
                    synchronized (mListItemAll) {
                        ArrayList<ItemLinks> mListItemTemp = new ArrayList<>();
                        mListItemTemp.addAll(mListItemAll);

                        mAdapter.addNew(info);
                        mListItemAll.clear();
                        mListItemAll.add(0, info);
                        mListItemAll.addAll(mListItemTemp);
                        totalAll = mListItemAll.size();
                        // Every item already paged has moved down one index, so startId moves with
                        // them: with 20 items shown and startId 19, it becomes 20, and the next
                        // page starts at index 21, where the item that used to be at index 20 now
                        // sits.
                        startId++;
                    }
                    I_BACKGROUND_ADD = !I_BACKGROUND_ADD;

                    mRefreshHandler.removeAllMessages();
                    mRefreshHandler.sendEmptyMessage(SHOW_POPUP_ADD);
                    mRefreshHandler.sendMessageDelayed(mRefreshHandler.obtainMessage(HIDE_POPUP_ADD), DELAY);

                    mDbAdapter.addToDb(info);
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "addItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the column count from R.integer.column_files and keeps the previous value if that
     * fails, then sets the page size to ten rows and the threshold to half a page: with 3 columns,
     * LOAD_ITEMS is 30 and VISIBLE_THRESHOLD is 15.
     */
    private void readKey() {
        try {
            COLUMN = FrgntFiles.this.getResources().getInteger(R.integer.column_files);
        } catch (Exception e) {

        }
        try {
            LOAD_ITEMS = (COLUMN * 10);
            VISIBLE_THRESHOLD = (LOAD_ITEMS / 2);
            Utils.log(TAG, "LOAD_ITEMS[" + LOAD_ITEMS + "] -VISIBLE_THRESHOLD[" + VISIBLE_THRESHOLD + "]");
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "readKey");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows and hides the banner for a newly added item. It is static and keeps only the activity
     * and the banner view, not the fragment. SHOW makes the view visible and plays popup_in; HIDE
     * plays popup_out and sets the view GONE only when that animation ends, so the text stays on
     * screen while the animation runs.
     */
    private static class RefreshHandler extends Handler {

        private final Activity mActivity;

        private final TextView txtTitleAddItem;

        RefreshHandler(Activity act, TextView txt) {
            mActivity = act;
            txtTitleAddItem = txt;
        }

        @Override
        public void handleMessage(Message msg) {
            Animation anim;
            switch (msg.what) {
                case SHOW_POPUP_ADD:
                    txtTitleAddItem.setVisibility(View.VISIBLE);
                    txtTitleAddItem.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.popup_in));
                    break;
                case HIDE_POPUP_ADD:
                    anim = AnimationUtils.loadAnimation(mActivity, R.anim.popup_out);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            txtTitleAddItem.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    txtTitleAddItem.startAnimation(anim);
                    break;
            }
        }

        /**
         * Removing both codes before posting new ones leaves only the latest show and hide
         * pending, so an earlier delayed hide cannot cut a newer banner short.
         */
        void removeAllMessages() {
            removeMessages(SHOW_POPUP_ADD);
            removeMessages(HIDE_POPUP_ADD);
        }

    }

}
