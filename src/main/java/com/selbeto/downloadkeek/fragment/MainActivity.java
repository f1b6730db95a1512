/*
 * Hosts the app's one screen, a toolbar and navigation drawer over a content frame that shows one
 * of five fragments at a time. onCreate wires the drawer, sets up the banner ad and analytics, the
 * image loader and the "setting" preferences, then opens the new-download screen for shared text
 * or falls back to the downloads screen. Toolbar menu picks and drawer picks both go through
 * selectFrame, which sets the title, checks the drawer item and swaps the fragment. onPostCreate
 * then acts on at most one launch extra: a store page, a video link, an email or a URL.
 */
package com.selbeto.downloadkeek.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.NavigationView.OnNavigationItemSelectedListener;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.free.FirebaseAnalyticsGoogle;
import com.selbeto.downloadkeek.free.GoogleAds;
import com.selbeto.downloadkeek.other.InitImageLoader;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsIntent;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crash.FirebaseCrash;

public class MainActivity extends AppCompatActivity implements OnNavigationItemSelectedListener
{
	private static final String TAG = "MAIN";
	/**
	 * Public and static, so any class can read the "setting" preferences without a Context; it is
	 * set in onCreate and nulled in onDestroy, so readers outside that span see null.
	 */
	public static SharedPreferences prefs;
	private FirebaseAnalyticsGoogle mFirebaseAnalytics;
	private DrawerLayout mDrawer;
	private Toolbar mToolbar;                              
	private NavigationView mNavigationView;
	/**
	 * Stays null if ad setup throws before the lookup, which is why the pause, resume and destroy
	 * hooks check it first.
	 */
	private AdView mAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		
		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Both description resource ids are 0; syncState makes the toolbar's drawer icon match the
		// drawer's current open or closed state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, 0, 0);
		mDrawer.addDrawerListener(toggle);
		toggle.syncState();
		
