/*
 * A View that draws one downloaded bitmap at its top-left corner and measures itself to that
 * bitmap's size. loadBitmap picks the landscape or portrait URL from the current orientation and
 * downloads it through AdDownloaderManager. It stores the result in image, then requests relayout
 * and redraw. The constructor may instead prefetch into cachedBitmap, which this class never
 * draws. Both bitmaps are recycled when the view leaves its window, unless setLocked(true) was
 * called; recycleBitmaps and setLocked synchronize on the view.
 */
package com.dalvavel.adsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import java.io.IOException;

@SuppressLint("ViewConstructor")
class BitmapAdView extends View {
    /**
     * Package-visible so the download callback can set it. While it is null nothing is drawn, and
     * the view measures from a size of 0.
     */
    Bitmap image;
    private Bitmap cachedBitmap;
    private boolean debug;
    private boolean locked;
    /**
     * Passed to every download and UI task started for this view.
     */
    private final long requestId;

    public BitmapAdView(Context context,String landscapeUrl, String portraitUrl, int landingHtml, boolean debug, long requestId) {
        super(context);

        // Only an ad that lands inside the app prefetches its prelanding image, into cachedBitmap
        // and not into the drawn image.
        this.debug = debug;
        this.requestId = requestId;
        if(landingHtml == DalvavelLandingHtml.SHOW_INSIDE_APP.getValue()) loadImage(portraitUrl, landscapeUrl, debug);
    }

    /**
     * The URL is chosen when this method runs, so a later rotation does not change the image.
     * callback gets Success or Failure from the download. If an exception is thrown while the
     * download starts, it is only printed in debug mode and callback is never called.
     */
    void loadBitmap(String portraitUrl, String landscapeUrl, boolean debug, final AdDownloaderManager.VAOkBitmapComplete callback){
        try {
            String imageUrl;
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imageUrl = landscapeUrl;
            }else{
                imageUrl = portraitUrl;
            }

            AdDownloaderManager.downloadBitmap(getContext(), imageUrl, debug, requestId, new AdDownloaderManager.VAOkBitmapCompleteView(this) {
                @Override
                public void Success(@NonNull Bitmap response) {

                    if (view != null) {
                        view.image = response;
                        // requestLayout and invalidate go through runOnUiThread because view
                        // changes belong on the UI thread. A relayout is needed because the
                        // measured size comes from the new bitmap.
                        TaskScheduler.getInstance().runOnUiThread(new AdTask.HolderAdTask(view, requestId) {
                            @Override
                            public void run() {
                                if (target != null) {
                                    target.requestLayout();
                                    target.invalidate();
                                }
                            }
                        });
                    }
                    callback.Success(response);
                    // Clearing view drops the callback's reference to this view once the download
                    // has finished.
                    view = null;
                }

                @Override
                public void Failure(IOException t) {
                    callback.Failure(t);
                    view = null;
                }
            });

        }catch (Exception e){
            if(debug) e.printStackTrace();
        }
    }

    protected void loadImage(String portraitUrl, String landscapeUrl, boolean debug){
        String imageUrl;

        int orientation = getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageUrl = landscapeUrl;
        }else{
            imageUrl = portraitUrl;
        }

        AdDownloaderManager.downloadBitmap(getContext(), imageUrl, debug, requestId, new AdDownloaderManager.VAOkBitmapCompleteView(this) {
            @Override
            public void Success(@NonNull Bitmap response) {

                if(view != null) {
                    view.setCachedBitmap(response);
                }
                view = null;
            }

            @Override
            public void Failure(IOException t) {
                view = null;
            }
        });
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(image != null){
            drawImage(canvas);
        }
    }

    private void drawImage(Canvas canvas){
        Paint paint = new Paint();

        if(image != null){
            canvas.drawBitmap(image,0, 0, paint);
        }
    }

    private void measureImage(int widthMeasureSpec, int heightMeasureSpec){

        if(image != null){
            // resolveSize fits the bitmap size to the parent's spec. A 320x50 image measures 320
            // wide under an AT_MOST 480 width, and 480 wide under EXACTLY 480; in the second case
            // the unscaled drawing leaves the extra width empty.
            setMeasuredDimension(resolveSize(image.getWidth(), widthMeasureSpec),
                    resolveSize(image.getHeight(), heightMeasureSpec));
            if(debug) Log.i("Adkit", "Measured width: "+ image.getWidth() + " height:"+ image.getHeight());
        }else {
            if(debug) Log.e("Adkit", "Bitmap is null not measuring");
            setMeasuredDimension(resolveSize(0, widthMeasureSpec),
                    resolveSize(0, heightMeasureSpec));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureImage(widthMeasureSpec,heightMeasureSpec);
    }

    public Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public void setCachedBitmap(Bitmap cachedBitmap) {
        this.cachedBitmap = cachedBitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycling runs before super.onDetachedFromWindow. Once a bitmap is recycled its field is
        // null, so a later onDraw draws nothing rather than using a recycled bitmap.
        recycleBitmaps();
        super.onDetachedFromWindow();
    }

    /**
     * While locked, nothing is recycled and the bitmaps survive detaching. After setLocked(false)
     * they are freed only by another call to this method.
     */
    public synchronized void recycleBitmaps(){

        if(image != null && !locked) {
            image.recycle();
            image = null;
        }

        if(cachedBitmap != null && !locked) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }

    }

    public synchronized void setLocked(boolean locked) {
        this.locked = locked;
    }
}
