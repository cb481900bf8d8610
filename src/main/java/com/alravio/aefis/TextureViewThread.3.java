package com.alravio.aefis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.text.TextPaint;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.Locale;

/**
 * TextureView that renders on its own thread from surface-available to surface-destroyed,
 * rebuilding its layout whenever the size changes.
 */
class TextureViewThread extends TextureView implements TextureView.SurfaceTextureListener, Runnable, View.OnTouchListener {
    private final ActivityRoot mActivity;
    private final MyApp mApp;
    private Thread mThread;
    private boolean isRunning;
    private boolean isInitialized;

    private int mIter = 0;

    private final BroadcastReceiver mLocalBroadcastReceiver;

    private final Runnable readData;

    private int local_screenwidth;
    private int local_screenheight;
    private int local_screenmin;

    /* 0: AHRS only, 1: AHRS and HSI */
    private int local_pref_display_layout = 1;

    private Paint paint;
    private TextPaint textPaint;

    private float v_space;
    private float v_strokewidth;


    private boolean v1_enable = false;
    private boolean v2_enable = false;
    private boolean vah_enable = false;
    private boolean vhsi_enable = false;

    private int v1_x0, v1_x1, v1_y0, v1_y1;
    private int v1_w, v1_h;
    private float v1_scale;

    private int v2_x0, v2_x1, v2_y0, v2_y1;
    private int v2_w, v2_h;
    private float v2_scale;

    private int vah_x0, vah_x1, vah_y0, vah_y1;
    private int vah_w, vah_h;
    private float vah_cx, vah_cy;
    private float vah_scale;

    /* hsi */
    private int vhsi_x0, vhsi_x1, vhsi_y0, vhsi_y1;
    private int vhsi_w, vhsi_h;
    private float vhsi_cx, vhsi_cy;
    private float vhsi_scale;
    private float vhsi_xmargin0,vhsi_xmargin1;
    private float vhsi_ymargin0,vhsi_ymargin1;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("TextureViewThread", "TextureViewThread.onSurfaceTextureAvailable" );
        local_screenwidth = width;
        local_screenheight = height;
        local_screenmin = Math.min(local_screenwidth, local_screenheight);

        isInitialized = false;
        isRunning = true;
        mThread = new Thread(this);
        mThread.start();

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d("TextureViewThread", "TextureViewThread.onSurfaceTextureSizeChanged");
        local_screenwidth = width;
        local_screenheight = height;

        local_screenmin = Math.min(local_screenwidth, local_screenheight);

