// Stand-in for Flurry Analytics: events are written to the Android log under the tag FlurryAgent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId) {
        Log.i(TAG, eventId);
    }

    public static class Builder {
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "session started: " + apiKey);
        }
    }
}
