/*
 * Drives the New download screen of MainActivity as a user does and reads the result back through
 * Device.rows, Device.header and Device.message. Text is split into one row per link, each named
 * from the words before its link, lowercased and joined by underscores, so "First song" becomes
 * first_song. In Device.rowView and Device.press, position 0 is the header with the text field and
 * shared buttons, and position n is the row that Device.rows returns at index n - 1. Flags on
 * Sites and DeviceDownloadManager are set just before the action they should hold back, and
 * Device.prepare runs before every test.
 */
package com.selbeto.downloadkeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.db.DbAdapter;
import com.selbeto.downloadkeek.fragment.FrgntNew;
import com.selbeto.downloadkeek.fragment.MainActivity;
import com.selbeto.downloadkeek.free.PopupPlus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.DeviceDownloadManager;
import standin.Sites;

/**
 * The New download screen driven as a user does: shared, pasted or typed text, the header's
 * buttons and the rows' buttons, with the sites and DownloadManager stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewDownloadTest {

    /**
     * Public Music folder; the audio links in these tests are saved here, so the expected file
     * paths are built from it.
     */
    private File music;

    @Before
    public void setUp() {
        Device.prepare();
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /**
     * Starts the app from ACTION_MAIN and switches to the New download screen through the drawer's
     * nav_add item.
     */
    private static MainActivity openNew() {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN));
        Device.open(activity, R.id.nav_add);
        return activity;
    }

    /**
     * The link text field sits in the header view at position 0, not in a link row.
     */
    private static EditText field(MainActivity activity) {
        return Device.rowView(activity, 0).findViewById(R.id.editText_links);
    }

    @Test
    public void typedTextIsCheckedIntoARowPerLinkNamedFromTheTextBeforeIt() {
        MainActivity activity = openNew();
        // Two links give two rows; the words between the first link and the second, "then a clip",
        // name the second row.
        field(activity).setText("First song http://music.example.com/a/song.mp3 then a clip http://www.example.com/v/clip42.mp4");
        Device.press(activity, 0, R.id.btn_check, false);

        List<ItemLinks> rows = Device.rows(activity);
        assertEquals(2, rows.size());
        assertEquals("first_song", rows.get(0).getName());
        assertEquals("then_a_clip", rows.get(1).getName());
        // The header message changes to this once both links have been checked.
        assertEquals("Link check complete", Device.header(activity));
        // However often the header was redrawn, the field has one watcher.
        assertEquals(1, shadowOf(field(activity)).getWatchers().size());
    }

    @Test
    public void pasteFillsAnEmptyFieldAndAnEmptyClipboardSaysSo() {
        MainActivity activity = openNew();
        Device.tap(activity, 0, R.id.btn_paste);
        assertEquals("No text in the clipboard", Device.message(activity));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Pasting both fills the field and checks it, so a row named from the pasted words is
        // there right after the press.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "Pasted song http://music.example.com/a/song.mp3"));
        Device.press(activity, 0, R.id.btn_paste, false);

        assertEquals("Pasted song http://music.example.com/a/song.mp3", field(activity).getText().toString());
        assertEquals("pasted_song", Device.rows(activity).get(0).getName());
    }

    @Test
    public void addingErrors() {
        // The same link twice: the first row is checked without error, while the repeat carries
        // error 4 and is still given a name different from the first.
        MainActivity activity = Device.share("Twice http://music.example.com/a/song.mp3 twice http://music.example.com/a/song.mp3");
        List<ItemLinks> rows = Device.rows(activity);
        assertEquals(0, rows.get(0).getError());
        assertEquals(4, rows.get(1).getError());
        assertNotEquals(rows.get(0).getName(), rows.get(1).getName());

        // Text without any link makes the header report it.
        field(activity).setText("no links in this text at all");
        Device.press(activity, 0, R.id.btn_check, false);
        assertEquals("No links in the text", Device.header(activity));

        // An empty field locks the check button, so set_link is never reached from the screen.
        field(activity).setText("");
        assertFalse(Device.rowView(activity, 0).findViewById(R.id.btn_check).isEnabled());
    }

    @Test
    public void renameAndMoveToANewFolder() {
        // Renaming is opened by tapping the row's name; the dialog's two fields take the name and
        // the file type.
        MainActivity activity = Device.share("My song http://music.example.com/a/song.mp3");

        Device.rowView(activity, 1).findViewById(R.id.txt_name_item).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.edtName)).setText("Best_Song");
        ((EditText) rename.findViewById(R.id.edtMime)).setText("m4a");
        Device.dialogButton(DialogInterface.BUTTON_POSITIVE);

        // Choosing a folder takes two dialogs: the chooser's first list item opens a second dialog
        // for a new folder's name, and only after that is the chooser confirmed.
        Device.rowView(activity, 1).findViewById(R.id.txt_dir_item).performClick();
        ListView folders = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The chooser must be kept before the item click, because after it the latest dialog is
        // the new-folder one.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(folders).performItemClick(0);
        // The new-folder dialog's field is found by walking its view tree, not by an id.
        firstEditText(ShadowAlertDialog.getLatestAlertDialog()).setText("Mixes");
        Device.dialogButton(DialogInterface.BUTTON_POSITIVE);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

        // The typed "Best_Song" and "m4a" come back as best_song and M4A, and the new folder
        // exists on disk under Music.
        ItemLinks row = Device.rows(activity).get(0);
        assertEquals("best_song", row.getName());
        assertEquals("M4A", row.getMime());
        assertEquals(new File(music, "Mixes").getAbsolutePath(), row.getDir());
        assertTrue(new File(music, "Mixes").isDirectory());
    }

    /**
     * Returns the first EditText in the dialog's window, searching depth first from the decor
     * view.
     */
    private static EditText firstEditText(AlertDialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth first: a view that is an EditText is returned at once, a group is searched child by
     * child in order, and null means there is none at or below this view.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void chooseAnotherQualityOrFileReadsItsSize() {
        // The first row is a YouTube link and the second a watch page; each offers several
        // qualities or files to pick from.
        MainActivity activity = Device.share("Song https://www.youtube.com/watch?v=yt1 holiday http://www.example.com/watch/clip42");

        // Tapping a row's link opens the list of choices; item 1 is picked, and the size of the
        // new choice is read after Device.settle.
        Device.rowView(activity, 1).findViewById(R.id.txt_link_item).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        Device.settle();
        Device.rowView(activity, 2).findViewById(R.id.txt_link_item).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        Device.settle();

        List<ItemLinks> rows = Device.rows(activity);
        // Item 1 of the YouTube row gives the .22.mp4 file of 4096 bytes; item 1 of the other row
        // gives clip42.webm of 1800 bytes and changes its type to WEBM.
        assertTrue(rows.get(0).getLinkDownload(), rows.get(0).getLinkDownload().endsWith("/media/youtube/yt1.22.mp4"));
        assertEquals(4096, rows.get(0).getSize());
        assertTrue(rows.get(1).getLinkDownload(), rows.get(1).getLinkDownload().endsWith("/media/files/clip42.webm"));
        assertEquals(1800, rows.get(1).getSize());
        assertEquals("WEBM", rows.get(1).getMime());

        // The screen is left before the size of another choice arrives.
        Sites.hold = true;
        // A third choice is picked while Sites.hold keeps its size back, and the screen is
        // switched to Downloads before the hold is lifted.
        Device.rowView(activity, 1).findViewById(R.id.txt_link_item).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        Device.open(activity, R.id.nav_downloads);
        Sites.hold = false;
        Device.settle();
        // The size that arrives after leaving must leave the app on Downloads.
        assertEquals("Downloads", Device.title(activity));
    }

    @Test
    public void leavingWhileTheLinksAreHandedToTheCheck() throws Exception {
        MainActivity activity = openNew();
        field(activity).setText("My song http://music.example.com/a/song.mp3");
        // The static field is cleared first, so the loop below can tell when the check task has
        // set it again.
        ReflectionHelpers.setStaticField(FrgntNew.class, "mSyncCheckLinks", null);
        Device.rowView(activity, 0).findViewById(R.id.btn_check).performClick();
        // The main thread runs until the check task starts, then waits for it to hand the row on.
        long end = System.currentTimeMillis() + 60_000;
        while (ReflectionHelpers.getStaticField(FrgntNew.class, "mSyncCheckLinks") == null
                && System.currentTimeMillis() < end) {
            // Main-thread tasks run one at a time, so the loop stops as soon as the field is set
            // and later posted work stays queued; while the looper is idle the test sleeps so the
            // background task can go on.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Every task handed to AsyncTask's shared pool must then finish, within the same 60-second
        // limit, before the screen is left.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (pool.getCompletedTaskCount() < pool.getTaskCount() && System.currentTimeMillis() < end) Thread.sleep(10);

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        // The drawer action runs through the menu directly, and executePendingTransactions applies
        // the fragment switch at once rather than on a later loop turn.
        activity.getFragmentManager().executePendingTransactions();
        Device.settle();
        assertEquals("Downloads", Device.title(activity));
    }

    @Test
    public void stopACheckThenRecheckIgnoreAndDelete() {
        // Sites.hold is set before sharing, so both checks are still running when the first row's
        // stop button is pressed.
        Sites.hold = true;
        MainActivity activity = Device.share("Slow http://music.example.com/a/song.mp3 lost http://music.example.com/a/nope.mp3");
        Device.press(activity, 1, R.id.btn_stop_item, true);
        Sites.hold = false;
        Device.settle();
        List<ItemLinks> rows = Device.rows(activity);
        // The stopped row ends with error 5, while the other row, finished after the hold is
        // lifted, ends with 11.
        assertEquals(5, rows.get(0).getError());
        assertEquals(11, rows.get(1).getError());

        // Checking the stopped row again clears its error and reads its size, 5000 bytes.
        Device.press(activity, 1, R.id.btn_re_check_item, true);
        assertEquals(0, Device.rows(activity).get(0).getError());
        assertEquals(5000, Device.rows(activity).get(0).getSize());

        // Ignoring sets the second row's error back to 0 without removing the row; deleting it
        // afterwards leaves one row.
        Device.press(activity, 2, R.id.btn_ignore_item, true);
        assertEquals(0, Device.rows(activity).get(1).getError());

        Device.press(activity, 2, R.id.btn_del_item, true);
        assertEquals(1, Device.rows(activity).size());
    }

    @Test
    public void zoomOpensPopupPlusOnlyWithAnImage() {
        // The Instagram row has a picture to zoom; the plain song row has none.
        MainActivity activity = Device.share("Beach https://www.instagram.com/p/insV1/ song http://music.example.com/a/song.mp3");

        Device.rowView(activity, 1).findViewById(R.id.img_net_link_item).performClick();
        // getNextStartedActivity hands out each started intent once, so the null below means the
        // second tap started nothing.
        assertEquals(PopupPlus.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Device.rowView(activity, 2).findViewById(R.id.img_link_item).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadAllSavesEachFileAndRecordsIt() {
        // One audio link and one Instagram post, both downloaded by the header's download button.
        MainActivity activity = Device.share("My song http://music.example.com/a/song.mp3 beach https://www.instagram.com/p/insV1/");

        Device.press(activity, 0, R.id.btn_download, false);

        List<ItemLinks> rows = Device.rows(activity);
        // The file is named from the row name and its upper-case type: my_song plus MP3 gives
        // my_song.MP3, in Music.
        File song = new File(music, "my_song.MP3");
        assertEquals(5000, song.length());
        assertEquals("Download complete", rows.get(0).getState());
        assertEquals(song.getAbsolutePath(), rows.get(0).getPath());
        // The Instagram file, 3000 bytes, is found through the path its row records.
        assertEquals(3000, new File(rows.get(1).getPath()).length());
        DbAdapter db = new DbAdapter(activity).open();
        assertTrue(db.existsFile("_url_show", "music.example.com/a/song.mp3"));
    }

    @Test
    public void aFinishedPictureKeepsItsThumbnailWhileAnotherDownloadGoesOn() {
        // slow keeps downloads going across several settles, so the song is still running when the
        // picture finishes.
        DeviceDownloadManager.slow = true;
        MainActivity activity = Device.share("My song http://music.example.com/a/song.mp3 dot http://pics.example.com/p/dot.gif");
        Device.press(activity, 1, R.id.btn_download_item, true);
        Device.press(activity, 2, R.id.btn_download_item, true);
        // Settles at most 20 times until the picture row reaches downloading state 3, at which
        // point its thumbnail must be a BitmapDrawable.
        for (int i = 0; i < 20 && Device.rows(activity).get(1).getDownloading() != 3; i++) Device.settle();
        Drawable thumbnail = Device.rows(activity).get(1).getDrawable();
        assertTrue(thumbnail instanceof BitmapDrawable);

        // One more settle while the song still downloads must not replace the picture row's
        // drawable; assertSame checks that it is the very same object.
        Device.settle();
        assertEquals("Downloading link", Device.rows(activity).get(0).getState());
        assertSame(thumbnail, Device.rows(activity).get(1).getDrawable());
    }

    @Test
    public void stopOneDownloadThenStopAll() {
        DeviceDownloadManager.slow = true;
        MainActivity activity = Device.share("My song http://music.example.com/a/song.mp3 beach https://www.instagram.com/p/insV1/");
        Device.press(activity, 1, R.id.btn_download_item, true);
        Device.press(activity, 2, R.id.btn_download_item, true);
        assertEquals("Downloading link", Device.rows(activity).get(0).getState());
        // hold is set after both downloads have started, so neither finishes while they are
        // stopped below.
        DeviceDownloadManager.hold = true;
        Device.settle();

        // Stopping one row cancels its download and leaves no file of it in Music.
        Device.press(activity, 1, R.id.btn_stop_item, true);
        assertEquals("Download cancelled", Device.rows(activity).get(0).getState());
        assertFalse(new File(music, "my_song.MP3").exists());

        // The header's stop button stops the rest: the picture row's downloading state goes back
        // to 0 and DeviceDownloadManager has nothing active.
        Device.press(activity, 0, R.id.btn_stop, false);
        assertEquals(0, Device.rows(activity).get(1).getDownloading());
        assertEquals(0, DeviceDownloadManager.active());
    }

    @Test
    public void aLinkThatNoLongerAnswersFailsToDownload() {
        MainActivity activity = Device.share("My song http://music.example.com/a/song.mp3");
        // The file went away from its host between the check and the download.
        Device.rows(activity).get(0).setLinkDownload("http://music.example.com/a/gone.mp3");

        // Only the download meets the changed link, so the row ends with downloading state 4 and
        // the failed message.
        Device.press(activity, 1, R.id.btn_download_item, true);

        assertEquals("Download failed", Device.rows(activity).get(0).getState());
        assertEquals(4, Device.rows(activity).get(0).getDownloading());
    }

    @Test
    public void aDownloadedLinkShowsErrorNineAndItsFile() {
        MainActivity activity = Device.share("My song http://music.example.com/a/song.mp3");
        Device.press(activity, 0, R.id.btn_download, false);

        // Sharing the same link again under another name finds the earlier download: error 9, and
        // the name, size and path of the saved file rather than "same_song".
        activity = Device.share("Same song http://music.example.com/a/song.mp3");
        ItemLinks row = Device.rows(activity).get(0);

        assertEquals(9, row.getError());
        assertEquals("my_song", row.getName());
        assertEquals(5000, row.getSize());
        assertEquals(new File(music, "my_song.MP3").getAbsolutePath(), row.getPath());
    }

    @Test
    public void notificationsFollowTheSetting() {
        MainActivity activity = Device.share("My song http://music.example.com/a/song.mp3 beach https://www.instagram.com/p/insV1/");
        Device.press(activity, 1, R.id.btn_download_item, true);
        // commit writes the setting at once, so the second download, started right after, already
        // sees notifications turned off.
        MainActivity.prefs.edit().putBoolean("show_notification", false).commit();
        Device.press(activity, 2, R.id.btn_download_item, true);

        // Each row's download id tells which request was made visible and which was hidden.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, DeviceDownloadManager.notificationVisibility(Device.rows(activity).get(0).getId()));
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, DeviceDownloadManager.notificationVisibility(Device.rows(activity).get(1).getId()));
    }
}
