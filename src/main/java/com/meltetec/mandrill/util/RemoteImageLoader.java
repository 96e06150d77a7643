/*
 * Downloads an image off the UI thread into an ImageView and hides a separate spinner view once it
 * arrives. The constructor captures screen metrics, load starts the task, doInBackground fetches
 * and decodes the bytes into a density-scaled drawable, and onPostExecute applies it on the UI
 * thread.
 */
package com.meltetec.mandrill.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class RemoteImageLoader extends AsyncTask<String, Void, Drawable> {

    private String url;
    private ImageView imageView;
    private ImageView spinnerView;
    private DisplayMetrics dm;

    public RemoteImageLoader(String url, ImageView imageView, ImageView spinnerView, Activity currentActivity) {
        this.url = url;
        this.imageView = imageView;
        this.spinnerView = spinnerView;
        this.dm = new DisplayMetrics();
        // Metrics are captured up front so the background step can scale the bitmap without
        // touching the activity.
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    public void load() {
        // An AsyncTask can run only once, so calling load twice on the same instance throws.
        this.execute(url);
    }

    @Override
    protected Drawable doInBackground(String... urls) {
        String url = urls[0];
        // Stays null on any failure, network or decoding, which onPostExecute treats as nothing to
        // show.
        Drawable drawable = null;
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            drawable = new BitmapDrawable(bm);
            ((BitmapDrawable) drawable).setTargetDensity(dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    @Override
    protected void onPostExecute(Drawable image) {
        if (imageView != null) {
            // On failure the spinner stays visible and the old image is kept.
            if (image != null) {
                imageView.setImageDrawable(image);
                spinnerView.setVisibility(View.GONE);
                spinnerView.setAnimation(null);
            }
        }
    }

}
