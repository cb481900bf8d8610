package com.alravio.aefis;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

/**
 * Instrument view that acts as its own surface listener, render loop and touch listener; the init
 * methods lay out geometry and bitmaps that draw_all later uses.
 */
class TextureViewThread extends TextureView implements TextureView.SurfaceTextureListener, Runnable, View.OnTouchListener {

	private int local_display_theme = 0;
	private boolean local_pref_show_tc=true;

	// Geometry rects.
	private boolean vhsi_enable=false;
	private int vhsi_w,vhsi_h,vhsi_x0,vhsi_y0, vhsi_x1,vhsi_y1;
	private float vhsi_xmargin0,vhsi_ymargin0, vhsi_xmargin1,vhsi_ymargin1;
	private float vhsi_cx, vhsi_cy;
	private int hsi_r;
	private float vhsi_scale;
	private int text_textheight,text_sep;
	private int text_gps_x0,text_gps_y0,text_tas_x0,text_tas_y1,  text_oat_x0,text_oat_y1,
			text_battery_x1,text_battery_y1, text_dest_x1,text_dest_y0,text_ete_x1,text_ete_y1,
			text_eta_x1,text_eta_y1, text_time_x1,text_time_y1;
	private int hsi_headingSourcey, hsi_headingValuey;
	private float hsi_bitmapHeadingFixedTrianglex, hsi_bitmapHeadingFixedTriangley;
	private int v2_x0, v2_y0, v2_x1, v2_y1;
	private float v2_scale;
	private float vah_cx,vah_cy,vah_scale;


	// Colors
	private static final int[] COLOR_BACKGROUND={0xFF000000,0xFF000000,0xFF000000,0xFF000000}; // for vhsi background
	private static final int[] COLOR_SKY={0xFF000000,0xFF707070,0xFF1010D0,0xFF5A96C3};
	private static final int[] COLOR_AHRSCALIB_ARROWS={0xFF007AFF,0xFF007AFF,0xFF007AFF,0xFF007AFF};
	private static final int[] COLOR_HSI_FIXEDTRIANGLE={0xFFFFFFFF,0xFFFFFFFF,0xFFFFFF00,0xFFFF8000};

	private Paint paint;

	// Interface controls
	// Show info windows when asked
	private int infowindow_showwhat;
	/**
	 * These rects are final and updated in place with set(), so the init methods re-lay them out
	 * without replacing the objects.
	 */
	private final Rect button_calib_Auto, button_calib_Close, rect_info_small,rect_info_large;

	// Display mode (normal display)
	private final Rect button_hsi_HeadingSource, button_hsi_Des, button_hsi_time;

	// RPY calibration
	private final Rect button_calib_RPYRollRight, button_calib_RPYRollLeft, button_calib_RPYPitchUp, button_calib_RPYPitchDown,
			button_calib_RPYYawRight, button_calib_RPYYawLeft;
	private Bitmap bitmapCalibrateAHRSrp,bitmapCalibrateAHRSrm, bitmapCalibrateAHRSpp,bitmapCalibrateAHRSpm, bitmapCalibrateAHRSyp,bitmapCalibrateAHRSym;

	// Bitmap of HSI
	private Bitmap hsi_bitmapHeadingFixedTriangle;

	// Running
	private boolean isInitialized, isRunning;

