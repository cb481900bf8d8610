package com.alravio.aefis;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

class TextureViewThread extends TextureView implements TextureView.SurfaceTextureListener, Runnable, View.OnTouchListener {

    /**
     * Every colour table here has four entries indexed by local_display_theme, so the theme must
     * stay within 0..3 or the lookup throws.
     */
    private static final int[] COLOR_CENTER_AIRPLANETRIANGLES = new int[]{Color.WHITE, Color.WHITE, Color.BLACK, Color.WHITE};
    private static final int[] COLOR_CENTER_AIRPLANEWINGS = new int[]{Color.WHITE, Color.WHITE, Color.YELLOW, 0xFFFF8000};
    private static final int[] COLOR_CENTER_ROLLTRIANGLE = new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
    private static final int[] COLOR_CENTER_ROLLTRIANGLEFIXED = new int[]{Color.WHITE, Color.WHITE, Color.YELLOW, 0xFFFF8000};

    private int local_display_theme = 0;

    private boolean vah_enable = false;
    private int vah_x0;
    private int vah_y0;
    private int vah_w;
    private int vah_h;
    private int vah_x1;
    private int vah_y1;
    private float vah_cx;
    private float vah_cy;
    private float vah_scale;
    private float vah_xmargin0;
    private float vah_xmargin1;
    private float vah_ymargin1;
    private float v_space;

    private float horizon_pitch2pix = 0f;

    private float v_strokewidth;

    private Bitmap center_bitmapAirplane;
    private Bitmap center_bitmapFixedTriangle;
    private Bitmap center_bitmapTrapezoid;
    private Bitmap center_bitmapRollDialTriangle;

    private float compassStrip_y0 = 0;
    private float compassStrip_y1 = 0;
    private int compassStrip_TextHeight = 0; // height of heading text in pixels

    private Rect compassStrip_rDrawHeading = new Rect();
    private Rect compassStrip_rDrawHeadingDownRight = new Rect();

    private RectF slipBall_tubeOval;
    private float slipBall_circlecx;
    private float slipBall_circlecy;
    private float slipBall_circleR;
    private float slipBall_tubef0;
    private float slipBall_tubedf;
    private float slipBall_ballR;
    private float slipBall_tubeline1x0;
    private float slipBall_tubeline1y0;
    private float slipBall_tubeline1x1;
    private float slipBall_tubeline1y1;
    private float slipBall_tubeline2x0;
    private float slipBall_tubeline2y0;
    private float slipBall_tubeline2x1;
    private float slipBall_tubeline2y1;

    private float turnCoordinator_labelheight;
    private float turnCoordinator_labely0;
    private float turnCoordinator_cy;
    private float turnCoordinator_rx;
    private float turnCoordinator_ry;
    private Bitmap turnCoordinator_bitmapAirplane;

    private boolean speed_captionsRight = false;

    private final Rect external_rText = new Rect();

    private int alt_speed_boxy0 = 0;
    private int alt_speed_boxy1 = 0;
    private float alt_speed_barSize = 0;
    private float alt_speed_boxSize = 0;
    private float alt_speed_vBoxSize = 0;
    private Bitmap alt_speed_bitmapArrowLeft;
    private Bitmap alt_speed_bitmapArrowRight;
    private float qnh_x, qnh_y0, qnh_y1, g_x, g_y0, g_y1;
    private float alt_xvSpeed;