		mNavigationView = (NavigationView) findViewById(R.id.nav_view);
		mNavigationView.setNavigationItemSelectedListener(this);
		// Ads and analytics share one try, so if the GoogleAds constructor throws,
		// mFirebaseAnalytics is never created and stays null; each later logSC call has its own
		// try for that reason.
		try
		{
			GoogleAds mGoogleAds = new GoogleAds(this);
			mFirebaseAnalytics = new FirebaseAnalyticsGoogle(this);
			mGoogleAds.createBanner();
			
			mAdView = (AdView) findViewById(R.id.adView);
			if (mGoogleAds.mAdRequest != null)
				mAdView.loadAd(mGoogleAds.mAdRequest);
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "mGoogleAds - mFirebaseAnalytics");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		// Each setup step has its own try, so a failure in the image loader does not stop the
		// preferences from being set.
		try { InitImageLoader.init(this); }
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "InitImageLoader");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		try { prefs = getSharedPreferences("setting", MODE_PRIVATE); }
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "getSharedPreferences");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		// actionSend returns true only after it has already shown the new-download screen with
		// shared text; in every other case the downloads screen is the default.
		if (!actionSend()) selectFrame(R.id.nav_downloads, null);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer and leaves the activity only when the drawer is already
		// closed.
		if (mDrawer.isDrawerOpen(GravityCompat.START))
			mDrawer.closeDrawer(GravityCompat.START);
		else
			super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_bar, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// Maps the five toolbar menu ids onto the drawer ids so both routes reach the same
			// selectFrame case; other ids fall through to the super call.
			switch (item.getItemId())
			{
				case R.id.menu_downloads:
					selectFrame(R.id.nav_downloads, null);
					break;
				case R.id.menu_file :
					selectFrame(R.id.nav_file, null);
					break;
				case R.id.menu_add :
					selectFrame(R.id.nav_add, null);
					break;
				case R.id.menu_setting :
					selectFrame(R.id.nav_setting, null);
					break;
				case R.id.menu_info :
					selectFrame(R.id.nav_info, null);
					break;
			}
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "onOptionsItemSelected");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		try
		{
			// Same mapping as the toolbar menu; the drawer is closed after any pick, and returning
			// true marks the picked item as selected.
			switch (item.getItemId())
			{
				case R.id.nav_downloads:
					selectFrame(R.id.nav_downloads, null);
					break;
				case R.id.nav_file :
					selectFrame(R.id.nav_file, null);
					break;
				case R.id.nav_add :
					selectFrame(R.id.nav_add, null);
					break;
				case R.id.nav_setting :
					selectFrame(R.id.nav_setting, null);
					break;
				case R.id.nav_info :
					selectFrame(R.id.nav_info, null);
					break;
			}
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "onNavigationItemSelected");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public void onPause()
	{
		// The banner is paused, resumed and destroyed along with the activity; failures here are
		// ignored on purpose.
		super.onPause();
		try
		{
			if (mAdView != null)
				mAdView.pause();
		}
		catch (Exception e) { }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			if (mAdView != null)
				mAdView.resume();
		}
		catch (Exception e) { }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			if (mAdView != null)
				mAdView.destroy();
		}
		catch (Exception e) { }
		// Because prefs is static, clearing it here affects every reader until the next onCreate
		// sets it again.
		try { prefs = null; }
		catch (Exception e) { }
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		try
		{
			Intent intent = getIntent();
			// Only the first non-empty extra in the order app, tube, mail, goo is handled; an
			// intent carrying both "tube" and "goo" opens only the video link. The handled extra
			// is removed, so a later read of the same intent will not repeat it.
			if (intent != null)
			{
				String nameApp = intent.getStringExtra("app");
				if (!Utils.isEmpty(nameApp))
				{
					intent.removeExtra("app");
					
					// The market URI is tried first and the http store URL is passed along with
					// it; analytics is logged only when openMarket returns true, e.g. nameApp
					// "a.b" logs item "APP[a.b]".
					String sMarket = "market://details?id=" + nameApp;
					String sUrl = "http://play.google.com/store/apps/details?id=" + nameApp;
					if (UtilsIntent.openMarket(this, sMarket, sUrl, false))
					{
						try { mFirebaseAnalytics.logSC("GOTO", "APP[" + nameApp + "]"); }
						catch (Exception e) { }
					}
				}
				else
				{
					String idTube = intent.getStringExtra("tube");
					if (!Utils.isEmpty(idTube))
					{
						intent.removeExtra("tube");
						
						String sUrl = "http://youtu.be/" + idTube;
						if (UtilsIntent.openLink(this, sUrl, false))
						{
							try { mFirebaseAnalytics.logSC("GOTO", "TUBE[" + idTube + "]"); }
							catch (Exception e) { }
						}
					}
					else
					{
						String mail = intent.getStringExtra("mail");
						if (!Utils.isEmpty(mail))
						{
							intent.removeExtra("mail");
							
							// Only the presence of "mail" matters; its value is not passed on.
							UtilsIntent.sendEmail(this, false);
						}
						else
						{
							String linkShort = intent.getStringExtra("goo");
							if (!Utils.isEmpty(linkShort))
							{
								intent.removeExtra("goo");
								
								if (UtilsIntent.openLink(this, linkShort, false))
								{
									try { mFirebaseAnalytics.logSC("GOTO", "URL[" + linkShort + "]"); }
									catch (Exception e) { }
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "onPostCreate");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * sharedText is used only for the new-download case, where it is stored under "SHARED_TEXT";
	 * menu and drawer callers pass null, so that fragment then gets a null value under the key.
	 */
	private void selectFrame(int idFrame, String sharedText)
	{
		try
		{
			Fragment fragment = null;
			switch (idFrame)
			{
				case R.id.nav_downloads:
					mToolbar.setTitle(R.string.downloads);
					fragment = new FrgntDownloads();
					break;
				case R.id.nav_file :
					mToolbar.setTitle(R.string.files);
					fragment = new FrgntFiles();
					break;
				case R.id.nav_add :
					mToolbar.setTitle(R.string.new_download);
					fragment = new FrgntNew();
					Bundle bundle = new Bundle();
					bundle.putString("SHARED_TEXT", sharedText);
					fragment.setArguments(bundle);
					break;
				case R.id.nav_setting :
					mToolbar.setTitle(R.string.setting);
					fragment = new FrgntSettings();
					break;
				case R.id.nav_info :
					mToolbar.setTitle(R.string.about);
					fragment = new FrgntAbout();
					break;
			}
			// Keeps the drawer highlight in step when the change came from the toolbar menu or
			// from a share.
			mNavigationView.setCheckedItem(idFrame);
			// replace drops the current fragment, and no back-stack entry is added, so Back leaves
			// the activity instead of returning to the previous screen.
			getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "selectFrame");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles an ACTION_SEND of any text/ MIME type, and the text must be longer than 10
	 * characters: "abcdefghij" (10) is ignored and downloads is shown, while an 11-character text
	 * opens the new-download screen.
	 */
	private boolean actionSend()
	{
		boolean ret = false;
		try
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				String action = intent.getAction();
				if (!Utils.isEmpty(action))
				{
					String type = intent.getType();
					if (!Utils.isEmpty(type))
					{
						if (Intent.ACTION_SEND.equals(action) && type.startsWith("text/"))
						{
							String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
							if (!Utils.isEmpty(sharedText) && sharedText.length() > 10)
							{
								ret = true;
								selectFrame(R.id.nav_add, sharedText);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			FirebaseCrash.logcat(Log.ERROR, TAG, "actionSend");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return ret;
	}
}