	private void initView_hsi() {
		// When the HSI is disabled, its rects and the triangle bitmap are left unset; draw_all
		// only uses them when vhsi_enable is true.
		if (vhsi_enable==false) return;
		Log.d("TextureViewThread","TextureViewThread.initView_hsi");

		// Dims
		hsi_r=(int) (Math.min(vhsi_h,vhsi_w)/2-2f*vhsi_scale);

		// Bitmap triangle
		int BITMAP_WIDTH=(int) (21f*vhsi_scale);
		int BITMAP_HEIGHT=(int) (14f*vhsi_scale);
		Path path;
		hsi_bitmapHeadingFixedTriangle = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(hsi_bitmapHeadingFixedTriangle);
		canvas.drawColor(0x00000000); // transparent
		// This local Paint shadows the field, so the shared paint's color and style are not
		// changed here.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		path = new Path();
		paint.setColor(COLOR_HSI_FIXEDTRIANGLE[local_display_theme]);
		paint.setStyle(Paint.Style.FILL);
		// A tall panel puts an inverted triangle at cy-164 with the source and value text above
		// it; otherwise an upward triangle sits at cy-130 with the text below it.
		if (vhsi_h>400f*vhsi_scale) {
			hsi_headingSourcey = (int) (vhsi_cy - 220 * vhsi_scale);
			hsi_headingValuey = (int) (vhsi_cy - 196 * vhsi_scale);
			// The x offset of 10.5 is half the 21-wide bitmap, so the triangle is centred on
			// vhsi_cx.
			hsi_bitmapHeadingFixedTrianglex=vhsi_cx-10.5f*vhsi_scale;
			hsi_bitmapHeadingFixedTriangley=vhsi_cy-164*vhsi_scale;
			// Inverted triangle
			path.moveTo(vhsi_scale*10.5f, vhsi_scale*14f);
			path.lineTo(0f, 0f);
			path.lineTo(vhsi_scale*21f, 0f);
			path.close();
			canvas.drawPath(path, paint);
		} else {
			hsi_bitmapHeadingFixedTrianglex = vhsi_cx - 10.5f*vhsi_scale;
			hsi_bitmapHeadingFixedTriangley= vhsi_cy - 130* vhsi_scale; // up
			// Triangle
			path.moveTo(vhsi_scale*10.5f, 0f);
			path.lineTo(0f, vhsi_scale*14f);
			path.lineTo(vhsi_scale*21f, vhsi_scale*14f);
			path.close();
			canvas.drawPath(path, paint);
			hsi_headingValuey = (int) (vhsi_cy - 112 * vhsi_scale);
			hsi_headingSourcey = (int) (vhsi_cy - 84 * vhsi_scale);
		}
		// The button is 112*scale wide and spans both the heading source text and the triangle,
		// whichever is higher or lower, plus 18*scale of padding.
		button_hsi_HeadingSource.set((int)(vhsi_cx-56f*vhsi_scale), (int)(Math.min((float)hsi_headingSourcey,hsi_bitmapHeadingFixedTriangley)-18f*vhsi_scale),(int)(vhsi_cx+56f*vhsi_scale),(int)(Math.max((float) hsi_headingSourcey +18f*vhsi_scale,hsi_bitmapHeadingFixedTriangley+14f*vhsi_scale)+18f*vhsi_scale));

		button_hsi_Des.set((int)(vhsi_x1-100f*vhsi_scale),vhsi_y0,vhsi_x1,  vhsi_y0+ (int)(118f*vhsi_scale));
		button_hsi_time.set((int)(vhsi_x1-100f*vhsi_scale),vhsi_y1-(int)(118f*vhsi_scale),vhsi_x1,  vhsi_y1);

		Log.d("TextureViewThread","TextureViewThread.initView_hsi out");
	}

	private void initView_text() {
		if (vhsi_enable==false) return;
		Log.d("TextureViewThread","TextureViewThread.initView_text");

		// Text boxes coordinates
		text_textheight=(int) (22f*v2_scale);
		text_sep=(int) (2f*v2_scale);
		text_gps_x0=(int)(v2_x0+vhsi_xmargin0);
		text_gps_y0=(int)(v2_y0+vhsi_ymargin0);
		text_tas_x0=(int)(v2_x0+vhsi_xmargin0);
		// TAS and ETE sit two lines above OAT and ETA. At scale 1 the text height is 22 and the
		// gap is 2, so OAT ends at bottom-50 and TAS at bottom-100.
		text_tas_y1=(int)(v2_y1-vhsi_ymargin1-text_textheight*4 -text_sep*6);
		text_oat_x0=(int)(v2_x0+vhsi_xmargin0);
		text_oat_y1=(int)(v2_y1-vhsi_ymargin1-text_textheight*2 -text_sep*3);
		// Battery text is anchored at the left margin, like GPS, TAS and OAT.
		text_battery_x1=(int)(v2_x0+vhsi_xmargin0);
		text_battery_y1=(int)(v2_y1-vhsi_ymargin1);
		text_dest_x1=(int)(v2_x1-vhsi_xmargin1);
		text_dest_y0=(int)(v2_y0+vhsi_ymargin0);
		text_ete_x1=(int)(v2_x1-vhsi_xmargin1);
		text_ete_y1=(int)(v2_y1-vhsi_ymargin1-text_textheight*4 -text_sep*6);
		text_eta_x1=(int)(v2_x1-vhsi_xmargin1);
		text_eta_y1=(int)(v2_y1-vhsi_ymargin1-text_textheight*2 -text_sep*3);
		text_time_x1=(int)(v2_x1-vhsi_xmargin1);
		text_time_y1=(int)(v2_y1-vhsi_ymargin1);
	}

