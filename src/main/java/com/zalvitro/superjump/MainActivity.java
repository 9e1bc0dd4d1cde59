/*
 * Runs a Cordova web app in a full-screen activity and wraps it in ad, promo and rating logic.
 * onCreate restores the ad switches from the "appconfig" preferences, loads an AdMob banner and
 * interstitial, starts Unity Ads and fetches two JSON configs on background threads. Five seconds
 * later it either shows a splash interstitial or hides the splash and may ask for a rating. Script
 * calls reach showFullAds through the static instance, and a return from background, flagged by
 * onTrimMemory and caught by the lifecycle callback, calls showQiehuanAds; both roll for the promo
 * dialog first. Choosing "Rate Us" persists "rated", which stops later interstitials.
 */
package com.zalvitro.superjump;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.uuch.adlibrary.AdManager;
import com.uuch.adlibrary.bean.AdInfo;
import com.uuch.adlibrary.utils.DisplayUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

	/**
	 * Read in onCreate to lock the orientation and again when promo image names are built, where
	 * it picks the "heng" or "shu" suffix.
	 */
	public static boolean landscape = true;
	public static boolean isipad = false;
	/**
	 * showFullAds shows an interstitial only when adscnt is a multiple of this; with 3, counted
	 * calls 3, 6 and 9 qualify, with 1 every call does, and 0 would make the modulo throw
	 * ArithmeticException.
	 */
	public static int EVERY_X_TIME_SHOW_AD = 1;
	/**
	 * Base URL of the config server, ending in "/"; the ad switches, the promo list and the promo
	 * images are fetched from it.
	 */
	public static String SERVER_URL = "http://203.0.113.10/";
	/**
	 * Set in onCreate so MyPlugin can reach showFullAds from a Cordova call; null before then.
	 */
	public static MainActivity instance = null;
	
	/**
	 * Counts only showFullAds calls that lose the promo roll; it lives in the instance, so each
	 * new activity starts again at zero.
	 */
	private int adscnt = 0;
	/**
	 * Set by onTrimMemory and cleared on the next resume, so only a real return from background
	 * triggers the foreground ad, not every resume.
	 */
	private boolean isBackGround = false;
	AdManager adManager;
	
	/* google start */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private com.google.android.gms.ads.AdView mAdView;
    private boolean googlebannerok = false;
    /* google end */
    
    private boolean show_full_ads = false;
    /**
     * Enables the rate-to-remove-ads prompt after a splash AdMob or Unity ad closes; cached as
     * "showrate".
     */
    private boolean show_rate_no_ads = false;
    /**
     * When true, each return from background calls showQiehuanAds; cached as "showqiehuan".
     */
    private boolean show_qiehuan = false;
    /**
     * Enables the promo dialog and the back-press detour; the promo config thread can raise it at
     * runtime.
     */
    private boolean show_tuiguang = false;
    /**
     * Promo odds: judgeShowTuiguang passes when rand.nextInt of this is 0, so the default 8 gives
     * 1 in 8; the config replaces it only with a positive value, which nextInt requires.
     */
    private int tuiguanggailv = 8;
    /**
     * True while a promo opened by a back press is up, so that closing it completes the press.
     */
    private boolean backpressflag = false;
    /**
     * True from showTuiGuang until the promo's close button clears it; onBackPressed reads it to
     * know whether the dialog is up.
     */
    private boolean tuiadshowflag = false;
    /**
     * Built by the promo config thread; while null or empty, judgeShowTuiguang returns false.
     */
    private List<AdInfo> advList = null;
    
    /* fb start */
    private InterstitialAd fbInterstitialAd;
    private AdView fbAdView;
    /* fb end */
    
    private Random rand = new Random();
    private SharedPreferences mSharedPreferences;
    
    /**
     * The same listener is passed to setListener and to initialize.
     */
    final UnityAdsListener unityAdsListener = new UnityAdsListener();
    
    /* splash view */
    private LinearLayout splashView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        new FlurryAgent.Builder()
        .withLogEnabled(true)
        .withCaptureUncaughtExceptions(true)
        .build(this, getString(R.string.flurry_id));
        
        // These callbacks see every activity in the app, not just this one.
        getApplication().registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks(){
			@Override
			public void onActivityCreated(Activity activity,Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity activity) {}

			@Override
			public void onActivityResumed(Activity activity) {
				if (isBackGround) {
					isBackGround = false;
					Log.i("bo","APP回到了前台");
					if(show_qiehuan){
						showQiehuanAds();
					}
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {}

			@Override
			public void onActivityStopped(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity,Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity activity) {}
        });

        // The cached switches let ads run straight away on launch, before the server config
        // arrives; here they can only be raised to true.
        mSharedPreferences = getSharedPreferences( "appconfig", MODE_PRIVATE);
        
        if (mSharedPreferences.getBoolean("showfull", false)) {
			show_full_ads = true;
		}
        if (mSharedPreferences.getBoolean("showrate", false)) {
			show_rate_no_ads = true;
		}
        if (mSharedPreferences.getBoolean("showqiehuan", false)) {
			show_qiehuan = true;
		}
        if (mSharedPreferences.getBoolean("showtuiguang", false)) {
			show_tuiguang = true;
		}
        
		// Window features must be requested before setContentView below; requestWindowFeature
		// throws once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		if (landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.my_layout);
		
		// init must follow setContentView, because makeWebView finds the Cordova web view inside
		// my_layout.
		super.init();
		Bundle extras = getIntent().getExtras();
		// A launch intent asking to start in the background moves the task back before the page
		// loads.
		if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
			moveTaskToBack(true);
		}
		loadUrl(launchUrl);
		
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);

		// Either large or xlarge marks the device as a tablet.
		boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		isipad = (xlarge || large);
		
		splashView = (LinearLayout)findViewById(R.id.splashView);
		mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
    			Log.i("admob", "ok");
    			googlebannerok = true;
    			// The banner is switched to WRAP_CONTENT only after an ad has loaded.
    			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mAdView.getLayoutParams();
    			rlp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    			mAdView.setLayoutParams(rlp);
    			
    			// fb banner load failed case
    			if(fbAdView != null)
    				fbAdView.destroy();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
    			Log.i("admob","fail");
    			// A failed banner load is retried at once with a fresh request, so loading repeats
    			// until one succeeds.
    			AdRequest adRequest = new AdRequest.Builder()
              .build();
    			mAdView.loadAd(adRequest);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }
        });

        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.full_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // The listener decides what happens after each interstitial: it hides the splash, may
        // prompt for a rating and loads the next ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("admobfull","ok");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("admobfull","error:"+errorCode);
            	mInterstitialAd.loadAd(new AdRequest.Builder()
                .build());
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            	// Any AdMob interstitial closing hides the splash, whether it was the splash ad or
            	// one from showFullAds or showQiehuanAds.
            	splashView.setVisibility(View.INVISIBLE);
            	
    			if(show_rate_no_ads && !mSharedPreferences.getBoolean("rated", false))
				{
					// "pop" is shared with showNormalRateDialog and the Unity finish handler and
					// grows on every close here; at 2 it becomes 3 and the dialog shows, at 3 it
					// becomes 4 and nothing shows.
					int popcnt = mSharedPreferences.getInt("pop", 0);
					popcnt++;
					mSharedPreferences.edit().putInt("pop", popcnt).commit();

					if (popcnt <= 3) {
						AlertDialog.Builder normalDialog = new AlertDialog.Builder(MainActivity.this);
						normalDialog.setTitle("");
						normalDialog.setMessage("Give us 5 ★★★★★ review to remove the fullscreen ads?");
						normalDialog.setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								rateUs();
							}
						});
						normalDialog.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						normalDialog.show();
					}
				}
    			
            	// An interstitial object shows once, so the next one is loaded here for a later
            	// showFullAds.
            	mInterstitialAd.loadAd(new AdRequest.Builder()
                .build());
            }
        });
        
        UnityAds.setListener(unityAdsListener);
        UnityAds.setDebugMode(true);
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", unityAdsListener);// game id
        
        // Networking must stay off the main thread. Any exception, a missing key included, ends
        // the thread in the catch and skips every later key, leaving the cached switches as they
        // were.
        Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String fullString = "";
					URL url = new URL(SERVER_URL + getPackageName()+ ".json");

					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
					String line = "";

					// readLine drops line breaks, so the lines are joined directly before parsing.
					while ((line = reader.readLine()) != null) {
						fullString += line;
					}
					reader.close();
					
					JSONObject jObject = new JSONObject(fullString);
					if (jObject.has("quanping")) {
						Log.i("json", ""+ jObject.getInt("quanping"));
					}

					if (jObject.getInt("quanping") == 1) { // google控制开关
						show_full_ads = true;
					}
					
					// Only a true value is persisted; a server 0 leaves an earlier cached true in
					// place.
					if (show_full_ads) {
						mSharedPreferences.edit().putBoolean("showfull", true).commit();
					}
					
					if(jObject.getInt("quguangen") == 1) {
						// 按服务器给出的 min/max 概率决定是否显示评分去广告提示
						int max = jObject.getInt("max");
						// With max 10 and min 3, nextInt(10) gives 0 to 9 and 0 to 2 pass, a 3 in
						// 10 chance per launch; a max of 0 or less skips the roll, since nextInt
						// needs a positive bound.
						if(max > 0 && rand.nextInt(max) < jObject.getInt("min")) {
							show_rate_no_ads = true;
						}
					}
					
					if (show_rate_no_ads) {
						mSharedPreferences.edit().putBoolean("showrate", true).commit();
					}
					
					if(jObject.getInt("qiehuan") == 1) {
						show_qiehuan = true;
					}
					
					if (show_qiehuan) {
						mSharedPreferences.edit().putBoolean("showqiehuan", true).commit();
					}

				} catch (Exception e) {
				}
			}
		});

        thread.start();
        
        Handler handler = new Handler();
		// Runs on the UI thread five seconds after onCreate with whatever switches the config
		// thread has set by then: rated users skip ads, otherwise AdMob, Facebook then Unity is
		// tried, and if none is ready the splash hides and the launch rating check runs.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(mSharedPreferences.getBoolean("rated", false))
				{
					splashView.setVisibility(View.INVISIBLE);
				} else if (mInterstitialAd.isLoaded() && show_full_ads) {
					mInterstitialAd.show();
					FlurryAgent.logEvent("ads_splash");
				} else if(fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && show_full_ads) {
					fbInterstitialAd.show();
					FlurryAgent.logEvent("fbads_splash");
				} else if(UnityAds.isReady() && show_full_ads) {
		            UnityAds.show(MainActivity.this);
		            FlurryAgent.logEvent("unityads_splash");
				} else {
					splashView.setVisibility(View.INVISIBLE);
					showNormalRateDialog();
				}
			}
		}, 5000);
		
		// Fetches the promo config, which turns promos on, sets their odds and builds advList and
		// the AdManager; an exception at any step skips the steps after it.
		Thread threadtui = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String fullString = "";
					URL url = new URL(SERVER_URL + "androidtuiguang.json");

					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
					String line = "";

					while ((line = reader.readLine()) != null) {
						fullString += line;
					}
					reader.close();
					
					JSONObject jObject = new JSONObject(fullString);
					if (jObject.getInt("xianshituiguang") == 1) {
						show_tuiguang = true;
					}
					
					if(show_tuiguang)
					{
						int gailv = jObject.getInt("tuiguanggailv");
						if (gailv > 0) {
							tuiguanggailv = gailv;
						}
						JSONArray applist = jObject.getJSONArray("applist");
						if (applist != null) {
							advList = new ArrayList<AdInfo>();
							for (int m = 0; m < applist.length(); m++) {
								// Entries equal to this app's package are skipped, so the app
								// never promotes itself.
								if(!applist.getString(m).equals(getPackageName()))
								{
									AdInfo adInfo = new AdInfo();
									adInfo.setAdId(applist.getString(m));
									Log.i("[Screen]", DisplayUtil.screenWidthDip+" - "+DisplayUtil.screenHightDip+" - "+ (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
									// Image name is base, encoded package, "_", the orientation
									// suffix and ".png"; for package a.b in landscape this gives
									// <base>a.b_heng.png.
									adInfo.setActivityImg(SERVER_URL + Uri.encode(applist.getString(m)) +"_"+ (landscape ? "heng" : "shu") +".png");
									advList.add(adInfo);
								}
							}
							
							// showTuiGuang does nothing until this assignment has happened.
							adManager = new AdManager(MainActivity.this, advList);
							adManager.setOnImageClickListener(new AdManager.OnImageClickListener() {
								@Override
								public void onImageClick(View view, AdInfo advInfo) {
									final String pkgname = advInfo.getAdId();
									FlurryAgent.logEvent("tuiguang_"+pkgname);
									Log.i("[Log]", pkgname);
									// Opens the store entry for the clicked package, and the Play
									// web page when no app handles market links.
									final Uri uri = Uri.parse("market://details?id=" + Uri.encode(pkgname));
									final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
									goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_DOCUMENT|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									try {
										startActivity(goToMarket);
									} catch (ActivityNotFoundException e) {// 没有找到
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + Uri.encode(pkgname))));	
									}
								}
							}).setOnCloseClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Log.i("[Log]", "close");
									FlurryAgent.logEvent("tuiguang_close");
									// When a back press opened the promo, closing it finishes that
									// press through the base class, so this class's onBackPressed
									// does not reopen the promo.
									if(backpressflag)
									{
										backpressflag = false;
										MainActivity.super.onBackPressed();
									}
									tuiadshowflag = false;
								}
							}).setPadding(50).setSpeed(5).setBounciness(10);
						}
					}
				} catch (Exception e) {
				}
			}
		});
        threadtui.start();
    }
    
    public void showTuiGuang()
    {
    	try {
			// Without an AdManager nothing shows and tuiadshowflag stays false, which
			// onBackPressed relies on.
			if(adManager != null)
			{
				adManager.showAdDialog(-11);
				tuiadshowflag = true;
				FlurryAgent.logEvent("tuiguang");
			}
		} catch (Exception e) {}
    }
    
    /**
     * Called from MyPlugin on the UI thread. The promo roll runs first; only when it fails is the
     * call counted, and then the first ready network among AdMob, Facebook and Unity shows,
     * provided the user has not rated, ads are on and the count is a multiple of
     * EVERY_X_TIME_SHOW_AD.
     */
    public void showFullAds()
    {
		if(judgeShowTuiguang()) { // 先判断推广，再判断全屏
			showTuiGuang();
		}
		else
		{
			adscnt++;
			if(!mSharedPreferences.getBoolean("rated", false) && mInterstitialAd.isLoaded() && show_full_ads && adscnt % EVERY_X_TIME_SHOW_AD == 0) {
				mInterstitialAd.show();
				FlurryAgent.logEvent("ads_play");
			} else if (!mSharedPreferences.getBoolean("rated", false) && fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && show_full_ads && adscnt % EVERY_X_TIME_SHOW_AD == 0) {
				fbInterstitialAd.show();
				FlurryAgent.logEvent("fbads_play");
			} else if(!mSharedPreferences.getBoolean("rated", false) && UnityAds.isReady() && show_full_ads && adscnt % EVERY_X_TIME_SHOW_AD == 0) {
	            UnityAds.show(MainActivity.this);
	            FlurryAgent.logEvent("unityads_play");
			}
		}
    }
    
    public void testSth() {
    	Log.i("plugin", "call");
    }
    
    // 判断显示推广的概率
    private boolean judgeShowTuiguang() {
    	// With promos on and neither AdMob nor Unity ready, an unrated user always gets the promo
    	// and a rated user gets 1 in tuiguanggailv; once either is ready, everyone gets 1 in
    	// tuiguanggailv, 1 in 8 by default.
    	if(!show_tuiguang || !show_full_ads || advList == null || advList.size() <= 0)
    		return false;
    	
    	// 1) 如果网络不好或者原因 全屏没加载到，也显示推广
    	if(!mInterstitialAd.isLoaded() && !UnityAds.isReady())
    		return (!mSharedPreferences.getBoolean("rated", false) || rand.nextInt(tuiguanggailv) == 0);
    	
    	// 2) 全屏如果已经准备好了, 则只看推广的概率
    	return (rand.nextInt(tuiguanggailv) == 0);
	}
    
    /**
     * Same order as showFullAds but with no adscnt gate, so any return from background can show an
     * interstitial.
     */
    private void showQiehuanAds() {
		if(judgeShowTuiguang()) { // 先判断推广，再判断全屏
			showTuiGuang();
		}
		else
		{
			if(!mSharedPreferences.getBoolean("rated", false) && mInterstitialAd.isLoaded() && show_full_ads) {
				mInterstitialAd.show();
				FlurryAgent.logEvent("ads_qiehuan");
			} else if (!mSharedPreferences.getBoolean("rated", false) && fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && show_full_ads) {
				fbInterstitialAd.show();
				FlurryAgent.logEvent("fbads_qiehuan");
			} else if(!mSharedPreferences.getBoolean("rated", false) && UnityAds.isReady() && show_full_ads) {
	            UnityAds.show(MainActivity.this);
	            FlurryAgent.logEvent("unityads_qiehuan");
			}
		}
	}
    
    @Override
    protected CordovaWebView makeWebView() {
        // Reuses the SystemWebView declared in my_layout, so the page renders inside that layout
        // beside the banner and splash views.
        SystemWebView theWebView = (SystemWebView) findViewById(R.id.cordovaWebView);
        return new CordovaWebViewImpl(new SystemWebViewEngine(theWebView));
    }


    @Override
    protected void createViews() {
        // Replaces Cordova's default setup, which would make the web view the whole content view;
        // here my_layout stays and only the optional background colour and focus are applied.
        if (preferences.contains("BackgroundColor")) {
          int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
          // Background of activity:
          appView.getView().setBackgroundColor(backgroundColor);
        }

        appView.getView().requestFocusFromTouch();
    }
    
    /**
     * Its finish handler mirrors the AdMob close handler but loads nothing, since readiness is
     * polled later through UnityAds.isReady.
     */
    private class UnityAdsListener implements IUnityAdsListener{
			@Override
			public void onUnityAdsReady(String zoneId) {
				Log.i("UnityAd", "ok");
			}

			@Override
			public void onUnityAdsStart(String zoneId) {
			}

			@Override
			public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {
				Log.i("UnityAds","finish");
				splashView.setVisibility(View.INVISIBLE);
				if(show_rate_no_ads && !mSharedPreferences.getBoolean("rated", false))
				{
					// Same shared "pop" count as the AdMob close handler, so three prompts across
					// both stop further ones.
					int popcnt = mSharedPreferences.getInt("pop", 0);
					popcnt++;
					mSharedPreferences.edit().putInt("pop", popcnt).commit();

					if (popcnt <= 3) {
						AlertDialog.Builder normalDialog = new AlertDialog.Builder(MainActivity.this);
						normalDialog.setTitle("");
						normalDialog.setMessage("Give us 5 ★★★★★ review to remove the fullscreen ads?");
						normalDialog.setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								rateUs();
							}
						});
						normalDialog.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						normalDialog.show();
					}
				}
			}

			@Override
			public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
				Log.i("UnityAds",error+" "+message);
			}
    }
    
    /**
     * Sets "rated" after starting the store activity, whether or not the user goes on to review;
     * from then on interstitials and launch prompts stop.
     */
    private void rateUs() {
		final Uri uri = Uri.parse("market://details?id=" + getPackageName());
		final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_DOCUMENT|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {// 没有找到
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));	
		}
		mSharedPreferences.edit().putBoolean("rated", true).commit();
		FlurryAgent.logEvent("rate_clicked");
	}
	
	/**
	 * Called when the splash ends with no interstitial; does nothing once rated or after three
	 * prompts.
	 */
	private void showNormalRateDialog()
	{
		if(!mSharedPreferences.getBoolean("rated", false))
		{
			int popcnt = mSharedPreferences.getInt("pop", 0);
			popcnt++;
			
			if (popcnt <= 3) {
				// "pop" counts only the prompts shown, so "cnt" goes on advancing until three have
				// shown, and the 2nd, 4th and 8th launches can prompt.
				int launchcnt = mSharedPreferences.getInt("cnt", 0);
				launchcnt++;
				mSharedPreferences.edit().putInt("cnt", launchcnt).commit();
				if (launchcnt == 2 || launchcnt == 4 || launchcnt == 8) {
					// Unlike the ad-close handlers, "pop" is saved only when this dialog actually
					// shows.
					mSharedPreferences.edit().putInt("pop", popcnt).commit();
					AlertDialog.Builder normalDialog = new AlertDialog.Builder(MainActivity.this);
					normalDialog.setTitle("");
					normalDialog.setMessage("If you like the app, don't forget to rate us.");
					normalDialog.setPositiveButton("Rate Us",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							rateUs();
						}
					});
					normalDialog.setNegativeButton("No Thanks",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							
						}
					});
					normalDialog.show();
				}
			}
		}
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN comes when all of the app's UI leaves view, which separates a move
        // to background from a pause for a dialog.
        if(level == TRIM_MEMORY_UI_HIDDEN)  {  
            isBackGround = true;  
            Log.i("bo","APP遁入后台");
        }
	}

	@Override
	public void onBackPressed() {
		// With promos on, the first back press shows the promo instead of leaving; closing it
		// finishes the back press. A second press while it is up also leaves, and so does a press
		// when no promo can show.
		if(show_tuiguang)
		{
			if(!tuiadshowflag)
			{	
				backpressflag = true;
				showTuiGuang();
				// showTuiGuang leaves the flag false when no promo can show, so the press falls
				// through to a normal back.
				if(!tuiadshowflag)
				{
					backpressflag = false;
					super.onBackPressed();
				}
			}else{
				// A press while a promo opened by an ad call is up only closes that dialog.
				if(backpressflag)
					super.onBackPressed();
				else
					if(adManager != null)
						adManager.dismissAdDialog();
			}
		} else {
			super.onBackPressed();
		}
	}
	
}
