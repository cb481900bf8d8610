/*
 * Renders an instrument panel onto a TextureView surface from a dedicated thread, and turns finger
 * gestures on it into local broadcasts. The surface-available callback starts the thread. Each
 * pass of its loop posts readData to the UI thread, rebuilds geometry and bitmaps through
 * initViews whenever isInitialized has been cleared by a size, theme or layout change, then locks
 * the canvas and paints it through draw_all and its helpers. Fields written by the init methods
 * are read by both the draw methods and getActionFromTouch, so hit areas follow the last build.
 * Touch callbacks run on the UI thread, use a main-looper Handler for the long press, and send
 * action codes through LocalBroadcastManager; the surface-destroyed callback clears isRunning and
 * joins the thread.
 */
package com.alravio.aefis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A TextureView that also acts as its own SurfaceTextureListener, OnTouchListener and Runnable, so
 * a single object serves as the surface listener, the touch handler and the thread body.
 * <p>
 * It renders on its own thread from surface-available to surface-destroyed, rebuilding its layout
 * whenever the size changes; the init methods lay out geometry and bitmaps that draw_all later uses.
 * A thread is used to allow any complex rendering/computation to be offloaded from the UI thread.
 * <p>
 * readData copies the shared globals from Options, SensorMaster, Waypoints and MyTutorial into
 * these local fields, and drawing works from that copy.
 */
class TextureViewThread extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener, Runnable
{

	/**
	 * Action codes carried in the ACTION_TEXTUREVIEW_ACTION extra. They are grouped by hundreds:
	 * 1xx for the attitude view buttons, 2xx for the HSI buttons, 6xx for calibration, 7xx for the
	 * long press, 8xx for tutorial buttons and 9xx for toast requests. onTouch only broadcasts
	 * results greater than zero, so every code here must stay positive, or its button would
	 * silently stop working.
	 */
	public static final int ACTION_AHRS_ALTUNITS       = 101;
	public static final int ACTION_AHRS_ALTSOURCE      = 102;
	public static final int ACTION_AHRS_SPEEDVERSPEEDUNITS = 103;
	public static final int ACTION_AHRS_SPEEDUNITS     = 104;
	public static final int ACTION_AHRS_SPEEDSOURCE    = 105;
	public static final int ACTION_AHRS_COMPASSSTRIPSOURCE = 106;
	public static final int ACTION_AHRS_TURNCOORDINATOR = 107;
	public static final int ACTION_AHRS_QNHPLUS        = 108;
	public static final int ACTION_AHRS_QNHMINUS       = 109;
	public static final int ACTION_HSI_HEADINGSOURCE   = 201;
	public static final int ACTION_HSI_DES             = 202;
	public static final int ACTION_HSI_TIME            = 203;
	public static final int ACTION_CALIB_RPYROLLRIGHT  = 601;
	public static final int ACTION_CALIB_RPYROLLLEFT   = 602;
	public static final int ACTION_CALIB_RPYPITCHUP    = 603;
	public static final int ACTION_CALIB_RPYPITCHDOWN  = 604;
	public static final int ACTION_CALIB_RPYYAWRIGHT   = 605;
	public static final int ACTION_CALIB_RPYYAWLEFT    = 606;
	public static final int ACTION_CALIB_AUTO          = 607;
	public static final int ACTION_CALIB_CLOSE         = 608;
	public static final int ACTION_LONGTAP             = 701;
	public static final int ACTION_TUTORIAL_OK         = 801;
	public static final int ACTION_TUTORIAL_CANCEL     = 802;
	public static final int ACTION_TOAST               = 901;
	/**
	 * Every intent sent from this class uses this action string, so a receiver must register a
	 * filter for it. The int code goes in the ACTION_TEXTUREVIEW_ACTION extra, and only toast
	 * requests also fill the ACTION_TEXTUREVIEW_STRING extra with the text to show.
	 */
	public static final String ACTION_TEXTUREVIEW = "ACTION_TEXTUREVIEW";
	public static final String ACTION_TEXTUREVIEW_ACTION = "ACTION_TEXTUREVIEW_ACTION";
	public static final String ACTION_TEXTUREVIEW_STRING = "ACTION_TEXTUREVIEW_STRING";
	
	/**
	 * Identifiers for the overlay window chosen in readData and compared in draw_all and
	 * getActionFromTouch. Only their distinctness matters to the code. NONE has no case in the
	 * draw_all switch, so it draws nothing and lets every instrument button take touches.
	 */
	private static final int SHOW_INFOWINDOW_NONE = 0;
	private static final int SHOW_INFOWINDOW_APPSTATUS = 10;
	private static final int SHOW_INFOWINDOW_TUTORIAL = 20;
	private static final int SHOW_INFOWINDOW_CALIBAHRS = 30;
	 private static final int SHOW_INFOWINDOW_CALIBAHRS_AUTO = 31;
	private static final int SHOW_INFOWINDOW_CALIBSENSORS = 40;
	private static final int SHOW_INFOWINDOW_CALIBCOMPASS = 50;
	private static final int SHOW_INFOWINDOW_SENSORSMISSING = 70;
	
	
	/**
	 * Number of cells that the visible tape height is divided into in initView_ahrs. With a
	 * visible half of 150 px and vah_scale 1, each box is 2*150/12 - 1 = 24 px and the whole bar
	 * is 11 + 12*24 = 299 px.
	 */
	private static final int ALT_SPEED_NUMBOXES = 12;
     
     /**
      * Packed ARGB colour ints in the form Paint.setColor accepts, combined into the per-theme
      * arrays below.
      */
     private static final int CRED = 0xFFFF0000; 
     private static final int CBLA = 0xFF000000;
     
      
     private static final int CLBL = 0xFF007AFF;
     private static final int CG_A = 0xFFA0A0A0; 
     private static final int CG_6 = 0xFF606060; 
     private static final int CG_7 = 0xFF707070; 
     private static final int CG_8 = 0xFF808080; 
     private static final int CG_C = 0xFFBBBBBB; 
     private static final int CG_D = 0xFFD0D0D0; 
     private static final int CORA = 0xFFFF8000;
     private static final int CYEL = 0xFFFFFF00;
     private static final int CGRE = 0xFF00FF00;
     private static final int CLRE = 0xFFFF5050;
     private static final int CCYA = 0xFF00FFFF;
     private static final int CMAG = 0xFFFF00FF;
     private static final int CWHI = 0xFFFFFFFF;

     /**
      * Each theme array holds four entries indexed by local_display_theme, so a theme value
      * outside 0..3 would throw ArrayIndexOutOfBoundsException on the first frame after readData
      * copies it. Adding a theme means extending every array here.
      */
     private static final int[] COLOR_GENERAL_SOURCE_LABELS = {CG_D, CG_D, CG_8, CG_8};
     private static final int[] COLOR_GENERAL_SOURCE_GPS = {CWHI, CWHI, CMAG, CMAG};
     private static final int[] COLOR_GENERAL_SOURCE_MAG = {CG_C, CG_C, CYEL, CYEL};
     private static final int[] COLOR_GENERAL_SOURCE_P = {CG_C, CG_C, CYEL, CYEL};
     private static final int[] COLOR_BACKGROUND = {CBLA, CBLA, CBLA, CBLA}; // for vhsi background
     private static final int[] COLOR_BUTTON_BACK = {CG_C, CG_C, CG_C, CG_C};
     private static final int[] COLOR_BUTTON_FRONT = {CLBL, CLBL, CLBL, CLBL};
     /**
      * The sky colour fills the whole canvas first in draw_all, and the earth colour is then
      * painted only over the rotated lower half in draw_horizon; the HSI area is painted over
      * afterwards with COLOR_BACKGROUND.
      */
     private static final int[] COLOR_SKY = {CBLA, CG_7, 0xFF1010D0, 0xFF5A96C3};
     private static final int[] COLOR_EARTH = {CG_7, CBLA, 0xFF8B4513, 0xFF7D5032};
     private static final int[] COLOR_CENTER_10DEG = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_CENTER_5DEG = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_CENTER_2P5DEG = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_CENTER_AIRPLANETRIANGLES = {CWHI, CWHI, CBLA, CWHI};
     private static final int[] COLOR_CENTER_AIRPLANEWINGS = {CWHI, CWHI, CYEL, CORA};
     private static final int[] COLOR_CENTER_ROLLTRIANGLE = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_CENTER_ROLLTRIANGLEFIXED = {CWHI, CWHI, CYEL, CORA};
     private static final int[] COLOR_ALT_BOXES = {CWHI, CWHI, CGRE, CGRE};
     private static final int[] COLOR_ALT_TEXTLABELS = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_ALT_VERTICALSPEEDUNITS = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_ALT_VERTICALSPEEDLINES = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_ALT_ARROW = {CWHI, CWHI, CBLA, CBLA};
     private static final int[] COLOR_ALT_RECTBACK = {CBLA, CBLA, CBLA, CBLA};
     private static final int[] COLOR_ALT_RECTFRAME = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_ALT_TEXTUNITS = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_ALT_TEXTQNH = {CWHI, CWHI, CYEL, CWHI};
     private static final int[] COLOR_SPEED_BOXESRED = {CG_8, CG_8, CRED, CRED};
     private static final int[] COLOR_SPEED_BOXESYELLOW = {CG_C, CG_C, CYEL, CYEL};
     private static final int[] COLOR_SPEED_BOXESGREEN = {CWHI, CWHI, CGRE, CGRE};
     private static final int[] COLOR_SPEED_TEXTLABELS = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_SPEED_ARROW = {CWHI, CWHI, CBLA, CBLA};
     private static final int[] COLOR_SPEED_RECTBACK = {CBLA, CBLA, CBLA, CBLA};
     private static final int[] COLOR_SPEED_RECTFRAME = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_SPEED_TEXTUNITS = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_SPEED_TEXTG = {CWHI, CWHI, CYEL, CWHI};
     private static final int[] COLOR_COMPASSSTRIP_TICKS_10DEG = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_COMPASSSTRIP_TICKS_5DEG = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_COMPASSSTRIP_TEXTLABELS = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_COMPASSSTRIP_RECTBACK = {CBLA, CBLA, CBLA, CBLA};
     private static final int[] COLOR_COMPASSSTRIP_RECTFRAME = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_BALL_TUBE = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_BALL_LINES = {CBLA, CBLA, CBLA, CBLA};
     private static final int[] COLOR_BALL_BALL = {CBLA, CBLA, CBLA, CBLA};
     private static final int[] COLOR_BALL_TRIANGLE = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_TC_AIRPLANE = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_TC_TICKS = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_TC_TEXT = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_AHRSCALIB_ARROWS = {CLBL, CLBL, CLBL, CLBL};
     private static final int[] COLOR_AHRSCALIB_CIRCLEBACK = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_AHRSCALIB_CIRCLEFRONT = {CMAG, CMAG, CMAG, CMAG};
     private static final int[] COLOR_WINDOW_BACK = {CBLA, CBLA, CBLA, CBLA};
     private static final int[] COLOR_WINDOW_FRAME = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_WINDOW_FONT = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_WINDOW_ERROR = {CLRE, CLRE, CLRE, CLRE};
     private static final int[] COLOR_WINDOW_RED = {CRED, CRED, CRED, CRED};
     private static final int[] COLOR_WINDOW_ORANGE = {CORA, CORA, CORA, CORA};
     private static final int[] COLOR_WINDOW_YELLOW = {CYEL, CYEL, CYEL, CYEL};
     private static final int[] COLOR_WINDOW_GREEN = {CGRE, CGRE, CGRE, CGRE};
     private static final int[] COLOR_TUTORIAL_FRAME = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_TUTORIAL_FRONT = {CBLA, CBLA, CBLA, CBLA};
     private static final int[] COLOR_TUTORIAL_BACK = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_TUTORIAL_ARROW = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_HSI_CI_HC = {CWHI, CWHI, CCYA, CCYA};
     private static final int[] COLOR_HSI_CI_NC = {CG_8, CG_8, CGRE, CGRE};
     private static final int[] COLOR_HSI_CI_DOTS = {CWHI, CWHI, CORA, CORA};
     private static final int[] COLOR_HSI_FIXEDTRIANGLE = {CWHI, CWHI, CYEL, CORA};
     private static final int[] COLOR_HSI_TICKS = {CWHI, CWHI, CG_8, CG_8};
     private static final int[] COLOR_HSI_TICKLABELS = {CWHI, CWHI, CWHI, CWHI};
     private static final int[] COLOR_TEXT_LABELS = {CG_A, CG_A, CG_A, CG_A};
     private static final int[] COLOR_TEXT_DEST = {CG_C, CG_C, CCYA, CCYA};
     private static final int[] COLOR_TEXT_BATTERY = {CG_C, CG_C, CYEL, CYEL};
     private static final int[] COLOR_TEXT_TIME = {CG_C, CG_C, CYEL, CYEL};
    
     
     
     //Sources and Units book-keeping
     private int local_display_theme = 0;
     /**
      * Decides only whether draw_turnCoordinator is called; its tap area in
      * button_ahrs_TurnCoordinator stays active either way.
      */
     private boolean local_pref_show_tc = true;    
     private boolean local_pref_show_levelahrs = false;   
     /**
      * Value step per tick on the vertical speed scale, multiplied per unit system in draw_alt
      * before it is used to cap the bar and label the ticks.
      */
     private int local_pref_display_vspeed_scale = 0;
     private boolean localHasGPS = false;
     /**
      * Both speeds are already converted to the chosen display unit and rounded to two decimals by
      * readData; draw_speed picks one of them by local_pref_sources_speed.
      */
     private float localSpeedIAS = 0.f;
     private float localSpeedGPS = 0.f;
     private String localSpeedUnits = "";
     /**
      * Converted to the same unit as the speeds, so draw_speed can compare the tape cell values
      * against them directly when colouring cells.
      */
     private float localAirSpeed_vstall = 0.f;
     private float localAirSpeed_vne = 0.f;
     /**
      * Altitudes in the chosen display unit; draw_alt picks the barometric or GPS value by
      * local_pref_sources_alt.
      */
     private float localAltitudeBaro = 0.f;
     private float localAltitudeGPS = 0.f;
     private String localAltitudeUnits = "";
     private float localQNH = 0.f;
     /**
      * Attitude angles copied in radians from SensorMaster; draw_horizon converts them to degrees
      * for Canvas.rotate and for the pitch ladder.
      */
     private float localPitch = 0.f;
     private float localRoll = 0.f;
     /**
      * Raw turn and slip values; draw_turnCoordinator scales the turn value into a bank angle and
      * draw_ball limits the slip to the tube's half sweep.
      */
     private float localTurnCoordinator = 0.f;
     private float localSlipBall = 0.f;
     private float localHeadingMagnet = 0.f;
     private float localHeadingGPS = 0.0f;
     private float localVSpeed = 0.f;
     /**
      * Source ids compared with SensorMaster.SENSOR_SOURCE_NONE; readData uses the gyro,
      * accelerometer and GPS ids to pick the missing-sensors window, and
      * draw_infoWindow_sensorsMissing lists which of them are absent.
      */
     private int localGyroSource = 0;
     private int localAccelSource = 0;
     private int localGPSSource = 0;
     private int localKalmanSource = 0;
     private int localCompassSource = 0;
     private int localTurnSlipSource = 0;
     
     /**
      * Calibration status and count pairs all start at 0 for gyro, accelerometer, AHRS and compass
      * alike.
      * For gyro, accelerometer and AHRS, status 1 means running, with the count shown as a
      * percentage. Status 2 means done, and -1 means error.
      */
     private int localGyroCalibrationStatus = 0;
     /**
      * readData replaces the raw counts with integer percentages of the matching
      * CALIBRATION_*_COUNTMAX, so these hold 0..100 while a calibration runs.
      */
     private int localGyroCalibrationCount = 0;
     private int localAccelCalibrationStatus = 0;
     private int localAccelCalibrationCount = 0;
        private int localAccelCalibrationAHRSStatus = 0;
        private int localAccelCalibrationAHRSCount = 0;
          /**
           * The three AHRS calibration values are kept as separate floats rather than an array,
           * indexed 0 to 2 by name.
           * Offsets in radians. The sign of each value picks which side its circle is drawn on, and the
           * text always shows the magnitude.
           */
          private float localCalibratingAHRSRPY0 = 0;
          private float localCalibratingAHRSRPY1 = 0;
          private float localCalibratingAHRSRPY2 = 0;
     private int localCompassCalibrationStatus = 0;
     private int localCompassCalibrationCount = 0;
     /**
      * Shown as a bare number under the compass meter only while it is below 98.
      */
     private int localCompassCalibrationPercentRemainingTime = 0;
      
     /**
      * Formatted with one decimal each in draw_speed as the G text beside the compass strip.
      */
     private float local_G = 0;
     private float local_Gmax = 0;

     private boolean localHasFP = false;
     private boolean localHasDestination = false;
     /**
      * The HSI reads the heading from SensorMaster.get_Heading, while the compass strip reads
      * localHeadingMagnet from mCompassHeading, so the two displays can show different magnetic
      * values.
      */
     private double local_heading_compass = 0.0;
     private double local_heading_gps = 0.0;
     private int localGPSNSat = 0;
     /**
      * Course bearings in degrees and distance in metres from Waypoints. Their difference and the
      * distance give the cross-track deviation in draw_hsi, and all three are zeroed when there is
      * no destination.
      */
     private double localCourseBearing0 = 0.0;
     private double localCourseBearing = 0.0;
     private double localCourseDistance = 0.0;
     /**
      * Stays 0 until the first battery refresh in readData at pass 10, since the constructor runs
      * readData with mIter at 0. After that it becomes 50 when the battery intent lacks level or
      * scale.
      */
     private int localBatteryLevel = 0;
     /**
      * Display strings prepared by readData so that draw_text only positions ready text and does
      * no formatting on the render thread.
      */
     private String localGPSLatStr = "";
     private String localGPSLonStr = "";
     private String localGPSSpeedStr = "";
     private String localGPSAltitudeStr = "";    
     private String localDesStr = "";
     private String localDesLatStr = "";
     private String localDesLonStr = "";
     private String localETAStr = "";
     private String localETEStr = "";
     private String localCourseBearingStr = "";
     private String localCourseDistanceStr = "";
     private String localTimeStr = "";
   
     /**
      * Set together in initViews from the layout. vah_enable gates initView_ahrs and the attitude
      * buttons, and vhsi_enable gates the HSI and text layout, their drawing and the HSI buttons.
      */
     private boolean v1_enable = false;
     private boolean v2_enable = false;
     private boolean vah_enable = false;
     private boolean vhsi_enable = false;
     
     /**
      * Pixels per degree of pitch, taken as the larger side of the attitude view over 80. For an
      * 800 x 800 view this is 10 px per degree, so 10 degrees of pitch moves the horizon 100 px.
      */
     private float horizon_pitch2pix = 0;
     /**
      * Top and bottom edges of the compass band. Ticks hang down from the top edge and up from the
      * bottom edge, and the G, QNH and tape limits are placed relative to the bottom edge.
      */
     private float compassStrip_y0 =0;
     private float compassStrip_y1 =0;
     private int compassStrip_TextHeight =0; // height of heading text in pixels
     private Rect compassStrip_rDrawHeading = new Rect();
     private Rect compassStrip_rDrawHeadingDownRight = new Rect();
     /**
      * Strip between the speed and altitude readouts, just below their boxes, where draw_horizon
      * writes its source label.
      */
     private final Rect external_rText = new Rect();
     /**
      * Top and bottom of the speed and altitude readout boxes, 56 and 16 scaled units above the
      * bottom margin, so each box is 40 scaled units tall.
      */
     private int alt_speed_boxy0 = 0;
     private int alt_speed_boxy1 = 0;
     /**
      * Full tape height. alt_speed_vBoxSize is an eighth of it, so the nine vertical speed ticks
      * for k = -4..4 span exactly the bar.
      */
     private float alt_speed_barSize = 0;
     
     /**
      * Height of one tape cell in pixels. Each cell advances by this plus vah_scale, which leaves
      * a one-unit gap between cells.
      */
     private float alt_speed_boxSize = 0;
     private float alt_speed_vBoxSize = 0.f;
     /**
      * Final, initialised at its declaration. It is read as a per-box unit count and cannot change
      * afterwards.
      */
     private final float SPEED_UNITSPERBOX = 5.f;

     /**
      * True when the left attitude margin exceeds v_space. initViews_margins sets that margin to
      * exactly v_space, so with those margins this is false, and the speed labels and arrow use
      * the left-side placement.
      */
     private boolean speed_captionsRight;
     
     /**
      * Speed readout box, the units text row below it and the square to its lower right that holds
      * the rotated source label.
      */
     private final Rect speed_rDrawSpeed = new Rect();
      private final Rect speed_rDrawSpeedDown = new Rect();
     private final Rect speed_rDrawSpeedDownRight = new Rect();
      
     /**
      * Final like SPEED_UNITSPERBOX. It is an int here, while the speed counterpart is a
      * float, so it holds only whole units per box.
      */
     private final int ALT_UNITSPERBOX = 50;
     /**
      * Altitude readout box, split into a top half for the last three digits and a bottom half for
      * the thousands, plus a units row below and a square to its lower left for the rotated source
      * label.
      */
     private final Rect alt_rDrawAlt = new Rect();
     private final Rect alt_rDrawAltTop = new Rect();
     private final Rect alt_rDrawAltBottom = new Rect();
     private final Rect alt_rDrawAltDown = new Rect();
     private final Rect alt_rDrawAltLeftDown = new Rect();
     /**
      * Has no initializer, so it starts at 0, which equals SHOW_INFOWINDOW_NONE. Renumbering
      * SHOW_INFOWINDOW_NONE away from 0 would make a new instance start out showing a window.
      * This is chosen by readData on every pass. It takes the values 0, 10, 20, 30, 31, 40, 50 or
      * 70, following the priority there.
      */
     private int infowindow_showwhat;
     
     /**
      * The v1 area holds the attitude view and the v2 area holds the HSI. Corners are inclusive
      * pixel indices, so width and height are x1 - x0 + 1 and y1 - y0 + 1.
      */
     private int v1_h;
     private int v1_w;
     private int v1_x0;
     private int v1_y0;
     private int v1_x1;
     private int v1_y1;
     private int v2_h;
     private int v2_w;
     private int v2_x0;
     private int v2_y0;
     private int v2_x1;
     private int v2_y1;
     /**
      * Radius of the HSI rose in pixels, half the shorter HSI side less 2 scaled units.
      */
     private int hsi_r;
     /**
      * Insets from the edges of each view set by initViews_margins; the HSI centre and the text
      * anchors subtract them.
      */
     private float vah_ymargin0;
     private float vah_ymargin1;
     private float vah_xmargin0; 
     private float vah_xmargin1;
     private float vhsi_ymargin0;
     private float vhsi_ymargin1;
     private float vhsi_xmargin0; 
     private float vhsi_xmargin1;

     /**
      * X position of the vertical speed scale's spine, chosen in initView_ahrs from the right
      * margin.
      */
     private float alt_xvSpeed;
    /**
     * Registered at the start of run and unregistered at its end, so app messages are only picked
     * up while the render thread runs.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver;
    /**
     * A fresh Thread is created each time the surface becomes available and is joined when it is
     * destroyed.
     */
    private Thread mThread;
    
     /**
      * Both flags default to false until they are set. The UI thread writes them and the render
      * thread reads them, hence volatile.
      */
     private volatile boolean isRunning;
     private volatile boolean isInitialized;  
     /**
      * Created anew in initViews, so draw_all returns early until the first build. Colour, alpha,
      * style and stroke set by one draw method carry over into the next, which is why each method
      * sets the attributes it needs before drawing.
      */
     private TextPaint textPaint;
     private Paint paint;
     
     /**
      * Pre-rendered symbols built by initView_ahrs at the current vah_scale, so they are rebuilt
      * whenever the layout changes.
      */
     private Bitmap center_bitmapTrapezoid;
     private Bitmap center_bitmapAirplane;
     private Bitmap center_bitmapRollDialTriangle;
     private Bitmap center_bitmapFixedTriangle;

     private RectF slipBall_tubeOval; // bounds of the tube arc
     /**
      * Start angle in radians of the tube arc and half of its sweep. draw_ball converts both to
      * degrees for Canvas.drawArc, whose zero is at three o'clock and turns clockwise, so pi/2 -
      * df with a sweep of 2*df centres the arc straight below the circle's centre.
      */
     private float slipBall_tubef0;
     private float slipBall_tubedf;
     /**
      * Circle on which the ball centre runs, centred on the attitude view's centre.
      */
     private float slipBall_circleR;
     private float slipBall_circlecx;
     private float slipBall_circlecy;
     /**
      * Endpoints of the two short radial marks across the tube, placed either side of straight
      * down, which show where the centred ball sits.
      */
     private float slipBall_tubeline1x0;
     private float slipBall_tubeline1x1;
     private float slipBall_tubeline1y0;
     private float slipBall_tubeline1y1;
     private float slipBall_tubeline2x0;
     private float slipBall_tubeline2x1;
     private float slipBall_tubeline2y0;
     private float slipBall_tubeline2y1;
     /**
      * Ball radius, set equal to the apradius of 8 scaled units in initView_ahrs.
      */
     private float slipBall_ballR;       
     