	private void initView_infowindow() {
		Log.d("TextureViewThread","TextureViewThread.initView_calibrate");

		// Calibration images
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		float l=(40f*vah_scale);
		float w=(21f*vah_scale);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(COLOR_AHRSCALIB_ARROWS[local_display_theme]);
		// Roll arrows get w/3 of extra height, e.g. at scale 1 they are 40x47, while pitch is
		// 21x40 and yaw is 40x21.
		bitmapCalibrateAHRSrp = Bitmap.createBitmap((int)(l), (int)(l+w/3f), Bitmap.Config.ARGB_8888);
		bitmapCalibrateAHRSrm = Bitmap.createBitmap((int)(l), (int)(l+w/3f), Bitmap.Config.ARGB_8888);
		bitmapCalibrateAHRSpp = Bitmap.createBitmap((int)(w), (int)(l), Bitmap.Config.ARGB_8888);
		bitmapCalibrateAHRSpm = Bitmap.createBitmap((int)(w), (int)(l), Bitmap.Config.ARGB_8888);
		bitmapCalibrateAHRSyp = Bitmap.createBitmap((int)(l), (int)(w), Bitmap.Config.ARGB_8888);
		bitmapCalibrateAHRSym = Bitmap.createBitmap((int)(l), (int)(w), Bitmap.Config.ARGB_8888);
		Canvas cp;

		// Roll
		cp = new Canvas(bitmapCalibrateAHRSrp); cp.drawColor(0x00000000); // transparent
		MyGraphUtils.drawArrowInRectRightDown(cp,paint, 0f,0f,bitmapCalibrateAHRSrp.getWidth(),bitmapCalibrateAHRSrp.getHeight());
		cp = new Canvas(bitmapCalibrateAHRSrm); cp.drawColor(0x00000000); // transparent
		MyGraphUtils.drawArrowInRectLeftDown(cp,paint, 0f,0f,bitmapCalibrateAHRSrm.getWidth(),bitmapCalibrateAHRSrm.getHeight());
		// Pitch
		cp = new Canvas(bitmapCalibrateAHRSpp); cp.drawColor(0x00000000); // transparent
		MyGraphUtils.drawArrowInRectUp(cp,paint, 0f,0f,w,l);
		cp = new Canvas(bitmapCalibrateAHRSpm); cp.drawColor(0x00000000); // transparent
		MyGraphUtils.drawArrowInRectDown(cp,paint, 0f,0f,w,l);
		// Yaw
		cp = new Canvas(bitmapCalibrateAHRSyp); cp.drawColor(0x00000000); // transparent
		MyGraphUtils.drawArrowInRectRight(cp,paint, 0f,0f,l,w);
		cp = new Canvas(bitmapCalibrateAHRSym); cp.drawColor(0x00000000); // transparent
		MyGraphUtils.drawArrowInRectLeft(cp,paint, 0f,0f,l,w);

		// Info windows
		rect_info_small.set((int)(vah_cx-100*vah_scale), (int)(vah_cy-60*vah_scale),(int)(vah_cx+100*vah_scale),(int)(vah_cy+60*vah_scale));
		rect_info_large.set((int)(vah_cx-100*vah_scale), (int)(vah_cy-115*vah_scale),(int)(vah_cx+100*vah_scale),(int)(vah_cy+115*vah_scale));

		// Roll buttons are 60x60 squares at the upper corners, pitch buttons are 40x60 above and
		// below centre, and yaw buttons are 60x40 left and right of centre.
		button_calib_RPYRollRight.set((int)(vah_cx+30*vah_scale), (int)(vah_cy-90*vah_scale),(int)(vah_cx+90*vah_scale),(int)(vah_cy-30*vah_scale));
		button_calib_RPYRollLeft.set((int)(vah_cx-90*vah_scale), (int)(vah_cy-90*vah_scale),(int)(vah_cx-30*vah_scale),(int)(vah_cy-30*vah_scale));
		button_calib_RPYPitchUp.set((int)(vah_cx-20*vah_scale), (int)(vah_cy-90*vah_scale),(int)(vah_cx+20*vah_scale),(int)(vah_cy-30*vah_scale));
		button_calib_RPYPitchDown.set((int)(vah_cx-20*vah_scale), (int)(vah_cy+30*vah_scale),(int)(vah_cx+20*vah_scale),(int)(vah_cy+90*vah_scale));
		button_calib_RPYYawRight.set((int)(vah_cx+30*vah_scale), (int)(vah_cy-20*vah_scale),(int)(vah_cx+90*vah_scale),(int)(vah_cy+20*vah_scale));
		button_calib_RPYYawLeft.set((int)(vah_cx-90*vah_scale), (int)(vah_cy-20*vah_scale),(int)(vah_cx-30*vah_scale),(int)(vah_cy+20*vah_scale));

		button_calib_Auto.set((int)(rect_info_large.left+10*vah_scale),(int)(rect_info_large.bottom-40*vah_scale),(int)(rect_info_large.left+70*vah_scale),(int)(rect_info_large.bottom-10*vah_scale));
		// The small and large windows share left and right edges at cx±100, so small.right equals
		// large.right here.
		button_calib_Close.set((int)(rect_info_small.right-70*vah_scale),(int)(rect_info_large.bottom-40*vah_scale),(int)(rect_info_large.right-10*vah_scale),(int)(rect_info_large.bottom-10*vah_scale));
	}


