/*
 * Draws the flight plan held in the static Waypoints data as a north-up map. The map has a white
 * background, each leg as an arrowed line, each waypoint as a dot with its name, and the last
 * known position as a dot with an aircraft symbol turned to the last bearing. Each onDraw first
 * recomputes the frame size and framescale. It then fits the waypoints into 80% of the view with
 * one shared scale, adding a small box around the position when a fix exists. The leg ending at
 * Waypoints.desIndex and the waypoint at that index are drawn in cyan, the rest in black.
 */
package com.alravio.aefis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Locale;

public class ViewWaypoints extends View {

    public ViewWaypoints(Context context) { super(context); Log.d("ViewWaypoints","create");}
    public ViewWaypoints(Context context, AttributeSet attrs) { super(context, attrs); Log.d("ViewWaypoints","create");}

    private int framew,frameh;
    /**
     * Pixels per drawing unit: 150 units span half the shorter side, so the size constants below
     * scale with the view.
     */
    private float framescale;
    private static final int ARROWLENGTH=15;
    private static final int ARROWWIDTH=8;
    private static final int AIRPLANERADIUS=15;
    private static final int DOTRADIUS=4;

    public void onTouchUp(int x,int y) {
    }

    /**
     * Runs on every draw so a change of view size is picked up. Example: 1080 by 1920 pixels gives
     * min(540, 960) / 150 = 3.6, so a dot of radius 4 is 14.4 pixels.
     */
    private void setFrame() {
        framew=getWidth();
        frameh=getHeight();
        float scalex=(float)framew/(float)2.0;
        float scaley=(float)frameh/(float)2.0;
        framescale=Math.min(scalex,scaley)/(float)150.0;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        setFrame();
        draw_waypoints(canvas);
    }

