/*
 * A seek bar whose value is centred on zero, drawn with its own axis line, a cyan bar from the
 * centre to the pointer, "slower" and "faster" labels, and a pentagon pointer. setPosition and
 * getPosition shift the signed position by half of max to and from the underlying progress. onDraw
 * places the pointer from that same offset.
 */
package com.alravio.aefis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class MySeekBarCenter extends AppCompatSeekBar {
    private final Rect rect = new Rect();
    private final Path path = new Path();
    private final Paint paint = new Paint();
    /**
     * The axis line and the cyan bar are stroked at 1.2 times this, 6 px.
     */
    private final int lineHeight = 5;    // pix

    public void setPosition(int positionShouldHaveValueBetwenMinusMaxAndMax) {
        // Half of max is the zero point. With max 100, position -20 sets progress 30, and
        // getPosition reads 30 back as -20. With an odd max such as 101, integer division makes
        // the range -50 to 51.
        setProgress(positionShouldHaveValueBetwenMinusMaxAndMax + (getMax() / 2));
        invalidate();
    }

    public int getPosition() {
        return getProgress() - (getMax() / 2);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The standard seek bar is drawn first, and the axis, labels and pointer are painted over
        // it.
        super.onDraw(canvas);
        int baselineY = getHeight() - 1;
        baselineY -= 2;
        int baselineX = getProgress();
        // The pointer's x offset from centre is proportional to the position: width 400 and max
        // 100 give 4 px per step, so progress 70 draws at x 280; width 300 and max 200 give 1.5.
        baselineX = (getWidth() / 2) + (int) ((getWidth() / (float) getMax()) * (baselineX - (getMax() / 2)));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight * 1.2f);
        paint.setColor(Color.BLACK);
        canvas.drawLine(0, baselineY, getWidth(), baselineY, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight * 1.2f);    // Width of underline "slow" "fast" etc
        paint.setColor(Color.CYAN);
        canvas.drawLine(getWidth() / 2f, baselineY, baselineX, baselineY, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setTextSize(getHeight() * 2 / 3f);
        float width_fast = paint.measureText("faster");
        // Text sits half a stroke, 3 px, above the baseline, so the axis line doesn't cross the
        // labels.
        float textY = baselineY - lineHeight * 1.2f / 2f; // make room for axis line
        canvas.drawText("slower", 0, textY, paint);
        canvas.drawText("faster", getWidth() - width_fast, textY, paint);
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);
        // The pointer is an inverted house shape with its tip on the axis, 2·pointerHeight wide
        // and 3·pointerHeight tall; a view height of 36 gives pointerHeight 10, so 20 by 30 px.
        int pointerHeight = (getHeight() - 6) / 3;
        // path is a field reused across draws, so it is reset before the new outline.
        path.reset();
        path.moveTo(baselineX, baselineY);  // pointer tip on the axis line

        path.lineTo(baselineX - pointerHeight, baselineY - pointerHeight * 3 / 2f);
        path.lineTo(baselineX - pointerHeight, baselineY - pointerHeight * 3);
        path.lineTo(baselineX + pointerHeight, baselineY - pointerHeight * 3);
        path.lineTo(baselineX + pointerHeight, baselineY - pointerHeight * 3 / 2f);

        path.close();
        canvas.drawPath(path, paint);
    }

    public MySeekBarCenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MySeekBarCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBarCenter(Context context) {
        super(context);
    }
}