     /**
      * Both 14 x 8 scaled units. Despite its name, the right-pointing one also serves the altitude
      * tape and the speed tape when captions go right.
      */
     private Bitmap alt_speed_bitmapArrowLeft;
     private Bitmap alt_speed_bitmapArrowRight;  
      
     /**
      * Base stroke width from the shorter screen side: min/300 + 0.5. A 900 px side gives 3.5 px,
      * and v_space is then 7 px.
      */
     private float v_strokewidth;
     private float v_space;
     /**
      * Written by the surface callbacks on the UI thread and read by initViews on the render
      * thread; local_screenmin drives the stroke width.
      */
     private int local_screenwidth;
     private int local_screenheight;
     /**
      * Row height and row gap for the HSI text panels, 22 and 2 scaled units of the v2 area.
      */
     private int text_textheight;
     private int text_sep;
     private int local_screenmin;

     
     //HSI vars
     private float hsi_bitmapHeadingFixedTrianglex;
     /**
      * Top-left corner where draw_hsi places the fixed heading triangle, chosen in initView_hsi by
      * the HSI height.
      */
     private float hsi_bitmapHeadingFixedTriangley;
     private Bitmap hsi_bitmapHeadingFixedTriangle;
     /**
      * Baselines of the MAG or GPS label and of the heading number. Both move above or inside the
      * rose together with the triangle.
      */
     private int hsi_headingSourcey;
     private int hsi_headingValuey;
     /**
      * Anchors for draw_text. The x1 values are right-edge anchors for right-aligned text, and y0
      * and y1 are the top and bottom anchors of each block.
      */
     private int text_dest_x1;
     private int text_dest_y0;
     private int text_eta_x1;
     private int text_eta_y1;
     private int text_ete_x1;
     private int text_ete_y1;
     private int text_time_x1;
     private int text_time_y1;
     
     //Calibrate stuff
     private Bitmap bitmapCalibrateAHRSrp;
     /**
      * The six arrow images drawn in the AHRS levelling window, built in initView_infowindow in
      * roll, pitch and yaw pairs.
      */
     private Bitmap bitmapCalibrateAHRSrm;
     private Bitmap bitmapCalibrateAHRSyp;
     private Bitmap bitmapCalibrateAHRSym;
     private Bitmap bitmapCalibrateAHRSpp;
     private Bitmap bitmapCalibrateAHRSpm;
     /**
      * Centre of the G text below the left end of the compass strip; draw_speed uses the midpoint
      * of g_y0 and g_y1.
      */
     private float g_x;
     private float g_y0;
     private float g_y1;
     /**
      * Centre of the QNH text below the right end of the compass strip; alt_xvSpeed may also be
      * placed relative to qnh_x.
      */
     private float qnh_x;
     private float qnh_y0;
     private float qnh_y1;
     
     //Turn Coordinator stuff
     private Bitmap turnCoordinator_bitmapAirplane;
     /**
      * Half-sizes of the turn coordinator symbol, the centre y it rotates about, and the top and
      * height of its label row.
      */
     private float turnCoordinator_ry;
     private float turnCoordinator_rx;
     private float turnCoordinator_cy;
     private float turnCoordinator_labely0;
     private float turnCoordinator_labelheight;

     /**
      * Despite the x1 name, draw_text uses the battery x as a left-aligned anchor.
      */
     private int text_battery_x1;
     private int text_battery_y1;
     private int text_oat_x0;
     private int text_oat_y1;
     /**
      * Left and top anchor of the GPS block in the HSI area's top-left corner.
      */
     private int text_gps_x0;
     private int text_gps_y0;
     private int text_tas_x0;
     private int text_tas_y1;
     /**
      * HSI centre, taken between the margins of the v2 area.
      */
     private float vhsi_cx;
     private float vhsi_cy;
     /**
      * Each scale is the shorter side of its area over 300, so 300 design units fit across the
      * shorter side; the sizes in the draw code are multiples of these.
      */
     private float vhsi_scale;
     private float vah_scale;
     private float v1_scale;
     private float v2_scale;
     /**
      * Copies of the v2 area made in initViews; the HSI dot spacing and the triangle placement
      * test use them.
      */
     private int vhsi_w;
     private int vhsi_h;
     private int vhsi_x0;
     private int vhsi_y0;
     private int vhsi_x1;
     private int vhsi_y1;
     private int vah_w;
     private int vah_h;
     private int vah_x0;
     private int vah_y0;
     private int vah_x1;
     private int vah_y1;
     private float vah_cx; 
     private float vah_cy;   
    /**
     * Copies the shared globals into the local fields and picks the overlay window. The
     * constructor runs it directly once, and run posts it to the UI thread on every pass.
     */
    private final Runnable readData;
    /**
     * Posted 800 ms after a finger goes down and removed again by a move, a lift or a cancel, so
     * it only runs for a held, still finger.
     */
    private final Runnable runOnLongTouchHandler;
    //Local reference to the activity, used for sending local broadcasts
    private final ActivityRoot mActivity;
    private int touchDownTimes = 0; //Increased by 1 for every touch shortly after the previous one, else reset to 1.
    /**
     * Where the finger first touched, the origin for the 20 px move threshold.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    private boolean touchHasMoved = false;
    /**
     * Time in ms of the last down, used to count downs that follow each other within 200 ms.
     */
    private long touchDownTime = 0;
    private boolean touchIsDown = false;
    private int touchExtraPointersCount = 0; // Extra pointers has been added ontop of first
    /**
     * Bound to the main looper, so the long-press runnable runs on the same thread as onTouch and
     * shares its touch fields without locking.
     */
    private final Handler touchHandler;

     /**
      * Pass counter of the render loop; readData uses it to refresh the battery level only when
      * mIter % 500 equals 10.
      */
     private int mIter = 0;

     /**
      * Application context, used for the sticky battery intent and for registering the local
      * broadcast receiver.
      */
     private final MyApp mApp;
     /**
      * Written by the broadcast receiver. Any value above 0 shows the app status window, which has
      * the highest priority in readData.
      */
     private int local_appMessageValid = 0;
     private String local_appMessage = "";
     /**
      * The fixed label in draw_horizon appears only when the status equals DEVICE_STATUS_ENABLED
      * and the source is not SENSOR_SOURCE_NONE.
      */
     private int local_isXplaneStatus = 0;
     private int local_isXplaneSource = 0;
     /**
      * Index into the MyTutorial string arrays; 0 means no tutorial, and any other value selects
      * the tutorial window.
      */
     private int local_pref_tutorial_state = 0;
     /**
      * The only tutorial or preference default that is not 0. Resetting it to 0 would change the
      * starting opacity value.
      * 7 means fully opaque, and lower values fade the whole window proportionally.
      */
     private int local_pref_tutorial_windowopacity = MyTutorial.TUTORIAL_WINDOWOPACITY_MAX;


     /**
      * Unit selectors passed to the Options conversion and label functions. draw_alt also switches
      * on the vertical speed unit directly, for 0, 1 and 2.
      */
     private int local_pref_units_speed = 0;
     private int local_pref_units_altitude = 0;
     private int local_pref_units_vspeed = 0;
     private int local_pref_units_pressure = 0;
     private int local_pref_units_distance = 0;
     private int local_pref_units_coords = 0;
     /**
      * A value of 0 selects the IAS, barometric or magnetic reading, and 1 selects GPS. readData
      * forces speed and altitude to 1 when SensorMaster has no air speed or static pressure
      * source.
      */
     private int local_pref_sources_speed = 0;
     private int local_pref_sources_alt = 0;
     private int local_pref_sources_heading_strip = 0;
     private int local_pref_sources_heading_hsi = 0;
     /**
      * Starts at 1 rather than 0, unlike the other unit and source preferences.
      * 0: AHRS only, 1: AHRS and HSI.
      * The initial theme and layout only matter for the first comparison in readData. Whichever way
      * it goes, isInitialized is false after construction.
      */
     private int local_pref_display_layout = Options.DISPLAY_LAYOUT_AHRS_HSI;

     /**
      * All button rectangles are finals. Each object is fixed once the constructor runs, but
      * its coordinates can still be set in place.
      */
     private final Rect	button_ahrs_CompassStripSource = new Rect();
     /**
      * The attitude view's hit areas are set in initView_ahrs and tested in getActionFromTouch,
      * where the first rectangle that contains the point wins.
      */
     private final Rect	button_ahrs_TurnCoordinator = new Rect();
     private final Rect	button_ahrs_SpeedUnits = new Rect();
     private final Rect	button_ahrs_SpeedSource = new Rect();
     private final Rect	button_ahrs_AltUnits = new Rect();
     private final Rect	button_ahrs_AltSource = new Rect();
     private final Rect	button_ahrs_AltVerSpeed = new Rect();
     private final Rect	button_ahrs_AltQNHPlus = new Rect();
     private final Rect	button_ahrs_AltQNHMinus = new Rect();

     /**
      * HSI hit areas set in initView_hsi. They are tested only while vhsi_enable is set, and after
      * the attitude buttons.
      */
     private final Rect	button_hsi_HeadingSource = new Rect();
     private final Rect	button_hsi_Des = new Rect();
      private final Rect	button_hsi_time = new Rect();

     /**
      * Calibration hit areas set around the attitude view's centre in initView_infowindow. The
      * Close rectangle serves both the AHRS levelling window and the compass window's Stop button.
      */
     private final Rect  button_calib_Auto = new Rect();
     private final Rect  button_calib_Close = new Rect();
     private final Rect  button_calib_RPYRollRight = new Rect();
     private final Rect  button_calib_RPYRollLeft= new Rect();
     /**
      * Declared without an initializer, so the constructor must assign each of these finals
      * exactly once.
      */
     private final Rect button_calib_RPYPitchUp;
     private final Rect button_calib_RPYPitchDown;
     private final Rect button_calib_RPYYawRight;
      private final Rect button_calib_RPYYawLeft;

     /**
      * Overlay frames centred on the attitude view: 200 x 120 and 200 x 230 scaled units.
      */
     private final Rect rect_info_small;
     private final Rect rect_info_large;

     /**
      * Reset by draw_infoWindow_tutorial on every frame it draws. A missing button is set to an
      * empty 0,0,0,0 rectangle, for which Rect.contains is false, so it cannot be hit.
      */
     private final Rect button_tutorial_ok;
     private final Rect button_tutorial_cancel;
     private final Rect rect_tutorial;

    /**
     * The speed loop runs from 0 to this value inclusive, one cell more than the bar holds, so
     * that the cell scrolled partly out at the top is still covered.
     */
    private static final int SPEED_BARHEIGHT_CELLS = 12;

    /**
     * Twelve 5 degree ticks on each side of the rounded heading, which covers 60 degrees either
     * way before the off-screen ticks are skipped.
     */
    private static final int COMPASSTRIP_HALFCOUNT_TICKS = 12;

