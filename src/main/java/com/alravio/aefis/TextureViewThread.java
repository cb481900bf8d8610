package com.alravio.aefis;

import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.view.TextureView;
import android.view.View;

/**
 * A TextureView that also acts as its own SurfaceTextureListener, OnTouchListener and Runnable, so
 * a single object serves as the surface listener, the touch handler and the thread body.
 */
class TextureViewThread extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener, Runnable
{

	/**
	 * Action codes are grouped by hundreds per area: 1xx AHRS, 2xx HSI, 6xx calibration, 7xx long
	 * tap, 8xx tutorial and 9xx toast. A new code should take an unused value inside its group. A
	 * duplicate would make two actions indistinguishable to any code that compares them.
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
	 * These three strings equal their own constant names. Any code that matches on them must use
	 * the constants or the identical literal.
	 */
	public static final String ACTION_TEXTUREVIEW = "ACTION_TEXTUREVIEW";
	public static final String ACTION_TEXTUREVIEW_ACTION = "ACTION_TEXTUREVIEW_ACTION";
	public static final String ACTION_TEXTUREVIEW_STRING = "ACTION_TEXTUREVIEW_STRING";
	
	/**
	 * Window codes are spaced by ten. SHOW_INFOWINDOW_CALIBAHRS_AUTO takes the slot right after
	 * SHOW_INFOWINDOW_CALIBAHRS, so related sub-states can sit beside their parent without
	 * renumbering the others.
	 */
	private static final int SHOW_INFOWINDOW_NONE = 0;
	private static final int SHOW_INFOWINDOW_APPSTATUS = 10;
	private static final int SHOW_INFOWINDOW_TUTORIAL = 20;
	private static final int SHOW_INFOWINDOW_CALIBAHRS = 30;
	 private static final int SHOW_INFOWINDOW_CALIBAHRS_AUTO = 31;
	private static final int SHOW_INFOWINDOW_CALIBSENSORS = 40;
	private static final int SHOW_INFOWINDOW_CALIBCOMPASS = 50;
	private static final int SHOW_INFOWINDOW_SENSORSMISSING = 70;
	
	
	private static final int ALT_SPEED_NUMBOXES = 12;
     
     /**
      * Colors are packed ARGB ints. Every base color here has alpha 0xFF and is fully opaque.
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
      * Every COLOR_ array below holds exactly four entries. Any index used with them must stay in
      * 0..3. Adding a fifth entry to one array means adding it to all of them, or a shared index
      * would go out of range on the shorter ones.
      */
     private static final int[] COLOR_GENERAL_SOURCE_LABELS = {CG_D, CG_D, CG_8, CG_8};
     private static final int[] COLOR_GENERAL_SOURCE_GPS = {CWHI, CWHI, CMAG, CMAG};
     private static final int[] COLOR_GENERAL_SOURCE_MAG = {CG_C, CG_C, CYEL, CYEL};
     private static final int[] COLOR_GENERAL_SOURCE_P = {CG_C, CG_C, CYEL, CYEL};
     private static final int[] COLOR_BACKGROUND = {CBLA, CBLA, CBLA, CBLA};
     private static final int[] COLOR_BUTTON_BACK = {CG_C, CG_C, CG_C, CG_C};
     private static final int[] COLOR_BUTTON_FRONT = {CLBL, CLBL, CLBL, CLBL};
     /**
      * Entries 0 and 1 of COLOR_SKY and COLOR_EARTH are swapped against each other: entry 0 gives
      * a black sky over grey earth, and entry 1 gives a grey sky over black earth. Keep the pairs
      * in step when editing either array.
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
     private boolean local_pref_show_tc = true;    
     private boolean local_pref_show_levelahrs = false;   
     private int local_pref_display_vspeed_scale = 0;
     private boolean localHasGPS = false;
     private float localSpeedIAS = 0.f;
     private float localSpeedGPS = 0.f;
     /**
      * Text fields start as empty strings rather than null, so they hold a String even before
      * their first update.
      */
     private String localSpeedUnits = "";
     private float localAirSpeed_vstall = 0.f;
     private float localAirSpeed_vne = 0.f;
     private float localAltitudeBaro = 0.f;
     private float localAltitudeGPS = 0.f;
     private String localAltitudeUnits = "";
     private float localQNH = 0.f;
     private float localPitch = 0.f;
     private float localRoll = 0.f;
     private float localTurnCoordinator = 0.f;
     private float localSlipBall = 0.f;
     private float localHeadingMagnet = 0.f;
     private float localHeadingGPS = 0.0f;
     private float localVSpeed = 0.f;
     private int localGyroSource = 0;
     private int localAccelSource = 0;
     private int localGPSSource = 0;
     private int localKalmanSource = 0;
     private int localCompassSource = 0;
     private int localTurnSlipSource = 0;
     
