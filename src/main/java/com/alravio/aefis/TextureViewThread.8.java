package com.alravio.aefis;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.TextureView;
import android.view.View;
import java.util.Locale;

class TextureViewThread extends TextureView implements TextureView.SurfaceTextureListener, Runnable,View.OnTouchListener
{
    private Paint paint;
    private TextPaint textPaint;

    /**
     * Every colour table is indexed by local_display_theme and holds four entries, so the theme
     * must stay in 0..3 or drawing throws ArrayIndexOutOfBoundsException.
     */
    private static final int COLOR_GENERAL_SOURCE_LABELS[] = {0xffd0d0d0,0xffd0d0d0,0xff808080,0xff808080};
    private static final int COLOR_GENERAL_SOURCE_GPS[]    = {0xffffffff,0xffffffff,0xffff00ff,0xffff00ff};
    private static final int COLOR_GENERAL_SOURCE_MAG[]    = {0xffbbbbbb,0xffbbbbbb,0xffffff00,0xffffff00};
    private static final int COLOR_WINDOW_BACK[]           = {0xff000000,0xff000000,0xff000000,0xff000000};
    private static final int COLOR_WINDOW_FRAME[]          = {0xffffffff,0xffffffff,0xffffffff,0xffffffff};
    private static final int COLOR_WINDOW_FONT[]           = {0xffffffff,0xffffffff,0xffffffff,0xffffffff};
    private static final int COLOR_HSI_CI_HC[]             = {0xffffffff,0xffffffff,0xff00ffff,0xff00ffff};
    private static final int COLOR_HSI_CI_NC[]             = {0xff808080,0xff808080,0xff00ff00,0xff00ff00};
    private static final int COLOR_HSI_CI_DOTS[]           = {0xffffffff,0xffffffff,0xffff8000,0xffff8000};
    private static final int COLOR_HSI_TICKS[]             = {0xffffffff,0xffffffff,0xff808080,0xff808080};
    private static final int COLOR_HSI_TICKLABELS[]        = {0xffffffff,0xffffffff,0xffffffff,0xffffffff};
    private static final int COLOR_TEXT_LABELS[]           = {0xffa0a0a0,0xffa0a0a0,0xffa0a0a0,0xffa0a0a0};
    private static final int COLOR_TEXT_DEST[]             = {0xffbbbbbb,0xffbbbbbb,0xff00ffff,0xff00ffff};
    private static final int COLOR_TEXT_BATTERY[]          = {0xffbbbbbb,0xffbbbbbb,0xffffff00,0xffffff00};
    private static final int COLOR_TEXT_TIME[]             = {0xffbbbbbb,0xffbbbbbb,0xffffff00,0xffffff00};


    private int local_appMessageValid = 0;
    private String local_appMessage = "";


    /**
     * 0 selects the compass heading; any other value selects the GPS heading and labels it GPS.
     */
    private int local_pref_sources_heading_hsi = 0;

    private int local_display_theme = 0;

    // local pre-calc's for drawing
    private Bitmap hsi_bitmapHeadingFixedTriangle;
    private float hsi_bitmapHeadingFixedTrianglex;
    private float hsi_bitmapHeadingFixedTriangley;
    private int hsi_r;
    private int hsi_headingValuey;
    private int hsi_headingSourcey;

    private int   text_gps_x0;
    private int   text_gps_y0;
    private int   text_dest_x1;
    private int   text_dest_y0;
    private int   text_battery_x1;
    private int   text_battery_y1;
    private int   text_ete_x1;
    private int   text_ete_y1;
    private int   text_eta_x1;
    private int   text_eta_y1;
    private int   text_time_x1;
    private int   text_time_y1;
    private int   text_textheight;
    private int   text_sep;

    private float v_strokewidth;

    private float vhsi_cx;
    private float vhsi_cy;
    private int   vhsi_w;
    private int   vhsi_h;
    private float vhsi_scale;

    private float vah_cx;
    private float vah_cy;
    private float vah_scale;


    // local variables for drawing
    private boolean localHasGPS = false;
    private boolean localHasDestination = false;
    private double  local_heading_compass = 0.0;
    private double  local_heading_gps = 0.0;
    private int     localGPSNSat = 0;
    private double  localCourseBearing0 = 0.0;
    private double  localCourseBearing = 0.0;
    private double  localCourseDistance = 0.0;
    private int     localBatteryLevel = 0;
    private String  localGPSLatStr = "";
    private String  localGPSLonStr = "";
    private String  localGPSSpeedStr = "";
    private String  localGPSAltitudeStr = "";
    private String  localDesStr = "";
    private String  localETAStr = "";
    private String  localETEStr = "";
    private String  localCourseBearingStr = "";
    private String  localCourseDistanceStr = "";
    private String  localTimeStr = "";

