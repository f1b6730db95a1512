/*
 * Builds the about screen and wires three text views to actions: writing an email, opening a
 * social profile link, and searching the publisher's apps in the store. After a successful open,
 * the last two log an analytics event. The analytics helper is created once per view creation; if
 * that fails the field stays null, and the empty catch blocks in the listeners absorb the
 * resulting errors. setLink runs after all three views are looked up, because it calls methods on
 * each of them.
 */
package com.selbeto.downloadkeek.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.free.FirebaseAnalyticsGoogle;
import com.selbeto.downloadkeek.utils.UtilsIntent;
import com.google.firebase.crash.FirebaseCrash;

public class FrgntAbout extends Fragment {

    private static final String TAG = "ABOUT";

    private FirebaseAnalyticsGoogle mFirebaseAnalytics;
    private TextView txt_email;
    private TextView txt_twitter;
    private TextView txt_dev_go;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View vRoot = inflater.inflate(R.layout.main_about, container, false);

        try {
            mFirebaseAnalytics = new FirebaseAnalyticsGoogle(getActivity());
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "Setup Firebase Analytics");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }

        txt_email = (TextView) vRoot.findViewById(R.id.txt_email);
        txt_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of sendEmail is ignored, so no event is logged for the email action.
                UtilsIntent.sendEmail(getActivity(), true);
            }
        });

        txt_twitter = (TextView) vRoot.findViewById(R.id.txt_twitter);
        txt_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged only when openLink reports that it opened the link.
                if (UtilsIntent.openLink(getActivity(), "http://twitter.com/sample_dev", true)) {
                    try {
                        mFirebaseAnalytics.logSC("GOTO", "TWITTER");
                    } catch (Exception ex) {
                    }
                }
            }
        });

        txt_dev_go = (TextView) vRoot.findViewById(R.id.txt_dev_go);
        txt_dev_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sMarket = "market://search?q=pub:SampleDevApps";
                String sUrl = "http://play.google.com/store/search?q=pub:SampleDevApps";
                // Both a store-app URI and a web URL are passed, and the event is logged only on a
                // true result.
                if (UtilsIntent.openMarket(getActivity(), sMarket, sUrl, true)) {
                    try {
                        mFirebaseAnalytics.logSC("GOTO", "MY_APP");
                    } catch (Exception ex) {
                    }
                }
            }
        });

        setLink();
        return vRoot;
    }

    /**
     * LinkMovementMethod lets link spans in each text respond to taps. getInstance returns one
     * shared instance, which is reused for all three views.
     */
    private void setLink() {
        try {
            MovementMethod mMoveMetd = LinkMovementMethod.getInstance();
            txt_email.setMovementMethod(mMoveMetd);
            txt_twitter.setMovementMethod(mMoveMetd);
            txt_dev_go.setMovementMethod(mMoveMetd);
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "Movement Method");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }
    }
}
