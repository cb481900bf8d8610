/*
 * Exercises the EFIS page by drawing its frames onto a recording canvas and feeding it touches,
 * sensor events and static state directly. start() launches ActivityRoot with fixed preferences
 * and lets its start-up run. It then stops SensorMaster's timer, so tests call step() themselves,
 * and collects the action code the page broadcasts for each tap. frame() runs one render pass
 * through AppHost.drawFrame onto a FrameCanvas that records where each text and bitmap was drawn;
 * tests then tap or sample those places. Options, SensorMaster, MyTutorial and FlightHandler keep
 * their state in statics, so each test snapshots them beforehand and restores them afterwards.
 */
package com.alravio.aefis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The EFIS page (page 3): its frame, taps, info windows, tutorial, flight alarms and calibrations. */
public class EfisTest extends AefisTest {
    /**
     * Created by launch() and torn down in restoreStatics; null when a test never launched.
     */
    private ActivityController<ActivityRoot> controller;
    private ActivityRoot root;
    private TextureViewThread efis;
    /**
     * Action codes received from the page's broadcasts; tap() clears it first, so it holds only
     * that tap's codes.
     */
    private final List<Integer> actions = new ArrayList<>();
    /**
     * Values of static fields saved before each test and written back after it.
     */
    private final Map<Field, Object> statics = new HashMap<>();
    /**
     * JUnit builds a new instance for every test, so these copies are taken before that test
     * changes anything. The statics snapshot skips arrays, so the calibration arrays are kept
     * here.
     */
    private final float[] magSoft = Options.pref_calib_mag_soft.clone();
    private final float[][] magHard = {Options.pref_calib_mag_hard[0].clone(), Options.pref_calib_mag_hard[1].clone(), Options.pref_calib_mag_hard[2].clone()};

    /** A canvas that also notes where each text was drawn (centre, in screen pixels). */
    static class FrameCanvas extends Canvas {
        final Bitmap bitmap;
        final Map<String, PointF> at = new LinkedHashMap<>();
        final List<Integer> bitmaps = new ArrayList<>(); // centre colour of each bitmap drawn into a rectangle

        FrameCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
            // Samples the source bitmap's centre pixel, so a test can tell which icon was drawn;
            // the tutorial test uses this to check the hand colours.
            bitmaps.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
            super.drawBitmap(b, src, dst, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // x,y is where the text's baseline starts. Adding half the measured width and lifting
            // by a third of the text size approximates the glyphs' centre: width 40 at x = 100 and
            // size 30 at y = 200 give (120, 190).
            float[] p = {x + paint.measureText(text) / 2, y - paint.getTextSize() / 3};
            // Applying the canvas's current matrix turns the point into screen pixels, even for
            // text drawn inside translated or rotated instruments.
            getMatrix().mapPoints(p);
            // Only the first place a text is drawn is kept, so a value that appears twice, like a
            // heading on both strip and HSI, is found where it was drawn first.
            at.putIfAbsent(text, new PointF(p[0], p[1]));
            super.drawText(text, x, y, paint);
        }

        boolean shows(String... texts) {
            // True only when every given text was drawn at least once; with no texts it is true.
            for (String t : texts) if (!at.containsKey(t)) return false;
            return true;
        }

        int pixel(float x, float y) {
            // The coordinates are truncated to whole pixels.
            return bitmap.getPixel((int) x, (int) y);
        }
    }

