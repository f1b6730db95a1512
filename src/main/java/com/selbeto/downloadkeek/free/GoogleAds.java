/*
 * Builds one ad request at construction and reuses it for the banner and the interstitial.
 * createBanner only initializes the Mobile Ads SDK; the caller loads its own banner view with
 * mAdRequest. createInterstitial builds and loads a full-screen ad and reloads it after each
 * close, so showInterstitial has a loaded ad ready again. showInterstitial does nothing until
 * createInterstitial has run and a load has finished.
 */
package com.selbeto.downloadkeek.free;

import android.content.Context;
import android.util.Log;

import com.selbeto.downloadkeek.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crash.FirebaseCrash;

public class GoogleAds
{
	private static final String TAG = "GOOGLE_ADS";
	private Context mContext;
	/**
	 * Public because the activity reads it to load its banner view.
	 */
	public AdRequest mAdRequest;
	private InterstitialAd mInterstitialAd;
	
	public GoogleAds(Context ctx)
	{
		mContext = ctx;
		mAdRequest = new AdRequest.Builder().build();
	}
	
	public void createBanner()
	{
		MobileAds.initialize(mContext, mContext.getString(R.string.ad_unit_id_banner));
	}
	
	public void createInterstitial()
	{
		try
		{
			if (mContext != null)
			{
				mInterstitialAd = new InterstitialAd(mContext);
				mInterstitialAd.setAdUnitId(mContext.getString(R.string.ad_unit_id_full));
				mInterstitialAd.setAdListener(new AdListener()
				{
					// A shown interstitial is used up, so a fresh one is requested as soon as it
					// closes.
					@Override
					public void onAdClosed()
					{
						if (mAdRequest != null)
							mInterstitialAd.loadAd(mAdRequest);
					}
				});
				if (mAdRequest != null)
					mInterstitialAd.loadAd(mAdRequest);
			}
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "createInterstitial");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}

	public void showInterstitial()
	{
		try
		{
			// Calls made before createInterstitial see null, and calls made before the load
			// finishes fail isLoaded; both are skipped.
			if (mInterstitialAd != null && mInterstitialAd.isLoaded())
				mInterstitialAd.show();
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "showInterstitial");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}
}
