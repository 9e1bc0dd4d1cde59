// Stand-in for Unity Ads: ready once initialized; show() puts up a plain dialog for the video ad
// and reports it completed when the dialog is dismissed.
package com.unity3d.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    private static final String PLACEMENT = "video";
    private static IUnityAdsListener adsListener;
    private static boolean ready = false;

    public static void setListener(IUnityAdsListener listener) {
        adsListener = listener;
    }

    public static void setDebugMode(boolean debugMode) {}

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        adsListener = listener;
        // Readiness comes at once, inside initialize; the real SDK reports it only after fetching
        // an ad.
        ready = true;
        listener.onUnityAdsReady(PLACEMENT);
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        adsListener.onUnityAdsStart(PLACEMENT);
        new AlertDialog.Builder(activity).setMessage("Unity video ad")
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Always COMPLETED here.
                        adsListener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
                    }
                }).show();
    }
}
