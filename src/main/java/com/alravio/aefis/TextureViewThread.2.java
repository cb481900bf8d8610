package com.alravio.aefis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This is a TextureView that is its own surface and touch listener. readData copies the shared
 * globals from Options, SensorMaster, Waypoints and MyTutorial into these local fields, and
 * drawing works from that copy.
 */
class TextureViewThread extends TextureView implements
        TextureView.SurfaceTextureListener,
        Runnable,
        View.OnTouchListener 
{
    //------------------------------------------

    private boolean       touchHasMoved = false;
    /**
     * This and touchHasMoved are read by runOnLongTouchHandler to decide whether a press became a
     * long touch.
     */
    private boolean       touchIsDown = false;
    private int           touchExtraPointersCount = 0;
    //------------------------------------------
    private int             mIter = 0;

    // Data read from globals
    private int             local_appMessageValid = 0;
    private String          local_appMessage = "";
    private int             local_isXplaneStatus = 0;
    private int             local_isXplaneSource = 0;
    private int             local_pref_tutorial_state = 0;
    private int             local_pref_tutorial_windowopacity = 7;
    private int             local_pref_units_speed = 0;
    private int             local_pref_units_altitude = 0;
    private int             local_pref_units_vspeed = 0;
    private int             local_pref_units_pressure = 0;
    private int             local_pref_units_distance = 0;
    private int             local_pref_units_coords = 0;
    private int             local_pref_sources_speed = 0;
    private int             local_pref_sources_alt = 0;
    private int             local_pref_sources_heading_strip = 0;
    private int             local_pref_sources_heading_hsi = 0;
    /**
     * The initial theme and layout only matter for the first comparison in readData. Whichever way
     * it goes, isInitialized is false after construction.
     */
    private int             local_pref_display_layout = 1;
    private int             local_display_theme = 0;
    private boolean         local_pref_show_tc = true;
    private boolean         local_pref_show_levelahrs = false;
    private int             local_pref_display_vspeed_scale = 0;

    private boolean         localHasGPS = false;
    private float           localSpeedIAS = 0.0f;
    private float           localSpeedGPS = 0.0f;
    private String          localSpeedUnits = "";
    private float           localAirSpeed_vstall = 0.f;
    private float           localAirSpeed_vne = 0.f;
    private float           localAltitudeBaro = 0.0f;
    private float           localAltitudeGPS = 0.0f;
    private String          localAltitudeUnits = "";
    private float           localQNH = 0.0f;
    private float           localPitch = 0.0f;
    private float           localRoll = 0.0f;
    private float           localTurnCoordinator = 0.0f;
    private float           localSlipBall = 0.0f;
    private float           localHeadingMagnet = 0.0f;
    private float           localHeadingGPS = 0.0f;
    private float           localVSpeed = 0.0f;

    // status
    private int             localGyroSource = 0;
    private int             localAccelSource = 0;
    private int             localGPSSource = 0;
    private int             localKalmanSource = 0;
    private int             localCompassSource = 0;
    private int             localTurnSlipSource = 0;

    // level ahrs calib
    private int             localGyroCalibrationStatus = 0;
    private int             localGyroCalibrationCount = 0;
    private int             localAccelCalibrationStatus = 0;
    private int             localAccelCalibrationCount = 0;
    private int	            localAccelCalibrationAHRSStatus = 0;
    private int		        localAccelCalibrationAHRSCount = 0;
    private float           localCalibratingAHRSRPY0 = 0.f;
    private float           localCalibratingAHRSRPY1 = 0.f;
    private float           localCalibratingAHRSRPY2 = 0.f;

    // compass calib
    private int             localCompassCalibrationStatus = 0;
    private int             localCompassCalibrationCount = 0;
    private int             localCompassCalibrationPercentRemainingTime = 0;

    // log calib
    private float           local_G = 0.0f;
    private float           local_Gmax = 0.0f;

    // waypoint
    private boolean         localHasFP = false;
    private boolean         localHasDestination = false;
    private double          local_heading_compass = 0.0f;
    private double          local_heading_gps = 0.0f;
    private int             localGPSNSat = 0;
    private double          localCourseBearing0 = 0.0f;
    private double          localCourseBearing = 0.0f;
    private double          localCourseDistance = 0.0f;
    private int             localBatteryLevel = 0;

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

    private String          localTimeStr = "";


    // Speed strip
    private final float SPEED_UNITSPERBOX = 5.f;
    private final Rect speed_rDrawSpeed = new Rect();
    private final Rect speed_rDrawSpeedDown = new Rect();
    private final Rect speed_rDrawSpeedDownRight = new Rect();

    // Alt strip
    private final int ALT_UNITSPERBOX = 50;
    private final Rect alt_rDrawAlt = new Rect();
    private final Rect alt_rDrawAltTop = new Rect();
    private final Rect alt_rDrawAltBottom = new Rect();
    private final Rect alt_rDrawAltDown = new Rect();
    private final Rect alt_rDrawAltLeftDown = new Rect();

    /**
     * This is chosen by readData on every pass. It takes the values 0, 10, 20, 30, 31, 40, 50 or
     * 70, following the priority there.
     */
    private int         infowindow_showwhat = 0;

    // AHRS landscape mode (3)
    private final Rect	button_ahrs_CompassStripSource = new Rect();
    private final Rect	button_ahrs_TurnCoordinator = new Rect();

    private final Rect	button_ahrs_SpeedUnits = new Rect();
    private final Rect	button_ahrs_SpeedSource = new Rect();

    private final Rect	button_ahrs_AltUnits = new Rect();
    private final Rect	button_ahrs_AltSource = new Rect();
    private final Rect	button_ahrs_AltVerSpeed = new Rect();
    private final Rect	button_ahrs_AltQNHPlus = new Rect();
    private final Rect	button_ahrs_AltQNHMinus = new Rect();

    // HSI RightBox
    private final Rect	button_hsi_HeadingSource = new Rect();
    private final Rect	button_hsi_Des = new Rect();
    private final Rect	button_hsi_time = new Rect();

    // Glass hot areas
    // landscape table
    private final Rect  button_calib_Auto = new Rect();
    private final Rect  button_calib_Close = new Rect();

    private final Rect  button_calib_RPYRollRight = new Rect();
    private final Rect  button_calib_RPYRollLeft= new Rect();


    //--------------------------------------------------------
    public TextureViewThread(ActivityRoot aActivity) {
        super(aActivity) ;

        button_calib_RPYPitchUp = new Rect();
        button_calib_RPYPitchDown = new Rect();
        button_calib_RPYYawRight = new Rect();
        button_calib_RPYYawLeft = new Rect();

        rect_info_small = new Rect();
        rect_info_large = new Rect();

        button_tutorial_ok = new Rect();
        button_tutorial_cancel = new Rect();

        mLocalBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The constant comes first in equals, so an intent with a null action is ignored
                // instead of throwing.
                if ("LBR_MESSAGE".equals(intent.getAction())) {
                    local_appMessage = intent.getStringExtra("LBR_VALUE_STRING");
                    // A missing int extra reads as 0, which leaves the message window off in
                    // readData.
                    local_appMessageValid = intent.getIntExtra("LBR_VALUE_INT",0);
                    Log.d("","TextureViewThread.BroadcastReceiver LBR_MESSAGE " + local_appMessageValid);
                }
            }
        };

        //--------------------------------------------------------
        readData = new Runnable() {
            @Override
            public void run() {

                // update states
                if ((local_display_theme != Options.pref_display_theme) ||
                        (local_pref_display_layout != Options.pref_display_layout)) {
                    // we changed scheme, or layout - re init views
                    Log.d("TextureViewThread","TextureViewThread.readdata - theme or screen layout changes - re initializing views ");
                    local_display_theme = Options.pref_display_theme;
                    local_pref_display_layout = Options.pref_display_layout;
                    isInitialized = false;
                }

                local_isXplaneStatus = SensorMaster.mDeviceXplaneStatus;
                local_isXplaneSource = SensorMaster.mDeviceXplaneSource;

                local_pref_tutorial_state = MyTutorial.mState;
                // Only the magnitude of the tutorial opacity is kept; a negative value is made
                // positive.
                local_pref_tutorial_windowopacity = Math.abs(MyTutorial.mWindowOpacity);

                local_pref_units_speed = Options.pref_units_hspeed;
                local_pref_units_altitude = Options.pref_units_altitude;
                local_pref_units_vspeed = Options.pref_units_vspeed;
                local_pref_units_pressure = Options.pref_units_pressure;
                local_pref_units_distance = Options.pref_units_distance;
                local_pref_units_coords = Options.pref_units_coords;

                local_pref_sources_speed = Options.pref_sources_speed;
                local_pref_sources_alt = Options.pref_sources_alt;
                local_pref_sources_heading_strip = Options.pref_sources_heading_strip;
                local_pref_sources_heading_hsi = Options.pref_sources_heading_hsi;
                // With an airspeed source of 0, the speed source is forced to 1 whatever the
                // preference says. The altitude source below is treated the same way when
                // mSPSource is 0.
                if (SensorMaster.mAirSpeedSource == 0)
                    local_pref_sources_speed = 1;
                if (SensorMaster.mSPSource == 0)
                    local_pref_sources_alt = 1;

                // other display options
                local_pref_show_tc = (Options.pref_display_tc > 0);
                local_pref_display_vspeed_scale = Options.pref_display_vspeed_step;
                local_pref_show_levelahrs = Options.cur_show_levelahrs;

                // common
                float airspeed = SensorMaster.mAirSpeed;
                // Airspeed is cut off while still in SI units, before conversion, so a raw 7.9 is
                // shown as 0 in every unit.
                if (airspeed < 8.f) // cutoff below 8
                    airspeed = 0.f;
                // The converted speed is rounded to 2 decimals.
                localSpeedIAS = MyMath.myRound(Options.HSpeed_SI2Unit(airspeed,local_pref_units_speed),2);
                float GPSgroundSpeed = SensorMaster.mGPSGroundSpeedPredicted; // in m/sec
                // A negative predicted ground speed means none is available, and it is shown as 0.
                if (GPSgroundSpeed < 0.f) // No Speed indicated by sensor master
                    GPSgroundSpeed = 0.f;
                localSpeedGPS = MyMath.myRound(Options.HSpeed_SI2Unit(GPSgroundSpeed,local_pref_units_speed),2);
                localSpeedUnits = Options.HSpeed_UnitString(local_pref_units_speed);
                localAirSpeed_vstall = Options.HSpeed_SI2Unit(Options.pref_specs_vstall,local_pref_units_speed);
                localAirSpeed_vne = Options.HSpeed_SI2Unit(Options.pref_specs_vne,local_pref_units_speed);

                localQNH = Options.Pressure_SI2Unit(Options.pref_altimeter_qnh, local_pref_units_pressure);
                localAltitudeBaro = Options.Alt_SI2Unit(SensorMaster.mSPAltitude, local_pref_units_altitude);
                localAltitudeGPS = Options.Alt_SI2Unit(SensorMaster.mGPSAltitude, local_pref_units_altitude);
                localAltitudeUnits = Options.Alt_UnitString(local_pref_units_altitude);
                localVSpeed = Options.VSpeed_SI2Unit(SensorMaster.get_VerticalSpeed(), local_pref_units_vspeed);

                localPitch = SensorMaster.mRPYPitchRad;
                localRoll = SensorMaster.mRPYRollRad;
                localTurnCoordinator = SensorMaster.mTurnSlipTurn;
                localSlipBall = SensorMaster.mTurnSlipSlip;
                localHeadingMagnet = SensorMaster.mCompassHeading;
                localHeadingGPS = SensorMaster.mGPSBearingPredicted;

                // We get status for horizon direct from sensorMaster
                localGyroSource = SensorMaster.mGyroSource;
                localAccelSource = SensorMaster.mAccelSource;
                int localMagSource = SensorMaster.mMagnetSource;
                localGPSSource = SensorMaster.mGPSSource;
                int localAirspeedSource = SensorMaster.mAirSpeedSource;
                localKalmanSource = SensorMaster.mRPYSource;
                localCompassSource = SensorMaster.mCompassSource;
                localTurnSlipSource = SensorMaster.mTurnSlipSource;

                // level ahrs
                // gyro
                localGyroCalibrationStatus = SensorMaster.mGyroCalibrationStatus;
                localGyroCalibrationCount = SensorMaster.mGyroCalibrationCount;
                // The raw gyro count is turned into a percent of 500 samples, truncated, so 250
                // gives 50 and 499 gives 99.
                localGyroCalibrationCount = (localGyroCalibrationCount * 100) / 500;
                // accel
                localAccelCalibrationStatus = SensorMaster.mAccelCalibrationStatus;
                localAccelCalibrationCount = SensorMaster.mAccelCalibrationCount;
                // Same scaling as the gyro, on 500 samples.
                localAccelCalibrationCount = (localAccelCalibrationCount * 100) / 500;
                // ahrs accel
                localAccelCalibrationAHRSStatus = SensorMaster.mAccelCalibrationAHRSStatus;
                localAccelCalibrationAHRSCount = SensorMaster.mAccelCalibrationAHRSCount;
                // The AHRS accel count is a percent of 300 samples, so 150 gives 50.
                localAccelCalibrationAHRSCount = (localAccelCalibrationAHRSCount * 100) / 300;
                localCalibratingAHRSRPY0 = Options.pref_calib_offset_rpy0;
                localCalibratingAHRSRPY1 = Options.pref_calib_offset_rpy1;
                localCalibratingAHRSRPY2 = Options.pref_calib_offset_rpy2;

                // compass calib
                localCompassCalibrationStatus = SensorMaster.mCompassCalibrationStatus;
                localCompassCalibrationCount = SensorMaster.mCompassCalibrationPercent;
                localCompassCalibrationPercentRemainingTime = SensorMaster.mCompassCalibrationPercentRemainingTime;

                // log info
                local_G = SensorMaster.mG; // our current G load
                local_Gmax = SensorMaster.mGmax; // and the max one observed

                // waipoints infos
                localHasGPS = ((SensorMaster.mGPSSource != 0) && (SensorMaster.mGPSHasFix > 0));
                // A flight plan exists as soon as Waypoints.points holds at least one point. A
                // destination additionally needs get_des() to be non-null.
                localHasFP = (Waypoints.points.size() > 0);
                localHasDestination = (localHasFP && (Waypoints.get_des() != null));
                local_heading_compass = SensorMaster.get_Heading();
                local_heading_gps = SensorMaster.mGPSBearingPredicted;
                localGPSNSat = SensorMaster.mGPSNSat;
                double localGPSLastLat = Waypoints.lastLat;
                double localGPSLastLon = Waypoints.lastLon;
                double localGPSLastAlt = SensorMaster.mGPSAltitude;
                double localGPSLastSPeedMpers = SensorMaster.mGPSGroundSpeedPredicted;
                double localNextLat = Waypoints.desLat;
                double localNextLon = Waypoints.desLon;

                if (localHasFP) {
                    if (localHasDestination) {
                        // Only the part of the destination name before the first " - " is shown,
                        // so "A - B" shows "A". A name without the separator is shown whole.
                        String[] wpname = Waypoints.desName.split(" - ");
                        localDesStr = wpname[0];
                    }
                    else
                        localDesStr = "(tap to set)";
                } else
                    localDesStr = "(no FP)";

                // Without a destination, bearing and distance are reset to 0, so their strings
                // read "0.0°" and "0.0" in the current unit.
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

                localGPSLatStr = Options.Coord_String((float) localGPSLastLat, local_pref_units_coords, false);
                localGPSLonStr = Options.Coord_String((float) localGPSLastLon, local_pref_units_coords, false);
                // The speed is cast to int before conversion and again after. So 5.9 m/s is
                // converted as 5 m/s, and the shown value is truncated, not rounded. Locale.US
                // keeps the format independent of the device language.
                localGPSSpeedStr = String.format(Locale.US, "%d %s",
                        (int) Options.HSpeed_SI2Unit((int) localGPSLastSPeedMpers, local_pref_units_speed),
                        Options.HSpeed_UnitString(local_pref_units_speed));
                localGPSAltitudeStr = String.format(Locale.US, "%d %s",
                        (int) Options.Alt_SI2Unit((float) localGPSLastAlt, local_pref_units_altitude),
                        Options.Alt_UnitString(local_pref_units_altitude));

                localDesLatStr = Options.Coord_String((float) localNextLat, local_pref_units_coords, false);
                localDesLonStr = Options.Coord_String((float) localNextLon, local_pref_units_coords, false);

                localCourseBearingStr = String.format(Locale.US, "%.1f°", (float) localCourseBearing);
                localCourseDistanceStr = String.format(Locale.US, "%.1f %s",
                        Options.Distance_SI2Unit((float) localCourseDistance, local_pref_units_distance),
                        Options.Distance_UnitString(local_pref_units_distance));

                // The battery is only read when mIter % 500 equals 10. During the constructor's
                // own call mIter is 0, so this branch and its use of mApp are skipped, and
                // localBatteryLevel stays 0 until a later pass.
                if ((mIter % 500) == 10) { // battery level is refreshed only now and then
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // Passing a null receiver does not register anything; it only returns the last
                    // sticky ACTION_BATTERY_CHANGED intent, or null.
                    Intent batteryStatus = mApp.registerReceiver(null, ifilter);
                    int level = -1;
                    int scale = -1;
                    if (null != batteryStatus) {
                        level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    }
                    // A missing level or scale shows 50 percent. Otherwise the level is scaled to
                    // percent, e.g. level 45 with scale 50 gives 90.
                    if ((level == -1) || (scale == -1))
                        localBatteryLevel = 50;
                    else
                        localBatteryLevel = (int) (((float) level * 100.f) / (float) scale);
                }

                // The clock string is rebuilt on every pass.
                Date rightNow = Calendar.getInstance().getTime();
                localTimeStr = Options.Time_getString(rightNow, -1);

                if (localHasFP && localHasDestination) {
                    int ETE = Waypoints.get_desETE();
                    // An ETE of zero, a negative one, or one of a day (86400 s) or more shows "-"
                    // for both ETE and ETA.
                    if ((ETE <= 0) || (ETE >= 86400)) {
                        localETEStr = "-";
                        localETAStr = "-";
                    } else {
                        // The ETE is split into hours, minutes and seconds, and leading zero parts
                        // are dropped. For example 3725 s gives "1h 2' 5''", 125 s gives "2' 5''"
                        // and 59 s gives "59 sec".
                        int h = (int) (ETE / 3600);
                        ETE -= h * 3600;
                        int m = (int) (ETE / 60);
                        ETE -= m * 60;
                        int s = ETE;
                        if (h > 0)
                            localETEStr = String.format(Locale.US, "%dh %d' %d''", h, m, s);
                        else if (m > 0)
                            localETEStr = String.format(Locale.US, "%d' %d''", m, s);
                        else
                            localETEStr = String.format(Locale.US, "%d sec", s);

                        // rightNow is reused here for the ETA, after the current time string has
                        // already been built from it.
                        rightNow = Waypoints.get_desETA();
                        localETAStr = Options.Time_getString(rightNow, -1);
                    }
                } else {
                    localETEStr = "-";
                    localETAStr = "-";
                }

                // The order of these tests sets the priority of the info window: an app message
                // (10) beats the tutorial (20), which beats the level AHRS view (30, or 31 while
                // its accel calibration status is non-zero). Only then are the calibration and
                // source states checked.
                if (local_appMessageValid > 0)
                    infowindow_showwhat = 10;
                else if (local_pref_tutorial_state != 0)
                    infowindow_showwhat = 20;
                else if (local_pref_show_levelahrs) {
                    infowindow_showwhat = 30;
                    if (localAccelCalibrationAHRSStatus != 0)
                        infowindow_showwhat = 31;
                }
                else if ((localGyroCalibrationStatus == 0) && (localAccelCalibrationStatus == 0)) {
                    // With neither gyro nor accel calibrating, a compass calibration status other
                    // than 1 gives 50. With status 1, a zero gyro, accel or GPS source gives 70,
                    // otherwise 0. Any non-zero gyro or accel calibration status falls through to
                    // 40.
                    if (localCompassCalibrationStatus != 1)
                        infowindow_showwhat = 50;
                    else
                    {
                        if ((localGyroSource == 0) || (localAccelSource == 0)
                                || (localGPSSource == 0))
                            infowindow_showwhat = 70;
                        else
                            infowindow_showwhat = 0;
                    }
                }
                else
                    infowindow_showwhat = 40;

            }
        };

        // A long touch counts only if the finger has not moved, is still down, and no extra
        // pointers are present. touchIsDown is cleared before the pointer check, so a second run
        // for the same press does nothing. Action 701 is broadcast locally.
        runOnLongTouchHandler = new Runnable() {
            @Override
            public void run() {
                Log.d("TextureViewThread","runOnLongTouchHandler");
                if (touchHasMoved)
                    return;
                if (touchIsDown == false)
                    return;
                touchIsDown = false;
                if (touchExtraPointersCount != 0) // more than one finger
                    return;
                // if we are here, we have a long click, no move, one finger
                Intent intent = new Intent();
                intent.setAction("ACTION_TEXTUREVIEW");
                intent.putExtra("ACTION_TEXTUREVIEW_ACTION", 701);
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

            }
        };

        mActivity = aActivity;
        mApp = (MyApp) aActivity.getApplication();

        isInitialized = false;
        isRunning = false;

        // We do only a manual reading
        readData.run();

        Log.d("TextureViewThread","TextureViewThread.TextureViewThread(SurfaceViewHSI aView) ");
        // The handler is bound to the main looper, so anything posted to it, such as the
        // long-touch runnable, runs on the UI thread.
        touchHandler = new Handler(Looper.getMainLooper());
        this.setSurfaceTextureListener(this); // so that we get called back
        setOnTouchListener(this); // so that we receive touch events
    }

}
