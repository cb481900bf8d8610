package com.alravio.aefis;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.TextureView;
import android.view.View;
import java.util.Locale;

/**
 * Draws the attitude horizon, compass strip and speed tape. Every COLOR_ array below is indexed by
 * local_display_theme, so that value must stay in 0..3.
 */
class TextureViewThread extends TextureView implements TextureView.SurfaceTextureListener, Runnable, View.OnTouchListener {
    /**
     * Each color array has one entry per display theme, four in all. A new theme needs an entry in
     * every array.
     */
    private static final int[] COLOR_GENERAL_SOURCE_LABELS = {0xffd0d0d0, 0xffd0d0d0, 0xff808080, 0xff808080};
    private static final int[] COLOR_GENERAL_SOURCE_GPS = {0xffffffff, 0xffffffff, 0xffff00ff, 0xffff00ff};
    private static final int[] COLOR_GENERAL_SOURCE_MAG = {0xffbbbbbb, 0xffbbbbbb, 0xffffff00, 0xffffff00};
    private static final int[] COLOR_GENERAL_SOURCE_P = {0xffbbbbbb, 0xffbbbbbb, 0xffffff00, 0xffffff00};
    private static final int[] COLOR_EARTH = {0xff707070, 0xff000000, 0xff8b4513, 0xff7d5032};
    private static final int[] COLOR_CENTER_10DEG = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_CENTER_5DEG = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_CENTER_2P5DEG = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_SPEED_BOXESRED = {0xff808080, 0xff808080, 0xffff0000, 0xffff0000};
    private static final int[] COLOR_SPEED_BOXESYELLOW = {0xffbbbbbb, 0xffbbbbbb, 0xffffff00, 0xffffff00};
    private static final int[] COLOR_SPEED_BOXESGREEN = {0xffffffff, 0xffffffff, 0xff00ff00, 0xff00ff00};
    private static final int[] COLOR_SPEED_TEXTLABELS = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_SPEED_RECTBACK = {0xff000000, 0xff000000, 0xff000000, 0xff000000};
    private static final int[] COLOR_SPEED_RECTFRAME = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_SPEED_TEXTUNITS = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_SPEED_TEXTG = {0xffffffff, 0xffffffff, 0xffffff00, 0xffffffff};
    private static final int[] COLOR_COMPASSSTRIP_TICKS_10DEG = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_COMPASSSTRIP_TICKS_5DEG = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_COMPASSSTRIP_TEXTLABELS = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_COMPASSSTRIP_RECTBACK = {0xff000000, 0xff000000, 0xff000000, 0xff000000};
    private static final int[] COLOR_COMPASSSTRIP_RECTFRAME = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int[] COLOR_BALL_TRIANGLE = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    /**
     * The loop runs from 0 to this value inclusive, so 13 cells are stepped through, each 5 speed
     * units apart.
     */
    private static final int SPEED_BARHEIGHT_CELLS = 12;
    /**
     * Ticks are 5 degrees apart, so 12 per side spans ±60 degrees around the rounded heading.
     */
    private static final int COMPASSTRIP_HALFCOUNT_TICKS = 12;
    private final Rect speed_rDrawSpeed;
    private final Rect speed_rDrawSpeedDown;
    private final Rect speed_rDrawSpeedDownRight;
    private Paint paint;
    private TextPaint textPaint;
    private float v_strokewidth;
    private final Rect external_rText = new Rect();
    private float vah_scale;
    private int vah_x0, vah_y0, vah_x1, vah_y1, vah_w, vah_h;
    private float vah_cx, vah_cy;
    private int local_isXplaneStatus = 0, local_isXplaneSource = 0;
    private int local_pref_sources_speed = 0, local_pref_sources_heading_strip = 0;
    private int local_display_theme = 0;
    private boolean localHasGPS = false;
    private float localSpeedIAS = 0, localSpeedGPS = 0;
    private String localSpeedUnits = "";
    private float localAirSpeed_vstall = 0, localAirSpeed_vne = 0;
    private float localPitch = 0, localRoll = 0, localSlipBall = 0;
    private float localHeadingMagnet = 0, localHeadingGPS = 0;
    private int localCompassSource = 0;
    private float local_G = 0, local_Gmax = 0;
    /**
     * Pixels per degree of pitch. It is applied to degrees, not radians.
     */
    private float horizon_pitch2pix = 0;
    private float compassStrip_y0 = 0, compassStrip_y1 = 0;
    private int compassStrip_TextHeight = 0;
    private Rect compassStrip_rDrawHeading = new Rect();
    private Rect compassStrip_rDrawHeadingDownRight = new Rect();
    private float alt_speed_barSize = 0;
    private float alt_speed_boxSize = 0;
    private float g_x, g_y0, g_y1;
    private boolean speed_captionsRight;
    private Bitmap alt_speed_bitmapArrowLeft, alt_speed_bitmapArrowRight;
    private Bitmap center_bitmapAirplane, center_bitmapRollDialTriangle, center_bitmapFixedTriangle, center_bitmapTrapezoid;


