/*
 * Turns the phone's gyroscope, accelerometer, magnetometer, pressure sensor and GPS readings, and
 * the packets from an X-Plane simulator link, into bias-corrected, axis-aligned and filtered
 * flight values held in static fields. Callers run init first, because it stores the app, captures
 * the display rotation and seeds the timestamps and compass parameters. Then deviceAllStart
 * registers the listeners, and timerStart makes step run on the UI thread every 10 ms. Each
 * on...Changed handler records a source code and timestamp before it filters. While a stream's
 * source is XPLANE, internal samples for it are dropped until step marks it stale. step feeds gyro
 * and accel data through the J2Kalman tracker, derives turn and slip, expires stale streams, and
 * drives FlightHandler, Waypoints and GPS smoothing. Calibration runs through status flags that
 * the handlers act on, and step sets them back to OK when fast mode expires.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Nearly all state is static and the public fields are the published readings, so the class works
 * as one shared sensor hub. Handlers and step all reach it from the main thread: the sensor
 * listener, the X-Plane Handler and the timer tick all deliver there.
 */
class SensorMaster {
    /**
     * Values stored in every m...Source field. NONE means no sample yet or no sample within that
     * stream's MAXUPDATE window. INTERNAL is the phone's own sensors. AEFIS marks values computed
     * here with J2Kalman: roll/pitch/yaw, compass heading and turn/slip. XPLANE marks values taken
     * from simulator packets.
     */
    public static final int SENSOR_SOURCE_NONE = 0;
    public static final int SENSOR_SOURCE_INTERNAL = 1;
    public static final int SENSOR_SOURCE_AEFIS = 2;
    public static final int SENSOR_SOURCE_XPLANE = 21;

    /**
     * CALIBRATING makes the handlers average each new sample into the stored offsets. FASTMODE
     * means averaging has finished and the status waits for the fast-mode deadline. ERROR is set
     * when accelerometer calibration finds no axis aligned with gravity. step returns gyro, accel
     * and AHRS statuses to OK once fast mode expires.
     */
    public static final int CALIBRATION_STATUS_OK = 0;
    public static final int CALIBRATION_STATUS_CALIBRATING = 1;
    public static final int CALIBRATION_STATUS_FASTMODE = 2;
    public static final int CALIBRATION_STATUS_ERROR = -1;
    /**
     * Sample counts that end each averaging run. Gyro stops when the 1-based count reaches 500,
     * after 499 samples. Accel stops when it passes 500, after 500 samples. AHRS levelling stops
     * when it passes 300, after 300 samples.
     */
    public static final int CALIBRATION_GYRO_COUNTMAX = 500;
    public static final int CALIBRATION_ACCEL_COUNTMAX = 500;
    public static final int CALIBRATION_AHRS_COUNTMAX = 300;
    public static final float CALIBRATION_AHRS_RPYSTEP = 0.008726646F; // 0.5 degrees in radians
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * DISABLED means the device was stopped or never started. UNAVAILABLE is set at the start of
     * every start attempt and stays if the attempt fails. ENABLED means the listener or server is
     * running. Only ENABLED lets events through the internal listeners.
     */
    public static final int DEVICE_STATUS_DISABLED = -1;
    public static final int DEVICE_STATUS_ENABLED = 1;
    private static final int DEVICE_STATUS_UNAVAILABLE = -2;

    private static final boolean DEBUGSCREENSHOT = false;
    private static final float DEBUGSCREENSHOT_ALT = 1000.0F;
    private static final float DEBUGSCREENSHOT_HEADING = 257.0F;
    private static final float DEBUGSCREENSHOT_LAT = 37.51854F;
    private static final float DEBUGSCREENSHOT_LON = 25.024172F;
    private static final float DEBUGSCREENSHOT_P = -0.06981317F;
    private static final float DEBUGSCREENSHOT_R = 0.13962634F;
    private static final float DEBUGSCREENSHOT_SLIP = -0.1F;
    private static final float DEBUGSCREENSHOT_SPEED_H = 65.0F;
    private static final float DEBUGSCREENSHOT_SPEED_V = 2.0F;
    private static final float DEBUGSCREENSHOT_TURN = 0.015F;
    private static final float DEBUGSCREENSHOT_Y = 0.0F;

    /**
     * Standard gravity in m/s². Calibration and mG use it to convert between m/s² and G.
     */
    private static final float GRAVITY = 9.80665F;

    /**
     * Fast-mode lengths passed to fastmode_start. Every calibration sample pushes the deadline
     * 1000 ms ahead, so statuses return to OK about one second after the last sample.
     */
    public static final int DURATION_FASTMODE_RPYADJUST_MSEC = 2000;
    private static final int DURATION_FASTMODE_CALIBRATE_MSEC = 1000;
    private static final int DURATION_FASTMODE_START_MSEC = 1000;

    /**
     * Staleness limits. About once a second step compares now with each stream's last timestamp
     * and sets the source to NONE when the gap exceeds the limit. GPS gets 10 s, the others 5 s.
     */
    private static final int MAXUPDATE_GYRO_MSEC = 5000;
    private static final int MAXUPDATE_ACCEL_MSEC = 5000;
    private static final int MAXUPDATE_MAGNET_MSEC = 5000;
    public static final int MAXUPDATE_GPS_MSEC = 10000;
    private static final int MAXUPDATE_SP_MSEC = 5000;
    private static final int MAXUPDATE_AIRSPEED_MSEC = 5000;
    private static final int MAXUPDATE_RPY_MSEC = 5000;
    private static final int MAXUPDATE_COMPASS_MSEC = 5000;
    private static final int MAXUPDATE_TURNSLIP_MSEC = 5000;
    private static final int MAXUPDATE_XPLANE_MSEC = 5000;
    /**
     * With a 10 ms period, mIter multiples of 2, 50 and 100 in step mean about every 20 ms, half
     * second and second.
     */
    public static final int MAIN_DELAY_MSEC = 10; // step() period

    /**
     * Display rotation captured once in init. The sensor listener remaps axes with it, so turning
     * the device later does not change the mapping.
     */
    public static int mStartupDeviceRotation = 0;
    public static boolean mStartupIsLandscape;

    /**
     * Gyro pipeline buffers, written in place. Raw holds the remapped axes as received.
     * BiasCorrected subtracts the stored gyro offsets for internal data. mGyro additionally
     * applies the stored roll/pitch mounting offsets and is the value fed to the tracker and the
     * turn computation.
     */
    private static final float[] mGyro = {0, 0, 0};
    private static final float[] mGyroRaw = {0, 0, 0};
    private static final float[] mGyroBiasCorrected = {0, 0, 0};
    /**
     * Timestamps are SystemClock.elapsedRealtime() milliseconds of the last accepted sample. Each
     * Dt field holds the gap to the previous sample. init seeds most timestamps so the first Dt is
     * not measured from boot.
     */
    private static long mGyroTS_msec = 0;
    public static double mGyroDt_msec = 0;
    public static int mGyroSource = SENSOR_SOURCE_NONE;
    public static int mGyroCalibrationStatus = CALIBRATION_STATUS_OK;
    /**
     * 1-based index of the next calibration sample; it is the divisor of the running average.
     */
    public static int mGyroCalibrationCount = 1;

    /**
     * Accel buffers start at (0, 0, -GRAVITY), which is what a device at rest in the natural
     * orientation produces after remapping. mG therefore starts near 1.0: -(-9.80665)/9.80665 = 1.
     */
    private static final float[] mAccel = {0, 0, -GRAVITY};
    private static final float[] mAccelRaw = {0, 0, -GRAVITY};
    private static final float[] mAccelBiasCorrected = {0, 0, -GRAVITY};
    private static long mAccelTS_msec = 0;
    public static double mAccelDt_msec = 0;
    public static int mAccelSource = SENSOR_SOURCE_NONE;
    public static int mAccelCalibrationAHRSStatus = CALIBRATION_STATUS_OK;
    public static int mAccelCalibrationAHRSCount = 1;
    public static int mAccelCalibrationStatus = CALIBRATION_STATUS_OK;
    public static int mAccelCalibrationCount = 1;
    public static float mG = 0; // Z-acceleration in G (1.0=aligned with gravity)
    /**
     * Largest absolute mG seen. Nothing shown here resets it.
     */
    public static float mGmax = 0;

    private static final float[] mMagnet = {0, 0, 0};
    private static long mMagnetTS_msec = 0;
    public static double mMagnetDt_msec = 0;
    public static int mMagnetSource = SENSOR_SOURCE_NONE;

    /**
     * Latitude and longitude are seeded in init from the flight-plan home, so the tracker and
     * Waypoints get a position before the first fix.
     */
    private static float mGPSLatitude = 0;
    private static float mGPSLongitude = 0;
    public static float mGPSAltitude = 0;
    /**
     * Raw values hold the latest fix. The Predicted values are smoothed copies that predict_GPS
     * updates every step.
     */
    private static float mGPSGroundSpeedRaw = 0;
    private static float mGPSVerticalSpeedRaw = 0;
    private static long mGPSTS_msec = 0;
    public static double mGPSDt_msec = 0;
    private static double mGPSDt_msec_av = 0;
    public static int mGPSSource = SENSOR_SOURCE_NONE;
    public static int mGPSHasFix = 0;
    public static int mGPSNSat = 0;
    private static float mGPSBearingRaw = 0;
    public static float mGPSGroundSpeedPredicted = 0;
    private static float mGPSVerticalSpeedPredicted = 0;
    public static float mGPSBearingPredicted = 0;

