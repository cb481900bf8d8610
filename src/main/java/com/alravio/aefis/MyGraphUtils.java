/*
 * Static drawing helpers for an Android Canvas. They place text by alignment codes, wrap
 * paragraphs, label discs, draw vector arrows with two-stroke heads, filled block and curved
 * arrows, axis triads, arcs and stacked bars. Every text-placing method reads the shared
 * textscaley, so initText should run once before text is drawn; until then the scale stays 1.0 and
 * text counts as a full textsize tall. Each method writes its own color, style, size or stroke
 * width into the caller's Paint and leaves it that way, so later drawing with the same Paint
 * inherits those settings.
 */
package com.alravio.aefis;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

class MyGraphUtils {

    /**
     * ARGB colors with the alpha byte at 0xFF, so each is fully opaque.
     */
    public static final int DARKGRAY = 0xFF606060;
    public static final int LIGHTGRAY = 0xFFA0A0A0;
    public static final int VERYLIGHTGRAY = 0xFFE0E0E0;
    public static final int CYAN = 0xFF00FFFF;
    public static final int LIGHTBLUE = 0xFF007AFF;
    public static final int LIGHTRED = 0xFFFF5000;
    public static final int ORANGE = 0xFFFF8000;
    public static final int TEAL = 0xFF008080;
    public static final int DARKCYAN = 0xFF00C8C8;

    /**
     * Alignment codes shared by the text methods: horizontal uses left/center/right, vertical uses
     * top/center/bottom, and the vertical codes reuse the same values -1, 0 and 1.
     */
    public static final int CALLIGNLEFT = -1;
    public static final int CALLIGNCENTER = 0;
    public static final int CALLIGNRIGHT = 1;
    public static final int CALLIGNTOP = -1;
    public static final int CALLIGNBOTTOM = 1;

    /**
     * Ratio of the measured height of a capital "X" to the text size. It turns a requested text
     * size into an approximate cap height for vertical placement.
     */
    private static float textscaley = 1.0f;

    /**
     * Measures "X" at size 16 and stores height/16. For example, a 12 px bound gives textscaley
     * 0.75, so a later 20 px text is treated as 15 px tall. The paint is left at size 16.
     */
    public static void initText(Paint paint) {
        paint.setTextSize(16);
        Rect rect = new Rect();
        paint.getTextBounds("X", 0, 1, rect);
        textscaley = rect.height() / 16.0f;
    }

    /**
     * Draws one line of text anchored at (x, y). The horizontal code picks which end of the
     * measured width sits on x. The vertical code picks where the estimated cap height sits
     * relative to y, and unknown codes fall back to centering. Example: width 60 centered gives
     * drawx = x - 30.
     */
    public static void drawStringAtPoint(Canvas canvas, TextPaint paint, String text, int x, int y, int textsize, int color, int alignx, int aligny) {

        if (paint == null) return;
        if (text == null) return;

        float width;
        float drawx;
        float drawy;
        float height;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textsize);
        height = textsize * textscaley;
        width = paint.measureText(text);
        switch (alignx) {
            case CALLIGNLEFT:
                drawx = x;
                break;
            case CALLIGNCENTER:
                drawx = x - width / 2;
                break;
            case CALLIGNRIGHT:
                drawx = x - width;
                break;
            default: // default to center align
                drawx = x - width / 2;
                break;
        }
        // Canvas.drawText takes y as the baseline, so top alignment pushes the baseline down by
        // the full cap height. Center alignment pushes it down by half.
        switch (aligny) {
            case CALLIGNTOP:
                drawy = y + height;
                break;
            case CALLIGNCENTER:
                drawy = y + height / 2;
                break;
            case CALLIGNBOTTOM:
                drawy = y;
                break;
            default: // default to center align
                drawy = y + height / 2;
                break;
        }