     /**
      * Calibration status and count pairs all start at 0 for gyro, accelerometer, AHRS and compass
      * alike.
      */
     private int localGyroCalibrationStatus = 0;
     private int localGyroCalibrationCount = 0;
     private int localAccelCalibrationStatus = 0;
     private int localAccelCalibrationCount = 0;
        private int localAccelCalibrationAHRSStatus = 0;
        private int localAccelCalibrationAHRSCount = 0;
          /**
           * The three AHRS calibration values are kept as separate floats rather than an array,
           * indexed 0 to 2 by name.
           */
          private float localCalibratingAHRSRPY0 = 0;
          private float localCalibratingAHRSRPY1 = 0;
          private float localCalibratingAHRSRPY2 = 0;
     private int localCompassCalibrationStatus = 0;
     private int localCompassCalibrationCount = 0;
     private int localCompassCalibrationPercentRemainingTime = 0;
      
     /**
      * local_G and local_Gmax both start at 0.
      */
     private float local_G = 0;
     private float local_Gmax = 0;

     private boolean localHasFP = false;
     private boolean localHasDestination = false;
     private double local_heading_compass = 0.0;
     private double local_heading_gps = 0.0;
     private int localGPSNSat = 0;
     private double localCourseBearing0 = 0.0;
     private double localCourseBearing = 0.0;
     private double localCourseDistance = 0.0;
     private int localBatteryLevel = 0;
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
      * All four layout areas start disabled. Their size and margin fields below stay at 0 until
      * they are assigned.
      */
     private boolean v1_enable = false;
     private boolean v2_enable = false;
     private boolean vah_enable = false;
     private boolean vhsi_enable = false;
     
     private float horizon_pitch2pix = 0;
     private float compassStrip_y0 =0;
     private float compassStrip_y1 =0;
     private int compassStrip_TextHeight =0;
     /**
      * Allocated up front and not final, so unlike external_rText these references can be replaced
      * as well as refilled.
      */
     private Rect compassStrip_rDrawHeading = new Rect();
     private Rect compassStrip_rDrawHeadingDownRight = new Rect();
     /**
      * The final field fixes the Rect object, not its coordinates. It can be refilled in place
      * rather than allocated again.
      */
     private final Rect external_rText = new Rect();
     private int alt_speed_boxy0 = 0;
     private int alt_speed_boxy1 = 0;
     private float alt_speed_barSize = 0;
     
     private float alt_speed_boxSize = 0;
     private float alt_speed_vBoxSize = 0.f;
     /**
      * Blank final: Java requires every constructor to assign it exactly once. It is read as a
      * per-box unit count and cannot change afterwards.
      */
     private final float SPEED_UNITSPERBOX;

     private boolean speed_captionsRight;
     
     private final Rect speed_rDrawSpeed;
      private final Rect speed_rDrawSpeedDown;
     private final Rect speed_rDrawSpeedDownRight;
      
     /**
      * Blank final like SPEED_UNITSPERBOX. It is an int here, while the speed counterpart is a
      * float, so it holds only whole units per box.
      */
     private final int ALT_UNITSPERBOX;
     private final Rect alt_rDrawAlt;
     private final Rect alt_rDrawAltTop;
     private final Rect alt_rDrawAltBottom;
     private final Rect alt_rDrawAltDown;
     private final Rect alt_rDrawAltLeftDown;
     /**
      * Has no initializer, so it starts at 0, which equals SHOW_INFOWINDOW_NONE. Renumbering
      * SHOW_INFOWINDOW_NONE away from 0 would make a new instance start out showing a window.
      */
     private int infowindow_showwhat;
     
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
     private int hsi_r;
     private float vah_ymargin0;
     private float vah_ymargin1;
     private float vah_xmargin0; 
     private float vah_xmargin1;
     private float vhsi_ymargin0;
     private float vhsi_ymargin1;
     private float vhsi_xmargin0; 
     private float vhsi_xmargin1;

     private float alt_xvSpeed;
    /**
     * Blank finals from here on must also be assigned once in every constructor. Once set, they
     * cannot be swapped out later.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver;
    private Thread mThread;
    
     /**
      * Both flags default to false until they are set.
      */
     private boolean isRunning;
     private boolean isInitialized;  
     private TextPaint textPaint;
     private Paint paint;
     