        // Forces the render thread to rebuild the layout on its next pass; the existing thread
        // keeps running, none is started.
        isInitialized = false;
        isRunning = true;

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Stops the render loop and waits for the thread to finish, retrying the join after
        // interruptions, so the surface is never torn down mid-frame. Returning true lets the
        // TextureView release the SurfaceTexture.
        Log.d("TextureViewThread", "TextureViewThread.onSurfaceTextureDestroyed waiting for thread to close");
        isRunning = false;
        isInitialized = false;
        boolean retry = true;
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
                Log.d("TextureViewThread", "onSurfaceTextureDestroyed.onSurfaceTextureDestroyed InterruptedException " );
            }
        }
        Log.d("TextureViewThread", "TextureViewThread.onSurfaceTextureDestroyed out");
        return true;
    }

    @Override
    public void run() {

        Log.d("TextureViewThread","TextureViewThread.run in");


        Canvas canvas = null;

        long time0, time1;
        time0 = System.nanoTime() / 1000000;

        Log.d("", "TextureViewThread.run registering broadcast receiver");
        // Registered on the render thread and unregistered when its loop ends, so the receiver
        // lives exactly as long as the thread.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mLocalBroadcastReceiver, new IntentFilter("LBR_MESSAGE"));

        while (isRunning) {
            mIter++;

            time1 = System.nanoTime() / 1000000;


            // Posted to the UI thread each frame and not awaited, so drawing may use values from
            // an earlier read.
            this.mActivity.runOnUiThread(readData);

            if (!isInitialized) {
                Log.d("TextureViewThread", "TextureViewThread.run - initializing views ");
                initViews();
            }

            // Checked again because a size change on the UI thread can clear the flag while
            // initViews runs; the loop then waits a second and rebuilds the layout.
            if (!isInitialized) {
                Log.d("TextureViewThread", "TextureViewThread.run - isInitialized=false ");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // ------------------------------------------------------------------------------------
            try {
                canvas = this.lockCanvas(null);


                if (canvas != null)
                {

                    draw_all(canvas);

                } else {
                    // A null canvas skips the 5 ms pause and retries at once.
                    continue;
                }
            } finally {
                // unlockCanvasAndPost is only valid for a canvas that lockCanvas actually
                // returned.
                if (canvas != null) {
                    this.unlockCanvasAndPost(canvas);
                }
            }
            // ------------------------------------------------------------------------------------

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            Log.d("", "TextureViewThread.run unregistering broadcast receiver");
            // Wrapped so that an unregister failure does not keep the thread from ending.
            LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mLocalBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("TextureViewThread","TextureViewThread.run out");

    }

    private void initViews()
    {
        Log.d("TextureViewThread","initViews");

        // Example: a 1080 px short side gives 1080/300 + 0.5 = 4.1 px strokes and 8.2 px spacing.
        v_strokewidth = local_screenmin/300f + 0.5f;
        v_space = 2*v_strokewidth;



        /* set available areas and margins*/
        if (local_pref_display_layout == 0) {
            v1_x0 = 0;
            v1_x1 = local_screenwidth - 1;
            v1_y0 = 0;
            v1_y1 = local_screenheight - 1;

            // The second area collapses to the bottom-right pixel, giving w = h = 1 and scale
            // 1/300.
            v2_x0 = local_screenwidth - 1;
            v2_x1 = local_screenwidth - 1;
            v2_y0 = local_screenheight - 1;
            v2_y1 = local_screenheight - 1;
        } else {
            if (local_screenwidth > local_screenheight) {
                v1_x0 = 0;
                // Integer split: width 1920 gives v1 columns 0..1279 and v2 1280..1919, which abut
                // without overlap.
                v1_x1 = local_screenwidth*2/3 - 1;
                v1_y0 = 0;
                v1_y1 = local_screenheight - 1;

                v2_x0 = local_screenwidth*2/3;
                v2_x1 = local_screenwidth - 1;
                v2_y0 = 0;
                v2_y1 = local_screenheight - 1;
            } else {
                v1_x0 = 0;
                v1_x1 = local_screenwidth - 1;
                v1_y0 = 0;
                v1_y1 = local_screenheight*2/3 - 1;

                v2_x0 = 0;
                v2_x1 = local_screenwidth - 1;
                v2_y0 = local_screenheight*2/3;
                v2_y1 = local_screenheight - 1;
            }
        }
        Log.d("TextureViewThread",String.format("initviews v2_y1=%d", v2_y1));
        /* get available areas sizes and scales */
        v1_w = v1_x1 - v1_x0 + 1;
        v1_h = v1_y1 - v1_y0 + 1;
        // Scale maps 300 units onto the shorter side, e.g. 1280x1080 gives 3.6.
        v1_scale = (float) Math.min(v1_w, v1_h) / 300f;

        v2_w = v2_x1 - v2_x0 + 1;
        v2_h = v2_y1 - v2_y0 + 1;
        v2_scale = (float) Math.min(v2_w, v2_h) / 300f;

        // Values other than 0 and 1 leave the enable flags as they were, while the area split
        // above treats any nonzero value like 1.
        switch(local_pref_display_layout){
            case 0:
                Log.d("TextureViewThread","initviews DISPLAY_LAYOUT_AHRS");
                v1_enable = true;
                v2_enable = false;
                vah_enable = true;
                vhsi_enable = false;
                break;
            case 1:
                Log.d("TextureViewThread","initviews DISPLAY_LAYOUT_AHRS_HSI");
                v1_enable = true;
                v2_enable = true;
                vah_enable = true;
                vhsi_enable = true;
                break;
        }

        /* get avail margins for views*/
        initViews_margins();

        /* move views */
        /* ahrs */
        vah_x0 = v1_x0;
        vah_x1 = v1_x1;
        vah_y0 = v1_y0;
        vah_y1 = v1_y1;
        vah_w = v1_w;
        vah_h = v1_h;
        // Pixel centre of the area, e.g. columns 0..1279 give 639.5.
        vah_cx = (float)(vah_x0 + vah_x1)/2f;
        vah_cy = (float)(vah_y0 + vah_y1)/2f;
        vah_scale = v1_scale;

        /* hsi */
        vhsi_x0 = v2_x0;
        vhsi_x1 = v2_x1;
        vhsi_y0 = v2_y0;
        vhsi_y1 = v2_y1;
        vhsi_w = v2_w;
        vhsi_h = v2_h;
        // Needs the margins set by initViews_margins above; the centre lies midway between the
        // margin-inset edges.
        vhsi_cx = (float)(vhsi_x0 + vhsi_xmargin0 + vhsi_x1 - vhsi_xmargin1)/2f;
        vhsi_cy = (float)(vhsi_y0 + vhsi_ymargin0 + vhsi_y1 - vhsi_ymargin1)/2f;
        vhsi_scale = v2_scale;

        Log.d("TextureViewThread",String.format(Locale.US,"initviews ah (x0,y0,x1,y1)=(%d,%d,%d,%d)",vah_x0,vah_y0,vah_x1,vah_y1));
        Log.d("TextureViewThread",String.format(Locale.US,"initviews ah (w,h)=(%d,%d)",vah_w,vah_h));
        Log.d("TextureViewThread",String.format(Locale.US,"initviews ah (cx,cy)=(%.2f,%.2f)",vah_cx,vah_cy));
        Log.d("TextureViewThread",String.format(Locale.US,"initviews ah scale=%.2f",vah_scale));

        paint = new Paint();
        paint.setAntiAlias(true);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        MyGraphUtils.initText(textPaint);

        initView_ahrs();

        initView_hsi();

        initView_text();

        initView_infowindow();

        // Set only after every sub-view is initialised, so the loop never draws with a partial
        // layout.
        isInitialized = true;
        Log.d("TextureViewThread","initViews out");

    }


}
