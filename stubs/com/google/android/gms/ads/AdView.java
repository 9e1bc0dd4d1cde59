// Stand-in for Google Mobile Ads' banner view: every load succeeds, calls onAdLoaded on the main
// thread and from then shows a plain yellow strip with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener adListener;

    /**
     * Ignores the adSize and adUnitId attributes that the real view reads.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                setText("Ad");
                setGravity(Gravity.CENTER);
                setTextColor(Color.BLACK);
                setBackgroundColor(Color.YELLOW);
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }
}
