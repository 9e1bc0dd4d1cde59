/*
 * Bridges the Cordova "dosth" action to MainActivity.showFullAds on the UI thread, skipping the ad
 * when the first argument is "5^"; success is reported at once, and other actions return false.
 */
package com.zalvitro.superjump;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MyPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      boolean success=false;
      if("dosth".equals(action)) {
        final String content = args.getString(0);
        cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!"5^".equals(content))
					    MainActivity.instance.showFullAds();
                }
        });
        success = true;
        callbackContext.success();
        Log.e("[dosth]", content);
      }
      return success;
    }
}