    private void draw_waypoints(Canvas canvas) {
        Paint paint = new Paint();
        TextPaint textPaint = new TextPaint();
        Path mypath = new Path();

        paint.setColor(0xffffffff);
        canvas.drawRect(0,0,framew,frameh,paint);

        long count=Waypoints.points.size();
        double minlon=0,maxlon=0,minlat=0,maxlat=0;

        // Builds the longitude/latitude bounding box. With a fix (lastTS > 0), the box starts as
        // 0.001 degrees each way around the last position, and waypoint 0 is then added like the
        // others. Without a fix, the box starts at waypoint 0. With no waypoints the box stays at
        // zero and the view centres on 0,0.
        for(int k=0;k<count;k++) {
            Waypoint pt=Waypoints.points.get(k);
            if(k==0) {
                if(Waypoints.lastTS>0) {
                    minlon=Waypoints.lastLon-0.001;
                    maxlon=Waypoints.lastLon+0.001;
                    minlat=Waypoints.lastLat-0.001;
                    maxlat=Waypoints.lastLat+0.001;
                } else {
                    minlon = pt.lon;
                    maxlon = pt.lon;
                    minlat = pt.lat;
                    maxlat = pt.lat;
                    continue;
                }
            }

            if(minlon>pt.lon) minlon=pt.lon;
            if(maxlon<pt.lon) maxlon=pt.lon;
            if(minlat>pt.lat) minlat=pt.lat;
            if(maxlat<pt.lat) maxlat=pt.lat;
        }

        double ctrlon=(maxlon+minlon)/2.0;
        double ctrlat=(maxlat+minlat)/2.0;
        // A zero span, e.g. a single waypoint and no fix, is replaced by 1 to avoid dividing by
        // zero; the point then sits at the centre.
        double diffx=maxlon-minlon; if(diffx==0) diffx=1;
        double diffy=maxlat-minlat; if(diffy==0) diffy=1;

        // The smaller of the two scales keeps the whole box inside 80% of the view, and one scale
        // for both axes maps a degree of longitude and a degree of latitude to the same length.
        // Example: spans of 0.5 by 0.2 degrees in 1000 by 800 pixels give 1600 and 3200, so 1600
        // pixels per degree is used.
        double scalex=0.8*framew/diffx;
        double scaley=0.8*frameh/diffy;
        double scale=Math.min(scalex,scaley);

        for(int k=0;k<count-1;k++) {
            final Waypoint pt1=Waypoints.points.get(k);
            final Waypoint pt2=Waypoints.points.get(k+1);
            // A leg is highlighted when it leads into the destination waypoint.
            int color=k+1==Waypoints.desIndex ?  0xff00ffff : 0xff000000;
            double posx1=framew/2.0F+(pt1.lon-ctrlon)*scale;
            // Latitude is subtracted because screen y grows downward; this keeps north at the top.
            double posy1=frameh/2.0F-(pt1.lat-ctrlat)*scale;
            double posx2=framew/2.0F+(pt2.lon-ctrlon)*scale;
            double posy2=frameh/2.0F-(pt2.lat-ctrlat)*scale;

            double d=Math.sqrt((posx2-posx1)*(posx2-posx1)+(posy2-posy1)*(posy2-posy1));
            // Legs shorter than the 1.5 dot radii cut from each end are skipped, so the ends do not
            // cross. This also keeps d above zero for the divisions below.
            if(d<(double)(DOTRADIUS*3)*framescale) continue;
            // shorten the segment at both ends so it does not touch the dots
            double xa1=posx1+(posx2-posx1)/d*1.5*DOTRADIUS*framescale;
            double ya1=posy1+(posy2-posy1)/d*1.5*DOTRADIUS*framescale;
            posx2-=(posx2-posx1)/d*1.5*DOTRADIUS*framescale;
            posy2-=(posy2-posy1)/d*1.5*DOTRADIUS*framescale;

            paint.setColor(color);
            paint.setStrokeWidth((float)2.0*framescale);
            canvas.drawLine((float)(xa1),(float)(ya1),(float)(posx2),(float)(posy2),paint);

            // arrow head at the end of the segment
            double ax=posx2-(posx2-xa1)/d*2.0*ARROWLENGTH*framescale;
            double ay=posy2-(posy2-ya1)/d*2.0*ARROWLENGTH*framescale;
            double amx=(ax+posx2)/2;
            double amy=(ay+posy2)/2;
            // The leg direction turned 90 degrees, with length equal to the shortened-to-full
            // ratio, so the barbs spread slightly less on short legs.
            double perpx=-(posy2-ay)/(2.0*ARROWLENGTH*framescale);
            double perpy=(posx2-ax)/(2.0*ARROWLENGTH*framescale);

            paint.setStrokeWidth(2*framescale);
            canvas.drawLine((float)posx2,(float)posy2,(float)(amx+ARROWWIDTH*framescale*perpx),(float)(amy+ARROWWIDTH*framescale*perpy),paint);
            canvas.drawLine((float)posx2,(float)posy2,(float)(amx-ARROWWIDTH*framescale*perpx),(float)(amy-ARROWWIDTH*framescale*perpy),paint);
        }

        // Dots are drawn after the legs so they sit on top of the line ends.
        for(int k=0;k<count;k++) {
            Waypoint pt=Waypoints.points.get(k);
            int color=k==Waypoints.desIndex ? 0xff00ffff : 0xff000000;
            double posx=framew/2.0+(pt.lon-ctrlon)*scale;
            double posy=(double)frameh/2-(pt.lat-ctrlat)*scale;

            paint.setColor(color);
            paint.setStrokeWidth(2*framescale);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float)posx,(float)posy,DOTRADIUS*framescale,paint);
        }

        // Magenta when a fix exists, red otherwise; the same colour is used for the position dot,
        // the aircraft and the text paint.
        int color = Waypoints.lastTS > 0 ? 0xffff00ff : 0xffff0000;

        double posx=framew/2.0+(Waypoints.lastLon-ctrlon)*scale;
        double posy=(double)frameh/2-(Waypoints.lastLat-ctrlat)*scale;

        paint.setColor(color);
        paint.setStrokeWidth(2*framescale);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float)posx,(float)posy,DOTRADIUS*framescale,paint);


        // Rotating about the position and then moving the origin there lets the aircraft path be
        // built around (0,0), with its nose at negative y, pointing up before rotation.
        // canvas.rotate turns clockwise by the bearing in degrees, and restore keeps the rotation
        // off the labels drawn later.
        canvas.save();
        canvas.rotate((float)Waypoints.lastBearing,(float)posx,(float)posy);
        canvas.translate((float)posx,(float)posy);
        mypath.moveTo((float)0.0,-AIRPLANERADIUS*framescale);
        mypath.lineTo(-AIRPLANERADIUS*framescale/(float)2.0,AIRPLANERADIUS*framescale);
        mypath.lineTo((float)0.0,AIRPLANERADIUS*framescale/(float)2.0);
        mypath.lineTo(AIRPLANERADIUS*framescale/(float)2.0,AIRPLANERADIUS*framescale);
        mypath.lineTo((float)0.0,-AIRPLANERADIUS*framescale);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mypath,paint);
        canvas.restore();

        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);

        for(int k=0;k<count;k++) {
            Waypoint pt = Waypoints.points.get(k);
            double x = framew / 2.0 + scale * (pt.lon - ctrlon);
            double y = frameh / 2.0 - scale * (pt.lat - ctrlat);
            // The label offset of DOTRADIUS + 20 is in raw pixels, not multiplied by framescale.
            double xt = x + DOTRADIUS + 20;
            double yt = y;
            // Only the text before the first " - " is shown; a name without it is shown whole.
            String str = pt.name.split(" - ")[0];

            MyGraphUtils.drawStringAtPoint(canvas, textPaint, String.format(Locale.US, "%s", str), (int) xt, (int) yt, 36, 0xff000000, 0xffffffff, 0);
        }

    }
}
