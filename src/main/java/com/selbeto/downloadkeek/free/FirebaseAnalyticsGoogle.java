/*
 * Sends select-content events to Firebase Analytics. The FirebaseAnalytics instance is static: the
 * first construction fetches it and every later instance reuses it. logSC sends a content type and
 * item id and echoes them to Utils.log. addAnalytics turns a link item's error code into a short
 * tag and logs it with the link's host through logSC.
 */
package com.selbeto.downloadkeek.free;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsError;
import com.selbeto.downloadkeek.utils.UtilsLink;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

public class FirebaseAnalyticsGoogle
{
	private static final String TAG = "F_A_GOOGLE";
	/**
	 * Shared by all instances; stays null if getInstance threw, and then logSC does nothing.
	 */
	private static FirebaseAnalytics mFirebaseAnalytics;
	
	public FirebaseAnalyticsGoogle(Context context)
	{
		try
		{
			if (mFirebaseAnalytics == null)
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "FirebaseAnalyticsGoogle");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}
	
	public void logSC(String ct, String id)
	{
		try
		{
			if (mFirebaseAnalytics != null)
			{
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ct);
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				
				Utils.log(TAG, "CONTENT_TYPE [- " + ct + " -] ITEM_ID[- " + id + " -]");
			}
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "logSC");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}
	
	public void addAnalytics(ItemLinks info, String key)
	{
		try
		{
			String sHost = UtilsLink.getHost(info.getLinkShow());
			String sError;
			// The item id is host plus tag: if getHost gives "example.com" and the error is
			// ERROR_MIME, the id is "example.com[E_MIME]". Any code not listed here maps to
			// "[OK]".
			switch (info.getError())
			{
				case UtilsError.ERROR_NAME:
					sError = "[E_NAME]";
					break;
				case UtilsError.ERROR_MIME:
					sError = "[E_MIME]";
					break;
				case UtilsError.ERROR_URL:
					sError = "[E_URL]";
					break;
				case UtilsError.ERROR_EXISTS_URL:
					sError = "[E_EXISTS_URL]";
					break;
				case UtilsError.ERROR_STOP_CHECK:
					sError = "[E_STOP_CHECK]";
					break;
				case UtilsError.ERROR_DEL_IN_KEEK:
					sError = "[E_DEL_KEEK]";
					break;
				case UtilsError.ERROR_NOT_MEDIA:
					sError = "[E_NOT_MEDIA]";
					break;
				case UtilsError.ERROR_FOLDER:
					sError = "[E_FOLDER]";
					break;
				case UtilsError.ERROR_EXISTS_FILE:
					sError = "[E_EXISTS_FILE]";
					break;
				case UtilsError.ERROR_OTHER_NEW_STATE:
					sError = "[E_OTHER_NS]";
					break;
				case UtilsError.ERROR_HTTP:
					sError = "[E_HTTP]";
					break;

				default:
					sError = "[OK]";
			}
			// The caller's key becomes the event's content type.
			logSC(key, sHost + sError);
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "addAnalytics");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}
}
