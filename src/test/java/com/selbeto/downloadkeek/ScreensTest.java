/*
 * Drives the Downloads, Files, Settings and About screens of MainActivity, and the PopupPlus
 * activity, through Device, mostly on files first downloaded from the New download screen.
 * Downloads lists downloads from DownloadManager and is refreshed by a change on the downloads
 * content URI. Files shows finished files in pages of 20 as its grid scrolls. Settings writes into
 * MainActivity.prefs, which later downloads read. Other apps are started only after
 * Device.installAppFor has registered one for the intent, and until then a message is shown
 * instead; Device.prepare runs before every test.
 */
package com.selbeto.downloadkeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selbeto.downloadkeek.db.DbAdapter;
import com.selbeto.downloadkeek.fragment.MainActivity;
import com.selbeto.downloadkeek.free.PopupPlus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.DeviceDownloadManager;

/**
 * The Downloads, Files, Settings, About and PopupPlus screens as a user drives them, on downloads
 * made through the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ScreensTest {

    /**
     * An audio link and an Instagram post; once downloaded they are named my_song.MP3 and
     * sunset_at_the_beach_by_beachlover.MP4, the second name coming from the post rather than from
     * the word "beach".
     */
    private static final String TWO_FILES = "My song http://music.example.com/a/song.mp3 beach https://www.instagram.com/p/insV1/";

    @Before
    public void setUp() {
        Device.prepare();
    }

    // ------------------------------------------------------------------------------- Downloads

    @Test
    public void downloadsWithNothingToShowAndItsHeaderButtons() {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("Unavailable downloads", Device.header(activity));

        // The header buttons keep the ids they have on New download, but here they switch screens:
        // paste opens New download and check opens Files.
        Device.press(activity, 0, R.id.btn_paste, false);
        assertEquals("New download", Device.title(activity));
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_add).isChecked());

        // Downloads is opened again, so the check button below belongs to the Downloads header and
        // not to New download's.
        Device.open(activity, R.id.nav_downloads);
        Device.press(activity, 0, R.id.btn_check, false);
        assertEquals("Files", Device.title(activity));
    }

    @Test
    public void downloadsFollowsTheAppsDownloadsAndStopsRestartsAndDeletes() {
        // hold is set before sharing, so neither download can finish before Downloads is opened.
        DeviceDownloadManager.hold = true;
        MainActivity activity = Device.share(TWO_FILES);
        Device.press(activity, 1, R.id.btn_download_item, true);
        Device.press(activity, 2, R.id.btn_download_item, true);
        Device.open(activity, R.id.nav_downloads);
        // One change while both wait on the device lists both.
        activity.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        Device.settle();
        assertEquals(2, Device.rows(activity).size());
        // slow with hold lifted lets the downloads start without finishing, so the first row shows
        // that it is downloading; hold then stops them again.
        DeviceDownloadManager.slow = true;
        DeviceDownloadManager.hold = false;
        Device.settle();
        assertEquals("Downloading link", Device.rows(activity).get(0).getState());
        DeviceDownloadManager.hold = true;
        Device.settle();

        // Rows come in the order the device lists the downloads.
        int song = Device.rows(activity).get(0).getName().equals("my_song.MP3") ? 1 : 2;
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        Device.press(activity, song, R.id.btn_stop_item, true);
        // Stopping one row removes its entry from DownloadManager, leaving one; the header's stop
        // button removes the other.
        assertEquals(1, manager.query(new DownloadManager.Query()).getCount());
        Device.press(activity, 0, R.id.btn_stop, true);
        assertEquals(0, manager.query(new DownloadManager.Query()).getCount());

        // Deleting the stopped picture row leaves just the song's row, which is then downloaded
        // again to the end.
        Device.press(activity, 3 - song, R.id.btn_del_item, true);
        assertEquals(1, Device.rows(activity).size());

        DeviceDownloadManager.slow = false;
        DeviceDownloadManager.hold = false;
        Device.press(activity, 1, R.id.btn_download_item, true);
        assertEquals("Download complete", Device.rows(activity).get(0).getState());
        // The restarted song is written in full, 5000 bytes, under its old name in Music.
        assertEquals(5000, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "my_song.MP3").length());
    }

    // ----------------------------------------------------------------------------------- Files

    private static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * Reads the name shown by the item bound at an adapter position;
     * findViewHolderForAdapterPosition returns a holder only for items that are laid out.
     */
    private static String gridName(MainActivity activity, int position) {
        RecyclerView grid = grid(activity);
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_name_item)).getText().toString();
    }

    @Test
    public void filesListsFinishedDownloadsToOpenShareAndDelete() {
        MainActivity activity = Device.share(TWO_FILES);
        // Both files are downloaded through New download before Files is opened.
        Device.press(activity, 0, R.id.btn_download, false);
        Device.open(activity, R.id.nav_file);
        assertEquals(2, grid(activity).getAdapter().getItemCount());

        // Reopened after another screen, Files shows its list from memory without "no files".
        Device.open(activity, R.id.nav_setting);
        Device.open(activity, R.id.nav_file);
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_not_fils).getVisibility());
        // The order of these two isn't fixed by the test, so the song's position is found by its
        // name and the picture sits at the other position.
        int at = gridName(activity, 0).equals("my_song.MP3") ? 0 : 1;
        assertEquals("sunset_at_the_beach_by_beachlover.MP4", gridName(activity, 1 - at));
        View song = grid(activity).findViewHolderForAdapterPosition(at).itemView;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "my_song.MP3");

        // The intent the open button is expected to start: the file's Uri with the audio/mpeg
        // type.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg");
        song.findViewById(R.id.btn_open_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Until an app is installed for the view intent, opening only shows a message.
        assertEquals("No app to open this file", Device.message(activity));
        Device.installAppFor(view);
        song.findViewById(R.id.btn_open_item).performClick();
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(view.filterEquals(shadowOf(activity).getNextStartedActivity()));

        Device.installAppFor(new Intent(Intent.ACTION_SEND).setType("audio/mpeg"));
        song.findViewById(R.id.btn_share_item).performClick();
        // Sharing goes through a chooser; the wrapped ACTION_SEND intent carries the file's Uri as
        // EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(file), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting takes a long press and removes the file, the grid item, the DownloadManager
        // entry and the database record of the link.
        song.findViewById(R.id.btn_del_item).performLongClick();
        Device.settle();
        assertFalse(file.exists());
        assertEquals(1, grid(activity).getAdapter().getItemCount());
        assertEquals(1, activity.getSystemService(DownloadManager.class).query(new DownloadManager.Query()).getCount());
        assertFalse(new DbAdapter(activity).open().existsFile("_url_show", "music.example.com/a/song.mp3"));
    }

    /**
     * The 470dp-tall screen is short enough that scrolling reaches the grid's end and loads the
     * next page.
     */
    @Test
    @Config(qualifiers = "h470dp")
    public void filesPagesByScrollAndRescans() {
        // Downloads the app made before, still known to the device.
        DownloadManager manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // Forty-five downloads marked with the description "Download Keek" exist before the app
        // starts, and the grid shows them 20 at a time.
        long[] ids = new long[45];
        for (int i = 0; i < 45; i++) {
            ids[i] = manager.enqueue(new DownloadManager.Request(Uri.parse("http://music.example.com/a/song.mp3"))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "song" + i + ".MP3")
                    .setDescription("Download Keek"));
        }
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN));
        // The newest download is another app's, without a description.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://music.example.com/a/song.mp3"))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "other.MP3"));
        Device.settle();
        Device.open(activity, R.id.nav_file);
        // The first page holds 20; the download without the description is never counted, so the
        // pages go 20, 40, then 45.
        assertEquals(20, grid(activity).getAdapter().getItemCount());

        // Scrolling by 100000 pixels moves past the end of whatever is loaded, which asks for the
        // next page.
        grid(activity).scrollBy(0, 100000);
        Device.settle();
        assertEquals(40, grid(activity).getAdapter().getItemCount());
        grid(activity).scrollBy(0, 100000);
        Device.settle();
        assertEquals(45, grid(activity).getAdapter().getItemCount());

        // Another app removes a download; the long press reads them all again, and a scroll
        // then reads one page.
        manager.remove(ids[0]);
        // A long press on the commands button reads the 44 remaining downloads afresh as a first
        // page of 20, and one scroll adds the next 20, giving 40.
        activity.findViewById(R.id.btn_commands).performLongClick();
        Device.settle();
        grid(activity).scrollBy(0, 100000);
        Device.settle();
        assertEquals(40, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void filesWithNothingSaysSoAndAddsADownloadThatFinishesMeanwhile() {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN));
        Device.open(activity, R.id.nav_file);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_not_fils).getVisibility());

        // Files is left while its list is empty; the song is then downloaded fully, while the
        // picture is queued with hold set so it has no file yet.
        Device.open(activity, R.id.nav_add);
        ((EditText) Device.rowView(activity, 0).findViewById(R.id.editText_links)).setText(TWO_FILES);
        Device.press(activity, 0, R.id.btn_check, false);
        Device.press(activity, 1, R.id.btn_download_item, true);
        // Queued behind others on the device, the second download has no file yet.
        DeviceDownloadManager.hold = true;
        Device.press(activity, 2, R.id.btn_download_item, true);
        Device.open(activity, R.id.nav_file);
        // Only the finished song is listed when Files opens again.
        assertEquals(1, grid(activity).getAdapter().getItemCount());

        DeviceDownloadManager.hold = false;
        // Lifting hold lets the picture finish while Files is showing; it is added at position 0
        // without the screen being reopened.
        Device.settle();
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals("sunset_at_the_beach_by_beachlover.MP4", gridName(activity, 0));
    }

    // -------------------------------------------------------------------------------- Settings

    @Test
    public void settingsFoldersByTypeOrOneForAll() {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN));
        Device.open(activity, R.id.nav_setting);
        // By default folders are chosen per type, so the audio folder row is shown and the single
        // general folder row is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_dir_audio).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lin_dir_general_1).getVisibility());

        // Choosing one folder for all swaps the rows and stores 0 under radio_dir; reading with a
        // default of 1 shows that a value was written.
        activity.findViewById(R.id.radio_dir_all).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.lin_dir_audio).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_dir_general_1).getVisibility());
        assertEquals(0, MainActivity.prefs.getInt("radio_dir", 1));

        // Back on per-type folders, the audio folder button opens a chooser whose first item
        // starts a new folder; the chooser is kept because the new-folder dialog becomes the
        // latest one.
        activity.findViewById(R.id.radio_dir_type).performClick();
        activity.findViewById(R.id.btn_dir_audio).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser.getListView()).performItemClick(0);
        findEditText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText("Podcasts");
        Device.dialogButton(DialogInterface.BUTTON_POSITIVE);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // Confirming both dialogs stores the full path of Music/Podcasts as dir_audio.
        File podcasts = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Podcasts");
        assertEquals(podcasts.getAbsolutePath(), MainActivity.prefs.getString("dir_audio", ""));

        EditText video = activity.findViewById(R.id.edt_dir_video);
        String saved = video.getText().toString();
        // A typed folder is checked when the field loses focus: a path that doesn't exist puts the
        // saved text back, while an existing one is stored as dir_video.
        video.setText("/no/such/folder");
        video.getOnFocusChangeListener().onFocusChange(video, false);
        assertEquals(saved, video.getText().toString());
        video.setText(podcasts.getAbsolutePath());
        video.getOnFocusChangeListener().onFocusChange(video, false);
        assertEquals(podcasts.getAbsolutePath(), MainActivity.prefs.getString("dir_video", ""));

        // Opened outside the storage, the chooser closes at the root, by its Back button or key.
        video.setText("/");
        video.getOnFocusChangeListener().onFocusChange(video, false);
        activity.findViewById(R.id.btn_dir_video).performClick();
        AlertDialog root = ShadowAlertDialog.getLatestAlertDialog();
        // The root chooser's neutral button closes it; a second chooser is then opened to check
        // that the Back key closes it too.
        root.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(root.isShowing());
        activity.findViewById(R.id.btn_dir_video).performClick();
        root = ShadowAlertDialog.getLatestAlertDialog();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(root.isShowing());

        // A new download of an audio link takes the dir_audio folder chosen above.
        Device.open(activity, R.id.nav_add);
        activity = Device.share("My song http://music.example.com/a/song.mp3");
        assertEquals(podcasts.getAbsolutePath(), Device.rows(activity).get(0).getDir());
    }

    /**
     * Depth-first search returning the first EditText at or under view, or null when there is
     * none; it reaches the new-folder dialog's name field.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsNotificationsFileSizePlusAndRestore() {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN));
        Device.open(activity, R.id.nav_setting);

        ((CheckBox) activity.findViewById(R.id.chk_visibility)).performClick();
        // The notifications box starts checked, so one click stores show_notification as false.
        assertFalse(MainActivity.prefs.getBoolean("show_notification", true));

        CheckBox size = activity.findViewById(R.id.chk_size);
        // Checking the file size box opens PopupPlus, while the box stays checked.
        size.performClick();
        assertTrue(size.isChecked());
        assertEquals(PopupPlus.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A short press on the defaults button only shows a hint and changes nothing; the long
        // press restores the defaults, both in prefs and on the checkbox.
        activity.findViewById(R.id.btn_defaults).performClick();
        assertEquals("Long press: restore the defaults", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.prefs.getBoolean("show_notification", true));
        activity.findViewById(R.id.btn_defaults).performLongClick();
        assertTrue(MainActivity.prefs.getBoolean("show_notification", true));
        assertTrue(((CheckBox) activity.findViewById(R.id.chk_visibility)).isChecked());
    }

    // ----------------------------------------------------------------------- About and PopupPlus

    @Test
    public void aboutMailTwitterAndTheDevelopersApps() {
        MainActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN));
        Device.open(activity, R.id.nav_info);

        // Before an email app is installed, the email line only shows a message; once one is
        // installed, the intent's text names the app.
        activity.findViewById(R.id.txt_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No app to send email", Device.message(activity));
        Device.installAppFor(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        activity.findViewById(R.id.txt_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("APP: Download Keek"));

        Device.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/sample_dev")));
        activity.findViewById(R.id.txt_twitter).performClick();
        assertEquals("http://twitter.com/sample_dev", shadowOf(activity).getNextStartedActivity().getDataString());

        // With only the web store page handled, the web link is started; once a market: handler
        // exists, that link is started instead.
        Device.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:SampleDevApps")));
        activity.findViewById(R.id.txt_dev_go).performClick();
        assertEquals("http://play.google.com/store/search?q=pub:SampleDevApps", shadowOf(activity).getNextStartedActivity().getDataString());
        Device.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleDevApps")));
        activity.findViewById(R.id.txt_dev_go).performClick();
        assertEquals("market://search?q=pub:SampleDevApps", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void popupPlusOpensThePlusStorePageOrCloses() {
        // A fresh PopupPlus is built for each button, since both buttons finish the activity.
        PopupPlus popup = Robolectric.buildActivity(PopupPlus.class).setup().get();
        popup.findViewById(R.id.btn_cancel_plus).performClick();
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(popup).getNextStartedActivity());

        // The plus button starts the store page for the plus app after an app for that market:
        // link is installed.
        Device.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selbeto.downloadkeekplus")));
        popup = Robolectric.buildActivity(PopupPlus.class).setup().get();
        popup.findViewById(R.id.btn_plus).performClick();
        assertEquals("market://details?id=com.selbeto.downloadkeekplus", shadowOf(popup).getNextStartedActivity().getDataString());
        assertTrue(popup.isFinishing());
    }
}
