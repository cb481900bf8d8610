package com.alravio.aefis;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

//Custom TextureView which draws on a background thread.
// A thread is used to allow any complex rendering/computation to be offloaded from the UI thread
class TextureViewThread
    extends TextureView
    implements TextureView.SurfaceTextureListener, Runnable, View.OnTouchListener
{

    //region Class vars

    //Local reference to the activity, used for sending local broadcasts
    private final ActivityRoot mActivity;

    private int touchDownTimes = 0; //Increased by 1 for every touch shortly after the previous one, else reset to 1.
    private int touchDownX = 0;
    private int touchDownY = 0;
    private boolean touchHasMoved = false;
    private long touchDownTime = 0;
    private boolean touchIsDown = false;
    private int touchExtraPointersCount = 0; // Extra pointers has been added ontop of first

    /**
     * A long-touch task is posted here on ACTION_DOWN and removed on a move past the threshold, on
     * CANCEL and on UP.
     */
    private final Handler touchHandler;
    private final Runnable runOnLongTouchHandler;

    //endregion Class vars

    private static final int[] COLOR_BUTTON_BACK = {0xFFBBBBBB, 0xFFBBBBBB, 0xFFBBBBBB, 0xFFBBBBBB};
    private static final int[] COLOR_BUTTON_FRONT = {0xFF007AFF, 0xFF007AFF, 0xFF007AFF, 0xFF007AFF};
    private static final int[] COLOR_WINDOW_FONT = {0xFFffffff, 0xFFffffff, 0xFFffffff, 0xFFffffff}; //0xFFFFFFFF = White
    private static final int[] COLOR_WINDOW_ERROR = {0xFFFF5050, 0xFFFF5050, 0xFFFF5050, 0xFFFF5050};
    private static final int[] COLOR_WINDOW_RED = {0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000};
    private static final int[] COLOR_WINDOW_ORANGE = {0xFFFF8000, 0xFFFF8000, 0xFFFF8000, 0xFFFF8000};
    private static final int[] COLOR_WINDOW_YELLOW = {0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00};
    private static final int[] COLOR_WINDOW_GREEN = {0xFF00FF00, 0xFF00FF00, 0xFF00FF00, 0xFF00FF00};

    /**
     * This index selects one of the 4 entries in each COLOR_ array, so it must stay within 0-3.
     */
    private int local_display_theme = 0; //Copy localy to avoid delay or locks on UI thread, when is adjusted
    private int localGyroSource = 0;
    private int localAccelSource = 0;
    private int localGPSSource = 0;
    private int localGyroCalibrationStatus = 0;
    private int localAccelCalibrationStatus = 0;
    private int localAccelCalibrationAHRSStatus = 0;
    private int localCompassCalibrationStatus = 0;
    private int localCompassCalibrationCount = 0;
    private int localCompassCalibrationPercentRemainingTime = 0;

    private Paint paint;
    private TextPaint textPaint;

    private boolean vah_enable = false; //Used to avoid any operations if the left AHRS is not enabled by user
    private float        //Top left AHRS
        vah_cx, vah_cy;  //Centre x and y
    private float vah_scale; //Scale value used to scale whole AHRS: eg Circles width/height, borderline.
    private float v_strokewidth; //0 - n. Used for the Circle borderlines
    private float vah_xmargin0, vah_xmargin1, vah_ymargin0, vah_ymargin1; //Pixel with for margin for region ahrs, based on the viewport

    private boolean vhsi_enable = false; //Used to avoid any operations if the bottom vhsi is not enabled by user
    private float vhsi_xmargin0, vhsi_xmargin1, vhsi_ymargin0, vhsi_ymargin1; //Pixel with for margin for region hsi, based on the viewport
    private float v_space; //Space between vah and vhsi
    private int infowindow_showwhat;
    private final Rect button_ahrs_CompassStripSource;
    private final Rect button_ahrs_TurnCoordinator;
    private final Rect button_ahrs_SpeedUnits;
    private final Rect button_ahrs_SpeedSource;
    private final Rect button_ahrs_AltUnits;
    private final Rect button_ahrs_AltSource;
    private final Rect button_ahrs_AltVerSpeed;
    private final Rect button_ahrs_AltQNHPlus;
    private final Rect button_ahrs_AltQNHMinus;
    private final Rect button_hsi_HeadingSource;
    private final Rect button_hsi_Des;
    private final Rect button_hsi_time;
    private final Rect button_calib_Auto;
    private final Rect button_calib_Close;
    private final Rect button_calib_RPYRollRight;
    private final Rect button_calib_RPYRollLeft;
    private final Rect button_calib_RPYPitchUp;
    private final Rect button_calib_RPYPitchDown;
    private final Rect button_calib_RPYYawRight;
    private final Rect button_calib_RPYYawLeft;
    private final Rect rect_info_small;
    private final Rect rect_info_large;
    private final Rect button_tutorial_ok;
    private final Rect button_tutorial_cancel;

    //region TextureView surface create, destroyed and size and touch interface

    private void initViews_margins() {
        //region Define margin offset

        //Define default margins in display pixels.

        vah_xmargin0 = v_space;
        vah_xmargin1 = v_space;
        // A stroke is centred on its path, so half the stroke width is the part that would extend
        // above the top edge.
        vah_ymargin0 = v_strokewidth*0.5f; //Avoid stroke being cut on top
        vah_ymargin1 = v_space;
        vhsi_xmargin0 = v_space;
        vhsi_xmargin1 = v_space;
        vhsi_ymargin0 = v_space;
        vhsi_ymargin1 = v_space;


        //endregion Define margin offset
    }


    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture arg0) {

    }

    //endregion TextureView surface create, destroyed and size and touch interface

    private void draw_infoWindow_calibCompass(Canvas canvas){
        // The window background is drawn first so the text and meter drawn afterwards end up on
        // top of it.
        draw_infoWindow(canvas, rect_info_large);

        MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                "Calibrating",
                (int)vah_cx,
                (int)(vah_cy-(62.0f*vah_scale)),
                (int)(16.0f*vah_scale),
                COLOR_WINDOW_FONT[local_display_theme], 0,0);
        int small_rectangle;
        // Strength bands are 25 counts wide: 0-24 shows Insufficient, 25-49 Weak, 50-74 Good, and
        // 75 or more falls to the default branch, Strong.
        final int calibval=localCompassCalibrationCount/25;

        switch(calibval){
            case 0: MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                "Insufficient",

                (int)vah_cx,
                (int)(vah_cy-(38.0f*vah_scale)),
                    (int) (24.0f*vah_scale),
                COLOR_WINDOW_RED[local_display_theme], 0,0);
                            break;
            case 1: MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                "Weak",
                (int)vah_cx,
                (int)(vah_cy-(38.0f*vah_scale)),
                    (int) (24.0f*vah_scale),
                COLOR_WINDOW_ORANGE[local_display_theme], 0,0);
                            break;
                case 2: MyGraphUtils.drawStringAtPoint(canvas,
                        textPaint,
                        "Good",
                        (int)vah_cx,
                        (int)(vah_cy-(38.0f*vah_scale)),
                        (int) (24.0f*vah_scale),
                        COLOR_WINDOW_YELLOW[local_display_theme], 0,0);
                            break;
            default: MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                "Strong",
                (int)vah_cx,
                (int)(vah_cy-(38.0f*vah_scale)),
                    (int) (24.0f*vah_scale),
                COLOR_WINDOW_GREEN[local_display_theme], 0,0);
                        break;
        }
        //Draw meter
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        small_rectangle= (int) (15.f*vah_scale);
        Rect mRect =new Rect(0,0,small_rectangle,small_rectangle);
        // One square is drawn per 5 counts, starting at i=0, so a count of 0 still draws one red
        // square. For example, a count of 60 draws 13 squares: two full rows of 5 and then 50, 55
        // and 60 in the third row.
        for(int i=0; i<=localCompassCalibrationCount; i+=5){
            int i_divby25=i/25;
            // The column is (i mod 25)/5 using integer division, giving 0..4. Starting at 2.5
            // squares left of vah_cx centres the five columns on the AHRS centre.
            int x= (int) (vah_cx - 2.5*small_rectangle + ((i-(25*i_divby25)) / 5)*small_rectangle);
            // The row is i/25, so each band of 25 counts gets its own row, stacked downward. Its
            // colour comes from the switch below.
            int y= (int) (vah_cy - 20.0f + i_divby25*small_rectangle);
            switch (i_divby25){
                case 0: paint.setColor(COLOR_WINDOW_RED[local_display_theme]);
                        break;
                case 1: paint.setColor(COLOR_WINDOW_ORANGE[local_display_theme]);
                        break;
                case 2: paint.setColor(COLOR_WINDOW_YELLOW[local_display_theme]);
                        break;
                default: paint.setColor(COLOR_WINDOW_GREEN[local_display_theme]);
                        break;
            }
            // The square is inset by 1 px at the top and left and 2 px at the bottom and right,
            // which leaves a visible gap between neighbouring squares.
            mRect.set(x+1,y+1
                    , x+small_rectangle-2, y+small_rectangle-2);
            canvas.drawRect(mRect, paint);
        }
        // The remaining-time number is hidden at 98 and above. It sits four square rows below the
        // meter's top, plus a 10-unit scaled gap.
        if(localCompassCalibrationPercentRemainingTime<98) MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                String.valueOf(localCompassCalibrationPercentRemainingTime),
                (int)vah_cx,
                (int)(vah_cy-20.0f+(4*small_rectangle)+(10.0f*vah_scale)),
                (int)(16.0f*vah_scale),
                COLOR_WINDOW_FONT[local_display_theme], 0,0);
        //Stop button
        paint.setColor(COLOR_BUTTON_BACK[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(button_calib_Close, paint);
        // The label is drawn after the filled rectangle so it stays visible over the button
        // background.
        MyGraphUtils.drawStringInRect(canvas, textPaint, "Stop", button_calib_Close,
                (int)(16.0f*vah_scale),
                COLOR_BUTTON_FRONT[local_display_theme], 0, 0, 0);

    }

    private void draw_infoWindow_sensorsMissing(Canvas canvas){
        draw_infoWindow(canvas,rect_info_small);
        String textStringHeadline="Horizon incorrect", textStringSub1, textStringSub2;
        float y_headline, y_start;
        int n_errors=0;
        // Each source reported as 0 counts as one missing line. The count only decides vertical
        // placement; with no errors the else branch places the headline alone.
        if(0==localGyroSource) n_errors++;
        if(0==localAccelSource) n_errors++;
        if(0==localGPSSource) n_errors++;
        //Define position of headline and of the error lines, based on how many errors
        if(1==n_errors){ y_headline=-0.8f; y_start=0.8f; }
        else if(2==n_errors){ y_headline=-1.0f; y_start=0.5f; }
        else if(3==n_errors){ y_headline=-1.5f; y_start=0.0f; }
        else { y_headline=-2.0f; y_start=0.0f; }
        // The headline changes to "Sensors missing" only when gyro or accel is missing. A missing
        // GPS alone keeps "Horizon incorrect".
        if(0==localGyroSource){textStringSub1="No gyroscopes"; textStringHeadline="Sensors missing"
            ; MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                textStringSub1,
                (int)vah_cx,
                (int)(vah_cy+(y_start*20.0f*vah_scale)),
                (int)(16.0f*vah_scale),
                COLOR_WINDOW_ERROR[local_display_theme], 0,0);
            // Each drawn error line moves the next one down by one row of 20 scaled units.
            y_start+=1.0f;
        }
        if(0==localAccelSource) { textStringSub2 = "No accelerometers"; textStringHeadline = "Sensors missing";
            MyGraphUtils.drawStringAtPoint(canvas,
                    textPaint,
                    textStringSub2,
                    (int) vah_cx,
                    (int) (vah_cy + (y_start * 20.0f * vah_scale)),
                    (int) (16.0f * vah_scale),
                    COLOR_WINDOW_ERROR[local_display_theme], 0, 0);
            y_start += 1.0f;
        }
        if(0==localGPSSource) { MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                "No GPS",
                (int)vah_cx,
                (int)(vah_cy+(y_start*20.0f*vah_scale)),
                (int)(16.0f*vah_scale),
                COLOR_WINDOW_ERROR[local_display_theme], 0,0);}
        // The headline is drawn last because its text is only settled after all the checks above.
        MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                textStringHeadline,
                (int)(vah_cx),
                (int)(vah_cy+(y_headline*20.0f*vah_scale)),
                (int)( 20.0f*vah_scale),
                COLOR_WINDOW_ERROR[local_display_theme], 0,0);



    }



    /**
     * Return codes: a positive value is a button action, 0 means an open info window took the
     * touch without an action, and -1 means nothing was hit. Only positive values are broadcast.
     */
    private int getActionFromTouch(int x, int y){
        Log.d("TextureViewThread","getActionFromTouch");
        //Start by checking the buttons of an open infowindow
        if(20 == infowindow_showwhat){ //SHOW_INFOWINDOW_TUTORIAL
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_TUTORIAL");
            if(button_tutorial_ok.contains(x,y)) {
                return 801;
            } else if(button_tutorial_cancel.contains(x,y)){
                return 802;
            }
        } else if(infowindow_showwhat==30){ //SHOW_INFOWINDOW_CALIBAHRS
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_CALIBAHRS");
            if(button_calib_RPYRollRight.contains(x,y)) {
                return 601;
            } else if(button_calib_RPYRollLeft.contains(x,y)){
                return 602;
            } else if(button_calib_RPYPitchUp.contains(x,y)){
                return 603;
            } else if(button_calib_RPYPitchDown.contains(x,y)) {
                return 604;
            } else if(button_calib_RPYYawRight.contains(x,y)) {
                return 605;
            } else if(button_calib_RPYYawLeft.contains(x,y)){
                return 606;
            } else if(button_calib_Auto.contains(x,y)) {
                return 607;
            } else if(button_calib_Close.contains(x,y)) {
                return 608;
            } else {
                // Returning 0 here stops touches from reaching the VAH and HSI buttons under the
                // calibration window.
                return 0;
            }
        } else if(infowindow_showwhat==31){ //SHOW_INFOWINDOW_CALIBAHRS_AUTO
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_CALIBAHRS_AUTO");
            return 0;

        } else if(infowindow_showwhat==40){ //SHOW_INFOWINDOW_CALIBSENSORS
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_CALIBSENSORS");
            return 0;

        } else if(infowindow_showwhat==50){ //SHOW_INFOWINDOW_CALIBCOMPASS
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_CALIBCOMPASS");
            if(button_calib_Close.contains(x,y)) {
                return 608;
            } else {
                return 0;
            }
        } else if(infowindow_showwhat==70){ //SHOW_INFOWINDOW_SENSORSMISSING
            // There is no return here, so the VAH and HSI buttons stay active while this window is
            // shown.
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_SENSORSMISSING");
            //No Close button

        }

        //Then check the VAH and HSI buttons
        if(vah_enable){ //Check VAH buttons before VHSI, so this take priority when they are overlapping
            Log.d("TextureViewThread","getActionFromTouch vah_enable");
            if (button_ahrs_AltUnits.contains(x, y)) {
                return 101;
            } else if (button_ahrs_AltSource.contains(x, y)) {
                return 102;
            } else if (button_ahrs_AltVerSpeed.contains(x, y)) {
                return 103;
            } else if (button_ahrs_SpeedUnits.contains(x, y)) {
                return 104;
            } else if (button_ahrs_SpeedSource.contains(x, y)) {
                return 105;
            } else if (button_ahrs_CompassStripSource.contains(x, y)) {
                return 106;
            } else if (button_ahrs_TurnCoordinator.contains(x, y)) {
                return 107;
            } else if (button_ahrs_AltQNHPlus.contains(x, y)) {
                return 108;
            } else if (button_ahrs_AltQNHMinus.contains(x, y)) {
                return 109;
            }

        }
        if(vhsi_enable) {
            Log.d("TextureViewThread","getActionFromTouch vhsi_enable");
            if (button_hsi_HeadingSource.contains(x, y)) {
                return 201;
            } else if (button_hsi_Des.contains(x, y)) {
                return 202;
            } else if (button_hsi_time.contains(x, y)) {
                return 203;
            }
        }
        return -1;
    }

    private void onTouch2Fingers(){
        Log.d("TextureViewThread", "onTouch2Fingers");

        // The level toggle is ignored while a gyro, accel or AHRS calibration status is non-zero,
        // or while the compass status is anything other than 1.
        if(localGyroCalibrationStatus!=0) return;
        if(localAccelCalibrationStatus!=0) return;
        if(localAccelCalibrationAHRSStatus!=0) return;
        if(localCompassCalibrationStatus!=1) return;
        Options.cur_show_levelahrs=!Options.cur_show_levelahrs;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
            Log.d("TextureViewThread","onTouch");
            int index = event.getActionIndex();
            int pId = event.getPointerId(index);
            int action = event.getAction();
            int x = (int)event.getX();
            int y = (int)event.getY();
            // The action is masked so that ACTION_POINTER_DOWN and ACTION_POINTER_UP match
            // regardless of the pointer index bits.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("TextureViewThread", "ACTION_DOWN");
                    //Reset, so the count cannot go to -1 after a dual touch where both touches are lifted
                    touchExtraPointersCount=0;

                    {   //Define the double-click by measuring time
                        long mCurrentTime = System.currentTimeMillis();
                        // A down within 200 ms of the previous down adds to the tap count,
                        // otherwise the count restarts at 1.
                        if (mCurrentTime - touchDownTime < 200) touchDownTimes++;
                        else touchDownTimes = 1;
                        touchDownTime = mCurrentTime;
                    }

                    //When a touch is detected, then post a delayed task to the handler,
                    // which will be called after a duration if it hasnt been interrupted by a touch up
                    touchHandler.postDelayed(runOnLongTouchHandler, 800);
                    touchDownX = x;
                    touchDownY = y;
                    touchIsDown = true;
                    touchHasMoved = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moving more than 20 px on either axis cancels the pending long-touch task.
                    if (Math.abs(x - touchDownX) > 20
                            || Math.abs(y - touchDownY) > 20) {
                        //Note Threshold is more than 1, to ignore a tiny swipe if the user only touch-hold on screen.
                        Log.d("TextureViewThread", "ACTION_MOVE: has moved");
                        touchHandler.removeCallbacks(runOnLongTouchHandler);
                        touchHasMoved = true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.d("TextureViewThread", "ACTION_CANCEL");
                    touchHandler.removeCallbacks(runOnLongTouchHandler);
                    touchIsDown = false;
                    touchHasMoved = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // The long-touch task is removed first, so a release before 800 ms never runs
                    // it.
                    touchHandler.removeCallbacks(runOnLongTouchHandler);
                    Log.d("TextureViewThread", "ACTION_UP");
                    // This guard skips a stray UP that follows a CANCEL. The button is picked from
                    // the release point, and touchHasMoved is not checked.
                    if (touchIsDown ) {
                        Log.d("TextureViewThread", "ACTION_UP: was down");
                        int action_tosend=getActionFromTouch(x,y);
                        // Codes 0 and -1 are not broadcast.
                        if(action_tosend>0) {
                            Log.d("TextureViewThread", "mLocalBroadcastReceiver sending action=" + action_tosend);
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("ACTION_TEXTUREVIEW"); //Match the ACTION defined in the filter and by the broadcast.sendIntent in main thread
                            messageIntent.putExtra("ACTION_TEXTUREVIEW_ACTION", action_tosend);

                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(messageIntent);
                        }
                    }
                    touchIsDown = false;
                    touchHasMoved = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // ACTION_DOWN resets this count to 0, so it only counts fingers added during
                    // the current gesture.
                    touchExtraPointersCount++;
                    Log.d("TextureViewThread", "ACTION_POINTER_DOWN nfingers="+touchExtraPointersCount);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    touchExtraPointersCount--;
                    // The toggle fires when the last extra finger lifts. With three fingers down,
                    // it fires only after both extras are lifted. The first finger's own ACTION_UP
                    // can still send a button action afterwards.
                    if(touchExtraPointersCount==0){
                        onTouch2Fingers();
                    }
                    Log.d("TextureViewThread", "ACTION_POINTER_UP nfingers="+touchExtraPointersCount);
                    break;
                default:
                    break;
            }

        return true;
    }

private void sendToast(String mString) {
    Intent messageIntent = new Intent();
    messageIntent.setAction("ACTION_TEXTUREVIEW"); //Match the ACTION defined in the filter and by the broadcast.sendIntent in main thread
    // 901 is outside the codes returned by getActionFromTouch (101-109, 201-203, 601-608,
    // 801-802), so the receiver can tell a toast apart from a button action.
    messageIntent.putExtra("ACTION_TEXTUREVIEW_ACTION",901); //Toast action
    // The message text travels in a separate extra, and only this toast action sets it.
    messageIntent.putExtra("ACTION_TEXTUREVIEW_STRING",mString);

    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(messageIntent);
}

}
