/*
 * Drives settings pages 5 to 11 of a started ActivityRoot through their widgets, then checks the
 * static Options and SensorMaster values each control changes, and calls Options.init again to
 * show the stored preferences are read back. Each test writes the preferences it needs, then calls
 * onPage, which clears sensor sources, starts the root and jumps the ViewPager. The tap, type and
 * text helpers all act on that root. Sensor data is injected by calling SensorMaster's private
 * handlers by reflection with SystemClock timestamps. The KeepOptions rule snapshots Options'
 * mutable statics before each test and writes them back afterwards.
 */
package com.alravio.aefis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/** Settings pages 5 to 11: what each control changes, and that the next start reads it back. */
public class SettingsTest extends AefisTest {
    /**
     * Puts back the settings Options held before the test and leaves no sensor reading behind, so the next test
     * starts from them, not from ours.
     */
    static class KeepOptions extends ExternalResource {
        /**
         * Maps each captured static field to the value it held before the test; filled in before()
         * and replayed in after().
         */
        private final Map<Field, Object> kept = new HashMap<>();

        @Override
        protected void before() throws IllegalAccessException {
            // Only static, non-final fields are taken: a final constant could not be written back,
            // and instance fields belong to no shared state.
            for (Field f : Options.class.getDeclaredFields()) {
                // The name filter limits the snapshot to the pref_, cur_ and coef_ families, the
                // ones these tests change through the settings pages and Options.init.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getName().matches("(pref|cur|coef)_.*")) {
                    // Needed so private fields can be read; get(null) works because every selected
                    // field is static.
                    f.setAccessible(true);
                    kept.put(f, f.get(null));
                }
            }
        }