    private final Rect rect_info_small;


    private void draw_hsi(Canvas canvas)
    {
        double heading;
        if ( local_pref_sources_heading_hsi == 0 ) heading = local_heading_compass;
        else heading = local_heading_gps;

        int local_heading_i = (int)Math.round(heading);
        // A heading that rounds to 0 is shown as 360, so 359.6 and 0.2 both read "360" and "000"
        // never appears.
        if (local_heading_i == 0 ) local_heading_i = 360;

        boolean draw_heading = true;
        // The heading value is blanked to "-" only when the source is exactly 1 and there is no
        // GPS fix.
        if ((local_pref_sources_heading_hsi == 1) && ( ! localHasGPS ))
        {
            draw_heading = false;
        }


        // HSI
        float h = (float)(this.localCourseBearing - heading);

        float m1 = this.vhsi_cx;
        // The pointer head starts 133 scaled units above the centre; its tail ends the same
        // distance below it.
        float m2 = this.vhsi_cy - 133.0f * vhsi_scale;




        // Cross-track offset in nautical miles: metres / 1000 gives km, 0.017453 converts degrees
        // to radians, and 0.539956803 converts km to nm. For example, 5000 m at a 10 degree offset
        // gives 5 * 0.1736 * 0.54 = 0.469 nm, negated to -0.469.
        float m3 = -(float)(((this.localCourseDistance/1000.0) * Math.sin((this.localCourseBearing-this.localCourseBearing0) * 0.017453)*0.539956803));

        float m4 = 2.5f;

        // Closer destinations use a larger gain, so the deviation bar gets more sensitive on
        // approach: 2.5 at 30 nm or more, 10 between 2 and 30 nm, and 50 at 2 nm or less.
        double dist = ((this.localCourseDistance/1000.0)*0.539956803);
        if ( dist >= 30.0 )
        {
            m4 = 2.5f;
        }
        else if ( (dist < 30.0) && (dist > 2.0) )
        {
            m4 = 10.0f;
        }
        else if ( (dist <= 2.0) || (dist >= 0.0) )
        {
            m4 = 50.0f;
        }

        m3 = m3*m4;
        // The offset is clamped to +-12.5, which is the same range the dot row spans below.
        if      ( m3 >  12.5f ) m3 =  12.5f;
        else if ( m3 < -12.5f ) m3 = -12.5f;

        // For example, a 0.469 nm offset at gain 10 gives 4.69, and with hsi_r = 200 that is 46.9
        // px. Full deflection of 12.5 gives 0.625 * hsi_r.
        float m5 = -(float)(hsi_r)*(m3)/20.0f;

        // This save is balanced by the restore after the dots, so only the course indicator is
        // rotated.
        canvas.save();             // Save the current matrix
        canvas.rotate(h, this.vhsi_cx, this.vhsi_cy);

        if ( this.localHasDestination )
        {
            this.paint.setColor(COLOR_HSI_CI_HC[local_display_theme]);
        }
        else
        {
            this.paint.setColor(COLOR_HSI_CI_NC[local_display_theme]);
        }

        this.paint.setStrokeWidth(2.0f*this.v_strokewidth);
        canvas.drawLine( m1, m2                ,m1, m2+ 70.0f * this.vhsi_scale, this.paint);

        canvas.drawLine( m1, m2+ 7.0f*vhsi_scale,m1-14.0f*vhsi_scale, m2+28.0f*vhsi_scale, this.paint);
        canvas.drawLine( m1, m2+ 7.0f*vhsi_scale,m1+14.0f*vhsi_scale, m2+28.0f*vhsi_scale, this.paint);

        canvas.drawLine( m1, this.vhsi_cy+63.0f*vhsi_scale,   m1, this.vhsi_cy+133.0f*vhsi_scale, this.paint);
        // The deviation bar runs from cy-59.5 to cy+59.5 scaled units. That fits between the head,
        // which ends at cy-63, and the tail, which starts at cy+63.
        canvas.drawLine( m1+m5, m2+73.5f*vhsi_scale,m1+m5, m2+192.5f*vhsi_scale, this.paint);


        this.paint.setColor(COLOR_HSI_CI_DOTS[local_display_theme]);
        this.paint.setStrokeWidth(4.0f*this.v_strokewidth);
        float j = -12.5f;
        int k;

        // Eleven dots are drawn, at -12.5 to +12.5 in steps of 2.5. The outermost dot sits 0.3125
        // * min(w, h) from the centre.
        while ( j <= 12.5f )
        {
            k = (int)(Math.min(this.vhsi_w, this.vhsi_h) * j / 40.0);
            canvas.drawPoint(this.vhsi_cx+k, this.vhsi_cy, this.paint);
            j = j + 2.5f;
        }

        canvas.restore();




        String s;
        if ( draw_heading ) s = String.format(Locale.US, "%03d", local_heading_i);
        else s = "-";

        int c = COLOR_GENERAL_SOURCE_MAG[local_display_theme];
        if ( local_pref_sources_heading_hsi != 0 ) c = COLOR_GENERAL_SOURCE_GPS[local_display_theme];

        MyGraphUtils.drawStringAtPoint(canvas,textPaint,s, (int)vhsi_cx,  hsi_headingValuey, (int)(28.0f*vhsi_scale), c,0,0xffffffff);


        c = COLOR_GENERAL_SOURCE_LABELS[local_display_theme];
        if ( local_pref_sources_heading_hsi != 0 )
        {
            s = "GPS";
        }
        else
        {
            s = "MAG";
        }


        MyGraphUtils.drawStringAtPoint(canvas,textPaint,s, (int)vhsi_cx, hsi_headingSourcey, (int)(20.0f*vhsi_scale), c, 0, 0xffffffff);

        // The heading triangle is drawn after the restore, so it stays fixed at the top while the
        // card turns.
        canvas.drawBitmap(hsi_bitmapHeadingFixedTriangle, hsi_bitmapHeadingFixedTrianglex, hsi_bitmapHeadingFixedTriangley, this.paint);


        canvas.save();             // Save the current matrix
        // The card is turned by -heading so that the current heading sits at the top.
        canvas.rotate((float)(-heading), this.vhsi_cx, this.vhsi_cy);

        paint.setStrokeWidth(2.0f*this.v_strokewidth);
        paint.setColor(COLOR_HSI_TICKS[local_display_theme]);


        float u = hsi_r;
        float v = u - 7.0f * vhsi_scale;
        float w = u - 14.0f * vhsi_scale;

        // There is a tick every 5 degrees, and every 10 degrees it is long (14 scaled units
        // instead of 7). Since all ticks are uniform, the start angle of cos/sin does not matter.
        for ( int i = 0; i < 360; i = i + 5)
        {
            double radians = (i*3.141592653589793)/180.0;
            float x = (float)Math.cos(radians);
            float y = (float)Math.sin(radians);

            if ( i % 10 == 0 )
            {
                canvas.drawLine(this.vhsi_cx + x * u, this.vhsi_cy + y * u, this.vhsi_cx + x * w, this.vhsi_cy + y * w, this.paint);
            }
            else
            {
                canvas.drawLine(this.vhsi_cx + x * u, this.vhsi_cy + y * u, this.vhsi_cx + x * v, this.vhsi_cy + y * v, this.paint);
            }
        }

        // Each label is drawn at the top, and then the canvas is turned by a further 30 degrees.
        // The rotations add up, and the restore below undoes all twelve.
        for ( int i = 0; i < 360; i = i + 30 )
        {


            if ( i == 0 ) s = "N";
            else if ( i == 90 ) s = "E";
            else if ( i == 180 ) s = "S";
            else if ( i == 270 ) s = "W";
            else s = String.format(Locale.US,"%2d",(i/10));

            // The labels sit at the inner end of the long ticks, at hsi_r minus 14 scaled units
            // from the centre.
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,s,(int)vhsi_cx,(int)(this.vhsi_cy-this.hsi_r + 14.0f*vhsi_scale),(int)(24.0f*vhsi_scale),COLOR_HSI_TICKLABELS[local_display_theme],0,0xffffffff);
            canvas.rotate(30.0f, this.vhsi_cx, this.vhsi_cy);

        }