    private void draw_horizon(Canvas canvas) {
        // attitude indicator
        final float local_pitch_d = (float) (localPitch * 180.0f / Math.PI);
        final float local_roll_d = (float) (localRoll * 180.0f / Math.PI);
        // earth/sky
        canvas.save();
        // Rotate about the center first, then translate, so the horizon tilts around the view
        // center. After the translate, y = 0 is the horizon line. For example, 10 degrees of pitch
        // at 4 px per degree puts it 40 px above center.
        canvas.rotate(local_roll_d, vah_cx, vah_cy);
        canvas.translate(vah_cx, vah_cy - horizon_pitch2pix * local_pitch_d);
        paint.setColor(COLOR_EARTH[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        // Only the earth half is filled, from the horizon down. Nothing here paints the sky.
        canvas.drawRect(-vah_w, 0, vah_w, vah_h * 2, paint);
        // tickers
        final int horizon_2P5deg_idx = (int) (local_pitch_d / 2.5);
        final float horizon_tickerX = vah_w / 5.0f;
        paint.setStrokeWidth(v_strokewidth);
        paint.setColor(COLOR_CENTER_10DEG[local_display_theme]);
        // lines
        for (int i = horizon_2P5deg_idx - 8; i <= horizon_2P5deg_idx + 8; i++) {
            float py = i * 2.5f * horizon_pitch2pix;
            // In step units, i % 4 == 0 is every 10 degrees and i % 2 == 0 is every 5 degrees.
            // Java's % keeps this correct for negative i.
            if (i % 4 == 0) {
                paint.setColor(COLOR_CENTER_10DEG[local_display_theme]);
                canvas.drawLine(-0.6f * horizon_tickerX, py, 0.6f * horizon_tickerX, py, paint);
            } else if (i % 2 == 0) {
                paint.setColor(COLOR_CENTER_5DEG[local_display_theme]);
                canvas.drawLine(-0.4f * horizon_tickerX, py, 0.4f * horizon_tickerX, py, paint);
            } else {
                paint.setColor(COLOR_CENTER_2P5DEG[local_display_theme]);
                canvas.drawLine(-0.2f * horizon_tickerX / 2.0f, py, 0.2f * horizon_tickerX / 2.0f, py, paint);
            }
        }
        // text
        for (int i = horizon_2P5deg_idx - 8; i <= horizon_2P5deg_idx + 8; i++) {
            if (i % 4 == 0) {
                float py = i * 2.5f * horizon_pitch2pix;
                // Lines below the horizon have positive i, so the label is negated. For example, i
                // = 4 prints "-10".
                float deg25display = -i * 2.5f;
                String string = Integer.toString((int) deg25display);
                MyGraphUtils.drawStringAtPoint(canvas, textPaint, string,
                        (int) (-horizon_tickerX - 12.0f * vah_scale),
                        (int) py,
                        (int) (12.0f * vah_scale),
                        COLOR_CENTER_10DEG[local_display_theme],
                        0, 0);
                MyGraphUtils.drawStringAtPoint(canvas, textPaint, string,
                        (int) (horizon_tickerX + 12.0f * vah_scale),
                        (int) py,
                        (int) (12.0f * vah_scale),
                        COLOR_CENTER_10DEG[local_display_theme],
                        0, 0);
            }
        }
        // Restore before the airplane and slip marks so they stay level and fixed on screen.
        canvas.restore();

        // triangle and airplane
        final float horizon_slipOffset = -Math.min(vah_h / 3.0f, (vah_h / 2.0f) - compassStrip_y1 - (16.0f * vah_scale));
        // The slip ball moves 30 px per unit, in the opposite direction, and is clamped to
        // ±42*scale. At scale 1, a value of 2 gives -60, which is clamped to -42.
        final float v20_ips = -localSlipBall * 30.0f;
        final float v21_ips = MyMath.LimitRange(v20_ips, -42.0f * vah_scale, +42.0f * vah_scale);
        // Drawn with a null paint, so the theme color does not apply to the airplane.
        canvas.drawBitmap(center_bitmapAirplane, vah_cx - 40 * vah_scale * 1.2f - 4.8f, vah_cy - 5 * vah_scale * 1.2f - 4.8f, null);
        paint.setColor(COLOR_BALL_TRIANGLE[local_display_theme]);
        canvas.drawBitmap(center_bitmapTrapezoid, vah_cx - 12 * vah_scale + v21_ips, vah_cy + horizon_slipOffset + 14 * vah_scale, paint);
        canvas.drawBitmap(center_bitmapFixedTriangle, vah_cx - 8 * vah_scale, vah_cy + horizon_slipOffset, paint);

        // roll triangle
        canvas.save();
        // The roll dial and its triangle turn with the roll angle around the center.
        canvas.rotate(local_roll_d, vah_cx, vah_cy);
        canvas.translate(vah_cx, vah_cy);
        canvas.drawBitmap(center_bitmapRollDialTriangle, -8 * vah_scale, horizon_slipOffset - 12 * vah_scale, paint);
        // Ticks are drawn at 5, 15 and 25 degrees (short, 4*scale) and at 10, 20, 30, 40, 50 and
        // 60 degrees (10*scale). 35, 45 and 55 are skipped by the continue.
        for (int i = 5; i <= 60; i += 5) {
            int idx = 10;
            if ((i == 5) || (i == 15) || (i == 25)) {
                idx = 4;
                paint.setColor(COLOR_CENTER_5DEG[local_display_theme]);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(v_strokewidth * 2.0f);
            } else if ((i == 10) || (i == 20) || (i == 30) || (i == 40) || (i == 50) || (i == 60)) {
                paint.setColor(COLOR_CENTER_10DEG[local_display_theme]);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(v_strokewidth * 2.0f);
            } else if (i == 46) {
                idx = 12;
                paint.setColor(COLOR_CENTER_10DEG[local_display_theme]);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(v_strokewidth * 2.0f);
            } else {
                continue;
            }
            // The radius is negative, so ticks land above the center.
            float rx1 = horizon_slipOffset;
            float rx2 = horizon_slipOffset - idx * vah_scale;
            // 0.017453 approximates pi/180.
            double ix = i * 0.017453;
            double ca = Math.cos(Math.PI / 2.0 + ix);
            double sa = Math.sin(Math.PI / 2.0 + ix);
            // The angle pi/2 - ix mirrors each tick to the other side of the top of the dial.
            double cb = Math.cos(Math.PI / 2.0 - ix);
            double sb = Math.sin(Math.PI / 2.0 - ix);
            canvas.drawLine((float) (rx1 * ca), (float) (rx1 * sa), (float) (rx2 * ca), (float) (rx2 * sa), paint);
            canvas.drawLine((float) (rx1 * cb), (float) (rx1 * sb), (float) (rx2 * cb), (float) (rx2 * sb), paint);
        }
        canvas.restore();

        // text labels
        if ((local_isXplaneStatus == 1) && (local_isXplaneSource != 0)) {
            MyGraphUtils.drawStringInRect(canvas, textPaint, "X-Plane",
                    external_rText,
                    (int) (16.0f * vah_scale),
                    0xff00ff00,
                    0, 0, 0);
        }
    }

    private void draw_compassStrip(Canvas canvas) {
        // source
        final float compassStrip_heading = (local_pref_sources_heading_strip == 0) ? localHeadingMagnet : localHeadingGPS;
        // complete strip ticks
        int heading = Math.round(compassStrip_heading);
        // The readout shows 360, never 000. For example, 0.4 and 359.6 both round to values that
        // display as 360.
        if (heading == 0) heading = 360;
        int heading_rnd = (int) compassStrip_heading;
        // Truncates to a multiple of 10. For example, 47.8 gives 40.
        heading_rnd -= heading_rnd % 10;
        paint.setStrokeWidth(v_strokewidth * 2.0f);
        final int compassStrip_TextHeight0_75 = compassStrip_TextHeight * 3 / 4;
        textPaint.setTextSize(compassStrip_TextHeight0_75);
        for (int i = heading_rnd - 5 * COMPASSTRIP_HALFCOUNT_TICKS; i <= heading_rnd + 5 * COMPASSTRIP_HALFCOUNT_TICKS; i += 5) {
            // 6 px per degree at scale 1. For example, heading 47 and tick 40 sit 42 px left of
            // center.
            float g_realx = vah_cx + (i - compassStrip_heading) * vah_scale * 6.0f;
            // Ticks up to 1.5 text heights outside the view are still drawn, so labels that are
            // partly visible at the edges appear.
            if (g_realx < vah_x0 - compassStrip_TextHeight0_75 * 2) continue;
            if (g_realx > vah_x1 + compassStrip_TextHeight0_75 * 2) continue;
            if (i % 10 == 0) {
                String string;
                if ((i == 0) || (i == 360)) string = "N";
                else if (i == 90) string = "E";
                else if (i == 180) string = "S";
                else if (i == 270) string = "W";
                else {
                    // Wraps the tick value into 1..360 for the label. For example, -20 gives "340"
                    // and 380 gives "020".
                    int ix = i < 0 ? i + 360 : i;
                    ix %= 360;
                    if (ix == 0) ix = 360;
                    string = String.format(Locale.US, "%03d", ix);
                }
                MyGraphUtils.drawStringAtPoint(canvas, textPaint, string,
                        (int) g_realx,
                        compassStrip_rDrawHeading.centerY(),
                        compassStrip_TextHeight0_75,
                        COLOR_COMPASSSTRIP_TEXTLABELS[local_display_theme],
                        0,
                        0);
            }
            // Ticks are 8*scale long at 10 degrees and 4*scale at 5 degrees, drawn inward from
            // both the top and bottom edges.
            float ix = (i % 10 == 0) ? (8 * vah_scale) : (4 * vah_scale);
            paint.setColor((i % 10 == 0) ? COLOR_COMPASSSTRIP_TICKS_10DEG[local_display_theme] : COLOR_COMPASSSTRIP_TICKS_5DEG[local_display_theme]);
            canvas.drawLine(g_realx, compassStrip_y0, g_realx, compassStrip_y0 + ix, paint);
            canvas.drawLine(g_realx, compassStrip_y1, g_realx, compassStrip_y1 - ix, paint);
        }
        // strip source
        paint.setColor(COLOR_COMPASSSTRIP_RECTBACK[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(compassStrip_rDrawHeading, paint);
        paint.setColor(COLOR_COMPASSSTRIP_RECTFRAME[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(v_strokewidth);
        canvas.drawRect(compassStrip_rDrawHeading, paint);
        // Shows "-" when magnetic is selected with compass source 0, or when GPS is selected
        // without GPS.
        if (!((local_pref_sources_heading_strip == 0) && (localCompassSource == 0))) {
            if (!((local_pref_sources_heading_strip == 1) && (!localHasGPS))) {
                MyGraphUtils.drawStringInRect(canvas, textPaint, String.format(Locale.US, "%03d", heading),
                        compassStrip_rDrawHeading,
                        compassStrip_TextHeight,
                        (local_pref_sources_heading_strip == 0) ? COLOR_GENERAL_SOURCE_MAG[local_display_theme] : COLOR_GENERAL_SOURCE_GPS[local_display_theme],
                        0, 0, 0);
            } else {
                MyGraphUtils.drawStringInRect(canvas, textPaint, "-",
                        compassStrip_rDrawHeading,
                        compassStrip_TextHeight,
                        COLOR_GENERAL_SOURCE_GPS[local_display_theme],
                        0, 0, 0);
            }
        } else {
            MyGraphUtils.drawStringInRect(canvas, textPaint, "-",
                    compassStrip_rDrawHeading,
                    compassStrip_TextHeight,
                    COLOR_GENERAL_SOURCE_MAG[local_display_theme],
                    0, 0, 0);
        }
        // strip labels
        canvas.save();
        // Rotating -90 degrees about the rect's top-left makes the label read bottom to top. The
        // rect is then interpreted in rotated coordinates.
        canvas.rotate(-90.0f, compassStrip_rDrawHeadingDownRight.left, compassStrip_rDrawHeadingDownRight.top);
        MyGraphUtils.drawStringInRect(canvas, textPaint, (local_pref_sources_heading_strip == 0) ? "MAG" : "GPS",
                compassStrip_rDrawHeadingDownRight,
                (int) (12 * vah_scale), COLOR_GENERAL_SOURCE_LABELS[local_display_theme], 0, 0, 0);
        canvas.restore();
    }

    private void draw_speed(Canvas canvas) {
        // source
        final float speed_value = (local_pref_sources_speed == 0) ? localSpeedIAS : localSpeedGPS;
        // bars
        float alt_speed_barSize_x = 0.5f * (speed_rDrawSpeed.left + speed_rDrawSpeed.right);
        int v1000_nearest = (int) speed_value;
        // Each 5-unit cell takes alt_speed_boxSize + vah_scale px (the box plus a gap). For
        // example, speed 83, box 20 and scale 1 give 3 * 21 / 5 = 12.6 px. Only whole units move
        // the tape.
        float v1001_subvalue = MyMath.myRound((v1000_nearest % 5) / (5.0f / (alt_speed_boxSize + vah_scale)), 2);
        float speed_lowerCellBar = vah_cy - 0.5f * alt_speed_barSize + v1001_subvalue - alt_speed_boxSize;
        speed_lowerCellBar = MyMath.myRound(speed_lowerCellBar, 2);
        float speed_upperCellBar = speed_lowerCellBar + alt_speed_boxSize;
        paint.setStrokeWidth(8.0f * vah_scale);
        paint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(12.0f * vah_scale);
        // Integer division floors to a multiple of 5 before adding 35. For example, 83 gives 115
        // for the top cell, and the values then step down by 5.
        int text_value = (int) (v1000_nearest / 5 * 5.0f + 35.0f);
        for (int i = 0; i <= SPEED_BARHEIGHT_CELLS; i++) {
            // Cells wholly above the bar are skipped, but the position and value still advance so
            // later cells line up.
            if ((speed_lowerCellBar < vah_cy - alt_speed_barSize / 2.0f) && (speed_upperCellBar < vah_cy - alt_speed_barSize / 2.0f)) {
                speed_lowerCellBar = speed_upperCellBar + vah_scale;
                speed_upperCellBar = speed_lowerCellBar + alt_speed_boxSize;
                text_value = (int) (text_value - 5.0f);
                continue;
            }
            // A cell that is partly outside the bar is clipped to the bar's ends.
            if (speed_lowerCellBar < vah_cy - alt_speed_barSize / 2.0f) {
                speed_lowerCellBar = vah_cy - alt_speed_barSize / 2.0f;
            }
            if (speed_upperCellBar > vah_cy + alt_speed_barSize / 2.0f) {
                speed_upperCellBar = vah_cy + alt_speed_barSize / 2.0f;
            }
            // red below stall and above never-exceed, yellow within a 1.2 factor of them
            int idx;
            // Stall is tested first, so it wins where the bands overlap. For example, vstall 50
            // and vne 150 give red at 50 and below, yellow at 60 and below, red at 150 and above,
            // and yellow at 125 and above. With both at 0, every nonnegative cell is red.
            if (text_value <= localAirSpeed_vstall) {
                idx = COLOR_SPEED_BOXESRED[local_display_theme];
            } else if (text_value <= localAirSpeed_vstall * 1.2) {
                idx = COLOR_SPEED_BOXESYELLOW[local_display_theme];
            } else if (text_value >= localAirSpeed_vne) {
                idx = COLOR_SPEED_BOXESRED[local_display_theme];
            } else if (text_value >= localAirSpeed_vne / 1.2) {
                idx = COLOR_SPEED_BOXESYELLOW[local_display_theme];
            } else {
                idx = COLOR_SPEED_BOXESGREEN[local_display_theme];
            }
            paint.setColor(idx);
            canvas.drawLine(alt_speed_barSize_x, speed_lowerCellBar, alt_speed_barSize_x, speed_upperCellBar, paint);
            if (text_value % 10 == 0) {
                // Labels go only on nonnegative multiples of 10, never on the first cell, and only
                // while the cell top is inside the bar.
                if ((text_value >= 0) && (i > 0) && (speed_lowerCellBar < vah_cy + alt_speed_barSize / 2.0f)) {
                    // Shows tens only. For example, 80 prints "08" and 120 prints "12".
                    String string = String.format(Locale.US, "%02d", text_value / 10);
                    if (speed_captionsRight) {
                        MyGraphUtils.drawStringAtPoint(canvas, textPaint, string,
                                (int) (alt_speed_barSize_x + 5 * vah_scale),
                                (int) (speed_lowerCellBar),
                                (int) (16 * vah_scale),
                                COLOR_SPEED_TEXTLABELS[local_display_theme],
                                -1, 0);
                    } else {
                        MyGraphUtils.drawStringAtPoint(canvas, textPaint, string,
                                (int) (alt_speed_barSize_x - 5 * vah_scale),
                                (int) (speed_lowerCellBar),
                                (int) (16 * vah_scale),
                                COLOR_SPEED_TEXTLABELS[local_display_theme],
                                +1, 0);
                    }
                }
            }
            speed_lowerCellBar = speed_upperCellBar + vah_scale;
            speed_upperCellBar = speed_lowerCellBar + alt_speed_boxSize;
            text_value = (int) (text_value - 5.0f);
        }
        if (speed_captionsRight) {
            canvas.drawBitmap(alt_speed_bitmapArrowRight, alt_speed_barSize_x - 18 * vah_scale, vah_cy - 4 * vah_scale, paint);
        } else {
            canvas.drawBitmap(alt_speed_bitmapArrowLeft, alt_speed_barSize_x + 4 * vah_scale, vah_cy - 4 * vah_scale, paint);
        }
        // rect
        paint.setColor(COLOR_SPEED_RECTBACK[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(speed_rDrawSpeed, paint);
        paint.setColor(COLOR_SPEED_RECTFRAME[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(v_strokewidth);
        canvas.drawRect(speed_rDrawSpeed, paint);
        // text
        if (local_pref_sources_speed == 0) {
            MyGraphUtils.drawStringInRect(canvas, textPaint, Integer.toString(((int) speed_value)),
                    speed_rDrawSpeed,
                    (int) (vah_scale * 30),
                    COLOR_GENERAL_SOURCE_P[local_display_theme],
                    0, 0, 0);
        } else {
            // The GPS source shows "-" without GPS. IAS always shows its number.
            MyGraphUtils.drawStringInRect(canvas, textPaint, localHasGPS ? Integer.toString((int) speed_value) : "-",
                    speed_rDrawSpeed,
                    (int) (vah_scale * 30),
                    COLOR_GENERAL_SOURCE_GPS[local_display_theme],
                    0, 0, 0);
        }
        // units
        MyGraphUtils.drawStringInRect(canvas, textPaint, localSpeedUnits,
                speed_rDrawSpeedDown,
                (int) (16 * vah_scale),
                COLOR_SPEED_TEXTUNITS[local_display_theme],
                0, 0, 0);
        // source label
        canvas.save();
        // Same rotated-label layout as the compass source label.
        canvas.rotate(-90.0f, speed_rDrawSpeedDownRight.left, speed_rDrawSpeedDownRight.top);
        MyGraphUtils.drawStringInRect(canvas, textPaint, (local_pref_sources_speed == 0) ? "IAS" : "GPS",
                speed_rDrawSpeedDownRight, (int) (vah_scale * 16), COLOR_GENERAL_SOURCE_LABELS[local_display_theme], 0, 0, 0);
        canvas.restore();
        // G
        String string = String.format(Locale.US, "G %.1f/%.1f", local_G, local_Gmax);
        MyGraphUtils.drawStringAtPointWithConstraints(canvas, textPaint, string, (int) g_x, (int) ((g_y0 + g_y1) / 2), (int) (vah_scale * 16), COLOR_SPEED_TEXTG[local_display_theme], 0, 0, vah_x0, vah_x1, vah_y0, vah_y1);
    }
}