        @Override
        protected void after() {
            // Writes every saved value back, then clears the sensor sources, because
            // SensorMaster's source markers are not part of the snapshot.
            for (Map.Entry<Field, Object> e : kept.entrySet()) ReflectionHelpers.setStaticField(e.getKey(), e.getValue());
            noReadings();
        }
    }

    /** As at a process start: no sensor has delivered anything yet. */
    static void noReadings() {
        // Chained assignment: all nine source markers (gyro, accel, magnet, static pressure, GPS,
        // compass, airspeed, RPY, turn-slip) end up SENSOR_SOURCE_NONE.
        SensorMaster.mGyroSource = SensorMaster.mAccelSource = SensorMaster.mMagnetSource = SensorMaster.SENSOR_SOURCE_NONE;
        SensorMaster.mSPSource = SensorMaster.mGPSSource = SensorMaster.mCompassSource = SensorMaster.SENSOR_SOURCE_NONE;
        SensorMaster.mAirSpeedSource = SensorMaster.mRPYSource = SensorMaster.mTurnSlipSource = SensorMaster.SENSOR_SOURCE_NONE;
    }

    /**
     * JUnit runs before() ahead of each test and after() once the test ends, even when an
     * assertion fails.
     */
    @Rule
    public final KeepOptions keepOptions = new KeepOptions();
    /**
     * Set by onPage; every helper below reads it, so each test must call onPage before tapping,
     * typing or reading text.
     */
    private ActivityRoot root;

    private void onPage(int n) {
        // Cleared before the start, so pages such as the status page first draw with no source
        // rather than one left by an earlier test.
        noReadings();
        root = startRoot();
        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(n, false);
        idle(4000); // lets the start-up toasts go, so a new toast stands alone
    }

    private void prefFloat(String key, float value) {
        // commit writes synchronously, so the value is in place before startRoot or restart reads
        // the preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat(key, value).commit();
    }

    private void tap(int id) {
        // performClick runs the click listener as a tap would; on a RadioButton it also checks it,
        // which is what the settings pages react to.
        root.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        EditText field = root.findViewById(id);
        // Setting the text alone is not enough: the tests expect the value to reach Options only
        // once the Done editor action below is delivered.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Reads the most recent toast shown; if no toast has appeared, toString is called on null
        // and the test fails with an exception.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** The next start: Options reads the preferences again. */
    private void restart() {
        // Only Options is re-initialised; the activity and its views stay. A read-back check
        // therefore proves what reached the preferences, not what the widgets still show.
        Options.init(app);
    }

    /** A static pressure reading through SensorMaster's own handler, as the phone's barometer delivers it. */
    private static void pressure(long at, float mbar) {
        // Calls SensorMaster's private onSPChanged(long, int, float) as the internal barometer
        // would; the altitude and adjusted pressure are recomputed only when such a reading
        // arrives.
        ReflectionHelpers.callStaticMethod(SensorMaster.class, "onSPChanged", ClassParameter.from(long.class, at),
                ClassParameter.from(int.class, SensorMaster.SENSOR_SOURCE_INTERNAL), ClassParameter.from(float.class, mbar));
    }

    private void altimeterPrefs() {
        // Index 0 for both units means mbar and metres, so fields read "1013.00" and altitudes
        // compare in metres; a zero offset makes the measured pressure equal the adjusted
        // pressure.
        pref("pref_units_pressure", 0);
        pref("pref_units_altitude", 0);
        prefFloat("pref_altimeter_qnh", 1013f);
        prefFloat("pref_altimeter_pressureoffset", 0f);
    }

    @Test
    public void qnhButtonsTypedQnhAndQnhFromAltitudeSetTheAltimeter() {
        altimeterPrefs();
        onPage(5);
        assertEquals("1013.00", text(R.id.et_altimeter_qnh));
        assertEquals("mBar", text(R.id.tv_altimeter_qnh_units));
        // At 1000 mbar under QNH 1013 this sets a baseline altitude to compare against once QNH
        // changes.
        pressure(SystemClock.elapsedRealtime(), 1000f);
        float before = SensorMaster.mSPAltitude;
        // In mbar the plus button steps by whole millibars: 1013 becomes 1014.
        tap(R.id.b_altimeter_qnh_p);
        assertEquals("1014", text(R.id.et_altimeter_qnh));
        // A fresh reading is needed because mSPAltitude is recomputed only on a reading, not when
        // QNH changes.
        pressure(SystemClock.elapsedRealtime(), 1000f);
        assertEquals(before + 8.3f, SensorMaster.mSPAltitude, 0.3f); // about 8.3 m per mbar here
        // Two minus taps from 1014 give 1012, and Options follows the field at once.
        tap(R.id.b_altimeter_qnh_m);
        tap(R.id.b_altimeter_qnh_m);
        assertEquals("1012", text(R.id.et_altimeter_qnh));
        assertEquals(1012f, Options.pref_altimeter_qnh, 0f);
        type(R.id.et_altimeter_qnh, "1020.5");
        assertEquals(1020.5f, Options.pref_altimeter_qnh, 0f);

        // With 500 m typed as the current altitude, computing QNH picks the value that maps the
        // last 1000 mbar reading to 500 m; the next reading then confirms it.
        type(R.id.et_altimeter_curalt, "500");
        tap(R.id.b_altimeter_curalt_computeqnh);
        assertTrue(toast().endsWith("QNH set to: " + text(R.id.et_altimeter_qnh) + " mBar"));
        pressure(SystemClock.elapsedRealtime(), 1000f);
        assertEquals(500f, SensorMaster.mSPAltitude, 1f);
        float qnh = Options.pref_altimeter_qnh;

        // After re-initialisation both the computed QNH and the typed current altitude are read
        // back from the preferences.
        restart();
        assertEquals(qnh, Options.pref_altimeter_qnh, 0f);
        assertEquals(500f, Options.pref_altimeter_curaltitude, 0f);

        // Lets the earlier "QNH set to" toast expire, so the toast read below is the new one.
        idle(4000);
        // With no static pressure source the compute button only shows a toast and leaves QNH
        // unchanged.
        SensorMaster.mSPSource = SensorMaster.SENSOR_SOURCE_NONE;
        tap(R.id.b_altimeter_curalt_computeqnh);
        assertEquals("No static pressure!", toast());
        assertEquals(qnh, Options.pref_altimeter_qnh, 0f);
    }

    @Test
    public void qnhButtonsStepByHundredthsInInchesOfMercury() {
        altimeterPrefs();
        pref("pref_units_pressure", 1);
        prefFloat("pref_altimeter_qnh", 1013.25f);
        onPage(5);
        // 1013.25 mbar divided by 33.8637526 shows as 29.92 inHg.
        assertEquals("29.92", text(R.id.et_altimeter_qnh));
        assertEquals("inHg", text(R.id.tv_altimeter_qnh_units));
        // In inHg the step is 0.01. The stored value stays in mbar: 29.93 × 33.8637526 ≈ 1013.54
        // mbar.
        tap(R.id.b_altimeter_qnh_p);
        assertEquals("29.93", text(R.id.et_altimeter_qnh));
        restart();
        assertEquals(29.93f * 33.8637526f, Options.pref_altimeter_qnh, 0.001f);
    }

    @Test
    public void qnhFromGpsAltitudeAndGeodeticOrMslAltitude() {
        altimeterPrefs();
        pref("pref_altimeter_gps_alt", 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        onPage(5);
        // Without a GPS source the button refuses with a toast.
        SensorMaster.mGPSSource = SensorMaster.SENSOR_SOURCE_NONE;
        pressure(SystemClock.elapsedRealtime(), 1000f);
        tap(R.id.b_altimeter_gpsalt_cumputeqnh);
        assertEquals("No GPS fix!", toast());

        // The geoid height here is above 10 m, so mixing up MSL and geodetic would fail the 0.01 m
        // checks below.
        float n = MyGeoid.getAltitudeCorrection(35f, 25f); // geoid height above the ellipsoid here
        assertTrue(n > 10f);
        tap(R.id.rb_gps_altitude_msl);
        assertEquals(1, Options.pref_altimeter_gps_alt);
        // The fix carries ellipsoid height 300 + n; in MSL mode SensorMaster subtracts n and
        // reports 300 m.
        fix(300f + n);
        assertEquals(300f, SensorMaster.mGPSAltitude, 0.01f);
        idle(5000); // the page refreshes on the root's tick
        assertEquals("GPS altitude: 300 m", text(R.id.tv_altimeter_gpsalt_current));
        pressure(SystemClock.elapsedRealtime(), 1000f);
        // QNH from the GPS altitude makes the same 1000 mbar read 300 m on the next pressure
        // reading.
        tap(R.id.b_altimeter_gpsalt_cumputeqnh);
        pressure(SystemClock.elapsedRealtime(), 1000f);
        assertEquals(300f, SensorMaster.mSPAltitude, 1f);

        // In geodetic mode the fix height is kept as delivered, and index 0 is what the next start
        // reads back.
        tap(R.id.rb_gps_altitude_geodetic);
        fix(300f + n);
        assertEquals(300f + n, SensorMaster.mGPSAltitude, 0.01f);
        restart();
        assertEquals(0, Options.pref_altimeter_gps_alt);
    }

    private void fix(float altitude) {
        // Fix at 35 N 25 E, the point where n was taken; the short idle lets the main looper
        // deliver it.
        gpsFix(35, 25, altitude, 0);
        idle(10);
    }

    @Test
    public void pressureOffsetButtonsAdjustThePressure() {
        altimeterPrefs();
        onPage(5);
        pressure(SystemClock.elapsedRealtime(), 1000f);
        // One tap sets the offset to +1 mbar: measured stays 1000 and adjusted shows 1001, which
        // the next reading also puts into mSP.
        tap(R.id.b_altimeter_pressureoffset_p);
        assertEquals("1", text(R.id.et_altimeter_pressureoffset));
        assertEquals("Measured pressure: 1000 mBar", text(R.id.tv_altimeter_pressureoffset_curpressure));
        assertEquals("Adjusted pressure: 1001 mBar", text(R.id.tv_altimeter_pressureoffset_adjustedpressure));
        pressure(SystemClock.elapsedRealtime(), 1000f);
        assertEquals(1001f, SensorMaster.mSP, 0.001f);
        // Two minus taps from +1 give −1, so the adjusted pressure shows 999.
        tap(R.id.b_altimeter_pressureoffset_m);
        tap(R.id.b_altimeter_pressureoffset_m);
        assertEquals("-1", text(R.id.et_altimeter_pressureoffset));
        assertEquals("Adjusted pressure: 999 mBar", text(R.id.tv_altimeter_pressureoffset_adjustedpressure));
        restart();
        assertEquals(-1f, Options.pref_altimeter_pressureoffset, 0f);
    }

    @Test
    public void airplaneSpeedsInSpeedUnitAndAlarmSoundsAreKept() {
        // Speed unit index 2 is knots, as the label shows.
        pref("pref_units_hspeed", 2);
        onPage(6);
        assertEquals("kt", text(R.id.tv_speedinfo_vmax_units));
        type(R.id.et_speedinfo_stall, "55");
        type(R.id.et_speedinfo_cruise, "110");
        type(R.id.et_speedinfo_vmax, "100");
        // Speeds are kept in m/s: 55 kt × 0.514444 ≈ 28.29 m/s.
        assertEquals(55 * 0.514444f, Options.pref_specs_vstall, 0.001f);
        ViewPager pager = root.findViewById(R.id.pager);
        // Switching away and back must still show the typed knot values, not the m/s values
        // Options holds.
        pager.setCurrentItem(7, false);
        idle(100);
        pager.setCurrentItem(6, false);
        idle(100);
        assertEquals("55", text(R.id.et_speedinfo_stall));
        assertEquals("110", text(R.id.et_speedinfo_cruise));
        assertEquals("100", text(R.id.et_speedinfo_vmax));

        tap(R.id.rb_sounds_alarm_off);
        assertEquals(0, Options.pref_specs_sound);
        restart();
        // HSpeed_SI2Unit with unit 2 turns the stored m/s back into knots, so 110 and 100 come
        // back exactly within 0.001.
        assertEquals(110f, Options.HSpeed_SI2Unit(Options.pref_specs_vcruise, 2), 0.001f);
        assertEquals(100f, Options.HSpeed_SI2Unit(Options.pref_specs_vne, 2), 0.001f);
        assertEquals(0, Options.pref_specs_sound);
        tap(R.id.rb_sounds_alarm_on);
        restart();
        assertEquals(1, Options.pref_specs_sound);
    }

    /** Taps each radio button and checks that the next start reads its index back into the Options field. */
    private void radiosStore(int[] ids, String[] fields, int[] values) {
        // The three arrays are parallel and must be the same length. Each tap is followed by a
        // restart, so each assertion reads the persisted index, and a failure message names the
        // field.
        for (int i = 0; i < ids.length; i++) {
            tap(ids[i]);
            restart();
            // The static field is read as Integer and unboxed; the field must exist under that
            // exact name or reflection throws.
            assertEquals(fields[i], values[i], (int) ReflectionHelpers.<Integer>getStaticField(Options.class, fields[i]));
        }
    }

    @Test
    public void defaultUnitsAreStored() {
        onPage(7);
        // Indices are not in button order: for example, nm stores 2 and miles stores 1, and inHg
        // stores 1 while mbar stores 0.
        radiosStore(new int[]{R.id.rb_units_distance_km, R.id.rb_units_distance_nm, R.id.rb_units_distance_miles,
                        R.id.rb_units_speed_kmph, R.id.rb_units_speed_mph, R.id.rb_units_speed_kt,
                        R.id.rb_units_vspeed_mpsec, R.id.rb_units_vspeed_kt, R.id.rb_units_vspeed_fpmin,
                        R.id.rb_units_altitude_meters, R.id.rb_units_altitude_feet,
                        R.id.rb_units_coords_dms, R.id.rb_units_coords_dmm, R.id.rb_units_coords_decimal,
                        R.id.rb_units_pressure_inhg, R.id.rb_units_pressure_mbar,
                        R.id.rb_units_time_loc, R.id.rb_units_time_utc,
                        R.id.rb_units_tapbehaviour_perm, R.id.rb_units_tapbehaviour_temp},
                new String[]{"pref_units_distance", "pref_units_distance", "pref_units_distance",
                        "pref_units_hspeed", "pref_units_hspeed", "pref_units_hspeed",
                        "pref_units_vspeed", "pref_units_vspeed", "pref_units_vspeed",
                        "pref_units_altitude", "pref_units_altitude",
                        "pref_units_coords", "pref_units_coords", "pref_units_coords",
                        "pref_units_pressure", "pref_units_pressure",
                        "pref_units_time", "pref_units_time",
                        "pref_units_tapbehaviour", "pref_units_tapbehaviour"},
                new int[]{0, 2, 1, 0, 1, 2, 0, 2, 1, 0, 1, 1, 2, 0, 1, 0, 0, 1, 1, 0});
    }

    @Test
    public void defaultSourcesAreStored() {
        onPage(8);
        radiosStore(new int[]{R.id.rb_sources_speed1, R.id.rb_sources_speed0, R.id.rb_sources_alt1, R.id.rb_sources_alt0,
                        R.id.rb_sources_heading_compassstrip1, R.id.rb_sources_heading_compassstrip0,
                        R.id.rb_sources_heading_hsi0, R.id.rb_sources_heading_hsi1,
                        R.id.rb_sources_tapbehaviour_perm, R.id.rb_sources_tapbehaviour_temp},
                new String[]{"pref_sources_speed", "pref_sources_speed", "pref_sources_alt", "pref_sources_alt",
                        "pref_sources_heading_strip", "pref_sources_heading_strip",
                        "pref_sources_heading_hsi", "pref_sources_heading_hsi",
                        "pref_sources_tapbehaviour", "pref_sources_tapbehaviour"},
                new int[]{1, 0, 1, 0, 1, 0, 0, 1, 1, 0});
    }

    @Test
    public void displayLayoutThemeAndFullscreenAreStoredAndFullscreenApplies() {
        onPage(9);
        // Fullscreen is tapped last, so the window flag check that follows sees it switched on.
        radiosStore(new int[]{R.id.rb_display_layout0, R.id.rb_display_layout1, R.id.rb_display_theme1, R.id.rb_display_theme0,
                        R.id.rb_display_fullscreen1},
                new String[]{"pref_display_layout", "pref_display_layout", "pref_display_theme", "pref_display_theme",
                        "pref_display_fullscreen"},
                new int[]{0, 1, 1, 0, 1});
        idle(600); // the root's tick applies it
        // Only the FLAG_FULLSCREEN bit is tested; other window flags may be set as well.
        assertTrue((root.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        tap(R.id.rb_display_fullscreen0);
        idle(600);
        assertFalse((root.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void themes2And3AreHiddenAndRefusedWhileUnpaid() {
        onPage(9);
        for (int id : new int[]{R.id.rb_display_theme2, R.id.rb_display_theme3}) {
            // Without a paid licence both radio buttons are hidden and disabled, so they cannot be
            // tapped.
            assertEquals(View.GONE, root.findViewById(id).getVisibility());
            assertFalse(root.findViewById(id).isEnabled());
        }
        // A stored theme 3 is rejected on init and falls back to 0.
        pref("pref_display_theme", 3); // as a paid licence left it
        restart();
        assertEquals(0, Options.pref_display_theme);
    }

    @Test
    public void themes2And3AreOfferedWhenPaid() {
        app.mLicense = MyApp.LICENSE_PRO; // in the test only
        onPage(9);
        assertEquals(View.VISIBLE, root.findViewById(R.id.rb_display_theme3).getVisibility());
        // Theme 3 is tapped before theme 2, so each restart shows a real change of the stored
        // value.
        radiosStore(new int[]{R.id.rb_display_theme3, R.id.rb_display_theme2}, new String[]{"pref_display_theme", "pref_display_theme"},
                new int[]{3, 2});
    }

    /**
     * BARS, LABELS and RESPONSIVENESS are parallel arrays; note that the airspeed bar stores into
     * pref_responsiveness_hspeed.
     */
    private static final int[] BARS = {R.id.sb_responsiveness_ahrs, R.id.sb_responsiveness_airspeed, R.id.sb_responsiveness_vspeed,
            R.id.sb_responsiveness_compass, R.id.sb_responsiveness_ball, R.id.sb_responsiveness_turncoordinator};
    private static final int[] LABELS = {R.id.tv_responsiveness_ahrs_pos, R.id.tv_responsiveness_airspeed_pos, R.id.tv_responsiveness_vspeed_pos,
            R.id.tv_responsiveness_compass_pos, R.id.tv_responsiveness_ball_pos, R.id.tv_responsiveness_turncoordinator_pos};
    private static final String[] RESPONSIVENESS = {"pref_responsiveness_ahrs", "pref_responsiveness_hspeed", "pref_responsiveness_vspeed",
            "pref_responsiveness_compass", "pref_responsiveness_ball", "pref_responsiveness_turncoordinator"};

    @Test
    public void responsivenessBarsAreCentredStoredAndResetByDefault() {
        onPage(10);
        for (int i = 0; i < BARS.length; i++) {
            MySeekBarCenter bar = root.findViewById(BARS[i]);
            // Progress runs from 0 to 200 with the centre at 100, and the position is progress
            // minus 100; bar i is set to position 10 × (i + 1).
            assertEquals(100, bar.getProgress()); // centred
            bar.setProgress(100 + 10 * (i + 1)); // dragged to the faster side
            assertEquals("+" + 10 * (i + 1), text(LABELS[i]));
        }
        // The AHRS coefficient is 0.3 + position × 0.7 / 100: position 10 gives 0.37.
        assertEquals(0.3f + 10 * 0.7f / 100, Options.coef_responsiveness_ahrs, 1e-6f);
        restart();
        for (int i = 0; i < BARS.length; i++) {
            // Positions 10, 20 … 60 come back as floats from the six preferences.
            assertEquals(RESPONSIVENESS[i], 10f * (i + 1), ReflectionHelpers.<Float>getStaticField(Options.class, RESPONSIVENESS[i]), 0f);
        }
        ((MySeekBarCenter) root.findViewById(BARS[0])).setProgress(50);
        assertEquals("-50", text(LABELS[0]));
        // the pointer stands at the position on any width: 300 px for 200 steps is 1.5 px a step
        MySeekBarCenter bar = root.findViewById(BARS[1]);
        // Progress 150 out of 200 across 300 px places the pointer at x = 225.
        bar.setProgress(150);
        bar.layout(0, 0, 300, 60);
        Bitmap bm = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bm));
        int pointer = 0;
        // The scan keeps the last cyan pixel in row 57, so the assertion allows 2 px either way.
        for (int x = 0; x < 300; x++) if (bm.getPixel(x, 57) == Color.CYAN) pointer = x;
        assertEquals(225, pointer, 2);

        // Default resets each bar to position 0, shown as "-", stored as 0, which gives a
        // coefficient of 0.3.
        tap(R.id.b_responsiveness_default);
        for (int i = 0; i < BARS.length; i++) {
            assertEquals(0, ((MySeekBarCenter) root.findViewById(BARS[i])).getPosition());
            assertEquals("-", text(LABELS[i]));
        }
        restart();
        for (String field : RESPONSIVENESS) assertEquals(field, 0f, ReflectionHelpers.<Float>getStaticField(Options.class, field), 0f);
        assertEquals(0.3f, Options.coef_responsiveness_ahrs, 0f);
    }

    private Fragment11SensorStatus statusPage() {
        // Searches the fragments the pager has added; fails the test if page 11 was never created.
        for (Fragment f : root.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment11SensorStatus) return (Fragment11SensorStatus) f;
        }
        throw new AssertionError("page 11 not built");
    }

    @Test
    public void sensorStatusShowsEachSourceAndDt() {
        onPage(11);
        long t = SystemClock.elapsedRealtime();
        // Two readings per sensor, 20, 30 and 50 ms apart, give the dt each row shows.
        reading("onGyroChanged", t, SensorMaster.SENSOR_SOURCE_INTERNAL);
        reading("onGyroChanged", t + 20, SensorMaster.SENSOR_SOURCE_INTERNAL);
        reading("onAccelChanged", t, SensorMaster.SENSOR_SOURCE_INTERNAL);
        reading("onAccelChanged", t + 30, SensorMaster.SENSOR_SOURCE_INTERNAL);
        pressure(t, 1000f);
        pressure(t + 50, 1000f);
        // Runs the page's refresh directly, rather than waiting for the root's tick.
        statusPage().step(2);
        assertEquals("Internal", text(R.id.tv_status_gyro_source));
        assertEquals(Color.GREEN, ((TextView) root.findViewById(R.id.tv_status_gyro_source)).getCurrentTextColor());
        assertEquals("20 ms", text(R.id.tv_status_gyro_dt));
        assertEquals("30 ms", text(R.id.tv_status_accel_dt));
        assertEquals("50 ms", text(R.id.tv_status_sp_dt));
        // Airspeed got no reading, so its row shows "no data" and "-".
        assertEquals("no data", text(R.id.tv_status_airspeed_source));
        assertEquals("-", text(R.id.tv_status_airspeed_dt));
    }

    @Test
    public void aPageLeftAndRevisitedIsSteppedAgain() {
        onPage(11);
        ViewPager pager = root.findViewById(R.id.pager);
        pager.setCurrentItem(9, false); // two pages away: page 11's view is destroyed
        idle(1000);
        pager.setCurrentItem(11, false); // its view is made again, showing "no data"
        for (int i = 0; i < 60; i++) { // 6 s of gyro readings: more than one 5 s refresh
            reading("onGyroChanged", SystemClock.elapsedRealtime(), SensorMaster.SENSOR_SOURCE_INTERNAL);
            idle(100);
        }
        assertEquals("Internal", text(R.id.tv_status_gyro_source));
    }

    @Test
    public void xplaneSwitchIsStoredAndItsStatusShown() {
        onPage(11);
        RadioButton off = root.findViewById(R.id.rb_sensors_xplane_off);
        assertTrue(off.isChecked());
        tap(R.id.rb_sensors_xplane_on);
        restart();
        assertEquals(1, Options.pref_sensors_xplane);
        tap(R.id.rb_sensors_xplane_off); // before the next second's check could start the server
        restart();
        assertEquals(0, Options.pref_sensors_xplane);

        // Parallel tables: each status and source pair maps to the text and colour shown. The last
        // row passes −2 directly and expects "Unavailable" in red.
        int[] status = {SensorMaster.DEVICE_STATUS_ENABLED, SensorMaster.DEVICE_STATUS_ENABLED, SensorMaster.DEVICE_STATUS_DISABLED, -2};
        int[] source = {SensorMaster.SENSOR_SOURCE_XPLANE, SensorMaster.SENSOR_SOURCE_NONE, SensorMaster.SENSOR_SOURCE_NONE, SensorMaster.SENSOR_SOURCE_NONE};
        String[] shown = {"Connected", "Disconnected", "Disabled", "Unavailable"};
        int[] colour = {Color.GREEN, Color.RED, Color.BLACK, Color.RED};
        for (int i = 0; i < shown.length; i++) {
            SensorMaster.mDeviceXplaneStatus = status[i];
            SensorMaster.mDeviceXplaneSource = source[i];
            // Refreshes the page directly after each change to the status and source fields.
            statusPage().step(12);
            assertEquals(shown[i], text(R.id.tv_xplane_status));
            assertEquals(colour[i], ((TextView) root.findViewById(R.id.tv_xplane_status)).getCurrentTextColor());
        }
        // Leaves the X-Plane status disabled, because KeepOptions does not restore SensorMaster
        // fields.
        SensorMaster.mDeviceXplaneStatus = SensorMaster.DEVICE_STATUS_DISABLED;
    }
}
