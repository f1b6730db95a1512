/*
 * Sets the Robolectric environment up the way a device would be and gives the tests short ways to
 * act on MainActivity and read its screen. prepare must run before an activity is built. Every
 * action that starts work ends with settle, which runs the main looper until the AsyncTask pool
 * and DeviceDownloadManager's downloads have been quiet. The row helpers count positions as the
 * ListView does, with the header at 0 and the first link at 1.
 */
package com.selbeto.downloadkeek;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.fragment.FrgntFiles;
import com.selbeto.downloadkeek.fragment.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceDownloadManager;
import standin.Sites;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The device's part for the start and the tests: mounted external storage with its public folders,
 * the storage permission granted, the network (the sites stand-in), and a main looper run until
 * background work has ended.
 */
public class Device {

    private static final String[] PUBLIC_FOLDERS = {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOCUMENTS,
            Environment.DIRECTORY_DCIM};

    public static void prepare() {
        // Sites.hold is cleared and DeviceDownloadManager reset here, so one test's settings don't
        // reach the next.
        Sites.start();
        Sites.hold = false;
        DeviceDownloadManager.reset();
        // A new process: the Files screen's list, kept in a static between its screens, starts empty.
        ReflectionHelpers.setStaticField(FrgntFiles.class, "mListItemAll", new ArrayList<ItemLinks>());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public folders are inside the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        for (String folder : PUBLIC_FOLDERS) {
            Environment.getExternalStoragePublicDirectory(folder).mkdirs();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Granted through the shadow, so the app's permission check finds WRITE_EXTERNAL_STORAGE
        // already given.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Launches MainActivity as the device does, with the given intent, and waits for its work.
     */
    public static MainActivity launch(Intent intent) {
        // setup takes the activity through create, start, postCreate and resume; settle then waits
        // for the work those started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Shares the text to the app, as another app's share sheet does, and waits for the checks.
     */
    public static MainActivity share(String text) {
        return launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    /**
     * Opens a screen from the drawer, as a tap on its item does.
     */
    public static void open(MainActivity activity, int navId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        settle();
    }

    /**
     * The title the toolbar shows.
     */
    public static String title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Lets the device answer intents like this one, as an installed app would.
     */
    public static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package and class names only have to exist, so that the package manager resolves the
        // intent to an activity instead of finding none.
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * The rows of the visible list (New download or Downloads), without its header.
     */
    public static List<ItemLinks> rows(MainActivity activity) {
        List<ItemLinks> rows = new ArrayList<>();
        Adapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        // Position 0 is the header, so the rows start at 1, and rows().get(0) is row 1 for rowView
        // and press. Each item is cast to ItemLinks.
        for (int i = 1; i < adapter.getCount(); i++) {
            rows.add((ItemLinks) adapter.getItem(i));
        }
        return rows;
    }

    /**
     * The view of the visible list's row (0 is the header), laid out as on screen.
     */
    public static View rowView(MainActivity activity, int row) {
        ListView list = activity.findViewById(R.id.list);
        // getChildAt indexes only the laid-out children, so the position is shifted by the first
        // visible one. A row scrolled out of view gives null.
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    /**
     * The state line of the list's header.
     */
    public static String header(MainActivity activity) {
        return ((TextView) rowView(activity, 0).findViewById(R.id.txt_state)).getText().toString();
    }

    /**
     * Taps (or long presses) the button with that id in the list's row (0 is the header), then
     * waits for the work it starts.
     */
    public static void press(MainActivity activity, int row, int id, boolean longPress) {
        View button = rowView(activity, row).findViewById(id);
        if (longPress) button.performLongClick();
        else button.performClick();
        settle();
    }

    /**
     * Taps the button with that id in the list's row and runs what is due now, keeping the
     * clock still so that a message it shows stays on screen.
     */
    public static void tap(MainActivity activity, int row, int id) {
        rowView(activity, row).findViewById(id).performClick();
        // idle runs only the tasks due now and does not move the clock, unlike settle. A Snackbar
        // or toast shown by the click therefore has not timed out when message reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text of the newest Snackbar on the screen, else of the newest toast.
     */
    public static String message(MainActivity activity) {
        ViewGroup coordinator = activity.findViewById(R.id.coordinatorLayout);
        // Snackbars are added after the coordinator's older children, so walking from the last
        // child finds the newest first.
        for (int i = coordinator.getChildCount() - 1; i >= 0; i--) {
            TextView text = coordinator.getChildAt(i).findViewById(android.support.design.R.id.snackbar_text);
            if (text != null) return text.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Presses a button of the newest dialog, then waits for the work it starts.
     */
    public static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    /**
     * Runs the main looper, moving its clock on, until no AsyncTask or download has run for a
     * second and a half (held pages and downloads don't count), or two minutes have passed.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 120_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock by 100 ms and runs the tasks due by then. It also
            // sleeps 20 ms of real time so pool threads can progress. The quiet period and the
            // two-minute limit are both measured in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Held or slow downloads and held pages are left out, so settle returns while they
            // stay pending instead of waiting the full two minutes.
            boolean downloading = !DeviceDownloadManager.hold && !DeviceDownloadManager.slow && DeviceDownloadManager.active() > 0;
            boolean checking = !Sites.hold && (pool.getActiveCount() > 0 || pool.getQueue().size() > 0);
            if (checking || downloading) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt returns at once and skips the final idle.
                return;
            }
        }
        // Runs whatever is due at the final clock, such as the results posted by the last task to
        // finish.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
