/*
 * Runs the screen where pasted or shared text becomes a list of links that are checked and then
 * downloaded through the system DownloadManager. The header text goes to syncAddLinksToList, which
 * parses links into rows on a background thread. syncCheckLinks then hands each row to a
 * RunnableCheckLink on mExecutor, and results come back through updateListener, which calls
 * stopAllSync once no row is still checking. Each enqueued download id is kept in mListDownloads,
 * so DownloadChangeObserver can map DownloadManager status back to its row and changeInfoMain can
 * sum them all up in the header. mListItem is shared by the adapter and every task; its index 0
 * holds a null standing for the header, so every loop over rows starts at 1.
 */
package com.selbeto.downloadkeek.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.adapter.AdapterLinks;
import com.selbeto.downloadkeek.adapter.ItemHeader;
import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.adapter.ItemMultiLinks;
import com.selbeto.downloadkeek.db.DbAdapter;
import com.selbeto.downloadkeek.free.FirebaseAnalyticsGoogle;
import com.selbeto.downloadkeek.free.GoogleAds;
import com.selbeto.downloadkeek.free.PopupPlus;
import com.selbeto.downloadkeek.other.FolderChooser;
import com.selbeto.downloadkeek.other.RunnableCheckLink;
import com.selbeto.downloadkeek.other.SetPaste;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsError;
import com.selbeto.downloadkeek.utils.UtilsFolder;
import com.selbeto.downloadkeek.utils.UtilsInstagram;
import com.selbeto.downloadkeek.utils.UtilsKeek;
import com.selbeto.downloadkeek.utils.UtilsLink;
import com.selbeto.downloadkeek.utils.UtilsMatcher;
import com.selbeto.downloadkeek.utils.UtilsMime;
import com.selbeto.downloadkeek.utils.UtilsMultiLinks;
import com.selbeto.downloadkeek.utils.UtilsName;
import com.selbeto.downloadkeek.utils.UtilsSettings;
import com.selbeto.downloadkeek.utils.UtilsSoundCloud;
import com.selbeto.downloadkeek.utils.UtilsTumblr;
import com.selbeto.downloadkeek.utils.UtilsTwitter;
import com.selbeto.downloadkeek.utils.UtilsUTube;
import com.selbeto.downloadkeek.utils.UtilsVine;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the button callbacks from AdapterLinks: paste, check, download-all and stop-all for the
 * whole list, and stop, download, delete, recheck, ignore, rename, move, variant and zoom for
 * single rows.
 */
public class FrgntNew extends Fragment implements AdapterLinks.OnClickMain, AdapterLinks.OnClickItem {
    private static final String TAG = "NEW";
    private static final boolean YES = true, NO = false;
    /**
     * Static, so every instance shares it. onStart clears it and onDestroy sets it. updateListener
     * reads it so that check results arriving after the screen is destroyed change nothing.
     */
    public static boolean bDestroy = NO;

    private Activity mActivity;
    private AdapterLinks mAdapter;
    /**
     * Header row state, read by the adapter when it draws position 0 and written through
     * setInfoMain: status text, progress, spinner and which header buttons are unlocked.
     */
    private ItemHeader mInfoMain;
    /**
     * Rows backing the adapter. Index 0 is a null placeholder for the header and is never removed
     * by clearListItem. Real rows start at 1, which is why every scan below starts its index at 1.
     */
    private ArrayList<ItemLinks> mListItem = new ArrayList<>();
    /**
     * DownloadManager ids enqueued from this screen. The observer refreshes only these rows and
     * changeInfoMain sums up only these. The list is cleared once all of them have failed or all
     * have succeeded, or once they end as a mix of successes and failures with none paused.
     */
    private ArrayList<Long> mListDownloads = new ArrayList<>();

    private DownloadManager mDownloadManager;
    private DownloadChangeObserver mDownloadObserver;

    private GoogleAds mGoogleAds;
    private FirebaseAnalyticsGoogle mFirebaseAnalytics;

    private DbAdapter mDbAdapter;

    /**
     * Static, so they outlive the instance that made them until onDestroy shuts them down and sets
     * them to null. mExecutor runs a batch check; mExecutorItem runs a single recheck.
     */
    private static ExecutorService mExecutor, mExecutorItem;
    /**
     * Kept static so that status checks in startCheck, onStopAll, checkAction and onPostExecute
     * can refuse to start a second task of the same kind while one is pending or running.
     */
    private static syncAddLinksToList mSyncAddLinksToList;
    private static syncCheckLinks mSyncCheckLinks;
    private static syncStopAll mSyncStopAll;