    /**
     * mSPUncalibrated is the filtered sensor pressure in hPa. mSP adds the user's pressure offset,
     * and mSPAltitude is derived from mSP and the QNH setting.
     */
    public static float mSPUncalibrated = 0;
    public static float mSP = 0;
    private static long mSPTS_msec = 0;
    public static double mSPDt_msec = 0;
    public static int mSPSource = SENSOR_SOURCE_NONE;
    public static float mSPAltitude = 0;
    private static float mSPVerticalSpeed = 0;

    /**
     * Airspeed comes only from X-Plane packets in this class. While its source is NONE,
     * get_HorizontalSpeed falls back to GPS ground speed.
     */
    public static float mAirSpeed = 0;
    private static long mAirSpeedTS_msec = 0;
    public static double mAirSpeedDt_msec = 0;
    public static int mAirSpeedSource = SENSOR_SOURCE_NONE;

    /**
     * RPY angles are the tracker's output after IIR smoothing, in radians. The LastTimeUpdate
     * fields hold the step time of the previous predict and update, so each J2Kalman call gets its
     * own elapsed time.
     */
    private static long mRPYTS_msec = 0;
    public static double mRPYDt_msec = 0;
    public static int mRPYSource = SENSOR_SOURCE_NONE;
    public static float mRPYRollRad = 0;
    public static float mRPYPitchRad = 0;
    private static float mRPYYawRad = 0;
    private static double mRPYLastTimeUpdateGyros_msec = 0;
    private static double mRPYLastTimeUpdateGyros_dt = 0;
    private static double mRPYLastTimeUpdateAccels_msec = 0;
    private static double mRPYLastTimeUpdateAccels_dt = 0;

    private static long mCompassTS_msec = 0;
    public static double mCompassDt_msec = 0;
    public static int mCompassSource = SENSOR_SOURCE_NONE;
    public static float mCompassHeading = 0;
    /**
     * Compass calibration state copied from the values CcompassStep returns: status, percent done
     * and remaining time.
     */
    public static int mCompassCalibrationStatus = J2Kalman.COMPASS_CALIBRATION_RESULT_NONE;
    public static int mCompassCalibrationPercent = 0;
    public static int mCompassCalibrationPercentRemainingTime = 0;

    private static long mTurnSlipTS_msec = 0;
    public static double mTurnSlipDt_msec = 0;
    public static int mTurnSlipSource = SENSOR_SOURCE_NONE;
    public static float mTurnSlipTurn = 0;
    public static float mTurnSlipSlip = 0;

    /**
     * While fastmode_enabled is set, the tracker update gets its fast flag as 1. step clears it
     * once elapsedRealtime passes fastmode_timefinish.
     */
    private static int fastmode_enabled = 0;
    private static long fastmode_timefinish = 0;

    /**
     * Per-sensor run state for the internal devices, checked by the listeners before any event is
     * used.
     */
    private static int mDeviceInternalGyroStatus = DEVICE_STATUS_DISABLED;
    private static int mDeviceInternalAccelStatus = DEVICE_STATUS_DISABLED;
    private static int mDeviceInternalMagnetStatus = DEVICE_STATUS_DISABLED;
    private static int mDeviceInternalSPStatus = DEVICE_STATUS_DISABLED;
    private static int mDeviceInternalGPSStatus = DEVICE_STATUS_DISABLED;
    private static MyApp mApp = null;
    private static SensorManager mSensorManager = null;
    private static LocationManager mLocationManager = null;
    private static LocationListener mLocationListener = null;
    private static Timer mTimer = null;

    /**
     * mDeviceXplaneStatus tracks the UDP server. mDeviceXplaneSource turns XPLANE on every packet
     * and back to NONE after 5 s of silence, so the "signal lost" toast appears once per loss.
     */
    public static int mDeviceXplaneStatus = DEVICE_STATUS_DISABLED;
    public static int mDeviceXplaneSource = SENSOR_SOURCE_NONE;
    private static long mDeviceXplaneTS_msec = 0;

    private static DeviceXplane mExternalServerXplane = null;

    int tmpMagnetcount = 0;

    /**
     * The Handler is built on the main looper, so this runs on the same thread as step and the
     * sensor listener. Each sub-block whose ok flag is positive is routed to its handler with
     * source XPLANE, and all share one receipt timestamp. Returning true marks the message
     * handled; exceptions during routing are logged and false is returned.
     */
    private static final Handler.Callback externalXplaneDataCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // DISABLED (-1) and UNAVAILABLE (-2) both pass this test, so packets that arrive after
            // a stop or a failed start are dropped.
            if (mDeviceXplaneStatus <= DEVICE_STATUS_DISABLED) return true;
            mDeviceXplaneSource = SENSOR_SOURCE_XPLANE;
            mDeviceXplaneTS_msec = SystemClock.elapsedRealtime();
            DeviceXplanePacket pkt = (DeviceXplanePacket) msg.obj;