	private void draw_all(Canvas canvas) {
		// Nothing is drawn until paint exists and the view is both initialized and running.
		if (paint==null) return;
		if (isInitialized==false) return;
		if (isRunning==false) return;

		// All drawings
		canvas.drawColor(COLOR_SKY[local_display_theme]);// BACKGROUND

		draw_horizon(canvas);
		draw_ball(canvas);
		if (local_pref_show_tc) draw_turnCoordinator(canvas);
		draw_speed(canvas);
		draw_alt(canvas);
		draw_compassStrip(canvas);

		if (vhsi_enable) {
			// Background
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(COLOR_BACKGROUND[local_display_theme]);
			// The +1 makes vhsi_x1 and vhsi_y1 inclusive, so the last column and row are also
			// filled.
			canvas.drawRect(vhsi_x0, vhsi_y0, vhsi_x1+1, vhsi_y1+1, paint);

			// Instruments
			draw_hsi(canvas);

			// Words
			draw_text(canvas);
		}

		// Info window on top, depending on which one is shown
		switch(infowindow_showwhat) {
			// Any other value, including zero, draws no info window.
			case 10: // app status
				draw_infoWindow_appStatus(canvas);
				break;
			case 30: // AHRS calibration
				draw_infoWindow_calibAHRS(canvas);
				break;
			// Automatic calibration draws its overlay on top of the normal calibration window.
			case 31: // automatic AHRS calibration
				draw_infoWindow_calibAHRS(canvas);
				draw_infoWindow_calibAHRS_auto(canvas);
				break;
			case 20: // tutorial
				draw_infoWindow_tutorial(canvas);
				break;
			case 40: // sensors calibration
				draw_infoWindow_calibSensors(canvas);
				break;
			case 50: // compass calibration
				draw_infoWindow_calibCompass(canvas);
				break;
			case 70: // sensors missing
				draw_infoWindow_sensorsMissing(canvas);
				break;
		}
	}
}