    /**
     * Once the paste helper confirms a paste, the check starts at once, just as the check button
     * does.
     */
    private SetPaste.past_listener pastListener = new SetPaste.past_listener() {
        @Override
        public void OnYesPaste() {
            startCheck();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Not attached here; the Fragment framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.main_list, container, NO);
        mActivity = getActivity();

        mDownloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A Handler made on the main thread delivers onChange there, so the rows and the tracked
        // downloads are only read and changed on the UI thread.
        mDownloadObserver = new DownloadChangeObserver(new Handler());
        mInfoMain = new ItemHeader(YES, YES, NO, NO, NO, "", getString(R.string.paste_desc), 0, NO);

        // The adapter holds mListItem itself and not a copy of it, so rows added or removed in
        // this class appear after notifyDataSetChanged. This fragment serves as both the header
        // listener and the row listener.
        mAdapter = new AdapterLinks(mActivity, mListItem, mInfoMain, this, this, AdapterLinks.SHOW_NEW);
        // Position 0 is reserved for the header row
        mListItem.add(null);
        ((ListView) rootView.findViewById(R.id.list)).setAdapter(mAdapter);

        // Ads and analytics are optional. Every later call to mGoogleAds or mFirebaseAnalytics
        // sits in its own try with an empty catch, so a failed setup here only skips those calls.
        try {
            mGoogleAds = new GoogleAds(mActivity);
            mGoogleAds.createInterstitial();
            mFirebaseAnalytics = new FirebaseAnalyticsGoogle(mActivity);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "mGoogleAds - mFirebaseAnalytics");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        try {
            // If opening fails, the failure is reported and mDbAdapter stays null. Later database
            // calls then throw inside their callers' try blocks.
            mDbAdapter = new DbAdapter(mActivity).open();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "mDbAdapter");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        // Runs after the adapter is set, because a shared text is written into the header and
        // starts a check that notifies the adapter.
        actionSend();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared so that check results can update rows again when the screen comes back after
        // onDestroy set the flag.
        bDestroy = NO;

        try {
            // YES also reports changes on URIs below Utils.URI_DOWNLOAD. Registered once however
            // often the screen starts.
            mActivity.getContentResolver().unregisterContentObserver(mDownloadObserver);
            mActivity.getContentResolver().registerContentObserver(Utils.URI_DOWNLOAD, YES, mDownloadObserver);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "registerContentObserver");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the tasks are cancelled, so any check result that is still delivered sees it
        // and leaves the rows alone.
        bDestroy = YES;

        try {
            // shutdown() stops new submissions, but checks already queued or running still finish;
            // their results are then dropped by the isAdded and bDestroy guards.
            if (mExecutor != null) {
                mExecutor.shutdown();
                mExecutor = null;
            }

            if (mExecutorItem != null) {
                mExecutorItem.shutdown();
                mExecutorItem = null;
            }

            if (mSyncAddLinksToList != null) {
                // cancel(true) also interrupts a running doInBackground. The task then gets
                // onCancelled instead of onPostExecute, and those handlers return early once the
                // fragment is detached.
                if (mSyncAddLinksToList.getStatus() == AsyncTask.Status.PENDING || mSyncAddLinksToList.getStatus() == AsyncTask.Status.RUNNING)
                    mSyncAddLinksToList.cancel(YES);
                mSyncAddLinksToList = null;
            }

            if (mSyncCheckLinks != null) {
                if (mSyncCheckLinks.getStatus() == AsyncTask.Status.PENDING || mSyncCheckLinks.getStatus() == AsyncTask.Status.RUNNING)
                    mSyncCheckLinks.cancel(YES);

                mSyncCheckLinks = null;
            }

            if (mSyncStopAll != null) {
                if (mSyncStopAll.getStatus() == AsyncTask.Status.PENDING || mSyncStopAll.getStatus() == AsyncTask.Status.RUNNING)
                    mSyncStopAll.cancel(YES);

                mSyncStopAll = null;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "mExecutor - mExecutorItem - mSyncAddLinksToList - mSyncCheckLinks - mSyncStopAll");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        try {
            // No download changes are delivered to this observer after the screen is gone.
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
     * On any change reported under Utils.URI_DOWNLOAD, it re-reads every tracked download from
     * DownloadManager and copies its status into the matching row.
     */
    private class DownloadChangeObserver extends ContentObserver {
        DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older one-argument callback forwards here, so both callback forms refresh the
            // rows in the same way.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                // The changed URI is ignored; every tracked id is re-queried. An id whose row was
                // deleted gives null from getInfo and is skipped.
                for (int i = 0; i < mListDownloads.size(); i++) {
                    long id = mListDownloads.get(i);
                    ItemLinks info = getInfo(id);

                    if (info != null)
                        setDataInfo(info);
                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "DownloadChangeObserver.onChange");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        }

        /**
         * Queries one download by the row's id and turns its status and reason columns into the
         * row's state text, button group, spinner and downloading flag, then refreshes the list
         * and the header.
         */
        private void setDataInfo(final ItemLinks info) {
            // Guards against a detached fragment, where getString and the adapter can no longer be
            // used.
            if (mActivity == null || !isAdded())
                return;

            Cursor c = null;

            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(info.getId());
                c = mDownloadManager.query(query);

                // An empty cursor, as for a download already removed by downloadStop, leaves the
                // row unchanged and skips the refresh.
                if (c != null && c.moveToFirst()) {
                    final int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    // Sizes are read as int, like ItemLinks' size and byte counts and the int sums
                    // in changeInfoMain.
                    int total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int bytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    final long time = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                    String path_url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    // Turns the local URI column into a plain file path by running Utils.fromHtml,
                    // then URL-decoding as UTF-8, then stripping the file prefix. The path is then
                    // used to delete, thumbnail and store the file.
                    final String path = Utils.removeStartFileInPath(URLDecoder.decode(Utils.fromHtml(path_url), "UTF-8"));

                    // A size found during the check is kept; only an unknown one (below 1, such as
                    // the -1 set on recheck) is replaced by the total that DownloadManager
                    // reports.
                    if (info.getSize() < 1)
                        info.setSize(total);
                    info.setBytes(bytes);

                    switch (status) {
                        case DownloadManager.STATUS_RUNNING:
                            // Byte progress exists only once some bytes arrive. Until then the row
                            // shows a spinner and the preparing text, for example while the
                            // connection is set up.
                            if (bytes > 0) {
                                info.setState(getString(R.string.downloading_link));
                                info.setIndeterminate(NO);
                            } else {
                                info.setState(getString(R.string.prepare_download_link));
                                info.setIndeterminate(YES);
                            }
                            info.setGroupBtns(ItemLinks.GROUP_STOP);
                            info.setDownloading(ItemLinks.DOWNLOAD_RUN);
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            // Each known pause reason gets its own message; any other reason falls
                            // to the generic text. In every paused case the stop button stays
                            // offered.
                            switch (reason) {
                                case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                    info.setState(getString(R.string.paused_errors_network));
                                    break;
                                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                    info.setState(getString(R.string.paused_errors_connecting));
                                    break;
                                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                    info.setState(getString(R.string.paused_errors_data_limit));
                                    break;
                                default:
                                    info.setState(getString(R.string.paused_errors_unknown));
                                    break;
                            }
                            info.setIndeterminate(YES);
                            info.setGroupBtns(ItemLinks.GROUP_STOP);
                            info.setDownloading(ItemLinks.DOWNLOAD_PAUSED);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            // Failed rows get delete, recheck and download buttons, so the user
                            // can try again without rechecking.
                            switch (reason) {
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                    info.setState(getString(R.string.failed_space));
                                    break;
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                    info.setState(getString(R.string.error_failed_dir));
                                    break;
                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                    info.setState(getString(R.string.failed_existe));
                                    break;
                                default:
                                    info.setState(getString(R.string.failed_download));
                                    break;
                            }
                            info.setIndeterminate(NO);
                            info.setGroupBtns(ItemLinks.GROUP_DEL_REC_DWN);
                            info.setDownloading(ItemLinks.DOWNLOAD_ERROR);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // A download already handled as finished is left as it is on later
                            // changes.
                            if (info.getDownloading() == ItemLinks.DOWNLOAD_SUCCESS)
                                break;

                            info.setIndeterminate(NO);

                            // A successful status with zero bytes counts as a failure, and the
                            // empty file at path is deleted.
                            if (bytes < 1) {
                                info.setState(getString(R.string.failed_download));
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.removeFile(path);
                                    }
                                });

                                info.setGroupBtns(ItemLinks.GROUP_DEL_REC_DWN);
                                info.setDownloading(ItemLinks.DOWNLOAD_ERROR);
                                break;
                            }

                            // Fewer bytes than the reported total counts as a broken transfer.
                            // Example: total 5000, bytes 3000 gives lost_connection. When the
                            // total is -1 (unknown), any positive byte count passes on to success.
                            if (bytes < total) {
                                info.setState(getString(R.string.lost_connection));

                                info.setGroupBtns(ItemLinks.GROUP_DEL_REC_DWN);
                                info.setDownloading(ItemLinks.DOWNLOAD_ERROR);
                                break;
                            }

                            // Full success clears any error, shows open and share buttons, takes
                            // the thumbnail from the saved file, and hands the row to
                            // mDbAdapter.addToDb.
                            info.setError(UtilsError.NOT_ERROR_LINK);
                            info.setDownloading(ItemLinks.DOWNLOAD_SUCCESS);
                            info.setState(getString(R.string.success_download));
                            info.setGroupBtns(ItemLinks.GROUP_OPN_SHR);
                            info.setDrawable(Utils.getThumbnail(mActivity, path, NO));
                            info.setPath(path);
                            info.setTime(time);

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDbAdapter.addToDb(info);
                                }
                            });
                            break;
                        // Covers any other status, such as a download still pending in the queue,
                        // which is shown as preparing.
                        default:
                            info.setState(getString(R.string.prepare_download_link));
                            info.setIndeterminate(YES);
                            info.setGroupBtns(ItemLinks.GROUP_STOP);
                            info.setDownloading(ItemLinks.DOWNLOAD_RUN);
                            break;
                    }

                    // The list and header are refreshed on the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            changeInfoMain();
                        }
                    });

                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "setDataInfo");
                FirebaseCrash.report(e);
                e.printStackTrace();
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }

    @Override
    public void onClickPaste(EditText edit) {
        // Paste button on the header; a confirmed paste reaches pastListener and starts a check.
        SetPaste.OnClick(mActivity, edit, pastListener);
    }

    @Override
    public boolean onLongPaste(EditText edit) {
        // Long press on the header field; the helper's result says whether the press was handled.
        return SetPaste.OnLongClick(mActivity, edit, pastListener);
    }

    @Override
    public void onCheckText(EditText edit) {
        // Check button: parses whatever text the header now holds.
        startCheck();
    }

    @Override
    public void onDownloadAll() {
        // Queues every error-free row that has not been started or that failed before. Rows that
        // are checking, running or done are skipped.
        try {
            if (checkIW())
                return;

            // iAll counts error-free rows, iAllYes those queued now and iAllNo those that failed
            // to queue. Rows already running or downloaded count in iAll only. Example: three
            // error-free rows, one already running, one queued, one refused gives 3, 1, 1.
            int iAll = 0, iAllYes = 0, iAllNo = 0;
            for (int i = 1; i < mListItem.size(); i++) {
                ItemLinks info = mListItem.get(i);

                if (UtilsError.notError(info.getError())) {
                    iAll++;

                    if (info.getDownloading() == ItemLinks.DOWNLOAD_NO || info.getDownloading() == ItemLinks.DOWNLOAD_ERROR) {
                        // bs is NO, so downloadFile shows no toast or ad per row; one ad and one
                        // summary toast follow for the batch.
                        if (downloadFile(info, NO))
                            iAllYes++;
                        else iAllNo++;
                    }
                }
            }

            Utils.log(TAG, "All[" + iAll + "] -AllYes[" + iAllYes + "] -AllNo[" + iAllNo + "]");
            // Nothing was queued, either because no row is usable or because every attempt failed.
            if (iAll < 1 || iAllYes < 1) {
                Utils.showToast(mActivity, R.string.again_download, Toast.LENGTH_SHORT);
            } else {
                try {
                    mGoogleAds.showInterstitial();
                } catch (Exception e) {
                }

                // Some queued, some not; the toast carries the count of those not queued.
                if (iAllNo > 0)
                    Utils.showToast(mActivity, getString(R.string.again_download_some, iAllNo), Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onDownloadAll");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onStopAll() {
        try {
            // The header stop button is locked at once, so it can't be pressed again while
            // stopping.
            mInfoMain.setUnLockStop(NO);
            mAdapter.notifyDataSetChanged();
            boolean bCheck = NO;

            // bCheck records whether a parse or dispatch task was still pending or running and has
            // been cancelled. Their onCancelled handlers then reset the header and, for
            // syncCheckLinks, mark checking rows stopped.
            if (mSyncAddLinksToList != null && (mSyncAddLinksToList.getStatus() == AsyncTask.Status.PENDING || mSyncAddLinksToList.getStatus() == AsyncTask.Status.RUNNING)) {
                bCheck = YES;
                mSyncAddLinksToList.cancel(YES);
            }

            if (mSyncCheckLinks != null && (mSyncCheckLinks.getStatus() == AsyncTask.Status.PENDING || mSyncCheckLinks.getStatus() == AsyncTask.Status.RUNNING)) {
                bCheck = YES;
                mSyncCheckLinks.cancel(YES);
            }

            // Cleared first, so the changeInfoMain calls made by downloadStop see no tracked
            // downloads and show the check summary instead of a download summary.
            mListDownloads.clear();

            // Running and paused downloads are removed from DownloadManager. bs NO keeps each
            // row's failure silent.
            for (int i = 1; i < mListItem.size(); i++) {
                ItemLinks info = mListItem.get(i);
                if (info.getDownloading() == ItemLinks.DOWNLOAD_RUN || info.getDownloading() == ItemLinks.DOWNLOAD_PAUSED)
                    downloadStop(info, NO);
            }

            Utils.log(TAG, "StopAll[" + bCheck + "]");
            // No task was cancelled, for example because syncCheckLinks had already handed every
            // row to mExecutor. Rows still flagged as checking are marked stopped here, and YES
            // refreshes the header afterwards.
            if (!bCheck)
                stopAllSync(YES);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onStopAll");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Resets one row to a fresh, unchecked state and checks it again on its own executor. The
     * header is left alone while downloads are tracked.
     */
    @Override
    public void onReCheckItem(final ItemLinks info) {
        try {
            if (checkIW())
                return;
            if (checkInfo(info, YES))
                return;

            // With no tracked downloads the header shows checking; otherwise the download summary
            // stays in place.
            if (mListDownloads.size() < 1) {
                setInfoMain(getString(R.string.check_link_state), 0, YES, NO, NO, NO, YES, NO, NO);
            }

            try {
                mFirebaseAnalytics.addAnalytics(info, "NW_RE_CHECK_START");
            } catch (Exception e) {
            }

            // Every field found by the last check is cleared. The size goes to -1 (unknown), the
            // download link goes back to the shown link, and the type is taken again from that
            // link. Setting check to YES makes finishAllCheck wait for this row.
            info.setTime(0L);
            info.setSize(-1);
            info.setType(getTypeLink(info.getLinkShow()));
            info.setError(UtilsError.NOT_ERROR_LINK);
            info.setDrawable(null);
            info.setLinkDownload(info.getLinkShow());
            info.setPath("");
            info.setUrlThumbnail("");
            info.setUrlImage("");
            info.setIndeterminate(YES);
            info.setCheck(YES);
            info.setBytes(0);
            info.setDownloading(ItemLinks.DOWNLOAD_NO);
            info.setMultiLink(null);
            // The error was just cleared, so this shows the wait text and the stop button.
            checkError(info, ItemLinks.GROUP_STOP, getString(R.string.again_check_wait));

            mAdapter.notifyDataSetChanged();

            // A new single-thread executor for each recheck, shut down once its check is handed
            // to it, so its thread ends afterwards; onDestroy shuts down the latest one.
            mExecutorItem = Executors.newFixedThreadPool(1);
            mExecutorItem.execute(new RunnableCheckLink(info, new RunnableCheckLink.runnable_link_Listener() {
                @Override
                public void onUpdate(ItemLinks mInfo) {
                    try {
                        if (mActivity == null || !isAdded())
                            return;

                        // A row stopped while its check ran has check NO, because onStopItem's
                        // checkError cleared it, so a late result is ignored here.
                        if (mInfo.getCheck()) {
                            mInfo.setCheck(NO);
                            mInfo.setIndeterminate(NO);

                            // The name is passed through UtilsName.getName, together with the row
                            // list and this row's id, and the extension through
                            // UtilsMime.finalMime, before the row is shown as checked.
                            String newName = UtilsName.getName(mListItem, mInfo.getId(), mInfo.getName());
                            mInfo.setName(newName);
                            String newExt = UtilsMime.finalMime(mInfo.getMime());
                            mInfo.setMime(newExt);
                            Utils.log(TAG, "ReCheck Update Name[" + newName + "]");
                            Utils.log(TAG, "ReCheck Update Extension[" + newExt + "]");

                            // When the database already holds this download link, the row is
                            // marked as an existing file. setInfoExists then fills it from that
                            // file if the file is still on disk.
                            if (mDbAdapter.existsFile("_url_download", mInfo.getLinkDownload())) {
                                mInfo.setError(UtilsError.ERROR_EXISTS_FILE);
                                setInfoExists(mInfo);
                            }

                            checkError(mInfo, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.check_completely));

                            mAdapter.notifyDataSetChanged();

                            // The last row still checking has just finished: an ad, then the
                            // header sums up the check.
                            if (finishAllCheck()) {
                                try {
                                    mGoogleAds.showInterstitial();
                                } catch (Exception e) {
                                }

                                changeInfoMain();
                            }
                        }

                        try {
                            mFirebaseAnalytics.addAnalytics(mInfo, "NW_RE_CHECK_FINISH");
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        FirebaseCrash.logcat(Log.ERROR, TAG, "onReCheckItem.onUpdate");
                        FirebaseCrash.report(e);
                        e.printStackTrace();
                        Utils.showToast(mActivity, R.string.again_check_error, Toast.LENGTH_SHORT);
                    }
                }
            }));
            mExecutorItem.shutdown();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onReCheckItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onStopItem(ItemLinks info) {
        try {
            if (info.getDownloading() == ItemLinks.DOWNLOAD_RUN || info.getDownloading() == ItemLinks.DOWNLOAD_PAUSED) {
                downloadStop(info, YES);
                return;
            }

            try {
                mFirebaseAnalytics.addAnalytics(info, "NW_STOP_CHECK");
            } catch (Exception e) {
            }

            info.setError(UtilsError.ERROR_STOP_CHECK);
            checkError(info, ItemLinks.GROUP_DEL_REC, getString(R.string.error_link_stop_check));

            mAdapter.notifyDataSetChanged();

            // The header is refreshed only once no row is still checking, so an ongoing check
            // keeps its status line.
            if (finishAllCheck()) {
                changeInfoMain();
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onStopItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDownloadItem(ItemLinks info) {
        // Single-row download, with toasts and an ad, since bs is YES.
        downloadFile(info, YES);
    }

    @Override
    public void onDeleteItem(ItemLinks info) {
        try {
            // Deleting is refused while any row is still checking.
            if (!finishAllCheck()) {
                Utils.showToast(mActivity, R.string.again_completely_check, Toast.LENGTH_SHORT);
                return;
            }

            if (checkInfo(info, YES))
                return;

            try {
                mFirebaseAnalytics.addAnalytics(info, "NW_DELETE");
            } catch (Exception e) {
            }

            // The id is untracked before the row goes, so changeInfoMain no longer counts it. An
            // unstarted row's random id is simply not found.
            removeListDownload(info.getId());
            mAdapter.deleteItem(info);
            changeInfoMain();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onDeleteItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onIgnoreErrorItem(ItemLinks info) {
        try {
            if (checkInfo(info, YES))
                return;

            try {
                mFirebaseAnalytics.addAnalytics(info, "NW_IGNORE");
            } catch (Exception e) {
            }

            info.setError(UtilsError.NOT_ERROR_LINK);
            info.setIndeterminate(NO);
            info.setDir(UtilsFolder.getFolderByExtension(info.getMime()));
            info.setPath("");
            info.setUrlThumbnail("");
            info.setUrlImage("");
            info.setDrawable(null);

            // A download link set by the check is kept; an empty one falls back to the shown link.
            if (Utils.isEmpty(info.getLinkDownload()))
                info.setLinkDownload(info.getLinkShow());

            info.setMultiLink(null);
            info.setSize(-1);
            info.setTime(0L);

            checkError(info, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.yes_ignore));

            mAdapter.notifyDataSetChanged();

            if (finishAllCheck()) {
                changeInfoMain();
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onIgnoreErrorItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onChangeLinkItem(ItemLinks info) {
        if (checkInfo(info, YES))
            return;

        // Type 3: video links offer a quality choice
        if (info.getType() == Utils.ID_LINK_UTUBE)
            changeQuality(info);
        else changeLinkImages(info);
    }

    @Override
    public void onChangeNameItem(final ItemLinks info, ViewGroup parent) {
        if (checkInfo(info, YES))
            return;

        show_name_dialog(info, parent);
    }

    @Override
    public void onChangeDirItem(final ItemLinks info) {
        try {
            if (checkInfo(info, YES))
                return;
            final String old = info.getDir();

            new FolderChooser(mActivity, new FolderChooser.ChosenDirectoryListener() {
                @Override
                public void onChosenDir(String chosenDir) {
                    // Picking the same folder does nothing, not even the success toast.
                    if (!chosenDir.equals(old)) {
                        info.setDir(chosenDir);

                        if (info.getError() == UtilsError.ERROR_FOLDER) {
                            info.setError(UtilsError.NOT_ERROR_LINK);
                            info.setIndeterminate(NO);
                            checkError(info, ItemLinks.GROUP_DEL_REC, getString(R.string.yes_ignore_check));
                        }

                        mAdapter.notifyDataSetChanged();
                        Utils.showToast(mActivity, R.string.success_change_dir, Toast.LENGTH_LONG);
                    }
                }
            }).chooseDirectory(old);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onChangeDirItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onZoomThumbnail(ItemLinks info, View parent) {
        try {
            String urlImage = info.getUrlImage();

            if (Utils.isEmpty(urlImage)) {
                Utils.makeText(mActivity, getString(R.string.thumb_not), Toast.LENGTH_LONG);
            } else {
                Utils.log(TAG, "Zoom Thumbnail[" + urlImage + "]");
                startActivity(new Intent(mActivity, PopupPlus.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "onZoomThumbnail");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Fills a row from a file already downloaded for its download link: path, size, time, folder,
     * name and extension. If the database has no path, or the file is gone from disk, the row
     * keeps its values. The caller has already set ERROR_EXISTS_FILE.
     */
    private void setInfoExists(ItemLinks info) {
        try {
            String pathFile = mDbAdapter.getPathFile("_url_download", info.getLinkDownload());
            Utils.log(TAG, "pathFile[" + pathFile + "]");

            if (!Utils.isEmpty(pathFile)) {
                File file = new File(pathFile);

                if (file.exists()) {
                    info.setPath(pathFile);
                    // File length is a long and is narrowed to the row's int size by
                    // Utils.longToInt.
                    info.setSize(Utils.longToInt(file.length()));
                    info.setTime(mDbAdapter.getTime("_url_download", info.getLinkDownload()));
                    info.setDir(file.getParent());
                    info.setName(UtilsMime.removeExtension(file.getName()));
                    info.setMime(UtilsMime.getExtension(pathFile, info.getMime()));

                    // A remote thumbnail URL, when present, takes the place of the thumbnail built
                    // from the file.
                    if (Utils.isEmpty(info.getUrlThumbnail()))
                        info.setDrawable(Utils.getThumbnail(mActivity, pathFile, NO));

                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setInfoExists");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the download from DownloadManager and puts the row back as not downloading, with
     * delete, recheck and download buttons. Returns false if removal threw, with a toast only when
     * bs is YES.
     */
    private boolean downloadStop(ItemLinks info, boolean bs) {
        try {
            mFirebaseAnalytics.addAnalytics(info, "NW_STOP_DOWNLOAD");
        } catch (Exception e) {
        }

        try {
            // If remove throws, the row and tracking are left as they were and the method returns
            // false.
            mDownloadManager.remove(info.getId());
            info.setCheck(NO);
            info.setDownloading(ItemLinks.DOWNLOAD_NO);
            info.setIndeterminate(NO);
            // Any error the row already carries still sets its text; otherwise the cancel message
            // is shown.
            checkError(info, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.cancel_download_link));

            mAdapter.notifyDataSetChanged();

            // Untracked before the header refresh, so the summary counts only the remaining
            // downloads.
            removeListDownload(info.getId());
            changeInfoMain();
            return true;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "downloadStop");
            FirebaseCrash.report(e);
            e.printStackTrace();
            if (bs)
                Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
            return false;
        }
    }

    /**
     * Starts one download for a checked row and tracks it. It returns false without enqueuing for
     * a row that is busy or done, or that has an error, and also when anything throws. bs YES adds
     * toasts and an ad.
     */
    private boolean downloadFile(ItemLinks info, boolean bs) {
        try {
            // checkInfo refuses rows that are checking, running, paused or done; showMsg follows
            // bs.
            if (checkInfo(info, bs))
                return false;

            // Error rows are refused and redrawn so the error text is shown again.
            if (!UtilsError.notError(info.getError())) {
                checkError(info, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.again_download_check));
                mAdapter.notifyDataSetChanged();

                return false;
            }

            try {
                mFirebaseAnalytics.addAnalytics(info, "NW_DOWNLOAD");
            } catch (Exception e) {
            }

            info.setDownloading(ItemLinks.DOWNLOAD_RUN);
            info.setIndeterminate(YES);
            checkError(info, ItemLinks.GROUP_STOP, getString(R.string.prepare_download_link));
            // The saved name joins name and extension, e.g. name "clip" and extension "mp4" give
            // "clip.mp4".
            String fullName = info.getName() + "." + info.getMime();
            Utils.log(TAG, "fullName[" + fullName + "]");

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getLinkDownload()));
            // UtilsFolder.removeFolderAbs turns the row's folder into the form
            // setDestinationInExternalPublicDir takes, which places the file under the public
            // external storage root.
            request.setDestinationInExternalPublicDir(UtilsFolder.removeFolderAbs(info.getDir()), fullName);
            request.setTitle(info.getName());
            request.setDescription(mActivity.getString(R.string.app_name));

            // The user's notification setting decides whether DownloadManager shows a
            // notification.
            if (!UtilsSettings.showNotification()) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            }

            // The download is not listed in the system Downloads app.
            request.setVisibleInDownloadsUi(NO);

            mDownloadManager = (DownloadManager)
                    mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

            // The id from enqueue replaces the random id given when parsing. getInfo, the observer
            // and removeListDownload all find the row by this id.
            long id = mDownloadManager.enqueue(request);
            info.setId(id);

            mAdapter.notifyDataSetChanged();
            // Tracked only after the row has the new id, so the observer's getInfo lookup can find
            // it.
            mListDownloads.add(id);
            changeInfoMain();

            if (bs) {
                try {
                    mGoogleAds.showInterstitial();
                } catch (Exception e) {
                }
            }
            return true;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "downloadFile");
            FirebaseCrash.report(e);
            e.printStackTrace();
            if (bs)
                Utils.showToast(mActivity, R.string.failed_download, Toast.LENGTH_SHORT);
            return false;
        }
    }

    /**
     * Dialog with two fields for the row's name and extension. On OK, both values are normalised
     * and saved only if neither comes out empty.
     */
    private void show_name_dialog(final ItemLinks info, ViewGroup viewGroup) {
        try {
            View vDialog = ((LayoutInflater) mActivity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_edit, viewGroup, NO);
            AlertDialog.Builder edtDialog = new AlertDialog.Builder(mActivity, R.style.dialogStyle);
            final EditText edtName = (EditText) vDialog.findViewById(R.id.edtName),
                    edtMime = (EditText) vDialog.findViewById(R.id.edtMime);

            edtName.setText(info.getName());
            edtMime.setText(info.getMime());

            // Input filters cap the length and filter the characters typed, using the limits and
            // filters defined in UtilsName and UtilsMime.
            edtName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(UtilsName.MAX_FILE_NAME), UtilsName.filterName});
            edtMime.setFilters(new InputFilter[]{new InputFilter.LengthFilter(UtilsMime.MAX_FILE_EXT), UtilsMime.filterMime});
            edtDialog.setTitle(R.string.title_edit_name_ext);
            edtDialog.setView(vDialog).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name passes through UtilsName.getName with the row list and this
                            // id; the extension passes through UtilsMime.finalMime.
                            String newName = UtilsName.getName(mListItem, info.getId(), edtName.getText().toString().trim());
                            String newMime = UtilsMime.finalMime(edtMime.getText().toString().trim());
                            Utils.log(TAG, "Name[" + newName + "] -Extension[" + newMime + "]");

                            // An empty name or extension after normalising closes the dialog and
                            // leaves the row unchanged.
                            if (Utils.isEmpty(newName) || Utils.isEmpty(newMime)) {
                                dialog.dismiss();
                                return;
                            }

                            info.setName(newName);
                            info.setMime(newMime);

                            // Only a name or extension error is cleared by an edit; other errors
                            // stay.
                            if (info.getError() == UtilsError.ERROR_NAME || info.getError() == UtilsError.ERROR_MIME) {
                                info.setError(UtilsError.NOT_ERROR_LINK);
                                info.setIndeterminate(NO);
                                checkError(info, ItemLinks.GROUP_DEL_REC, getString(R.string.yes_ignore_check));
                            }

                            mAdapter.notifyDataSetChanged();
                            Utils.showToast(mActivity, R.string.success_edit, Toast.LENGTH_LONG);
                            dialog.dismiss();
                        }
                    });
            // A null listener: Cancel just closes the dialog.
            edtDialog.setNegativeButton(android.R.string.cancel, null);
            edtDialog.create().show();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "show_name_dialog");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Lets the user pick one of the row's alternative files. It takes over that file's link, name,
     * extension, images and size, clearing the matching errors. When the size is unknown it may be
     * read in the background.
     */
    private void changeLinkImages(final ItemLinks info) {
        try {
            final ArrayList<ItemMultiLinks> listMultiLink = info.getMultiLink();

            // With fewer than two alternatives there is nothing to choose, and the user is shown
            // the click_long_browser message instead.
            if (listMultiLink == null || listMultiLink.size() < 2) {
                Utils.makeText(mActivity, getString(R.string.click_long_browser), Toast.LENGTH_LONG);
                return;
            }

            // A first entry with no title is labelled with the row's name so the list shows
            // something for it.
            ItemMultiLinks itemMultiLinkFirst = info.getMultiLink().get(0);
            if (itemMultiLinkFirst != null && Utils.isEmpty(itemMultiLinkFirst.getTitle()))
                itemMultiLinkFirst.setTitle(info.getName());
            // The entry already marked selected is preselected in the dialog.
            int idSelected = UtilsMultiLinks.getIdSelected(listMultiLink);
            ArrayList<CharSequence> lstShow = UtilsTumblr.getListShow(listMultiLink, info.getName());
            final ArrayAdapter<CharSequence> mAdapterQuality =
                    new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_activated_1, android.R.id.text1, lstShow);

            AlertDialog.Builder edtDialog = new AlertDialog.Builder(mActivity, R.style.dialogStyle);
            edtDialog.setTitle(R.string.available_files);
            edtDialog.setSingleChoiceItems(mAdapterQuality, idSelected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // setAllSelect marks the tapped entry as selected and returns it. Null
                            // leads to the failure toast below.
                            ItemMultiLinks infoMultiLink = UtilsMultiLinks.setAllSelect(listMultiLink, which);

                            if (infoMultiLink != null) {
                                try {
                                    mFirebaseAnalytics.addAnalytics(info, "NW_CHANGE");
                                } catch (Exception e) {
                                }

                                String newLinkDownload = infoMultiLink.getLink();
                                String newExt = UtilsMime.finalMime(infoMultiLink.getMime());
                                String newName = UtilsName.getName(mListItem, info.getId(), infoMultiLink.getTitle().trim());

                                Utils.log(TAG, "Name[" + newName + "] -Extension[" + newExt + "]");

                                String urlImg = infoMultiLink.getUrlImg();
                                String urlThumb = infoMultiLink.getUrlThumb();
                                int sizeLink = infoMultiLink.getSize();
                                info.setLinkDownload(newLinkDownload);

                                // Each change clears only its own error: a new name clears a name
                                // error, a new folder a folder error, and the extension a mime
                                // error.
                                if (!Utils.isEmpty(newName)) {
                                    info.setName(newName);

                                    if (info.getError() == UtilsError.ERROR_NAME)
                                        info.setError(UtilsError.NOT_ERROR_LINK);
                                }

                                // The folder follows the new extension and is set only when it
                                // differs from the row's folder.
                                String new_dir = UtilsFolder.getFolderByExtension(newExt);

                                if (!new_dir.equals(info.getDir())) {
                                    info.setDir(new_dir);

                                    if (info.getError() == UtilsError.ERROR_FOLDER)
                                        info.setError(UtilsError.NOT_ERROR_LINK);
                                }

                                info.setMime(newExt);

                                if (info.getError() == UtilsError.ERROR_MIME)
                                    info.setError(UtilsError.NOT_ERROR_LINK);

                                if (!Utils.isEmpty(urlImg))
                                    info.setUrlImage(urlImg);

                                if (!Utils.isEmpty(urlThumb))
                                    info.setUrlThumbnail(urlThumb);

                                // A known size finishes the row at once; -1 means the size is
                                // still unknown.
                                if (sizeLink != -1) {
                                    info.setSize(sizeLink);
                                    info.setIndeterminate(NO);

                                    checkError(info, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.check_completely));
                                    mAdapter.notifyDataSetChanged();

                                    if (finishAllCheck()) {
                                        changeInfoMain();
                                    }

                                    Utils.showToast(mActivity, R.string.success_change_file, Toast.LENGTH_LONG);
                                } else {
                                    // readSize returns true once a background read has started.
                                    // The row then shows read_size with a stop button until
                                    // readSize's callback finishes it.
                                    if (readSize(info, infoMultiLink, newLinkDownload)) {
                                        info.setCheck(YES);
                                        info.setIndeterminate(NO);
                                        checkError(info, ItemLinks.GROUP_STOP, getString(R.string.read_size));

                                        mAdapter.notifyDataSetChanged();

                                        Utils.showToast(mActivity, R.string.success_change_file, Toast.LENGTH_LONG);
                                    } else {
                                        // Reading is off or could not start: the row is finished
                                        // with its size still unknown.
                                        info.setIndeterminate(NO);

                                        checkError(info, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.check_completely));
                                        mAdapter.notifyDataSetChanged();

                                        if (finishAllCheck()) {
                                            changeInfoMain();
                                        }

                                        Utils.showToast(mActivity, R.string.success_change_file, Toast.LENGTH_LONG);
                                    }
                                }
                            } else {
                                Utils.showToast(mActivity, R.string.failed_change_file, Toast.LENGTH_SHORT);
                            }

                            dialog.dismiss();
                        }
                    }
            ).setNegativeButton(android.R.string.cancel, null).create().show();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "changeLinkImages");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.failed_change_file, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Like changeLinkImages, but for quality variants. The extension is taken as given, without
     * finalMime, the row's name is not changed, and the chosen entry's tag is saved as
     * last_choose_tag.
     */
    private void changeQuality(final ItemLinks info) {
        try {
            final ArrayList<ItemMultiLinks> listMultiLink = info.getMultiLink();

            if (listMultiLink == null || listMultiLink.size() < 2) {
                Utils.makeText(mActivity, getString(R.string.click_long_browser), Toast.LENGTH_LONG);
                return;
            }

            // The itag_utube_favorite array is passed to UtilsUTube.getListShow together with the
            // variants to build the labels shown.
            final String[] array = mActivity.getResources().getStringArray(R.array.itag_utube_favorite);
            ArrayList<CharSequence> lstShow = UtilsUTube.getListShow(array, listMultiLink);
            int idSelected = UtilsMultiLinks.getIdSelected(listMultiLink);

            final ArrayAdapter<CharSequence> mAdapterQuality =
                    new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_activated_1, android.R.id.text1, lstShow);

            AlertDialog.Builder edtDialog = new AlertDialog.Builder(mActivity, R.style.dialogStyle);
            edtDialog.setTitle(mActivity.getString(R.string.available_quality));
            edtDialog.setSingleChoiceItems(mAdapterQuality, idSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ItemMultiLinks infoMultiLink = UtilsMultiLinks.setAllSelect(listMultiLink, which);

                    if (infoMultiLink != null) {
                        try {
                            mFirebaseAnalytics.addAnalytics(info, "NW_CHANGE");
                        } catch (Exception e) {
                        }

                        String newLinkDownload = infoMultiLink.getLink();
                        String newExt = infoMultiLink.getMime();
                        int sizeLink = infoMultiLink.getSize();
                        info.setLinkDownload(newLinkDownload);

                        String new_dir = UtilsFolder.getFolderByExtension(newExt);

                        if (!new_dir.equals(info.getDir())) {
                            info.setDir(new_dir);

                            if (info.getError() == UtilsError.ERROR_FOLDER)
                                info.setError(UtilsError.NOT_ERROR_LINK);
                        }

                        info.setMime(newExt);

                        if (info.getError() == UtilsError.ERROR_MIME)
                            info.setError(UtilsError.NOT_ERROR_LINK);

                        if (sizeLink != -1) {
                            info.setSize(sizeLink);
                            info.setIndeterminate(NO);

                            checkError(info, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.check_completely));
                            mAdapter.notifyDataSetChanged();

                            if (finishAllCheck()) {
                                changeInfoMain();
                            }

                            Utils.showToast(mActivity, R.string.success_change_quality, Toast.LENGTH_LONG);
                        } else {
                            if (readSize(info, infoMultiLink, newLinkDownload)) {
                                info.setCheck(YES);
                                info.setIndeterminate(NO);
                                checkError(info, ItemLinks.GROUP_STOP, getString(R.string.read_size));

                                mAdapter.notifyDataSetChanged();

                                Utils.showToast(mActivity, R.string.success_change_quality, Toast.LENGTH_LONG);
                            } else {
                                info.setIndeterminate(NO);

                                checkError(info, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.check_completely));
                                mAdapter.notifyDataSetChanged();

                                if (finishAllCheck()) {
                                    changeInfoMain();
                                }

                                Utils.showToast(mActivity, R.string.success_change_quality, Toast.LENGTH_LONG);
                            }
                        }

                        try {
                            // Stored only when the main activity's static prefs exist; a failure
                            // here is reported and does not undo the change already made.
                            if (MainActivity.prefs != null) {
                                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                                editor.putInt("last_choose_tag", infoMultiLink.getTag());
                                editor.apply();
                            }
                        } catch (Exception e) {
                            FirebaseCrash.logcat(Log.ERROR, TAG, "changeQuality.SharedPreferences");
                            FirebaseCrash.report(e);
                            e.printStackTrace();
                        }
                    } else {
                        Utils.showToast(mActivity, R.string.failed_change_quality, Toast.LENGTH_SHORT);
                    }

                    dialog.dismiss();
                }
            }).setNegativeButton(android.R.string.cancel, null).create().show();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "changeQuality");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.failed_change_quality, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns false when the fragment is detached or the size setting is off. Otherwise it starts
     * a thread and returns true at once; the size is applied later on the UI thread.
     */
    private boolean readSize(final ItemLinks info, final ItemMultiLinks infoMultiLink, final String newLinkDownload) {
        try {
            if (mActivity == null || !isAdded())
                return false;

            if (!UtilsSettings.checkShowSize())
                return false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // UtilsLink.getSize reads the size from the link on this worker thread, not on
                    // the main thread.
                    final int iSize = UtilsLink.getSize(newLinkDownload);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The screen may have been left while the size was read.
                            if (mActivity == null || !isAdded())
                                return;

                            // The size is kept on the chosen entry too, so choosing it again later
                            // takes the known-size path without reading.
                            infoMultiLink.setSize(iSize);

                            info.setCheck(NO);
                            info.setSize(iSize);
                            info.setIndeterminate(NO);
                            checkError(info, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.check_completely));

                            mAdapter.notifyDataSetChanged();

                            if (finishAllCheck()) {
                                changeInfoMain();
                            }
                        }
                    });
                }
            }).start();
            return true;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "readSize");
            FirebaseCrash.report(e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Refuses without network, without storage permission or with an empty header text. It also
     * refuses while a parse task is pending or running; otherwise it starts a parse of the header
     * text.
     */
    private void startCheck() {
        try {
            if (checkIW())
                return;

            if (!checkText())
                return;

            if (mSyncAddLinksToList != null && (mSyncAddLinksToList.getStatus() == AsyncTask.Status.PENDING || mSyncAddLinksToList.getStatus() == AsyncTask.Status.RUNNING)) {
                Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
            } else {
                // The header text is taken once here, so later edits don't change this parse.
                mSyncAddLinksToList = new syncAddLinksToList(mInfoMain.getText());
                mSyncAddLinksToList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "startCheck");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Removes every real row and keeps the null header placeholder, so index 0 stays reserved.
     */
    private void clearListItem() {
        try {
            Iterator<ItemLinks> itr = mListItem.iterator();
            while (itr.hasNext()) {
                ItemLinks nextItem = itr.next();
                if (nextItem != null)
                    itr.remove();
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "clearListItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Parses links out of the text into new rows on a background thread. On success it starts
     * syncCheckLinks, unless one is still running.
     */
    private class syncAddLinksToList extends AsyncTask<Void, Void, ArrayList<ItemLinks>> {
        private String[] arryKeek;
        private String mText;

        syncAddLinksToList(String text) {
            mText = text;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before parsing: old rows and tracked ids go, so a new check
            // starts from an empty list.
            clearListItem();
            mListDownloads.clear();
            // The cap_keek array is handed to UtilsName.addName when names are built.
            arryKeek = mActivity.getResources().getStringArray(R.array.cap_keek);
            setInfoMain(getString(R.string.check_link_state), 0, YES, NO, NO, NO, YES, NO, YES);
        }

        @Override
        protected ArrayList<ItemLinks> doInBackground(Void... voids) {
            // Rows are built in a local list and join mListItem only in onPostExecute on the UI
            // thread.
            ArrayList<ItemLinks> mList = new ArrayList<>();

            try {
                int xid = 0, end = 0;
                Pattern p = Pattern.compile("\\b(https?)://\\S+", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(mText);
                while (m.find()) {
                    if (isCancelled())
                        break;

                    // Temporary id, random in 0 to 999999998, plus the link's index. downloadFile
                    // later replaces it with the DownloadManager id.
                    long id = new Random().nextInt(999999999) + xid;

                    String sUrl = UtilsMatcher.replaceAll(m.group().trim(), "/+$", "", NO);
                    String _name = "";
                    try {
                        // Text before the link is used as its name
                        _name = mText.substring(end, m.start()).trim();
                    } catch (Exception e) {
                    }
                    end = m.end();
                    int idType = getTypeLink(sUrl);
                    String sName = UtilsName.addName(arryKeek, mList, id, _name, sUrl);
                    // Every row starts with extension "HTM" and the folder for it; the check may
                    // change both later.
                    String sExt = "HTM";
                    String sDir = UtilsFolder.getFolderByExtension(sExt);
                    // UtilsError.checkError also gets the database and the rows parsed so far, and
                    // returns the row's first error code.
                    int idError = UtilsError.checkError(mDbAdapter, mList, sName, sDir, sUrl, idType);
                    // getFileData returns six strings; size and time come back as text and are
                    // parsed below.
                    String[] dataFile = getFileData(idError, sUrl, sDir, sName, sExt);

                    String pathFile = dataFile[0];
                    String newDir = dataFile[1];
                    int sizeFile = Integer.parseInt(dataFile[2]);
                    long timeFile = Long.parseLong(dataFile[3]);
                    String newName = dataFile[4];
                    String newExt = dataFile[5];
                    Drawable drawableIcon = getIcon(pathFile);

                    Utils.log(TAG, "add -link[" + sUrl + "]");
                    Utils.log(TAG, "add -name[" + newName + "] -ext[" + newExt + "] -type[" + idType + "]");

                    // Backgrounds alternate by position: even links use box_light and odd ones
                    // box_deep.
                    ItemLinks info = new ItemLinks(id, timeFile, (xid % 2 == 0) ?
                            R.drawable.box_light : R.drawable.box_deep, idType, idError, sizeFile,
                            drawableIcon, sUrl, sUrl, newName, newExt, newDir, "", pathFile, "", "", YES, YES, ItemLinks.GROUP_STOP, 0, ItemLinks.DOWNLOAD_NO, null);
                    checkError(info, ItemLinks.GROUP_STOP, getString(R.string.prepare_check_link));

                    mList.add(info);
                    xid++;
                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "syncAddLinksToList.doInBackground");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }

            return mList;
        }

        /**
         * A thumbnail is made only when a stored file path was found; otherwise the row has no
         * icon.
         */
        private Drawable getIcon(String pathFile) {
            Drawable drawable = null;
            try {
                if (!Utils.isEmpty(pathFile))
                    drawable = Utils.getThumbnail(mActivity, pathFile, NO);
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "getIcon");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
            return drawable;
        }

        // Returns path, dir, size, time, name and extension, from the stored file when it already exists
        private String[] getFileData(int idError, String sUrl, String sDir, String sName, String sExt) {
            if (idError == 9) {
                try {
                    String onlyLink = UtilsLink.getOnlyLink(sUrl);
                    String pathFile = mDbAdapter.getPathFile("_url_show", onlyLink);
                    Utils.log(TAG, "pathFile[" + pathFile + "]");

                    if (!Utils.isEmpty(pathFile)) {
                        File file = new File(pathFile);
                        if (file.exists()) {
                            int sizeFile = Utils.longToInt(file.length());
                            long timeFile = mDbAdapter.getTime("_url_show", onlyLink);
                            String newDir = file.getParent();
                            String newName = UtilsMime.removeExtension(file.getName());
                            String newExt = UtilsMime.getExtension(pathFile, sExt);
                            return new String[]{pathFile, newDir, String.valueOf(sizeFile), String.valueOf(timeFile), newName, newExt};
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrash.logcat(Log.ERROR, TAG, "getFileData");
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }
            }
            // Default: no path, the given folder, size "-1" for unknown, time "0", and the given
            // name and extension.
            return new String[]{"", sDir, "-1", "0", sName, sExt};
        }

        @Override
        protected void onPostExecute(ArrayList<ItemLinks> success) {
            try {
                // If a previous syncCheckLinks is still pending or running, the new rows are
                // dropped again and the header asks the user to retry.
                if (success.size() > 0) {
                    mListItem.addAll(success);
                    mAdapter.notifyDataSetChanged();

                    if (mSyncCheckLinks != null && (mSyncCheckLinks.getStatus() == AsyncTask.Status.PENDING || mSyncCheckLinks.getStatus() == AsyncTask.Status.RUNNING)) {
                        clearListItem();

                        setInfoMain(getString(R.string.msg_please_again_fun), 0, NO, YES, YES, YES, NO, NO, YES);

                        Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
                    } else {
                        mSyncCheckLinks = new syncCheckLinks();
                        mSyncCheckLinks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // No link was found in the text; the header is unlocked so the user can edit
                    // and try again.
                    setInfoMain(getString(R.string.failed_check_text), 0, NO, YES, YES, YES, NO, NO, YES);
                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "syncAddLinksToList.onPostExecute");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled by onStopAll while the screen is up: the partial rows are cleared and the
            // header reports the cancel.
            if (mActivity == null || !isAdded())
                return;

            clearListItem();
            setInfoMain(getString(R.string.cancel_check_text), 0, NO, YES, YES, YES, NO, NO, YES);
        }
    }

    /**
     * Hands every row still flagged as checking to mExecutor through the UI thread, one
     * RunnableCheckLink per row. It returns whether any row needed a check.
     */
    private class syncCheckLinks extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            setInfoMain(getString(R.string.check_link_downloads), 0, YES, NO, NO, NO, YES, NO, YES);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean bCheck = NO;

            try {
                // One thread per row: mListItem size minus the header placeholder. Example: five
                // links give size 6 and five threads. The task starts only after a non-empty
                // parse, so the count is at least 1.
                mExecutor = Executors.newFixedThreadPool(mListItem.size() - 1);
                for (int i = 1; i < mListItem.size(); i++) {
                    if (isCancelled())
                        break;

                    final ItemLinks info = mListItem.get(i);
                    if (info.getCheck()) {
                        bCheck = YES;

                        // State text and execute run on the UI thread. These posts are queued
                        // before doInBackground returns, so they run ahead of onPostExecute, which
                        // shuts the pool down.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The screen may have been left, and its pool shut down, before
                                // this hand-off runs.
                                if (mActivity == null || !isAdded())
                                    return;

                                checkError(info, ItemLinks.GROUP_STOP, getString(R.string.check_wait));

                                mAdapter.notifyDataSetChanged();

                                mExecutor.execute(new RunnableCheckLink(info, updateListener));
                            }
                        });
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "syncCheckLinks.doInBackground");
                FirebaseCrash.report(e);
                e.printStackTrace();
                // A failure here reports false, so onPostExecute ends the check as having no
                // usable link.
                bCheck = NO;
            }
            return bCheck;
        }

        /**
         * Handles each check result: normalises name and extension, marks existing files and shows
         * the result. When the last check finishes it shows an ad and runs stopAllSync(YES) to
         * refresh the header.
         */
        private RunnableCheckLink.runnable_link_Listener updateListener = new RunnableCheckLink.runnable_link_Listener() {
            @Override
            public void onUpdate(ItemLinks info) {
                try {
                    if (mActivity == null || !isAdded())
                        return;

                    // check NO means the row was stopped while checking, so its late result is
                    // dropped; bDestroy drops results after the screen is destroyed.
                    if (info.getCheck() && !bDestroy) {
                        info.setCheck(NO);
                        info.setIndeterminate(NO);
                        info.setName(UtilsName.getName(mListItem, info.getId(), info.getName()));
                        info.setMime(UtilsMime.finalMime(info.getMime()));

                        if (mDbAdapter.existsFile("_url_download", info.getLinkDownload())) {
                            info.setError(UtilsError.ERROR_EXISTS_FILE);
                            setInfoExists(info);
                        }
                        checkError(info, ItemLinks.GROUP_DEL_REC_DWN, getString(R.string.check_completely));

                        mAdapter.notifyDataSetChanged();

                        if (finishAllCheck()) {
                            try {
                                mGoogleAds.showInterstitial();
                            } catch (Exception e) {
                            }

                            // No row is checking at this point, so the stop pass changes no row
                            // and serves to notify the adapter and refresh the header.
                            stopAllSync(YES);
                        }
                    }

                    try {
                        mFirebaseAnalytics.addAnalytics(info, "NW_ADD_FINISH");
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    FirebaseCrash.logcat(Log.ERROR, TAG, "updateListener");
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }
            }
        };

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (mExecutor != null) {
                    // Shutting down after dispatch only stops new submissions; checks already
                    // handed over run to the end.
                    mExecutor.shutdown();
                }
            } catch (Exception e) {
            }

            // false means no row needed a check, or dispatch failed. NO keeps the stop pass from
            // overwriting this header text.
            if (!success) {
                setInfoMain(getString(R.string.no_link_success), 0, NO, YES, YES, YES, NO, NO, YES);

                stopAllSync(NO);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled by onDestroy, which also shut the pool down: the screen is gone.
            if (mActivity == null || !isAdded())
                return;

            // Cancelled by onStopAll: the pool is shut down and rows still checking are marked
            // stopped.
            try {
                if (mExecutor != null) {
                    mExecutor.shutdown();
                }
            } catch (Exception e) {
            }

            setInfoMain(getString(R.string.no_link_success), 0, NO, YES, YES, YES, NO, NO, YES);

            stopAllSync(NO);
        }
    }

    /**
     * Marks every row still flagged as checking as a stopped check, with delete and recheck
     * buttons. The adapter is then refreshed on the UI thread, and bCheck decides whether the
     * header is summed up again.
     */
    private class syncStopAll extends AsyncTask<Void, Void, Boolean> {
        private boolean bCheck;

        private syncStopAll(boolean b) {
            bCheck = b;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Rows are changed on the background thread; the list only redraws them in
                // onPostExecute.
                for (int i = 1; i < mListItem.size(); i++) {
                    ItemLinks info = mListItem.get(i);

                    if (info.getCheck()) {
                        info.setCheck(NO);
                        info.setError(UtilsError.ERROR_STOP_CHECK);
                        info.setIndeterminate(NO);
                        info.setState(getString(R.string.error_link_stop_check));
                        info.setGroupBtns(ItemLinks.GROUP_DEL_REC);
                    }
                }
                return true;
            } catch (Exception e) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "syncStopAll.doInBackground");
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs even when the pass failed, so any rows already changed are shown.
            mAdapter.notifyDataSetChanged();
            if (bCheck)
                changeInfoMain();
        }
    }

    /**
     * Starts a new stop pass and replaces the stored task reference, without checking whether an
     * earlier pass is still running.
     */
    private void stopAllSync(boolean check) {
        try {
            mSyncStopAll = new syncStopAll(check);
            mSyncStopAll.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "stopAllSync");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * YES when no row is flagged as checking, including when there are no rows at all. NO on an
     * exception, so callers treat an error as still checking.
     */
    private boolean finishAllCheck() {
        try {
            for (int i = 1; i < mListItem.size(); i++) {
                ItemLinks info = mListItem.get(i);

                if (info.getCheck())
                    return NO;
            }

            return YES;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "finishAllCheck");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return NO;
    }

    /**
     * YES when the header holds some text; otherwise it shows the set_link toast and returns NO.
     */
    private boolean checkText() {
        boolean bCheck = NO;
        try {
            if (!Utils.isEmpty(mInfoMain.getText()))
                bCheck = YES;
            else Utils.showToast(mActivity, R.string.set_link, Toast.LENGTH_SHORT);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkText");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return bCheck;
    }

    /**
     * Tests the URL against each link type in a fixed order; the first match wins. ID_LINK_OTHER
     * is returned when none matches or a test throws.
     */
    private int getTypeLink(String url) {
        int type = Utils.ID_LINK_OTHER;
        try {
            if (UtilsKeek.isKeek(url))
                type = Utils.ID_LINK_KEEK;
            else if (UtilsUTube.isUTube(url))
                type = Utils.ID_LINK_UTUBE;
            else if (UtilsVine.isVine(url))
                type = Utils.ID_LINK_VINE;
            else if (UtilsInstagram.isInstagram(url))
                type = Utils.ID_LINK_INSTAGRAM;
            else if (UtilsTumblr.isTumblr(url))
                type = Utils.ID_LINK_TUMBLR;
            else if (UtilsSoundCloud.isSoundCloud(url))
                type = Utils.ID_LINK_SOUNDCLOUD;
            else if (UtilsTwitter.isTwitter(url))
                type = Utils.ID_LINK_TWITTER;
            else if (UtilsLink.isShort(url))
                type = Utils.ID_LINK_SHORT;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getTypeLink");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Turns the row's error code into its state text and button group and, for an error, stops the
     * row checking. With no error the given defaults are used. Example: ERROR_URL gives
     * error_link, GROUP_DEL_REC_IGN and check NO. An error code missing from the switch keeps the
     * defaults and the row's check flag.
     */
    private void checkError(ItemLinks info, int defIdGroupBtns, String defState) {
        try {
            int idError = info.getError();
            String sState = defState;
            boolean bError = NO;
            int idGroupBtns = defIdGroupBtns;

            if (!UtilsError.notError(idError)) {
                switch (idError) {
                    case UtilsError.ERROR_NAME:
                        sState = getString(R.string.error_link_name);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL_REC;
                        break;
                    case UtilsError.ERROR_MIME:
                        sState = getString(R.string.error_link_mime);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL_REC;
                        break;
                    case UtilsError.ERROR_URL:
                        sState = getString(R.string.error_link);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL_REC_IGN;
                        break;
                    case UtilsError.ERROR_EXISTS_URL:
                        sState = getString(R.string.error_link_exists);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL;
                        break;
                    case UtilsError.ERROR_STOP_CHECK:
                        sState = getString(R.string.error_link_stop_check);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL_REC;
                        break;
                    case UtilsError.ERROR_DEL_IN_KEEK:
                        sState = getString(R.string.error_link_keek);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL_REC_IGN;
                        break;
                    case UtilsError.ERROR_NOT_MEDIA:
                        sState = getString(R.string.error_link_no_media);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL_REC_IGN;
                        break;
                    case UtilsError.ERROR_FOLDER:
                        sState = getString(R.string.error_link_dir);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL_REC;
                        break;
                    case UtilsError.ERROR_EXISTS_FILE:
                        sState = getString(R.string.error_existe_file);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_OPN_SHR_IGN;
                        break;
                    case UtilsError.ERROR_OTHER_NEW_STATE:
                        // This code shows whatever state text the row already holds.
                        sState = info.getState();
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL_REC_IGN;
                        break;
                    case UtilsError.ERROR_HTTP:
                        sState = getString(R.string.error_link);
                        bError = YES;
                        idGroupBtns = ItemLinks.GROUP_DEL_REC;
                        break;
                }
            }

            // Written even with no error, so callers set the normal state and buttons through this
            // one method.
            info.setState(sState);
            info.setGroupBtns(idGroupBtns);

            if (bError) {
                info.setCheck(NO);
                info.setIndeterminate(NO);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkError");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Linear search past the header for the first row with this id; null when no row matches or
     * the scan throws.
     */
    private ItemLinks getInfo(long id) {
        try {
            for (int i = 1; i < mListItem.size(); i++) {
                ItemLinks info = mListItem.get(i);

                if (info.getId() == id)
                    return info;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getInfo");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes the whole header at once. The flags unlock, in order, edit, paste, check, stop and
     * download. bNotify NO lets the caller redraw the list itself.
     */
    private void setInfoMain(String s, int p, boolean bIndeterminate, boolean bEdit, boolean bPaste, boolean bCheck, boolean bStop, boolean bDownload, boolean bNotify) {
        try {
            mInfoMain.setState(s);
            mInfoMain.setUnLockEdit(bEdit);
            mInfoMain.setUnLockPaste(bPaste);
            mInfoMain.setUnLockCheck(bCheck);
            mInfoMain.setUnLockDownload(bDownload);
            mInfoMain.setUnLockStop(bStop);
            mInfoMain.setIndeterminate(bIndeterminate);
            mInfoMain.setProgress(p);

            if (bNotify)
                mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setInfoMain");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

    }

    /**
     * Removes the first entry equal to id; the boxed Long is unboxed for the compare. Returns
     * whether one was found.
     */
    private boolean removeListDownload(long id) {
        try {
            Iterator<Long> itr = mListDownloads.iterator();
            while (itr.hasNext()) {
                Long nextItem = itr.next();
                if (nextItem == id) {
                    itr.remove();
                    return YES;
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "removeListDownload");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return NO;
    }

    /**
     * YES when some error-free row is not started or failed before; this unlocks the header
     * download button.
     */
    private boolean canDownloading() {
        try {
            for (int i = 1; i < mListItem.size(); i++) {
                ItemLinks info = mListItem.get(i);

                if (!UtilsError.notError(info.getError()))
                    continue;

                if (info.getDownloading() == ItemLinks.DOWNLOAD_NO || info.getDownloading() == ItemLinks.DOWNLOAD_ERROR)
                    return YES;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "canDownloading");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return NO;
    }

    /**
     * YES when at least one row has no error.
     */
    private boolean getSuccess() {
        try {
            for (int i = 1; i < mListItem.size(); i++) {
                if (UtilsError.notError(mListItem.get(i).getError()))
                    return YES;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "getSuccess");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return NO;
    }

    /**
     * Header after checking: check_link_complete with download unlocked when some row is usable,
     * otherwise no_link_success with download locked.
     */
    private void checkSuccess() {
        try {
            boolean bUnLockDownload = getSuccess();
            String s = getString(R.string.no_link_success);

            if (bUnLockDownload)
                s = getString(R.string.check_link_complete);

            setInfoMain(s, 0, NO, YES, YES, YES, NO, bUnLockDownload, YES);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkSuccess");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Counts the tracked downloads by state and sums their sizes and bytes, then chooses the
     * header text in a fixed order. The order is: all failed, all succeeded, all paused, any
     * running, then the mixes. Ids with no row are counted in sizeList but in no state.
     */
    private void changeInfoMain() {
        try {
            if (mActivity == null || !isAdded())
                return;

            int sizeList = mListDownloads.size(),
                    sizeRun = 0,
                    sizePaused = 0,
                    sizeSuccess = 0,
                    sizeError = 0,
                    iTotal = 0,
                    iBytes = 0;

            for (int i = 0; i < sizeList; i++) {
                long id = mListDownloads.get(i);
                ItemLinks info = getInfo(id);

                if (info != null) {
                    if (info.getDownloading() == ItemLinks.DOWNLOAD_RUN)
                        sizeRun += 1;

                    if (info.getDownloading() == ItemLinks.DOWNLOAD_PAUSED)
                        sizePaused += 1;

                    if (info.getDownloading() == ItemLinks.DOWNLOAD_SUCCESS)
                        sizeSuccess += 1;

                    if (info.getDownloading() == ItemLinks.DOWNLOAD_ERROR)
                        sizeError += 1;

                    iTotal += info.getSize();
                    iBytes += info.getBytes();
                }
            }

            // No tracked downloads, so the header shows the check summary instead.
            if (sizeList < 1) {
                checkSuccess();
            } else {
                int iProgress;
                boolean bCanDownloading = canDownloading(), bIndeterminate;
                String s;

                // Every tracked download failed: singular text for one, count otherwise. Tracking
                // is cleared, so the next refresh falls back to checkSuccess.
                if (sizeError >= sizeList) {
                    s = getString(R.string.failed_downloads, sizeError);
                    if (sizeError < 2)
                        s = getString(R.string.failed_download);

                    setInfoMain(s, 0, NO, YES, YES, YES, NO, bCanDownloading, YES);
                    mListDownloads.clear();
                } else if (sizeSuccess >= sizeList) {
                    s = getString(R.string.success_downloads, sizeSuccess);
                    if (sizeSuccess < 2)
                        s = getString(R.string.success_download);

                    setInfoMain(s, 100, NO, YES, YES, YES, NO, bCanDownloading, YES);
                    mListDownloads.clear();
                } else if (sizePaused >= sizeList) {
                    setInfoMain(getString(R.string.paused_downloads), 0, NO, NO, NO, NO, YES, bCanDownloading, YES);
                } else if (sizeRun > 0) {
                    bIndeterminate = YES;
                    s = getString(R.string.downloading_links);
                    iProgress = 0;

                    if (sizeRun < 2)
                        s = getString(R.string.downloading_link);

                    if (iTotal > 0 && iBytes > 0) {
                        bIndeterminate = NO;
                        iProgress = Utils.getPercentageInt(iTotal, iBytes);
                        s = getString(R.string.downloaded_so_far,
                                Utils.formatFileSize(mActivity, iBytes),
                                Utils.formatFileSize(mActivity, iTotal), iProgress);
                    }

                    setInfoMain(s, iProgress, bIndeterminate, NO, NO, NO, YES, bCanDownloading, YES);
                } else if (sizeError > 0 && sizeSuccess > 0) {
                    if (sizePaused > 0) {
                        s = getString(R.string.success_paused_failed, sizeSuccess, sizePaused, sizeError);
                        iProgress = 100;
                        bIndeterminate = YES;

                        setInfoMain(s, iProgress, bIndeterminate, YES, YES, YES, NO, bCanDownloading, YES);
                    } else {
                        s = getString(R.string.success_failed, sizeSuccess, sizeError);

                        setInfoMain(s, 100, NO, YES, YES, YES, NO, bCanDownloading, YES);
                        mListDownloads.clear();
                    }
                } else if (sizeError > 0 && sizePaused > 0) {
                    s = getString(R.string.failed_paused, sizeError, sizePaused);

                    setInfoMain(s, 0, NO, YES, YES, YES, NO, bCanDownloading, YES);
                } else if (sizeSuccess > 0 && sizePaused > 0) {
                    s = getString(R.string.success_paused, sizeSuccess, sizePaused);

                    setInfoMain(s, 0, NO, YES, YES, YES, NO, bCanDownloading, YES);
                } else {
                    checkSuccess();
                }

            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "changeInfoMain");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * YES means the action must be refused: the row is checking, running or paused, or already
     * downloaded. The row's buttons are reset to fit that state. An exception also refuses.
     */
    private boolean checkInfo(ItemLinks info, boolean showMsg) {
        try {
            if (info.getCheck()) {
                if (showMsg)
                    Utils.showToast(mActivity, R.string.stop_this_check, Toast.LENGTH_SHORT);
                info.setGroupBtns(ItemLinks.GROUP_STOP);

                mAdapter.notifyDataSetChanged();
                return YES;
            }

            if (info.getDownloading() == ItemLinks.DOWNLOAD_SUCCESS) {
                if (showMsg)
                    Utils.showToast(mActivity, R.string.success_this_download, Toast.LENGTH_LONG);
                info.setGroupBtns(ItemLinks.GROUP_OPN_SHR);

                mAdapter.notifyDataSetChanged();
                // A finished row no longer needs tracking.
                removeListDownload(info.getId());
                return YES;
            }

            if (info.getDownloading() == ItemLinks.DOWNLOAD_RUN || info.getDownloading() == ItemLinks.DOWNLOAD_PAUSED) {
                if (showMsg)
                    Utils.showToast(mActivity, R.string.stop_this_download, Toast.LENGTH_SHORT);
                info.setGroupBtns(ItemLinks.GROUP_STOP);

                mAdapter.notifyDataSetChanged();
                return YES;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkInfo");
            FirebaseCrash.report(e);
            e.printStackTrace();
            return YES;
        }
        return NO;
    }

    /**
     * YES means blocked: with no network, or without storage permission, a toast is shown. On
     * Android M and up the permission is also requested, with request code 0.
     */
    private boolean checkIW() {
        try {
            if (!UtilsLink.isNetworkAvailable(mActivity.getApplicationContext())) {
                Utils.showToast(mActivity, R.string.error_http, Toast.LENGTH_SHORT);
                return YES;
            }

            if (!Utils.isStoragePermission(mActivity)) {
                Utils.showToast(mActivity, R.string.allow_store_files, Toast.LENGTH_SHORT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
                return YES;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkIW");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return NO;
    }

    /**
     * YES only when idle: no row checking and no parse, dispatch or stop task pending or running.
     * YES also when the test throws.
     */
    private boolean checkAction() {
        try {
            if (!finishAllCheck())
                return NO;

            if ((mSyncAddLinksToList != null && (mSyncAddLinksToList.getStatus() == AsyncTask.Status.PENDING || mSyncAddLinksToList.getStatus() == AsyncTask.Status.RUNNING)) ||
                    (mSyncCheckLinks != null && (mSyncCheckLinks.getStatus() == AsyncTask.Status.PENDING || mSyncCheckLinks.getStatus() == AsyncTask.Status.RUNNING)) ||
                    (mSyncStopAll != null && (mSyncStopAll.getStatus() == AsyncTask.Status.PENDING || mSyncStopAll.getStatus() == AsyncTask.Status.RUNNING))) {
                return NO;
            }

            return YES;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkAction");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return YES;
    }

    /**
     * Starts a check from text passed in the arguments under "SHARED_TEXT". Text of 10 characters
     * or fewer is ignored. A busy screen shows a toast and keeps the arguments.
     */
    private boolean actionSend() {
        try {
            if (getArguments() != null) {
                String sharedText = getArguments().getString("SHARED_TEXT");

                if ((sharedText != null ? sharedText.length() : 0) > 10) {
                    if (!checkAction()) {
                        Utils.showToast(mActivity, R.string.again_completely_check, Toast.LENGTH_SHORT);
                    } else {
                        // Cleared before the check starts, so a recreated view does not start the
                        // same shared text again.
                        getArguments().clear();

                        mInfoMain.setText(sharedText);
                        mAdapter.notifyDataSetChanged();

                        startCheck();
                        return YES;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "actionSend");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return NO;
    }
}