    private static final int[] COLOR_ALT_ARROW = new int[]{Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK};
    private static final int[] COLOR_SPEED_ARROW = new int[]{Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK};
    private static final int[] COLOR_BALL_TRIANGLE = new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
    private static final int[] COLOR_TC_AIRPLANE = new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};

    private final Rect speed_rDrawSpeed;
    private final Rect speed_rDrawSpeedDown;
    private final Rect speed_rDrawSpeedDownRight;

    private final Rect alt_rDrawAlt;
    private final Rect alt_rDrawAltTop;
    private final Rect alt_rDrawAltBottom;
    private final Rect alt_rDrawAltDown;
    private final Rect alt_rDrawAltLeftDown;

    private final Rect button_ahrs_CompassStripSource;
    private final Rect button_ahrs_TurnCoordinator;
    private final Rect button_ahrs_SpeedUnits;
    private final Rect button_ahrs_SpeedSource;
    private final Rect button_ahrs_AltUnits;
    private final Rect button_ahrs_AltSource;
    private final Rect button_ahrs_AltVerSpeed;
    private final Rect button_ahrs_AltQNHPlus;
    private final Rect button_ahrs_AltQNHMinus;

    /**
     * Builds all cached bitmaps, scale factors and hit/draw rectangles for the attitude display
     * from the vah_* layout fields. Those fields must already be set. When vah_enable is false, it
     * returns at once and keeps whatever was built before. Each call allocates fresh bitmaps.
     */
    private void initView_ahrs() {
        if (!vah_enable) {
            return;
        }

        Log.d("TextureViewThread", "TextureViewThread.initView_ahrs");
        Paint p = new Paint();
        p.setAntiAlias(true);
        Path path;
        path = new Path();

        // Pixels per pitch unit, so that 80 units span the larger side. An 800×480 area gives 10
        // px per unit.
        horizon_pitch2pix = Math.max(vah_w, vah_h) / 80.0f;

        float circleWidth = v_strokewidth * 5;
        // Integer truncation keeps the centre on whole pixels. With scale 2 and stroke 2,
        // circleWidth is 10, circlez is 101 and circley is 17. The bitmap is then 202×46, and the
        // triangles' lowest point (17 + 24 + 5) just fits its height.
        float circlez = (int) (circleWidth / 2 + 48 * vah_scale);
        float circley = (int) (circleWidth / 2 + 6 * vah_scale);
        center_bitmapAirplane = Bitmap.createBitmap(
                (int) (circleWidth + 96 * vah_scale),
                (int) (circleWidth + 18 * vah_scale),
                Bitmap.Config.ARGB_8888);
        Canvas c_a = new Canvas(center_bitmapAirplane);
        c_a.drawColor(Color.TRANSPARENT);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(circleWidth);
        p.setColor(COLOR_CENTER_AIRPLANETRIANGLES[local_display_theme]);
        path.reset();
        path.moveTo(circlez - 26 * vah_scale, circley);
        path.lineTo(circlez - 13 * vah_scale, circley + 12 * vah_scale);
        path.lineTo(circlez, circley);
        path.lineTo(circlez + 13 * vah_scale, circley + 12 * vah_scale);
        path.lineTo(circlez + 26 * vah_scale, circley);
        c_a.drawPath(path, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(circleWidth);
        p.setColor(COLOR_CENTER_AIRPLANEWINGS[local_display_theme]);
        path.reset();
        path.moveTo(circlez - 48 * vah_scale, circley);
        path.lineTo(circlez - 22 * vah_scale, circley);
        path.moveTo(circlez + 48 * vah_scale, circley);
        path.lineTo(circlez + 22 * vah_scale, circley);
        c_a.drawPath(path, p);

        // Filled circles at each bar end act as round caps. They reuse the wing colour still set
        // on the paint.
        p.setStyle(Paint.Style.FILL);
        c_a.drawCircle(circlez - 22 * vah_scale, circley, circleWidth / 2, p);
        c_a.drawCircle(circlez + 22 * vah_scale, circley, circleWidth / 2, p);
        c_a.drawCircle(circlez - 48 * vah_scale, circley, circleWidth / 2, p);
        c_a.drawCircle(circlez + 48 * vah_scale, circley, circleWidth / 2, p);

        p.setStyle(Paint.Style.FILL);
        p.setColor(COLOR_CENTER_AIRPLANEWINGS[local_display_theme]);
        c_a.drawCircle(circlez, circley, 6 * vah_scale, p);

        center_bitmapFixedTriangle = Bitmap.createBitmap((int) (16 * vah_scale), (int) (12 * vah_scale), Bitmap.Config.ARGB_8888);
        Canvas c_a_f = new Canvas(center_bitmapFixedTriangle);
        c_a_f.drawColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(COLOR_CENTER_ROLLTRIANGLEFIXED[local_display_theme]);
        path.reset();
        path.moveTo(8 * vah_scale, 0);
        path.lineTo(16 * vah_scale, 12 * vah_scale);
        path.lineTo(0, 12 * vah_scale);
        path.lineTo(8 * vah_scale, 0);
        c_a_f.drawPath(path, p);

        // The y values are cast to int so the trapezoid's base lies exactly on the bitmap's bottom
        // row.
        center_bitmapTrapezoid = Bitmap.createBitmap((int) (24 * vah_scale), (int) (6 * vah_scale), Bitmap.Config.ARGB_8888);
        Canvas c_a_t = new Canvas(center_bitmapTrapezoid);
        c_a_t.drawColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(COLOR_BALL_TRIANGLE[local_display_theme]);
        path.reset();
        path.moveTo(4 * vah_scale, 0);
        path.lineTo(20 * vah_scale, 0);
        path.lineTo(24 * vah_scale, (int) (6 * vah_scale));
        path.lineTo(0 * vah_scale, (int) (6 * vah_scale));
        path.lineTo(4 * vah_scale, 0);
        c_a_t.drawPath(path, p);

        center_bitmapRollDialTriangle = Bitmap.createBitmap((int) (16 * vah_scale), (int) (12 * vah_scale), Bitmap.Config.ARGB_8888);
        Canvas c_a_t2 = new Canvas(center_bitmapRollDialTriangle);
        c_a_t2.drawColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(COLOR_CENTER_ROLLTRIANGLE[local_display_theme]);
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(16 * vah_scale, 0);
        path.lineTo(8 * vah_scale, 12 * vah_scale);
        path.lineTo(0, 0);
        c_a_t2.drawPath(path, p);

        float apradius = 8 * vah_scale;
        float appx = vah_cx;
        float appy = vah_cy;
        slipBall_circlecx = appx;
        slipBall_circlecy = appy;

        // Tube radius reaches from the centre down to just above the bottom margin. It leaves room
        // for 16·scale, one stroke, one ball radius and one spacing.
        float sbradius = vah_y1 - v_space - vah_ymargin1 - 16 * vah_scale - v_strokewidth - apradius - appy;
        float appdx1 = 80 * vah_scale + v_space + v_space + 8 * vah_scale + apradius;
        float sldx1 = appx - appdx1;
        // Caps the tube's half-width so wide screens keep a short arc; asin below also needs a
        // value within the radius.
        if (sldx1 > 45 * vah_scale) {
            sldx1 = 45 * vah_scale;
        }
        float sbradius2 = sbradius;
        // asin returns NaN unless |sldx1| <= sbradius2, and that NaN would carry into tubef0 and
        // tubedf.
        float sldf0 = (float) Math.asin(sldx1 / sbradius2);
        slipBall_circleR = sbradius2;
        slipBall_ballR = apradius;
        slipBall_tubedf = sldf0;
        // tubef0 + tubedf equals π/2, which points straight down in Android's clockwise y-down
        // angles. A range starting at tubef0 and spanning 2·tubedf is therefore centred under the
        // horizon centre. For example, sbradius 90 and sldx1 45 give tubedf = π/6 and tubef0 =
        // π/3.
        slipBall_tubef0 = (float) (Math.PI / 2 - sldf0);

        slipBall_tubeOval = new RectF(
                slipBall_circlecx - slipBall_circleR, slipBall_circlecy - slipBall_circleR,
                slipBall_circlecx + slipBall_circleR, slipBall_circlecy + slipBall_circleR);

        // Half-angle of the gap cut into the tube at the bottom: sin(a) = (ballR + v_space) / R,
        // so the gap's half-width at the tube centre equals the ball radius plus one spacing. For
        // example, R = 100, ballR = 16 and v_space = 4 give sin(a) = 0.2 and a ≈ 0.201 rad.
        float slipBallTubeTubeCutAngle = (float) Math.asin((slipBall_ballR + v_space) / slipBall_circleR);
        slipBall_tubeline1x0 = (float) (slipBall_circlecx + (slipBall_circleR - slipBall_ballR) * Math.sin(slipBallTubeTubeCutAngle));
        slipBall_tubeline1y0 = (float) (slipBall_circlecy + (slipBall_circleR - slipBall_ballR) * Math.cos(slipBallTubeTubeCutAngle));
        slipBall_tubeline1x1 = (float) (slipBall_circlecx + (slipBall_circleR + slipBall_ballR) * Math.sin(slipBallTubeTubeCutAngle));
        slipBall_tubeline1y1 = (float) (slipBall_circlecy + (slipBall_circleR + slipBall_ballR) * Math.cos(slipBallTubeTubeCutAngle));
        slipBall_tubeline2x0 = (float) (slipBall_circlecx + (slipBall_circleR - slipBall_ballR) * Math.sin(-slipBallTubeTubeCutAngle));
        slipBall_tubeline2y0 = (float) (slipBall_circlecy + (slipBall_circleR - slipBall_ballR) * Math.cos(-slipBallTubeTubeCutAngle));
        slipBall_tubeline2x1 = (float) (slipBall_circlecx + (slipBall_circleR + slipBall_ballR) * Math.sin(-slipBallTubeTubeCutAngle));
        slipBall_tubeline2y1 = (float) (slipBall_circlecy + (slipBall_circleR + slipBall_ballR) * Math.cos(-slipBallTubeTubeCutAngle));

        turnCoordinator_rx = 54 * vah_scale;
        turnCoordinator_ry = 20 * vah_scale;
        turnCoordinator_labelheight = 14 * vah_scale;
        // The turn-coordinator label sits above the ball's inner edge, separated by one stroke and
        // two spacings. The airplane centre is one spacing above the label plus half of ry.
        turnCoordinator_labely0 = vah_cy + slipBall_circleR - slipBall_ballR - v_strokewidth - v_space * 2 - turnCoordinator_labelheight;
        turnCoordinator_cy = turnCoordinator_labely0 - v_space - turnCoordinator_ry / 2;
        // Bitmap is 2·rx by 2·ry, so (rx, ry) is its centre.
        turnCoordinator_bitmapAirplane = Bitmap.createBitmap((int) (turnCoordinator_rx * 2), (int) (turnCoordinator_ry * 2), Bitmap.Config.ARGB_8888);
        Canvas c_turn = new Canvas(turnCoordinator_bitmapAirplane);
        c_turn.drawColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.FILL);
        c_turn.drawCircle(turnCoordinator_rx, turnCoordinator_ry, turnCoordinator_ry * 0.4f, p);
        path.reset();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(COLOR_TC_AIRPLANE[local_display_theme]);
        p.setStrokeWidth(3.0f * vah_scale);
        path.moveTo(turnCoordinator_rx * 0, turnCoordinator_ry);
        path.lineTo(turnCoordinator_rx * 2, turnCoordinator_ry);
        path.lineTo(turnCoordinator_rx, turnCoordinator_ry * 1.2f);
        path.close();
        c_turn.drawPath(path, p);
        path.reset();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(COLOR_TC_AIRPLANE[local_display_theme]);
        p.setStrokeWidth(3.0f * vah_scale);
        path.moveTo(turnCoordinator_rx * 0.7f, turnCoordinator_ry * 0.5f);
        path.lineTo(turnCoordinator_rx * 1.3f, turnCoordinator_ry * 0.5f);
        path.moveTo(turnCoordinator_rx, turnCoordinator_ry * 0.0f);
        path.lineTo(turnCoordinator_rx, turnCoordinator_ry);
        c_turn.drawPath(path, p);
        // Resets the cap to the paint default because the same Paint is reused for the later
        // shapes.
        p.setStrokeCap(Paint.Cap.BUTT);

        compassStrip_TextHeight = (int)(24 * vah_scale);
        compassStrip_y0 = vah_y0;
        // The strip is the text height plus 12·scale tall. With scale 1 that is 36 px, and the
        // heading box inside is 30 px tall.
        compassStrip_y1 = compassStrip_y0 + compassStrip_TextHeight + 12 * vah_scale;
        compassStrip_rDrawHeading = new Rect(
                (int) (vah_cx - compassStrip_TextHeight - 4 * vah_scale),
                (int) (compassStrip_y0 + 3 * vah_scale),
                (int) (vah_cx + compassStrip_TextHeight + 4 * vah_scale),
                (int) (compassStrip_y1 - 3 * vah_scale));
        // The box below and to the right of the heading box is as wide as the heading box is tall
        // and 16·scale high.
        compassStrip_rDrawHeadingDownRight = new Rect(
                compassStrip_rDrawHeading.right, compassStrip_rDrawHeading.bottom,
                compassStrip_rDrawHeading.right + compassStrip_rDrawHeading.height(), compassStrip_rDrawHeading.bottom + (int) (16 * vah_scale)
        );

        {
            float hh8 = vah_scale * 8;
            float speedVisibleBottom = vah_y1 - vah_ymargin1 - 56 * vah_scale - hh8;
            float speedVisibleTop = compassStrip_y1 + 16 + hh8;
            // Uses the smaller of the space above and below the centre so the tape stays
            // symmetric. It is capped at 0.6 of the width.
            float speedVisibleHalf = Math.min(vah_cy - speedVisibleTop, speedVisibleBottom - vah_cy);
            if (speedVisibleHalf > vah_w * 0.6f) {
                speedVisibleHalf = vah_w * 0.6f;
            }

            float speed_x0 = vah_x0 + v_space;
            float speed_x1 = speed_x0 + 64 * vah_scale;
            float alt_x1 = vah_x1 - v_space;
            float alt_x0 = alt_x1 - 64 * vah_scale;

            g_x = (speed_x0 + speed_x1) / 2;
            g_y0 = compassStrip_y1 + vah_scale;
            g_y1 = compassStrip_y1 + vah_scale + 20 * vah_scale;
            if (g_y1 < vah_x0 + 70 * vah_scale) {
                g_y1 = vah_x0 + 70 * vah_scale;
            }

            qnh_x = (alt_x0 + alt_x1) / 2;
            qnh_y0 = compassStrip_y1 + vah_scale;
            qnh_y1 = compassStrip_y1 + vah_scale + 20 * vah_scale;
            if (qnh_y1 < vah_x0 + 70 * vah_scale) {
                qnh_y1 = vah_x0 + 70 * vah_scale;
            }

            alt_speed_boxy0 = (int) (vah_y1 - vah_ymargin1 - 56 * vah_scale);
            alt_speed_boxy1 = (int) (vah_y1 - vah_ymargin1 - 16 * vah_scale);
            // Twelve boxes fill the visible tape height, each less one scale unit for the gap. The
            // bar is 12 boxes plus 11 gaps. With half = 120 and scale 1, boxSize is 19, barSize is
            // 239 and vBoxSize is 29.875.
            alt_speed_boxSize = 2 * speedVisibleHalf / 12 - vah_scale;
            alt_speed_barSize = 11 * vah_scale + 12 * alt_speed_boxSize;
            alt_speed_vBoxSize = alt_speed_barSize / 8;

            // Left-pointing arrow, 14×8·scale, with a 4·scale head and a shaft 4·scale thick. The
            // right arrow below is its mirror.
            alt_speed_bitmapArrowLeft = Bitmap.createBitmap((int) (14 * vah_scale), (int) (8 * vah_scale), Bitmap.Config.ARGB_8888);
            Canvas c_alt_speed_a = new Canvas(alt_speed_bitmapArrowLeft);
            c_alt_speed_a.drawColor(Color.TRANSPARENT);
            p.setColor(COLOR_SPEED_ARROW[local_display_theme]);
            p.setStyle(Paint.Style.FILL);
            path.reset();
            path.moveTo(0 * vah_scale, 4 * vah_scale);
            path.lineTo(4 * vah_scale, 0 * vah_scale);
            path.lineTo(4 * vah_scale, 2 * vah_scale);
            path.lineTo(14 * vah_scale, 2 * vah_scale);
            path.lineTo(14 * vah_scale, 6 * vah_scale);
            path.lineTo(4 * vah_scale, 6 * vah_scale);
            path.lineTo(4 * vah_scale, 8 * vah_scale);
            path.lineTo(0 * vah_scale, 4 * vah_scale);
            path.close();
            c_alt_speed_a.drawPath(path, p);

            alt_speed_bitmapArrowRight = Bitmap.createBitmap((int) (14 * vah_scale), (int) (8 * vah_scale), Bitmap.Config.ARGB_8888);
            Canvas c_alt_speed_a2 = new Canvas(alt_speed_bitmapArrowRight);
            c_alt_speed_a2.drawColor(Color.TRANSPARENT);
            p.setColor(COLOR_ALT_ARROW[local_display_theme]);
            p.setStyle(Paint.Style.FILL);
            path.reset();
            path.moveTo(14 * vah_scale, 4 * vah_scale);
            path.lineTo(10 * vah_scale, 0 * vah_scale);
            path.lineTo(10 * vah_scale, 2 * vah_scale);
            path.lineTo(0 * vah_scale, 2 * vah_scale);
            path.lineTo(0 * vah_scale, 6 * vah_scale);
            path.lineTo(10 * vah_scale, 6 * vah_scale);
            path.lineTo(10 * vah_scale, 8 * vah_scale);
            path.lineTo(14 * vah_scale, 4 * vah_scale);
            path.close();
            c_alt_speed_a2.drawPath(path, p);

            external_rText.set(
                    (int) (speed_x1 + 16 * vah_scale), alt_speed_boxy1,
                    (int) (alt_x0 - 16 * vah_scale), (int) (alt_speed_boxy1 + 16 * vah_scale)
            );

            // Speed captions move to the right only when the left margin is wider than one
            // spacing.
            speed_captionsRight = vah_xmargin0 > v_space;
            // These Rects are final and only updated with set(), so references to them stay valid
            // across calls. The compass-strip Rects above are replaced with new objects instead.
            speed_rDrawSpeed.set((int) speed_x0, alt_speed_boxy0, (int) speed_x1, alt_speed_boxy1);
            speed_rDrawSpeedDown.set((int) speed_x0, alt_speed_boxy1, (int) speed_x1, (int) (alt_speed_boxy1 + 16 * vah_scale));
            speed_rDrawSpeedDownRight.set((int) speed_x1, alt_speed_boxy1, (int) (speed_x1 + alt_speed_boxy1 - alt_speed_boxy0), (int) (alt_speed_boxy1 + 16 * vah_scale));

            // The vertical-speed column goes left of the altitude tape when the right margin is
            // wider than one spacing. Otherwise it sits just right of the QNH centre.
            alt_xvSpeed = vah_xmargin1 > v_space ? (alt_x0 - 24 * vah_scale) : (qnh_x + vah_scale * 10);

            alt_rDrawAlt.set((int) alt_x0, alt_speed_boxy0, (int) alt_x1, alt_speed_boxy1);
            // The integer mean splits the altitude box into top and bottom halves; an odd height
            // gives the extra pixel to the bottom half.
            alt_rDrawAltTop.set((int) alt_x0, alt_speed_boxy0, (int) alt_x1, (alt_speed_boxy0 + alt_speed_boxy1) / 2);
            alt_rDrawAltBottom.set((int) alt_x0, (alt_speed_boxy0 + alt_speed_boxy1) / 2, (int) alt_x1, alt_speed_boxy1);
            alt_rDrawAltDown.set((int) alt_x0, alt_speed_boxy1, (int) alt_x1, (int) (alt_speed_boxy1 + 16 * vah_scale));
            alt_rDrawAltLeftDown.set((int) (alt_x0 - (alt_speed_boxy1 - alt_speed_boxy0)), alt_speed_boxy1, (int) alt_x0, (int) (alt_speed_boxy1 + 16 * vah_scale));

            button_ahrs_CompassStripSource.set(compassStrip_rDrawHeading.left, compassStrip_rDrawHeading.top, (int) (compassStrip_rDrawHeading.right + vah_scale * 16), compassStrip_rDrawHeading.bottom);
            // getWidth()/2 is integer division, so an odd width loses half a pixel on each side.
            button_ahrs_TurnCoordinator.set((int) (vah_cx - turnCoordinator_bitmapAirplane.getWidth() / 2), (int) (turnCoordinator_cy - turnCoordinator_bitmapAirplane.getHeight() / 2), (int) (vah_cx + turnCoordinator_bitmapAirplane.getWidth() / 2), (int) (turnCoordinator_labely0 + turnCoordinator_labelheight));
            button_ahrs_SpeedUnits.set(speed_rDrawSpeed.left, speed_rDrawSpeed.top, speed_rDrawSpeed.right, (int) (vah_y1 + 16 * vah_scale));
            button_ahrs_SpeedSource.set(speed_rDrawSpeed.right, speed_rDrawSpeed.top, (int) (speed_rDrawSpeed.right + 30 * vah_scale), vah_y1);
            button_ahrs_AltUnits.set(alt_rDrawAlt.left, alt_rDrawAlt.top, alt_rDrawAlt.right, (int) (vah_y1 + 16 * vah_scale));
            button_ahrs_AltSource.set((int) (alt_rDrawAlt.left - 30 * vah_scale), alt_rDrawAlt.top, alt_rDrawAlt.left, vah_y1);
            button_ahrs_AltVerSpeed.set((int) alt_xvSpeed, (int) (vah_cy - alt_speed_barSize / 2), (int) (alt_xvSpeed+ 24 * vah_scale), (int) (vah_cy + alt_speed_barSize / 2));
            // QNH plus and minus are the upper and lower halves of the bar. Each covers the left
            // half of the altitude tape plus 4·scale.
            button_ahrs_AltQNHPlus.set(alt_rDrawAlt.left, (int) (vah_cy - alt_speed_barSize / 2), (int) ((alt_rDrawAlt.left + alt_rDrawAlt.right) / 2 + 4 * vah_scale), (int) vah_cy);
            button_ahrs_AltQNHMinus.set(alt_rDrawAlt.left, (int) vah_cy, (int) ((alt_rDrawAlt.left + alt_rDrawAlt.right) / 2 + 4 * vah_scale), (int) (vah_cy + alt_speed_barSize / 2));
        }
        Log.d("TextureViewThread", "TextureViewThread.initView_ahrs out");
    }

}