        canvas.restore();


    }





    private void draw_text(Canvas canvas)
    {
        MyGraphUtils.drawStringAtPoint(canvas,textPaint,"GPS Data",text_gps_x0,text_gps_y0,text_textheight,COLOR_TEXT_LABELS[local_display_theme],0xffffffff,0xffffffff);
        if ( localHasGPS )
        {
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,localGPSLatStr,text_gps_x0,text_gps_y0+text_textheight,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],0xffffffff,0xffffffff);
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,localGPSLonStr,text_gps_x0,text_gps_y0+2*text_textheight,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],0xffffffff,0xffffffff);
            // Speed and altitude are pushed down by an extra 3 * text_sep to separate them from
            // the position lines.
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,localGPSSpeedStr,text_gps_x0,text_gps_y0+3*text_textheight+3*text_sep,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],0xffffffff,0xffffffff);
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,localGPSAltitudeStr,text_gps_x0,text_gps_y0+4*text_textheight+3*text_sep,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],0xffffffff,0xffffffff);
        }
        else
        {
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,"(no fix)",text_gps_x0,text_gps_y0+text_textheight,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],0xffffffff,0xffffffff);
            if ( localGPSNSat > 0 )
            {
                String s = String.format(Locale.US,"%d sat",localGPSNSat);
                MyGraphUtils.drawStringAtPoint(canvas,textPaint,s,text_gps_x0,text_gps_y0+2*text_textheight,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],0xffffffff,0xffffffff);
            }
        }


        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"Battery",text_battery_x1,text_battery_y1-text_textheight,text_textheight,COLOR_TEXT_LABELS[local_display_theme],0xffffffff,1);

        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localBatteryLevel  + "%",text_battery_x1,text_battery_y1,text_textheight,COLOR_TEXT_BATTERY[local_display_theme],0xffffffff,1);

        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"Destination",text_dest_x1,text_dest_y0,text_textheight,COLOR_TEXT_LABELS[local_display_theme],1,0xffffffff);
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localDesStr,text_dest_x1,text_dest_y0+text_textheight,text_textheight,COLOR_TEXT_DEST[local_display_theme],1,0xffffffff);

        // Bearing and distance are shown only when there is both a destination and a GPS fix.
        if ( this.localHasDestination && this.localHasGPS )
        {
            MyGraphUtils.drawStringAtPoint(canvas, this.textPaint, localCourseBearingStr, text_dest_x1, text_dest_y0+2*text_textheight, text_textheight, COLOR_TEXT_DEST[local_display_theme], 1, 0xffffffff);
            MyGraphUtils.drawStringAtPoint(canvas, this.textPaint, localCourseDistanceStr, text_dest_x1, text_dest_y0+3*text_textheight, text_textheight, COLOR_TEXT_DEST[local_display_theme], 1, 0xffffffff);
        }




        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"ETE",text_ete_x1,text_ete_y1-text_textheight,text_textheight,COLOR_TEXT_LABELS[local_display_theme],1,1);
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localETEStr,text_ete_x1,text_ete_y1,text_textheight,COLOR_TEXT_DEST[local_display_theme],1,1);

        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"ETA",text_eta_x1,text_eta_y1-text_textheight,text_textheight,COLOR_TEXT_LABELS[local_display_theme],1,1);
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localETAStr,text_eta_x1,text_eta_y1,text_textheight,COLOR_TEXT_DEST[local_display_theme],1,1);


        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"Time",text_time_x1,text_time_y1-text_textheight,text_textheight,COLOR_TEXT_LABELS[local_display_theme],1,1);
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localTimeStr,text_time_x1,text_time_y1,text_textheight,COLOR_TEXT_TIME[local_display_theme],1,1);


        // This leaves the shared paint as a yellow stroke of width 2 for whatever draws next.
        paint.setColor(0xffffff00);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
    }


    private void draw_infoWindow(Canvas canvas, Rect r)
    {
        // setColor also sets alpha, so the alpha of 130 (about 51% opaque) must be applied after
        // it.
        paint.setColor(COLOR_WINDOW_BACK[local_display_theme]);
        paint.setAlpha(130);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(r, paint);

        paint.setColor(COLOR_WINDOW_FRAME[local_display_theme]);
        // The frame is drawn fully opaque on the translucent background.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.v_strokewidth);
        canvas.drawRect(r, paint);
    }

    private void draw_infoWindow_appStatus(Canvas canvas)
    {
        // The window is drawn only while local_appMessageValid is positive.
        if ( this.local_appMessageValid <= 0 ) return;


        draw_infoWindow(canvas,rect_info_small);

        // The two lines are centred 16 scaled units above and below vah_cy.
        MyGraphUtils.drawStringAtPoint(canvas,this.textPaint,"Please wait",(int)vah_cx,(int)(vah_cy-vah_scale*16.0f),(int)(vah_scale*16.0f),COLOR_WINDOW_FONT[local_display_theme],0,0);

        MyGraphUtils.drawStringAtPoint(canvas,this.textPaint,local_appMessage,(int)vah_cx,(int)(vah_cy+vah_scale*16.0f),(int)(vah_scale*16.0f),COLOR_WINDOW_FONT[local_display_theme],0,0);
    }





}
