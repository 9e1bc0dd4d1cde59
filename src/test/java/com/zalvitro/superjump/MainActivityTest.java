/*
 * Drives MainActivity in Robolectric against a local HTTP server that answers each path with a
 * canned body and records every requested path, so tests control the remote config and promo list
 * and can see which images were fetched. Each test seeds switches in the "appconfig" preferences,
 * launches through launch(), advances the main looper with idle() past timed events such as the 5
 * s splash, and checks dialogs, started intents and the Flurry events the stub writes to the log.
 * Background fetches run in real time, so some tests poll with Thread.sleep until a preference or
 * field appears. Teardown destroys every launched activity and resets static settings.
 */
package com.zalvitro.superjump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Path of the remote config; tests put JSON here to drive the switches the app saves in prefs.
     */
    private static final String CONFIG = "/com.zalvitro.superjump.json";
    /**
     * Path of the promo list that launchWithPromos fills.
     */
    private static final String PROMOS = "/androidtuiguang.json";
    /**
     * Closing fragment of the promo JSON; the list holds this app's own package, which the promo
     * test expects to be left out.
     */
    private static final String PROMO_LIST = "\"applist\":[\"com.zalvitro.superjump\",\"com.example.one\",\"com.example.two\"]}";
    /**
     * Message of the stub interstitial's dialog, used to tell the ad apart from the prompts.
     */
    private static final String AD = "AdMob interstitial ad";
    private static final String RATE_TO_REMOVE_ADS = "Give us 5 ★★★★★ review to remove the fullscreen ads?";
    private static final String LAUNCH_RATE = "If you like the app, don't forget to rate us.";

    /**
     * Path to response body, filled before launch and read by the server's handler thread; a path
     * with no entry gets a 404.
     */
    private final Map<String, String> bodies = new HashMap<String, String>();
    /**
     * Copy-on-write because the server thread appends while the test thread checks size and
     * contents.
     */
    private final List<String> requested = new CopyOnWriteArrayList<String>();
    /**
     * Every controller is kept so teardown can destroy each activity, including extra launches in
     * one test.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<ActivityController<MainActivity>>();
    private HttpServer server;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Only the path is matched, so any query string is ignored.
                String path = exchange.getRequestURI().getPath();
                requested.add(path);
                String body = bodies.get(path);
                if (body == null) {
                    // A length of -1 sends headers with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] bytes = body.getBytes("UTF-8");
                    // The byte length, not the string length, since characters may take several
                    // bytes in UTF-8.
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                // Closing ends the exchange in both branches; without it the client would wait for
                // more.
                exchange.close();
            }
        });
        server.start();
        // Built from the port the system chose; the app's requests then arrive at paths such as
        // CONFIG.
        MainActivity.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Mode 0 is MODE_PRIVATE; Robolectric gives each test a fresh application, so these start
        // empty.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", 0);
    }

    @After
    public void stop() {
        // Destroying ends Cordova's 20 s page-load timeout, which would otherwise fire in a later test.
        for (ActivityController<MainActivity> controller : launched)
            controller.pause().stop().destroy();
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
        // A static field, so a test that set 2 would otherwise carry it into the next test.
        MainActivity.EVERY_X_TIME_SHOW_AD = 1;
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible.
        launched.add(Robolectric.buildActivity(MainActivity.class).setup());
        return launched.get(launched.size() - 1).get();
    }

    private MainActivity launchWithPromos(int odds) throws Exception {
        // For odds 1 the body is {"xianshituiguang":1,"tuiguanggailv":1,"applist":[...]}, with
        // PROMO_LIST closing the object.
        bodies.put(PROMOS, "{\"xianshituiguang\":1,\"tuiguanggailv\":" + odds + "," + PROMO_LIST);
        MainActivity activity = launch();
        // Polls up to 100 × 50 ms = 5 s for the background promo fetch to set adManager.
        for (int i = 0; i < 100 && activity.adManager == null; i++)
            Thread.sleep(50);
        Thread.sleep(100); // the promo handlers are set just after adManager
        return activity;
    }

    private void set(String key) {
        // commit writes synchronously, so the value is stored before the next launch reads it.
        prefs.edit().putBoolean(key, true).commit();
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the window and moves the clock; idle(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static CordovaWebView cordovaWebView(MainActivity activity) {
        return ((SystemWebView) activity.findViewById(R.id.cordovaWebView)).getCordovaWebView();
    }

    /** The page's cordova.exec(..., "MyPlugin", "dosth", [text]). */
    private static void play(MainActivity activity, String text) {
        // The text is put between quotes unescaped, so it must not contain a quote; "MyPlugin1" is
        // the callback id.
        cordovaWebView(activity).getPluginManager().exec("MyPlugin", "dosth", "MyPlugin1", "[\"" + text + "\"]");
        // Runs what the plugin posted to the main thread, such as showing an ad.
        idle(0);
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null both when no dialog was ever shown and when the latest one was dismissed.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static void click(int button) {
        // Needs a dialog to have been shown; otherwise getLatestAlertDialog gives null and this
        // throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    private static boolean logged(String event) {
        // The Flurry stub logs each event under this tag, so an event counts only on an exact
        // match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
            if (item.msg.equals(event))
                return true;
        return false;
    }

    private static String started(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    private static boolean splashUp(MainActivity activity) {
        return activity.findViewById(R.id.splashView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launchLoadsThePageUnderTheSplash() {
        MainActivity activity = launch();
        // The page is loaded at once, while the splash still covers it.
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) activity.findViewById(R.id.cordovaWebView)).getLastLoadedUrl());
        assertTrue(splashUp(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void remoteConfigSavesTheSwitches() throws Exception {
        // Every key set to 1; the poll below waits on showqiehuan and then checks the other two
        // switches.
        bodies.put(CONFIG, "{\"quanping\":1,\"quguangen\":1,\"min\":1,\"max\":1,\"qiehuan\":1}");
        launch();
        for (int i = 0; i < 100 && !prefs.getBoolean("showqiehuan", false); i++)
            Thread.sleep(50);
        assertTrue(prefs.getBoolean("showqiehuan", false));
        assertTrue(prefs.getBoolean("showfull", false));
        assertTrue(prefs.getBoolean("showrate", false));
    }

    @Test
    public void configWithAMissingKeyStopsThereAndKeepsEarlierSwitches() throws Exception {
        set("showrate");
        // Only quanping, so later switches stay unset while showrate, preset above, must survive.
        bodies.put(CONFIG, "{\"quanping\":1}");
        launch();
        for (int i = 0; i < 100 && !prefs.getBoolean("showfull", false); i++)
            Thread.sleep(50);
        // Extra time for any further saving, so the false check on showqiehuan is not passed just
        // by being early.
        Thread.sleep(200);
        assertTrue(prefs.getBoolean("showfull", false));
        assertTrue(prefs.getBoolean("showrate", false));
        assertFalse(prefs.getBoolean("showqiehuan", false));
    }

    @Test
    public void splashEndShowsTheReadyAdWhenFullAdsAreOn() {
        set("showfull");
        MainActivity activity = launch();
        // Runs past the 5 s splash; the ad shows while the splash stays up under it.
        idle(5000);
        assertEquals(AD, shownMessage());
        assertTrue(logged("ads_splash"));
        assertTrue(splashUp(activity));
    }

    @Test
    public void ratedUserGetsNoAdAtSplashEndOrFromTheGame() {
        set("showfull");
        set("rated");
        MainActivity activity = launch();
        idle(5000);
        // A rated user gets no ad, so the splash goes straight away.
        assertFalse(splashUp(activity));
        play(activity, "level end");
        assertNull(shownMessage());
    }

    @Test
    public void launchRatePromptShowsOnTheSecondLaunch() {
        launch();
        idle(5000);
        // The first launch brings no prompt; as in rateUsOpensTheStoreAndSavesRated, a stored cnt
        // of 1 brings it on the second.
        assertNull(shownMessage());
        MainActivity second = launch();
        idle(5000);
        assertEquals(LAUNCH_RATE, shownMessage());
        click(AlertDialog.BUTTON_NEGATIVE); // No Thanks only closes the prompt
        assertNull(shownMessage());
        assertNull(started(second));
        assertFalse(prefs.getBoolean("rated", false));
        // A third launch, still not rated, shows nothing.
        launch();
        idle(5000);
        assertNull(shownMessage());
    }

    @Test
    public void closedAdHidesTheSplashPromptsAndLoadsTheNextAd() {
        set("showfull");
        set("showrate");
        MainActivity activity = launch();
        idle(5000);
        // Dismissing the stub's ad dialog calls onAdClosed.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle(0);
        assertFalse(splashUp(activity));
        assertEquals(RATE_TO_REMOVE_ADS, shownMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        // The closed ad was replaced, so the next game call finds a loaded ad.
        play(activity, "level end");
        assertEquals(AD, shownMessage());
        assertTrue(logged("ads_play"));
    }

    @Test
    public void rateToRemoveAdsPromptStopsAfterThreePops() {
        set("showfull");
        set("showrate");
        // A stored pop of 3 means the prompt has had its three showings.
        prefs.edit().putInt("pop", 3).commit();
        launch();
        idle(5000);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle(0);
        assertNull(shownMessage());
    }

    @Test
    public void unityFinishHidesTheSplashAndPrompts() {
        set("showfull");
        set("showrate");
        MainActivity activity = launch();
        idle(5000); // AdMob's ad is up, so the game's call falls to Unity
        play(activity, "level end");
        // The stub's Unity dialog, not the AdMob one.
        assertEquals("Unity video ad", shownMessage());
        assertTrue(logged("unityads_play"));
        // The stub reports COMPLETED on dismiss, which must clear the splash like a closed AdMob
        // ad.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle(0);
        assertFalse(splashUp(activity));
        assertEquals(RATE_TO_REMOVE_ADS, shownMessage());
    }

    @Test
    public void rateUsOpensTheStoreAndSavesRated() {
        // With cnt 1 this launch shows the rate prompt after the splash.
        prefs.edit().putInt("cnt", 1).commit();
        MainActivity activity = launch();
        idle(5000);
        // The positive button is Rate.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.zalvitro.superjump", started(activity));
        assertTrue(prefs.getBoolean("rated", false));
        assertTrue(logged("rate_clicked"));
    }

    @Test
    public void rateUsFallsBackToTheWebStore() {
        String web = "http://play.google.com/store/apps/details?id=com.zalvitro.superjump";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL gets a handler, so the market intent has none to resolve to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // Makes startActivity throw for intents no activity resolves, forcing the app's fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        prefs.edit().putInt("cnt", 1).commit();
        MainActivity activity = launch();
        idle(5000);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(web, started(activity));
    }

    @Test
    public void promoListLeavesOutThisAppAndFetchesTheOthersImages() throws Exception {
        MainActivity activity = launchWithPromos(1);
        // Builds the promo dialog, whose images load on their own threads.
        activity.showTuiGuang();
        // Polls up to 5 s until four paths have been requested.
        for (int i = 0; i < 100 && requested.size() < 4; i++)
            Thread.sleep(50);
        assertTrue(requested.contains("/com.example.one_heng.png"));
        assertTrue(requested.contains("/com.example.two_heng.png"));
        assertFalse(requested.contains("/com.zalvitro.superjump_heng.png"));
    }

    @Test
    public void promoOddsOfZeroKeepTheDefault() throws Exception {
        MainActivity activity = launchWithPromos(0);
        // Read by reflection because the field is private; an odds of 0 must leave it at 8.
        Field odds = MainActivity.class.getDeclaredField("tuiguanggailv");
        odds.setAccessible(true);
        assertEquals(8, odds.getInt(activity));
    }

    @Test
    public void gameAdCallShowsTheAd() {
        set("showfull");
        MainActivity activity = launch();
        play(activity, "level end");
        assertEquals(AD, shownMessage());
        assertTrue(logged("ads_play"));
    }

    @Test
    public void pluginSkipsFiveCaretAndRejectsOtherActions() throws Exception {
        set("showfull");
        MainActivity activity = launch();
        // "5^" is skipped, so no ad shows even with full ads on.
        play(activity, "5^");
        assertNull(shownMessage());
        CordovaWebView webView = cordovaWebView(activity);
        // Any action other than dosth makes execute return false.
        assertFalse(webView.getPluginManager().getPlugin("MyPlugin")
                .execute("other", new JSONArray("[\"x\"]"), new CallbackContext("MyPlugin2", webView)));
    }

    @Test
    public void onlyEveryNthGameCallShowsAnAd() {
        // With every second call counted, the first game call shows nothing and the second the ad.
        MainActivity.EVERY_X_TIME_SHOW_AD = 2;
        set("showfull");
        MainActivity activity = launch();
        play(activity, "level end");
        assertNull(shownMessage());
        play(activity, "level end");
        assertEquals(AD, shownMessage());
    }

    @Test
    public void promoDialogTapOpensTheStoreAndCloseHidesIt() throws Exception {
        set("showfull");
        MainActivity activity = launchWithPromos(1);
        play(activity, "level end");
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        // The content frame holds the stub's layout: one image per listed app, then the Close
        // button last.
        ViewGroup content = (ViewGroup) ((ViewGroup) promo.findViewById(android.R.id.content)).getChildAt(0);
        // The first image is com.example.one because this app's own entry is left out.
        content.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.one", started(activity));
        assertTrue(logged("tuiguang_com.example.one"));
        // Close dismisses the dialog, and the dismiss listener calls the app's close callback.
        content.getChildAt(content.getChildCount() - 1).performClick();
        idle(0);
        assertFalse(promo.isShowing());
        assertTrue(logged("tuiguang_close"));
    }

    @Test
    public void backKeyShowsThePromoFirstOrFinishes() throws Exception {
        MainActivity plain = launch();
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
        set("showtuiguang"); // promos on, but their list fails to load
        MainActivity noList = launch();
        noList.onBackPressed();
        assertTrue(noList.isFinishing());
        MainActivity activity = launchWithPromos(1);
        activity.onBackPressed();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        assertFalse(activity.isFinishing());
        // Dismissing the promo must finish the activity that back held open.
        promo.dismiss();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnFromBackgroundShowsAnAdWithoutTheEveryNthRule() {
        MainActivity.EVERY_X_TIME_SHOW_AD = 2;
        set("showfull");
        set("showqiehuan");
        MainActivity activity = launch();
        // Tells the activity the UI went to the background, before cycling it back to the front.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // launched.get(0) is this test's only controller.
        launched.get(0).pause().stop().restart().start().resume();
        // The ad shows although EVERY_X_TIME_SHOW_AD is 2 and no game call came first.
        assertEquals(AD, shownMessage());
        assertTrue(logged("ads_qiehuan"));
    }

    @Test
    public void bannerWrapsItsAdAndIsRequestedAgainWhenItFails() throws Exception {
        MainActivity activity = launch();
        View banner = activity.findViewById(R.id.adView);
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, banner.getLayoutParams().height);
        // Height 0 first, so the check below can only pass if the failure handler restores
        // WRAP_CONTENT.
        banner.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0));
        // The stub keeps its listener in a private field, so it is reached by reflection.
        Field listener = banner.getClass().getDeclaredField("adListener");
        listener.setAccessible(true);
        ((AdListener) listener.get(banner)).onAdFailedToLoad(2);
        idle(0);
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, banner.getLayoutParams().height);
    }

    @Test
    public void configBackgroundColoursTheWebView() {
        MainActivity activity = launch();
        // The colour the app's config gives the web view.
        assertEquals(0xFF2E7D32, shadowOf((WebView) activity.findViewById(R.id.cordovaWebView)).getBackgroundColor());
    }
}
