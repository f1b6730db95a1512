/*
 * Tests the ways into the app that do not start on its own screens. Each test starts from
 * Device.prepare. Launch extras and push messages are judged by the activity intents they produce,
 * which Robolectric records instead of starting, and installAppFor decides which of those intents
 * has an app to answer it. The plug-in service is driven through its AIDL binder as another app
 * would drive it, and the intent it starts is then fed back into MainActivity.
 */
package com.selbeto.downloadkeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.selbeto.downloadkeek.fragment.MainActivity;
import com.selbeto.downloadkeek.other.MessagingService;
import com.selbeto.downloadkeek.other.PluginService;
import com.selbeto.plugin.toolstext.IMyAidlInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * What starts outside the app's screens: launch extras, push messages, the plug-in service, and
 * the ads and analytics along the jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    @Before
    public void setUp() {
        Device.prepare();
    }

    private static Intent started(Intent launch) {
        MainActivity activity = Device.launch(launch);
        // Only the first started intent is returned; any further ones stay in the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchExtrasOpenTheStoreYouTubeMailOrALinkOnce() {
        // Each call makes one intent resolvable. The market intent is registered only for
        // some.app, and the later other.app launch relies on that.
        Device.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=some.app")));
        Device.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/yt1")));
        Device.installAppFor(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        Device.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://bit.ly/yt1short")));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("app", "some.app").putExtra("tube", "yt1")).setup();
        // setup starts only the store intent for "app", not yet the video one. The "app" extra is
        // then removed from the activity's intent so it is not acted on again.
        assertEquals("market://details?id=some.app", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().getIntent().hasExtra("app"));
        // A further postCreate handles "tube", and a third starts nothing, so each extra opens its
        // target once.
        controller.postCreate(null);
        assertEquals("http://youtu.be/yt1", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        controller.postCreate(null);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Without the store app, the store's web page.
        Device.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=other.app")));
        // other.app has no market target installed, so the app turns to the http store page.
        assertEquals("http://play.google.com/store/apps/details?id=other.app",
                started(new Intent(Intent.ACTION_MAIN).putExtra("app", "other.app")).getDataString());
        assertEquals("message/rfc822", started(new Intent(Intent.ACTION_MAIN).putExtra("mail", "1")).getType());
        assertEquals("https://bit.ly/yt1short", started(new Intent(Intent.ACTION_MAIN).putExtra("goo", "https://bit.ly/yt1short")).getDataString());
    }

    private static RemoteMessage message(boolean withNotification, String key, String value) {
        Bundle bundle = new Bundle();
        if (withNotification) {
            // The gcm.n keys give the RemoteMessage a notification part with a title and body.
            // Without them the message carries data only.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "New version");
            bundle.putString("gcm.n.body", "Have a look");
        }
        bundle.putString(key, value);
        return new RemoteMessage(bundle);
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensMainActivityWithItsExtras() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(message(false, "tube", "yt1"));
        // A data-only message posts no notification.
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(message(true, "tube", "yt1"));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New version", shadowOf(notification).getContentTitle().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("yt1", opens.getStringExtra("tube"));

        Device.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/yt1")));
        // Launching with the notification's own intent carries "tube" into MainActivity, which
        // opens the video link.
        assertEquals("http://youtu.be/yt1", started(opens).getDataString());

        // A later message with the same key opens the app with its own value.
        service.onMessageReceived(message(true, "tube", "yt2"));
        // The notification with id 0 is replaced rather than joined by a second one, and its
        // intent now holds yt2 instead of yt1.
        assertEquals("yt2", shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent().getStringExtra("tube"));
    }

    @Test
    public void thePluginServiceHandsALinkToTheNewDownloadScreen() throws Exception {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PluginService.class);
        IMyAidlInterface plugin = IMyAidlInterface.Stub.asInterface(
                Robolectric.buildService(PluginService.class, bind).create().get().onBind(bind));

        // callString gives null for DOWNLOAD_LINK; the work is done by callVoid.
        assertNull(plugin.callString("DOWNLOAD_LINK", 1, "text"));
        plugin.callVoid("DOWNLOAD_LINK", 1, "");
        // The toast is posted to the main looper, so it only shows after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paste or write the links here", ShadowToast.getTextOfLatestToast());
        plugin.callVoid("DOWNLOAD_LINK", 1, "no links here");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No links in the text", ShadowToast.getTextOfLatestToast());
        plugin.callVoid("DOWNLOAD_LINK", 2, "Song http://music.example.com/a/song.mp3");
        // With 2 as the second argument, the link is not handed on and no activity starts.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        plugin.callVoid("DOWNLOAD_LINK", 1, "Song http://music.example.com/a/song.mp3");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The ACTION_SEND intent that the service started is launched the way the system would
        // deliver it. It opens New download with the MP3 as the first row.
        MainActivity activity = Device.launch(share);
        assertEquals("New download", Device.title(activity));
        assertEquals("MP3", Device.rows(activity).get(0).getMime());
    }

    @Test
    public void adsAndAnalyticsGoAlongTheJobs() {
        ShadowLog.clear();
        MainActivity activity = Device.share("Gone http://music.example.com/a/nope.mp3");
        assertNotNull(activity.findViewById(R.id.adView));
        // Row 1 here is rows().get(0), since rowView counts the header as 0. A long press on the
        // failed row's ignore button logs NW_IGNORE with the host and E_HTTP under F_A_GOOGLE, and
        // the row's error then reads 0.
        Device.press(activity, 1, R.id.btn_ignore_item, true);

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("F_A_GOOGLE")) {
            logged |= item.msg.contains("NW_IGNORE") && item.msg.contains("music.example.com[E_HTTP]");
        }
        assertTrue(logged);
        assertEquals(0, Device.rows(activity).get(0).getError());
    }
}