    @Before
    public void keepStatics() throws Exception {
        // a new process: no receivers left in the local broadcast manager by earlier tests' activities
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Only non-final statics of primitive or String type are saved. Arrays and collections are
        // not, so the calibration arrays are copied separately, and any list a test fills must be
        // emptied by the tests themselves.
        for (Class<?> c : new Class<?>[]{Options.class, SensorMaster.class, MyTutorial.class, FlightHandler.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && (f.getType().isPrimitive() || f.getType() == String.class)) {
                    f.setAccessible(true);
                    statics.put(f, f.get(null));
                }
            }
        }
    }

    @After
    public void restoreStatics() throws Exception {
        // The activity is torn down before the values are written back, so anything its teardown
        // changes is replaced by the snapshot.
        if (controller != null) controller.pause().stop().destroy();
        for (Map.Entry<Field, Object> e : statics.entrySet()) e.getKey().set(null, e.getValue());
        // Copied into the existing arrays rather than replacing them, three values per row.
        System.arraycopy(magSoft, 0, Options.pref_calib_mag_soft, 0, 3);
        for (int i = 0; i < 3; i++) System.arraycopy(magHard[i], 0, Options.pref_calib_mag_hard[i], 0, 3);
    }

    // ---------------------------------------------------------------- helpers

    /** ActivityRoot started with the app's default settings (Options keeps earlier tests' values as fallbacks). */
    private void launch() {
        SharedPreferences.Editor e = prefs().edit().putInt("tutorial_state", 0)
                .putFloat("pref_altimeter_qnh", 1013.25f).putFloat("pref_altimeter_pressureoffset", 0);
        String[] keys = {"pref_units_hspeed", "pref_units_altitude", "pref_units_vspeed", "pref_units_pressure", "pref_units_time",
                "pref_sources_speed", "pref_sources_alt", "pref_sources_heading_strip", "pref_sources_heading_hsi",
                "pref_display_layout", "pref_display_theme", "pref_display_tc", "pref_display_vspeed_step", "pref_specs_sound"};
        // Paired with keys by index, so the two arrays must stay the same length. For example,
        // pref_display_layout 1 is the layout with the HSI.
        int[] values = {2, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 2, 1};
        for (int i = 0; i < keys.length; i++) e.putInt(keys[i], values[i]);
        e.commit();
        // The levelling window is only a static, not a preference, so it is closed here
        // explicitly.
        Options.cur_show_levelahrs = false;
        controller = Robolectric.buildActivity(ActivityRoot.class, new Intent(app, ActivityRoot.class)).setup();
        root = controller.get();
        // Fragment 3 of the pager is the EFIS page; its view is the TextureViewThread that frame()
        // draws and touch() targets.
        efis = (TextureViewThread) ((FragmentPagerAdapterCustom) root.mViewPager.getAdapter()).getFragment(3).getView();
    }

    private void start() {
        launch();
        // Lets the start-up chain finish, as AefisTest.startRoot does.
        idle(6000);
        SensorMaster.timerStop(); // the test steps SensorMaster itself: no wall-clock ticks
        idle(10);
        // Registered only after start-up, so actions holds just the codes from the test's own
        // taps; a broadcast without the extra records 0.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(TextureViewThread.ACTION_TEXTUREVIEW_ACTION, 0));
            }
        }, new IntentFilter(TextureViewThread.ACTION_TEXTUREVIEW));
    }

    /** Live sensors as they report: gyro, accelerometer and GPS present, nothing calibrating. */
    private static void healthy() {
        SensorMaster.mGyroSource = SensorMaster.SENSOR_SOURCE_INTERNAL;
        SensorMaster.mAccelSource = SensorMaster.SENSOR_SOURCE_INTERNAL;
        SensorMaster.mGPSSource = SensorMaster.SENSOR_SOURCE_INTERNAL;
        SensorMaster.mGPSHasFix = 1;
        SensorMaster.mGyroCalibrationStatus = 0;
        SensorMaster.mAccelCalibrationStatus = 0;
        SensorMaster.mAccelCalibrationAHRSStatus = 0;
        SensorMaster.mCompassCalibrationStatus = 1;
    }

    /** The instruments' sources as the sensors report them: airspeed, pressure, compass, GPS. */
    private static void instruments() {
        healthy();
        SensorMaster.mAirSpeedSource = SensorMaster.SENSOR_SOURCE_XPLANE;
        SensorMaster.mAirSpeed = 100 / 1.94384449f;             // 100 kt
        SensorMaster.mSPSource = SensorMaster.SENSOR_SOURCE_INTERNAL;
        SensorMaster.mSPAltitude = 1234 * 0.3048f;              // 1234 ft
        SensorMaster.mCompassSource = SensorMaster.SENSOR_SOURCE_AEFIS;
        SensorMaster.mCompassHeading = 123;
        SensorMaster.mGPSBearingPredicted = 250;
    }

    private FrameCanvas frame() {
        // The bitmap matches the view's size; drawFrame re-initialises the page's geometry when
        // that size changed.
        FrameCanvas c = new FrameCanvas(Bitmap.createBitmap(efis.getWidth(), efis.getHeight(), Bitmap.Config.ARGB_8888));
        AppHost.drawFrame(efis, c);
        return c;
    }

    private float geo(String field) {
        // Reads a private layout value of the page by reflection; Number covers both int and float
        // fields.
        return ReflectionHelpers.<Number>getField(efis, field).floatValue();
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at the given view coordinates, with down time and event time
        // equal.
        efis.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private int tap(float x, float y) {
        // The 100 ms holds stay well below the 900 ms used for a long press. The result is the
        // first code broadcast, or −1 when the page broadcast nothing.
        actions.clear();
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(100);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
        return actions.isEmpty() ? -1 : actions.get(0);
    }

    private int tap(FrameCanvas c, String text) {
        // The text must have been drawn on c; its recorded centre is tapped.
        PointF p = c.at.get(text);
        return tap(p.x, p.y);
    }

    private void twoFingers(float x, float y) {
        // The second pointer gets id 1 and sits 60 px to the right of the first.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = x;
        pc[0].y = y;
        pc[1].x = x + 60;
        pc[1].y = y;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A pointer's index goes into the ACTION_POINTER_INDEX bits of the action, so POINTER_DOWN
        // or POINTER_UP or-ed with this refers to pointer 1.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Both pointer events carry both pointers; the gesture ends with the first finger's up and
        // a 100 ms idle.
        efis.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | second, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        efis.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | second, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    /** One reading of a phone sensor, in Android's device axes, through SensorMaster's listener. */
    private void sense(int type, float... values) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The event goes to the listeners registered with the shadow sensor manager, which include
        // SensorMaster's, and is stamped with the current elapsed time.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private static void step() {
        // Calls SensorMaster's private step by reflection, standing in for the timer that start()
        // stopped.
        ReflectionHelpers.callStaticMethod(SensorMaster.class, "step");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String toast() {
        // valueOf turns a missing toast into "null", so contains() fails the assertion rather than
        // throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- 1. the frame

    @Test
    public void frameShowsTheSensorValuesInBothLayouts() {
        start();
        // climbing: the pressure falls 0.05 hPa every 100 ms
        for (int i = 0; i < 60; i++) {
            // Sixty readings 100 ms apart take the pressure from 1000 to 997.05 hPa over 6 s.
            sense(Sensor.TYPE_PRESSURE, 1000f - i * 0.05f);
            idle(100);
        }
        instruments();
        SensorMaster.mGPSGroundSpeedPredicted = 30.9f;
        SensorMaster.mRPYPitchRad = 0;
        SensorMaster.mRPYRollRad = 0;
        SensorMaster.mTurnSlipSlip = 0;
        SensorMaster.mTurnSlipTurn = 0;
        // Layout 0 is the attitude layout without the HSI.
        Options.pref_display_layout = 0;

        FrameCanvas level = frame();
        assertTrue(level.shows("100", "kt", "IAS", "234", "ft", "Baro", "QNH 1013", "123", "MAG", "2 MIN"));
        assertFalse("no HSI in layout 0", level.shows("GPS Data"));
        // Geometry is read from the page, so sample points scale with the screen.
        float cx = geo("vah_cx"), cy = geo("vah_cy"), s = geo("vah_scale");
        // Sampled 65 scale units left of centre and 17 above or below it, where a level horizon
        // puts sky and earth.
        int sky = level.pixel(cx - 65 * s, cy - 17 * s), earth = level.pixel(cx - 65 * s, cy + 17 * s);
        assertEquals(0xFF000000, sky);
        assertEquals(0xFF707070, earth);
        // The same sky colour on the right shows the horizon is level.
        assertEquals(sky, level.pixel(cx + 65 * s, cy - 17 * s));
        // vertical speed: a climb raises the bar from the centre towards the positive marks
        float vx = geo("alt_xvSpeed") + 4 * s, vbox = geo("alt_speed_vBoxSize");
        // Just above the centre the bar is painted light grey; just below it is not, so the bar
        // extends upward for a climb.
        assertEquals(0xFFBBBBBB, level.pixel(vx, cy - vbox / 2));
        assertNotEquals(0xFFBBBBBB, level.pixel(vx, cy + vbox / 2));
        assertTrue("positive vertical speed marks above the centre", level.at.get("16").y < cy && level.at.get("-16").y > cy);
        // ball in the middle of its tube, turn coordinator level
        float bx = geo("slipBall_circlecx"), by = geo("slipBall_circlecy") + geo("slipBall_circleR");
        float wingX = cx + 0.8f * geo("turnCoordinator_rx"), wingY = geo("turnCoordinator_cy");
        assertEquals(0xFF000000, level.pixel(bx, by));
        assertEquals(0xFFFFFFFF, level.pixel(wingX, wingY));

        // right bank (X-Plane's roll sign): the earth rises on the right; slipping; turning
        SensorMaster.mRPYRollRad = (float) Math.toRadians(-20);
        SensorMaster.mTurnSlipSlip = 0.5f;
        SensorMaster.mTurnSlipTurn = 0.2f;
        FrameCanvas banked = frame();
        assertEquals(sky, banked.pixel(cx - 65 * s, cy - 17 * s));
        assertEquals(earth, banked.pixel(cx + 65 * s, cy - 17 * s));
        assertNotEquals(0xFF000000, banked.pixel(bx, by));
        assertNotEquals(0xFFFFFFFF, banked.pixel(wingX, wingY));

        // Layout 1 adds the HSI and its data boxes.
        Options.pref_display_layout = 1;
        FrameCanvas hsi = frame();
        assertTrue(hsi.shows("100", "234", "123", "250", "GPS Data", "58 kt", "Battery", "Destination", "(no FP)", "ETE", "ETA", "Time"));
        // the HSI card turns: at heading 250 its N sits right of and below the centre
        assertTrue(hsi.at.get("N").x > geo("vhsi_cx") && hsi.at.get("N").y > geo("vhsi_cy"));
    }

    @Test
    public void themesFollowTheLicence() {
        start();
        healthy();
        SensorMaster.mRPYRollRad = 0;
        SensorMaster.mRPYPitchRad = 0;
        // The sky colour of each theme, sampled at the same point as in the level frame.
        int[] sky = {0xFF000000, 0xFF707070, 0xFF1010D0, 0xFF5A96C3};
        for (int theme = 0; theme < 4; theme++) {
            for (int license : new int[]{MyApp.LICENSE_FREE, MyApp.LICENSE_PRO}) {
                app.mLicense = license;
                pref("pref_display_theme", theme);
                // init re-reads the stored theme and applies the licence.
                Options.init(app);
                // The free licence falls back to theme 0 for themes 2 and 3: theme 3 under the
                // free licence shows 0xFF000000.
                int shown = license == MyApp.LICENSE_FREE && theme >= 2 ? 0 : theme;
                assertEquals(shown, Options.pref_display_theme);
                FrameCanvas c = frame();
                assertEquals("theme " + theme + " licence " + license, sky[shown],
                        c.pixel(geo("vah_cx") - 65 * geo("vah_scale"), geo("vah_cy") - 17 * geo("vah_scale")));
                assertTrue(c.shows("2 MIN", "GPS Data"));
            }
        }
    }

    // ---------------------------------------------------------------- 2. touch actions

    @Test
    public void tapsOnTheInstrumentsToggleUnitsSourcesQnhAndDestination() {
        start();
        instruments();
        FrameCanvas c = frame();
        // qx lies 10 scale units left of the "ft" label, on the altimeter tape; a quarter bar
        // above or below the centre picks the tape's upper or lower half.
        float qx = c.at.get("ft").x - 10 * geo("vah_scale"), cy = geo("vah_cy"), bar = geo("alt_speed_barSize");

        assertEquals(108, tap(qx, cy - bar / 4));                   // QNH+ on the upper half of the tape
        // From the 1013.25 set in launch, one QNH+ step gives exactly 1014, not 1014.25.
        assertEquals(1014f, Options.pref_altimeter_qnh, 0.01f);
        Options.pref_units_pressure = 1;
        assertEquals(109, tap(qx, cy + bar / 4));                   // QNH- in inHg
        assertEquals(29.93f, Options.Pressure_SI2Unit(Options.pref_altimeter_qnh, 1), 0.001f);
        assertEquals(104, tap(c, "100"));                           // speed units kt -> km/h
        assertEquals(0, Options.pref_units_hspeed);
        assertEquals(105, tap(c, "IAS"));                           // speed source
        assertEquals(1, Options.pref_sources_speed);
        assertEquals(101, tap(c, "ft"));                            // altitude units
        assertEquals(0, Options.pref_units_altitude);
        assertEquals(102, tap(c, "Baro"));                          // altitude source
        assertEquals(1, Options.pref_sources_alt);
        assertEquals(103, tap(c, "100 ft/min"));                    // vertical speed units
        assertEquals(2, Options.pref_units_vspeed);
        assertEquals(106, tap(c, "123"));                           // compass strip heading source
        assertEquals(1, Options.pref_sources_heading_strip);
        assertEquals(107, tap(c, "2 MIN"));                         // turn coordinator off
        assertEquals(0, Options.pref_display_tc);
        // With the turn coordinator off, its label is no longer drawn.
        assertFalse(frame().shows("2 MIN"));
        assertEquals(201, tap(c, "250"));                           // HSI heading source
        assertEquals(0, Options.pref_sources_heading_hsi);
        assertEquals(203, tap(c, "Time"));                          // time zone
        assertEquals(0, Options.pref_units_time);
        // The list is emptied first, so the destination tap finds no flight plan.
        Waypoints.points.clear();
        assertEquals(202, tap(c, "Destination"));                   // destination, without a flight plan
        assertTrue(toast().contains("No waypoints defined"));
        Waypoints.points.add(new Waypoint("LGIR - Heraklion", 35.34, 25.18));
        Waypoints.points.add(new Waypoint("LGSR - Santorini", 36.40, 25.48));
        for (String des : new String[]{"LGIR", "LGSR", "LGIR"}) {   // cycles through the flight plan
            assertEquals(202, tap(c, "Destination"));
            assertTrue(frame().shows(des));
        }

        // without airspeed or pressure the sources stay on GPS and say so
        SensorMaster.mAirSpeedSource = 0;
        SensorMaster.mSPSource = 0;
        assertEquals(105, tap(c, "IAS"));
        assertEquals(102, tap(c, "Baro"));
        // Both sources stay at 1 after the taps, and the toasts explain why.
        assertEquals(1, Options.pref_sources_speed);
        assertEquals(1, Options.pref_sources_alt);
        assertTrue(toast().contains("Only GPS (ground) speed available") && toast().contains("Only GPS altitude available"));
    }

    @Test
    public void longPressSwitchesTheLayoutAndTwoFingersTheLevellingWindow() {
        start();
        healthy();
        // A point in the upper quarter of the page, away from the instruments' tap areas.
        float x = efis.getWidth() / 2f, y = efis.getHeight() / 4f;
        actions.clear();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Held for 900 ms, which the page takes as a long press.
        idle(900);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
        // Only the long-press code is broadcast, and the layout goes from 1, set in launch, to 0.
        assertEquals(List.of(701), actions);
        assertEquals(0, Options.pref_display_layout);
        assertFalse(frame().shows("GPS Data"));

        twoFingers(x, y);
        assertTrue(Options.cur_show_levelahrs);
        assertTrue(frame().shows("Auto", "Close"));
        twoFingers(x, y);
        assertFalse(Options.cur_show_levelahrs);
        assertFalse(frame().shows("Auto"));
        // not while a calibration runs
        SensorMaster.mCompassCalibrationStatus = 4;
        assertTrue(frame().shows("Calibrating", "Stop"));
        twoFingers(x, y);
        // While a calibration is shown, two fingers do not open the levelling window.
        assertFalse(Options.cur_show_levelahrs);
    }

    // ---------------------------------------------------------------- 3. info windows (and 6. calibrations saved)

    /** What the next start reads: a new process knows no calibration until Options.init loads it. */
    private void nextStart() {
        // Clears the in-memory calibration, so the values asserted after init can only come from
        // the stored preferences.
        Options.pref_calib_offset_gyro0 = Options.pref_calib_offset_gyro1 = Options.pref_calib_offset_gyro2 = 0;
        Options.pref_calib_offset_accel0 = Options.pref_calib_offset_accel1 = Options.pref_calib_offset_accel2 = 0;
        Options.pref_calib_offset_rpy0 = Options.pref_calib_offset_rpy1 = Options.pref_calib_offset_rpy2 = 0;
        // Filled in place, so the arrays keep their identity.
        java.util.Arrays.fill(Options.pref_calib_mag_soft, 0);
        for (float[] row : Options.pref_calib_mag_hard) java.util.Arrays.fill(row, 0);
        Options.init(app);
    }

    private void menu(int button) {
        // Page 4 is the main menu; the switch is made without animation.
        root.mViewPager.setCurrentItem(4, false);
        idle(100);
        root.findViewById(button).performClick();
        // 500 ms lets the dialog appear or the pager change page.
        idle(500);
    }

    /** A menu button whose dialog is answered with "Start". */
    private void menuStart(int button) {
        menu(button);
        // Answers the newest dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    @Test
    public void appStatusWhileLoadingThenMissingSensors() {
        SensorMaster.mGyroSource = SensorMaster.mAccelSource = SensorMaster.mGPSSource = 0; // a new process
        launch();
        // as the render thread does when it starts
        LocalBroadcastManager.getInstance(app).registerReceiver(
                ReflectionHelpers.<BroadcastReceiver>getField(efis, "mLocalBroadcastReceiver"), new IntentFilter(MyApp.LBR_MESSAGE));
        // At 2.1 s the page reports loading airports, and at 3.1 s initializing dynamics; by 7.1 s
        // the wait message is gone.
        idle(2100);
        assertTrue(frame().shows("Please wait", "Loading airports"));
        idle(1000);
        assertTrue(frame().shows("Please wait", "Initializing dynamics"));
        idle(4000);
        // The timer is stopped so that no further ticks run during the checks that follow.
        SensorMaster.timerStop();
        FrameCanvas c = frame();
        assertFalse(c.shows("Please wait"));
        // no phone sensor has reported yet
        assertTrue(c.shows("Sensors missing", "No gyroscopes", "No accelerometers", "No GPS"));
        healthy();
        SensorMaster.mGPSSource = 0;
        c = frame();
        assertTrue(c.shows("Horizon incorrect", "No GPS"));
        assertFalse(c.shows("No gyroscopes"));
        healthy();
        assertFalse(frame().shows("Horizon incorrect"));
    }

    @Test
    public void levellingWindowNudgesAndAutoLevelsTheOffsetsKeptForNextStart() {
        start();
        // Accelerometer offsets and levelling are reset, so the results below depend only on this
        // test.
        Options.update_pref_calib_offset_accel(0, 0, 0);
        SensorMaster.calibrateAHRSReset();
        menu(R.id.b_menu_calibrate_ahrs);
        assertEquals(3, root.mViewPager.getCurrentItem());
        instruments();
        SensorMaster.mAirSpeed = 0;                                 // on the ground
        FrameCanvas c = frame();
        assertTrue(c.shows("Auto", "Close"));
        // d is 60 scale units; taps at the corners, top, bottom and sides of the window produce
        // codes 601 to 606.
        float cx = geo("vah_cx"), cy = geo("vah_cy"), d = 60 * geo("vah_scale");
        // Each nudge moves an offset by 0.5°. Two taps raise and one lowers, leaving each axis one
        // step from zero, 0.008727 rad. For the third axis, 606 raises and 605 lowers.
        float half = (float) Math.toRadians(0.5);
        assertEquals(601, tap(cx + d, cy - d));
        assertEquals(601, tap(cx + d, cy - d));
        assertEquals(602, tap(cx - d, cy - d));
        assertEquals(603, tap(cx, cy - d));
        assertEquals(603, tap(cx, cy - d));
        assertEquals(604, tap(cx, cy + d));
        assertEquals(605, tap(cx + d, cy));
        assertEquals(606, tap(cx - d, cy));
        assertEquals(606, tap(cx - d, cy));
        assertEquals(half, Options.pref_calib_offset_rpy0, 1e-6);
        assertEquals(half, Options.pref_calib_offset_rpy1, 1e-6);
        assertEquals(half, Options.pref_calib_offset_rpy2, 1e-6);
        // The window shows the offset in degrees.
        assertTrue(frame().shows("0.5"));
        // −1 means no broadcast at all, and the speed source stays unchanged.
        assertEquals(-1, tap(c, "IAS"));                           // the window takes the instruments' taps
        assertEquals(0, Options.pref_sources_speed);

        // Auto: the phone rocks between 1 and 3 degrees of roll while the window counts: 2 on average
        sense(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        sense(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
        assertEquals(607, tap(c, "Auto"));
        assertTrue(frame().shows("AHRS", "levelling", "0%"));
        float roll = (float) Math.toRadians(2);
        // g[0] is gravity at 1° of roll and g[1] at 3°, split between the device x and y axes. At
        // 1°, x = −9.80665 × sin 1° ≈ −0.171 and y ≈ 9.805.
        float[][] g = new float[2][];
        for (int k = 0; k < 2; k++) {
            double r = Math.toRadians(1 + 2 * k);
            g[k] = new float[]{(float) (-9.80665 * Math.sin(r)), (float) (9.80665 * Math.cos(r)), 0};
        }
        // Alternating readings average to 2°; 150 of them show 50%, so a full run takes 300.
        for (int i = 0; i < 150; i++) sense(Sensor.TYPE_ACCELEROMETER, g[i % 2]);
        assertTrue(frame().shows("50%"));
        for (int i = 0; i < 150; i++) sense(Sensor.TYPE_ACCELEROMETER, g[i % 2]);
        assertTrue(frame().shows("levelling", "OK"));
        idle(1100);
        // After the OK has been shown for 1.1 s, one step closes the levelling display.
        step();
        c = frame();
        assertFalse(c.shows("levelling"));
        assertTrue(c.shows("Auto", "2.0"));
        // Auto replaces the nudges: roll becomes 2° (0.0349 rad), and the other two offsets return
        // to zero.
        assertEquals(roll, Options.pref_calib_offset_rpy0, 1e-4);
        assertEquals(0, Options.pref_calib_offset_rpy1, 1e-4);
        assertEquals(0, Options.pref_calib_offset_rpy2, 1e-6);

        // not in flight (cruising at 40 m/s with a GPS fix)
        instruments();
        SensorMaster.mAirSpeed = SensorMaster.mGPSGroundSpeedPredicted = 40;
        // At 40 m/s with a GPS fix, this step puts FlightHandler in flight.
        FlightHandler.step(app, 40);
        assertEquals(607, tap(c, "Auto"));
        assertTrue(toast().contains("Auto adjusting not permitted while in flight"));
        // The refused Auto leaves the levelling status at 0.
        assertEquals(0, SensorMaster.mAccelCalibrationAHRSStatus);
        assertEquals(608, tap(c, "Close"));
        assertFalse(Options.cur_show_levelahrs);
        assertFalse(frame().shows("Close"));

        nextStart();
        assertEquals(roll, Options.pref_calib_offset_rpy0, 1e-4);
        assertEquals(roll, prefs().getFloat("pref_calib_offset_rpy0", 0), 1e-4);
    }

    @Test
    public void sensorCalibrationShowsProgressAndTheBiasKeptForNextStart() {
        start();
        healthy();
        // Readings arrive before the calibration starts, so values already exist when it begins.
        sense(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0.03f);
        sense(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.9f, 0.2f);
        menuStart(R.id.b_menu_calibrate_sensors);
        assertEquals(3, root.mViewPager.getCurrentItem());
        assertTrue(frame().shows("Calibrating", "sensors", "Gyroscopes", "Accelerometers", "0%"));
        // 249 pairs show 50%, and 260 more finish the calibration.
        for (int i = 0; i < 249; i++) {
            sense(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0.03f);
            sense(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.9f, 0.2f);
        }
        assertTrue(frame().shows("50%"));
        for (int i = 0; i < 260; i++) {
            sense(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0.03f);
            sense(Sensor.TYPE_ACCELEROMETER, 0.1f, 9.9f, 0.2f);
        }
        FrameCanvas c = frame();
        assertTrue(c.shows("Gyroscopes", "OK"));
        assertFalse(c.shows("50%"));
        idle(1100);
        // After the OK has been shown for 1.1 s, one step closes the calibration display.
        step();
        assertFalse(frame().shows("Calibrating"));
        // device axes (x right, y up, z out) to SensorMaster's (forward, right, down)
        float[] gyro = {-0.03f, 0.01f, -0.02f}, accel = {-0.2f, 0.1f, -9.9f + 9.80665f};
        nextStart();
        assertEquals(gyro[0], Options.pref_calib_offset_gyro0, 1e-5);
        assertEquals(gyro[1], Options.pref_calib_offset_gyro1, 1e-5);
        assertEquals(gyro[2], Options.pref_calib_offset_gyro2, 1e-5);
        assertEquals(accel[0], Options.pref_calib_offset_accel0, 1e-5);
        assertEquals(accel[1], Options.pref_calib_offset_accel1, 1e-5);
        assertEquals(accel[2], Options.pref_calib_offset_accel2, 1e-5);

        // held at 45 degrees no axis carries gravity
        SensorMaster.calibrateSensorsStart();
        // 6.9 on both x and y is about 9.76 in total, split equally between the two axes.
        sense(Sensor.TYPE_ACCELEROMETER, 6.9f, 6.9f, 0);
        assertTrue(frame().shows("ERROR"));
        assertTrue(toast().contains("Please position your device correctly"));
    }

    /** Field readings first..first+count of 40 spread over a sphere (device axes), 100 ms apart, gyro and accelerometer alive. */
    private void turnPhone(int first, int count, float radius, float... centre) {
        for (int i = first; i < first + count; i++) {
            // z takes 40 evenly spaced heights (2k+1)/40 inside ±1, and r is the circle radius at
            // that height. The angle advances by π(3−√5) per reading, spreading points over the
            // sphere; for i = 0, z = 0.975 and r ≈ 0.222. The height repeats every 40 readings,
            // while the angle keeps turning.
            double z = 1 - (2 * (i % 40) + 1.0) / 40, r = Math.sqrt(1 - z * z), a = i * Math.PI * (3 - Math.sqrt(5));
            idle(100);
            sense(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
            sense(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
            // Gyro and accelerometer readings keep those sensors alive, and two steps run
            // SensorMaster before each field reading arrives.
            step();
            step();
            sense(Sensor.TYPE_MAGNETIC_FIELD, centre[0] + (float) (radius * r * Math.cos(a)),
                    centre[1] + (float) (radius * r * Math.sin(a)), centre[2] + (float) (radius * z));
        }
    }

    @Test
    public void compassCalibrationShowsProgressStopsFailsAndKeepsItsResultForNextStart() {
        start();
        healthy();
        // One reading is enough for the compass source to be reported as AEFIS.
        turnPhone(0, 1, 45, 5, -8, 12);
        assertEquals(SensorMaster.SENSOR_SOURCE_AEFIS, SensorMaster.mCompassSource);
        menuStart(R.id.b_menu_calibrate_compass);
        turnPhone(0, 4, 45, 5, -8, 12);
        FrameCanvas c = frame();
        // Four readings are too few, so the window reports that the data is insufficient.
        assertTrue(c.shows("Calibrating", "Insufficient", "Stop"));
        assertEquals(608, tap(c, "Stop"));
        // The window closes only after a further reading once Stop was tapped.
        turnPhone(4, 1, 45, 5, -8, 12);
        assertFalse(frame().shows("Calibrating"));

        // a weak field fails
        menuStart(R.id.b_menu_calibrate_compass);
        // Forty readings on a sphere of radius 5 round the origin end with the weak-field message.
        turnPhone(0, 40, 5, 0, 0, 0);
        assertTrue(toast().contains("Weak magnetic field"));
        turnPhone(0, 1, 5, 0, 0, 0);
        assertFalse(frame().shows("Calibrating"));

        // turning the phone all round: progress, then the result is stored and the window closes
        menuStart(R.id.b_menu_calibrate_compass);
        // 15 readings rate the data Good, 30 rate it Strong, and 32 complete the calibration.
        turnPhone(0, 15, 45, 5, -8, 12);
        assertTrue(frame().shows("Calibrating", "Good"));
        turnPhone(15, 15, 45, 5, -8, 12);
        assertTrue(frame().shows("Calibrating", "Strong"));
        turnPhone(30, 2, 45, 5, -8, 12);
        assertFalse(frame().shows("Calibrating"));
        // the centre found, in SensorMaster's axes (forward, right, down)
        nextStart();
        // The device centre (5, −8, 12) becomes forward −12, right 5, down 8, and a round sphere
        // leaves the matrix diagonal at 1.
        assertEquals(-12, Options.pref_calib_mag_soft[0], 1);
        assertEquals(5, Options.pref_calib_mag_soft[1], 1);
        assertEquals(8, Options.pref_calib_mag_soft[2], 1);
        assertEquals(1, Options.pref_calib_mag_hard[0][0], 0.1);
        assertEquals(-12, prefs().getFloat("pref_calib_mag_soft0", 0), 1);
    }

    // ---------------------------------------------------------------- 4. tutorial

    private FrameCanvas next() {
        idle(400); // the window fades to the next step
        return frame();
    }

    @Test
    public void tutorialFromTheMenuFollowsEachActionAndStoresItsEnd() {
        start();
        healthy();
        // Centre colours of the hand icons: the plain hand, the tapping hand and the 2 s hand.
        int hand = 0xFF1A237E, handTap = 0xFF8B0000, hand2sec = 0xFF1B5E20;
        menu(R.id.b_menu_tutorial);
        assertEquals(3, root.mViewPager.getCurrentItem());
        FrameCanvas c = frame();
        // Opening from the menu starts the tutorial at state 1.
        assertEquals(1, MyTutorial.mState);
        assertTrue(c.shows("Ok", "Not now"));
        assertEquals(801, tap(c, "Ok"));
        c = next();
        assertEquals(2, MyTutorial.mState);                         // swipe, with the tapping hand
        assertTrue(c.bitmaps.contains(hand) || c.bitmaps.contains(handTap));
        // Leaving the EFIS page and coming back counts as the swipe.
        root.mViewPager.setCurrentItem(2, false);
        root.mViewPager.setCurrentItem(3, false);
        c = next();
        assertEquals(3, MyTutorial.mState);                         // long tap, with the 2 s hand
        assertTrue(c.bitmaps.contains(hand) || c.bitmaps.contains(hand2sec));
        assertFalse(c.bitmaps.contains(handTap));
        float x = efis.getWidth() / 2f, y = efis.getHeight() / 4f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(900);
        touch(MotionEvent.ACTION_UP, x, y);
        c = next();
        assertEquals(4, MyTutorial.mState);
        assertEquals(0, Options.pref_display_layout);
        instruments();
        FrameCanvas ahrs = frame();
        // The tap target for each of states 4 to 11, in order; null stands for the QNH+ area of
        // the altimeter tape, which has no label.
        String[] targets = {"kt", "IAS", "ft", "100 ft/min", "Baro", null, "123", "2 MIN"};
        for (int step = 4; step <= 11; step++) {
            String target = targets[step - 4];
            if (target == null) tap(ahrs.at.get("ft").x - 10 * geo("vah_scale"), geo("vah_cy") - geo("alt_speed_barSize") / 4);
            else tap(ahrs, target);
            c = next();
            assertEquals(step + 1, MyTutorial.mState);
        }
        // the HSI steps bring the HSI back
        idle(100);
        assertTrue(toast().contains("Showing HSI display to continue the tutorial"));
        assertEquals(1, Options.pref_display_layout);
        c = frame();
        assertEquals(202, tap(c, "Destination"));
        c = next();
        // FrameCanvas keeps where "250" was first drawn, now on the strip, so the HSI heading is
        // tapped by its own coordinates.
        assertEquals(201, tap(geo("vhsi_cx"), geo("hsi_headingValuey")));  // the strip shows 250 too now
        c = next();
        assertEquals(203, tap(c, "Time"));
        c = next();
        assertEquals(15, MyTutorial.mState);
        assertEquals(801, tap(c, "Ok"));
        c = next();
        // Ending the tutorial returns it to state 0 and stores that value.
        assertEquals(0, MyTutorial.mState);
        assertEquals(0, prefs().getInt("tutorial_state", -1));

        // cancelled at the start it says how to find it again, and ends with Ok
        menu(R.id.b_menu_tutorial);
        // Not now leads to state 16, which is stored, and a final Ok returns to 0.
        assertEquals(802, tap(frame(), "Not now"));
        c = next();
        assertEquals(16, MyTutorial.mState);
        assertEquals(16, prefs().getInt("tutorial_state", -1));
        assertEquals(801, tap(c, "Ok"));
        next();
        assertEquals(0, MyTutorial.mState);
        assertEquals(0, prefs().getInt("tutorial_state", -1));
    }

    // ---------------------------------------------------------------- 5. flight alarms

    /** The speed SensorMaster reports (GPS ground speed, no airspeed), passed on as its step does every 0.5 s. */
    private void fly(float... speeds) {
        // Each speed is reported as GPS-only and passed to FlightHandler; 1.1 s of idling lets any
        // alarm play.
        for (float v : speeds) {
            SensorMaster.mAirSpeedSource = SensorMaster.mGPSSource = 0;
            SensorMaster.mGPSGroundSpeedPredicted = v;
            FlightHandler.step(app, v);
            idle(1100);
        }
    }

    @Test
    public void flightAlarmsPlayOncePerBandChangeOnlyWithSoundsOn() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every player the app creates, so played sounds can be read back.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Set before start, so start-up sees no speed at all.
        SensorMaster.mAirSpeedSource = SensorMaster.mGPSSource = 0;
        SensorMaster.mGPSGroundSpeedPredicted = 0;
        start();                                                    // start-up plays the beep
        List<Integer> played = new ArrayList<>();
        Runnable collect = () -> {
            for (ShadowMediaPlayer p : players) {                 // a player is released once it has played
                assertTrue(p.getState() == ShadowMediaPlayer.State.STARTED || p.getState() == ShadowMediaPlayer.State.END);
                played.add(p.getSourceResId());
            }
            players.clear();
        };
        collect.run();
        assertEquals(Set.of(R.raw.beep), new HashSet<>(played));
        played.clear();
        // page 6's specs: stall 50 kt, never exceed 160 kt (m/s)
        Options.pref_specs_vstall = 25.7222f;
        Options.pref_specs_vne = 82.3111f;
        // With stall at 50 kt, 40 is normal and 28 enters the low-speed band. 20 is below stall,
        // 10 stays in that band and 90 exceeds Vne. 75 returns to normal and 90 exceeds again.
        // Repeats, 10 and the falls back to normal play nothing, giving four sounds.
        fly(40, 28, 28, 20, 20, 10, 90, 90, 75, 90, 40);
        collect.run();
        assertEquals(List.of(R.raw.lowspeed, R.raw.stall, R.raw.highspeed, R.raw.highspeed), played);

        played.clear();
        Options.pref_specs_sound = 0;                               // sounds off on page 6
        // With sounds off, the band changes that would sound play nothing.
        fly(28, 20, 90);
        collect.run();
        assertEquals(List.of(), played);
        Options.pref_specs_sound = 1;                               // on again: the beep, then the alarm still due
        fly(90);
        collect.run();
        // Sounds on again: the beep plays first, then the high-speed alarm still due at 90.
        assertEquals(List.of(R.raw.beep, R.raw.highspeed), played);
    }
}