     private Bitmap center_bitmapTrapezoid;
     private Bitmap center_bitmapAirplane;
     private Bitmap center_bitmapRollDialTriangle;
     private Bitmap center_bitmapFixedTriangle;

     private RectF slipBall_tubeOval;
     private float slipBall_tubef0;
     private float slipBall_tubedf;
     private float slipBall_circleR;
     private float slipBall_circlecx;
     private float slipBall_circlecy;
     private float slipBall_tubeline1x0;
     private float slipBall_tubeline1x1;
     private float slipBall_tubeline1y0;
     private float slipBall_tubeline1y1;
     private float slipBall_tubeline2x0;
     private float slipBall_tubeline2x1;
     private float slipBall_tubeline2y0;
     private float slipBall_tubeline2y1;
     private float slipBall_ballR;       
     
     private Bitmap alt_speed_bitmapArrowLeft;
     private Bitmap alt_speed_bitmapArrowRight;  
      
     private float v_strokewidth;
     private float v_space;
     private int local_screenwidth;
     private int local_screenheight;
     private int text_textheight;
     private int text_sep;
     private int local_screenmin;

     
     //HSI vars
     private float hsi_bitmapHeadingFixedTrianglex;
     private float hsi_bitmapHeadingFixedTriangley;
     private Bitmap hsi_bitmapHeadingFixedTriangle;
     private int hsi_headingSourcey;
     private int hsi_headingValuey;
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
     private Bitmap bitmapCalibrateAHRSrm;
     private Bitmap bitmapCalibrateAHRSyp;
     private Bitmap bitmapCalibrateAHRSym;
     private Bitmap bitmapCalibrateAHRSpp;
     private Bitmap bitmapCalibrateAHRSpm;
     private float g_x;
     private float g_y0;
     private float g_y1;
     private float qnh_x;
     private float qnh_y0;
     private float qnh_y1;
     
     //Turn Coordinator stuff
     private Bitmap turnCoordinator_bitmapAirplane;
     private float turnCoordinator_ry;
     private float turnCoordinator_rx;
     private float turnCoordinator_cy;
     private float turnCoordinator_labely0;
     private float turnCoordinator_labelheight;

     private int text_battery_x1;
     private int text_battery_y1;
     private int text_oat_x0;
     private int text_oat_y1;
     private int text_gps_x0;
     private int text_gps_y0;
     private int text_tas_x0;
     private int text_tas_y1;
     private float vhsi_cx;
     private float vhsi_cy;
     private float vhsi_scale;
     private float vah_scale;
     private float v1_scale;
     private float v2_scale;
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
    private final Runnable readData;
    private final Runnable runOnLongTouchHandler;
    private final ActivityRoot mActivity;
    /**
     * Touch tracking starts with no pointer down, no movement, no extra pointers and zero counts.
     */
    private int touchDownTimes = 0;
    private int touchDownX = 0;
    private int touchDownY = 0;
    private boolean touchHasMoved = false;
    private long touchDownTime = 0;
    private boolean touchIsDown = false;
    private int touchExtraPointersCount = 0;
    private final Handler touchHandler;

     private int mIter = 0;

     private final MyApp mApp;
     private int local_appMessageValid = 0;
     private String local_appMessage = "";
     private int local_isXplaneStatus = 0;
     private int local_isXplaneSource = 0;
     private int local_pref_tutorial_state = 0;
     /**
      * The only tutorial or preference default that is not 0. Resetting it to 0 would change the
      * starting opacity value.
      */
     private int local_pref_tutorial_windowopacity = 7;


     private int local_pref_units_speed = 0;
     private int local_pref_units_altitude = 0;
     private int local_pref_units_vspeed = 0;
     private int local_pref_units_pressure = 0;
     private int local_pref_units_distance = 0;
     private int local_pref_units_coords = 0;
     private int local_pref_sources_speed = 0;
     private int local_pref_sources_alt = 0;
     private int local_pref_sources_heading_strip = 0;
     private int local_pref_sources_heading_hsi = 0;
     /**
      * Starts at 1 rather than 0, unlike the other unit and source preferences.
      */
     private int local_pref_display_layout = 1;

     /**
      * All button rectangles are blank finals. Each object is fixed once the constructor runs, but
      * its coordinates can still be set in place.
      */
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

     /**
      * The two info rectangles follow the same rule: the object is fixed and its bounds are
      * mutable.
      */
     private final Rect rect_info_small;
     private final Rect rect_info_large;

     private final Rect button_tutorial_ok;
     private final Rect button_tutorial_cancel;


}
