package com.alravio.aefis;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.TextureView;
import android.view.View;

import androidx.core.content.ContextCompat;

class TextureViewThread extends TextureView implements TextureView.SurfaceTextureListener, Runnable, View.OnTouchListener {
    private final ActivityRoot mActivity;
    private int local_screenwidth;
    private int local_screenheight;
    private float vah_scale;
    private float v_strokewidth;
    private int local_pref_tutorial_state = 0;
    /**
     * 7 means fully opaque, and lower values fade the whole window proportionally.
     */
    private int local_pref_tutorial_windowopacity = 7;

    private int local_pref_display_layout = 1;
    private int local_display_theme = 0;

    private Paint paint;
    private TextPaint textPaint;

    private float vhsi_cx;
    private float vah_cx, vah_cy;
    private int hsi_headingSourcey;

    private final Rect speed_rDrawSpeed;
    private final Rect alt_rDrawAlt;
    private final Rect button_ahrs_CompassStripSource;
    private final Rect button_ahrs_TurnCoordinator;
    private final Rect button_ahrs_AltVerSpeed;
    private final Rect button_ahrs_AltQNHPlus;
    private final Rect button_hsi_Des;
    private final Rect button_hsi_time;
    /**
     * Written on every draw, so the tap areas always follow where the frame was last placed.
     */
    private final Rect button_tutorial_ok;
    private final Rect button_tutorial_cancel;

