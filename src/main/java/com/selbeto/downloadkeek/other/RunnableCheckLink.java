/*
 * Runnable that picks a link handler from the type of an ItemLinks and relays that handler's
 * result. run switches on mInfo.getType(), builds the matching Sync object with one of the nine
 * listener fields and calls execute. Each listener forwards the finished ItemLinks to the
 * runnable_link_Listener given to the constructor. If starting the handler throws, the error goes
 * to Firebase Crash and the caller gets the original ItemLinks back.
 */
package com.selbeto.downloadkeek.other;

import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.sync.SyncInstagram;
import com.selbeto.downloadkeek.sync.SyncKeek;
import com.selbeto.downloadkeek.sync.SyncOther;
import com.selbeto.downloadkeek.sync.SyncShort;
import com.selbeto.downloadkeek.sync.SyncSoundCloud;
import com.selbeto.downloadkeek.sync.SyncTumblr;
import com.selbeto.downloadkeek.sync.SyncTwitter;
import com.selbeto.downloadkeek.sync.SyncUTube;
import com.selbeto.downloadkeek.sync.SyncVine;
import com.selbeto.downloadkeek.utils.Utils;
import com.google.firebase.crash.FirebaseCrash;

public class RunnableCheckLink implements Runnable {

    private static final String TAG = "RUN_CHECK_LINK";

    /**
     * Link item to resolve: it is passed to the chosen Sync handler and returned unchanged on
     * failure.
     */
    private ItemLinks mInfo;

    /**
     * Receives the item from each Sync listener and from the failure branch in run.
     */
    private runnable_link_Listener mListener;

    public RunnableCheckLink(ItemLinks info, runnable_link_Listener call) {
        mInfo = info;
        mListener = call;
    }

    @Override
    public void run() {

        try {
            // Case labels must be compile-time constants, so these Utils values are fixed. Any
            // other type value, including unknown ones, falls to the default SyncOther handler.
            switch (mInfo.getType()) {
                case Utils.ID_LINK_KEEK:
                    SyncKeek syncKeek = new SyncKeek(mInfo, sync_keek_listener);
                    // execute does not return the result here; it arrives through the listener
                    // passed to the constructor.
                    syncKeek.execute();
                    break;
                case Utils.ID_LINK_SHORT:
                    SyncShort syncShort = new SyncShort(mInfo, sync_short_listener);
                    syncShort.execute();
                    break;
                case Utils.ID_LINK_UTUBE:
                    SyncUTube syncUTube = new SyncUTube(mInfo, sync_utube_listener);
                    syncUTube.execute();
                    break;
                case Utils.ID_LINK_VINE:
                    SyncVine syncVine = new SyncVine(mInfo, sync_vine_listener);
                    syncVine.execute();
                    break;
                case Utils.ID_LINK_INSTAGRAM:
                    SyncInstagram syncInstagram = new SyncInstagram(mInfo, sync_instagram_listener);
                    syncInstagram.execute();
                    break;
                case Utils.ID_LINK_TUMBLR:
                    SyncTumblr syncTumblr = new SyncTumblr(mInfo, sync_tumblr_listener);
                    syncTumblr.execute();
                    break;
                case Utils.ID_LINK_SOUNDCLOUD:
                    SyncSoundCloud syncSoundCloud = new SyncSoundCloud(mInfo, sync_soundcloud_listener);
                    syncSoundCloud.execute();
                    break;
                case Utils.ID_LINK_TWITTER:
                    SyncTwitter syncTwitter = new SyncTwitter(mInfo, sync_twitter_listener);
                    syncTwitter.execute();
                    break;
                default:
                    SyncOther syncOther = new SyncOther(mInfo, sync_other_listener);
                    syncOther.execute();
                    break;
            }

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "run");
            FirebaseCrash.report(e);
            e.printStackTrace();

            // return the unchanged container to the view
            try {
                // The inner catch keeps a failing listener from throwing out of run.
                this.mListener.onUpdate(mInfo);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * All nine listener fields forward info to mListener the same way; each is separate because
     * every Sync class declares its own listener type. Field initializers run at construction, so
     * all of them are ready before run is called.
     */
    private SyncOther.sync_other_Listener sync_other_listener = new SyncOther.sync_other_Listener() {
        @Override
        public void onComplete(ItemLinks info) {
            // return kontener z pobranymi plikami
            RunnableCheckLink.this.mListener.onUpdate(info);
        }
    };

    private SyncShort.sync_short_Listener sync_short_listener = new SyncShort.sync_short_Listener() {
        @Override
        public void onComplete(ItemLinks info) {
            // return kontener z pobranymi plikami
            RunnableCheckLink.this.mListener.onUpdate(info);
        }
    };

    private SyncKeek.sync_keek_Listener sync_keek_listener = new SyncKeek.sync_keek_Listener() {
        @Override
        public void onComplete(ItemLinks info) {
            // return kontener z pobranymi plikami
            RunnableCheckLink.this.mListener.onUpdate(info);
        }
    };

    private SyncUTube.sync_utube_Listener sync_utube_listener = new SyncUTube.sync_utube_Listener() {
        @Override
        public void onComplete(ItemLinks info) {
            // return kontener z pobranymi plikami
            RunnableCheckLink.this.mListener.onUpdate(info);
        }
    };

    private SyncVine.sync_vine_Listener sync_vine_listener = new SyncVine.sync_vine_Listener() {
        @Override
        public void onComplete(ItemLinks info) {
            // return kontener z pobranymi plikami
            RunnableCheckLink.this.mListener.onUpdate(info);
        }
    };

    private SyncInstagram.sync_instagram_Listener sync_instagram_listener = new SyncInstagram.sync_instagram_Listener() {
        @Override
        public void onComplete(ItemLinks info) {
            // return kontener z pobranymi plikami
            RunnableCheckLink.this.mListener.onUpdate(info);
        }
    };

    private SyncTumblr.sync_tumblr_Listener sync_tumblr_listener = new SyncTumblr.sync_tumblr_Listener() {
        @Override
        public void onComplete(ItemLinks info) {
            // return kontener z pobranymi plikami
            RunnableCheckLink.this.mListener.onUpdate(info);
        }
    };

    private SyncSoundCloud.sync_soundcloud_Listener sync_soundcloud_listener = new SyncSoundCloud.sync_soundcloud_Listener() {
        @Override
        public void onComplete(ItemLinks info) {
            // return kontener z pobranymi plikami
            RunnableCheckLink.this.mListener.onUpdate(info);
        }
    };

    private SyncTwitter.sync_twitter_Listener sync_twitter_listener = new SyncTwitter.sync_twitter_Listener() {
        @Override
        public void onComplete(ItemLinks info) {
            // return kontener z pobranymi plikami
            RunnableCheckLink.this.mListener.onUpdate(info);
        }
    };

    /**
     * Implemented by whoever creates the runnable. onUpdate gets either a handler's result or,
     * after a failure in run, the original item.
     */
    public interface runnable_link_Listener {
        void onUpdate(ItemLinks info);
    }
}