    //--------------------------------------------------------
    public TextureViewThread(ActivityRoot aActivity) {
        // The super call must come first. The constructor then builds the rectangles, the receiver
        // and the two runnables, assigns mActivity and mApp, and only then runs readData, which
        // can reach mApp. The listeners are attached last, once every field is ready.
        super(aActivity) ;

        button_calib_RPYPitchUp = new Rect();
        button_calib_RPYPitchDown = new Rect();
        button_calib_RPYYawRight = new Rect();
        button_calib_RPYYawLeft = new Rect();

        rect_info_small = new Rect();
        rect_info_large = new Rect();

        button_tutorial_ok = new Rect();
        button_tutorial_cancel = new Rect();
        rect_tutorial = new Rect();

        // LocalBroadcastManager delivers on the main thread, so these fields are written there and
        // read by the render thread when it draws the status window.
        mLocalBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only MyApp.LBR_MESSAGE is handled. The int extra defaults to 0 when missing,
                // which hides the status window.
                if (MyApp.LBR_MESSAGE.equals(intent.getAction())) {
                    local_appMessage = intent.getStringExtra(MyApp.LBR_VALUE_STRING);
                    local_appMessageValid = intent.getIntExtra(MyApp.LBR_VALUE_INT,0);
                    Log.d("","TextureViewThread.BroadcastReceiver LBR_MESSAGE " + local_appMessageValid);
                }
            }
        };

        //--------------------------------------------------------
        readData = new Runnable() {
            // Runs on the UI thread, apart from its one direct call in the constructor.
            @Override
            public void run() {

                // update states
                if ((local_display_theme != Options.pref_display_theme) ||
                        (local_pref_display_layout != Options.pref_display_layout)) {
                    // we changed scheme, or layout - re init views
                    Log.d("TextureViewThread","TextureViewThread.readdata - theme or screen layout changes - re initializing views ");
                    // The new values are stored before isInitialized is cleared, so the next
                    // initViews builds with them. run posts this runnable without waiting, so the
                    // rebuild may only happen on a later pass.
                    local_display_theme = Options.pref_display_theme;
                    local_pref_display_layout = Options.pref_display_layout;
                    isInitialized = false;
                }

                // Feeds the condition for the fixed label in draw_horizon.
                local_isXplaneStatus = SensorMaster.mDeviceXplaneStatus;
                local_isXplaneSource = SensorMaster.mDeviceXplaneSource;

                // The state picks the tutorial texts, buttons and arrow placement in
                // draw_infoWindow_tutorial.
                local_pref_tutorial_state = MyTutorial.mState;
                // Math.abs makes a negative opacity show like its positive value. For example -4
                // becomes 4, and the window brightness is then 255*4/7 = 145.
                local_pref_tutorial_windowopacity = Math.abs(MyTutorial.mWindowOpacity);

                // Unit and source preferences are copied on every pass, so a change made elsewhere
                // shows on the next frame without a rebuild.
                local_pref_units_speed = Options.pref_units_hspeed;
                local_pref_units_altitude = Options.pref_units_altitude;
                local_pref_units_vspeed = Options.pref_units_vspeed;
                local_pref_units_pressure = Options.pref_units_pressure;
                local_pref_units_distance = Options.pref_units_distance;
                local_pref_units_coords = Options.pref_units_coords;

                // These copies may be overridden just below without touching Options.
                local_pref_sources_speed = Options.pref_sources_speed;
                local_pref_sources_alt = Options.pref_sources_alt;
                local_pref_sources_heading_strip = Options.pref_sources_heading_strip;
                local_pref_sources_heading_hsi = Options.pref_sources_heading_hsi;
                // Without an air speed source the tape shows GPS speed whatever the preference
                // says; without a static pressure source the altitude tape shows GPS altitude.
                if (SensorMaster.mAirSpeedSource == SensorMaster.SENSOR_SOURCE_NONE)
                    local_pref_sources_speed = 1;
                if (SensorMaster.mSPSource == SensorMaster.SENSOR_SOURCE_NONE)
                    local_pref_sources_alt = 1;

                // other display options
                local_pref_show_tc = (Options.pref_display_tc > 0);
                // Read by draw_alt to scale and label the vertical speed scale.
                local_pref_display_vspeed_scale = Options.pref_display_vspeed_step;
                local_pref_show_levelahrs = Options.cur_show_levelahrs;

                // common
                float airspeed = SensorMaster.mAirSpeed;
                if (airspeed < 8.f) // cutoff below 8
                    airspeed = 0.f;
                // The cutoff is applied to the raw SensorMaster value before conversion, and the
                // result is rounded to two decimals in the display unit.
                localSpeedIAS = MyMath.myRound(Options.HSpeed_SI2Unit(airspeed,local_pref_units_speed),2);
                float GPSgroundSpeed = SensorMaster.mGPSGroundSpeedPredicted; // in m/sec
                if (GPSgroundSpeed < 0.f) // No Speed indicated by sensor master
                    GPSgroundSpeed = 0.f;
                // The predicted GPS ground speed, in metres per second, is clamped at 0 above and
                // converted the same way as the air speed.
                localSpeedGPS = MyMath.myRound(Options.HSpeed_SI2Unit(GPSgroundSpeed,local_pref_units_speed),2);
                localSpeedUnits = Options.HSpeed_UnitString(local_pref_units_speed);
                // The limits are converted but not rounded; draw_speed compares them with whole
                // cell values.
                localAirSpeed_vstall = Options.HSpeed_SI2Unit(Options.pref_specs_vstall,local_pref_units_speed);
                localAirSpeed_vne = Options.HSpeed_SI2Unit(Options.pref_specs_vne,local_pref_units_speed);

                // QNH goes through the chosen pressure unit, and draw_alt later prints it with 0
                // or 2 decimals depending on that unit.
                localQNH = Options.Pressure_SI2Unit(Options.pref_altimeter_qnh, local_pref_units_pressure);
                localAltitudeBaro = Options.Alt_SI2Unit(SensorMaster.mSPAltitude, local_pref_units_altitude);
                localAltitudeGPS = Options.Alt_SI2Unit(SensorMaster.mGPSAltitude, local_pref_units_altitude);
                localAltitudeUnits = Options.Alt_UnitString(local_pref_units_altitude);
                // The vertical speed comes from SensorMaster.get_VerticalSpeed in SI and is
                // converted for the scale in draw_alt.
                localVSpeed = Options.VSpeed_SI2Unit(SensorMaster.get_VerticalSpeed(), local_pref_units_vspeed);

                // Attitude angles stay in radians here.
                localPitch = SensorMaster.mRPYPitchRad;
                localRoll = SensorMaster.mRPYRollRad;
                localTurnCoordinator = SensorMaster.mTurnSlipTurn;
                localSlipBall = SensorMaster.mTurnSlipSlip;
                localHeadingMagnet = SensorMaster.mCompassHeading;
                localHeadingGPS = SensorMaster.mGPSBearingPredicted;

                // We get status for horizon direct from sensorMaster
                localGyroSource = SensorMaster.mGyroSource;
                // The three ids for gyro, accelerometer and GPS decide the missing-sensors window,
                // and the compass id decides whether the strip shows a number or a dash.
                localAccelSource = SensorMaster.mAccelSource;
                localGPSSource = SensorMaster.mGPSSource;
                localKalmanSource = SensorMaster.mRPYSource;
                localCompassSource = SensorMaster.mCompassSource;
                localTurnSlipSource = SensorMaster.mTurnSlipSource;

                // level ahrs
                // gyro
                localGyroCalibrationStatus = SensorMaster.mGyroCalibrationStatus;
                localGyroCalibrationCount = SensorMaster.mGyroCalibrationCount;
                // The multiplication comes before the division so that integer division keeps the
                // percentage. A count of 150 against a maximum of 300 gives 15000/300 = 50.
                localGyroCalibrationCount = (localGyroCalibrationCount * 100) / SensorMaster.CALIBRATION_GYRO_COUNTMAX;
                // accel
                localAccelCalibrationStatus = SensorMaster.mAccelCalibrationStatus;
                localAccelCalibrationCount = SensorMaster.mAccelCalibrationCount;
                localAccelCalibrationCount = (localAccelCalibrationCount * 100) / SensorMaster.CALIBRATION_ACCEL_COUNTMAX;
                // ahrs accel
                localAccelCalibrationAHRSStatus = SensorMaster.mAccelCalibrationAHRSStatus;
                localAccelCalibrationAHRSCount = SensorMaster.mAccelCalibrationAHRSCount;
                // Same percentage conversion for the AHRS levelling count, shown while that
                // calibration is running.
                localAccelCalibrationAHRSCount = (localAccelCalibrationAHRSCount * 100) / SensorMaster.CALIBRATION_AHRS_COUNTMAX;
                // Calibration offsets come from Options and not from SensorMaster, so they show
                // the stored values.
                localCalibratingAHRSRPY0 = Options.pref_calib_offset_rpy0;
                localCalibratingAHRSRPY1 = Options.pref_calib_offset_rpy1;
                localCalibratingAHRSRPY2 = Options.pref_calib_offset_rpy2;

                // compass calib
                localCompassCalibrationStatus = SensorMaster.mCompassCalibrationStatus;
                // The compass count is already a percentage here and is used as is for the meter.
                localCompassCalibrationCount = SensorMaster.mCompassCalibrationPercent;
                localCompassCalibrationPercentRemainingTime = SensorMaster.mCompassCalibrationPercentRemainingTime;

                // log info
                local_G = SensorMaster.mG; // our current G load
                local_Gmax = SensorMaster.mGmax; // and the max one observed

                // waipoints infos
                localHasGPS = ((SensorMaster.mGPSSource != SensorMaster.SENSOR_SOURCE_NONE) && (SensorMaster.mGPSHasFix > 0));
                // A flight plan exists when Waypoints holds any point.
                localHasFP = (Waypoints.points.size() > 0);
                // A destination counts only inside a flight plan, so get_des is not even called
                // when the list is empty.
                localHasDestination = (localHasFP && (Waypoints.get_des() != null));
                // The HSI heading sources are read here, separately from the strip's sources
                // above.
                local_heading_compass = SensorMaster.get_Heading();
                local_heading_gps = SensorMaster.mGPSBearingPredicted;
                localGPSNSat = SensorMaster.mGPSNSat;
                // The last known position is read whether or not there is a fix; draw_text hides
                // these strings when localHasGPS is false.
                double localGPSLastLat = Waypoints.lastLat;
                double localGPSLastLon = Waypoints.lastLon;
                double localGPSLastAlt = SensorMaster.mGPSAltitude;
                double localGPSLastSPeedMpers = SensorMaster.mGPSGroundSpeedPredicted;
                double localNextLat = Waypoints.desLat;
                double localNextLon = Waypoints.desLon;

                // The destination label has three cases: a trimmed name, a prompt to tap when a
                // plan has no destination, and a marker when there is no plan.
                if (localHasFP) {
                    if (localHasDestination) {
                        // Only the text before the first " - " is kept: a name like "ABC - Field"
                        // shows as "ABC", and a name without the separator shows whole.
                        localDesStr = Waypoints.desName.split(" - ")[0];
                    }
                    else
                        localDesStr = "(tap to set)";
                } else
                    localDesStr = "(no FP)";

                // Without a destination the course values are zeroed, which leaves the HSI
                // deviation at 0.
                if (localHasDestination) {
                    localCourseBearing0 = Waypoints.courseBearing0;
                    localCourseBearing = Waypoints.courseBearing;
                    localCourseDistance = Waypoints.courseDistance;
                }
                else {
                    localCourseBearing0 = 0.f;
                    localCourseBearing = 0.f;
                    localCourseDistance = 0.f;
                }

                // Coordinates are narrowed to float before Options.Coord_String formats them in
                // the chosen coordinate style.
                localGPSLatStr = Options.Coord_String((float) localGPSLastLat, local_pref_units_coords, false);
                localGPSLonStr = Options.Coord_String((float) localGPSLastLon, local_pref_units_coords, false);
                // Speed and altitude are cut to whole numbers: 12.9 m/s is first cut to 12 and
                // then converted, and the converted value is cut again before formatting.
                localGPSSpeedStr = String.format(Locale.US, "%d %s",
                        (int) Options.HSpeed_SI2Unit((int) localGPSLastSPeedMpers, local_pref_units_speed),
                        Options.HSpeed_UnitString(local_pref_units_speed));
                localGPSAltitudeStr = String.format(Locale.US, "%d %s",
                        (int) Options.Alt_SI2Unit((float) localGPSLastAlt, local_pref_units_altitude),
                        Options.Alt_UnitString(local_pref_units_altitude));

                // The destination coordinates are formatted on every pass, with or without a
                // destination.
                localDesLatStr = Options.Coord_String((float) localNextLat, local_pref_units_coords, false);
                localDesLonStr = Options.Coord_String((float) localNextLon, local_pref_units_coords, false);

                // Bearing with one decimal and a degree sign, distance with one decimal and the
                // unit label.
                localCourseBearingStr = String.format(Locale.US, "%.1f°", (float) localCourseBearing);
                localCourseDistanceStr = String.format(Locale.US, "%.1f %s",
                        Options.Distance_SI2Unit((float) localCourseDistance, local_pref_units_distance),
                        Options.Distance_UnitString(local_pref_units_distance));

                // The first refresh comes on pass 10 and then every 500 passes, which keeps the
                // sticky intent lookup out of most passes.
                if ((mIter % 500) == 10) { // battery level is refreshed only now and then
                    // Calling registerReceiver with a null receiver returns the current sticky
                    // battery intent without registering anything.
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    Intent batteryStatus = mApp.registerReceiver(null, ifilter);
                    int level = -1;
                    int scale = -1;
                    if (null != batteryStatus) {
                        level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    }
                    // -1 is the default passed to getIntExtra, so a missing level or scale shows
                    // 50. Otherwise level 45 on scale 50 gives 90.
                    if ((level == -1) || (scale == -1))
                        localBatteryLevel = 50;
                    else
                        localBatteryLevel = (int) (level * 100.f / scale);
                }

                // The clock text is rebuilt on every pass.
                Date rightNow = Calendar.getInstance().getTime();
                localTimeStr = Options.Time_getString(rightNow, -1);

                // ETE and ETA are shown only with both a plan and a destination.
                if (localHasFP && localHasDestination) {
                    int ETE = Waypoints.get_desETE();
                    // ETE is in seconds and is shown only when above 0 and below a day; anything
                    // else shows dashes.
                    if ((ETE <= 0) || (ETE >= 86400)) {
                        localETEStr = "-";
                        localETAStr = "-";
                    } else {
                        // Splits the seconds into hours, minutes and seconds. For example 3725
                        // gives h = 1, leaves 125, then m = 2 and s = 5, formatted as 1h 2' 5''.
                        int h = ETE / 3600;
                        ETE -= h * 3600;
                        int m = ETE / 60;
                        ETE -= m * 60;
                        int s = ETE;
                        if (h > 0)
                            localETEStr = String.format(Locale.US, "%dh %d' %d''", h, m, s);
                        else if (m > 0)
                            localETEStr = String.format(Locale.US, "%d' %d''", m, s);
                        else
                            localETEStr = String.format(Locale.US, "%d sec", s);

                        // rightNow is reused to hold the ETA time for formatting.
                        rightNow = Waypoints.get_desETA();
                        localETAStr = Options.Time_getString(rightNow, -1);
                    }
                } else {
                    localETEStr = "-";
                    localETAStr = "-";
                }

                // Order of priority: app status first, then the tutorial, then the AHRS levelling
                // request, then compass calibration, then missing sensors, and otherwise nothing.
                // Any gyro or accelerometer status other than OK ends in the sensors calibration
                // window.
                if (local_appMessageValid > 0)
                    infowindow_showwhat = SHOW_INFOWINDOW_APPSTATUS;
                else if (local_pref_tutorial_state != MyTutorial.TUTORIAL_STATE_NONE)
                    infowindow_showwhat = SHOW_INFOWINDOW_TUTORIAL;
                else if (local_pref_show_levelahrs) {
                    // While levelling is requested, the auto variant replaces the manual window
                    // until the AHRS accelerometer status reaches OK.
                    infowindow_showwhat = SHOW_INFOWINDOW_CALIBAHRS;
                    if (localAccelCalibrationAHRSStatus != SensorMaster.CALIBRATION_STATUS_OK)
                        infowindow_showwhat = SHOW_INFOWINDOW_CALIBAHRS_AUTO;
                }
                else if ((localGyroCalibrationStatus == SensorMaster.CALIBRATION_STATUS_OK) && (localAccelCalibrationStatus == SensorMaster.CALIBRATION_STATUS_OK)) {
                    // Compass calibration is only considered once both gyro and accelerometer
                    // calibrations are OK.
                    if (localCompassCalibrationStatus != J2Kalman.COMPASS_CALIBRATION_RESULT_NONE)
                        infowindow_showwhat = SHOW_INFOWINDOW_CALIBCOMPASS;
                    else
                    {
                        // Any of gyro, accelerometer or GPS without a source gives the
                        // missing-sensors window.
                        if ((localGyroSource == SensorMaster.SENSOR_SOURCE_NONE) || (localAccelSource == SensorMaster.SENSOR_SOURCE_NONE)
                                || (localGPSSource == SensorMaster.SENSOR_SOURCE_NONE))
                            infowindow_showwhat = SHOW_INFOWINDOW_SENSORSMISSING;
                        else
                            infowindow_showwhat = SHOW_INFOWINDOW_NONE;
                    }
                }
                else
                    infowindow_showwhat = SHOW_INFOWINDOW_CALIBSENSORS;

            }
        };

        // Sends ACTION_LONGTAP only for one still finger that is still down. Clearing touchIsDown
        // first makes the following ACTION_UP skip its tap action, so one press never yields both.
        runOnLongTouchHandler = new Runnable() {
            @Override
            public void run() {
                Log.d("TextureViewThread","runOnLongTouchHandler");
                // A move past the threshold also removes this runnable, and this check covers a
                // run that was already queued.
                if (touchHasMoved)
                    return;
                if (touchIsDown == false)
                    return;
                // Cleared before the finger count check, so even a press with extra fingers
                // produces no tap on lift.
                touchIsDown = false;
                // Extra pointers count above 0 mean more than one finger.
                if (touchExtraPointersCount != 0) // more than one finger
                    return;
                // if we are here, we have a long click, no move, one finger
                Intent intent = new Intent();
                // Uses the same action string as every other message from this view.
                intent.setAction(ACTION_TEXTUREVIEW);
                intent.putExtra(ACTION_TEXTUREVIEW_ACTION, ACTION_LONGTAP);
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

            }
        };

        // Both are assigned before readData runs below, since its battery branch reads mApp.
        mActivity = aActivity;
        // The cast requires the application object to be a MyApp.
        mApp = (MyApp) aActivity.getApplication();

        // Neither flag is set until the surface becomes available.
        isInitialized = false;
        isRunning = false;

        // We do only a manual reading
        readData.run();

        // readData has already filled the local fields once at this point, so the first frame does
        // not show the zero defaults.
        Log.d("TextureViewThread","TextureViewThread.TextureViewThread(SurfaceViewHSI aView) ");
        // The handler is bound to the main looper, where onTouch also runs.
        touchHandler = new Handler(Looper.getMainLooper());
        // The view is its own surface listener, so the callbacks below start and stop rendering.
        this.setSurfaceTextureListener(this); // so that we get called back
        // The view is also its own touch listener, so touches reach onTouch below.
        setOnTouchListener(this); // so that we receive touch events
    }

    /**
     * Records the size, clears isInitialized so the new thread builds its layout before any frame,
     * and sets isRunning before starting the thread so its loop does not exit at once.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("TextureViewThread", "TextureViewThread.onSurfaceTextureAvailable" );
        // The size fields are read by initViews on the render thread.
        local_screenwidth = width;
        local_screenheight = height;
        local_screenmin = Math.min(local_screenwidth, local_screenheight);

        // Forces a build with the new size.
        isInitialized = false;
        isRunning = true;
        // Each available surface gets a new thread running this object's run method.
        mThread = new Thread(this);
        mThread.start();

    }

    /**
     * Only records the new size and clears isInitialized; the thread that is already running
     * rebuilds on its next pass. Setting isRunning here does not start a thread.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d("TextureViewThread", "TextureViewThread.onSurfaceTextureSizeChanged");
        local_screenwidth = width;
        local_screenheight = height;

        local_screenmin = Math.min(local_screenwidth, local_screenheight);

        // The rebuild happens on the render thread and not here.
        isInitialized = false;
        isRunning = true;

    }

    /**
     * Clears isRunning so the loop ends after its current pass, then blocks the UI thread until
     * the render thread has finished, retrying the join if interrupted. Returning true tells
     * TextureView that the SurfaceTexture may be released.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("TextureViewThread", "TextureViewThread.onSurfaceTextureDestroyed waiting for thread to close");
        // Clearing isInitialized too makes a pass that is still running skip its drawing through
        // the check in draw_all.
        isRunning = false;
        isInitialized = false;
        boolean retry = true;
        // The loop retries until the join succeeds, so this method only returns once the thread
        // has ended.
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
                Log.d("TextureViewThread", "onSurfaceTextureDestroyed.onSurfaceTextureDestroyed InterruptedException " );
            }
        }
        Log.d("TextureViewThread", "TextureViewThread.onSurfaceTextureDestroyed out");
        // true lets the view release the SurfaceTexture once rendering has stopped.
        return true;
    }

    /**
     * Render loop. It registers the receiver, then repeats: count the pass, post readData, rebuild
     * when needed, draw one frame, sleep 5 ms. It unregisters the receiver when isRunning is
     * cleared.
     */
    @Override
    public void run() {

        Log.d("TextureViewThread","TextureViewThread.run in");


        Canvas canvas = null;

        Log.d("", "TextureViewThread.run registering broadcast receiver");
        // The receiver is registered on this thread at start, so its lifetime matches the loop.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mLocalBroadcastReceiver, new IntentFilter(MyApp.LBR_MESSAGE));

        // isRunning is volatile, so a clear from the UI thread is seen on the next check.
        while (isRunning) {
            // The pass counter drives the battery refresh in readData.
            mIter++;


            // runOnUiThread only queues the copy; this pass goes on at once and may draw values
            // from an earlier copy.
            this.mActivity.runOnUiThread(readData);

            // Builds the layout whenever a size, theme or layout change has cleared the flag.
            if (!isInitialized) {
                Log.d("TextureViewThread", "TextureViewThread.run - initializing views ");
                initViews();
            }

            // initViews sets the flag at its start, so it is false here only when another clear
            // came during the build. The pass then waits a second and loops back to build again.
            if (!isInitialized) {
                Log.d("TextureViewThread", "TextureViewThread.run - isInitialized=false ");
                try {
                    // One second between retries.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Goes back to the top of the loop, where initViews runs again.
                continue;
            }

            // ------------------------------------------------------------------------------------
            try {
                // A null dirty rectangle locks the whole surface, so draw_all must repaint every
                // pixel it needs.
                canvas = this.lockCanvas(null);


                // lockCanvas returns null when the surface cannot be locked; continue then skips
                // the 5 ms sleep too.
                if (canvas != null)
                {

                    draw_all(canvas);

                } else {
                    // Nothing was locked, so the finally block has nothing to post.
                    continue;
                }
            } finally {
                // Posting in finally hands the canvas back even if draw_all throws.
                if (canvas != null) {
                    this.unlockCanvasAndPost(canvas);
                }
            }
            // ------------------------------------------------------------------------------------

            try {
                // A short pause between frames; frame pacing otherwise depends on how long
                // lockCanvas blocks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Exceptions from unregistering are caught and logged, so the thread still finishes its
        // exit.
        try {
            Log.d("", "TextureViewThread.run unregistering broadcast receiver");
            LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mLocalBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("TextureViewThread","TextureViewThread.run out");

    }

    private void initViews()
    {
        // Rebuilds everything the draw methods read. It splits the screen into areas, derives the
        // scales and stroke sizes, sets the margins and centres, creates the paints, then calls
        // the attitude, HSI, text and info-window builders in that order.
        Log.d("TextureViewThread","initViews");
        // Set before the build, so that a size, theme or layout change that clears it meanwhile
        // makes the loop build again. Drawing runs on this same thread only after the build.
        isInitialized = true;

        // The stroke width comes from the shorter screen side. With a 720 px side it is 720/300 +
        // 0.5 = 2.9 px, and v_space is then 5.8 px.
        v_strokewidth = local_screenmin/300f + 0.5f;
        // v_space is set here, before initViews_margins reads it.
        v_space = 2*v_strokewidth;



        /* set available areas and margins*/
        if (local_pref_display_layout == Options.DISPLAY_LAYOUT_AHRS) {
            // In the attitude-only layout v1 takes the whole surface.
            v1_x0 = 0;
            v1_x1 = local_screenwidth - 1;
            v1_y0 = 0;
            v1_y1 = local_screenheight - 1;

            // v2 shrinks to the bottom-right pixel, which is enough to keep the v2 arithmetic
            // below from failing.
            v2_x0 = local_screenwidth - 1;
            v2_x1 = local_screenwidth - 1;
            v2_y0 = local_screenheight - 1;
            v2_y1 = local_screenheight - 1;
        } else {
            // In landscape the attitude view takes the left two thirds and the HSI the right
            // third. On a 1200 x 800 surface v1 spans x 0..799 and v2 spans x 800..1199.
            if (local_screenwidth > local_screenheight) {
                // Splitting at width*2/3 in integers keeps v1 and v2 adjacent with no gap or
                // overlap.
                v1_x0 = 0;
                v1_x1 = local_screenwidth*2/3 - 1;
                v1_y0 = 0;
                v1_y1 = local_screenheight - 1;

                v2_x0 = local_screenwidth*2/3;
                v2_x1 = local_screenwidth - 1;
                v2_y0 = 0;
                v2_y1 = local_screenheight - 1;
            } else {
                // In portrait the split is vertical instead: the attitude view takes the top two
                // thirds and the HSI the bottom third.
                v1_x0 = 0;
                v1_x1 = local_screenwidth - 1;
                v1_y0 = 0;
                v1_y1 = local_screenheight*2/3 - 1;

                v2_x0 = 0;
                v2_x1 = local_screenwidth - 1;
                v2_y0 = local_screenheight*2/3;
                v2_y1 = local_screenheight - 1;
            }
        }
        // Logs the bottom of the HSI area, which shows which branch was taken.
        Log.d("TextureViewThread",String.format("initviews v2_y1=%d", v2_y1));
        /* get available areas sizes and scales */
        v1_w = v1_x1 - v1_x0 + 1;
        // The +1 counts both inclusive ends.
        v1_h = v1_y1 - v1_y0 + 1;
        // The scale fits 300 design units into the shorter side. An 800 x 800 view gives 2.667.
        v1_scale = Math.min(v1_w, v1_h) / 300f;

        // In the attitude-only layout v2 is a single pixel, so its scale is 1/300.
        v2_w = v2_x1 - v2_x0 + 1;
        v2_h = v2_y1 - v2_y0 + 1;
        v2_scale = Math.min(v2_w, v2_h) / 300f;

        // A layout value with no case here leaves the four enable flags as the previous build left
        // them.
        switch(local_pref_display_layout){
            case Options.DISPLAY_LAYOUT_AHRS:
                Log.d("TextureViewThread","initviews DISPLAY_LAYOUT_AHRS");
                v1_enable = true;
                v2_enable = false;
                vah_enable = true;
                vhsi_enable = false;
                break;
            case Options.DISPLAY_LAYOUT_AHRS_HSI:
                Log.d("TextureViewThread","initviews DISPLAY_LAYOUT_AHRS_HSI");
                v1_enable = true;
                v2_enable = true;
                vah_enable = true;
                vhsi_enable = true;
                break;
        }

        /* get avail margins for views*/
        initViews_margins();

        /* move views */
        /* ahrs */
        vah_x0 = v1_x0;
        // The attitude view takes v1 unchanged; its margins are applied later by the individual
        // instruments.
        vah_x1 = v1_x1;
        vah_y0 = v1_y0;
        vah_y1 = v1_y1;
        vah_w = v1_w;
        vah_h = v1_h;
        // Unlike the HSI centre, the attitude centre ignores the margins. For v1 spanning x 0..799
        // it is 399.5.
        vah_cx = (vah_x0 + vah_x1)/2f;
        vah_cy = (vah_y0 + vah_y1)/2f;
        // The attitude view uses v1's scale as is.
        vah_scale = v1_scale;

        /* hsi */
        vhsi_x0 = v2_x0;
        // The HSI area is likewise a copy of v2.
        vhsi_x1 = v2_x1;
        vhsi_y0 = v2_y0;
        vhsi_y1 = v2_y1;
        vhsi_w = v2_w;
        vhsi_h = v2_h;
        // The centre is taken between the inner margin edges. For v2 spanning x 800..1199 with
        // both margins 6 px it is (800 + 6 + 1199 - 6)/2 = 999.5.
        vhsi_cx = (vhsi_x0 + vhsi_xmargin0 + vhsi_x1 - vhsi_xmargin1)/2f;
        vhsi_cy = (vhsi_y0 + vhsi_ymargin0 + vhsi_y1 - vhsi_ymargin1)/2f;
        // The HSI uses v2's scale as is.
        vhsi_scale = v2_scale;

        Log.d("TextureViewThread",String.format(Locale.US,"initviews ah (x0,y0,x1,y1)=(%d,%d,%d,%d)",vah_x0,vah_y0,vah_x1,vah_y1));
        Log.d("TextureViewThread",String.format(Locale.US,"initviews ah (w,h)=(%d,%d)",vah_w,vah_h));
        Log.d("TextureViewThread",String.format(Locale.US,"initviews ah (cx,cy)=(%.2f,%.2f)",vah_cx,vah_cy));
        Log.d("TextureViewThread",String.format(Locale.US,"initviews ah scale=%.2f",vah_scale));

        // New paints replace the old ones on every build, so any attribute left over from the
        // previous layout is dropped.
        paint = new Paint();
        paint.setAntiAlias(true);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        // MyGraphUtils.initText sets up the text paint before any label is measured or drawn.
        MyGraphUtils.initText(textPaint);

        // Each builder reads fields set above in this method, so the centres, scales and margins
        // must be final before these calls.
        initView_ahrs();

        initView_hsi();

        initView_text();

        // Runs even when the attitude view is disabled, since the overlay windows always sit on
        // the attitude centre.
        initView_infowindow();

        Log.d("TextureViewThread","initViews out");

    }

    /**
     * Builds the attitude view's shared geometry and bitmaps: the airplane symbol, the roll and
     * slip triangles, the slip tube, the turn coordinator symbol, the compass strip frame, the
     * tape limits and arrows, the G and QNH anchors, and every attitude hit area. It returns at
     * once when the attitude view is disabled.
     */
    private void initView_ahrs() {
        if (!vah_enable) {
            return;
        }

        Log.d("TextureViewThread", "TextureViewThread.initView_ahrs");
        // p and path are reused for every bitmap below, so each bitmap sets its own colour and
        // style before drawing.
        Paint p = new Paint();
        p.setAntiAlias(true);
        Path path = new Path();

        // Pixels per degree of pitch from the larger side of the view; draw_horizon multiplies
        // pitch degrees by this.
        horizon_pitch2pix = Math.max(vah_w, vah_h) / 80.0f;

        // The symbol's stroke is five base strokes wide.
        float circleWidth = v_strokewidth * 5;
        // Integer truncation keeps the centre on whole pixels. With scale 2 and stroke 2,
        // circleWidth is 10, circlex is 101 and circley is 17. The bitmap is then 202×46, and the
        // triangles' lowest point (17 + 24 + 5) just fits its height.
        float circlex = (int) (circleWidth / 2 + 48 * vah_scale);
        float circley = (int) (circleWidth / 2 + 6 * vah_scale);
        // The bitmap is wide enough for the 96-unit wingspan plus one stroke, and tall enough for
        // the lower points plus the stroke.
        center_bitmapAirplane = Bitmap.createBitmap(
                (int) (circleWidth + 96 * vah_scale),
                (int) (circleWidth + 18 * vah_scale),
                Bitmap.Config.ARGB_8888);
        // Every bitmap in this method starts transparent, so only its drawn shape covers the
        // horizon.
        Canvas c_a = new Canvas(center_bitmapAirplane);
        c_a.drawColor(Color.TRANSPARENT);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(circleWidth);
        // A W-shaped polyline that dips 12 units below the centre line at plus and minus 13 and
        // returns to the line at 0 and plus and minus 26.
        p.setColor(COLOR_CENTER_AIRPLANETRIANGLES[local_display_theme]);
        path.reset();
        path.moveTo(circlex - 26 * vah_scale, circley);
        path.lineTo(circlex - 13 * vah_scale, circley + 12 * vah_scale);
        path.lineTo(circlex, circley);
        path.lineTo(circlex + 13 * vah_scale, circley + 12 * vah_scale);
        path.lineTo(circlex + 26 * vah_scale, circley);
        c_a.drawPath(path, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(circleWidth);
        p.setColor(COLOR_CENTER_AIRPLANEWINGS[local_display_theme]);
        path.reset();
        // Two wing lines, each running from 48 to 22 units out from the centre on its side.
        path.moveTo(circlex - 48 * vah_scale, circley);
        path.lineTo(circlex - 22 * vah_scale, circley);
        path.moveTo(circlex + 48 * vah_scale, circley);
        path.lineTo(circlex + 22 * vah_scale, circley);
        c_a.drawPath(path, p);

        p.setStyle(Paint.Style.FILL);
        // Filled dots of half the stroke width round off both ends of each wing line in the wing
        // colour.
        c_a.drawCircle(circlex - 22 * vah_scale, circley, circleWidth / 2, p);
        c_a.drawCircle(circlex + 22 * vah_scale, circley, circleWidth / 2, p);
        c_a.drawCircle(circlex - 48 * vah_scale, circley, circleWidth / 2, p);
        c_a.drawCircle(circlex + 48 * vah_scale, circley, circleWidth / 2, p);

        p.setStyle(Paint.Style.FILL);
        p.setColor(COLOR_CENTER_AIRPLANEWINGS[local_display_theme]);
        // A filled centre dot with a radius of 6 units.
        c_a.drawCircle(circlex, circley, 6 * vah_scale, p);

        // The fixed roll pointer: an upward triangle 16 x 12 units with its apex at the top
        // centre.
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

        // The slip trapezoid is 24 units wide at the bottom and 16 at the top, and 6 units tall.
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

        // The rotating roll pointer: a downward triangle, the mirror of the fixed one.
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

        // Ball radius of 8 units, centred on the attitude centre.
        float apradius = 8 * vah_scale;
        float appx = vah_cx;
        float appy = vah_cy;
        // The slip circle shares the attitude centre.
        slipBall_circlecx = appx;
        slipBall_circlecy = appy;

        // The ball circle's radius reaches from the centre down to just above the tapes' bottom
        // band. On an 800 px view with scale 2.667, stroke 3.17 and margin 6.33 it is 799 - 6.33 -
        // 6.33 - 42.67 - 3.17 - 21.33 - 399.5 = 319.67.
        float sbradius = vah_y1 - v_space - vah_ymargin1 - 16 * vah_scale - v_strokewidth - apradius - appy;
        // appdx1 is the horizontal room taken by the speed tape, spacing and ball. With the same
        // numbers it is 213.33 + 6.33 + 6.33 + 21.33 + 21.33 = 268.67.
        float appdx1 = 80 * vah_scale + v_space + v_space + 8 * vah_scale + apradius;
        // sldx1 is the tube's half chord: the room left beside the tape, capped at 45 units. Here
        // 399.5 - 268.67 = 130.8, capped to 120.
        float sldx1 = appx - appdx1;
        // The cap keeps the tube short on wide views.
        if (sldx1 > 45 * vah_scale) {
            sldx1 = 45 * vah_scale;
        }
        // asin returns NaN unless |sldx1| <= sbradius, and that NaN would carry into tubef0 and
        // tubedf.
        float sldf0 = (float) Math.asin(sldx1 / sbradius);
        // With a half chord of 120 on a radius of 319.67, asin gives about 0.385 rad, which is the
        // half sweep.
        slipBall_circleR = sbradius;
        slipBall_ballR = apradius;
        slipBall_tubedf = sldf0;
        // The arc starts half a sweep before straight down; here pi/2 - 0.385 = 1.186 rad.
        slipBall_tubef0 = (float) (Math.PI / 2 - sldf0);

        // Bounding square of the ball circle, as Canvas.drawArc needs it.
        slipBall_tubeOval = new RectF(
                slipBall_circlecx - slipBall_circleR, slipBall_circlecy - slipBall_circleR,
                slipBall_circlecx + slipBall_circleR, slipBall_circlecy + slipBall_circleR);

        // The marks sit at the angle where the ball's edge plus one v_space meets the circle:
        // asin((21.33 + 6.33)/319.67), about 0.087 rad, on each side of straight down.
        float slipBallTubeTubeCutAngle = (float) Math.asin((slipBall_ballR + v_space) / slipBall_circleR);
        // Angles are measured from straight down, so sin gives x and cos gives y. Each mark runs
        // across the tube from radius R - ballR to R + ballR.
        slipBall_tubeline1x0 = (float) (slipBall_circlecx + (slipBall_circleR - slipBall_ballR) * Math.sin(slipBallTubeTubeCutAngle));
        slipBall_tubeline1y0 = (float) (slipBall_circlecy + (slipBall_circleR - slipBall_ballR) * Math.cos(slipBallTubeTubeCutAngle));
        slipBall_tubeline1x1 = (float) (slipBall_circlecx + (slipBall_circleR + slipBall_ballR) * Math.sin(slipBallTubeTubeCutAngle));
        slipBall_tubeline1y1 = (float) (slipBall_circlecy + (slipBall_circleR + slipBall_ballR) * Math.cos(slipBallTubeTubeCutAngle));
        // The second mark mirrors the first at the negative angle.
        slipBall_tubeline2x0 = (float) (slipBall_circlecx + (slipBall_circleR - slipBall_ballR) * Math.sin(-slipBallTubeTubeCutAngle));
        slipBall_tubeline2y0 = (float) (slipBall_circlecy + (slipBall_circleR - slipBall_ballR) * Math.cos(-slipBallTubeTubeCutAngle));
        slipBall_tubeline2x1 = (float) (slipBall_circlecx + (slipBall_circleR + slipBall_ballR) * Math.sin(-slipBallTubeTubeCutAngle));
        slipBall_tubeline2y1 = (float) (slipBall_circlecy + (slipBall_circleR + slipBall_ballR) * Math.cos(-slipBallTubeTubeCutAngle));

        // The symbol is 108 x 40 scaled units, with a 14-unit label row beneath.
        turnCoordinator_rx = 54 * vah_scale;
        turnCoordinator_ry = 20 * vah_scale;
        turnCoordinator_labelheight = 14 * vah_scale;
        // The label row sits just above the ball's top edge, leaving a stroke and two spaces of
        // clearance.
        turnCoordinator_labely0 = vah_cy + slipBall_circleR - slipBall_ballR - v_strokewidth - v_space * 2 - turnCoordinator_labelheight;
        // The symbol's centre lies half a symbol height plus a space above the label.
        turnCoordinator_cy = turnCoordinator_labely0 - v_space - turnCoordinator_ry / 2;
        // The bitmap is twice the half-sizes, so (rx, ry) is its centre and the pivot point when
        // it is drawn rotated.
        turnCoordinator_bitmapAirplane = Bitmap.createBitmap((int) (turnCoordinator_rx * 2), (int) (turnCoordinator_ry * 2), Bitmap.Config.ARGB_8888);
        Canvas c_turn = new Canvas(turnCoordinator_bitmapAirplane);
        c_turn.drawColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.FILL);
        // The hub circle is filled with whatever colour p last held, the roll-pointer colour set
        // above, because the airplane colour is only applied after it.
        c_turn.drawCircle(turnCoordinator_rx, turnCoordinator_ry, turnCoordinator_ry * 0.4f, p);
        path.reset();
        // The wing is a filled triangle spanning the full width, with its third point just below
        // the centre, and drawn with round caps.
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(COLOR_TC_AIRPLANE[local_display_theme]);
        p.setStrokeWidth(3.0f * vah_scale);
        // The wing's left end sits at x 0 and its right end at the bitmap's full width.
        path.moveTo(turnCoordinator_rx * 0, turnCoordinator_ry);
        path.lineTo(turnCoordinator_rx * 2, turnCoordinator_ry);
        path.lineTo(turnCoordinator_rx, turnCoordinator_ry * 1.2f);
        path.close();
        c_turn.drawPath(path, p);
        path.reset();
        // Plain strokes for the tail plane at half height and the fin from the top edge down to
        // the centre.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(COLOR_TC_AIRPLANE[local_display_theme]);
        p.setStrokeWidth(3.0f * vah_scale);
        // The tail plane spans 0.7 to 1.3 of the half width.
        path.moveTo(turnCoordinator_rx * 0.7f, turnCoordinator_ry * 0.5f);
        path.lineTo(turnCoordinator_rx * 1.3f, turnCoordinator_ry * 0.5f);
        path.moveTo(turnCoordinator_rx, turnCoordinator_ry * 0.0f);
        path.lineTo(turnCoordinator_rx, turnCoordinator_ry);
        c_turn.drawPath(path, p);
        // Restores butt caps before p draws the arrow bitmaps below.
        p.setStrokeCap(Paint.Cap.BUTT);

        // With scale 2.667 the heading text is 64 px tall, so the band from compassStrip_y0 is 64
        // + 32 = 96 px deep.
        compassStrip_TextHeight = (int)(24 * vah_scale);
        compassStrip_y0 = vah_y0;
        // The band starts at the view's top edge.
        compassStrip_y1 = compassStrip_y0 + compassStrip_TextHeight + 12 * vah_scale;
        // The heading box is centred horizontally and inset 3 units from the band edges. Its width
        // is twice the text height plus 8 units.
        compassStrip_rDrawHeading = new Rect(
                (int) (vah_cx - compassStrip_TextHeight - 4 * vah_scale),
                (int) (compassStrip_y0 + 3 * vah_scale),
                (int) (vah_cx + compassStrip_TextHeight + 4 * vah_scale),
                (int) (compassStrip_y1 - 3 * vah_scale));
        // A square below the box's right corner, its side equal to the box height, holding the
        // rotated MAG or GPS label.
        compassStrip_rDrawHeadingDownRight = new Rect(
                compassStrip_rDrawHeading.right, compassStrip_rDrawHeading.bottom,
                compassStrip_rDrawHeading.right + compassStrip_rDrawHeading.height(), compassStrip_rDrawHeading.bottom + (int) (16 * vah_scale)
        );

        {
            // Local block for the tape geometry; hh8 is a spacing of 8 scaled units.
            float hh8 = vah_scale * 8;
            // The lowest point the tapes may reach, above the readout boxes and the spacing.
            float speedVisibleBottom = vah_y1 - vah_ymargin1 - 56 * vah_scale - hh8;
            // The 16 added here is in raw pixels, not scaled units.
            float speedVisibleTop = compassStrip_y1 + 16 + hh8;
            // The tapes are symmetric about the centre, so the visible half is the smaller room
            // above or below it, capped at 0.6 of the view width.
            float speedVisibleHalf = Math.min(vah_cy - speedVisibleTop, speedVisibleBottom - vah_cy);
            // The width cap keeps the tapes in proportion on very tall views.
            if (speedVisibleHalf > vah_w * 0.6f) {
                speedVisibleHalf = vah_w * 0.6f;
            }

            // Speed tape on the left and altitude tape on the right, each 64 units wide and inset
            // by v_space.
            float speed_x0 = vah_x0 + v_space;
            float speed_x1 = speed_x0 + 64 * vah_scale;
            float alt_x1 = vah_x1 - v_space;
            float alt_x0 = alt_x1 - 64 * vah_scale;

            // The G text centres over the speed tape just below the compass band.
            g_x = (speed_x0 + speed_x1) / 2;
            g_y0 = compassStrip_y1 + vah_scale;
            g_y1 = compassStrip_y1 + vah_scale + 20 * vah_scale;
            // The lower edge is raised to at least vah_x0 plus 70 units, which moves the midpoint
            // used for the text down.
            if (g_y1 < vah_x0 + 70 * vah_scale) {
                g_y1 = vah_x0 + 70 * vah_scale;
            }

            // The QNH text mirrors the G text over the altitude tape, with the same floor on its
            // lower edge.
            qnh_x = (alt_x0 + alt_x1) / 2;
            qnh_y0 = compassStrip_y1 + vah_scale;
            qnh_y1 = compassStrip_y1 + vah_scale + 20 * vah_scale;
            if (qnh_y1 < vah_x0 + 70 * vah_scale) {
                qnh_y1 = vah_x0 + 70 * vah_scale;
            }

            // Readout boxes are 40 units tall, starting 56 units above the bottom margin.
            alt_speed_boxy0 = (int) (vah_y1 - vah_ymargin1 - 56 * vah_scale);
            alt_speed_boxy1 = (int) (vah_y1 - vah_ymargin1 - 16 * vah_scale);
            // Each box fills one twelfth of the visible height less one unit of gap.
            alt_speed_boxSize = 2 * speedVisibleHalf / ALT_SPEED_NUMBOXES - vah_scale;
            // The bar is the twelve boxes plus 11 units of gaps, which is 11 gaps of vah_scale
            // each.
            alt_speed_barSize = 11 * vah_scale + ALT_SPEED_NUMBOXES * alt_speed_boxSize;
            // Eighths of the bar, so vertical speed ticks k = -4..4 land on the bar ends at k = -4
            // and 4.
            alt_speed_vBoxSize = alt_speed_barSize / 8;

            // A left-pointing arrow: a head 4 units long on a 10-unit shaft, 14 x 8 units overall.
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

            // Mirror of the left arrow, in the altitude arrow colour.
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

            // The label strip spans between the tapes, 16 units out from each, just below the
            // readout boxes.
            external_rText.set(
                    (int) (speed_x1 + 16 * vah_scale), alt_speed_boxy1,
                    (int) (alt_x0 - 16 * vah_scale), (int) (alt_speed_boxy1 + 16 * vah_scale)
            );

            // Speed labels go to the right of the tape only when the left margin is wider than
            // v_space.
            speed_captionsRight = vah_xmargin0 > v_space;
            speed_rDrawSpeed.set((int) speed_x0, alt_speed_boxy0, (int) speed_x1, alt_speed_boxy1);
            speed_rDrawSpeedDown.set((int) speed_x0, alt_speed_boxy1, (int) speed_x1, (int) (alt_speed_boxy1 + 16 * vah_scale));
            // The label square's side equals the readout box height, 40 units, so the rotated
            // label fits along it.
            speed_rDrawSpeedDownRight.set((int) speed_x1, alt_speed_boxy1, (int) (speed_x1 + alt_speed_boxy1 - alt_speed_boxy0), (int) (alt_speed_boxy1 + 16 * vah_scale));

            // With a right margin wider than v_space the vertical speed scale sits left of the
            // altitude tape; otherwise it sits 10 units right of qnh_x, inside the tape area.
            alt_xvSpeed = vah_xmargin1 > v_space ? (alt_x0 - 24 * vah_scale) : (qnh_x + vah_scale * 10);

            // The altitude rectangles derive from the same box band as speed.
            alt_rDrawAlt.set((int) alt_x0, alt_speed_boxy0, (int) alt_x1, alt_speed_boxy1);
            // The two halves split the readout at its vertical midpoint.
            alt_rDrawAltTop.set((int) alt_x0, alt_speed_boxy0, (int) alt_x1, (alt_speed_boxy0 + alt_speed_boxy1) / 2);
            alt_rDrawAltBottom.set((int) alt_x0, (alt_speed_boxy0 + alt_speed_boxy1) / 2, (int) alt_x1, alt_speed_boxy1);
            alt_rDrawAltDown.set((int) alt_x0, alt_speed_boxy1, (int) alt_x1, (int) (alt_speed_boxy1 + 16 * vah_scale));
            // Square to the readout's lower left, sized like the speed label square.
            alt_rDrawAltLeftDown.set((int) (alt_x0 - (alt_speed_boxy1 - alt_speed_boxy0)), alt_speed_boxy1, (int) alt_x0, (int) (alt_speed_boxy1 + 16 * vah_scale));

            // The compass hit area is the heading box widened 16 units to the right, over its
            // label.
            button_ahrs_CompassStripSource.set(compassStrip_rDrawHeading.left, compassStrip_rDrawHeading.top, (int) (compassStrip_rDrawHeading.right + vah_scale * 16), compassStrip_rDrawHeading.bottom);
            // The turn coordinator hit area covers the symbol and its label row, wherever draw_all
            // is set to show them.
            button_ahrs_TurnCoordinator.set((int) (vah_cx - turnCoordinator_bitmapAirplane.getWidth() / 2), (int) (turnCoordinator_cy - turnCoordinator_bitmapAirplane.getHeight() / 2), (int) (vah_cx + turnCoordinator_bitmapAirplane.getWidth() / 2), (int) (turnCoordinator_labely0 + turnCoordinator_labelheight));
            // The speed units area extends from the readout top to 16 units past the view bottom.
            button_ahrs_SpeedUnits.set(speed_rDrawSpeed.left, speed_rDrawSpeed.top, speed_rDrawSpeed.right, (int) (vah_y1 + 16 * vah_scale));
            button_ahrs_SpeedSource.set(speed_rDrawSpeed.right, speed_rDrawSpeed.top, (int) (speed_rDrawSpeed.right + 30 * vah_scale), vah_y1);
            button_ahrs_AltUnits.set(alt_rDrawAlt.left, alt_rDrawAlt.top, alt_rDrawAlt.right, vah_y1);
            button_ahrs_AltSource.set((int) (alt_rDrawAlt.left - 30 * vah_scale), alt_rDrawAlt.top, alt_rDrawAlt.left, vah_y1);
            // The vertical speed hit area covers the bar height and 24 units of width from the
            // scale spine.
            button_ahrs_AltVerSpeed.set((int) alt_xvSpeed, (int) (vah_cy - alt_speed_barSize / 2), (int) (alt_xvSpeed+ 24 * vah_scale), (int) (vah_cy + alt_speed_barSize / 2));
            // QNH plus is the upper half of the bar height over the altitude tape, from its left
            // edge to 4 units right of its centre; minus is the lower half.
            button_ahrs_AltQNHPlus.set(alt_rDrawAlt.left, (int) (vah_cy - alt_speed_barSize / 2), (int) ((alt_rDrawAlt.left + alt_rDrawAlt.right) / 2 + 4 * vah_scale), (int) vah_cy);
            button_ahrs_AltQNHMinus.set(alt_rDrawAlt.left, (int) vah_cy, (int) ((alt_rDrawAlt.left + alt_rDrawAlt.right) / 2 + 4 * vah_scale), (int) (vah_cy + alt_speed_barSize / 2));
        }
        Log.d("TextureViewThread", "TextureViewThread.initView_ahrs out");
    }

	/**
	 * Sizes the HSI rose, draws the fixed heading triangle bitmap, and places the heading texts
	 * and the three HSI hit areas. It returns at once when the HSI is disabled.
	 */
	private void initView_hsi() {
		if (vhsi_enable==false) return;
		Log.d("TextureViewThread","TextureViewThread.initView_hsi");

		// Dims
		hsi_r=(int) (Math.min(vhsi_h,vhsi_w)/2-2f*vhsi_scale);

		// Bitmap triangle
		int BITMAP_WIDTH=(int) (21f*vhsi_scale);
		// A 21 x 14 unit triangle bitmap.
		int BITMAP_HEIGHT=(int) (14f*vhsi_scale);
		Path path;
		// The bitmap's orientation is drawn in the branch below.
		hsi_bitmapHeadingFixedTriangle = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(hsi_bitmapHeadingFixedTriangle);
		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		path = new Path();
		paint.setColor(COLOR_HSI_FIXEDTRIANGLE[local_display_theme]);
		paint.setStyle(Paint.Style.FILL);
		// An HSI taller than 400 design units has room above the rose, so the heading value, label
		// and a downward triangle go there; otherwise they go inside the rose and the triangle
		// points up. With v2 400 x 800, the scale is 1.333 and 800 > 533, so the upper placement
		// is used.
		if (vhsi_h>400f*vhsi_scale) {
			// The label sits highest, then the value, then the triangle at 164 units above the
			// centre, outside a rose of about 197 px radius.
			hsi_headingSourcey = (int) (vhsi_cy - 220 * vhsi_scale);
			hsi_headingValuey = (int) (vhsi_cy - 196 * vhsi_scale);
			hsi_bitmapHeadingFixedTrianglex=vhsi_cx-10.5f*vhsi_scale;
			hsi_bitmapHeadingFixedTriangley=vhsi_cy-164*vhsi_scale;
			// Inverted triangle
			path.moveTo(vhsi_scale*10.5f, vhsi_scale*14f);
			path.lineTo(0f, 0f);
			path.lineTo(vhsi_scale*21f, 0f);
			path.close();
			canvas.drawPath(path, paint);
		} else {
			// Inside the rose the triangle comes first, at 130 units above the centre, then the
			// value and the label below it.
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
		// The heading source area spans 112 units in width and runs from 18 units above the higher
		// of label and triangle to 18 units below the lower of them.
		button_hsi_HeadingSource.set((int)(vhsi_cx-56f*vhsi_scale), (int)(Math.min(hsi_headingSourcey,hsi_bitmapHeadingFixedTriangley)-18f*vhsi_scale),(int)(vhsi_cx+56f*vhsi_scale),(int)(Math.max(hsi_headingSourcey +18f*vhsi_scale,hsi_bitmapHeadingFixedTriangley+14f*vhsi_scale)+18f*vhsi_scale));

		// The destination area is the top-right corner, 100 x 118 units.
		button_hsi_Des.set((int)(vhsi_x1-100f*vhsi_scale),vhsi_y0,vhsi_x1,  vhsi_y0+ (int)(118f*vhsi_scale));
		// The time area is the matching bottom-right corner.
		button_hsi_time.set((int)(vhsi_x1-100f*vhsi_scale),vhsi_y1-(int)(118f*vhsi_scale),vhsi_x1,  vhsi_y1);

		Log.d("TextureViewThread","TextureViewThread.initView_hsi out");
	}

	/**
	 * Computes the text anchors in the HSI area's corners from the row height and gap. It returns
	 * when the HSI is disabled.
	 */
	private void initView_text() {
		if (vhsi_enable==false) return;
		Log.d("TextureViewThread","TextureViewThread.initView_text");

		// Text boxes coordinates
		text_textheight=(int) (22f*v2_scale);
		// Rows are 22 v2 units tall with 2-unit gaps.
		text_sep=(int) (2f*v2_scale);
		// GPS data anchors at the top-left inner corner.
		text_gps_x0=(int)(v2_x0+vhsi_xmargin0);
		text_gps_y0=(int)(v2_y0+vhsi_ymargin0);
		text_tas_x0=(int)(v2_x0+vhsi_xmargin0);
		// Rows counted up from the bottom: four rows and six gaps above the bottom margin for the
		// upper slot, two rows and three gaps for the lower one.
		text_tas_y1=(int)(v2_y1-vhsi_ymargin1-text_textheight*4 -text_sep*6);
		text_oat_x0=(int)(v2_x0+vhsi_xmargin0);
		text_oat_y1=(int)(v2_y1-vhsi_ymargin1-text_textheight*2 -text_sep*3);
		// The battery text anchors at the bottom-left inner corner.
		text_battery_x1=(int)(v2_x0+vhsi_xmargin0);
		text_battery_y1=(int)(v2_y1-vhsi_ymargin1);
		// Destination, ETE, ETA and time sit on the right edge, mirroring the left column.
		text_dest_x1=(int)(v2_x1-vhsi_xmargin1);
		text_dest_y0=(int)(v2_y0+vhsi_ymargin0);
		text_ete_x1=(int)(v2_x1-vhsi_xmargin1);
		text_ete_y1=(int)(v2_y1-vhsi_ymargin1-text_textheight*4 -text_sep*6);
		text_eta_x1=(int)(v2_x1-vhsi_xmargin1);
		text_eta_y1=(int)(v2_y1-vhsi_ymargin1-text_textheight*2 -text_sep*3);
		text_time_x1=(int)(v2_x1-vhsi_xmargin1);
		text_time_y1=(int)(v2_y1-vhsi_ymargin1);
	}

	/**
	 * Builds the calibration arrow bitmaps and places the overlay frames and calibration buttons
	 * around the attitude centre. It runs whatever the layout, since the overlays always use the
	 * attitude view.
	 */
	private void initView_infowindow() {
		Log.d("TextureViewThread","TextureViewThread.initView_calibrate");

		// Calibration images
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Arrow length of 40 units and width of 21 units.
		float l=(40f*vah_scale);
		float w=(21f*vah_scale);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(COLOR_AHRSCALIB_ARROWS[local_display_theme]);
		// The roll arrows get an extra third of the width in height for their curved tip.
		bitmapCalibrateAHRSrp = Bitmap.createBitmap((int)(l), (int)(l+w/3f), Bitmap.Config.ARGB_8888);
		bitmapCalibrateAHRSrm = Bitmap.createBitmap((int)(l), (int)(l+w/3f), Bitmap.Config.ARGB_8888);
		// Pitch arrows are vertical (width w, height l), yaw arrows horizontal (width l, height
		// w).
		bitmapCalibrateAHRSpp = Bitmap.createBitmap((int)(w), (int)(l), Bitmap.Config.ARGB_8888);
		bitmapCalibrateAHRSpm = Bitmap.createBitmap((int)(w), (int)(l), Bitmap.Config.ARGB_8888);
		// The yaw pair is horizontal.
		bitmapCalibrateAHRSyp = Bitmap.createBitmap((int)(l), (int)(w), Bitmap.Config.ARGB_8888);
		bitmapCalibrateAHRSym = Bitmap.createBitmap((int)(l), (int)(w), Bitmap.Config.ARGB_8888);
		Canvas cp;

		// Roll
		cp = new Canvas(bitmapCalibrateAHRSrp); cp.drawColor(Color.TRANSPARENT);
		// Each arrow fills its own bitmap's full size.
		MyGraphUtils.drawArrowInRectRightDown(cp,paint, 0f,0f,bitmapCalibrateAHRSrp.getWidth(),bitmapCalibrateAHRSrp.getHeight());
		cp = new Canvas(bitmapCalibrateAHRSrm); cp.drawColor(Color.TRANSPARENT);
		MyGraphUtils.drawArrowInRectLeftDown(cp,paint, 0f,0f,bitmapCalibrateAHRSrm.getWidth(),bitmapCalibrateAHRSrm.getHeight());
		// Pitch
		cp = new Canvas(bitmapCalibrateAHRSpp); cp.drawColor(Color.TRANSPARENT);
		// The float sizes passed here may exceed the truncated bitmap size by under a pixel.
		MyGraphUtils.drawArrowInRectUp(cp,paint, 0f,0f,w,l);
		cp = new Canvas(bitmapCalibrateAHRSpm); cp.drawColor(Color.TRANSPARENT);
		MyGraphUtils.drawArrowInRectDown(cp,paint, 0f,0f,w,l);
		// Yaw
		cp = new Canvas(bitmapCalibrateAHRSyp); cp.drawColor(Color.TRANSPARENT);
		MyGraphUtils.drawArrowInRectRight(cp,paint, 0f,0f,l,w);
		cp = new Canvas(bitmapCalibrateAHRSym); cp.drawColor(Color.TRANSPARENT);
		MyGraphUtils.drawArrowInRectLeft(cp,paint, 0f,0f,l,w);

		// Info windows
		rect_info_small.set((int)(vah_cx-100*vah_scale), (int)(vah_cy-60*vah_scale),(int)(vah_cx+100*vah_scale),(int)(vah_cy+60*vah_scale));
		// The large frame is 230 units tall, almost the whole 300-unit view.
		rect_info_large.set((int)(vah_cx-100*vah_scale), (int)(vah_cy-115*vah_scale),(int)(vah_cx+100*vah_scale),(int)(vah_cy+115*vah_scale));

		// Six 60 x 60 unit squares at 30..90 units out from the centre: above-left and
		// above-right, straight above and below (40 units wide), and left and right of the centre.
		button_calib_RPYRollRight.set((int)(vah_cx+30*vah_scale), (int)(vah_cy-90*vah_scale),(int)(vah_cx+90*vah_scale),(int)(vah_cy-30*vah_scale));
		button_calib_RPYRollLeft.set((int)(vah_cx-90*vah_scale), (int)(vah_cy-90*vah_scale),(int)(vah_cx-30*vah_scale),(int)(vah_cy-30*vah_scale));
		button_calib_RPYPitchUp.set((int)(vah_cx-20*vah_scale), (int)(vah_cy-90*vah_scale),(int)(vah_cx+20*vah_scale),(int)(vah_cy-30*vah_scale));
		button_calib_RPYPitchDown.set((int)(vah_cx-20*vah_scale), (int)(vah_cy+30*vah_scale),(int)(vah_cx+20*vah_scale),(int)(vah_cy+90*vah_scale));
		button_calib_RPYYawRight.set((int)(vah_cx+30*vah_scale), (int)(vah_cy-20*vah_scale),(int)(vah_cx+90*vah_scale),(int)(vah_cy+20*vah_scale));
		button_calib_RPYYawLeft.set((int)(vah_cx-90*vah_scale), (int)(vah_cy-20*vah_scale),(int)(vah_cx-30*vah_scale),(int)(vah_cy+20*vah_scale));

		// Auto sits in the large frame's bottom-left corner, 60 x 30 units.
		button_calib_Auto.set((int)(rect_info_large.left+10*vah_scale),(int)(rect_info_large.bottom-40*vah_scale),(int)(rect_info_large.left+70*vah_scale),(int)(rect_info_large.bottom-10*vah_scale));
		// Close's left edge comes from the small frame; both frames share the same x extent, so
		// Close sits 60 units wide in the large frame's bottom-right corner.
		button_calib_Close.set((int)(rect_info_small.right-70*vah_scale),(int)(rect_info_large.bottom-40*vah_scale),(int)(rect_info_large.right-10*vah_scale),(int)(rect_info_large.bottom-10*vah_scale));
	}

	/**
	 * Paints one frame. The order of calls sets the stacking, from back to front: background,
	 * horizon, ball, turn coordinator, speed, altitude, compass strip, then the HSI area with its
	 * rose and texts, and last the overlay window.
	 */
	private void draw_all(Canvas canvas) {
		// Returns until initViews has created the paints and the layout is current, and also once
		// stopping has begun.
		if (paint==null) return;
		if (isInitialized==false) return;
		if (isRunning==false) return;

		// All drawings
		canvas.drawColor(COLOR_SKY[local_display_theme]);// BACKGROUND

		// The horizon draws first so that every other instrument sits on it.
		draw_horizon(canvas);
		draw_ball(canvas);
		// The turn coordinator is optional and drawn after the ball.
		if (local_pref_show_tc) draw_turnCoordinator(canvas);
		draw_speed(canvas);
		draw_alt(canvas);
		draw_compassStrip(canvas);

		// The HSI block paints its own background over any sky drawn in its area.
		if (vhsi_enable) {
			// Background
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(COLOR_BACKGROUND[local_display_theme]);
			// The +1 covers the inclusive right and bottom edges.
			canvas.drawRect(vhsi_x0, vhsi_y0, vhsi_x1+1, vhsi_y1+1, paint);

			// Instruments
			draw_hsi(canvas);

			// Words
			draw_text(canvas);
		}

		// Info window on top, depending on which one is shown
		switch(infowindow_showwhat) {
			// NONE and any unknown value fall through with no case, so no window is drawn.
			case SHOW_INFOWINDOW_APPSTATUS:
				draw_infoWindow_appStatus(canvas);
				break;
			case SHOW_INFOWINDOW_CALIBAHRS:
				draw_infoWindow_calibAHRS(canvas);
				break;
			// The auto window is painted in the same frame over the manual levelling window.
			case SHOW_INFOWINDOW_CALIBAHRS_AUTO:
				draw_infoWindow_calibAHRS(canvas);
				draw_infoWindow_calibAHRS_auto(canvas);
				break;
			case SHOW_INFOWINDOW_TUTORIAL:
				draw_infoWindow_tutorial(canvas);
				break;
			case SHOW_INFOWINDOW_CALIBSENSORS:
				draw_infoWindow_calibSensors(canvas);
				break;
			case SHOW_INFOWINDOW_CALIBCOMPASS:
				draw_infoWindow_calibCompass(canvas);
				break;
			case SHOW_INFOWINDOW_SENSORSMISSING:
				draw_infoWindow_sensorsMissing(canvas);
				break;
		}
	}

    /**
     * Paints the earth, pitch ladder and labels in a frame rotated by roll and shifted by pitch,
     * then the fixed airplane, the slip trapezoid and fixed roll pointer, then the rotating roll
     * pointer with its scale ticks, and the optional label.
     */
    private void draw_horizon(Canvas canvas) {
        // attitude indicator
        final float local_pitch_d = (float) (localPitch * 180.0f / Math.PI);
        // Degrees are needed because Canvas.rotate takes degrees.
        final float local_roll_d = (float) (localRoll * 180.0f / Math.PI);
        // earth/sky
        canvas.save();
        canvas.rotate(local_roll_d, vah_cx, vah_cy);
        // After this translate, y = 0 is the horizon line and positive y runs toward the earth.
        canvas.translate(vah_cx, vah_cy - horizon_pitch2pix * local_pitch_d);
        paint.setColor(COLOR_EARTH[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        // The rectangle is twice the view wide and two heights deep, so rolled corners never show
        // sky where earth belongs.
        canvas.drawRect(-vah_w, 0, vah_w, vah_h * 2, paint);
        // tickers
        final int horizon_2P5deg_idx = (int) (local_pitch_d / 2.5);
        // Ladder line widths are fractions of a fifth of the view width.
        final float horizon_tickerX = vah_w / 5.0f;
        paint.setStrokeWidth(v_strokewidth);
        paint.setColor(COLOR_CENTER_10DEG[local_display_theme]);
        // lines
        for (int i = horizon_2P5deg_idx - 8; i <= horizon_2P5deg_idx + 8; i++) {
            // Line i sits i*2.5 degrees from the horizon, and the loop covers 8 steps, 20 degrees,
            // either side of the current pitch.
            float py = i * 2.5f * horizon_pitch2pix;
            // Java's % keeps the sign, but zero stays zero, so negative i are classified
            // correctly: -4 % 4 is 0, while -1 % 2 is -1 and falls to the short line.
            if (i % 4 == 0) {
                paint.setColor(COLOR_CENTER_10DEG[local_display_theme]);
                canvas.drawLine(-0.6f * horizon_tickerX, py, 0.6f * horizon_tickerX, py, paint);
            } else if (i % 2 == 0) {
                paint.setColor(COLOR_CENTER_5DEG[local_display_theme]);
                canvas.drawLine(-0.4f * horizon_tickerX, py, 0.4f * horizon_tickerX, py, paint);
            } else {
                paint.setColor(COLOR_CENTER_2P5DEG[local_display_theme]);
                // The 2.5 degree lines reach only 0.1 of the ticker width on each side.
                canvas.drawLine(-0.2f * horizon_tickerX / 2.0f, py, 0.2f * horizon_tickerX / 2.0f, py, paint);
            }
        }
        // text
        for (int i = horizon_2P5deg_idx - 8; i <= horizon_2P5deg_idx + 8; i++) {
            // Only the 10 degree lines get labels, on both sides.
            if (i % 4 == 0) {
                float py = i * 2.5f * horizon_pitch2pix;
                // Lines below the horizon have positive y and show negative numbers: i = 4 sits 10
                // degrees down and shows -10.
                float deg25display = -i * 2.5f;
                // Casting to int is exact because labelled lines are multiples of 10 degrees.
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
        // Restores the unrotated frame for the fixed symbols.
        canvas.restore();

        // triangle and airplane
        final float horizon_slipOffset = -Math.min(vah_h / 3.0f, (vah_h / 2.0f) - compassStrip_y1 - (16.0f * vah_scale));
        // The slip scales by 30 px and is limited to plus or minus 42 units. A slip of 0.5 moves
        // the trapezoid 15 px to the left.
        final float slipOffsetX = MyMath.LimitRange(-localSlipBall * 30.0f, -42.0f * vah_scale, +42.0f * vah_scale);
        // The offsets 48 and 6 units match the wing half-span and the circley used when the bitmap
        // was built.
        canvas.drawBitmap(center_bitmapAirplane, vah_cx - 40 * vah_scale * 1.2f - 4.8f, vah_cy - 5 * vah_scale * 1.2f - 4.8f, null);
        paint.setColor(COLOR_BALL_TRIANGLE[local_display_theme]);
        // The trapezoid sits 14 units below the roll pointer's position at the top of the dial.
        canvas.drawBitmap(center_bitmapTrapezoid, vah_cx - 12 * vah_scale + slipOffsetX, vah_cy + horizon_slipOffset + 14 * vah_scale, paint);
        // horizon_slipOffset is negative, so the fixed pointer sits above the centre on the dial
        // radius.
        canvas.drawBitmap(center_bitmapFixedTriangle, vah_cx - 8 * vah_scale, vah_cy + horizon_slipOffset, paint);

        // roll triangle
        canvas.save();
        // The roll scale and its pointer turn with the roll, while the fixed pointer stays put.
        canvas.rotate(local_roll_d, vah_cx, vah_cy);
        canvas.translate(vah_cx, vah_cy);
        // The rotating pointer sits just above the fixed one at zero roll.
        canvas.drawBitmap(center_bitmapRollDialTriangle, -8 * vah_scale, horizon_slipOffset - 12 * vah_scale, paint);
        // Ticks are drawn at 5, 15 and 25 degrees (short, 4*scale), at 10, 20, 30, 40, 50 and
        // 60 degrees (10*scale) and at 45 (long, 12*scale). 35 and 55 are skipped by the continue.
        for (int i = 5; i <= 60; i += 5) {
            // The default length of 10 applies to the 10 degree ticks.
            int tickLength = 10;
            if ((i == 5) || (i == 15) || (i == 25)) {
                tickLength = 4;
                paint.setColor(COLOR_CENTER_5DEG[local_display_theme]);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(v_strokewidth * 2.0f);
            } else if ((i == 10) || (i == 20) || (i == 30) || (i == 40) || (i == 50) || (i == 60)) {
                paint.setColor(COLOR_CENTER_10DEG[local_display_theme]);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(v_strokewidth * 2.0f);
            } else if (i == 45) {
                tickLength = 12;
                paint.setColor(COLOR_CENTER_10DEG[local_display_theme]);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(v_strokewidth * 2.0f);
            } else {
                continue;
            }
            // rx1 and rx2 are negative radii, so angle 0 points straight up; rx2 is the outer end,
            // one tick length further out.
            float rx1 = horizon_slipOffset;
            // The tick length is in scaled units.
            float rx2 = horizon_slipOffset - tickLength * vah_scale;
            // MyMath.DEG2RAD (0.017453) approximates pi/180.
            double angle = i * MyMath.DEG2RAD;
            // cos(pi/2 + a) = -sin(a) and sin(pi/2 + a) = cos(a), so with a negative radius each
            // tick lies a degrees from vertical on one side.
            double ca = Math.cos(Math.PI / 2.0 + angle);
            double sa = Math.sin(Math.PI / 2.0 + angle);
            // The angle pi/2 - angle mirrors each tick to the other side of the top of the dial.
            double cb = Math.cos(Math.PI / 2.0 - angle);
            double sb = Math.sin(Math.PI / 2.0 - angle);
            // Both sides are drawn in each pass, so one loop covers plus and minus a.
            canvas.drawLine((float) (rx1 * ca), (float) (rx1 * sa), (float) (rx2 * ca), (float) (rx2 * sa), paint);
            canvas.drawLine((float) (rx1 * cb), (float) (rx1 * sb), (float) (rx2 * cb), (float) (rx2 * sb), paint);
        }
        // Leaves the rotated frame before the label is drawn.
        canvas.restore();

        // text labels
        if ((local_isXplaneStatus == SensorMaster.DEVICE_STATUS_ENABLED) && (local_isXplaneSource != SensorMaster.SENSOR_SOURCE_NONE)) {
            // The label goes in the strip between the tapes and is drawn only when both fields
            // allow it.
            MyGraphUtils.drawStringInRect(canvas, textPaint, "X-Plane",
                    external_rText,
                    (int) (16.0f * vah_scale),
                    CGRE,
                    0, 0, 0);
        }
    }

    /**
     * Draws the moving tick band centred on the current heading, then the boxed heading number on
     * top of it, then the rotated source label. The box covers the ticks beneath it.
     */
    private void draw_compassStrip(Canvas canvas) {
        // source
        final float compassStrip_heading = (local_pref_sources_heading_strip == 0) ? localHeadingMagnet : localHeadingGPS;
        // complete strip ticks
        int heading = Math.round(compassStrip_heading);
        // Rounding makes 359.6 show as 360, and a rounded 0 also shows as 360.
        if (heading == 0) heading = 360;
        // The ticks start from the heading cut to a multiple of 10: 127.6 gives 127 and then 120.
        int heading_rnd = (int) compassStrip_heading;
        // So for 127.6 the loop runs 60..180 in steps of 5.
        heading_rnd -= heading_rnd % 10;
        paint.setStrokeWidth(v_strokewidth * 2.0f);
        // Labels use three quarters of the heading text height.
        final int compassStrip_TextHeight0_75 = compassStrip_TextHeight * 3 / 4;
        textPaint.setTextSize(compassStrip_TextHeight0_75);
        // i may fall below 0 or exceed 360 near north; the labels wrap it below.
        for (int i = heading_rnd - 5 * COMPASSTRIP_HALFCOUNT_TICKS; i <= heading_rnd + 5 * COMPASSTRIP_HALFCOUNT_TICKS; i += 5) {
            // Each degree is 6 scaled units. At 127.6 with scale 2, tick 130 sits 28.8 px right of
            // the centre.
            float tickX = vah_cx + (i - compassStrip_heading) * vah_scale * 6.0f;
            // Ticks beyond the view, plus a margin for their labels, are skipped.
            if (tickX < vah_x0 - compassStrip_TextHeight0_75 * 2) continue;
            if (tickX > vah_x1 + compassStrip_TextHeight0_75 * 2) continue;
            // Labels only on the 10 degree ticks.
            if (i % 10 == 0) {
                String string;
                // Cardinal letters replace the numbers at 0 or 360, 90, 180 and 270.
                if ((i == 0) || (i == 360)) string = "N";
                else if (i == 90) string = "E";
                else if (i == 180) string = "S";
                else if (i == 270) string = "W";
                else {
                    // Other values wrap into 1..360: -10 gives 350, and 370 gives 10, printed as
                    // 010.
                    int labelHeading = i < 0 ? i + 360 : i;
                    // Values past 360 wrap here.
                    labelHeading %= 360;
                    // A wrapped 0 shows as 360.
                    if (labelHeading == 0) labelHeading = 360;
                    string = String.format(Locale.US, "%03d", labelHeading);
                }
                MyGraphUtils.drawStringAtPoint(canvas, textPaint, string,
                        (int) tickX,
                        compassStrip_rDrawHeading.centerY(),
                        compassStrip_TextHeight0_75,
                        COLOR_COMPASSSTRIP_TEXTLABELS[local_display_theme],
                        0,
                        0);
            }
            // 10 degree ticks are twice as long as 5 degree ticks.
            float tickLength = (i % 10 == 0) ? (8 * vah_scale) : (4 * vah_scale);
            paint.setColor((i % 10 == 0) ? COLOR_COMPASSSTRIP_TICKS_10DEG[local_display_theme] : COLOR_COMPASSSTRIP_TICKS_5DEG[local_display_theme]);
            canvas.drawLine(tickX, compassStrip_y0, tickX, compassStrip_y0 + tickLength, paint);
            canvas.drawLine(tickX, compassStrip_y1, tickX, compassStrip_y1 - tickLength, paint);
        }
        // strip source
        paint.setColor(COLOR_COMPASSSTRIP_RECTBACK[local_display_theme]);
        // The box's background is drawn after the ticks and hides those beneath it.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(compassStrip_rDrawHeading, paint);
        paint.setColor(COLOR_COMPASSSTRIP_RECTFRAME[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(v_strokewidth);
        canvas.drawRect(compassStrip_rDrawHeading, paint);
        // The number is shown unless the chosen source has no data: MAG needs a compass source,
        // and GPS needs a fix. Otherwise a dash is shown in that source's colour.
        if (!((local_pref_sources_heading_strip == 0) && (localCompassSource == SensorMaster.SENSOR_SOURCE_NONE))) {
            if (!((local_pref_sources_heading_strip == 1) && (!localHasGPS))) {
                MyGraphUtils.drawStringInRect(canvas, textPaint, String.format(Locale.US, "%03d", heading),
                        compassStrip_rDrawHeading,
                        compassStrip_TextHeight,
                        (local_pref_sources_heading_strip == 0) ? COLOR_GENERAL_SOURCE_MAG[local_display_theme] : COLOR_GENERAL_SOURCE_GPS[local_display_theme],
                        0, 0, 0);
            } else {
                // GPS chosen without a fix.
                MyGraphUtils.drawStringInRect(canvas, textPaint, "-",
                        compassStrip_rDrawHeading,
                        compassStrip_TextHeight,
                        COLOR_GENERAL_SOURCE_GPS[local_display_theme],
                        0, 0, 0);
            }
        } else {
            // MAG chosen without a compass source.
            MyGraphUtils.drawStringInRect(canvas, textPaint, "-",
                    compassStrip_rDrawHeading,
                    compassStrip_TextHeight,
                    COLOR_GENERAL_SOURCE_MAG[local_display_theme],
                    0, 0, 0);
        }
        // strip labels
        canvas.save();
        // Rotating -90 degrees about the square's top-left corner makes the label read bottom to
        // top down the strip's edge.
        canvas.rotate(-90.0f, compassStrip_rDrawHeadingDownRight.left, compassStrip_rDrawHeadingDownRight.top);
        MyGraphUtils.drawStringInRect(canvas, textPaint, (local_pref_sources_heading_strip == 0) ? "MAG" : "GPS",
                compassStrip_rDrawHeadingDownRight,
                (int) (12 * vah_scale), COLOR_GENERAL_SOURCE_LABELS[local_display_theme], 0, 0, 0);
        // Restores the frame so later drawing is unrotated.
        canvas.restore();
    }

    /**
     * Draws the scrolling speed tape as a column of coloured cells with labels every 10 units,
     * then the arrow, the boxed value, the units, the rotated source label and the G text.
     */
    private void draw_speed(Canvas canvas) {
        // source
        final float speed_value = (local_pref_sources_speed == 0) ? localSpeedIAS : localSpeedGPS;
        // bars
        float speed_cx = 0.5f * (speed_rDrawSpeed.left + speed_rDrawSpeed.right);
        // The tape scrolls in whole units; fractions do not move it.
        int speed_whole = (int) speed_value;
        // Pixels of scroll within one 5-unit step, where one step is a box plus a gap. At speed
        // 87, 87 % 5 = 2, and with 24 px boxes and scale 1 the scroll is 2/(5/25) = 10 px.
        float speed_scroll = MyMath.myRound((speed_whole % 5) / (SPEED_UNITSPERBOX / (alt_speed_boxSize + vah_scale)), 2);
        // The first cell starts one box above the top of the bar, shifted down by the scroll.
        float speed_lowerCellBar = vah_cy - 0.5f * alt_speed_barSize + speed_scroll - alt_speed_boxSize;
        speed_lowerCellBar = MyMath.myRound(speed_lowerCellBar, 2);
        // Each cell spans one box height.
        float speed_upperCellBar = speed_lowerCellBar + alt_speed_boxSize;
        paint.setStrokeWidth(8.0f * vah_scale);
        paint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(12.0f * vah_scale);
        // The top cell's value is speed_whole cut to a multiple of 5 plus 35: for 87, 17*5 + 35 =
        // 120, so cell 7 holds 85 and sits at the centre.
        int text_value = (int) (speed_whole / 5 * SPEED_UNITSPERBOX + 35.0f);
        // Thirteen cells, one more than the bar holds, to cover the cell scrolled partly off the
        // top.
        for (int i = 0; i <= SPEED_BARHEIGHT_CELLS; i++) {
            // Cells wholly above the bar are skipped, but their values still count down by one
            // step.
            if ((speed_lowerCellBar < vah_cy - alt_speed_barSize / 2.0f) && (speed_upperCellBar < vah_cy - alt_speed_barSize / 2.0f)) {
                speed_lowerCellBar = speed_upperCellBar + vah_scale;
                speed_upperCellBar = speed_lowerCellBar + alt_speed_boxSize;
                text_value = (int) (text_value - SPEED_UNITSPERBOX);
                continue;
            }
            // A cell partly above or below the bar is clipped to its edges.
            if (speed_lowerCellBar < vah_cy - alt_speed_barSize / 2.0f) {
                speed_lowerCellBar = vah_cy - alt_speed_barSize / 2.0f;
            }
            // The lower edge is clipped the same way.
            if (speed_upperCellBar > vah_cy + alt_speed_barSize / 2.0f) {
                speed_upperCellBar = vah_cy + alt_speed_barSize / 2.0f;
            }
            // red below stall and above never-exceed, yellow within a 1.2 factor of them
            int color;
            // The stall checks come before the never-exceed checks. With vstall 50 and vne 200, up
            // to 50 is red, up to 60 yellow, from 200 red and from 166.7 yellow; everything else
            // is green.
            if (text_value <= localAirSpeed_vstall) {
                color = COLOR_SPEED_BOXESRED[local_display_theme];
            } else if (text_value <= localAirSpeed_vstall * 1.2) {
                color = COLOR_SPEED_BOXESYELLOW[local_display_theme];
            } else if (text_value >= localAirSpeed_vne) {
                color = COLOR_SPEED_BOXESRED[local_display_theme];
            } else if (text_value >= localAirSpeed_vne / 1.2) {
                color = COLOR_SPEED_BOXESYELLOW[local_display_theme];
            } else {
                color = COLOR_SPEED_BOXESGREEN[local_display_theme];
            }
            paint.setColor(color);
            canvas.drawLine(speed_cx, speed_lowerCellBar, speed_cx, speed_upperCellBar, paint);
            // Labels every 10 units show the value in tens: 120 prints as 12.
            if (text_value % 10 == 0) {
                // Negative values and the top cell are never labelled, nor is a cell that starts
                // below the bar.
                if ((text_value >= 0) && (i > 0) && (speed_lowerCellBar < vah_cy + alt_speed_barSize / 2.0f)) {
                    // %02d pads single digits: 50 prints as 05.
                    String string = String.format(Locale.US, "%02d", text_value / 10);
                    // The label side follows speed_captionsRight, with its alignment flipped to
                    // match.
                    if (speed_captionsRight) {
                        MyGraphUtils.drawStringAtPoint(canvas, textPaint, string,
                                (int) (speed_cx + 5 * vah_scale),
                                (int) (speed_lowerCellBar),
                                (int) (16 * vah_scale),
                                COLOR_SPEED_TEXTLABELS[local_display_theme],
                                -1, 0);
                    } else {
                        MyGraphUtils.drawStringAtPoint(canvas, textPaint, string,
                                (int) (speed_cx - 5 * vah_scale),
                                (int) (speed_lowerCellBar),
                                (int) (16 * vah_scale),
                                COLOR_SPEED_TEXTLABELS[local_display_theme],
                                +1, 0);
                    }
                }
            }
            // Steps to the next cell down: one gap, then one box.
            speed_lowerCellBar = speed_upperCellBar + vah_scale;
            speed_upperCellBar = speed_lowerCellBar + alt_speed_boxSize;
            text_value = (int) (text_value - SPEED_UNITSPERBOX);
        }
        // The arrow points at the tape centre from the side opposite the labels.
        if (speed_captionsRight) {
            canvas.drawBitmap(alt_speed_bitmapArrowRight, speed_cx - 18 * vah_scale, vah_cy - 4 * vah_scale, paint);
        } else {
            canvas.drawBitmap(alt_speed_bitmapArrowLeft, speed_cx + 4 * vah_scale, vah_cy - 4 * vah_scale, paint);
        }
        // rect
        paint.setColor(COLOR_SPEED_RECTBACK[local_display_theme]);
        // The boxed readout is drawn after the tape and covers it.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(speed_rDrawSpeed, paint);
        paint.setColor(COLOR_SPEED_RECTFRAME[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(v_strokewidth);
        canvas.drawRect(speed_rDrawSpeed, paint);
        // text
        if (local_pref_sources_speed == 0) {
            // The IAS value is always shown, even at the 0 cutoff.
            MyGraphUtils.drawStringInRect(canvas, textPaint, Integer.toString(((int) speed_value)),
                    speed_rDrawSpeed,
                    (int) (vah_scale * 30),
                    COLOR_GENERAL_SOURCE_P[local_display_theme],
                    0, 0, 0);
        } else {
            // The GPS value shows a dash without a fix.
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
        // The rotated label reads bottom to top beside the box, as on the compass strip.
        canvas.rotate(-90.0f, speed_rDrawSpeedDownRight.left, speed_rDrawSpeedDownRight.top);
        MyGraphUtils.drawStringInRect(canvas, textPaint, (local_pref_sources_speed == 0) ? "IAS" : "GPS",
                speed_rDrawSpeedDownRight, (int) (vah_scale * 16), COLOR_GENERAL_SOURCE_LABELS[local_display_theme], 0, 0, 0);
        canvas.restore();
        // G
        String string = String.format(Locale.US, "G %.1f/%.1f", local_G, local_Gmax);
        // The constrained call keeps the G text inside the attitude view.
        MyGraphUtils.drawStringAtPointWithConstraints(canvas, textPaint, string, (int) g_x, (int) ((g_y0 + g_y1) / 2), (int) (vah_scale * 16), COLOR_SPEED_TEXTG[local_display_theme], 0, 0, vah_x0, vah_x1, vah_y0, vah_y1);
    }

    /**
     * Draws the scrolling altitude tape, then the vertical speed bar with its scale and units,
     * then the boxed readout split into thousands and hundreds, the units, and the rotated source
     * label with QNH when barometric.
     */
    private void draw_alt(Canvas canvas) {
        float y0, y1;
        // Centre of the tape's column.
        float alt_cx = (alt_rDrawAlt.left + alt_rDrawAlt.right) / 2.0f;

        // The arrow is drawn before the tape cells.
        canvas.drawBitmap(alt_speed_bitmapArrowRight,
                alt_cx - 18 * vah_scale, vah_cy - 4 * vah_scale, paint);

        // 0 selects barometric, anything else GPS.
        float altitude = (local_pref_sources_alt== 0) ? localAltitudeBaro : localAltitudeGPS;
        int vstep, vn;
        int vn1k, vn100;
        int n, n1;
        float y;
        float xvSpeed;

        // One cell per 50 altitude units.
        vstep = ALT_UNITSPERBOX; // every digit step
        // Position within the current 50-unit step. At 1234 it is 34, and with 24 px boxes and
        // scale 1 the scroll is 34/(50/25) = 17 px.
        n = (int) altitude % vstep; // where we are withing the bar

        // Same scroll formula as the speed tape.
        y = MyMath.myRound(n / (vstep / (alt_speed_boxSize + vah_scale)), 2);
        // Starts one box above the top of the bar, shifted down by the scroll.
        y0 = vah_cy - alt_speed_barSize / 2.0f + y - alt_speed_boxSize;
        y0 = MyMath.myRound(y0, 2);
        y1 = y0 + alt_speed_boxSize;

        // The altitude cut to a multiple of 50: 1234 gives 1200.
        vn = ALT_UNITSPERBOX * (int)(altitude / ALT_UNITSPERBOX);
        // Seven steps up gives the top cell: 1200 + 350 = 1550, so cell 7 holds 1200 at the
        // centre.
        vn += 7 * vstep;
        // Thirteen cells, matching SPEED_BARHEIGHT_CELLS on the speed tape.
        for (int k = 0; k <= 12; k++) {
            // Cells wholly above the bar are skipped but still count down.
            if (y0 < vah_cy - alt_speed_barSize / 2.0f && y1 < vah_cy - alt_speed_barSize / 2.0f) {
                y0 = y1 + vah_scale;
                y1 = y0 + alt_speed_boxSize;
                vn -= vstep;
                continue;
            }
            // Partly visible cells are clipped to the bar.
            if (y0 < vah_cy - alt_speed_barSize / 2.0f)
                y0 = vah_cy - alt_speed_barSize / 2.0f;
            if (y1 > vah_cy + alt_speed_barSize / 2.0f)
                y1 = vah_cy + alt_speed_barSize / 2.0f;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8.0f * vah_scale);
            paint.setColor(COLOR_ALT_BOXES[local_display_theme]);
            canvas.drawLine(alt_cx, y0, alt_cx, y1, paint);

            // Only whole hundreds at or above 0 get labels, and never the top cell.
            if (vn % 100 == 0 && vn >= 0) {
                // The top cell is never labelled.
                if (k > 0) {
                    if (y0 < vah_cy + alt_speed_barSize / 2.0f) {
                        // 1500 gives thousands 1, printed as 01.
                        vn1k = vn / 1000;
                        // The thousands label is drawn only when half a box still fits inside the
                        // clipped cell.
                        if (alt_speed_boxSize / 2.0f + y0 < y1)
                            MyGraphUtils.drawStringAtPoint(canvas, textPaint, String.format(Locale.US, "%02d", vn1k),
                                    (int) (alt_cx - 15 * vah_scale), (int) (alt_speed_boxSize / 2.0f + y0),
                                    (int) (15 * vah_scale), COLOR_ALT_TEXTLABELS[local_display_theme], 1, 0);
                        // The hundreds digit: 1500 % 1000 / 100 = 5.
                        vn100 = vn % 1000 / 100;
                        MyGraphUtils.drawStringAtPoint(canvas, textPaint, String.format(Locale.US, "%d", vn100),
                                (int) (alt_cx - 5 * vah_scale), (int) y0,
                                (int) (15 * vah_scale), COLOR_ALT_TEXTLABELS[local_display_theme], 1, 0);
                    }
                }
            }

            // Next cell down: a gap, then a box.
            y0 = y1 + vah_scale;
            y1 = y0 + alt_speed_boxSize;
            vn -= vstep;
        }

        float localVSpeedCap;
        int vSpeedSign;

        // Gives -1 or 1. At zero the division is NaN, which casts to 0, but zero is within the cap
        // below so the sign is not used then.
        vSpeedSign = (int)(localVSpeed / Math.abs(localVSpeed));
        n = local_pref_display_vspeed_scale;
        // n is the value of one tick. Units 0 use the scale step, units 1 use 200 times it, units
        // 2 use twice it, and others use 1. With step 1 and unit 1, a tick is 200 and the labels
        // read k*2 in hundreds.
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
        // Values beyond four ticks are held at the end of the scale. With a tick of 200 the bar
        // stops at plus or minus 800.
        if (Math.abs(localVSpeed) <= 4 * n)
            localVSpeedCap = localVSpeed;
        else
            localVSpeedCap = 4 * n * vSpeedSign;

        // The bar takes the colour of the altitude source.
        paint.setColor((local_pref_sources_alt == 0) ? COLOR_GENERAL_SOURCE_P[local_display_theme] : COLOR_GENERAL_SOURCE_GPS[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6.0f * vah_scale);
        // The bar runs 4 units right of the spine.
        xvSpeed = alt_xvSpeed + 4 * vah_scale;
        // Up for positive values: vspeed/n ticks times the tick spacing.
        canvas.drawLine(
                xvSpeed, vah_cy,
                xvSpeed, vah_cy - localVSpeedCap * alt_speed_vBoxSize / n,
                paint);

        paint.setColor(COLOR_ALT_VERTICALSPEEDLINES[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(v_strokewidth);
        // The spine spans the whole bar.
        canvas.drawLine(alt_xvSpeed, vah_cy - alt_speed_barSize / 2.0f, alt_xvSpeed, vah_cy + alt_speed_barSize / 2.0f, paint);
        // Nine ticks from k = -4 to 4, the two end ones at the bar's edges.
        for (int k = -4; k <= 4; k++)
            canvas.drawLine(
                    alt_xvSpeed, vah_cy + k * alt_speed_vBoxSize,
                    alt_xvSpeed + 6 * vah_scale, vah_cy + k * alt_speed_vBoxSize,
                    paint);
        // k = 0 is unlabelled. Screen y is negated so that positive labels sit above the centre.
        for (int k = -4; k <= 4; k++) {
            if (k == 0) continue;
            n1 = 0;
            // The label is k times the step, doubled for units 1 and 2, or k itself for other
            // units.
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
            // Labels are drawn right of the spine at 12 units.
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, String.format(Locale.US, "%d", n1),
                    (int) (alt_xvSpeed + 6 * vah_scale), (int) (vah_cy - k * alt_speed_vBoxSize),
                    (int) (12 * vah_scale), COLOR_ALT_VERTICALSPEEDLINES[local_display_theme], -1, 0);
        }
        canvas.save();
        // The 270 degree rotation about the label point makes the units text run vertically.
        canvas.rotate(270.0f, (int) (alt_xvSpeed + 21 * vah_scale), (int) vah_cy);
        String label;
        // Units other than 0 and 1 share the last label.
        switch (local_pref_units_vspeed) {
            case 0:
                label = "m/s";
                break;
            case 1:
                label = "100 ft/min";
                break;
            default:
                label = "kt";
                break;
        }
        MyGraphUtils.drawStringAtPoint(canvas, textPaint, label,
                (int) (alt_xvSpeed + 21 * vah_scale), (int) vah_cy,
                (int) (12 * vah_scale), COLOR_ALT_VERTICALSPEEDUNITS[local_display_theme],  0,1);
        canvas.restore();

        // Readout frame strokes use the base width.
        paint.setStrokeWidth(v_strokewidth);

        // The readout background covers the tape beneath it.
        paint.setColor(COLOR_ALT_RECTBACK[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(alt_rDrawAlt, paint);
        paint.setColor(COLOR_ALT_RECTFRAME[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(alt_rDrawAlt, paint);

        // Splits the altitude into thousands and the rest: 12345 gives 12 and 345.
        vn1k = (int)altitude / 1000;
        // vn is reused here for the remainder below 1000.
        vn = (int)(altitude - vn1k * 1000);
        // A GPS source without a fix draws a dash and stops. With a fix it falls through into the
        // shared digits branch below.
        switch (local_pref_sources_alt) {
            case 1:
                // No fix: a single dash over the whole box.
                if (!localHasGPS) {
                    MyGraphUtils.drawStringInRect(canvas, textPaint, "-", alt_rDrawAlt, (int) (20 * vah_scale),
                            COLOR_GENERAL_SOURCE_GPS[local_display_theme], 0, 0, (int) (vah_scale));
                    break;
                }
            // Thousands go in the bottom half aligned one way, and the three-digit rest in the top
            // half aligned the other way.
            case 0:
            default:
                MyGraphUtils.drawStringInRect(canvas, textPaint, String.format(Locale.US, "%02d", vn1k), alt_rDrawAltBottom, (int) (20 * vah_scale),
                        (local_pref_sources_alt == 0) ? COLOR_GENERAL_SOURCE_P[local_display_theme] : COLOR_GENERAL_SOURCE_GPS[local_display_theme], -1, 0, (int) (2 * vah_scale));
                MyGraphUtils.drawStringInRect(canvas, textPaint, String.format(Locale.US, "%03d", vn), alt_rDrawAltTop, (int) (20 * vah_scale),
                        (local_pref_sources_alt == 0) ? COLOR_GENERAL_SOURCE_P[local_display_theme] : COLOR_GENERAL_SOURCE_GPS[local_display_theme], 1, 0, (int) (2 * vah_scale));
                break;
        }

        // The units row below the box.
        MyGraphUtils.drawStringInRect(canvas, textPaint, localAltitudeUnits, alt_rDrawAltDown, (int) (16 * vah_scale),
                COLOR_ALT_TEXTUNITS[local_display_theme], 0, 0, 0);

        // The barometric source gets its rotated label and the QNH text; GPS gets only its label.
        if (local_pref_sources_alt == 0) {
            canvas.save();
            // A 90 degree rotation about the square's top-right corner runs the label down beside
            // the box.
            canvas.rotate(90.0f, alt_rDrawAltLeftDown.right, alt_rDrawAltLeftDown.top);
            MyGraphUtils.drawStringInRect(canvas, textPaint, "Baro", alt_rDrawAltLeftDown, (int) (16 * vah_scale),
                    COLOR_GENERAL_SOURCE_LABELS[local_display_theme], 0, 0, 0);
            canvas.restore();

            // Pressure unit 0 prints QNH without decimals, and other units print two.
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
            // The GPS label uses the same rotation.
            canvas.save();
            canvas.rotate(90.0f, alt_rDrawAltLeftDown.right, alt_rDrawAltLeftDown.top);
            MyGraphUtils.drawStringInRect(canvas, textPaint, "GPS", alt_rDrawAltLeftDown, (int) (16 * vah_scale),
                    COLOR_GENERAL_SOURCE_LABELS[local_display_theme], 0, 0, 0);
            canvas.restore();
        }
    }

    /**
     * Draws the curved tube as a thick round-capped arc, the two centre marks across it, and the
     * ball on the circle at an angle given by the slip.
     */
    private void draw_ball(Canvas canvas) {
        paint.setColor(COLOR_BALL_TUBE[local_display_theme]);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is the ball's diameter plus two strokes, so the ball fits inside the tube.
        paint.setStrokeWidth(2 * slipBall_ballR + v_strokewidth * 2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAlpha(255);
        // Angles are converted from radians to degrees for drawArc.
        canvas.drawArc(slipBall_tubeOval, (float)(slipBall_tubef0 * 180 / Math.PI),
                (float)(2 *slipBall_tubedf * 180 / Math.PI), false ,paint);

        // The centre marks use a stroke of two base widths.
        paint.setColor(COLOR_BALL_LINES[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(v_strokewidth * 2);
        paint.setAlpha(255);
        // The marks are precomputed by initView_ahrs.
        canvas.drawLine(slipBall_tubeline1x0, slipBall_tubeline1y0, slipBall_tubeline1x1, slipBall_tubeline1y1, paint);
        canvas.drawLine(slipBall_tubeline2x0, slipBall_tubeline2y0, slipBall_tubeline2x1, slipBall_tubeline2y1, paint);

        float slipBallAngle;
        // The negated slip is held within the tube's half sweep. A slip of 0.1 gives -0.1, which
        // puts the ball about 0.1*R left of centre.
        slipBallAngle = MyMath.LimitRange(- localSlipBall, - slipBall_tubedf, slipBall_tubedf);

        paint.setColor(COLOR_BALL_BALL[local_display_theme]);
        paint.setAlpha(255);
        // Measured from straight down, so 0 sits at the bottom of the circle.
        canvas.drawCircle(
                (float)(slipBall_circlecx + slipBall_circleR * Math.sin(slipBallAngle)),
                (float)(slipBall_circlecy + slipBall_circleR * Math.cos(slipBallAngle)),
                slipBall_ballR, paint);

        // Resets the cap so later strokes are not rounded.
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Draws the symbol rotated by a bank angle derived from the turn value, then the fixed marks
     * level and 20 degrees below level on each side, and the label.
     */
    private void draw_turnCoordinator(Canvas canvas) {
        int w, h;
        float bankDeg;

        // The save is restored right after the symbol, so only the symbol rotates.
        canvas.save();
        w = turnCoordinator_bitmapAirplane.getWidth();
        h = turnCoordinator_bitmapAirplane.getHeight();

        // turn rate scaled to a bank angle in degrees, limited to +/-45
        bankDeg = localTurnCoordinator * (180.0f / 27.0f) * 57.29578f;
        // The factor is 180/27 times 57.29578, the radians-to-degrees constant. A value of 0.0524
        // gives about 20 degrees, reaching the 20 degree marks; the result is limited to 45.
        bankDeg = MyMath.LimitRange(bankDeg, -45.0f, 45.0f);
        // Pivots about the symbol's centre.
        canvas.rotate(bankDeg, vah_cx, turnCoordinator_cy);

        // The bitmap is centred on the pivot.
        canvas.drawBitmap(turnCoordinator_bitmapAirplane, vah_cx - 0.5f * w, turnCoordinator_cy - 0.5f * h, paint);
        canvas.restore();

        float p0x, p0y, p1x, p1y, u0x, u0y;
        float s0, s1;
        // The marks run from one unit past the symbol's half width out a further 12 units; both
        // radii are negative, so they start on the left.
        s0 = -w / 2.0f - vah_scale;
        // The outer end of each mark.
        s1 = -w / 2.0f - vah_scale - 12.0f * vah_scale;
        u0x = 0.0f;
        u0y = 0.0f;
        // Rotating by -0.34906 rad, which is 20 degrees, with zero perpendicular offset puts the
        // left mark 20 degrees below level.
        p0x = (float)(s0 * Math.cos(-0.34906f) - u0x * Math.sin(-0.34906f));
        p0y = (float)(s0 * Math.sin(-0.34906f) + u0y * Math.cos(-0.34906f));
        p1x = (float)(s1 * Math.cos(-0.34906f) - u0x * Math.sin(-0.34906f));
        p1y = (float)(s1 * Math.sin(-0.34906f) + u0y * Math.cos(-0.34906f));

        paint.setColor(COLOR_TC_TICKS[local_display_theme]);
        paint.setStrokeWidth(2.0f * vah_scale);
        // The level marks, left and mirrored right.
        canvas.drawLine(vah_cx + s0, turnCoordinator_cy + 0.0f, vah_cx + s1, turnCoordinator_cy + 0.0f, paint);
        canvas.drawLine(vah_cx - s0, turnCoordinator_cy + 0.0f, vah_cx - s1, turnCoordinator_cy + 0.0f, paint);
        // The 20 degree marks; x is mirrored and y kept, so both sides drop.
        canvas.drawLine(vah_cx + p0x, turnCoordinator_cy + p0y, vah_cx + p1x, turnCoordinator_cy + p1y, paint);
        canvas.drawLine(vah_cx - p0x, turnCoordinator_cy + p0y, vah_cx - p1x, turnCoordinator_cy + p1y, paint);

        // The label is aligned by its top edge to the row above the ball.
        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "2 MIN", (int) (vah_cx), (int) (turnCoordinator_labely0),
                (int) (turnCoordinator_labelheight),
                COLOR_TC_TEXT[local_display_theme], 0, -1);
    }

    /**
     * Draws the course indicator rotated by bearing minus heading, with a deviation bar offset by
     * the scaled cross-track distance and a dot scale, then the fixed heading texts and triangle,
     * then the rose rotated against the heading with its ticks and labels.
     */
    private void draw_hsi(Canvas canvas)
    {
        double heading;
        // 0 selects the compass heading, anything else the GPS bearing.
        if ( local_pref_sources_heading_hsi == 0 ) heading = local_heading_compass;
        else heading = local_heading_gps;

        // Rounding makes 359.6 show as 360, and a rounded 0 shows as 360.
        int local_heading_i = (int)Math.round(heading);
        // So north shows as 360, never 000.
        if (local_heading_i == 0 ) local_heading_i = 360;

        // The number is hidden only for GPS without a fix.
        boolean draw_heading = true;
        if ((local_pref_sources_heading_hsi == 1) && ( ! localHasGPS ))
        {
            draw_heading = false;
        }


        // HSI
        float ci_angle = (float)(this.localCourseBearing - heading);

        // The indicator's head is 133 units above the centre.
        float ci_x = this.vhsi_cx;
        float ci_y0 = this.vhsi_cy - 133.0f * vhsi_scale;




        // Cross-track offset in nautical miles: metres / 1000 gives km, DEG2RAD converts degrees
        // to radians, and 0.539956803 converts km to nm. For example, 5000 m at a 10 degree offset
        // gives 5 * 0.1736 * 0.54 = 0.469 nm, negated to -0.469.
        float ci_deviation = -(float)(((this.localCourseDistance/1000.0) * Math.sin((this.localCourseBearing-this.localCourseBearing0) * MyMath.DEG2RAD)*0.539956803));

        // The gain grows as the distance shrinks, by distance in nautical miles: 2.5 at 30 or
        // more, 10 above 2, otherwise 50. The 5000 m example is 2.7 nm, so its -0.469 becomes
        // -4.69.
        float ci_gain = 2.5f;

        // Distance converted to nautical miles for choosing the gain.
        double dist = ((this.localCourseDistance/1000.0)*0.539956803);
        // The bands are checked from the farthest down.
        if ( dist >= 30.0 )
        {
            ci_gain = 2.5f;
        }
        else if ( (dist < 30.0) && (dist > 2.0) )
        {
            ci_gain = 10.0f;
        }
        else if ( (dist <= 2.0) || (dist >= 0.0) )
        {
            ci_gain = 50.0f;
        }

        // Then held within plus or minus 12.5.
        ci_deviation = ci_deviation*ci_gain;
        if      ( ci_deviation >  12.5f ) ci_deviation =  12.5f;
        else if ( ci_deviation < -12.5f ) ci_deviation = -12.5f;

        // Pixels from the value: -4.69 with a 197 px rose gives 197*4.69/20, about 46 px to the
        // right.
        float ci_deviationPx = -(float)(hsi_r)*(ci_deviation)/20.0f;

        canvas.save();             // Save the current matrix
        // Rotates about the HSI centre so the indicator points along the course relative to the
        // heading.
        canvas.rotate(ci_angle, this.vhsi_cx, this.vhsi_cy);

        // The colour tells whether a destination exists.
        if ( this.localHasDestination )
        {
            this.paint.setColor(COLOR_HSI_CI_HC[local_display_theme]);
        }
        else
        {
            this.paint.setColor(COLOR_HSI_CI_NC[local_display_theme]);
        }

        // The indicator lines use twice the base stroke.
        this.paint.setStrokeWidth(2.0f*this.v_strokewidth);
        // The head segment, 70 units long.
        canvas.drawLine( ci_x, ci_y0                ,ci_x, ci_y0+ 70.0f * this.vhsi_scale, this.paint);

        // The arrowhead's two sides, from 7 units down, 14 units out and 21 units back.
        canvas.drawLine( ci_x, ci_y0+ 7.0f*vhsi_scale,ci_x-14.0f*vhsi_scale, ci_y0+28.0f*vhsi_scale, this.paint);
        canvas.drawLine( ci_x, ci_y0+ 7.0f*vhsi_scale,ci_x+14.0f*vhsi_scale, ci_y0+28.0f*vhsi_scale, this.paint);

        // The tail, from 63 to 133 units below the centre.
        canvas.drawLine( ci_x, this.vhsi_cy+63.0f*vhsi_scale,   ci_x, this.vhsi_cy+133.0f*vhsi_scale, this.paint);
        // The deviation bar between head and tail, shifted sideways by the deviation.
        canvas.drawLine( ci_x+ci_deviationPx, ci_y0+73.5f*vhsi_scale,ci_x+ci_deviationPx, ci_y0+192.5f*vhsi_scale, this.paint);


        // Dots are drawn at four times the base stroke.
        this.paint.setColor(COLOR_HSI_CI_DOTS[local_display_theme]);
        this.paint.setStrokeWidth(4.0f*this.v_strokewidth);
        // Eleven dots from -12.5 to 12.5 in steps of 2.5; these steps are exact in float, so the
        // loop count is fixed.
        float j = -12.5f;
        int k;

        while ( j <= 12.5f )
        {
            // Each dot is at min(w,h)*j/40, which matches the deviation offset hsi_r*dev/20 since
            // hsi_r is about half the shorter side, so each dot marks 2.5 deviation units.
            k = (int)(Math.min(this.vhsi_w, this.vhsi_h) * j / 40.0);
            canvas.drawPoint(this.vhsi_cx+k, this.vhsi_cy, this.paint);
            j = j + 2.5f;
        }

        // Leaves the course rotation before the fixed elements are drawn.
        canvas.restore();




        String s;
        // Three digits, or a dash when GPS has no fix.
        if ( draw_heading ) s = String.format(Locale.US, "%03d", local_heading_i);
        else s = "-";

        // The number's colour follows the heading source.
        int c = COLOR_GENERAL_SOURCE_MAG[local_display_theme];
        if ( local_pref_sources_heading_hsi != 0 ) c = COLOR_GENERAL_SOURCE_GPS[local_display_theme];

        // The number is aligned by its top edge at the y chosen in initView_hsi.
        MyGraphUtils.drawStringAtPoint(canvas,textPaint,s, (int)vhsi_cx,  hsi_headingValuey, (int)(28.0f*vhsi_scale), c,0,MyGraphUtils.CALLIGNTOP);


        // The source label uses the neutral label colour.
        c = COLOR_GENERAL_SOURCE_LABELS[local_display_theme];
        if ( local_pref_sources_heading_hsi != 0 )
        {
            s = "GPS";
        }
        else
        {
            s = "MAG";
        }


        // The label is also top-aligned, at its own y.
        MyGraphUtils.drawStringAtPoint(canvas,textPaint,s, (int)vhsi_cx, hsi_headingSourcey, (int)(20.0f*vhsi_scale), c, 0, MyGraphUtils.CALLIGNTOP);

        // The triangle stays fixed and marks the current heading on the rose.
        canvas.drawBitmap(hsi_bitmapHeadingFixedTriangle, hsi_bitmapHeadingFixedTrianglex, hsi_bitmapHeadingFixedTriangley, this.paint);


        canvas.save();             // Save the current matrix
        // Rotating by minus the heading brings the current heading to the top.
        canvas.rotate((float)(-heading), this.vhsi_cx, this.vhsi_cy);

        paint.setStrokeWidth(2.0f*this.v_strokewidth);
        paint.setColor(COLOR_HSI_TICKS[local_display_theme]);


        // Ticks run inward from the rose edge: 14 units for every 10 degrees and 7 units for the 5
        // degree marks between.
        float u = hsi_r;
        float v = u - 7.0f * vhsi_scale;
        float w = u - 14.0f * vhsi_scale;

        // 72 ticks, with angles measured from the positive x axis; the full circle makes the start
        // point irrelevant.
        for ( int i = 0; i < 360; i = i + 5)
        {
            double radians = (i*Math.PI)/180.0;
            float x = (float)Math.cos(radians);
            float y = (float)Math.sin(radians);

            // Even tens get the long tick.
            if ( i % 10 == 0 )
            {
                canvas.drawLine(this.vhsi_cx + x * u, this.vhsi_cy + y * u, this.vhsi_cx + x * w, this.vhsi_cy + y * w, this.paint);
            }
            else
            {
                canvas.drawLine(this.vhsi_cx + x * u, this.vhsi_cy + y * u, this.vhsi_cx + x * v, this.vhsi_cy + y * v, this.paint);
            }
        }

        // Each label is drawn at the top, then the canvas turns 30 degrees, so labels step
        // clockwise from north.
        for ( int i = 0; i < 360; i = i + 30 )
        {


            // Cardinals get letters, and other labels show tens of degrees: 30 prints as " 3",
            // width 2.
            if ( i == 0 ) s = "N";
            else if ( i == 90 ) s = "E";
            else if ( i == 180 ) s = "S";
            else if ( i == 270 ) s = "W";
            else s = String.format(Locale.US,"%2d",(i/10));

            // Every label sits 14 units inside the rose edge, aligned by its top.
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,s,(int)vhsi_cx,(int)(this.vhsi_cy-this.hsi_r + 14.0f*vhsi_scale),(int)(24.0f*vhsi_scale),COLOR_HSI_TICKLABELS[local_display_theme],0,MyGraphUtils.CALLIGNTOP);
            // This rotation accumulates within the saved state and is undone by the restore below.
            canvas.rotate(30.0f, this.vhsi_cx, this.vhsi_cy);

        }


        // Undoes the heading rotation and the label rotations together.
        canvas.restore();


    }

    /**
     * Writes the fixed text blocks in the HSI corners: GPS data top-left, battery bottom-left,
     * destination with bearing and distance top-right, and ETE, ETA and time on the bottom right.
     */
    private void draw_text(Canvas canvas)
    {
        // Labels use the neutral label colour, and values use their own colours.
        MyGraphUtils.drawStringAtPoint(canvas,textPaint,"GPS Data",text_gps_x0,text_gps_y0,text_textheight,COLOR_TEXT_LABELS[local_display_theme],MyGraphUtils.CALLIGNLEFT,MyGraphUtils.CALLIGNTOP);
        // With a fix, four value rows follow: latitude, longitude, then speed and altitude after a
        // gap of three text_sep.
        if ( localHasGPS )
        {
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,localGPSLatStr,text_gps_x0,text_gps_y0+text_textheight,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],MyGraphUtils.CALLIGNLEFT,MyGraphUtils.CALLIGNTOP);
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,localGPSLonStr,text_gps_x0,text_gps_y0+2*text_textheight,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],MyGraphUtils.CALLIGNLEFT,MyGraphUtils.CALLIGNTOP);
            // The speed and altitude rows are offset by three separators from the coordinates.
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,localGPSSpeedStr,text_gps_x0,text_gps_y0+3*text_textheight+3*text_sep,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],MyGraphUtils.CALLIGNLEFT,MyGraphUtils.CALLIGNTOP);
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,localGPSAltitudeStr,text_gps_x0,text_gps_y0+4*text_textheight+3*text_sep,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],MyGraphUtils.CALLIGNLEFT,MyGraphUtils.CALLIGNTOP);
        }
        else
        {
            // Without a fix, a no-fix line and, when satellites are seen, their count.
            MyGraphUtils.drawStringAtPoint(canvas,textPaint,"(no fix)",text_gps_x0,text_gps_y0+text_textheight,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],MyGraphUtils.CALLIGNLEFT,MyGraphUtils.CALLIGNTOP);
            // The count row appears only above 0.
            if ( localGPSNSat > 0 )
            {
                String s = String.format(Locale.US,"%d sat",localGPSNSat);
                MyGraphUtils.drawStringAtPoint(canvas,textPaint,s,text_gps_x0,text_gps_y0+2*text_textheight,text_textheight,COLOR_GENERAL_SOURCE_GPS[local_display_theme],MyGraphUtils.CALLIGNLEFT,MyGraphUtils.CALLIGNTOP);
            }
        }


        // The battery anchor is the block's bottom, so its label sits one row above.
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"Battery",text_battery_x1,text_battery_y1-text_textheight,text_textheight,COLOR_TEXT_LABELS[local_display_theme],MyGraphUtils.CALLIGNLEFT,1);

        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localBatteryLevel  + "%",text_battery_x1,text_battery_y1,text_textheight,COLOR_TEXT_BATTERY[local_display_theme],MyGraphUtils.CALLIGNLEFT,1);

        // Right-aligned at the destination anchor.
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"Destination",text_dest_x1,text_dest_y0,text_textheight,COLOR_TEXT_LABELS[local_display_theme],1,MyGraphUtils.CALLIGNTOP);
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localDesStr,text_dest_x1,text_dest_y0+text_textheight,text_textheight,COLOR_TEXT_DEST[local_display_theme],1,MyGraphUtils.CALLIGNTOP);

        // Bearing and distance need both a destination and a fix.
        if ( this.localHasDestination && this.localHasGPS )
        {
            MyGraphUtils.drawStringAtPoint(canvas, this.textPaint, localCourseBearingStr, text_dest_x1, text_dest_y0+2*text_textheight, text_textheight, COLOR_TEXT_DEST[local_display_theme], 1, MyGraphUtils.CALLIGNTOP);
            MyGraphUtils.drawStringAtPoint(canvas, this.textPaint, localCourseDistanceStr, text_dest_x1, text_dest_y0+3*text_textheight, text_textheight, COLOR_TEXT_DEST[local_display_theme], 1, MyGraphUtils.CALLIGNTOP);
        }




        // ETE, ETA and time stack upward from the bottom-right anchors, each label one row above
        // its value.
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"ETE",text_ete_x1,text_ete_y1-text_textheight,text_textheight,COLOR_TEXT_LABELS[local_display_theme],1,1);
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localETEStr,text_ete_x1,text_ete_y1,text_textheight,COLOR_TEXT_DEST[local_display_theme],1,1);

        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"ETA",text_eta_x1,text_eta_y1-text_textheight,text_textheight,COLOR_TEXT_LABELS[local_display_theme],1,1);
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localETAStr,text_eta_x1,text_eta_y1,text_textheight,COLOR_TEXT_DEST[local_display_theme],1,1);


        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,"Time",text_time_x1,text_time_y1-text_textheight,text_textheight,COLOR_TEXT_LABELS[local_display_theme],1,1);
        MyGraphUtils.drawStringAtPoint(canvas, this.textPaint,localTimeStr,text_time_x1,text_time_y1,text_textheight,COLOR_TEXT_TIME[local_display_theme],1,1);


        // Leaves the paint set to a stroked style, which the next draw call overrides.
        paint.setColor(CYEL);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
    }

    /**
     * Shared frame for every overlay window: a translucent fill and an opaque frame.
     */
    private void draw_infoWindow(Canvas canvas, Rect r)
    {
        paint.setColor(COLOR_WINDOW_BACK[local_display_theme]);
        // setColor resets alpha from the colour, so setAlpha must come after it; 130 lets the
        // instruments show through.
        paint.setAlpha(130);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(r, paint);

        paint.setColor(COLOR_WINDOW_FRAME[local_display_theme]);
        // The frame is fully opaque.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.v_strokewidth);
        canvas.drawRect(r, paint);
    }

    /**
     * Shows a waiting notice and the received message in the small frame while a message is valid.
     */
    private void draw_infoWindow_appStatus(Canvas canvas)
    {
        // Checked again here since the receiver may clear the value between readData and this
        // frame.
        if ( this.local_appMessageValid <= 0 ) return;


        draw_infoWindow(canvas,rect_info_small);

        // Two lines centred 16 units above and below the centre.
        MyGraphUtils.drawStringAtPoint(canvas,this.textPaint,"Please wait",(int)vah_cx,(int)(vah_cy-vah_scale*16.0f),(int)(vah_scale*16.0f),COLOR_WINDOW_FONT[local_display_theme],0,0);

        MyGraphUtils.drawStringAtPoint(canvas,this.textPaint,local_appMessage,(int)vah_cx,(int)(vah_cy+vah_scale*16.0f),(int)(vah_scale*16.0f),COLOR_WINDOW_FONT[local_display_theme],0,0);
    }

    /**
     * Draws the tutorial card for the current state: a title and an info text laid out with
     * StaticLayout, an optional animated hand, a pulsing arrow pointing at the instrument being
     * explained, and up to two buttons, whose rectangles are stored for getActionFromTouch.
     */
    private void draw_infoWindow_tutorial(Canvas canvas) {
        // State 0 draws nothing.
        if (local_pref_tutorial_state == 0) return;

        // Orientation chooses the arrow placement for the HSI states.
        boolean isPortrait = (local_screenheight > local_screenwidth);

        // Arrow length of 40 units.
        float ARROW_SIZE = 40 * vah_scale;

        // Opacity runs 0..7. At 7 the brightness is 255 and the background 200; at 3 they are 109
        // and 85.
        int brightness = (int) (255 * local_pref_tutorial_windowopacity / 7.0);
        int opacity_back = (int) (200 * local_pref_tutorial_windowopacity / 7.0);

        // The card is 170 units wide with 6 units of padding.
        float w = 170 * vah_scale; // width
        float p = 6 * vah_scale; // padding
        float ww = 25 * vah_scale; // height of the button
        // Two buttons and three paddings share the width: (170 - 18)/2 = 76 units each.
        float wb = (w - 3 * p) / 2; // width of the button


        float x, y, h;

        textPaint.setColor (COLOR_TUTORIAL_FRONT[local_display_theme]);
        textPaint.setTextSize(12*vah_scale);
        // Title and info are wrapped to the card width, the info less its padding, using the
        // current state as the index.
        StaticLayout stringLayoutT = StaticLayout.Builder.obtain(MyTutorial.STRINGS_TITLE[local_pref_tutorial_state], 0, MyTutorial.STRINGS_TITLE[local_pref_tutorial_state].length(), textPaint, (int) w)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)        .setLineSpacing(0, 1)        .setIncludePad(false).build();
        StaticLayout stringLayoutI = StaticLayout.Builder.obtain(MyTutorial.STRINGS_INFO[local_pref_tutorial_state]    , 0, MyTutorial.STRINGS_INFO[local_pref_tutorial_state].length()    , textPaint, (int) (w - 2 * p))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)        .setLineSpacing(0, 1)        .setIncludePad(false).build();

        // Height is padding, title, two paddings, info, padding, button row and padding, as added
        // here.
        h = stringLayoutT.getHeight() + p                  + p              + stringLayoutI.getHeight() + p      + ww +p;


        Drawable d = null, dTap = null;
        float hand_deltapixels=0;
        // States 2 and 3 add a hand animation. Only state 2 makes the hand swing sideways, through
        // hand_deltapixels.
        if (local_pref_tutorial_state == 2) {
            // hand tap animation
            d    = ContextCompat.getDrawable(mActivity, R.drawable.hand );
            dTap = ContextCompat.getDrawable(mActivity, R.drawable.hand_tap );
            // A quarter of a scaled unit per step.
            hand_deltapixels=vah_scale/4;

        } else if (local_pref_tutorial_state == 3) {
            d    = ContextCompat.getDrawable(mActivity, R.drawable.hand );
            dTap = ContextCompat.getDrawable(mActivity, R.drawable.hand_2sec );
        }


        // The hand adds 60 units plus a padding to the height.
        float whand=0;
        if (d != null) {
            whand = 60 * vah_scale;

            h = h + whand + p;
        }

        // Arrow kind and direction as a clock position, plus the point it targets.
        int ARROWTYPE = 0; // 0 none, 1 arrow, 2 two arrows
        int ARROWDIR  = 0; // arrow direction as clock position (0, 3, 6, 9)
        int at_x = 0, at_y = 0; // point the arrow points at

        // Each state places the card and its arrow. States 4..11 need the attitude-only layout and
        // 12..14 the combined one. When the layout differs, each frame sends a toast and asks
        // Options to switch, until readData copies the change and a rebuild follows.
        switch (local_pref_tutorial_state) {
            // States 1..3 centre the card on the attitude view.
            case 1:
                x = vah_cx - w/2;
                y = vah_cy - h/2;
                break;
            case 2:
                x = vah_cx - w/2;
                y = vah_cy - h/2;
                break;
            // Centred, like states 1 and 2.
            case 3:
                // frame in the middle
                x = vah_cx - w/2;
                y = vah_cy - h/2;
                break;
            // The arrow points left at the speed box's lower right, with the card to its right.
            case 4: // speed/ias
                // Requests the attitude-only layout when it is not active.
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
                }
                // The target sits 10 units inside the box's right edge and 10 below its bottom.
                at_x = (int) (speed_rDrawSpeed.right -10*vah_scale);
                at_y = (int) (speed_rDrawSpeed.bottom +10*vah_scale);
                // The card starts one arrow length right of the target, centred vertically on it.
                x = at_x + ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 9;
                break;
            case 5:
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
                }
                // The target sits 12 units right of the speed box's centre line.
                at_x = (int) (speed_rDrawSpeed.right +12*vah_scale);
                at_y = speed_rDrawSpeed.centerY();
                x = at_x + ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 9;
                break;
            case 6: // altitude tape
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
                }
                // The altitude states mirror this: the arrow points right at the target, and the
                // card sits one arrow length to its left.
                at_x = (int) (alt_rDrawAlt.left +10*vah_scale);
                at_y = (int) (alt_rDrawAlt.bottom +10*vah_scale);
                // The card's right edge is one arrow length left of the target.
                x = at_x - w - ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 3;
                break;
            case 7: // vertical speed button
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
                }
                // The target is the vertical speed area's left edge plus 10 units.
                at_x = (int) (button_ahrs_AltVerSpeed.left +10*vah_scale);
                at_y = button_ahrs_AltVerSpeed.centerY();
                x = at_x - w - ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 3;
                break;
            case 8: // altitude tape, left side
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
                }
                // The target sits 12 units left of the altitude box, at its centre height.
                at_x = (int) (alt_rDrawAlt.left -12*vah_scale);
                at_y = alt_rDrawAlt.centerY();
                x = at_x - w - ARROW_SIZE;
                y = at_y - h/2;
                ARROWTYPE = 1; ARROWDIR = 3;
                break;
            // Two arrows, one above and one below the attitude centre, at the QNH area's centre x.
            case 9: // QNH plus button
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
                }
                // arrows
                ARROWTYPE = 2; ARROWDIR = 3;
                // The arrows are spread vertically around this point below.
                at_x = button_ahrs_AltQNHPlus.centerX() ;
                at_y = (int) (vah_cy) ;

                // The card sits left of the arrows.
                x = at_x - w - ARROW_SIZE;
                y = at_y - h/2 ;
                break;

            // The arrow points up at the compass box, and the card sits below it.
            case 10:
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
                }

                // arrows
                ARROWTYPE = 1; ARROWDIR = 0;
                // The target is 5 units above the compass area's bottom.
                at_x = button_ahrs_CompassStripSource.centerX() ;
                at_y = (int) (button_ahrs_CompassStripSource.bottom-5*vah_scale) ;

                // The card is centred under the arrow.
                x=at_x -w/2;
                y=at_y+ARROW_SIZE;
                break;

            // The arrow points down at the turn coordinator, and the card sits above.
            case 11:
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS) {
                    sendToast("Hiding HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
                }

                // arrows
                at_x = button_ahrs_TurnCoordinator.centerX() ;
                at_y = button_ahrs_TurnCoordinator.centerY() ;

                x=at_x -w/2;
                // The card sits one arrow length plus its own height above the target.
                y=at_y-ARROW_SIZE-h;
                ARROWTYPE = 1; ARROWDIR = 6;
                break;

            // The HSI states switch to the combined layout if needed.
            case 12: // into hsi
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS_HSI) {
                    sendToast("Showing HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS_HSI);

                }
                // frame
                if (isPortrait) {
                    // Portrait: the arrow points down at the destination area from a card above
                    // it.
                    at_x = button_hsi_Des.centerX();
                    at_y = (int) (button_hsi_Des.top +10*vah_scale);
                    x = at_x - w/2;
                    y = at_y - ARROW_SIZE - h;
                    ARROWTYPE = 1; ARROWDIR = 6;

                } else {
                    // Landscape: the arrow points right at the area from a card to its left,
                    // aligned with its top.
                    at_x = (int) (button_hsi_Des.centerX()-10*vah_scale);
                    at_y = (int) (button_hsi_Des.top+20*vah_scale);
                    ARROWTYPE = 1; ARROWDIR = 3;
                    x = at_x - ARROW_SIZE - w;
                    // The card's top matches the area's top.
                    y = button_hsi_Des.top;
                }
                break;
            // Targets the heading source label, above it in portrait and to its left in landscape.
            case 13: // heading source
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS_HSI) {
                    sendToast("Showing HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS_HSI);
                }
                // frame
                if (isPortrait) {
                    // Portrait targets the label's baseline.
                    at_x = (int) vhsi_cx;
                    at_y = hsi_headingSourcey;
                    x = at_x - w/2;
                    y = at_y - ARROW_SIZE - h;
                    ARROWTYPE = 1; ARROWDIR = 6;

                } else {
                    // Landscape points 40 units above the label and aligns the card's top with it.
                    at_x = (int) (vhsi_cx-10*vah_scale);
                    at_y = (int) (hsi_headingSourcey-40*vah_scale);
                    ARROWTYPE = 1; ARROWDIR = 3;
                    x = at_x - ARROW_SIZE - w;
                    y = hsi_headingSourcey;
                }
                break;
            // Targets the time area at the bottom right.
            case 14: // time button
                if (local_pref_display_layout != Options.DISPLAY_LAYOUT_AHRS_HSI) {
                    sendToast("Showing HSI display to continue the tutorial");
                    Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS_HSI);
                }
                // Portrait places the card above; landscape places it to the left, centred
                // vertically.
                if (isPortrait) {
                    at_x = button_hsi_time.centerX();
                    at_y = button_hsi_time.centerY();
                    x = at_x - w/2;
                    y = at_y - ARROW_SIZE - h;
                    ARROWTYPE = 1; ARROWDIR = 6;
                } else {
                    at_x = (int) (button_hsi_time.centerX()-10*vah_scale);
                    at_y = button_hsi_time.centerY();
                    ARROWTYPE = 1; ARROWDIR = 3;
                    x = at_x - ARROW_SIZE - w;
                    y = at_y - h/2;
                }
                break;

            // Any other state puts the card near the centre without an arrow.
            default:
                x = vah_cx - 90*vah_scale;
                y = vah_cy - 60*vah_scale;
        }

        // check borders
        if (x < 2*vah_scale)                    x = 2*vah_scale;
        // The card is kept at least 2 units inside the screen. The right and bottom limits
        // subtract its size; a card larger than the screen ends up pinned to the top or left.
        if (x > local_screenwidth-2*vah_scale-w) x = local_screenwidth-2*vah_scale-w;
        // The vertical limits are applied the same way.
        if (y < 2*vah_scale)                    y = 2*vah_scale;
        if (y > local_screenheight-2*vah_scale-h) y = local_screenheight-2*vah_scale-h;

        // The arrow head is three quarters of the arrow length.
        int ARROWSIZESMALL = (int) (ARROW_SIZE * 0.75);

        Path path;
        // The card's rectangle as a closed path, used for both the fill and the frame.
        path = new Path();
        path.moveTo(x, y);
        path.lineTo(x + w, y);
        path.lineTo(x + w, y + h);
        path.lineTo(x, y + h);
        path.lineTo(x, y);
        path.close();

        // The fill's alpha comes from the opacity.
        paint.setColor(COLOR_TUTORIAL_BACK[local_display_theme]);
        // Applied after setColor, which resets alpha.
        paint.setAlpha(opacity_back);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(COLOR_TUTORIAL_FRAME[local_display_theme]);
        // The frame uses the brighter alpha.
        paint.setAlpha(brightness);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(v_strokewidth);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_TUTORIAL_ARROW[local_display_theme]);
        // A 255-step cycle of 5 ms per step, repeating about every 1.3 s, taken from the wall
        // clock so it runs independently of the frame rate.
        int t = (int) (System.currentTimeMillis() / 5 % 255); // 0..254

        // Distance from the cycle's midpoint, 0..127.
        int pulse = Math.abs(127-t); // 0-127
        // Far from the midpoint the alpha is full; near it, it dips to 127 and rises back: t = 100
        // gives 27, which yields 181.
        pulse = pulse > 64 ? 255 : 127 + 2*pulse;

        // The pulse never exceeds the card's brightness.
        paint.setAlpha(Math.min(brightness,pulse));
        // One arrow at the target.
        if (ARROWTYPE==1) {
            MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x, at_y, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
        }
        // Two arrows offset one arrow length either side of the target, across the direction they
        // point.
        if (ARROWTYPE==2) {
            // Horizontal arrows are spread vertically, and vertical arrows are spread
            // horizontally.
            if (ARROWDIR == 3 || ARROWDIR == 9)  {
                MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x, at_y-ARROW_SIZE, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
                MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x, at_y+ARROW_SIZE, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
            }
            else {
                MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x-ARROW_SIZE, at_y, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
                MyGraphUtils.drawArrowWithOrientation(canvas, paint, at_x+ARROW_SIZE, at_y, ARROW_SIZE, ARROWSIZESMALL, ARROWDIR);
            }
        }

        // Both drawables are needed for the animation.
        if (d!=null && dTap!=null) {
            // The hand shares the arrow's time cycle.
            int c = t; // 0 .. 254
            // The first 55 steps fade the plain hand in, up to an alpha of 216 and never above the
            // brightness.
            if (c < 55) {
                // blend in
                d.setAlpha( Math.min(brightness, c*4) );

                float hx = x+w/2; // center horizontally
                float hy = y+h -p -ww -p; // and above button

                // The hand is centred above the button row, 60 units square.
                d.setBounds((int) (hx - whand/2 + 0),(int) (hy - whand), (int) (hx + whand/2 + 0), (int) hy);
                d.draw(canvas);

            } else {
                // hand to tap animation
                int phase = (c - 55) / 50; // animation phase 0..3
                // The remaining 200 steps make four phases of 50 steps each.
                int step =  (c - 55) % 50; // step within the phase

                // The hand moves left to -49 steps, jumps to -50 and returns to 0, goes right to
                // 49, then comes back from 50. With a zero delta, as in state 3, it stays still.
                float handOffsetX = 0;
                // One case for each of the four phases.
                switch (phase) {
                    case 0: handOffsetX = -step * hand_deltapixels; break;
                    case 1: handOffsetX = (step -  50)*hand_deltapixels; break;
                    case 2: handOffsetX = step * hand_deltapixels; break;
                    case 3: handOffsetX = (50-step) * hand_deltapixels; break;
                }

                // Math.min with 255 leaves the brightness unchanged.
                dTap.setAlpha( Math.min(brightness, 255) );

                float hx = x + w / 2; // center horizontally
                float hy = y + h - p - ww - p; // and above button

                // Same placement as the plain hand, shifted sideways by the offset.
                dTap.setBounds((int) (hx - whand / 2 + handOffsetX), (int) (hy - whand), (int) (hx + whand / 2 + handOffsetX), (int) (hy));
                dTap.draw(canvas);
            }
        }

        // The paint is set again because the text layouts draw with it.
        textPaint.setColor (COLOR_TUTORIAL_FRONT[local_display_theme]);
        textPaint.setTextSize(12*vah_scale);
        canvas.save();
        // The title sits one padding below the card's top.
        canvas.translate(x, y+p);
        stringLayoutT.draw(canvas);
        canvas.restore();
        canvas.save();
        // The info text sits one padding inside the left edge and one padding below the title.
        canvas.translate(x+p, y+p+stringLayoutT.getHeight()+p);
        stringLayoutI.draw(canvas);
        canvas.restore();

        // setup button places
        rect_tutorial.set((int) x, (int) y, (int) (x + w), (int) (y + h));
        // Both buttons sit side by side when both texts exist; a single button is centred; with
        // none, both rectangles are emptied so touches miss them.
        if (MyTutorial.STRINGS_BUTTONOK [local_pref_tutorial_state] == null || MyTutorial.STRINGS_BUTTONCANCEL[local_pref_tutorial_state] == null) {
            if (MyTutorial.STRINGS_BUTTONOK[local_pref_tutorial_state] != null) {
                // one button, center horizontally
                button_tutorial_cancel.set(0, 0, 0, 0);
                // A lone OK button is centred, one button width wide.
                button_tutorial_ok.set((int) (x+w/2 -wb/2), (int) (y+h-p-ww), (int) (x+w/2 +wb/2), (int) (y+h-p));
            } else if (MyTutorial.STRINGS_BUTTONCANCEL[local_pref_tutorial_state] != null) {
                // one button, center horizontally
                button_tutorial_cancel.set((int) (x+w/2 -wb/2), (int) (y+h-p-ww), (int) (x+w/2 +wb/2), (int) (y+h-p));
                button_tutorial_ok.set(0, 0, 0, 0);
            } else {
                // no buttons at all
                button_tutorial_ok.set(0, 0, 0, 0);
                button_tutorial_cancel.set(0, 0, 0, 0);
            }
        } else {
            // cancel and ok buttons side by side
            button_tutorial_cancel.set((int) (x+p), (int) (y+h-p-ww), (int) (x+w/2 -p/2), (int) (y+h-p));
            // OK takes the right half, less the padding.
            button_tutorial_ok.set((int) (x+w/2 +p/2), (int) (y+h-p-ww), (int) (x+w -p), (int) (y+h-p));
        }

        // Each button is drawn only when its text exists.
        if (MyTutorial.STRINGS_BUTTONOK[local_pref_tutorial_state] != null) {
            paint.setColor(COLOR_BUTTON_BACK[local_display_theme]);
            paint.setStyle(Paint.Style.FILL);
            // The button background uses the card's brightness.
            paint.setAlpha(brightness);
            canvas.drawRect(button_tutorial_ok, paint);
            // The text paint keeps this alpha until it is restored below.
            textPaint.setAlpha(brightness);
            MyGraphUtils.drawStringInRect(canvas, textPaint, MyTutorial.STRINGS_BUTTONOK[local_pref_tutorial_state], button_tutorial_ok, (int)(12*vah_scale), COLOR_BUTTON_FRONT[local_display_theme], 0, 0, 0);
        }

        if (MyTutorial.STRINGS_BUTTONCANCEL[local_pref_tutorial_state] != null) {
            paint.setColor(COLOR_BUTTON_BACK[local_display_theme]);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(brightness);
            canvas.drawRect(button_tutorial_cancel, paint);
            textPaint.setAlpha(brightness);
            MyGraphUtils.drawStringInRect(canvas, textPaint, MyTutorial.STRINGS_BUTTONCANCEL[local_pref_tutorial_state], button_tutorial_cancel, (int)(12*vah_scale), COLOR_BUTTON_FRONT[local_display_theme], 0, 0,0);
        }

        // Restores full alpha for the following draw methods, which set colours but not always
        // alpha.
        paint.setAlpha(255);
        textPaint.setAlpha(255);
    }

    /**
     * Draws the large frame with the six arrows, a circle with each offset beyond the threshold,
     * and the Auto and Close buttons.
     */
    private void draw_infoWindow_calibAHRS(Canvas canvas)
    {
        // The frame goes first and the arrows on top.
        draw_infoWindow(canvas, rect_info_large);

        // The roll pair is drawn above the centre, right and left.
        canvas.drawBitmap(bitmapCalibrateAHRSrp, vah_cx+vah_scale*35, vah_cy-vah_scale*70, paint);
        canvas.drawBitmap(bitmapCalibrateAHRSrm, vah_cx-vah_scale*75, vah_cy-vah_scale*70, paint);

        // The pitch pair is drawn above and below the centre.
        canvas.drawBitmap(bitmapCalibrateAHRSpp, vah_cx-vah_scale*10, vah_cy-vah_scale*80, paint);
        canvas.drawBitmap(bitmapCalibrateAHRSpm, vah_cx-vah_scale*10, vah_cy+vah_scale*40, paint);

        // The yaw pair is drawn right and left of the centre.
        canvas.drawBitmap(bitmapCalibrateAHRSyp, vah_cx+vah_scale*40, vah_cy-vah_scale*10, paint);
        canvas.drawBitmap(bitmapCalibrateAHRSym, vah_cx-vah_scale*80, vah_cy-vah_scale*10, paint);

        // offsets beyond 0.25 degrees (in radians) are shown, converted to degrees
        if(localCalibratingAHRSRPY0 > 0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", localCalibratingAHRSRPY0*MyMath.RAD2DEG), (int)(vah_scale*16), vah_cx+vah_scale*35, vah_cy-vah_scale*70, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);
        else if(localCalibratingAHRSRPY0 < -0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", -localCalibratingAHRSRPY0*MyMath.RAD2DEG), (int)(vah_scale*16), vah_cx-vah_scale*35, vah_cy-vah_scale*70, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);

        // The second offset's circle goes above the centre when positive and below when negative,
        // with its size in degrees.
        if(localCalibratingAHRSRPY1 > 0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", localCalibratingAHRSRPY1*MyMath.RAD2DEG), (int)(vah_scale*16), vah_cx, vah_cy-vah_scale*35, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);
        else if(localCalibratingAHRSRPY1 < -0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", -localCalibratingAHRSRPY1*MyMath.RAD2DEG), (int)(vah_scale*16), vah_cx, vah_cy+vah_scale*35, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);

        // The third offset's circle goes left of the centre when positive and right when negative.
        if(localCalibratingAHRSRPY2 > 0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", localCalibratingAHRSRPY2*MyMath.RAD2DEG), (int)(vah_scale*16), vah_cx-vah_scale*35, vah_cy, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);
        else if(localCalibratingAHRSRPY2 < -0.004363323F)
            MyGraphUtils.drawStringInCircle(canvas, textPaint, String.format(Locale.US, "%.1f", -localCalibratingAHRSRPY2*MyMath.RAD2DEG), (int)(vah_scale*16), vah_cx+vah_scale*35, vah_cy, (int)(vah_scale*20), COLOR_AHRSCALIB_CIRCLEFRONT[local_display_theme], COLOR_AHRSCALIB_CIRCLEBACK[local_display_theme]);

        // Both buttons share a background and sit in the large frame's bottom corners.
        paint.setColor(COLOR_BUTTON_BACK[local_display_theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(button_calib_Auto, paint);
        canvas.drawRect(button_calib_Close, paint);

        // The labels use the button front colour.
        MyGraphUtils.drawStringInRect(canvas, textPaint, "Auto", button_calib_Auto, (int)(vah_scale*16), COLOR_BUTTON_FRONT[local_display_theme], 0, 0, 0);
        MyGraphUtils.drawStringInRect(canvas, textPaint, "Close", button_calib_Close, (int)(vah_scale*16), COLOR_BUTTON_FRONT[local_display_theme], 0,0, 0);
    }

    /**
     * Overlays the levelling progress in the same large frame, so the frame's translucent fill is
     * laid twice and darkens.
     */
    private void draw_infoWindow_calibAHRS_auto(Canvas canvas)
    {
        // Drawn over the manual window in the same frame.
        draw_infoWindow(canvas, rect_info_large);

        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "AHRS", (int)vah_cx, (int)(vah_cy-vah_scale*42), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);
        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "levelling", (int)vah_cx, (int)(vah_cy-vah_scale*18), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);

        // Shows OK for any status other than calibrating, including errors, and a yellow
        // percentage while calibrating.
        if(localAccelCalibrationAHRSStatus != SensorMaster.CALIBRATION_STATUS_CALIBRATING)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "OK", (int)vah_cx, (int)(vah_cy+vah_scale*10), (int)(vah_scale*24), COLOR_WINDOW_GREEN[local_display_theme], 0, 0);
        else
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, localAccelCalibrationAHRSCount + "%", (int)vah_cx, (int)(vah_cy+vah_scale*10), (int)(vah_scale*24), COLOR_WINDOW_YELLOW[local_display_theme], 0, 0);
    }

    /**
     * Shows the gyro and accelerometer calibration progress: a percentage while calibrating, OK in
     * fast mode and ERROR on failure. Any other status leaves that sensor's value row empty.
     */
    private void draw_infoWindow_calibSensors(Canvas canvas)
    {
        // Same large frame as the other calibration windows.
        draw_infoWindow(canvas, rect_info_large);

        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "Calibrating", (int)vah_cx, (int)(vah_cy-vah_scale*70), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);
        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "sensors", (int)vah_cx, (int)(vah_cy-vah_scale*54), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);

        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "Gyroscopes", (int)vah_cx, (int)(vah_cy-vah_scale*18), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);

        // The gyro value row sits at the centre.
        if(localGyroCalibrationStatus == SensorMaster.CALIBRATION_STATUS_CALIBRATING)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, localGyroCalibrationCount + "%", (int)vah_cx, (int)(vah_cy+vah_scale*0), (int)(vah_scale*24), COLOR_WINDOW_YELLOW[local_display_theme], 0, 0);
        else if(localGyroCalibrationStatus == SensorMaster.CALIBRATION_STATUS_FASTMODE)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "OK", (int)vah_cx, (int)(vah_cy+vah_scale*0), (int)(vah_scale*24), COLOR_WINDOW_GREEN[local_display_theme], 0, 0);
        else if(localGyroCalibrationStatus == SensorMaster.CALIBRATION_STATUS_ERROR)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "ERROR", (int)vah_cx, (int)(vah_cy+vah_scale*0), (int)(vah_scale*24), COLOR_WINDOW_RED[local_display_theme], 0, 0);

        MyGraphUtils.drawStringAtPoint(canvas, textPaint, "Accelerometers", (int)vah_cx, (int)(vah_cy+vah_scale*32), (int)(vah_scale*16), COLOR_WINDOW_FONT[local_display_theme], 0, 0);

        // The accelerometer value row sits 52 units below the centre.
        if(localAccelCalibrationStatus == SensorMaster.CALIBRATION_STATUS_CALIBRATING)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, localAccelCalibrationCount + "%", (int)vah_cx, (int)(vah_cy+vah_scale*52), (int)(vah_scale*24), COLOR_WINDOW_YELLOW[local_display_theme], 0, 0);
        else if(localAccelCalibrationStatus == SensorMaster.CALIBRATION_STATUS_FASTMODE)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "OK", (int)vah_cx, (int)(vah_cy+vah_scale*52), (int)(vah_scale*24), COLOR_WINDOW_GREEN[local_display_theme], 0, 0);
        else if(localAccelCalibrationStatus == SensorMaster.CALIBRATION_STATUS_ERROR)
            MyGraphUtils.drawStringAtPoint(canvas, textPaint, "ERROR", (int)vah_cx, (int)(vah_cy+vah_scale*52), (int)(vah_scale*24), COLOR_WINDOW_RED[local_display_theme], 0, 0);
    }

    //region TextureView surface create, destroyed and size and touch interface

    private void initViews_margins() {
        //region Define margin offset

        //Define default margins in display pixels.

        vah_xmargin0 = v_space;
        // Every margin is one v_space except the attitude view's top. Since these use v_space and
        // v_strokewidth, initViews must set both before calling this method.
        vah_xmargin1 = v_space;
        vah_ymargin0 = v_strokewidth*0.5f; //Avoid stroke being cut on top
        vah_ymargin1 = v_space;
        vhsi_xmargin0 = v_space;
        vhsi_xmargin1 = v_space;
        vhsi_ymargin0 = v_space;
        vhsi_ymargin1 = v_space;


        //endregion Define margin offset
    }

    /**
     * Nothing to do per update, since this view draws through its own thread.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture arg0) {

    }

    //endregion TextureView surface create, destroyed and size and touch interface

    private void draw_infoWindow_calibCompass(Canvas canvas){
        // Shows a quality word, a meter of squares up to the current percentage, the
        // remaining-time number, and a Stop button.
        draw_infoWindow(canvas, rect_info_large);

        MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                "Calibrating",
                (int)vah_cx,
                (int)(vah_cy-(62.0f*vah_scale)),
                (int)(16.0f*vah_scale),
                COLOR_WINDOW_FONT[local_display_theme], 0,0);
        int small_rectangle;
        // Quarters of the percentage: 0..24 is Insufficient, 25..49 Weak, 50..74 Good, and 75 or
        // more Strong.
        final int calibval=localCompassCalibrationCount/25;

        // The default case covers 75 and above.
        switch(calibval){
            case 0: MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                "Insufficient",

                (int)vah_cx,
                (int)(vah_cy-(38.0f*vah_scale)),
                    (int) (24.0f*vah_scale),
                COLOR_WINDOW_RED[local_display_theme], 0,0);
                            // Each case draws its word in its own colour.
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
        // Alpha is reset because setColor below does not change the style.
        paint.setStyle(Paint.Style.FILL);
        // Squares of 15 units.
        small_rectangle= (int) (15.f*vah_scale);
        Rect mRect =new Rect(0,0,small_rectangle,small_rectangle);
        // One square per 5 percent, from 0 up to the count inclusive. A count of 37 gives squares
        // for 0..35: five in the first row and three in the second.
        for(int i=0; i<=localCompassCalibrationCount; i+=5){
            // Rows of five squares per 25 percent.
            int i_divby25=i/25;
            // The column is the position within the row: 35 gives (35 - 25)/5 = 2.
            int x= (int) (vah_cx - 2.5*small_rectangle + ((i-(25*i_divby25)) / 5)*small_rectangle);
            // The 20 here is in raw pixels, not scaled units.
            int y= (int) (vah_cy - 20.0f + i_divby25*small_rectangle);
            // The row's colour matches the quality word for that quarter.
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
            // The 1 and 2 pixel insets leave gaps between squares.
            mRect.set(x+1,y+1
                    , x+small_rectangle-2, y+small_rectangle-2);
            canvas.drawRect(mRect, paint);
        }
        // The number appears below the four meter rows only while it is under 98.
        if(localCompassCalibrationPercentRemainingTime<98) MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                String.valueOf(localCompassCalibrationPercentRemainingTime),
                (int)vah_cx,
                (int)(vah_cy-20.0f+(4*small_rectangle)+(10.0f*vah_scale)),
                (int)(16.0f*vah_scale),
                COLOR_WINDOW_FONT[local_display_theme], 0,0);
        //Stop button
        paint.setColor(COLOR_BUTTON_BACK[local_display_theme]);
        // The Stop button reuses the Close rectangle, so getActionFromTouch reports
        // ACTION_CALIB_CLOSE for it.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(button_calib_Close, paint);
        MyGraphUtils.drawStringInRect(canvas, textPaint, "Stop", button_calib_Close,
                (int)(16.0f*vah_scale),
                COLOR_BUTTON_FRONT[local_display_theme], 0, 0, 0);

    }

    /**
     * Lists each missing gyro, accelerometer or GPS source in the small frame under a headline,
     * spacing the lines by how many are missing.
     */
    private void draw_infoWindow_sensorsMissing(Canvas canvas){
        draw_infoWindow(canvas,rect_info_small);
        // The headline changes to a missing-sensors title only for a missing gyro or
        // accelerometer; GPS alone keeps this title.
        String textStringHeadline="Horizon incorrect";
        float y_headline, y_start;
        int n_errors=0;
        // The count decides the vertical layout.
        if(SensorMaster.SENSOR_SOURCE_NONE==localGyroSource) n_errors++;
        if(SensorMaster.SENSOR_SOURCE_NONE==localAccelSource) n_errors++;
        if(SensorMaster.SENSOR_SOURCE_NONE==localGPSSource) n_errors++;
        //Define position of headline and of the error lines, based on how many errors
        if(1==n_errors){ y_headline=-0.8f; y_start=0.8f; }
        else if(2==n_errors){ y_headline=-1.0f; y_start=0.5f; }
        else if(3==n_errors){ y_headline=-1.5f; y_start=0.0f; }
        else { y_headline=-2.0f; y_start=0.0f; }
        // Rows are 20 units apart. With two missing, the headline sits 20 units up and the rows at
        // +10 and +30.
        if(SensorMaster.SENSOR_SOURCE_NONE==localGyroSource){textStringHeadline="Sensors missing"
            ; MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                "No gyroscopes",
                (int)vah_cx,
                (int)(vah_cy+(y_start*20.0f*vah_scale)),
                (int)(16.0f*vah_scale),
                COLOR_WINDOW_ERROR[local_display_theme], 0,0);
            // Moves the next row down by one step.
            y_start+=1.0f;
        }
        if(SensorMaster.SENSOR_SOURCE_NONE==localAccelSource) { textStringHeadline = "Sensors missing";
            MyGraphUtils.drawStringAtPoint(canvas,
                    textPaint,
                    "No accelerometers",
                    (int) vah_cx,
                    (int) (vah_cy + (y_start * 20.0f * vah_scale)),
                    (int) (16.0f * vah_scale),
                    COLOR_WINDOW_ERROR[local_display_theme], 0, 0);
            y_start += 1.0f;
        }
        // GPS is the last possible row.
        if(SensorMaster.SENSOR_SOURCE_NONE==localGPSSource) { MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                "No GPS",
                (int)vah_cx,
                (int)(vah_cy+(y_start*20.0f*vah_scale)),
                (int)(16.0f*vah_scale),
                COLOR_WINDOW_ERROR[local_display_theme], 0,0);}
        // The headline is drawn last, in larger text.
        MyGraphUtils.drawStringAtPoint(canvas,
                textPaint,
                textStringHeadline,
                (int)(vah_cx),
                (int)(vah_cy+(y_headline*20.0f*vah_scale)),
                (int)( 20.0f*vah_scale),
                COLOR_WINDOW_ERROR[local_display_theme], 0,0);



    }

    /**
     * Maps a touch point to an action code. A positive value is a button, 0 means an open window
     * took the touch, and -1 means nothing was hit. Window buttons come first; the tutorial and
     * missing-sensors windows let touches outside their buttons fall through to the instruments.
     */
    private int getActionFromTouch(int x, int y){
        Log.d("TextureViewThread","getActionFromTouch");
        //Start by checking the buttons of an open infowindow
        if(SHOW_INFOWINDOW_TUTORIAL == infowindow_showwhat){
            // The tutorial buttons are tested before the card as a whole.
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_TUTORIAL");
            // Empty rectangles from draw_infoWindow_tutorial never match.
            if(button_tutorial_ok.contains(x,y)) {
                return ACTION_TUTORIAL_OK;
            } else if(button_tutorial_cancel.contains(x,y)){
                return ACTION_TUTORIAL_CANCEL;
            } else if(rect_tutorial.contains(x,y)){
                return 0; // the window takes the touch, as the other windows do
            }
        } else if(infowindow_showwhat==SHOW_INFOWINDOW_CALIBAHRS){
            // The manual levelling window takes every touch, hit or not.
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_CALIBAHRS");
            if(button_calib_RPYRollRight.contains(x,y)) {
                return ACTION_CALIB_RPYROLLRIGHT;
            } else if(button_calib_RPYRollLeft.contains(x,y)){
                return ACTION_CALIB_RPYROLLLEFT;
            } else if(button_calib_RPYPitchUp.contains(x,y)){
                return ACTION_CALIB_RPYPITCHUP;
            } else if(button_calib_RPYPitchDown.contains(x,y)) {
                return ACTION_CALIB_RPYPITCHDOWN;
            } else if(button_calib_RPYYawRight.contains(x,y)) {
                return ACTION_CALIB_RPYYAWRIGHT;
            } else if(button_calib_RPYYawLeft.contains(x,y)){
                return ACTION_CALIB_RPYYAWLEFT;
            } else if(button_calib_Auto.contains(x,y)) {
                return ACTION_CALIB_AUTO;
            } else if(button_calib_Close.contains(x,y)) {
                return ACTION_CALIB_CLOSE;
            } else {
                return 0;
            }
        } else if(infowindow_showwhat==SHOW_INFOWINDOW_CALIBAHRS_AUTO){
            // The auto levelling and sensor calibration windows block every touch.
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_CALIBAHRS_AUTO");
            return 0;

        } else if(infowindow_showwhat==SHOW_INFOWINDOW_CALIBSENSORS){
            // No buttons here.
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_CALIBSENSORS");
            return 0;

        } else if(infowindow_showwhat==SHOW_INFOWINDOW_CALIBCOMPASS){
            // Only Stop, which reuses the Close rectangle, does anything; other touches are
            // absorbed.
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_CALIBCOMPASS");
            if(button_calib_Close.contains(x,y)) {
                return ACTION_CALIB_CLOSE;
            } else {
                return 0;
            }
        } else if(infowindow_showwhat==SHOW_INFOWINDOW_SENSORSMISSING){
            // Falls through to the instrument buttons.
            Log.d("TextureViewThread","getActionFromTouch SHOW_INFOWINDOW_SENSORSMISSING");
            //No Close button

        }

        //Then check the VAH and HSI buttons
        if(vah_enable){ //Check VAH buttons before VHSI, so this take priority when they are overlapping
            // The attitude buttons are tested in a fixed order, so the earlier one wins where two
            // overlap.
            Log.d("TextureViewThread","getActionFromTouch vah_enable");
            // The altitude units area runs to the view bottom.
            if (button_ahrs_AltUnits.contains(x, y)) {
                return ACTION_AHRS_ALTUNITS;
            } else if (button_ahrs_AltSource.contains(x, y)) {
                return ACTION_AHRS_ALTSOURCE;
            } else if (button_ahrs_AltVerSpeed.contains(x, y)) {
                return ACTION_AHRS_SPEEDVERSPEEDUNITS;
            } else if (button_ahrs_SpeedUnits.contains(x, y)) {
                return ACTION_AHRS_SPEEDUNITS;
            } else if (button_ahrs_SpeedSource.contains(x, y)) {
                return ACTION_AHRS_SPEEDSOURCE;
            } else if (button_ahrs_CompassStripSource.contains(x, y)) {
                return ACTION_AHRS_COMPASSSTRIPSOURCE;
            } else if (button_ahrs_TurnCoordinator.contains(x, y)) {
                return ACTION_AHRS_TURNCOORDINATOR;
            } else if (button_ahrs_AltQNHPlus.contains(x, y)) {
                return ACTION_AHRS_QNHPLUS;
            } else if (button_ahrs_AltQNHMinus.contains(x, y)) {
                return ACTION_AHRS_QNHMINUS;
            }

        }
        // The HSI buttons are tested last.
        if(vhsi_enable) {
            Log.d("TextureViewThread","getActionFromTouch vhsi_enable");
            // The first matching area wins.
            if (button_hsi_HeadingSource.contains(x, y)) {
                return ACTION_HSI_HEADINGSOURCE;
            } else if (button_hsi_Des.contains(x, y)) {
                return ACTION_HSI_DES;
            } else if (button_hsi_time.contains(x, y)) {
                return ACTION_HSI_TIME;
            }
        }
        // -1 is not sent by onTouch, just like 0.
        return -1;
    }

    /**
     * Toggles the levelling window request, but only when gyro, accelerometer and AHRS
     * calibrations are all OK and no compass calibration is running. readData shows the change on
     * its next pass.
     */
    private void onTouch2Fingers(){
        Log.d("TextureViewThread", "onTouch2Fingers");

        // Any calibration still running or failed blocks the toggle.
        if(localGyroCalibrationStatus!=SensorMaster.CALIBRATION_STATUS_OK) return;
        if(localAccelCalibrationStatus!=SensorMaster.CALIBRATION_STATUS_OK) return;
        if(localAccelCalibrationAHRSStatus!=SensorMaster.CALIBRATION_STATUS_OK) return;
        if(localCompassCalibrationStatus!=J2Kalman.COMPASS_CALIBRATION_RESULT_NONE) return;
        // Writes straight into Options, which readData reads.
        Options.cur_show_levelahrs=!Options.cur_show_levelahrs;
    }

    /**
     * Tracks a single-finger gesture: a tap sends the hit button's action on lift, a still hold of
     * 800 ms sends a long press instead, and lifting an extra finger toggles levelling. Always
     * returns true so the rest of the gesture keeps arriving.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
            Log.d("TextureViewThread","onTouch");
            // Coordinates are cut to whole pixels for the hit tests.
            int action = event.getAction();
            int x = (int)event.getX();
            int y = (int)event.getY();
            // The mask strips the pointer index, so secondary finger events match their cases.
            switch (action & MotionEvent.ACTION_MASK) {
                // A new gesture starts here.
                case MotionEvent.ACTION_DOWN:
                    Log.d("TextureViewThread", "ACTION_DOWN");
                    //Reset, so the count cannot go to -1 after a dual touch where both touches are lifted
                    touchExtraPointersCount=0;

                    {   //Define the double-click by measuring time
                        // Downs less than 200 ms apart count up: downs at 0, 150 and 300 ms give
                        // 1, 2 and 3.
                        long mCurrentTime = System.currentTimeMillis();
                        // A longer gap restarts the count at 1.
                        if (mCurrentTime - touchDownTime < 200) touchDownTimes++;
                        else touchDownTimes = 1;
                        // Each down becomes the reference for the next one.
                        touchDownTime = mCurrentTime;
                    }

                    //When a touch is detected, then post a delayed task to the handler,
                    // which will be called after a duration if it hasnt been interrupted by a touch up
                    touchHandler.postDelayed(runOnLongTouchHandler, 800);
                    // The move threshold is measured from here.
                    touchDownX = x;
                    touchDownY = y;
                    // Cleared when the long-press runnable fires, which stops the tap on lift.
                    touchIsDown = true;
                    touchHasMoved = false;
                    break;

                // A move beyond 20 px in either axis cancels both the long press and the tap.
                case MotionEvent.ACTION_MOVE:
                    // The test is on each axis separately, not on the distance.
                    if (Math.abs(x - touchDownX) > 20
                            || Math.abs(y - touchDownY) > 20) {
                        //Note Threshold is more than 1, to ignore a tiny swipe if the user only touch-hold on screen.
                        Log.d("TextureViewThread", "ACTION_MOVE: has moved");
                        // Removing the callback stops a pending long press.
                        touchHandler.removeCallbacks(runOnLongTouchHandler);
                        // Only the long press checks this flag; ACTION_UP still sends a tap after
                        // a move.
                        touchHasMoved = true;
                    }
                    break;
                // The system took the gesture, so everything pending is dropped.
                case MotionEvent.ACTION_CANCEL:
                    Log.d("TextureViewThread", "ACTION_CANCEL");
                    touchHandler.removeCallbacks(runOnLongTouchHandler);
                    touchIsDown = false;
                    touchHasMoved = false;
                    break;
                // A lift removes any pending long press, then hit-tests the lift position, not the
                // down position.
                case MotionEvent.ACTION_UP:
                    // Removing first keeps the long press from firing after the lift.
                    touchHandler.removeCallbacks(runOnLongTouchHandler);
                    Log.d("TextureViewThread", "ACTION_UP");
                    // False after a long press or a cancel, so neither is followed by a tap.
                    if (touchIsDown ) {
                        Log.d("TextureViewThread", "ACTION_UP: was down");
                        // Hit-testing uses the layout from the last build, and the tutorial
                        // rectangles from the last tutorial frame.
                        int action_tosend=getActionFromTouch(x,y);
                        // 0 and -1 send nothing.
                        if(action_tosend>0) {
                            Log.d("TextureViewThread", "mLocalBroadcastReceiver sending action=" + action_tosend);
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_TEXTUREVIEW); //Match the ACTION defined in the filter and by the broadcast.sendIntent in main thread
                            messageIntent.putExtra(ACTION_TEXTUREVIEW_ACTION, action_tosend);

                            // Delivered to receivers registered with LocalBroadcastManager on the
                            // activity's context.
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(messageIntent);
                        }
                    }
                    // Reset for the next gesture.
                    touchIsDown = false;
                    touchHasMoved = false;
                    break;
                // Counts fingers added on top of the first one.
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Reset to 0 on the next first-finger down.
                    touchExtraPointersCount++;
                    Log.d("TextureViewThread", "ACTION_POINTER_DOWN nfingers="+touchExtraPointersCount);
                    break;
                // The toggle fires when the count returns to 0, that is, when the last extra
                // finger lifts.
                case MotionEvent.ACTION_POINTER_UP:
                    touchExtraPointersCount--;
                    // Only a return to zero triggers it, not each lift.
                    if(touchExtraPointersCount==0){
                        onTouch2Fingers();
                    }
                    Log.d("TextureViewThread", "ACTION_POINTER_UP nfingers="+touchExtraPointersCount);
                    break;
                default:
                    break;
            }

        // Consuming every event keeps the view receiving the moves and lifts of the gesture.
        return true;
    }

/**
 * Asks the receiver to show the text as a toast by sending the toast code with the string extra;
 * it is called from draw_infoWindow_tutorial on the render thread.
 */
private void sendToast(String mString) {
    Intent messageIntent = new Intent();
    messageIntent.setAction(ACTION_TEXTUREVIEW); //Match the ACTION defined in the filter and by the broadcast.sendIntent in main thread
    // The toast code tells the receiver to read the string extra.
    messageIntent.putExtra(ACTION_TEXTUREVIEW_ACTION,ACTION_TOAST);
    messageIntent.putExtra(ACTION_TEXTUREVIEW_STRING,mString);

    // Sent through the activity's LocalBroadcastManager, like the touch actions.
    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(messageIntent);
}

}
