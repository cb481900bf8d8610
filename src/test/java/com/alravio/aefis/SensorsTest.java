package com.alravio.aefis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's gyro, accelerometer and magnetometer through SensorMaster and the native tracker and
 * compass. The phone is mounted upright, screen to the pilot (portrait, rotation 0): SensorMaster
 * maps its axes to body x forward = -z, y right = +x, z down = -y. The simulated phone moves
 * through ZYX Euler angles (aerospace signs: roll > 0 right wing down, pitch > 0 nose up) in an
 * earth field of 20 uT north, 40 uT down.
 */
public class SensorsTest extends AefisTest {
    private static final double G = 9.80665, D = Math.PI / 180;
    private static final double[] FIELD = {20, 0, 40};
    private double fieldScale = 1;          // strength of the earth field against FIELD

    private ShadowSensorManager sensors;
    private Sensor gyro, accel, magnet;
    private double roll, pitch, yaw;         // attitude of the phone, rad
    private double[] ironOffset = {0, 0, 0}; // hard iron of the phone, body frame, uT
    private final List<Integer> compassStatus = new ArrayList<>();

    @Before
    public void phoneSensors() {
        // SensorMaster keeps its state in statics across tests; start it as a fresh process would
        for (String f : ("mGyroSource mAccelSource mMagnetSource mGPSSource mSPSource mAirSpeedSource mRPYSource"
                + " mCompassSource mTurnSlipSource mDeviceXplaneSource").split(" "))
            ReflectionHelpers.setStaticField(SensorMaster.class, f, 0);
        for (String f : "mCompassTS_msec mRPYTS_msec mTurnSlipTS_msec".split(" "))
            ReflectionHelpers.setStaticField(SensorMaster.class, f, 0L);
        for (String f : "mRPYRollRad mRPYPitchRad mCompassHeading mAirSpeed mGPSGroundSpeedPredicted".split(" "))
            ReflectionHelpers.setStaticField(SensorMaster.class, f, 0f);
        ReflectionHelpers.setStaticField(SensorMaster.class, "mCompassCalibrationStatus", 1);
        float[] a = ReflectionHelpers.getStaticField(SensorMaster.class, "mAccel");
        a[0] = 0; a[1] = 0; a[2] = (float) -G;
        // Options.init keeps the values of an earlier test where the fresh preferences hold none
        for (String f : "gyro0 gyro1 gyro2 accel0 accel1 accel2 rpy0 rpy1 rpy2".split(" "))
            ReflectionHelpers.setStaticField(Options.class, "pref_calib_offset_" + f, 0f);
        Arrays.fill(Options.pref_calib_mag_soft, 0);
        for (float[] row : Options.pref_calib_mag_hard)
            Arrays.fill(row, 0);
        Options.pref_sensors_xplane = 0;

        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        sensors.addSensor(accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** ActivityRoot after its start-up chain; SensorMaster's real-time timer is stopped and tick() steps it. */
    private ActivityRoot start() {
        ActivityRoot root = startRoot();
        SensorMaster.timerStop();
        return root;
    }

    /** NED vector v seen in the body frame of the phone: R'(yaw, pitch, roll) v */
    private double[] body(double[] v) {
        double a0 = Math.cos(yaw) * v[0] + Math.sin(yaw) * v[1], a1 = -Math.sin(yaw) * v[0] + Math.cos(yaw) * v[1];
        double b0 = Math.cos(pitch) * a0 - Math.sin(pitch) * v[2], b2 = Math.sin(pitch) * a0 + Math.cos(pitch) * v[2];
        return new double[]{b0, Math.cos(roll) * a1 + Math.sin(roll) * b2, -Math.sin(roll) * a1 + Math.cos(roll) * b2};
    }

    /** Sends a body-frame vector as the phone's own axes: x = body y, y = -body z, z = -body x */
    private void send(Sensor sensor, double[] b) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[]{(float) b[1], (float) -b[2], (float) -b[0]}).build());
    }

    /** 10 ms of the phone moving by the given Euler angle changes (rad), then SensorMaster's own tick */
    private void tick(double dRoll, double dPitch, double dYaw) {
        idle(10);
        double h = 0.01, cr = Math.cos(roll + dRoll / 2), sr = Math.sin(roll + dRoll / 2);
        double cp = Math.cos(pitch + dPitch / 2), sp = Math.sin(pitch + dPitch / 2);
        send(gyro, new double[]{(dRoll - dYaw * sp) / h, (dPitch * cr + dYaw * sr * cp) / h, (-dPitch * sr + dYaw * cr * cp) / h});
        roll += dRoll;
        pitch += dPitch;
        yaw += dYaw;
        send(accel, body(new double[]{0, 0, -G}));
        double[] m = body(FIELD);
        send(magnet, new double[]{fieldScale * m[0] + ironOffset[0], fieldScale * m[1] + ironOffset[1], fieldScale * m[2] + ironOffset[2]});
        ReflectionHelpers.<Runnable>getStaticField(SensorMaster.class, "Timer_Tick").run();
        if (compassStatus.isEmpty() || compassStatus.get(compassStatus.size() - 1) != SensorMaster.mCompassCalibrationStatus)
            compassStatus.add(SensorMaster.mCompassCalibrationStatus);
    }

    /** Moves the phone at an even rate by the given angles (degrees) over the given seconds */
    private void move(double seconds, double dRollDeg, double dPitchDeg, double dYawDeg) {
        int n = (int) Math.round(seconds * 100);
        for (int i = 0; i < n; i++)
            tick(dRollDeg * D / n, dPitchDeg * D / n, dYawDeg * D / n);
    }

    private void hold(double seconds) {
        move(seconds, 0, 0, 0);
    }

    @Test
    public void startupChainRunsToTheEndWithTrackerInit() {
        final List<Integer> values = new ArrayList<>();
        BroadcastReceiver status = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getIntExtra(MyApp.LBR_VALUE_INT, -1));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(status, new IntentFilter(MyApp.LBR_MESSAGE));
        J2Kalman.CtrackerPredict(0.1f, 5f, 0f, 0f); // a tracker rolled by 0.5 rad until J2Kalman.init resets it
        start();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(status);
        assertEquals(0, (int) values.get(values.size() - 1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Black and white only version"));
        assertEquals(0f, J2Kalman.CtrackerGetState()[0], 1e-6f);
    }

    @Test
    public void rolledAndPitchedPhoneGivesRollAndPitchWithAppSigns() {
        start();
        hold(2);
        assertEquals(0, SensorMaster.mStartupDeviceRotation);
        assertEquals(0, SensorMaster.mRPYRollRad, 0.5 * D);
        assertEquals(0, SensorMaster.mRPYPitchRad, 0.5 * D);
        move(1, 30, 0, 0); // right wing down
        hold(2);
        assertEquals(-30 * D, SensorMaster.mRPYRollRad, 2 * D);
        assertEquals(0, SensorMaster.mRPYPitchRad, 2 * D);
        move(1, -50, 0, 0); // left wing down 20
        move(1, 0, -10, 0); // nose down 10
        hold(2);
        assertEquals(20 * D, SensorMaster.mRPYRollRad, 2 * D);
        assertEquals(10 * D, SensorMaster.mRPYPitchRad, 2 * D);
    }

    @Test
    public void headingFollowsTheTurnOfThePhone() {
        start();
        hold(3);
        assertEquals(SensorMaster.SENSOR_SOURCE_AEFIS, SensorMaster.mCompassSource);
        assertEquals(0, MyMath.fangle_dif_m180_p180(SensorMaster.get_Heading(), 0), 2);
        move(3, 0, 0, 90); // yaw right
        hold(3);
        assertEquals(90, SensorMaster.get_Heading(), 2);
    }

    /** A turn through all headings level, then rolled 60 degrees each way, then pitched 60 degrees each way */
    private void spinThroughHeadingsAndTilts() {
        compassStatus.clear();
        for (double r : new double[]{0, 60, -60}) {
            move(1, r, 0, 0);
            move(6, 0, 0, 360);
            move(1, -r, 0, 0);
        }
        for (double p : new double[]{60, -60}) {
            move(1, 0, p, 0);
            move(6, 0, 0, 360);
            move(1, 0, -p, 0);
        }
    }

    /** Opens "Calibrate compass" on the main menu and presses Start in its dialog */
    private void calibrateFromMenu(ActivityRoot root) {
        root.mViewPager.setCurrentItem(4, false);
        idle(100);
        Button b = root.findViewById(R.id.b_menu_calibrate_compass);
        b.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(3, root.mViewPager.getCurrentItem());
    }

    @Test
    public void compassCalibrationOverManyDirectionsStoresTheHardIronOffset() {
        ironOffset = new double[]{15, -10, 8};
        ActivityRoot root = start();
        hold(2);
        calibrateFromMenu(root);
        spinThroughHeadingsAndTilts();
        int end = compassStatus.size();
        assertEquals(List.of(4, 3, 2, 1), compassStatus.subList(end - 4, end));
        for (int i = 0; i < 3; i++) {
            assertEquals(ironOffset[i], Options.pref_calib_mag_soft[i], 1);
            assertEquals(ironOffset[i], PreferenceManager.getDefaultSharedPreferences(app).getFloat("pref_calib_mag_soft" + i, 0), 1);
            assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getFloat("pref_calib_mag_hard" + i + i, 0), 0.05);
        }
        move(3, 0, 0, 90);
        hold(3);
        assertEquals(90, SensorMaster.get_Heading(), 2);
    }

    @Test
    public void compassCalibrationRejectsTooWeakAndTooStrongFields() {
        ActivityRoot root = start();
        hold(2);
        fieldScale = 0.2; // 9 uT
        calibrateFromMenu(root);
        spinThroughHeadingsAndTilts();
        assertEquals(List.of(4, -2, 1), compassStatus);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Calibration failed! Weak magnetic field."));
        fieldScale = 3; // 134 uT
        hold(1);
        calibrateFromMenu(root);
        spinThroughHeadingsAndTilts();
        assertEquals(List.of(4, -3, 1), compassStatus);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Calibration failed! Distorted magnetic field."));
    }

    @Test
    public void compassCalibrationWithThePhoneHeldStillFailsWithTooFewData() {
        ActivityRoot root = start();
        hold(2);
        calibrateFromMenu(root);
        compassStatus.clear();
        hold(16);
        assertEquals(List.of(4, -1, 1), compassStatus);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Calibration failed! Too few data."));
    }
}
