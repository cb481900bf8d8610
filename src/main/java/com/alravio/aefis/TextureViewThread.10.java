package com.alravio.aefis;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.TextureView;
import android.view.View;
import java.util.Locale;

class TextureViewThread extends TextureView implements TextureView.SurfaceTextureListener, Runnable, View.OnTouchListener
{
    /**
     * Each colour table has one entry per display theme, so local_display_theme must stay within
     * 0..3. Any other value throws ArrayIndexOutOfBoundsException on the first colour lookup.
     */
    final private static int[] COLOR_BUTTON_BACK = {0xFFBBBBBB, 0xFFBBBBBB, 0xFFBBBBBB, 0xFFBBBBBB};
    final private static int[] COLOR_BUTTON_FRONT = {0xFF007AFF, 0xFF007AFF, 0xFF007AFF, 0xFF007AFF};

    final private static int[] COLOR_AHRSCALIB_CIRCLEBACK = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    final private static int[] COLOR_AHRSCALIB_CIRCLEFRONT = {0xFFFF00FF, 0xFFFF00FF, 0xFFFF00FF, 0xFFFF00FF};

    final private static int[] COLOR_WINDOW_FONT = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    final private static int[] COLOR_WINDOW_RED = {0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000};
    final private static int[] COLOR_WINDOW_YELLOW = {0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00};
    final private static int[] COLOR_WINDOW_GREEN = {0xFF00FF00, 0xFF00FF00, 0xFF00FF00, 0xFF00FF00};

    final private Rect button_calib_Auto;
    final private Rect button_calib_Close;
    final private Rect rect_info_large;

    private Bitmap bitmapCalibrateAHRSrp, bitmapCalibrateAHRSrm;
    private Bitmap bitmapCalibrateAHRSpp, bitmapCalibrateAHRSpm;
    private Bitmap bitmapCalibrateAHRSyp, bitmapCalibrateAHRSym;

    private Paint paint;

    private TextPaint textPaint;
    /**
     * Every position and text size below is an offset from (vah_cx, vah_cy) multiplied by
     * vah_scale. Sizes are cast to int, so a scale of 1.5 gives text size 16*1.5 = 24.
     */
    private float vah_cx, vah_cy, vah_scale;

    private int local_display_theme = 0;
    /**
     * Status 1 means running, with the count shown as a percentage. Status 2 means done, and -1
     * means error.
     */
    private int localGyroCalibrationStatus = 0, localGyroCalibrationCount = 0;
    private int localAccelCalibrationStatus = 0, localAccelCalibrationCount = 0;
    private int localAccelCalibrationAHRSStatus = 0, localAccelCalibrationAHRSCount = 0;
    /**
     * Offsets in radians. The sign of each value picks which side its circle is drawn on, and the
     * text always shows the magnitude.
     */
    private float localCalibratingAHRSRPY0 = 0, localCalibratingAHRSRPY1 = 0, localCalibratingAHRSRPY2 = 0;

