/*
 * A small activity with two buttons: one closes it, the other opens the store page of a separate
 * package and then closes it. The analytics event "GOTO"/"PLUS" is logged only when the store page
 * opened. Analytics setup has its own try, so a failure there still leaves both buttons wired.
 */
package com.selbeto.downloadkeek.free;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.utils.UtilsIntent;
import com.google.firebase.crash.FirebaseCrash;

public class PopupPlus extends Activity
{
	private static final String TAG = "POPUP_PLUS";
	private FirebaseAnalyticsGoogle mFirebaseAnalytics;
	
	/**
	 * Inside the anonymous click listeners, this is the listener, so the activity is reached
	 * through this field.
	 */
	private Activity mActivity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.popup_plus);
			try { mFirebaseAnalytics = new FirebaseAnalyticsGoogle(mActivity); }
			catch (Exception e)
			{
				FirebaseCrash.logcat(Log.ERROR, TAG, "mFirebaseAnalytics");
				FirebaseCrash.report(e);
				e.printStackTrace();
			}
			findViewById(R.id.btn_cancel_plus).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
				}
			});
			findViewById(R.id.btn_plus).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					String sMarket = "market://details?id=com.selbeto.downloadkeekplus";
					String sUrl = "http://play.google.com/store/apps/details?id=com.selbeto.downloadkeekplus";
					// finish runs whether or not the store page opened, so the popup always closes
					// after a tap.
					if (UtilsIntent.openMarket(mActivity, sMarket, sUrl, true))
					{
						try { mFirebaseAnalytics.logSC("GOTO", "PLUS"); }
						catch (Exception e) { }
					}
					finish();
				}
			});
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "onCreate");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}
}
