// Stand-in for the cross-promo dialog library: a plain dialog with one image per app, each loaded
// from its URL off the main thread, and a close button. Views are made only in showAdDialog.
package com.uuch.adlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uuch.adlibrary.bean.AdInfo;
import com.uuch.adlibrary.utils.DisplayUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class AdManager {
    public interface OnImageClickListener {
        void onImageClick(View view, AdInfo advInfo);
    }

    private final Activity context;
    private final List<AdInfo> advInfoList;
    private OnImageClickListener onImageClickListener;
    private View.OnClickListener onCloseClickListener;
    private int padding = 0;
    private Dialog dialog;

    public AdManager(Activity context, List<AdInfo> advInfoList) {
        this.context = context;
        this.advInfoList = advInfoList;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DisplayUtil.screenWidthDip = metrics.widthPixels / metrics.density;
        DisplayUtil.screenHightDip = metrics.heightPixels / metrics.density;
    }

    public AdManager setOnImageClickListener(OnImageClickListener listener) {
        onImageClickListener = listener;
        return this;
    }

    public AdManager setOnCloseClickListener(View.OnClickListener listener) {
        onCloseClickListener = listener;
        return this;
    }

    public AdManager setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    /** The real library animates the dialog with a spring; this one shows it at once. */
    public AdManager setSpeed(double speed) {
        return this;
    }

    public AdManager setBounciness(double bounciness) {
        return this;
    }

    /**
     * animType is ignored, like setSpeed and setBounciness; the dialog simply shows.
     */
    public void showAdDialog(int animType) {
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);
        for (final AdInfo adInfo : advInfoList) {
            final ImageView image = new ImageView(context);
            image.setBackgroundColor(Color.LTGRAY);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onImageClickListener != null)
                        onImageClickListener.onImageClick(v, adInfo);
                }
            });
            layout.addView(image, new LinearLayout.LayoutParams(0, 200, 1));
            loadImage(image, adInfo.getActivityImg());
        }
        final Button close = new Button(context);
        close.setText("Close");
        layout.addView(close);
        dialog = new Dialog(context);
        dialog.setContentView(layout);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onCloseClickListener != null)
                    onCloseClickListener.onClick(close);
            }
        });
        dialog.show();
    }

    public void dismissAdDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    private void loadImage(final ImageView image, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