    /**
     * Draws the tutorial frame for local_pref_tutorial_state. State 0 draws nothing. The state
     * indexes all MyTutorial arrays, and local_display_theme indexes the colour arrays.
     */
    private void draw_infoWindow_tutorial(Canvas canvas) {
        if (local_pref_tutorial_state == 0) return;

        boolean isPortrait = (local_screenheight > local_screenwidth);

        // Used both as the arrow length and as the gap between the target point and the frame.
        float ARROW_SIZE = 40 * vah_scale;

        // Opacity is in sevenths, with 7 fully opaque. At 3, brightness is 109 and the background
        // alpha is 85.
        int brightness = (int) (255 * local_pref_tutorial_windowopacity / 7.0);
        int opacity_back = (int) (200 * local_pref_tutorial_windowopacity / 7.0);

        float w = 170 * vah_scale; // width
        float p = 6 * vah_scale; // padding
        float ww = 25 * vah_scale; // height of the button
        // Two buttons plus three paddings fill the width. At vah_scale 1 that is (170-18)/2 = 76.
        float wb = (w - 3 * p) / 2; // width of the button


        float x, y, h;

        textPaint.setColor (COLOR_TUTORIAL_FRONT[local_display_theme]);
        textPaint.setTextSize(12*vah_scale);
        // Text colour and size must be set before building, because the layouts are measured with
        // textPaint. Both layouts are built before placement since h depends on their heights.
        StaticLayout stringLayoutT = StaticLayout.Builder.obtain(MyTutorial.STRINGS_TITLE[local_pref_tutorial_state], 0, MyTutorial.STRINGS_TITLE[local_pref_tutorial_state].length(), textPaint, (int) w)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)        .setLineSpacing(0, 1)        .setIncludePad(false).build();
        StaticLayout stringLayoutI = StaticLayout.Builder.obtain(MyTutorial.STRINGS_INFO[local_pref_tutorial_state]    , 0, MyTutorial.STRINGS_INFO[local_pref_tutorial_state].length()    , textPaint, (int) w)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)        .setLineSpacing(0, 1)        .setIncludePad(false).build();

        // Stack from top: title, gap, gap, info text, gap, button row, gap. For example, with
        // title 15, info 60 and vah_scale 1: 15+6+6+60+6+25+6 = 124.
        h = stringLayoutT.getHeight() + p                  + p              + stringLayoutI.getHeight() + p      + ww +p;


        Drawable d = null, dTap = null;
        float hand_deltapixels=0;
        if (local_pref_tutorial_state == 2) {
            // hand tap animation
            d    = ContextCompat.getDrawable(mActivity, R.drawable.hand );
            dTap = ContextCompat.getDrawable(mActivity, R.drawable.hand_tap );
            // Only step 2 moves the hand sideways. In step 3 the offset stays 0, so the hand_2sec
            // image stays in place.
            hand_deltapixels=vah_scale/4;

        } else if (local_pref_tutorial_state == 3) {
            d    = ContextCompat.getDrawable(mActivity, R.drawable.hand );
            dTap = ContextCompat.getDrawable(mActivity, R.drawable.hand_2sec );
        }


        float whand=0;
        if (d != null) {
            whand = 60 * vah_scale;

            // The hand picture needs its own row of height whand plus padding above the buttons.
            h = h + whand + p;
        }

        int ARROWTYPE = 0; // 0 none, 1 arrow, 2 two arrows
        int ARROWDIR  = 0; // arrow direction as clock position (0, 3, 6, 9)
        int at_x = 0, at_y = 0; // point the arrow points at

        switch (local_pref_tutorial_state) {
            case 1:
                x = vah_cx - w/2;
                y = vah_cy - h/2;
                break;
            case 2:
                x = vah_cx - w/2;
                y = vah_cy - h/2;
                break;
            case 3:
                // frame in the middle
                x = vah_cx - w/2;
                y = vah_cy - h/2;
                break;
            case 4: // speed/ias
                // Steps 4 to 11 point at elements of layout 0, so the tutorial switches to that
                // layout and tells the user. Steps 12 to 14 need layout 1 instead.
                if (local_pref_display_layout != 0) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(0);
                }
                at_x = (int) (speed_rDrawSpeed.right -10*vah_scale);
                at_y = (int) (speed_rDrawSpeed.bottom +10*vah_scale);
                x = at_x + ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 9;
                break;
            case 5:
                if (local_pref_display_layout != 0) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(0);
                }
                at_x = (int) (speed_rDrawSpeed.right +12*vah_scale);
                at_y = speed_rDrawSpeed.centerY();
                x = at_x + ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 9;
                break;
            case 6: // altitude tape
                if (local_pref_display_layout != 0) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(0);
                }
                at_x = (int) (alt_rDrawAlt.left +10*vah_scale);
                at_y = (int) (alt_rDrawAlt.bottom +10*vah_scale);
                x = at_x - w - ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 3;
                break;
            case 7: // vertical speed button
                if (local_pref_display_layout != 0) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(0);
                }
                at_x = (int) (button_ahrs_AltVerSpeed.left +10*vah_scale);
                at_y = button_ahrs_AltVerSpeed.centerY();
                x = at_x - w - ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 3;
                break;
            case 8: // altitude tape, left side
                if (local_pref_display_layout != 0) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(0);
                }
                at_x = (int) (alt_rDrawAlt.left -12*vah_scale);
                at_y = alt_rDrawAlt.centerY();
                x = at_x - w - ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 3;
                break;
            case 9: // QNH plus button
                if (local_pref_display_layout != 0) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(0);
                }
                // arrows
                ARROWTYPE = 2; ARROWDIR = 3;
                // Two arrows point right, one ARROW_SIZE above and one below the horizon centre.
                at_x = button_ahrs_AltQNHPlus.centerX() ;
                at_y = (int) (vah_cy) ;

                x = at_x - w - ARROW_SIZE;
                y = at_y - h/2 ;
                break;

            case 10:
                if (local_pref_display_layout != 0) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(0);
                }

                // arrows
                ARROWTYPE = 1; ARROWDIR = 0;
                at_x = button_ahrs_CompassStripSource.centerX() ;
                at_y = (int) (button_ahrs_CompassStripSource.bottom-5*vah_scale) ;

                // The arrow points up at the strip, and the frame hangs below it.
                x=at_x -w/2;
                y=at_y+ARROW_SIZE;
                break;

            case 11:
                if (local_pref_display_layout != 0) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(0);
                }

                // arrows
                at_x = button_ahrs_TurnCoordinator.centerX() ;
                at_y = button_ahrs_TurnCoordinator.centerY() ;

                x=at_x -w/2;
                y=at_y-ARROW_SIZE-h;
                ARROWTYPE = 1; ARROWDIR = 6;
                break;

            case 12: // into hsi
                if (local_pref_display_layout != 1) {
                    sendToast("Showing HSI display to continue the tutorial");
                    Options.update_pref_display_layout(1);

                }
                // frame
                if (isPortrait) {
                    at_x = button_hsi_Des.centerX();
                    at_y = (int) (button_hsi_Des.top +10*vah_scale);
                    x = at_x - w/2;
                    y = at_y - ARROW_SIZE - h;
                    ARROWTYPE = 1; ARROWDIR = 6;

                } else {
                    at_x = (int) (button_hsi_Des.centerX()-10*vah_scale);
                    at_y = (int) (button_hsi_Des.top+20*vah_scale);
                    ARROWTYPE = 1; ARROWDIR = 3;
                    x = at_x - ARROW_SIZE - w;
                    y = button_hsi_Des.top;
                }
                break;
            case 13: // heading source
                if (local_pref_display_layout != 1) {
                    sendToast("Showing HSI display to continue the tutorial");
                    Options.update_pref_display_layout(1);
                }
                // frame
                if (isPortrait) {
                    at_x = (int) vhsi_cx;
                    at_y = hsi_headingSourcey;
                    x = at_x - w/2;
                    y = at_y - ARROW_SIZE - h;
                    ARROWTYPE = 1; ARROWDIR = 6;

                } else {
                    at_x = (int) (vhsi_cx-10*vah_scale);
                    at_y = (int) (hsi_headingSourcey-40*vah_scale);
                    ARROWTYPE = 1; ARROWDIR = 3;
                    x = at_x - ARROW_SIZE - w;
                    y = hsi_headingSourcey;
                }
                break;
            case 14: // time button
                if (local_pref_display_layout != 1) {
                    sendToast("Showing HSI display to continue the tutorial");
                    Options.update_pref_display_layout(1);
                }
                if (isPortrait) {
                    at_x = button_hsi_time.centerX();
                    at_y = button_hsi_time.centerY();
                    x = at_x - w/2;
                    y = at_y - ARROW_SIZE - h;
                    ARROWTYPE = 1; ARROWDIR = 6;
                } else {
                    at_x = (int) (button_hsi_time.centerX()-10*vah_scale);
                    at_y = button_hsi_time.centerY();
                    ARROWTYPE = 1; ARROWDIR = 3;
                    x = at_x - ARROW_SIZE - w;
                    y = at_y - h/2;
                }
                break;

            default:
                x = vah_cx - 90*vah_scale;
                y = vah_cy - 60*vah_scale;
        }

        // check borders
        if (x < 2*vah_scale)                    x = 2*vah_scale;
        if (x > local_screenwidth-2*vah_scale-w) x = local_screenwidth-2*vah_scale-w;
        if (y < 2*vah_scale)                    y = 2*vah_scale;
        if (y > local_screenheight-2*vah_scale-h) y = local_screenheight-2*vah_scale-h;

        // The smaller arrow dimension, 30*vah_scale at ARROW_SIZE 40*vah_scale.
        int ARROWSIZESMALL = (int) (ARROW_SIZE * 0.75);

        Path path;
        path = new Path();
        path.moveTo(x, y);
        path.lineTo(x + w, y);
        path.lineTo(x + w, y + h);
        path.lineTo(x, y + h);
        path.lineTo(x, y);
        path.close();

        paint.setColor(COLOR_TUTORIAL_BACK[local_display_theme]);
        paint.setAlpha(opacity_back);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(COLOR_TUTORIAL_FRAME[local_display_theme]);
        paint.setAlpha(brightness);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(v_strokewidth);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_TUTORIAL_ARROW[local_display_theme]);
        // With a 5 ms step modulo 255, the cycle repeats every 1275 ms. The same t also drives the
        // hand animation, so arrow pulse and hand move in step.
        int t = (int) (System.currentTimeMillis() / 5 % 255); // 0..254

        int pulse = Math.abs(127-t); // 0-127
        // Pulse is |127-t| mapped to an alpha of 127..255. It holds at 255 for the outer parts of
        // the cycle and dips to 127 at t=127. For example, t=100 gives |127-100|=27 and
        // 127+54=181.
        pulse = pulse > 64 ? 255 : 127 + 2*pulse;

        paint.setAlpha(Math.min(brightness,pulse));
        if (ARROWTYPE==1) {
            MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x, at_y, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
        }
        if (ARROWTYPE==2) {
            if (ARROWDIR == 3 || ARROWDIR == 9)  {
                MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x, at_y-ARROW_SIZE, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
                MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x, at_y+ARROW_SIZE, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
            }
            else {
                MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x-ARROW_SIZE, at_y, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
                MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x+ARROW_SIZE, at_y, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
            }
        }

        if (d!=null && dTap!=null) {
            int c = t; // 0 .. 254
            // For the first 55 steps (275 ms) the plain hand fades in with alpha c*4, which
            // reaches at most 216.
            if (c < 55) {
                // blend in
                d.setAlpha( Math.min(brightness, c*4) );

                float hx = x+w/2; // center horizontally
                // The hand's bottom edge sits p above the top of the button row.
                float hy = y+h -p -ww -p; // and above button

                d.setBounds((int) (hx - whand/2 + 0),(int) (hy - whand), (int) (hx + whand/2 + 0), (int) hy);
                d.draw(canvas);

            } else {
                // hand to tap animation
                int cnn = (c - 55) / 50; // animation phase 0..3
                // The 200 steps after fade-in form four phases of 50. The hand moves left and
                // back, then right and back. Each step is hand_deltapixels, so the largest offset
                // is 50*vah_scale/4, about 12.5*vah_scale.
                int cn =  (c - 55) % 50; // step within the phase

                float p2 = 0; // horizontal hand offset
                switch (cnn) {
                    case 0: p2 = -cn * hand_deltapixels; break;
                    case 1: p2 = (cn -  50)*hand_deltapixels; break;
                    case 2: p2 = cn * hand_deltapixels; break;
                    case 3: p2 = (50-cn) * hand_deltapixels; break;
                }

                dTap.setAlpha( Math.min(brightness, 255) );

                float hx = x + w / 2; // center horizontally
                float hy = y + h - p - ww - p; // and above button

                dTap.setBounds((int) (hx - whand / 2 + p2), (int) (hy - whand), (int) (hx + whand / 2 + p2), (int) (hy));
                dTap.draw(canvas);
            }
        }

        textPaint.setColor (COLOR_TUTORIAL_FRONT[local_display_theme]);
        textPaint.setTextSize(12*vah_scale);
        canvas.save();
        canvas.translate(x, y+p);
        stringLayoutT.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(x+p, y+p+stringLayoutT.getHeight()+p);
        stringLayoutI.draw(canvas);
        canvas.restore();

        // setup button places
        if (MyTutorial.STRINGS_BUTTONOK [local_pref_tutorial_state] == null || MyTutorial.STRINGS_BUTTONCANCEL[local_pref_tutorial_state] == null) {
            if (MyTutorial.STRINGS_BUTTONOK[local_pref_tutorial_state] != null) {
                // one button, center horizontally
                button_tutorial_cancel.set(0, 0, 0, 0);
                button_tutorial_ok.set((int) (x+w/2 -wb/2), (int) (y+h-p-ww), (int) (x+w/2 +wb/2), (int) (y+h-p));
            } else if (MyTutorial.STRINGS_BUTTONCANCEL[local_pref_tutorial_state] != null) {
                // one button, center horizontally
                button_tutorial_cancel.set((int) (x+w/2 -wb/2), (int) (y+h-p-ww), (int) (x+w/2 +wb/2), (int) (y+h-p));
                button_tutorial_ok.set(0, 0, 0, 0);
            } else {
                // no buttons at all
                button_tutorial_ok.set(0, 0, 0, 0);
                button_tutorial_cancel.set(0, 0, 0, 0);
            }
        } else {
            // cancel and ok buttons side by side
            button_tutorial_cancel.set((int) (x+p), (int) (y+h-p-ww), (int) (x+w/2 -p/2), (int) (y+h-p));
            button_tutorial_ok.set((int) (x+w/2 +p/2), (int) (y+h-p-ww), (int) (x+w -p), (int) (y+h-p));
        }

        if (MyTutorial.STRINGS_BUTTONOK[local_pref_tutorial_state] != null) {
            paint.setColor(COLOR_BUTTON_BACK[local_display_theme]);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(brightness);
            canvas.drawRect(button_tutorial_ok, paint);
            textPaint.setAlpha(brightness);
            MyGraphUtils.drawStringInRect(canvas, textPaint, MyTutorial.STRINGS_BUTTONOK[local_pref_tutorial_state], button_tutorial_ok, (int)(12*vah_scale), COLOR_BUTTON_FRONT[local_display_theme], 0, 0, 0);
        }

        if (MyTutorial.STRINGS_BUTTONCANCEL[local_pref_tutorial_state] != null) {
            paint.setColor(COLOR_BUTTON_BACK[local_display_theme]);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(brightness);
            canvas.drawRect(button_tutorial_cancel, paint);
            textPaint.setAlpha(brightness);
            MyGraphUtils.drawStringInRect(canvas, textPaint, MyTutorial.STRINGS_BUTTONCANCEL[local_pref_tutorial_state], button_tutorial_cancel, (int)(12*vah_scale), COLOR_BUTTON_FRONT[local_display_theme], 0, 0,0);
        }

        // paint and textPaint are shared with other drawing, so the alpha set here must not leak
        // out.
        paint.setAlpha(255);
        textPaint.setAlpha(255);
    }

    /**
     * One entry per display theme, so local_display_theme must be 0..3.
     */
    private static final int[] COLOR_BUTTON_BACK =  {0xFFBBBBBB, 0xFFBBBBBB, 0xFFBBBBBB, 0xFFBBBBBB};
    private static final int[] COLOR_BUTTON_FRONT = {0xFF007AFF, 0xFF007AFF, 0xFF007AFF, 0xFF007AFF};

    private static final int[] COLOR_TUTORIAL_FRAME = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    private static final int[] COLOR_TUTORIAL_FRONT = {0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000};
    private static final int[] COLOR_TUTORIAL_BACK  = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    private static final int[] COLOR_TUTORIAL_ARROW = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};

}