        canvas.drawText(text, drawx, drawy, paint);

    }

    /**
     * Same placement as drawStringAtPoint, then the text box is pushed back inside the given
     * limits before drawing.
     */
    public static void drawStringAtPointWithConstraints(Canvas canvas, TextPaint paint, String text, int x, int y, int textsize, int color, int alignx, int aligny, int minx, int maxx, int miny, int maxy) {

        if (paint == null) return;
        if (text == null) return;

        float width;
        float drawx;
        float drawy;
        float height;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textsize);
        height = textsize * textscaley;
        width = paint.measureText(text);
        switch (alignx) {
            case CALLIGNLEFT:
                drawx = x;
                break;
            case CALLIGNCENTER:
                drawx = x - width / 2;
                break;
            case CALLIGNRIGHT:
                drawx = x - width;
                break;
            default: // default to center align
                drawx = x - width / 2;
                break;
        }
        switch (aligny) {
            case CALLIGNTOP:
                drawy = y + height;
                break;
            case CALLIGNCENTER:
                drawy = y + height / 2;
                break;
            case CALLIGNBOTTOM:
                drawy = y;
                break;
            default: // default to center align
                drawy = y + height / 2;
                break;
        }

        // The max checks run after the min checks and win when the text is wider or taller than
        // the limits. Example: minx 0, maxx 100, width 40: drawx -10 becomes 0, and drawx 80
        // becomes 60. With width 120, drawx ends at -20.
        if (drawx < minx) drawx = minx;
        if ((drawx + width) > maxx) drawx = maxx - width;
        // drawy is the baseline, so the text spans drawy - height to drawy.
        if ((drawy - height) < miny) drawy = miny + height;
        if (drawy > maxy) drawy = maxy;

        canvas.drawText(text, drawx, drawy, paint);

    }

    /**
     * Places one line of text inside rect. marginpixels insets the text only for left, right, top
     * and bottom alignment; centered text ignores it.
     */
    public static void drawStringInRect(Canvas canvas, TextPaint paint, String text, Rect rect, int textsize, int color, int alignx, int aligny, int marginpixels) {

        if (paint == null) return;
        if (text == null) return;

        float width;
        float drawx;
        float drawy;
        float height;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textsize);
        width = paint.measureText(text);
        height = textsize * textscaley;
        switch (alignx) {
            case CALLIGNLEFT:
                drawx = rect.left + marginpixels;
                break;
            case CALLIGNCENTER:
                drawx = rect.centerX() - width / 2;
                break;
            case CALLIGNRIGHT:
                drawx = rect.right - width - marginpixels;
                break;
            default: // default to center align
                drawx = rect.centerX() - width / 2;
                break;
        }
        switch (aligny) {
            case CALLIGNTOP:
                // Example: rect.top 100, cap height 15, margin 4 gives baseline 119, so the
                // capitals start 4 px below the top edge.
                drawy = rect.top + height + marginpixels;
                break;
            case CALLIGNCENTER:
                drawy = rect.centerY() + height / 2;
                break;
            case CALLIGNBOTTOM:
                drawy = rect.bottom - marginpixels;
                break;
            default: // default to center align
                drawy = rect.centerY() + height / 2;
                break;
        }
        canvas.drawText(text, drawx, drawy, paint);
    }

    /**
     * Wraps text to rect.width() with StaticLayout, left-aligned, with no extra line spacing or
     * font padding. Lines are not clipped to rect's height, so long text runs past rect.bottom.
     * Unlike the other text methods, this one does not check for null text.
     */
    public static void drawParagraphInRect(Canvas canvas, TextPaint paint, String text, Rect rect, int textsize, int color, int marginpixels) {

        paint.setColor(color);
        paint.setTextSize(textsize);
        StaticLayout sl = StaticLayout.Builder.obtain(text, 0, text.length(), paint, rect.width())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(false)
                .build();
        // The layout draws from (0, 0), so the canvas is translated to the rect corner.
        // save/restore return the matrix unchanged for later drawing.
        canvas.save();
        canvas.translate(rect.left, rect.top);
        sl.draw(canvas);
        canvas.restore();
    }

    /**
     * Fills a disc of circlecolor, then centers the text on (cx, cy): horizontally by half the
     * measured width, vertically by half the estimated cap height.
     */
    public static void drawStringInCircle(Canvas canvas, TextPaint paint, String text, int textsize, float cx, float cy, int radius, int textcolor, int circlecolor) {

        if (paint == null) return;
        if (text == null) return;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circlecolor);
        canvas.drawCircle(cx, cy, radius, paint);

        float drawx, drawy;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textcolor);
        paint.setTextSize(textsize);
        drawx = cx - paint.measureText(text) / 2;
        drawy = cy + textsize * textscaley / 2;
        canvas.drawText(text, drawx, drawy, paint);
    }

    /**
     * Draws a line of length mag from (x1, y1) at angle radians. Canvas y grows downward, so
     * positive angles turn clockwise on screen. Each head stroke points back from the tip, 20
     * degrees (PI/9) off the reversed direction. Example: angle 0 and head size 10 put the head
     * ends at about (x2 - 9.4, y2 ± 3.4).
     */
    private static void drawVelosRadial(Canvas canvas, Paint paint, float x1, float y1, float angle, float mag, float arrowheadSize) {

        final double ARROWHEADANGLE = Math.PI / 9.0;
        float x2, y2, ax1, ay1, ax2, ay2;

        x2 = x1 + (mag * (float) Math.cos(angle));
        y2 = y1 + (mag * (float) Math.sin(angle));
        ax1 = x2 + (arrowheadSize * (float) Math.cos(angle + (Math.PI - ARROWHEADANGLE)));
        ay1 = y2 + (arrowheadSize * (float) Math.sin(angle + (Math.PI - ARROWHEADANGLE)));
        ax2 = x2 + (arrowheadSize * (float) Math.cos(angle + (Math.PI + ARROWHEADANGLE)));
        ay2 = y2 + (arrowheadSize * (float) Math.sin(angle + (Math.PI + ARROWHEADANGLE)));

        canvas.drawLine(x1, y1, x2, y2, paint);
        canvas.drawLine(x2, y2, ax1, ay1, paint);
        canvas.drawLine(x2, y2, ax2, ay2, paint);
    }

    /**
     * Converts two endpoints into the angle and length drawVelosRadial needs. Equal endpoints give
     * atan2(0, 0) = 0 and length 0, so only a head pointing along +x is drawn at the start point.
     */
    private static void drawVelos(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2, float arrowheadSize) {

        double angle = Math.atan2(y2 - y1, x2 - x1);
        double mag = Math.hypot(y2 - y1, x2 - x1);

        drawVelosRadial(canvas, paint, x1, y1, (float) angle, (float) mag, arrowheadSize);
    }

    /**
     * Filled arrow whose size comes from the rect height w, split into thirds. Example rect (0, 0,
     * 90, 30): ouw is 10 and the tip is at (0, 15). The head is 20 long and spans the full height,
     * and the shaft covers y 10..20 out to x 90.
     */
    public static void drawArrowInRectLeft(Canvas canvas, Paint paint, float xleft, float ytop, float xrt, float ybottom) {

        float w = ybottom - ytop;    // arrow width
        float ouw = w / 3;           // width of outer section of arrow
        Path pathArrowLF = new Path();
        pathArrowLF.moveTo(xleft + 0, ytop + (w / 2));
        pathArrowLF.lineTo(xleft + (2 * ouw), ytop + 0);
        pathArrowLF.lineTo(xleft + (2 * ouw), ytop + ouw);
        pathArrowLF.lineTo(xleft + (xrt - xleft), ytop + ouw);
        pathArrowLF.lineTo(xleft + (xrt - xleft), ytop + (2 * ouw));
        pathArrowLF.lineTo(xleft + (2 * ouw), ytop + (2 * ouw));
        pathArrowLF.lineTo(xleft + (2 * ouw), ytop + w);
        pathArrowLF.close();
        canvas.drawPath(pathArrowLF, paint);
    }

    /**
     * Mirror of drawArrowInRectLeft: the tip sits at xrt and the shaft runs back to xleft.
     */
    public static void drawArrowInRectRight(Canvas canvas, Paint paint, float xleft, float ytop, float xrt, float ybottom) {

        float w = ybottom - ytop;    // arrow width
        float ouw = w / 3;           // width of outer section of arrow
        Path pathArrowRF = new Path();
        pathArrowRF.moveTo(xleft + (xrt - xleft) + 0, ytop + (w / 2));
        pathArrowRF.lineTo(xleft + (xrt - xleft) - (2 * ouw), ytop + 0);
        pathArrowRF.lineTo(xleft + (xrt - xleft) - (2 * ouw), ytop + ouw);
        pathArrowRF.lineTo(xleft + 0, ytop + ouw);
        pathArrowRF.lineTo(xleft + 0, ytop + (2 * ouw));
        pathArrowRF.lineTo(xleft + (xrt - xleft) - (2 * ouw), ytop + (2 * ouw));
        pathArrowRF.lineTo(xleft + (xrt - xleft) - (2 * ouw), ytop + w);
        pathArrowRF.close();
        canvas.drawPath(pathArrowRF, paint);
    }

    /**
     * Same thirds scheme, measured on the rect width: the tip is at ytop, the head is 2/3 of the
     * width tall, and the middle-third shaft runs down to ybottom.
     */
    public static void drawArrowInRectUp(Canvas canvas, Paint paint, float xleft, float ytop, float xrt, float ybottom) {

        float w = xrt - xleft;    // arrow width
        float ouw = w / 3;           // width of outer section of arrow
        Path pathArrowF = new Path();
        pathArrowF.moveTo(xleft + (w / 2), ytop + 0);
        pathArrowF.lineTo(xleft + w, ytop + (2 * ouw));
        pathArrowF.lineTo(xleft + (2 * ouw), ytop + (2 * ouw));
        pathArrowF.lineTo(xleft + (2 * ouw), ytop + (ybottom - ytop));
        pathArrowF.lineTo(xleft + ouw, ytop + (ybottom - ytop));
        pathArrowF.lineTo(xleft + ouw, ytop + (2 * ouw));
        pathArrowF.lineTo(xleft + 0, ytop + (2 * ouw));
        pathArrowF.close();
        canvas.drawPath(pathArrowF, paint);
    }

    /**
     * Mirror of drawArrowInRectUp: the tip sits at ybottom and the shaft reaches up to ytop.
     */
    public static void drawArrowInRectDown(Canvas canvas, Paint paint, float xleft, float ytop, float xrt, float ybottom) {

        float w = xrt - xleft;    // arrow width
        float ouw = w / 3;           // width of outer section of arrow
        Path pathArrowAF = new Path();
        pathArrowAF.moveTo(xleft + (w / 2), ytop + (ybottom - ytop));
        pathArrowAF.lineTo(xleft + w, ytop + (ybottom - ytop) - (2 * ouw));
        pathArrowAF.lineTo(xleft + (2 * ouw), ytop + (ybottom - ytop) - (2 * ouw));
        pathArrowAF.lineTo(xleft + (2 * ouw), ytop + 0);
        pathArrowAF.lineTo(xleft + ouw, ytop + 0);
        pathArrowAF.lineTo(xleft + ouw, ytop + (ybottom - ytop) - (2 * ouw));
        pathArrowAF.lineTo(xleft + 0, ytop + (ybottom - ytop) - (2 * ouw));
        pathArrowAF.close();
        canvas.drawPath(pathArrowAF, paint);
    }

    /**
     * Curved band turning from the top-left corner down into a downward head. b = height - width
     * is the band thickness, and a is reduced to the inner radius. Example rect (0, 0, 50, 60): b
     * = 10 and a = 30. The arcs have radii 30 and 40 around (0, 40). The head base runs from x 20
     * to 50 at y 40, with its tip at (35, 60), the middle of the band at the rect bottom.
     */
    public static void drawArrowInRectRightDown(Canvas canvas, Paint paint, float xleft, float ytop, float xrt, float ybottom) {

        float a = xrt - xleft;    // arrow width
        float b = ybottom - ytop - a;
        float ouw = b;           // width of outer section of arrow

        a -= 2 * b;

        RectF oval1 = new RectF();
        oval1.set(xleft - a, ytop + b, xleft - a + 2 * a, ytop + b + 2 * a);

        RectF oval2 = new RectF();
        oval2.set(xleft - a - b, ytop, xleft - a - b + 2 * a + 2 * b, ytop + b + 2 * a + b);

        Path pathArrowDRF = new Path();
        pathArrowDRF.moveTo(xleft + 0, ytop + 0);
        pathArrowDRF.addArc(oval2, 270, 90);
        pathArrowDRF.lineTo(xleft + a + 2 * b, ytop + a + b);
        pathArrowDRF.lineTo(xleft + a + ouw / 2, ytop + a + 3 * b);
        pathArrowDRF.lineTo(xleft + a - b, ytop + a + b);
        pathArrowDRF.lineTo(xleft + a, ytop + a + b);
        pathArrowDRF.addArc(oval1, 0, -90);
        pathArrowDRF.lineTo(xleft, ytop);
        pathArrowDRF.close();
        canvas.drawPath(pathArrowDRF, paint);
    }

    /**
     * Mirror of drawArrowInRectRightDown about the vertical axis. Example rect (0, 0, 50, 60): the
     * arcs are centered on (50, 40), the head base spans x 0..30 at y 40, and the tip is at (15,
     * 60).
     */
    public static void drawArrowInRectLeftDown(Canvas canvas, Paint paint, float xleft, float ytop, float xrt, float ybottom) {

        float a = xrt - xleft;    // arrow width
        float b = ybottom - ytop - a;
        float ouw = b;           // width of outer section of arrow

        a -= 2 * b;

        RectF oval1 = new RectF();
        oval1.set(xleft + b + b, ytop + b, xleft + b + b + 2 * a, ytop + b + 2 * a);

        RectF oval2 = new RectF();
        oval2.set(xleft + b, ytop, xleft + b + b + 2 * a + b, ytop + b + 2 * a + b);

        Path pathArrowDRF = new Path();
        pathArrowDRF.moveTo(xrt - 0, ytop + 0);
        pathArrowDRF.addArc(oval2, 270, -90);
        pathArrowDRF.lineTo(xrt - b - a - b, ytop + a + b);
        pathArrowDRF.lineTo(xrt - a - ouw / 2, ytop + a + 3 * b);
        pathArrowDRF.lineTo(xrt + b - a, ytop + a + b);
        pathArrowDRF.lineTo(xrt - a, ytop + a + b);
        pathArrowDRF.addArc(oval1, 180, 90);
        pathArrowDRF.lineTo(xrt, ytop);
        pathArrowDRF.close();
        canvas.drawPath(pathArrowDRF, paint);
    }

    /**
     * In the four helpers, (x, y) is the arrow tip, length runs back along the shaft and width is
     * the full across-size. They only convert those values into the rect the fill methods expect.
     */
    private static void drawArrowLeft(Canvas canvas, Paint paint, float x, float y, float length, float width) {

        float w = width / 2;   // half of line thickness
        drawArrowInRectLeft(canvas, paint, x, y - w, x + length, y + w);
    }

    private static void drawArrowRight(Canvas canvas, Paint paint, float x, float y, float length, float width) {

        float w = width / 2;   // half of line thickness
        drawArrowInRectRight(canvas, paint, x - length, y - w, x, y + w);
    }

    private static void drawArrowUp(Canvas canvas, Paint paint, float x, float y, float length, float width) {

        float w = width / 2;   // half of line thickness
        drawArrowInRectUp(canvas, paint, x - w, y, x + w, y + length);
    }

    private static void drawArrowDown(Canvas canvas, Paint paint, float x, float y, float length, float width) {

        float w = width / 2;   // half of line thickness
        drawArrowInRectDown(canvas, paint, x - w, y - length, x + w, y);
    }

    /**
     * Orientation uses clock-hour codes: 0 is up, 3 right, 6 down, 9 left. Any other value draws
     * nothing.
     */
    public static void drawArrowWithOrientation(Canvas canvas, Paint paint, float x, float y, float length, float width, int orientation) {
        switch (orientation) {
            case 0:  // up
                drawArrowUp(canvas, paint, x, y, length, width);
                break;
            case 9: // left
                drawArrowLeft(canvas, paint, x, y, length, width);
                break;
            case 6:
                drawArrowDown(canvas, paint, x, y, length, width);
                break;
            case 3:
                drawArrowRight(canvas, paint, x, y, length, width);
                break;
        }
    }

    /**
     * Draws three gray arrows from (x, y): "x" diagonally up-right at half scale on each screen
     * axis, "y" to the right, and "z" straight down. Each label's baseline-left corner sits at its
     * arrow tip. The paint is left filled, gray and at size 25.
     */
    public static void drawNEDAxes(Canvas canvas, Paint paint, float x, float y, float scale) {

        paint.setColor(0xFF888888);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        drawVelos(canvas, paint, x, y, x + scale / 2, y - scale / 2, 10);
        drawVelos(canvas, paint, x, y, x + scale, y, 10);
        drawVelos(canvas, paint, x, y, x, y + scale, 10);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF888888);
        paint.setTextSize(25.0f);
        canvas.drawText("x", x + scale / 2, y - scale / 2, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF888888);
        paint.setTextSize(25.0f);
        canvas.drawText("y", x + scale, y, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF888888);
        paint.setTextSize(25.0f);
        canvas.drawText("z", x, y + scale, paint);
    }

    /**
     * Draws a single arrow between two points, each projected with the same axes as drawNEDAxes. A
     * moves along the diagonal by half scale per unit, B moves right and C moves down. Example:
     * scale 100, rollA 1, rollB and rollC 0 starts the arrow at (x + 50, y - 50), the "x" axis
     * tip.
     */
    public static void drawNEDVelos(Canvas canvas, Paint paint, float x, float y, float scale, float rollA, float rollB, float rollC, float pitchA, float pitchB, float pitchC, float headsize, int rollR, int rollG, int rollB2) {

        float rollOffset = 0.5f * scale * rollA;
        float pitchOffset = 0.5f * scale * pitchA;
        paint.setColor(0xFF888888);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        drawVelos(canvas, paint, x + scale * rollB + rollOffset, y + scale * rollC - rollOffset, x + scale * pitchB + pitchOffset, y + scale * pitchC - pitchOffset, headsize);
        paint.setShader(null);
    }

    /**
     * maxangle goes to arcTo as the sweep, so the arc spans minangle to minangle + maxangle, in
     * degrees clockwise from the 3 o'clock point. Example: 180 and 90 run from the left point to
     * the top.
     */
    public static void drawArc(Canvas canvas, Paint paint, float x, float y, float r, float minangle, float maxangle, float rollw, int rollcolor, int rollalpha) {

        RectF oval = new RectF();
        oval.set(x - r, y - r, x + r, y + r);
        Path roll = new Path();
        roll.arcTo(oval, minangle, maxangle, true);

        paint.setColor(rollcolor);
        paint.setStyle(Paint.Style.STROKE);
        // setColor also sets alpha from the color's top byte, so setAlpha must come after it to
        // take effect.
        paint.setAlpha(rollalpha);
        paint.setStrokeWidth(rollw);
        canvas.drawPath(roll, paint);

    }

    /**
     * Stacks horizontal bars of thickness barw with gaps of vskw, upward from y when g is positive
     * or zero and downward when g is negative. The loop continues while the offset stays below
     * |g|. Example: barw 4, vskw 2, g 20 gives centers at 4, 10 and 16, so lines are drawn at y -
     * 4, y - 10 and y - 16. g = 0 draws nothing.
     */
    public static void drawBar(Canvas canvas, Paint paint, float xleft, float xrt, float y, float g, float barw, float vskw, int vskRposcolor, int vskRnegcolor) {

        float drawy;

        int gg = (g < 0) ? -1 : 1;
        if (gg > 0) paint.setColor(vskRposcolor);
        else paint.setColor(vskRnegcolor);
        paint.setStrokeWidth(barw);
        paint.setStyle(Paint.Style.STROKE);
        // Starting at vskw + barw/2 leaves a gap of vskw between y and the first bar's edge,
        // because the stroke is centered on the line.
        for (float f = vskw + barw / 2; f < Math.abs(g); f += barw + vskw) {
            drawy = y - gg * f;
            canvas.drawLine(xleft, drawy, xrt, drawy, paint);
        }
    }
}
