/*
 * Bound service that exposes an AIDL interface through which another app can hand text to this
 * one. callVoid acts only on action DOWNLOAD_LINK with id 1. Empty text, or text without an http
 * or https address, gives a toast; anything else opens MainActivity as if the text had been shared
 * to it. callString always returns null and callVoid always returns true.
 */
package com.selbeto.downloadkeek.other;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.fragment.MainActivity;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsMatcher;
import com.selbeto.plugin.toolstext.IMyAidlInterface;
import com.google.firebase.crash.FirebaseCrash;

public class PluginService extends Service {
    private static final String TAG = "PLUGIN_SERVICE";

    private Context mContext;

    public PluginService() {
        // The service itself is the context used for toasts, string lookups and starting the
        // activity.
        mContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return flags;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mulBinder;
    }

    /**
     * Binder calls arrive on a binder thread rather than the main thread, which is why showMsg
     * posts its toast to the main looper.
     */
    private final IMyAidlInterface.Stub mulBinder = new IMyAidlInterface.Stub() {

        @Override
        public String callString(String actionName, int actionID, String text) throws RemoteException {
            return null;
        }

        @Override
        public boolean callVoid(String actionName, int actionID, String text) throws RemoteException {

            if (mContext == null)
                return true;

            // Other action names and ids do nothing but still return true.
            if (actionName.equals("DOWNLOAD_LINK")) {

                switch (actionID) {
                    case 1:
                        if (Utils.isEmpty(text)) {
                            showMsg(R.string.link_hint);
                        } else if (!UtilsMatcher.containsText(text, "https?://", false)) {
                            showMsg(R.string.failed_check_text);
                        } else {
                            showActivity(text);
                        }
                        break;
                }
            }

            return true;
        }
    };

    private void showMsg(final int id) {
        try {
            // Posting to the main looper lets the toast be shown from a binder thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.makeText(PluginService.this.mContext, PluginService.this.mContext.getString(id), Toast.LENGTH_SHORT);
                }
            });
        } catch (Exception e) {
            // Reporting is guarded too, so a failure inside it cannot escape to the binder caller.
            try {
                FirebaseCrash.logcat(Log.ERROR, TAG, "PluginService showMsg");
                FirebaseCrash.report(e);
            } catch (Exception ignored) {
            }
            e.printStackTrace();
        }
    }

    private void showActivity(final String text) {
        try {
            Intent i = new Intent(PluginService.this.mContext, MainActivity.class);
            // A service has no task of its own, so starting an activity from it needs NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_SEND with text/plain and EXTRA_TEXT gives the intent the same shape as a
            // plain-text share from another app.
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(i);

        } catch (Exception e) {
            try {
                FirebaseCrash.logcat(Log.ERROR, TAG, "PluginService showActivity");
                FirebaseCrash.report(e);
            } catch (Exception ignored) {
            }
            e.printStackTrace();
        }
    }

}