    /**
     * Draws the levelling window: six fixed bitmaps around the centre, one circle per offset that
     * exceeds the threshold, and the Auto and Close buttons.
     */
    private void draw_infoWindow_calibAHRS(Canvas canvas)
    {
        // The window background is drawn first so the bitmaps and text paint over it.
        draw_infoWindow(canvas, rect_info_large);

        // The x/y offsets of each bitmap are independent of the offset values; only the circles
        // move with the sign.
        canvas.drawBitmap(bitmapCalibrateAHRSrp, vah_cx+vah_scale*35, vah_cy-vah_scale*70, paint);
        canvas.drawBitmap(bitmapCalibrateAHRSrm, vah_cx-vah_scale*75, vah_cy-vah_scale*70, paint);

        canvas.drawBitmap(bitmapCalibrateAHRSpp, vah_cx-vah_scale*10, vah_cy-vah_scale*80, paint);
        canvas.drawBitmap(bitmapCalibrateAHRSpm, vah_cx-vah_scale*10, vah_cy+vah_scale*40, paint);

        canvas.drawBitmap(bitmapCalibrateAHRSyp, vah_cx+vah_scale*40, vah_cy-vah_scale*10, paint);
        canvas.drawBitmap(bitmapCalibrateAHRSym, vah_cx-vah_scale*80, vah_cy-vah_scale*10, paint);

        // offsets beyond 0.25 degrees (in radians) are shown, converted to degrees
        if(localCalibratingAHRSRPY0 > 0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", localCalibratingAHRSRPY0*57.2957), (int)(vah_scale*16), vah_cx+vah_scale*35, vah_cy-vah_scale*70, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);
        else if(localCalibratingAHRSRPY0 < -0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", -localCalibratingAHRSRPY0*57.2957), (int)(vah_scale*16), vah_cx-vah_scale*35, vah_cy-vah_scale*70, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);

        // Example: 0.02 rad * 57.2957 = 1.146, shown as "1.1". Positive values sit above the
        // centre and negative ones below.
        if(localCalibratingAHRSRPY1 > 0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", localCalibratingAHRSRPY1*57.2957), (int)(vah_scale*16), vah_cx, vah_cy-vah_scale*35, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);
        else if(localCalibratingAHRSRPY1 < -0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", -localCalibratingAHRSRPY1*57.2957), (int)(vah_scale*16), vah_cx, vah_cy+vah_scale*35, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);

        // A positive value here goes left of the centre, which is the reverse of the row for the
        // first offset.
        if(localCalibratingAHRSRPY2 > 0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", localCalibratingAHRSRPY2*57.2957), (int)(vah_scale*16), vah_cx-vah_scale*35, vah_cy, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);
        else if(localCalibratingAHRSRPY2 < -0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", -localCalibratingAHRSRPY2*57.2957), (int)(vah_scale*16), vah_cx+vah_scale*35, vah_cy, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);

        // paint is shared with the bitmap draws, so colour and style must be set here before the
        // button rectangles.
        paint.setColor(COLOR_BUTTON_BACK[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(button_calib_Auto, paint);
        canvas.drawRect(button_calib_Close, paint);

        // Labels come after the rectangles so the text lands on top of the fill.
        MyGraphUtils.drawStringInRect(canvas, textPaint, "Auto", button_calib_Auto, (int)(vah_scale*16), COLOR_BUTTON_FRONT[local_display_theme], 0, 0, 0);
        MyGraphUtils.drawStringInRect(canvas, textPaint, "Close", button_calib_Close, (int)(vah_scale*16), COLOR_BUTTON_FRONT[local_display_theme], 0,0, 0);
    }

    /**
     * Any status other than 1 shows "OK", including 0 and -1. The percentage appears only while
     * status is 1.
     */
    private void draw_infoWindow_calibAHRS_auto(Canvas canvas)
    {
        draw_infoWindow(canvas, rect_info_large);

        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "AHRS", (int)vah_cx, (int)(vah_cy-vah_scale*42), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);
        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "levelling", (int)vah_cx, (int)(vah_cy-vah_scale*18), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);

        if(localAccelCalibrationAHRSStatus != 1)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "OK", (int)vah_cx, (int)(vah_cy+vah_scale*10), (int)(vah_scale*24), COLOR_WINDOW_GREEN[local_display_theme], 0, 0);
        else
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, localAccelCalibrationAHRSCount + "%", (int)vah_cx, (int)(vah_cy+vah_scale*10), (int)(vah_scale*24), COLOR_WINDOW_YELLOW[local_display_theme], 0, 0);
    }

    /**
     * Status 1 shows progress, 2 shows OK and -1 shows ERROR. Any other value, such as 0, leaves
     * that line blank.
     */
    private void draw_infoWindow_calibSensors(Canvas canvas)
    {
        draw_infoWindow(canvas, rect_info_large);

        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "Calibrating", (int)vah_cx, (int)(vah_cy-vah_scale*70), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);
        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "sensors", (int)vah_cx, (int)(vah_cy-vah_scale*54), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);

        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "Gyroscopes", (int)vah_cx, (int)(vah_cy-vah_scale*18), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);

        if(localGyroCalibrationStatus == 1)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, localGyroCalibrationCount + "%", (int)vah_cx, (int)(vah_cy+vah_scale*0), (int)(vah_scale*24), COLOR_WINDOW_YELLOW[local_display_theme], 0, 0);
        else if(localGyroCalibrationStatus == 2)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "OK", (int)vah_cx, (int)(vah_cy+vah_scale*0), (int)(vah_scale*24), COLOR_WINDOW_GREEN[local_display_theme], 0, 0);
        else if(localGyroCalibrationStatus == -1)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "ERROR", (int)vah_cx, (int)(vah_cy+vah_scale*0), (int)(vah_scale*24), COLOR_WINDOW_RED[local_display_theme], 0, 0);

        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "Accelerometers", (int)vah_cx, (int)(vah_cy+vah_scale*32), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);

        if(localAccelCalibrationStatus == 1)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, localAccelCalibrationCount + "%", (int)vah_cx, (int)(vah_cy+vah_scale*52), (int)(vah_scale*24), COLOR_WINDOW_YELLOW[local_display_theme], 0, 0);
        else if(localAccelCalibrationStatus == 2)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "OK", (int)vah_cx, (int)(vah_cy+vah_scale*52), (int)(vah_scale*24), COLOR_WINDOW_GREEN[local_display_theme], 0, 0);
        else if(localAccelCalibrationStatus == -1)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "ERROR", (int)vah_cx, (int)(vah_cy+vah_scale*52), (int)(vah_scale*24), COLOR_WINDOW_RED[local_display_theme], 0, 0);
    }
}
