package com.alravio.aefis;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.TextureView;
import android.view.View;
import java.util.Locale;

/* package */ class TextureViewThread extends TextureView
    implements TextureView.SurfaceTextureListener, Runnable, View.OnTouchListener {
    /**
     * Every colour table has four entries, one per display theme, so local_display_theme must stay
     * within 0 to 3.
     */
    private static final int COLOR_GENERAL_SOURCE_LABELS[] = {0xffd0d0d0, 0xffd0d0d0, 0xff808080, 0xff808080};
    private static final int COLOR_GENERAL_SOURCE_GPS[] = {0xffffffff, 0xffffffff, 0xffff00ff, 0xffff00ff};
    private static final int COLOR_GENERAL_SOURCE_P[] = {0xffbbbbbb, 0xffbbbbbb, 0xffffff00, 0xffffff00};
    private static final int COLOR_ALT_BOXES [] = {0xffffffff, 0xffffffff, 0xff00ff00, 0xff00ff00};
    private static final int COLOR_ALT_TEXTLABELS[] = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int COLOR_ALT_VERTICALSPEEDUNITS[] = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int COLOR_ALT_VERTICALSPEEDLINES[] = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int COLOR_ALT_RECTBACK[] = {0xff000000, 0xff000000, 0xff000000, 0xff000000};
    private static final int COLOR_ALT_RECTFRAME[] = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int COLOR_ALT_TEXTUNITS[] = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int COLOR_ALT_TEXTQNH[] = {0xffffffff, 0xffffffff, 0xffffff00, 0xffffffff};

    private static final int COLOR_BALL_TUBE[] = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int COLOR_BALL_LINES[] = {0xff000000, 0xff000000, 0xff000000, 0xff000000};
    private static final int COLOR_BALL_BALL[] = {0xff000000, 0xff000000, 0xff000000, 0xff000000};

    private static final int COLOR_TC_TICKS[] = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    private static final int COLOR_TC_TEXT[] = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};

    private Bitmap alt_speed_bitmapArrowRight;

    private TextPaint textPaint;
    private Paint paint;

    private int local_pref_units_vspeed = 0;
    private int local_pref_units_pressure = 0;
    private int local_pref_sources_alt = 0;
    private int local_display_theme = 0;
    private int local_pref_display_vspeed_scale = 0;

    private boolean localHasGPS = false;
    private float localAltitudeBaro = 0.0f;
    private float localAltitudeGPS = 0.0f;
    private String localAltitudeUnits = "";
    private float localQNH = 0.0f;
    private float localTurnCoordinator = 0.0f;
    private float localSlipBall = 0.0f;
    private float localVSpeed = 0.0f;

    private float alt_speed_barSize = 0.0f;
    private float alt_speed_boxSize = 0.0f;
    private float alt_speed_vBoxSize = 0.0f;
    private float alt_xvSpeed;

    private final Rect alt_rDrawAlt;
    private final Rect alt_rDrawAltTop;
    private final Rect alt_rDrawAltBottom;
    private final Rect alt_rDrawAltDown;
    private final Rect alt_rDrawAltLeftDown;

    private float vah_cx;
    private float vah_cy;
    private float vah_scale;
    private int vah_x0;
    private int vah_y0;
    private int vah_x1;
    private int vah_y1;
    private float v_strokewidth;
    private float qnh_x;
    private float qnh_y0;
    private float qnh_y1;


    private void draw_alt(Canvas canvas) {
        float y0, y1;
        float alt_cx = (alt_rDrawAlt.left + alt_rDrawAlt.right) / 2.0f;

        canvas.drawBitmap(alt_speed_bitmapArrowRight,
                alt_cx - 18 * vah_scale, vah_cy - 4 * vah_scale, paint);

        float altitude = (local_pref_sources_alt== 0) ? localAltitudeBaro : localAltitudeGPS;
        int nstep, vstep, vn;
        int vn1k, vn100;
        int n, n1;
        float y;
        float xvSpeed;

        nstep = (int)altitude; // the altitude
        vstep = 50; // every digit step
        // Java's % keeps the sign of the dividend, so a negative altitude gives a zero or negative
        // n.
        n = nstep % vstep; // where we are withing the bar

        // Each 50-unit step spans one box plus a vah_scale gap. Example: n=34, boxSize 20,
        // vah_scale 2 gives y = 34 * 22 / 50 = 14.96 px of scroll.
        y = MyMath.myRound(n / (vstep / (alt_speed_boxSize + vah_scale)), 2);
        y0 = vah_cy - alt_speed_barSize / 2.0f + y - alt_speed_boxSize;
        y0 = MyMath.myRound(y0, 2);
        y1 = y0 + alt_speed_boxSize;

        // Rounds the altitude to a multiple of 50, then starts 7 steps above it. The loop walks
        // down 13 boxes, so the current value sits mid-tape. Example: 1234 gives 1200, then 1550
        // at the top.
        vn = 50 * (int)(altitude / 50.0f);
        vn += 7 * vstep;
        for (int k = 0; k <= 12; k++) {
            // A box wholly above the bar is skipped, but vn still steps down so the labels stay
            // aligned with their boxes.
            if (y0 < vah_cy - alt_speed_barSize / 2.0f && y1 < vah_cy - alt_speed_barSize / 2.0f) {
                y0 = y1 + vah_scale;
                y1 = y0 + alt_speed_boxSize;
                vn -= vstep;
                continue;
            }
            // A partly visible box is clipped to the bar's top and bottom edges.
            if (y0 < vah_cy - alt_speed_barSize / 2.0f)
                y0 = vah_cy - alt_speed_barSize / 2.0f;
            if (y1 > vah_cy + alt_speed_barSize / 2.0f)
                y1 = vah_cy + alt_speed_barSize / 2.0f;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8.0f * vah_scale);
            paint.setColor(COLOR_ALT_BOXES[local_display_theme]);
            canvas.drawLine(alt_cx, y0, alt_cx, y1, paint);

            // Only hundreds at or above zero are labelled, and the first box never is.
            if (vn % 100 == 0 && vn >= 0) {
                if (k > 0) {
                    if (y0 < vah_cy + alt_speed_barSize / 2.0f) {
                        vn1k = vn / 1000;
                        // The thousands digits are drawn only when at least half the box is
                        // visible.
                        if (alt_speed_boxSize / 2.0f + y0 < y1)
                            MyGraphUtils.drawStringAtPoint(canvas, textPaint, String.format(Locale.US, "%02d", vn1k),
                                    (int) (alt_cx - 15 * vah_scale), (int) (alt_speed_boxSize / 2.0f + y0),
                                    (int) (15 * vah_scale), COLOR_ALT_TEXTLABELS[local_display_theme], 1, 0);
                        // Example: vn=1500 gives "01" and "5".
                        vn100 = vn % 1000 / 100;
                        MyGraphUtils.drawStringAtPoint(canvas, textPaint, String.format(Locale.US, "%d", vn100),
                                (int) (alt_cx - 5 * vah_scale), (int) y0,
                                (int) (15 * vah_scale), COLOR_ALT_TEXTLABELS[local_display_theme], 1, 0);
                    }
                }
            }

            y0 = y1 + vah_scale;
            y1 = y0 + alt_speed_boxSize;
            vn -= vstep;
        }

        float localVSpeedCap;
        int localVSpeedUnits;

        // Sign of the vertical speed as +1 or -1. At zero the division gives NaN and the int cast
        // yields 0, but the value is only used when the speed exceeds the cap, so it is never zero
        // there.
        localVSpeedUnits = (int)(localVSpeed / Math.abs(localVSpeed));
        // n is the vertical speed per scale tick. For units 1 it is scale*200, for units 2 it is
        // scale*2, and any unknown unit falls back to 1.
        n = local_pref_display_vspeed_scale;
        switch (local_pref_units_vspeed) {
            case 0:
                break;
            case 1:
                n *= 200;
                break;
            case 2:
                n *= 2;
                break;
            default:
                n = 1;
                break;
        }
        // The bar stops at the fourth tick, which is the end of the scale drawn from k = -4 to 4.
        if (Math.abs(localVSpeed) <= 4 * n)
            localVSpeedCap = localVSpeed;
        else
            localVSpeedCap = 4 * n * localVSpeedUnits;

        paint.setColor((local_pref_sources_alt == 0) ? COLOR_GENERAL_SOURCE_P[local_display_theme] : COLOR_GENERAL_SOURCE_GPS[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6.0f * vah_scale);
        xvSpeed = alt_xvSpeed + 4 * vah_scale;
        // Screen y grows downward, so a climb is drawn upward by subtracting.
        canvas.drawLine(
                xvSpeed, vah_cy,
                xvSpeed, vah_cy - localVSpeedCap * alt_speed_vBoxSize / n,
                paint);

        paint.setColor(COLOR_ALT_VERTICALSPEEDLINES[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(v_strokewidth);
        canvas.drawLine(alt_xvSpeed, vah_cy - alt_speed_barSize / 2.0f, alt_xvSpeed, vah_cy + alt_speed_barSize / 2.0f, paint);
        for (int k = -4; k <= 4; k++)
            canvas.drawLine(
                    alt_xvSpeed, vah_cy + k * alt_speed_vBoxSize,
                    alt_xvSpeed + 6 * vah_scale, vah_cy + k * alt_speed_vBoxSize,
                    paint);
        for (int k = -4; k <= 4; k++) {
            if (k == 0) continue;
            n1 = 0;
            // For units 1 the labels count in 100 ft/min while n counts in ft/min. With scale 1 a
            // tick is 200 ft/min and is labelled "2". Keep this in step with the switch on n
            // above.
            switch (local_pref_units_vspeed) {
                case 0:
                    n1 = k;
                    n1 *= local_pref_display_vspeed_scale;
                    break;
                case 1:
                case 2:
                    n1 = k;
                    n1 *= local_pref_display_vspeed_scale;
                    n1 *= 2;
                    break;
                default:
                    n1 = k;
                    break;
            }
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, String.format(Locale.US, "%d", n1),
                    (int) (alt_xvSpeed + 6 * vah_scale), (int) (vah_cy + k * alt_speed_vBoxSize),
                    (int) (12 * vah_scale), COLOR_ALT_VERTICALSPEEDLINES[local_display_theme], -1, 0);
        }
        canvas.save();
        // Rotated so the unit label runs vertically beside the scale. The save/restore pair keeps
        // the rotation off later drawing.
        canvas.rotate(270.0f, (int) (alt_xvSpeed + 21 * vah_scale), (int) vah_cy);
        String label;
        switch (local_pref_units_vspeed) {
            case 0:
                label = "m/s";
                break;
            case 1:
                label = "100 ft/min";
                break;
            // Units 2 and any unknown unit both show "kt".
            default:
                label = "kt";
                break;
        }
        MyGraphUtils.drawStringAtPoint(canvas, textPaint, label,
                (int) (alt_xvSpeed + 21 * vah_scale), (int) vah_cy,
                (int) (12 * vah_scale), COLOR_ALT_VERTICALSPEEDUNITS[local_display_theme],  0,1);
        canvas.restore();

        paint.setStrokeWidth(v_strokewidth);

        // The readout box is filled after the tape so it covers the tape's middle. Moving it
        // earlier would let tape lines show through.
        paint.setColor(COLOR_ALT_RECTBACK[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(alt_rDrawAlt, paint);
        paint.setColor(COLOR_ALT_RECTFRAME[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(alt_rDrawAlt, paint);

        // Splits the readout into thousands and remainder. Example: 1234 gives "01" and "234". For
        // a negative altitude both parts come out negative.
        vn1k = (int)altitude / 1000;
        vn = (int)(altitude - vn1k * 1000);
        switch (local_pref_sources_alt) {
            case 1:
                // With GPS selected and no fix, only "-" is shown. Otherwise control falls through
                // to the normal readout.
                if (!localHasGPS) {
                    MyGraphUtils.drawStringInRect(canvas, textPaint, "-", alt_rDrawAlt, (int) (20 * vah_scale),
                            COLOR_GENERAL_SOURCE_GPS[local_display_theme], 0, 0, (int) (vah_scale));
                    break;
                }
            case 0:
            default:
                MyGraphUtils.drawStringInRect(canvas, textPaint, String.format(Locale.US, "%02d", vn1k), alt_rDrawAltBottom, (int) (20 * vah_scale),
                        (local_pref_sources_alt == 0) ? COLOR_GENERAL_SOURCE_P[local_display_theme] : COLOR_GENERAL_SOURCE_GPS[local_display_theme], -1, 0, (int) (2 * vah_scale));
                MyGraphUtils.drawStringInRect(canvas, textPaint, String.format(Locale.US, "%03d", vn), alt_rDrawAltTop, (int) (20 * vah_scale),
                        (local_pref_sources_alt == 0) ? COLOR_GENERAL_SOURCE_P[local_display_theme] : COLOR_GENERAL_SOURCE_GPS[local_display_theme], 1, 0, (int) (2 * vah_scale));
                break;
        }

        MyGraphUtils.drawStringInRect(canvas, textPaint, localAltitudeUnits, alt_rDrawAltDown, (int) (16 * vah_scale),
                COLOR_ALT_TEXTUNITS[local_display_theme], 0, 0, 0);

        if (local_pref_sources_alt == 0) {
            canvas.save();
            // Rotates 90 degrees about the box's top-right corner to write the source label
            // sideways.
            canvas.rotate(90.0f, alt_rDrawAltLeftDown.right, alt_rDrawAltLeftDown.top);
            MyGraphUtils.drawStringInRect(canvas, textPaint, "Baro", alt_rDrawAltLeftDown, (int) (16 * vah_scale),
                    COLOR_GENERAL_SOURCE_LABELS[local_display_theme], 0, 0, 0);
            canvas.restore();

            // Pressure unit 0 shows QNH as a whole number, any other unit with two decimals.
            if (local_pref_units_pressure == 0)
                MyGraphUtils.drawStringAtPointWithConstraints(canvas, textPaint, String.format(Locale.US, "QNH %.0f", localQNH),
                        (int)qnh_x,
                        (int) ((qnh_y0 + qnh_y1) / 2.0f), (int) (15.0f * vah_scale),
                        COLOR_ALT_TEXTQNH[local_display_theme], 0, 0, vah_x0, vah_x1, vah_y0, vah_y1);
            else
                MyGraphUtils.drawStringAtPointWithConstraints(canvas, textPaint, String.format(Locale.US, "QNH %.2f", localQNH),
                        (int)qnh_x,
                        (int) ((qnh_y0 + qnh_y1) / 2.0f), (int) (15.0f * vah_scale),
                        COLOR_ALT_TEXTQNH[local_display_theme], 0, 0, vah_x0, vah_x1, vah_y0, vah_y1);
        }
        else {
            canvas.save();
            canvas.rotate(90.0f, alt_rDrawAltLeftDown.right, alt_rDrawAltLeftDown.top);
            MyGraphUtils.drawStringInRect(canvas, textPaint, "GPS", alt_rDrawAltLeftDown, (int) (16 * vah_scale),
                    COLOR_GENERAL_SOURCE_LABELS[local_display_theme], 0, 0, 0);
            canvas.restore();
        }
    }

    private RectF slipBall_tubeOval; // bounds of the tube arc
    private float slipBall_ballR;
    private float slipBall_circleR;
    private float slipBall_circlecx;
    private float slipBall_circlecy;
    private float slipBall_tubef0;
    private float slipBall_tubedf;
    private float slipBall_tubeline1x0;
    private float slipBall_tubeline1y0;
    private float slipBall_tubeline1x1;
    private float slipBall_tubeline1y1;
    private float slipBall_tubeline2x0;
    private float slipBall_tubeline2y0;
    private float slipBall_tubeline2x1;
    private float slipBall_tubeline2y1;
    private void draw_ball(Canvas canvas) {
        paint.setColor(COLOR_BALL_TUBE[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is the ball diameter plus two line widths, so the round-capped arc forms a
        // tube that holds the ball.
        paint.setStrokeWidth(2 * slipBall_ballR + v_strokewidth * 2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAlpha(255);
        // drawArc takes degrees while the tube angles are in radians. The sweep of 2*tubedf runs
        // from tubef0 to tubef0 + 2*tubedf.
        canvas.drawArc(slipBall_tubeOval, (float)(slipBall_tubef0 * 180 / Math.PI),
                (float)(2 *slipBall_tubedf * 180 / Math.PI), false ,paint);

        paint.setColor(COLOR_BALL_LINES[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(v_strokewidth * 2);
        paint.setAlpha(255);
        canvas.drawLine(slipBall_tubeline1x0, slipBall_tubeline1y0, slipBall_tubeline1x1, slipBall_tubeline1y1, paint);
        canvas.drawLine(slipBall_tubeline2x0, slipBall_tubeline2y0, slipBall_tubeline2x1, slipBall_tubeline2y1, paint);

        float slipBallAngle;
        // The slip value is negated and kept within the tube's half-angle, so the ball never
        // leaves the tube.
        slipBallAngle = MyMath.LimitRange(- localSlipBall, - slipBall_tubedf, slipBall_tubedf);

        paint.setColor(COLOR_BALL_BALL[local_display_theme]);
        paint.setAlpha(255);
        // With sin on x and cos on y, angle 0 puts the ball straight below the circle centre.
        canvas.drawCircle(
                (float)(slipBall_circlecx + slipBall_circleR * Math.sin(slipBallAngle)),
                (float)(slipBall_circlecy + slipBall_circleR * Math.cos(slipBallAngle)),
                slipBall_ballR, paint);

        // The paint is shared, so the round cap is reset to stop it leaking into later drawing.
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private Bitmap turnCoordinator_bitmapAirplane;
    private float turnCoordinator_cy;
    private float turnCoordinator_labelheight;
    private float turnCoordinator_labely0;
    private void draw_turnCoordinator(Canvas canvas) {
        int w, h;
        float tmpTC;

        canvas.save();
        w = (int) (turnCoordinator_bitmapAirplane.getWidth());
        h = (int) (turnCoordinator_bitmapAirplane.getHeight());

        // turn rate scaled to a bank angle in degrees, limited to +/-45
        tmpTC = localTurnCoordinator * (180.0f / 27.0f) * 57.29578f;
        tmpTC = MyMath.LimitRange(tmpTC, -45.0f, 45.0f);
        // The airplane bitmap rotates about its own centre, and the rotation is undone by restore
        // before the ticks are drawn.
        canvas.rotate(tmpTC, vah_cx, turnCoordinator_cy);

        canvas.drawBitmap(turnCoordinator_bitmapAirplane, vah_cx - 0.5f * (float) w, turnCoordinator_cy - 0.5f * (float) h, paint);
        canvas.restore();

        float p0x, p0y, p1x, p1y, u0x, u0y;
        float s0, s1;
        // Ticks start one vah_scale outside the bitmap's half-width and are 12*vah_scale long.
        s0 = -w / 2.0f - vah_scale;
        s1 = -w / 2.0f - vah_scale - 12.0f * vah_scale;
        u0x = (float)0.0f;
        u0y = (float)0.0f;
        // u0x and u0y are zero, so this reduces to s*cos and s*sin. -0.34906 rad is about -20
        // degrees, which puts the tick 20 degrees below level.
        p0x = (float)(s0 * Math.cos(-0.34906f) - u0x * Math.sin(-0.34906f));
        p0y = (float)(s0 * Math.sin(-0.34906f) + u0y * Math.cos(-0.34906f));
        p1x = (float)(s1 * Math.cos(-0.34906f) - u0x * Math.sin(-0.34906f));
        p1y = (float)(s1 * Math.sin(-0.34906f) + u0y * Math.cos(-0.34906f));

        paint.setColor(COLOR_TC_TICKS[local_display_theme]);
        paint.setStrokeWidth(2.0f * vah_scale);
        // Level ticks, mirrored on both sides of the airplane by negating the offset.
        canvas.drawLine(vah_cx + s0, turnCoordinator_cy + 0.0f, vah_cx + s1, turnCoordinator_cy + 0.0f, paint);
        canvas.drawLine(vah_cx - s0, turnCoordinator_cy + 0.0f, vah_cx - s1, turnCoordinator_cy + 0.0f, paint);
        // The 20-degree ticks, with x mirrored and y kept so both sides point downward.
        canvas.drawLine(vah_cx + p0x, turnCoordinator_cy + p0y, vah_cx + p1x, turnCoordinator_cy + p1y, paint);
        canvas.drawLine(vah_cx - p0x, turnCoordinator_cy + p0y, vah_cx - p1x, turnCoordinator_cy + p1y, paint);

        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "2 MIN", (int) (vah_cx), (int) (turnCoordinator_labely0),
                (int) (turnCoordinator_labelheight),
                COLOR_TC_TEXT[local_display_theme], 0, -1);
    }
}