            try {
                if (pkt.pressureok > 0)
                    onSPChanged(mDeviceXplaneTS_msec, SENSOR_SOURCE_XPLANE, pkt.pressureP0);

                if (pkt.iasok > 0)
                    onAirspeedChanged(mDeviceXplaneTS_msec, SENSOR_SOURCE_XPLANE, pkt.ias);

                if (pkt.gyrook > 0)
                    onGyroChanged(mDeviceXplaneTS_msec, SENSOR_SOURCE_XPLANE, pkt.gyrox, pkt.gyroy, pkt.gyroz);

                if (pkt.accelok > 0)
                    onAccelChanged(mDeviceXplaneTS_msec, SENSOR_SOURCE_XPLANE, pkt.accelx, pkt.accely, pkt.accelz);

                if (pkt.gpsok > 0) {
                    float altitude;
                    if (Options.pref_altimeter_gps_alt == 0) {
                        // X-Plane sends MSL altitude; geodetic (above the ellipsoid) adds the geoid
                        // height. Fix state comes from gpsok, and the satellite count is fixed at 1.
                        altitude = pkt.gpsalt + MyGeoid.getAltitudeCorrection(pkt.gpslat, pkt.gpslon);
                    } else {
                        altitude = pkt.gpsalt;
                    }
                    onGPSChanged(mDeviceXplaneTS_msec, SENSOR_SOURCE_XPLANE, pkt.gpsok, 1, pkt.gpslat, pkt.gpslon,
                            altitude, pkt.gpsspeed, pkt.gpsbearing);
                }
                if (pkt.rpyok > 0)
                    onRPYChanged(mDeviceXplaneTS_msec, SENSOR_SOURCE_XPLANE, pkt.rpy0, pkt.rpy1, pkt.rpy2);

                if (pkt.compassok > 0)
                    onCompassChanged(mDeviceXplaneTS_msec, SENSOR_SOURCE_XPLANE, J2Kalman.COMPASS_CALIBRATION_RESULT_NONE, 0, 0, pkt.compass);

                return true;
            } catch (Exception e) {
                Log.d("SensorMaster", "externalXplaneDataCallback ERROR: exception" + e);
                return false;
            }
        }
    };

    /**
     * Registered without a Handler, so events arrive on the main thread. Every internal sensor
     * type shares this listener, and each case first checks that its own device is ENABLED, so a
     * stopped sensor's late events are ignored.
     */
    private static final SensorEventListener mSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            // Receipt time is used instead of event.timestamp, so internal and X-Plane samples
            // share one clock for Dt and staleness.
            final long TS_msec = SystemClock.elapsedRealtime(); // milliseconds since boot
            float sx = 0, sy = 0, sz = 0;

            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    if (mDeviceInternalAccelStatus != DEVICE_STATUS_ENABLED) return;
                    // Many sensors return 3 values, one for each axis.
                    sx = -event.values[2];
                    sy = event.values[0];
                    sz = -event.values[1];
                    // Android coordinates are fixed to device. x goes left, y goes up, and z comes out of screen
                    switch (mStartupDeviceRotation) {
                        case Surface.ROTATION_0:  // when phone is held in natural position
                            break;
                        case Surface.ROTATION_90:  // landscape display, rotated left
                            sy = -event.values[1];
                            sz = -event.values[0];
                            break;
                        case Surface.ROTATION_180: // upside down
                            sy = -event.values[0];
                            sz = event.values[1];
                            break;
                        case Surface.ROTATION_270: // landscape display, rotated right
                            sy = event.values[1];
                            sz = event.values[0];
                            break;
                    }

                    onAccelChanged(TS_msec, SENSOR_SOURCE_INTERNAL, sx, sy, sz);
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    if (mDeviceInternalGyroStatus != DEVICE_STATUS_ENABLED) return;

                    // Careful, here we read Android SENSORS (not axes).
                    sx = -event.values[2]; // positive=rotation CCW. we want rotation clockwise
                    sy = event.values[0];
                    sz = event.values[1];
                    // For each of the four rotations the gyro ends with the same axis mapping as
                    // the accelerometer, so rates and accelerations share one body frame.
                    switch (mStartupDeviceRotation) {
                        case Surface.ROTATION_0:  // when phone is held in natural position
                            sz = -event.values[1];
                            break;
                        case Surface.ROTATION_90:  // landscape display, rotated left
                            sy = -event.values[1];
                            sz = -event.values[0];
                            break;
                        case Surface.ROTATION_180: // upside down
                            sy = -event.values[0];
                            sz = event.values[1];
                            break;
                        case Surface.ROTATION_270: // landscape display, rotated right
                            sy = event.values[1];
                            sz = event.values[0];
                            break;
                    }
                    onGyroChanged(TS_msec, SENSOR_SOURCE_INTERNAL, sx, sy, sz);
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    if (mDeviceInternalMagnetStatus != DEVICE_STATUS_ENABLED) return;
                    sx = -event.values[2]; // Compass is aligned with accelerometer
                    sy = event.values[0];
                    sz = -event.values[1];
                    switch (mStartupDeviceRotation) {
                        case Surface.ROTATION_0:
                            break;
                        case Surface.ROTATION_90:
                            sy = -event.values[1];
                            sz = -event.values[0];
                            break;
                        case Surface.ROTATION_180: // reversed portrait
                            sy = -event.values[0];
                            sz = event.values[1];
                            break;
                        case Surface.ROTATION_270: // reversed landscape
                            sy = event.values[1];
                            sz = event.values[0];
                            break;
                    }
                    onMagnetChanged(TS_msec, SENSOR_SOURCE_INTERNAL, sx, sy, sz);
                    break;

                case Sensor.TYPE_PRESSURE:
                    if (mDeviceInternalSPStatus != DEVICE_STATUS_ENABLED) return;
                    // Android reports pressure in hPa, the unit onSPChanged's 100 hPa jump test
                    // assumes.
                    float pressure = event.values[0];
                    onSPChanged(TS_msec, SENSOR_SOURCE_INTERNAL, pressure);
                    break;
            }
        }
    };

    /**
     * Posted to the UI thread by the timer task, so step never runs on the Timer thread.
     */
    private static final Runnable Timer_Tick = new Runnable() {
        public void run() {
            step();
        }
    };

    // --------------------------------------------------------------------
    public static void init(MyApp app) {
        // Must run before timerStart and deviceAllStart, because they use mApp and the captured
        // rotation. It also loads the stored soft and hard magnetometer parameters into J2Kalman,
        // so heading uses them from the first compass step.
        Log.d("SensorMaster", "init");
        mApp = app;

        Log.d("SensorMaster", "Determining orientation");
        // Falls back to ROTATION_0 when the window service or default display is missing.
        mStartupDeviceRotation = Surface.ROTATION_0;
        WindowManager windowService = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        if (windowService != null) {
            Display defaultDisplay = windowService.getDefaultDisplay();
            if (defaultDisplay != null) {
                mStartupDeviceRotation = defaultDisplay.getRotation(); // 0 0dg  1 90dg  2 180dg  3 270dg
            }
            Log.d("SensorMaster", "Determining orientation - mStartupDeviceRotation=" + mStartupDeviceRotation);
        } else {
            Log.d("SensorMaster", "Determining orientation - Window Service=null");
        }

        mStartupIsLandscape = mApp.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Log.d("SensorMaster", "Determining orientation - mStartupIsLandscape=" + mStartupIsLandscape);
        // RPY, compass and turn/slip timestamps are left at 0. Those sources start as NONE anyway
        // and become active only when their first value is produced.
        long TS_msec = SystemClock.elapsedRealtime();
        mGyroTS_msec = TS_msec;
        mAccelTS_msec = TS_msec;
        mMagnetTS_msec = TS_msec;
        mSPTS_msec = TS_msec;
        mGPSTS_msec = TS_msec;
        mAirSpeedTS_msec = TS_msec;

        mGPSLatitude = Options.pref_flightplan_home_lat;
        mGPSLongitude = Options.pref_flightplan_home_lon;

        J2Kalman.CcompassSetParams(Options.pref_calib_mag_soft[0], Options.pref_calib_mag_soft[1], Options.pref_calib_mag_soft[2],
                Options.pref_calib_mag_hard[0][0], Options.pref_calib_mag_hard[0][1], Options.pref_calib_mag_hard[0][2],
                Options.pref_calib_mag_hard[1][0], Options.pref_calib_mag_hard[1][1], Options.pref_calib_mag_hard[1][2],
                Options.pref_calib_mag_hard[2][0], Options.pref_calib_mag_hard[2][1], Options.pref_calib_mag_hard[2][2]);
    }

    public static void timerStart(Activity aActivity) {
        // The Timer thread only posts Timer_Tick to the UI thread every 10 ms after an initial 10
        // ms delay. All state changes therefore happen on the UI thread.
        mTimer = new Timer(); //At this line a new Thread will be created
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                aActivity.runOnUiThread(Timer_Tick);
            }
        }, MAIN_DELAY_MSEC, MAIN_DELAY_MSEC);

        // Starts one second of fast mode, so the first tracker updates run with the fast flag set.
        fastmode_start(DURATION_FASTMODE_START_MSEC);
    }

    /**
     * Cancelling stops further posts; a Timer_Tick already posted to the UI thread can still run
     * once.
     */
    public static void timerStop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Called from deviceAllStart and about once a second from step, so a change to the X-Plane
     * preference takes effect within about a second. A start is tried only from DISABLED, so after
     * a failed start (UNAVAILABLE) nothing is retried until the preference goes to 0 and the stop
     * resets the status.
     */
    private static void deviceXplaneCheckStartStop() {
        if ((Options.pref_sensors_xplane == 1) && (mDeviceXplaneStatus == DEVICE_STATUS_DISABLED)) {
            deviceXplaneCheckStart();
            if (mDeviceXplaneStatus == DEVICE_STATUS_ENABLED) mApp.toast("X-Plane server started");

        } else if ((Options.pref_sensors_xplane == 0) && (mDeviceXplaneStatus != DEVICE_STATUS_DISABLED)) {
            deviceXplaneCheckStop();
            mApp.toast("X-Plane server stopped");
        }
    }

    private static void deviceXplaneCheckStart() {
        Log.d("SensorMaster", "SensorMaster.deviceXplaneCheckStart");
        // Setting UNAVAILABLE before starting keeps the packet callback dropping data until the
        // server is confirmed running.
        if (mDeviceXplaneStatus != DEVICE_STATUS_DISABLED) return;
        mDeviceXplaneStatus = DEVICE_STATUS_UNAVAILABLE;

        // The DeviceXplane object is created once per start/stop cycle. Its Handler targets the
        // main looper so packets reach externalXplaneDataCallback on the UI thread.
        if (mExternalServerXplane == null) {
            Handler messageHandler = new Handler(Looper.getMainLooper(), externalXplaneDataCallback);
            Log.d("SensorMaster", "SensorMaster.deviceXplaneCheckStart starting threads");
            mExternalServerXplane = new DeviceXplane(messageHandler);
        }
        if (DeviceXplane.serverStart()) {
            Log.d("SensorMaster", "SensorMaster.deviceXplaneCheckStart udp listening sockets started");
            mDeviceXplaneStatus = DEVICE_STATUS_ENABLED;
        } else {
            // Stop sets DISABLED and releases the server, so the status is set back to UNAVAILABLE
            // afterwards to block automatic restarts.
            deviceXplaneCheckStop();
            mDeviceXplaneStatus = DEVICE_STATUS_UNAVAILABLE;
            mApp.toast("Xplane: Cannot start server");
        }
    }

    private static void deviceXplaneCheckStop() {
        Log.d("SensorMaster", "SensorMaster.deviceXplaneCheckStop");
        // DISABLED is set first, so packets already queued on the main looper are dropped by the
        // callback.
        mDeviceXplaneStatus = DEVICE_STATUS_DISABLED;
        if (mExternalServerXplane != null) {
            DeviceXplane.serverStop();
            mExternalServerXplane = null;
        }
    }

    // --------------------------------------------------------------------
    private static void deviceInternalGyroCheckStart() {
        // The SensorManager is fetched once and shared by all four internal sensors. Status goes
        // UNAVAILABLE before registration, so if registerListener returns false (for example when
        // the device has no gyroscope) events stay ignored. SENSOR_DELAY_FASTEST delivers samples
        // as fast as the hardware allows.
        Log.d("SensorMaster", "SensorMaster.deviceInternalGyroStart");

        mDeviceInternalGyroStatus = DEVICE_STATUS_UNAVAILABLE;
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mApp.getSystemService(MyApp.SENSOR_SERVICE);
        }
        if (mSensorManager != null) {
            if (mSensorManager.registerListener(
                    mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_FASTEST)) {
                mDeviceInternalGyroStatus = DEVICE_STATUS_ENABLED;
            } else {
                mApp.toast("Internal gyroscopes unavailable");
            }
        } else {
            mApp.toast("Cannot initialize sensors");
        }
    }

    private static void deviceInternalGyroCheckStop() {
        // Only this sensor is unregistered; the shared listener stays registered for the others.
        Log.d("SensorMaster", "SensorMaster.deviceInternalGyroStop");
        mDeviceInternalGyroStatus = DEVICE_STATUS_DISABLED;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(
                    mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        }
    }

    // --------------------------------------------------------------------
    private static void deviceInternalAccelCheckStart() {
        // Same registration scheme as the gyroscope, for the accelerometer.
        Log.d("SensorMaster", "SensorMaster.deviceInternalAccelStart");

        mDeviceInternalAccelStatus = DEVICE_STATUS_UNAVAILABLE;
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mApp.getSystemService(MyApp.SENSOR_SERVICE);
        }
        if (mSensorManager != null) {
            if (mSensorManager.registerListener(
                    mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_FASTEST)) {
                mDeviceInternalAccelStatus = DEVICE_STATUS_ENABLED;
            } else {
                mApp.toast("Internal accelerometers unavailable");
            }
        } else {
            mApp.toast("Cannot initialize sensors");
        }
    }

    private static void deviceInternalAccelCheckStop() {
        // Unregisters only the accelerometer from the shared listener.
        Log.d("SensorMaster", "SensorMaster.deviceInternalAccelStop");
        mDeviceInternalAccelStatus = DEVICE_STATUS_DISABLED;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(
                    mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }
    }

    // --------------------------------------------------------------------
    private static void deviceInternalMagnetCheckStart() {
        // Same registration scheme, for the magnetometer. Compass heading depends on it.
        Log.d("SensorMaster", "SensorMaster.deviceInternalMagnetStart");

        mDeviceInternalMagnetStatus = DEVICE_STATUS_UNAVAILABLE;
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mApp.getSystemService(MyApp.SENSOR_SERVICE);
        }
        if (mSensorManager != null) {
            if (mSensorManager.registerListener(
                    mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_FASTEST)) {
                mDeviceInternalMagnetStatus = DEVICE_STATUS_ENABLED;
            } else {
                mApp.toast("Internal magnetometers unavailable");
            }
        } else {
            mApp.toast("Cannot initialize sensors");
        }
    }

    private static void deviceInternalMagnetCheckStop() {
        // Unregisters only the magnetometer.
        Log.d("SensorMaster", "SensorMaster.deviceInternalMagnetStop");
        mDeviceInternalMagnetStatus = DEVICE_STATUS_DISABLED;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(
                    mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        }
    }

    // --------------------------------------------------------------------
    private static void deviceInternalSPCheckStart() {
        // Same registration scheme, for the barometric pressure sensor that drives altitude and
        // vertical speed.
        Log.d("SensorMaster", "SensorMaster.deviceInternalPressureStart");

        mDeviceInternalSPStatus = DEVICE_STATUS_UNAVAILABLE;
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mApp.getSystemService(MyApp.SENSOR_SERVICE);
        }
        if (mSensorManager != null) {
            if (mSensorManager.registerListener(
                    mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
                    SensorManager.SENSOR_DELAY_FASTEST)) {
                mDeviceInternalSPStatus = DEVICE_STATUS_ENABLED;
            } else {
                mApp.toast("Internal pressure sensor unabailable");
            }
        } else {
            mApp.toast("Cannot initialize sensors");
        }
    }

    private static void deviceInternalSPCheckStop() {
        // Unregisters only the pressure sensor.
        Log.d("SensorMaster", "SensorMaster.deviceInternalPressureStop");
        mDeviceInternalSPStatus = DEVICE_STATUS_DISABLED;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(
                    mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE));
        }
    }

    // --------------------------------------------------------------------
    public static void deviceInternalGPSCheckStart() {
        // Asks for GPS_PROVIDER fixes every 1000 ms with no minimum distance. Callbacks come on
        // the calling thread's Looper, so this must run on a thread that has one, such as the main
        // thread. Permission is only checked here; without it the status stays UNAVAILABLE and a
        // toast is shown.
        Log.d("SensorMaster", "SensorMaster.deviceInternalGPSStart");

        mDeviceInternalGPSStatus = DEVICE_STATUS_UNAVAILABLE;
        // A new listener is made on each start, and stop releases it with removeUpdates.
        mLocationListener = new MyLocationListener();
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            Log.d("SensorMaster", "SensorMaster.deviceInternalGPSStart Cannot initialize GPS");
            mApp.toast("Cannot initialize GPS");

        } else if (ActivityCompat.checkSelfPermission(mApp, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d("SensorMaster", "SensorMaster.deviceInternalGPSStart Permissions OK, requesting location updates...");
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);

            mDeviceInternalGPSStatus = DEVICE_STATUS_ENABLED;
        } else {
            Log.d("SensorMaster", "SensorMaster.deviceInternalGPSStart No permission");
            mApp.toast("No permission to use GPS");
        }
    }

    private static void deviceInternalGPSCheckStop() {
        Log.d("SensorMaster", "SensorMaster.deviceInternalGPSStop");

        // DISABLED is set first, so a fix already in flight is ignored by onLocationChanged.
        mDeviceInternalGPSStatus = DEVICE_STATUS_DISABLED;
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
            mLocationListener = null;
        }
    }

    // --------------------------------------------------------------------
    public static void deviceAllStart() {
        // Starts every internal sensor unconditionally. X-Plane follows the preference through
        // deviceXplaneCheckStartStop.
        Log.d("SensorMaster", "SensorMaster.deviceAllStop");

        deviceInternalGyroCheckStart();
        deviceInternalAccelCheckStart();
        deviceInternalMagnetCheckStart();
        deviceInternalSPCheckStart();
        deviceInternalGPSCheckStart();
        deviceXplaneCheckStartStop();
    }

    public static void deviceAllStop() {
        // Stops every device, including the X-Plane server, whatever the preferences say.
        Log.d("SensorMaster", "SensorMaster.deviceAllStop");

        deviceInternalGyroCheckStop();
        deviceInternalAccelCheckStop();
        deviceInternalMagnetCheckStop();
        deviceInternalSPCheckStop();
        deviceInternalGPSCheckStop();
        deviceXplaneCheckStop();
    }

    // --------------------------------------------------------------------
    public static void calibrateAHRSReset() {
        // Zeroes the stored roll, pitch and yaw mounting offsets, so gyro and accel rotation
        // becomes the identity.
        Log.d("SensorMaster", "Reseting AHRS calibration...");

        Options.update_pref_calib_offset_rpy0(0f);
        Options.update_pref_calib_offset_rpy1(0f);
        Options.update_pref_calib_offset_rpy2(0f);
    }

    public static void calibrateAHRSStart() {
        Log.d("SensorMaster", "Starting AHRS calibration...");
        // Levelling needs live internal gyro and accel streams; otherwise the request does
        // nothing. Offsets are zeroed first so the averaged roll/pitch are measured in the raw
        // sensor frame.
        if ((mGyroSource == SENSOR_SOURCE_INTERNAL) && (mAccelSource == SENSOR_SOURCE_INTERNAL)) {
            calibrateAHRSReset();
            mAccelCalibrationAHRSStatus = CALIBRATION_STATUS_CALIBRATING;
            mAccelCalibrationAHRSCount = 1;
        }
    }


    // --------------------------------------------------------------------
    public static void calibrateSensorsReset() {
        // Clears the accel and gyro bias offsets and the mounting offsets together, because the
        // mounting angles were measured with the old biases.
        Log.d("SensorMaster", "Reseting Sensors calibration...");

        Options.update_pref_calib_offset_accel(0f, 0f, 0f);
        Options.update_pref_calib_offset_gyro(0f, 0f, 0f);
        Options.update_pref_calib_offset_rpy0(0f);
        Options.update_pref_calib_offset_rpy1(0f);
        Options.update_pref_calib_offset_rpy2(0f);
    }

    public static void calibrateSensorsStart() {
        Log.d("SensorMaster", "Starting Sensors calibration...");
        // Accel and gyro averaging both start at count 1. Both need internal sources; otherwise
        // nothing happens.
        if ((mGyroSource == SENSOR_SOURCE_INTERNAL) && (mAccelSource == SENSOR_SOURCE_INTERNAL)) {
            calibrateSensorsReset();
            mAccelCalibrationStatus = CALIBRATION_STATUS_CALIBRATING;
            mAccelCalibrationCount = 1;
            mGyroCalibrationStatus = CALIBRATION_STATUS_CALIBRATING;
            mGyroCalibrationCount = 1;
        }
    }

    // --------------------------------------------------------------------
    public static void calibrateCompassReset() {
        Log.d("SensorMaster", "Reseting compass calibration...");

        // The soft and hard arrays are zeroed in place and stored, and the filter is reset.
        Options.update_pref_calib_offset_rpy2(0f);
        J2Kalman.CcompassResetParams();
        Options.update_pref_calib_mag(new float[12]);
    }

    public static void calibrateCompassStart() {
        Log.d("SensorMaster", "Starting Compass calibration...");
        // Calibration needs the compass to be computed here from the magnetometer (source AEFIS);
        // with X-Plane or no compass a toast is shown instead.
        if (mCompassSource == SENSOR_SOURCE_AEFIS) {
            Log.d("SensorMaster", "Starting Compass calibration... ok");
            calibrateCompassReset();
            J2Kalman.CcompassCalibrateStart();

        } else {
            mApp.toast("Cannot calibrate compass");
        }
    }

    public static void calibrateCompassStop() {
        Log.d("SensorMaster", "Stopping Compass calibration...");
        // After J2Kalman stops calibrating, the parameters stored in Options are loaded back into
        // it. The same happens when CcompassStep reports FINISHED.
        if (mCompassSource == SENSOR_SOURCE_AEFIS) {
            Options.update_pref_calib_offset_rpy2(0f);
            J2Kalman.CcompassCalibrateStop();
            J2Kalman.CcompassSetParams(Options.pref_calib_mag_soft[0], Options.pref_calib_mag_soft[1], Options.pref_calib_mag_soft[2],
                    Options.pref_calib_mag_hard[0][0], Options.pref_calib_mag_hard[0][1], Options.pref_calib_mag_hard[0][2],
                    Options.pref_calib_mag_hard[1][0], Options.pref_calib_mag_hard[1][1], Options.pref_calib_mag_hard[1][2],
                    Options.pref_calib_mag_hard[2][0], Options.pref_calib_mag_hard[2][1], Options.pref_calib_mag_hard[2][2]);
        }
    }



    // --------------------------------------------------------------------
    private static void predict_GPS() { // predicts GPS attributes based on GPS readings
        // Runs every step, so each coefficient is applied per 10 ms tick rather than per GPS fix.
        // The 0_360 variant is used for bearing.
        if (mGPSSource == SENSOR_SOURCE_NONE) return;

        float coef = 0.02f;
        mGPSGroundSpeedPredicted = MyMath.filter_iir(mGPSGroundSpeedRaw, mGPSGroundSpeedPredicted, coef) ;
        mGPSVerticalSpeedPredicted = MyMath.filter_iir(mGPSVerticalSpeedRaw, mGPSVerticalSpeedPredicted, coef) ;
        mGPSBearingPredicted = MyMath.filter_iir_0_360(mGPSBearingRaw, mGPSBearingPredicted, coef) ;
    }

    // --------------------------------------------------------------------
    private static void onGyroChanged(long TS_msec, int source, float sx, float sy, float sz) {
        // X-Plane samples are used as received. Internal samples have the stored biases subtracted
        // and are then rotated by the stored mounting roll/pitch. While the gyro source is XPLANE,
        // internal samples are rejected until step has seen no X-Plane gyro data for 5 s and set
        // the source to NONE.
        if ((source == SENSOR_SOURCE_INTERNAL) && (mGyroSource == SENSOR_SOURCE_XPLANE)) return; // in case this is a very delayed gyro notification from Xplane
        mGyroSource = source;
        // The first sample after init measures from the seeded timestamp.
        mGyroDt_msec = TS_msec - mGyroTS_msec;
        mGyroTS_msec = TS_msec;

        // calibration
        mGyroRaw[0] = sx;
        mGyroRaw[1] = sy;
        mGyroRaw[2] = sz;

        // External rates skip calibration, and any calibration in progress is marked OK.
        if (source != SENSOR_SOURCE_INTERNAL) {
            mGyroBiasCorrected[0] = sx;
            mGyroBiasCorrected[1] = sy;
            mGyroBiasCorrected[2] = sz;
            mGyro[0] = mGyroRaw[0];
            mGyro[1] = mGyroRaw[1];
            mGyro[2] = mGyroRaw[2];
            mGyroCalibrationStatus = CALIBRATION_STATUS_OK;

        } else { // internal sensors
            // Biases are read from Options on every call. During calibration each new average is
            // written back, so the next sample continues from it.
            float biasx = Options.pref_calib_offset_gyro0;
            float biasy = Options.pref_calib_offset_gyro1;
            float biasz = Options.pref_calib_offset_gyro2;

            // Running mean: bias_n = (bias_{n-1}·(n-1) + sample)/n. Example: count 1 takes the
            // sample; for count 3 with stored 0.02 and sample 0.05, (0.02·2 + 0.05)/3 = 0.03. Each
            // sample also pushes the fast-mode deadline 1 s ahead.
            if (mGyroCalibrationStatus == CALIBRATION_STATUS_CALIBRATING) {
                fastmode_start(DURATION_FASTMODE_CALIBRATE_MSEC);
                // running average of the gyro bias on all axes
                if (mGyroCalibrationCount == 1) {
                    biasx = sx;
                    biasy = sy;
                    biasz = sz;
                } else {
                    biasx = (biasx * (mGyroCalibrationCount-1) + sx) / mGyroCalibrationCount;
                    biasy = (biasy * (mGyroCalibrationCount-1) + sy) / mGyroCalibrationCount;
                    biasz = (biasz * (mGyroCalibrationCount-1) + sz) / mGyroCalibrationCount;
                }

                Options.update_pref_calib_offset_gyro(biasx, biasy, biasz);

                mGyroCalibrationCount++;
                // Uses ==, so averaging stops after 499 samples. The status then waits for fast
                // mode to expire before step sets it to OK.
                if (mGyroCalibrationCount == CALIBRATION_GYRO_COUNTMAX) {
                    mGyroCalibrationStatus = CALIBRATION_STATUS_FASTMODE;
                    mGyroCalibrationCount = 0;
                }
            }

            mGyroBiasCorrected[0] = mGyroRaw[0]-biasx;
            mGyroBiasCorrected[1] = mGyroRaw[1]-biasy;
            mGyroBiasCorrected[2] = mGyroRaw[2]-biasz;

            // apply Gyros corrections for AHRS calibrated axes
            double sinRoll = Math.sin(Options.pref_calib_offset_rpy0);
            double cosRoll = Math.cos(Options.pref_calib_offset_rpy0);
            double sinPitch = Math.sin(Options.pref_calib_offset_rpy1);
            double cosPitch = Math.cos(Options.pref_calib_offset_rpy1);
            mGyro[0] = (float) (cosPitch * mGyroBiasCorrected[0] + sinPitch * sinRoll * mGyroBiasCorrected[1] + sinPitch * cosRoll * mGyroBiasCorrected[2]);
            mGyro[1] = (float) (              cosRoll * mGyroBiasCorrected[1] -    sinRoll * mGyroBiasCorrected[2]);
            mGyro[2] = (float) (-sinPitch * mGyroBiasCorrected[0] + cosPitch * sinRoll * mGyroBiasCorrected[1] + cosPitch * cosRoll * mGyroBiasCorrected[2]);
        }
    }

    // --------------------------------------------------------------------
    private static void onAccelChanged(long TS_msec, int source, float sx, float sy, float sz) {
        // X-Plane values are copied through, with only mG smoothed. Internal samples may feed bias
        // calibration and AHRS levelling, then have biases removed, get rotated by the mounting
        // offsets and are low-pass filtered with alpha 0.05. Internal data is rejected while the
        // accel source is XPLANE, until step times it out.
        if ((source == SENSOR_SOURCE_INTERNAL) && (mAccelSource == SENSOR_SOURCE_XPLANE)) return; // in case this is a very delayed accel notification from Xplane
        mAccelSource = source;
        mAccelDt_msec = TS_msec - mAccelTS_msec;
        mAccelTS_msec = TS_msec;

        mAccelRaw[0] = sx;
        mAccelRaw[1] = sy;
        mAccelRaw[2] = sz;

        if (source != SENSOR_SOURCE_INTERNAL) {
            mAccelBiasCorrected[0] = sx;
            mAccelBiasCorrected[1] = sy;
            mAccelBiasCorrected[2] = sz;
            mAccel[0] = sx;
            mAccel[1] = sy;
            mAccel[2] = sz;
            mAccelCalibrationStatus = CALIBRATION_STATUS_OK;
            mAccelCalibrationAHRSStatus = CALIBRATION_STATUS_OK;
            // Gravity reads as negative z in this frame, so -sz/GRAVITY is +1 G when level and at
            // rest.
            mG = MyMath.filter_iir(-sz / GRAVITY, mG, 0.05f);
            if (Math.abs(mG) > mGmax) mGmax = Math.abs(mG);

        } else {
            final float alpha = 0.05f;
            double nx = 0, ny = 0, nz = 0;
            // The first axis whose reading exceeds 8 m/s² in magnitude is taken as the gravity
            // axis, checking negative x, y, z and then positive x, y, z. ±GRAVITY is removed from
            // it so only the bias is left. Example: sz = -9.75 gives nz = -9.75 + 9.80665 =
            // 0.05665.
            if (mAccelCalibrationStatus == CALIBRATION_STATUS_CALIBRATING) {
                fastmode_start(DURATION_FASTMODE_CALIBRATE_MSEC);
                if (sx < -8f) {
                    nx = sx + (double) GRAVITY;
                    ny = sy;
                    nz = sz;
                } else if (sy < -8f) {
                    nx = sx;
                    ny = sy + (double) GRAVITY;
                    nz = sz;
                } else if (sz < -8f) {
                    nx = sx;
                    ny = sy;
                    nz = sz + (double) GRAVITY;
                } else if (sx > 8f) {
                    nx = sx - (double) GRAVITY;
                    ny = sy;
                    nz = sz;
                } else if (sy > 8f) {
                    nx = sx;
                    ny = sy - (double) GRAVITY;
                    nz = sz;
                } else if (sz > 8f) {
                    nx = sx;
                    ny = sy;
                    nz = sz - (double) GRAVITY;
                } else {
                    // No axis is within about 35° of vertical (8/9.80665 ≈ cos 35.3°). Calibration
                    // ends with ERROR and this sample does not update mAccel. Fast mode was just
                    // extended, so step turns the status to OK about a second later.
                    Log.d("SensorMaster", "Sensor Calibration impossible");
                    mApp.toast("Please position your device correctly");
                    mAccelCalibrationCount = 0;
                    mAccelCalibrationStatus = CALIBRATION_STATUS_ERROR;
                    return;
                }

                // Same running mean as the gyro: stored offsets times (n-1), plus the new
                // residual, divided by n.
                Options.update_pref_calib_offset_accel(
                        (float) ((Options.pref_calib_offset_accel0 * (mAccelCalibrationCount-1) + nx) / mAccelCalibrationCount),
                        (float) ((Options.pref_calib_offset_accel1 * (mAccelCalibrationCount-1) + ny) / mAccelCalibrationCount),
                        (float) ((Options.pref_calib_offset_accel2 * (mAccelCalibrationCount-1) + nz) / mAccelCalibrationCount)
                );

                mAccelCalibrationCount++;
                // Uses >, so averaging stops after 500 samples.
                if (mAccelCalibrationCount > CALIBRATION_ACCEL_COUNTMAX) {
                    mAccelCalibrationStatus = CALIBRATION_STATUS_FASTMODE;
                    mAccelCalibrationCount = 0;
                    Log.d("SensorMaster", "Sensor Calibration finished");
                }
            }

            // Bias-corrected values are kept unfiltered. AHRS levelling reads them directly before
            // the mounting rotation and the IIR are applied.
            mAccelBiasCorrected[0] = (sx - Options.pref_calib_offset_accel0) * GRAVITY / GRAVITY;
            mAccelBiasCorrected[1] = (sy - Options.pref_calib_offset_accel1) * GRAVITY / GRAVITY;
            mAccelBiasCorrected[2] = (sz - Options.pref_calib_offset_accel2) * GRAVITY / GRAVITY;

            // Levelling measures the device's roll and pitch from gravity and averages them into
            // the mounting offsets. Gravity is negated to point up. Example: a level device gives
            // a = (0, 0, 9.8), so roll = atan2(0, 9.8) = 0 and pitch = -atan2(0, 9.8) = 0.
            if (mAccelCalibrationAHRSStatus == CALIBRATION_STATUS_CALIBRATING) {
                fastmode_start(DURATION_FASTMODE_CALIBRATE_MSEC);
                double ax = -mAccelBiasCorrected[0]; // accelerometers point away from gravity
                double ay = -mAccelBiasCorrected[1];
                double az = -mAccelBiasCorrected[2];
                double roll = Math.atan2(ay, az);
                while (roll > Math.PI) roll -= 2 * Math.PI;
                while (roll < -Math.PI) roll += 2 * Math.PI;
                double cosroll = Math.cos(roll);
                double sinroll = Math.sin(roll);
                double pitch = -Math.atan2(ax, ay * sinroll + az * cosroll);
                while (pitch > Math.PI) pitch -= 2 * Math.PI;
                while (pitch < -Math.PI) pitch += 2 * Math.PI;

                // The first sample seeds the mean with itself. Later samples read the stored mean
                // and unwrap it to within π of the new angle, so averaging near ±π does not
                // collapse toward 0. Example: stored 3.1 and new -3.1 turns stored into 3.1 - 2π ≈
                // -3.18, and the mean stays near -π.
                double roll0 = roll;
                double pitch0 = pitch;
                if (mAccelCalibrationAHRSCount != 1) {
                    roll0 = Options.pref_calib_offset_rpy0;
                    pitch0 = Options.pref_calib_offset_rpy1;
                }

                while (roll0 > roll + Math.PI) roll0 -= 2 * Math.PI;
                while (roll0 < roll - Math.PI) roll0 += 2 * Math.PI;
                while (pitch0 > pitch + Math.PI) pitch0 -= 2 * Math.PI;
                while (pitch0 < pitch - Math.PI) pitch0 += 2 * Math.PI;

                Options.update_pref_calib_offset_rpy0((float) ((roll0 * (mAccelCalibrationAHRSCount - 1) + roll) / mAccelCalibrationAHRSCount));
                Options.update_pref_calib_offset_rpy1((float) ((pitch0 * (mAccelCalibrationAHRSCount - 1) + pitch) / mAccelCalibrationAHRSCount));
                // The yaw offset is cleared because levelling defines only roll and pitch.
                Options.update_pref_calib_offset_rpy2(0f);

                mAccelCalibrationAHRSCount++;
                // After 300 samples the status waits for fast mode to expire.
                if (mAccelCalibrationAHRSCount > CALIBRATION_AHRS_COUNTMAX) {
                    mAccelCalibrationAHRSStatus = CALIBRATION_STATUS_FASTMODE;
                    mAccelCalibrationAHRSCount = 0;
                    Log.d("SensorMaster", "AHRS_levelling finished");
                }
            }

            // apply accels corrections for AHRS calibrated axes
            double sinRoll = Math.sin(Options.pref_calib_offset_rpy0);
            double cosRoll = Math.cos(Options.pref_calib_offset_rpy0);
            double sinPitch = Math.sin(Options.pref_calib_offset_rpy1);
            double cosPitch = Math.cos(Options.pref_calib_offset_rpy1);
            mAccel[0] = MyMath.filter_iir((float) (cosPitch * mAccelBiasCorrected[0] + sinPitch * sinRoll * mAccelBiasCorrected[1] + sinPitch * cosRoll * mAccelBiasCorrected[2]), mAccel[0], alpha);
            mAccel[1] = MyMath.filter_iir((float) (              cosRoll * mAccelBiasCorrected[1] -    sinRoll * mAccelBiasCorrected[2]), mAccel[1], alpha);
            mAccel[2] = MyMath.filter_iir((float) (-sinPitch * mAccelBiasCorrected[0] + cosPitch * sinRoll * mAccelBiasCorrected[1] + cosPitch * cosRoll * mAccelBiasCorrected[2]), mAccel[2], alpha);
            mG = -mAccel[2] / GRAVITY;
            if (Math.abs(mG) > mGmax) mGmax = Math.abs(mG);
        }
    }

    // --------------------------------------------------------------------
    private static void onMagnetChanged(long TS_msec, int source, float sx, float sy, float sz) {
        // Every sample is stored, but a compass step runs only when the compass is not from
        // X-Plane, accel and RPY are live, and at least 100 ms have passed since the last compass
        // update. That limits J2Kalman compass steps to about 10 per second.
        if ((source == SENSOR_SOURCE_INTERNAL) && (mMagnetSource == SENSOR_SOURCE_XPLANE)) return; // in case this is a very delayed magneometer notification from Xplane
        mMagnetSource = source;
        mMagnetDt_msec = TS_msec - mMagnetTS_msec;
        mMagnetTS_msec = TS_msec;

        mMagnet[0] = sx;
        mMagnet[1] = sy;
        mMagnet[2] = sz;

        if (mCompassSource == SENSOR_SOURCE_XPLANE) return;
        if (mAccelSource == SENSOR_SOURCE_NONE) return;
        if (mRPYSource == SENSOR_SOURCE_NONE) return;
        if (TS_msec - mCompassTS_msec < 100) return; // Must have a delay between compass updates

        // gravity direction for tilt compensation: measured accels at low speed, otherwise derived from roll and pitch
        float axx, axy, axz;
        // Above this speed, measured acceleration would also contain turning and speed-change
        // forces. The gravity vector for tilt compensation is then rebuilt from the tracker's
        // pitch and roll.
        if (get_HorizontalSpeed() < 10f) {
            axx = mAccel[0];
            axy = mAccel[1];
            axz = mAccel[2];
        } else {
            float[] gravityvector = {0, 0, -GRAVITY};
            float[] pitchedgravityvector = MyMath.rotate_around_gy(gravityvector[0], gravityvector[1], gravityvector[2], mRPYPitchRad);
            float[] rolledpitchedgravityvector = MyMath.rotate_around_gx(pitchedgravityvector[0], pitchedgravityvector[1], pitchedgravityvector[2], mRPYRollRad);
            axx = rolledpitchedgravityvector[0];
            axy = rolledpitchedgravityvector[1];
            axz = rolledpitchedgravityvector[2];
        }


        // The returned array carries the calibration status in v[0], percent done in v[1],
        // remaining time in v[2] and the heading in degrees in v[4].
        float[] v = J2Kalman.CcompassStep(
                mMagnet[0], mMagnet[1], mMagnet[2],
                axx, axy, axz,
                1
        );


        // The stored yaw mounting offset is in radians and is converted to degrees before being
        // added to the heading.
        int status = (int) (v[0]);
        onCompassChanged(TS_msec, SENSOR_SOURCE_AEFIS, status, (int) (v[1]), (int) (v[2]),
                v[4] + (float) (Options.pref_calib_offset_rpy2 * 180f / Math.PI));

        // The status is published before this switch, so failure codes also reach
        // mCompassCalibrationStatus. COMPASS_CALIBRATION_RESULT_OK persists the parameters read back
        // from J2Kalman. COMPASS_CALIBRATION_RESULT_FINISHED reloads the stored parameters into it.
        switch (status) {
            case J2Kalman.COMPASS_CALIBRATION_RESULT_FINISHED:
                J2Kalman.CcompassSetParams(Options.pref_calib_mag_soft[0], Options.pref_calib_mag_soft[1], Options.pref_calib_mag_soft[2],
                        Options.pref_calib_mag_hard[0][0], Options.pref_calib_mag_hard[0][1], Options.pref_calib_mag_hard[0][2],
                        Options.pref_calib_mag_hard[1][0], Options.pref_calib_mag_hard[1][1], Options.pref_calib_mag_hard[1][2],
                        Options.pref_calib_mag_hard[2][0], Options.pref_calib_mag_hard[2][1], Options.pref_calib_mag_hard[2][2]);
                break;

            case J2Kalman.COMPASS_CALIBRATION_RESULT_OK:
                Options.update_pref_calib_mag(J2Kalman.CcompassGetParams());
                break;

            // Failure statuses are published to mCompassCalibrationStatus first. Each compass step
            // that returns one shows its toast again.
            case J2Kalman.COMPASS_CALIBRATION_RESULT_FEWDATA:
                mApp.toast("Calibration failed! Too few data. Please rotate the device in as many orientations as possible");
                break;

            case J2Kalman.COMPASS_CALIBRATION_RESULT_WEAK:
                mApp.toast("Calibration failed! Weak magnetic field. Please move to another location.");
                break;

            case J2Kalman.COMPASS_CALIBRATION_RESULT_DIST:
                mApp.toast("Calibration failed! Distorted magnetic field. Please move to another location.");
                break;

            case J2Kalman.COMPASS_CALIBRATION_RESULT_ERRORHIGH:
                mApp.toast("Calibration failed! Error still too high.");
                break;

            default:
                break;
        }
    }

    // --------------------------------------------------------------------
    private static void onSPChanged(long TS_msec, int source, float sSP) {
        // Smooths pressure with a time-based IIR and converts it to altitude against QNH. Vertical
        // speed is the filtered altitude change per second. Internal readings are dropped while
        // the source is XPLANE.
        if ((source == SENSOR_SOURCE_INTERNAL) && (mSPSource == SENSOR_SOURCE_XPLANE)) return; // in case this is a very delayed pressure notification from Xplane
        int prevSource = mSPSource;
        mSPSource = source;
        mSPDt_msec = TS_msec - mSPTS_msec;
        mSPTS_msec = TS_msec;

        // alpha = Dt/2000 clamped to [0.01, 0.2]. Example: 20 ms gives 0.01, 100 ms gives 0.05,
        // and 1000 ms gives 0.5, clamped to 0.2.
        float alpha = ((float) mSPDt_msec) / 2000f;
        if (alpha > 0.2) alpha = 0.2f;
        if (alpha < 0.01) alpha = 0.01f;

        // mSPUncalibrated starts at 0, so the first real reading (around 1000 hPa) differs by more
        // than 100 and is taken directly. Any later jump over 100 hPa also resets rather than
        // filters.
        if (Math.abs(mSPUncalibrated - sSP) < 100)
            mSPUncalibrated = MyMath.filter_iir(sSP, mSPUncalibrated, alpha); // IIR for <100hPa difference
        else
            mSPUncalibrated = sSP; // direct mode for >100hPa or first value
        mSP = mSPUncalibrated + Options.pref_altimeter_pressureoffset;
        float newaltitude = MyMath.getAltitudeFromPressDiff(Options.pref_altimeter_qnh, mSP);

        // The gap is clamped to 5..2000 ms. Example: a 1 m rise over 100 ms gives 10 m/s before
        // filtering. After a stale period the previous altitude is unreliable, so vertical speed
        // restarts at 0.
        if (prevSource != SENSOR_SOURCE_NONE) {
            float dt_msec = (float) (MyMath.LimitRange(mSPDt_msec, 5, 2000)); // clamp to something
            float newVerticalSpeed_mps = (newaltitude - mSPAltitude) / (dt_msec / 1000f);
            mSPVerticalSpeed = MyMath.filter_iir(newVerticalSpeed_mps, mSPVerticalSpeed, Options.coef_responsiveness_vspeed);
        } else {
            mSPVerticalSpeed = 0f;
        }
        mSPAltitude = newaltitude;
    }

    // --------------------------------------------------------------------
    private static void onGPSChanged(long TS_msec, int source, int HasFix, int sNSat, float sLatitude, float sLongitude, float sAltitude, float sSpeed, float sBearing) {
        // Stores the fix and derives vertical speed from the altitude difference. Internal fixes
        // are dropped while the GPS source is XPLANE, which stays until step sees 10 s without an
        // X-Plane fix.
        if ((source == SENSOR_SOURCE_INTERNAL) && (mGPSSource == SENSOR_SOURCE_XPLANE))
            return; // in case this is a very delayed GPS notification from Xplane

        int prevSource = mGPSSource;
        mGPSSource = source;
        mGPSDt_msec = TS_msec - mGPSTS_msec;
        mGPSDt_msec_av = 0.05*mGPSDt_msec +0.095*mGPSDt_msec_av;
        mGPSTS_msec = TS_msec;
        mGPSHasFix = HasFix;
        mGPSNSat = sNSat;

        // After no source (first fix or a timeout), the smoothed values start from this fix
        // instead of gliding in from stale values.
        if (prevSource == SENSOR_SOURCE_NONE) {
            mGPSGroundSpeedPredicted = sSpeed;
            mGPSBearingPredicted = sBearing;
            mGPSVerticalSpeedPredicted = 0f;
        }
        float prevAltitude = mGPSAltitude;
        mGPSLatitude = sLatitude;
        mGPSLongitude = sLongitude;
        mGPSAltitude = sAltitude;
        mGPSBearingRaw = sBearing;
        mGPSGroundSpeedRaw = sSpeed;
        // Speeds below 4 are zeroed before smoothing, so fix jitter at rest does not show as
        // movement.
        if (sSpeed < 4f) mGPSGroundSpeedRaw = 0;

        // Same clamped-gap differencing as the pressure path. The result is smoothed again in
        // predict_GPS into mGPSVerticalSpeedPredicted, which get_VerticalSpeed uses when pressure
        // is unavailable.
        if (prevSource != SENSOR_SOURCE_NONE) {
            float dt_msec = (float) (MyMath.LimitRange(mGPSDt_msec, 5, 2000)); // clamp to something
            float newVerticalSpeed_mps = (mGPSAltitude - prevAltitude) / (dt_msec / 1000f);
            mGPSVerticalSpeedRaw = MyMath.filter_iir(newVerticalSpeed_mps, mGPSVerticalSpeedRaw, Options.coef_responsiveness_vspeed);
        } else {
            mGPSVerticalSpeedRaw = 0f;
        }
    }

    // --------------------------------------------------------------------
    private static void onAirspeedChanged(long TS_msec, int source, float sAirSpeed) {
        // Exponential blend with the horizontal-speed responsiveness coefficient. Example: with
        // 0.2, old 50 and new 60 give 0.2·60 + 0.8·50 = 52.
        mAirSpeedSource = source;
        mAirSpeedDt_msec = TS_msec - mAirSpeedTS_msec;
        mAirSpeedTS_msec = TS_msec;

        mAirSpeed = Options.coef_responsiveness_hspeed*sAirSpeed + (1-Options.coef_responsiveness_hspeed)*mAirSpeed;
    }

    // --------------------------------------------------------------------
    private static void onRPYChanged(long TS_msec, int source, float sRollRad, float sPitchRad, float sYawRad) {
        // Tracker output (AEFIS) is ignored while X-Plane supplies attitude. All three angles are
        // smoothed with the ±π variant and the AHRS responsiveness coefficient.
        if ((source == SENSOR_SOURCE_AEFIS) && (mRPYSource == SENSOR_SOURCE_XPLANE)) return; // in case this is a very delayed RPY notification from J2Kalman
        mRPYSource = source;
        mRPYDt_msec = TS_msec - mRPYTS_msec;
        mRPYTS_msec = TS_msec;

        mRPYRollRad = MyMath.filter_iir_mPI_pPI(sRollRad, mRPYRollRad, Options.coef_responsiveness_ahrs);
        mRPYPitchRad = MyMath.filter_iir_mPI_pPI(sPitchRad, mRPYPitchRad, Options.coef_responsiveness_ahrs);
        mRPYYawRad = MyMath.filter_iir_mPI_pPI(sYawRad, mRPYYawRad, Options.coef_responsiveness_ahrs);
    }

    private static void onCompassChanged(long TS_msec, int source, int sCompassCalibrationStatus, int sCompassCalibrationPercent, int sCompassCalibrationPercentRemainingTime, float sCompassHeading) {
        // The calibration fields are copied as given. X-Plane passes NONE with zero percent.
        if ((source == SENSOR_SOURCE_AEFIS) && (mCompassSource == SENSOR_SOURCE_XPLANE))
            return; // in case this is a very delayed notification from the internal compass
        mCompassSource = source;
        mCompassDt_msec = TS_msec - mCompassTS_msec;
        mCompassTS_msec = TS_msec;
        mCompassCalibrationStatus = sCompassCalibrationStatus;
        mCompassCalibrationPercent = sCompassCalibrationPercent;
        mCompassCalibrationPercentRemainingTime = sCompassCalibrationPercentRemainingTime;

        // A 0.7° deadband: the heading changes only when the new value differs by at least that
        // much. Example: current 90 and new 90.5 leave it at 90, while 91 is filtered toward 91.
        double deltaAngleDeg = MyMath.fangle_dif_m180_p180(sCompassHeading, mCompassHeading);
        if (Math.abs(deltaAngleDeg) >= 0.7)
            mCompassHeading = MyMath.filter_iir_0_360(sCompassHeading, mCompassHeading, Options.coef_responsiveness_compass);
    }

    // --------------------------------------------------------------------
    private static void onTurnSlipChanged(long TS_msec, int source, float sTurn, float sSlip) {
        // Turn rate and slip are smoothed separately with their own responsiveness coefficients. A
        // computed value is ignored while the source is XPLANE.
        if ((source == SENSOR_SOURCE_AEFIS) && (mTurnSlipSource == SENSOR_SOURCE_XPLANE))
            return; // in case this is a very delayed notification from the instrument
        mTurnSlipSource = source;
        mTurnSlipDt_msec = TS_msec - mTurnSlipTS_msec;
        mTurnSlipTS_msec = TS_msec;
        mTurnSlipTurn = MyMath.filter_iir(sTurn, mTurnSlipTurn, Options.coef_responsiveness_turncoordinator);
        mTurnSlipSlip = MyMath.filter_iir(sSlip, mTurnSlipSlip, Options.coef_responsiveness_ball);
    }



    // --------------------------------------------------------------------
    public static void fastmode_start(long duration_msec) {
        // The deadline is overwritten, not extended, so a shorter call made later can end an
        // earlier, longer fast mode sooner.
        fastmode_timefinish = SystemClock.elapsedRealtime() + duration_msec;
        fastmode_enabled = 1;
    }

    // --------------------------------------------------------------------
    private static long mIter = 0;
    private static void step() { // this gets called every MAIN_DELAY_MSEC msec, to check if new sensor readings are available
        // Order within a tick: fast-mode expiry, once-a-second staleness checks, tracker predict,
        // tracker update and read-back every other tick, turn/slip, then the periodic
        // FlightHandler and Waypoints calls and GPS smoothing.
        mIter++;
        boolean fastUI = fastmode_enabled > 0;

        long mSec_now = SystemClock.elapsedRealtime();

        // Clearing the statuses here is what ends FASTMODE. A calibration still CALIBRATING also
        // ends if its sensor stops delivering samples for longer than the fast-mode period.
        if (fastUI && (mSec_now > fastmode_timefinish)) {
            fastmode_enabled = 0;
            mGyroCalibrationStatus = CALIBRATION_STATUS_OK;
            mAccelCalibrationStatus = CALIBRATION_STATUS_OK;
            mAccelCalibrationAHRSStatus = CALIBRATION_STATUS_OK;
        }

        // Runs on ticks 1, 101, 201 and so on. It sets stale sources to NONE, which the handlers'
        // priority checks and the tracker gates depend on.
        if ((mIter%100) == 1) { // about once a second
            if (mSec_now - mAccelTS_msec > MAXUPDATE_ACCEL_MSEC) {
                mAccelSource = SENSOR_SOURCE_NONE;
            }
            if (mSec_now - mGyroTS_msec > MAXUPDATE_GYRO_MSEC) {
                mGyroSource = SENSOR_SOURCE_NONE;
            }
            if (mSec_now - mMagnetTS_msec > MAXUPDATE_MAGNET_MSEC) {
                mMagnetSource = SENSOR_SOURCE_NONE;
            }
            if (mSec_now - mGPSTS_msec > MAXUPDATE_GPS_MSEC) {
                mGPSSource = SENSOR_SOURCE_NONE;
            }
            if (mSec_now - mSPTS_msec > MAXUPDATE_SP_MSEC) {
                mSPSource = SENSOR_SOURCE_NONE;
            }
            if (mSec_now - mAirSpeedTS_msec > MAXUPDATE_AIRSPEED_MSEC) {
                mAirSpeedSource = SENSOR_SOURCE_NONE;
            }
            if (mSec_now - mRPYTS_msec > MAXUPDATE_RPY_MSEC) {
                mRPYSource = SENSOR_SOURCE_NONE;
            }
            if (mSec_now - mTurnSlipTS_msec > MAXUPDATE_TURNSLIP_MSEC) {
                mTurnSlipSource = SENSOR_SOURCE_NONE;
            }
            if (mSec_now - mCompassTS_msec > MAXUPDATE_COMPASS_MSEC) {
                mCompassSource = SENSOR_SOURCE_NONE;
            }
            // The check is skipped once the source is NONE, so the toast appears once per loss.
            if (mDeviceXplaneSource != SENSOR_SOURCE_NONE) {
                if (mSec_now - mDeviceXplaneTS_msec > MAXUPDATE_XPLANE_MSEC) {
                    mDeviceXplaneSource = SENSOR_SOURCE_NONE;
                    mApp.toast("X-Plane signal lost");
                }
            }


            deviceXplaneCheckStartStop();
        }

        // Tracker PREDICTION with gyro sensors every iteration
        if ((mRPYSource != SENSOR_SOURCE_XPLANE) && (mGyroSource != SENSOR_SOURCE_NONE)) {
            double dt = mSec_now - mRPYLastTimeUpdateGyros_msec;
            if (dt>100) dt=100;

            if (dt < 0)  {
                mRPYLastTimeUpdateGyros_msec = mSec_now;
                return;
            }
            mRPYLastTimeUpdateGyros_dt = dt;
            mRPYLastTimeUpdateGyros_msec = mSec_now;
            // J2Kalman gets dt in seconds along with the aligned, bias-corrected rates.
            J2Kalman.CtrackerPredict((float) dt / 1000f, mGyro[0], mGyro[1], mGyro[2]);
        }
        // Tracker UPDATE with acceleremeter sensors every second iteration
        if ((mRPYSource != SENSOR_SOURCE_XPLANE) && (mGyroSource != SENSOR_SOURCE_NONE) && (mAccelSource != SENSOR_SOURCE_NONE)) {
            if ((mIter % 2) == 1) {
                double dt = mSec_now - mRPYLastTimeUpdateAccels_msec;
                if (dt>100) dt=100;

                if (dt < 0)  {
                    mRPYLastTimeUpdateAccels_msec = mSec_now;
                    return;
                }
                mRPYLastTimeUpdateAccels_dt = dt;
                mRPYLastTimeUpdateAccels_msec = mSec_now;
                J2Kalman.CtrackerUpdate((float) dt / 1000f, (fastmode_enabled>0?1:0),
                        mAccel[0], mAccel[1], mAccel[2],
                        mGPSSource != SENSOR_SOURCE_NONE ? 1 : 0, mGPSLatitude, mGPSLongitude, mGPSAltitude, mGPSGroundSpeedPredicted,
                        mAirSpeedSource != SENSOR_SOURCE_NONE ? 1 : 0, get_HorizontalSpeed(),
                        mCompassSource != SENSOR_SOURCE_NONE ? 1 : 0, mCompassHeading
                );

                // Tracker READ
                float[] v = J2Kalman.CtrackerGetState();
                onRPYChanged(mGyroTS_msec, SENSOR_SOURCE_AEFIS, v[0], v[1], v[2]);
            }
        }
        // -----------------------------------------
        // now we have the best roll and pitch
        // lets calculate turn rate and slip

        if ((mRPYSource != SENSOR_SOURCE_NONE) && (mGyroSource != SENSOR_SOURCE_NONE) && (mAccelSource != SENSOR_SOURCE_NONE)) {
            // rotate the device gyro rates into the earth frame by undoing roll, pitch and yaw;
            // the resulting Z component is the turn rate
            float[] v1 = MyMath.rotate_around_gx(mGyro[0], mGyro[1], mGyro[2], -mRPYRollRad);
            float[] v2 = MyMath.rotate_around_gy(v1[0], v1[1], v1[2], -mRPYPitchRad);
            float[] v = MyMath.rotate_around_gz(v2[0], v2[1], v2[2], -mRPYYawRad);
            float sTurn = v[2];
            // Slip is the angle of lateral acceleration against vertical. Example: (0, 0, -9.8)
            // gives atan2(0, 9.8) = 0, and lateral 1.0 gives about 0.10 rad.
            float sSlip = (float) Math.atan2(mAccel[1], -mAccel[2]);
            onTurnSlipChanged(mGyroTS_msec, SENSOR_SOURCE_AEFIS, sTurn, sSlip);
        }

        // -----------------------------------------
        if ((mIter) % 50 == 1) { // every half a second
            // Runs on ticks 1, 51, 101 and so on, about twice a second.
            FlightHandler.step(mApp, get_HorizontalSpeed());
        }

        if ((mIter) % 100 == 1) { // every second
            // Passes the latest fix with its timestamp and the smoothed speed and bearing, about
            // once a second.
            Waypoints.set_cur(mGPSTS_msec, mGPSLatitude, mGPSLongitude, mGPSAltitude, mGPSGroundSpeedPredicted, mGPSBearingPredicted);
        }

        // Runs last in the tick. A tick that returned early because dt was negative skips it.
        predict_GPS();
    }

    /**
     * Uses compass heading while the compass is live, otherwise the smoothed GPS bearing.
     */
    public static float get_Heading() {
        if (mCompassSource != SENSOR_SOURCE_NONE) return mCompassHeading;
        else return mGPSBearingPredicted;
    }

    /**
     * Airspeed is preferred while it is live, otherwise smoothed GPS ground speed. It feeds the
     * compass tilt choice, the tracker update and FlightHandler.
     */
    private static float get_HorizontalSpeed() {
        if (mAirSpeedSource != SENSOR_SOURCE_NONE) return mAirSpeed;
        else return mGPSGroundSpeedPredicted;
    }

    /**
     * Barometric vertical speed is preferred while pressure is live, otherwise the twice-smoothed
     * GPS vertical speed.
     */
    public static float get_VerticalSpeed() {
        if (mSPSource != SENSOR_SOURCE_NONE) return mSPVerticalSpeed;
        else return mGPSVerticalSpeedPredicted;
    }


    // --------------------------------------------------------------------
    private static class MyLocationListener implements LocationListener {
        /**
         * Fixes are timestamped on receipt and ignored unless the GPS device is ENABLED. Every fix
         * reports HasFix and a satellite count of 1. Any exception while reading the Location is
         * logged and the fix is dropped.
         */
        public void onLocationChanged(Location location) {
            long mSec_now = SystemClock.elapsedRealtime();
            if (mDeviceInternalGPSStatus != DEVICE_STATUS_ENABLED) return;
            if (location == null) return;
            try {
                float lat = (float) location.getLatitude();
                float lon = (float) location.getLongitude();

                // Android GPS altitude is in meters. measuring against WGS1984 datum
                float alt = (float) location.getAltitude();
                float speed = location.getSpeed();
                float bearing = location.getBearing();

                // Here setting 1 subtracts the geoid height to get MSL, whereas the X-Plane path
                // adds it when the setting is 0. The two sources are brought to the same reference
                // in opposite directions.
                if (Options.pref_altimeter_gps_alt == 1) {
                    float geoidaltitudecorrection = MyGeoid.getAltitudeCorrection(lat, lon);
                    alt = alt - geoidaltitudecorrection; // we want MSL altitude
                    Log.d("onLocationChanged", String.format(Locale.US," alt = %.1f - %.1f", alt*MyMath.M2FT, geoidaltitudecorrection*MyMath.M2FT));
                } else {
                    Log.d("onLocationChanged", String.format(Locale.US," alt = %.1f ft", alt*MyMath.M2FT));
                }

                onGPSChanged(mSec_now, SENSOR_SOURCE_INTERNAL, 1, 1, lat, lon, alt, speed, bearing);
            } catch (Exception e) {
                Log.d("SensorMaster", "SensorMaster.onLocationChanged Exception");
            }
        }

        public void onProviderEnabled(String provider) {
            // Called when the provider is enabled by the user.
        }

        public void onProviderDisabled(String provider) {
            // Called when the provider is disabled by the user.
        }
    }

}// end of class
