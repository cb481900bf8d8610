/*
 * Holds every app setting as a static field that the rest of the program reads directly, loads all
 * of them once from the default SharedPreferences in init, and writes each one back through its
 * own update method. Values with units (speeds, altitudes, pressures, distances) are kept in
 * system units: meters per second, meters and millibar. The private Unit2SI helpers convert user
 * input into those units, and the public SI2Unit and UnitString helpers convert out for display,
 * with a negative unit argument meaning the currently selected unit. Unit and source choices can
 * be temporary: depending on the tap behaviour setting, the new value lives only in memory and is
 * reread from storage five seconds later. Responsiveness percentages are turned into smoothing
 * coefficients by coefs_compute after loading and after each responsiveness change. init must run
 * before any update call, because it stores the app object those calls need to reach storage.
 */
package com.alravio.aefis;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class Options {
    /**
     * Set by init and then used by every update method, and by the delayed revert runnables, to
     * reach the default SharedPreferences; it stays null until init has run.
     */
    private static MyApp mApp = null;

    // display.layout
    public final static int DISPLAY_LAYOUT_AHRS = 0;
    /**
     * Layout codes. When init loads a stored layout above DISPLAY_LAYOUT_AHRS_HSI it lowers it to
     * this value, so 1 is the highest layout init keeps.
     */
    public final static int DISPLAY_LAYOUT_AHRS_HSI = 1;

    public static boolean cur_show_levelahrs = false;

    /**
     * A value of 1 makes the source update methods save a change at once; any other value,
     * including the default 0, makes their changes temporary, reverting after five seconds.
     */
    public static int pref_sources_tapbehaviour = 0;
    public static int pref_specs_sound = 1;
    /**
     * Speed limits are held in meters per second, the unit HSpeed_Unit2SI produces; the update
     * methods convert user input before storing it, so these fields never hold display units.
     */
    public static float pref_specs_vstall = 25.7222f;
    public static float pref_specs_vcruise = 61.7333f;
    public static float pref_specs_vne = 82.3111f;
    /**
     * Plays the same role as pref_sources_tapbehaviour, but for the unit update methods: 1 saves
     * unit changes immediately, anything else makes them temporary.
     */
    public static int pref_units_tapbehaviour = 0;
    /**
     * Unit fields are small indexes read by the conversion helpers at the bottom. For example,
     * pref_units_hspeed 0 is km/h, 1 is mph and any other value is knots, so the default 2 selects
     * knots; pref_units_time 0 is local time and anything else is UTC.
     */
    public static int pref_units_time = 1;
    public static int pref_units_altitude = 1;
    public static int pref_units_hspeed = 2;
    public static int pref_units_vspeed = 1;
    public static int pref_units_distance = 1;
    public static int pref_units_coords = 0;
    public static int pref_units_pressure = 0;
    /**
     * QNH and pressure offset are stored in millibar, and curaltitude in meters, because their
     * update methods pass input through Pressure_Unit2SI and Alt_Unit2SI before saving.
     */
    public static float pref_altimeter_qnh = 1013.25f;
    public static float pref_altimeter_curaltitude = 0;
    public static float pref_altimeter_pressureoffset = 0;
    public static int pref_altimeter_gps_alt = 1;
    /**
     * Home coordinates are stored exactly as given, with no conversion, and Coord_String formats
     * them for display.
     */
    public static float pref_flightplan_home_lat = 35.3397f;
    public static float pref_flightplan_home_lon = 25.1803f;
    /**
     * Stored in meters: update_pref_flightplan_map_radious runs its input through Distance_Unit2SI
     * first.
     */
    public static float pref_flightplan_map_radious = 0;
    public static int pref_sources_speed = 0;
    public static int pref_sources_alt = 0;
    public static int pref_sources_heading_hsi = 1;
    public static int pref_sources_heading_strip = 0;
    public static int pref_display_fullscreen = 0;
    public static int pref_display_tc = 1;
    public static int pref_display_vspeed_step = 2;
    public static int pref_display_layout = DISPLAY_LAYOUT_AHRS_HSI;
    public static int pref_display_theme = 0;
    /**
     * Responsiveness settings are percentages handed to coef_compute: 0 gives the center
     * coefficient, positive values move toward the fast one and negative values move toward the
     * slow one.
     */
    public static float pref_responsiveness_ahrs = 0;
    public static float pref_responsiveness_hspeed = 0;
    public static float pref_responsiveness_vspeed = 0;
    public static float pref_responsiveness_compass = 0;
    public static float pref_responsiveness_turncoordinator = 0;
    public static float pref_responsiveness_ball = 0;
    public static int pref_sensors_xplane = 0;

    /**
     * These arrays are final, so init and the calibration update methods overwrite their elements
     * in place; any code holding a reference to the same array sees the new values. Soft holds 3
     * entries and hard is 3 by 3.
     */
    public static final float pref_calib_mag_soft[] = {0,0,0};
    public static final float pref_calib_mag_hard[][] = {{0,0,0},{0,0,0},{0,0,0}};
    /**
     * Gyro, accelerometer and rpy offsets are loaded and saved as raw floats, per axis, with no
     * unit conversion.
     */
    public static float pref_calib_offset_gyro0 = 0;
    public static float pref_calib_offset_gyro1 = 0;
    public static float pref_calib_offset_gyro2 = 0;
    public static float pref_calib_offset_accel0 = 0;
    public static float pref_calib_offset_accel1 = 0;
    public static float pref_calib_offset_accel2 = 0;
    public static float pref_calib_offset_rpy0 = 0;
    public static float pref_calib_offset_rpy1 = 0;
    public static float pref_calib_offset_rpy2 = 0;

    /**
     * A persisted string that init loads and update_pref_key replaces and saves.
     */
    private static String pref_key = "";

    /**
     * Each sensor has a triple of coefficients: slow is reached at responsiveness -100, center at
     * 0 and fast at +100, through the linear mapping in coef_compute.
     */
    private final static float RESPONSIVENESS_AHRS_SLOWCOEF = 0.01f;
    private final static float RESPONSIVENESS_AHRS_CENTCOEF = 0.3f;
    private final static float RESPONSIVENESS_AHRS_FASTCOEF = 1f;
    private final static float RESPONSIVENESS_HSPEED_SLOWCOEF = 0.01f;
    private final static float RESPONSIVENESS_HSPEED_CENTCOEF = 0.2f;
    private final static float RESPONSIVENESS_HSPEED_FASTCOEF = 1f;
    private final static float RESPONSIVENESS_VSPEED_SLOWCOEF = 0.01f;
    private final static float RESPONSIVENESS_VSPEED_CENTCOEF = 0.1f;
    private final static float RESPONSIVENESS_VSPEED_FASTCOEF = 1f;
    private final static float RESPONSIVENESS_COMPASS_SLOWCOEF = 0.00015f;
    private final static float RESPONSIVENESS_COMPASS_CENTCOEF = 0.1f;
    private final static float RESPONSIVENESS_COMPASS_FASTCOEF = 1f;
    private final static float RESPONSIVENESS_TURNCOORDINATOR_SLOWCOEF = 0.0005f;
    private final static float RESPONSIVENESS_TURNCOORDINATOR_CENTCOEF = 0.005f;
    private final static float RESPONSIVENESS_TURNCOORDINATOR_FASTCOEF = 1f;
    private final static float RESPONSIVENESS_BALL_SLOWCOEF = 0.001f;
    private final static float RESPONSIVENESS_BALL_CENTCOEF = 0.02f;
    private final static float RESPONSIVENESS_BALL_FASTCOEF = 1f;

    /**
     * Set to the center coefficients at class load, so readers see the neutral value even before
     * init calls coefs_compute with the stored responsiveness.
     */
    public static float coef_responsiveness_ahrs = RESPONSIVENESS_AHRS_CENTCOEF;
    public static float coef_responsiveness_hspeed = RESPONSIVENESS_HSPEED_CENTCOEF;
    public static float coef_responsiveness_vspeed = RESPONSIVENESS_VSPEED_CENTCOEF;
    public static float coef_responsiveness_compass = RESPONSIVENESS_COMPASS_CENTCOEF;
    public static float coef_responsiveness_turncoordinator = RESPONSIVENESS_TURNCOORDINATOR_CENTCOEF;
    public static float coef_responsiveness_ball = RESPONSIVENESS_BALL_CENTCOEF;

    /**
     * A single shared 24-hour formatter. Locale.US keeps the output in ASCII digits whatever the
     * device locale, and Time_getString sets its time zone on every call so the zone from the
     * previous call never carries over.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);


    /**
     * Each read passes the field's current value as the default, so a setting missing from storage
     * keeps its built-in initial value. The loaded values are then post-processed: the layout is
     * clamped, the theme is checked against the license, and the coefficients are derived at the
     * end.
     */
    public static void init(MyApp ctx) {
        Log.d("Options", "init");

        mApp = ctx;
        // The same default preference store that every update method writes, so values saved there
        // are exactly what the next init reads back.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);

        // The MyUtils helpers take a second key name next to the current one; it differs per
        // setting, is empty for some and matches the first for others, as it does here.
        pref_key = MyUtils.prefGetString(mApp, sharedPref, "pref_key", "pref_key", pref_key);

        pref_flightplan_home_lat = MyUtils.prefGetFloat(mApp, sharedPref, "pref_flightplan_home_lat", "", pref_flightplan_home_lat);
        pref_flightplan_home_lon = MyUtils.prefGetFloat(mApp, sharedPref, "pref_flightplan_home_lon", "", pref_flightplan_home_lon);
        pref_flightplan_map_radious = MyUtils.prefGetFloat(mApp, sharedPref, "pref_flightplan_map_radious", "", pref_flightplan_map_radious);

        // Altimeter values come back in the system units in which the update methods stored them:
        // millibar for QNH and pressure offset, meters for current altitude.
        pref_altimeter_qnh = MyUtils.prefGetFloat(mApp, sharedPref, "pref_altimeter_qnh", "pref_qnh", pref_altimeter_qnh);
        pref_altimeter_curaltitude = MyUtils.prefGetFloat(mApp, sharedPref, "pref_altimeter_curaltitude", "pref_qnh_cur_alt", pref_altimeter_curaltitude);
        pref_altimeter_pressureoffset = MyUtils.prefGetFloat(mApp, sharedPref, "pref_altimeter_pressureoffset", "pref_qnh_pressure_offset", pref_altimeter_pressureoffset);
        pref_altimeter_gps_alt = MyUtils.prefGetInt(mApp, sharedPref, "pref_altimeter_gps_alt", "", pref_altimeter_gps_alt);
        pref_specs_vstall = MyUtils.prefGetFloat(mApp, sharedPref, "pref_specs_vstall", "pref_speed_vstall", pref_specs_vstall);
        pref_specs_vcruise = MyUtils.prefGetFloat(mApp, sharedPref, "pref_specs_vcruise", "pref_speed_vcruise", pref_specs_vcruise);
        pref_specs_vne = MyUtils.prefGetFloat(mApp, sharedPref, "pref_specs_vne",  "pref_speed_vne", pref_specs_vne);
        pref_specs_sound = MyUtils.prefGetInt(mApp, sharedPref, "pref_specs_sound", "pref_specs_soundalarms", pref_specs_sound);

        pref_units_distance = MyUtils.prefGetInt(mApp, sharedPref, "pref_units_distance", "pref_units_distance", pref_units_distance);
        pref_units_hspeed = MyUtils.prefGetInt(mApp, sharedPref, "pref_units_hspeed", "pref_units_speed", pref_units_hspeed);
        pref_units_vspeed = MyUtils.prefGetInt(mApp, sharedPref, "pref_units_vspeed", "pref_units_verticalspeed", pref_units_vspeed);
        pref_units_altitude= MyUtils.prefGetInt(mApp, sharedPref, "pref_units_altitude", "", pref_units_altitude);
        pref_units_coords = MyUtils.prefGetInt(mApp, sharedPref, "pref_units_coords", "", pref_units_coords);
        pref_units_pressure = MyUtils.prefGetInt(mApp, sharedPref, "pref_units_pressure", "", pref_units_pressure);
        pref_units_time = MyUtils.prefGetInt(mApp, sharedPref, "pref_units_time", "", pref_units_time);
        pref_units_tapbehaviour = MyUtils.prefGetInt(mApp, sharedPref, "pref_units_tapbehaviour", "", pref_units_tapbehaviour);

        pref_sources_speed = MyUtils.prefGetInt(mApp, sharedPref, "pref_sources_speed", "pref_use_gps_speed", pref_sources_speed);
        pref_sources_alt = MyUtils.prefGetInt(mApp, sharedPref, "pref_sources_alt", "pref_use_gps_alt", pref_sources_alt);
        pref_sources_heading_strip = MyUtils.prefGetInt(mApp, sharedPref, "pref_sources_heading_strip", "pref_use_gps_heading", pref_sources_heading_strip);
        pref_sources_heading_hsi = MyUtils.prefGetInt(mApp, sharedPref, "pref_sources_heading_hsi", "pref_show_hsi_compass_what", pref_sources_heading_hsi);
        pref_sources_tapbehaviour = MyUtils.prefGetInt(mApp, sharedPref, "pref_sources_tapbehaviour", "", pref_sources_tapbehaviour);

        // The responsiveness reads pass 0.0f as the default instead of the field, which is the
        // same value as the fields' initial setting.
        pref_responsiveness_ahrs = MyUtils.prefGetFloat(mApp, sharedPref, "pref_responsiveness_ahrs", "", 0.0f);
        pref_responsiveness_hspeed = MyUtils.prefGetFloat(mApp, sharedPref, "pref_responsiveness_hspeed", "pref_responsiveness_airspeed", 0.0f);
        pref_responsiveness_vspeed = MyUtils.prefGetFloat(mApp, sharedPref, "pref_responsiveness_vspeed", "pref_responsiveness_verticalspeed", 0.0f);
        pref_responsiveness_compass = MyUtils.prefGetFloat(mApp, sharedPref, "pref_responsiveness_compass", "", 0.0f);
        pref_responsiveness_ball = MyUtils.prefGetFloat(mApp, sharedPref, "pref_responsiveness_ball", "", 0.0f);
        pref_responsiveness_turncoordinator = MyUtils.prefGetFloat(mApp, sharedPref, "pref_responsiveness_turncoordinator", "", 0.0f);

        pref_display_layout = MyUtils.prefGetInt(mApp, sharedPref, "pref_display_layout", "", pref_display_layout);
        // Only an upper bound is enforced. A stored value above 1 becomes 1, while a negative
        // stored value passes through unchanged.
        if (pref_display_layout > DISPLAY_LAYOUT_AHRS_HSI) pref_display_layout = DISPLAY_LAYOUT_AHRS_HSI;
        // Themes from 2 on are only kept with a license
        pref_display_theme = MyUtils.prefGetInt(mApp, sharedPref, "pref_display_theme", "", mApp.mLicense == 0 ? 0 : 2);
        // The default passed to the loader is 0 without a license and 2 with one. After loading,
        // an unlicensed device with a stored theme of 2 or more is reset to 0; for example, stored
        // 3 with mLicense 0 ends as 0.
        if (mApp.mLicense == 0 && pref_display_theme >= 2) pref_display_theme = 0;
        pref_display_fullscreen = MyUtils.prefGetInt(mApp, sharedPref, "pref_display_fullscreen", "", pref_display_fullscreen);

        pref_display_tc = MyUtils.prefGetInt(mApp, sharedPref, "pref_display_tc", "pref_show_tc", pref_display_tc);
        pref_display_vspeed_step = MyUtils.prefGetInt(mApp, sharedPref, "pref_display_vspeed_step", "", pref_display_vspeed_step);

        pref_sensors_xplane = MyUtils.prefGetInt(mApp, sharedPref, "pref_sensors_xplane", "pref_sensors_xplane", pref_sensors_xplane);

        // Calibration values are read straight from SharedPreferences with a single key each. The
        // hard matrix keys append row then column, so pref_calib_mag_hard12 fills row 1, column 2.
        pref_calib_mag_soft[0] = sharedPref.getFloat("pref_calib_mag_soft0", pref_calib_mag_soft[0]);
        pref_calib_mag_soft[1] = sharedPref.getFloat("pref_calib_mag_soft1", pref_calib_mag_soft[1]);
        pref_calib_mag_soft[2] = sharedPref.getFloat("pref_calib_mag_soft2", pref_calib_mag_soft[2]);
        pref_calib_mag_hard[0][0] = sharedPref.getFloat("pref_calib_mag_hard00", pref_calib_mag_hard[0][0]);
        pref_calib_mag_hard[0][1] = sharedPref.getFloat("pref_calib_mag_hard01", pref_calib_mag_hard[0][1]);
        pref_calib_mag_hard[0][2] = sharedPref.getFloat("pref_calib_mag_hard02", pref_calib_mag_hard[0][2]);
        pref_calib_mag_hard[1][0] = sharedPref.getFloat("pref_calib_mag_hard10", pref_calib_mag_hard[1][0]);
        pref_calib_mag_hard[1][1] = sharedPref.getFloat("pref_calib_mag_hard11", pref_calib_mag_hard[1][1]);
        pref_calib_mag_hard[1][2] = sharedPref.getFloat("pref_calib_mag_hard12", pref_calib_mag_hard[1][2]);
        pref_calib_mag_hard[2][0] = sharedPref.getFloat("pref_calib_mag_hard20", pref_calib_mag_hard[2][0]);
        pref_calib_mag_hard[2][1] = sharedPref.getFloat("pref_calib_mag_hard21", pref_calib_mag_hard[2][1]);
        pref_calib_mag_hard[2][2] = sharedPref.getFloat("pref_calib_mag_hard22", pref_calib_mag_hard[2][2]);
        pref_calib_offset_gyro0 = sharedPref.getFloat("pref_calib_offset_gyro0", pref_calib_offset_gyro0);
        pref_calib_offset_gyro1 = sharedPref.getFloat("pref_calib_offset_gyro1", pref_calib_offset_gyro1);
        pref_calib_offset_gyro2 = sharedPref.getFloat("pref_calib_offset_gyro2", pref_calib_offset_gyro2);
        pref_calib_offset_accel0 = sharedPref.getFloat("pref_calib_offset_accel0", pref_calib_offset_accel0);
        pref_calib_offset_accel1 = sharedPref.getFloat("pref_calib_offset_accel1", pref_calib_offset_accel1);
        pref_calib_offset_accel2 = sharedPref.getFloat("pref_calib_offset_accel2", pref_calib_offset_accel2);
        pref_calib_offset_rpy0 = sharedPref.getFloat("pref_calib_offset_rpy0", pref_calib_offset_rpy0);
        pref_calib_offset_rpy1 = sharedPref.getFloat("pref_calib_offset_rpy1", pref_calib_offset_rpy1);
        pref_calib_offset_rpy2 = sharedPref.getFloat("pref_calib_offset_rpy2", pref_calib_offset_rpy2);

        // This must come after all responsiveness reads, because the six coef_responsiveness_*
        // fields are derived from them and would otherwise keep their center values.
        coefs_compute();
    }

    /**
     * Like the other plain update methods, this sets the field first, so readers see the new value
     * at once, then saves it with apply, which writes to disk asynchronously.
     */
    public static void update_pref_key(String val) {
        pref_key = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("pref_key", val);
        editor.apply();
    }

    /**
     * Latitude and longitude are saved without conversion, so whatever value the caller passes is
     * what init later restores.
     */
    public static void update_pref_flightplan_home_lat(float val) {
        pref_flightplan_home_lat = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("pref_flightplan_home_lat", val);
        editor.apply();
    }

    public static void update_pref_flightplan_home_lon(float val) {
        pref_flightplan_home_lon = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("pref_flightplan_home_lon", val);
        editor.apply();
    }

    /**
     * Converts from the caller's distance unit into meters before both caching and saving. For
     * example, val 5 with unit 0 (km) becomes 5000; a unit of -1 uses the current
     * pref_units_distance.
     */
    public static void update_pref_flightplan_map_radious(float val, int unit) {
        pref_flightplan_map_radious = Distance_Unit2SI(val, unit);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("pref_flightplan_map_radious", pref_flightplan_map_radious);
        // Alert! pref_flightplan_map_radious must be in SystemUnits
        editor.apply();
    }

    /**
     * With unit 0 the value stays in millibar; any other unit is treated as inHg and multiplied by
     * MyMath.INHG2MBAR before the field and storage are updated.
     */
    public static void update_pref_altimeter_qnh(float val, int unit) {
        pref_altimeter_qnh = Pressure_Unit2SI(val, unit);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("pref_altimeter_qnh", pref_altimeter_qnh);
        // Alert! pref_altimeter_qnh must be in SystemUnits
        editor.apply();
    }

    /**
     * Unit 0 keeps meters and any other unit is taken as feet, so the field and the stored value
     * always hold meters.
     */
    public static void update_pref_altimeter_curaltitude(float val, int unit) {
        pref_altimeter_curaltitude = Alt_Unit2SI(val, unit);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("pref_altimeter_curaltitude", pref_altimeter_curaltitude);
        // Alert! pref_altimeter_curaltitude must be in SystemUnits
        editor.apply();
    }

    /**
     * Goes through the same pressure conversion as QNH, so the saved offset is in millibar no
     * matter which unit the user typed in.
     */
    public static void update_pref_altimeter_pressureoffset(float val, int unit) {
        pref_altimeter_pressureoffset = Pressure_Unit2SI(val, unit);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("pref_altimeter_pressureoffset", pref_altimeter_pressureoffset);
        // Alert! pref_altimeter_pressureoffset must be in SystemUnits
        editor.apply();
    }

    /**
     * Saved under the same key init reads, so this flag survives restarts unchanged.
     */
    public static void update_pref_altimeter_gps_alt(int val) {
        pref_altimeter_gps_alt = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_altimeter_gps_alt", val);
        editor.apply();
    }

    /**
     * Unit 0 is km/h, 1 is mph and anything else is knots; the result in meters per second is what
     * both the field and storage receive.
     */
    public static void update_pref_specs_vstall(float val, int unit) {
        pref_specs_vstall = HSpeed_Unit2SI(val, unit);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("pref_specs_vstall", pref_specs_vstall);
        // Alert! pref_specs_vstall must be in SystemUnits
        editor.apply();
    }

    public static void update_pref_specs_vcruise(float val, int unit) {
        pref_specs_vcruise= HSpeed_Unit2SI(val, unit);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("pref_specs_vcruise", pref_specs_vcruise);
        // Alert! pref_specs_vcruise must be in SystemUnits
        editor.apply();
    }

    public static void update_pref_specs_vne(float val, int unit) {
        // The single converted value is used for both the field and the saved entry, so memory and
        // storage cannot differ.
        float vne = HSpeed_Unit2SI(val, unit);
        pref_specs_vne = vne;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("pref_specs_vne", vne);
        // Alert! pref_specs_vne must be in SystemUnits
        editor.apply();
    }

    /**
     * Writes the pref_specs_sound key, which is the first key name init passes when loading this
     * setting.
     */
    public static void update_pref_specs_soundalarms(int val) {
        pref_specs_sound = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_specs_sound", val);
        editor.apply();
    }

    // Set distance measurement units
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static void update_pref_units_distance(int val, boolean immediate) {
        // The field changes first in both branches, so the new unit shows up immediately whether
        // the change ends up saved or temporary.
        pref_units_distance = val;
        // The change is temporary only when the caller did not ask for immediate and unit tap
        // behaviour is anything other than 1. In that case nothing is written to storage.
        if (!immediate && pref_units_tapbehaviour  != 1) {
            // After 5000 ms on the main thread, the runnable rereads the stored unit. Its fallback
            // is the current field, so if the key was never saved, the temporary value simply
            // stays. Each tap posts its own runnable and the first one to fire reverts: taps at 0
            // s and 3 s revert at 5 s, only 2 s after the second tap.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_units_distance = sharedPref.getInt("pref_units_distance", pref_units_distance);
                    Log.d("Options", "(after 5 seconds) pref_units_distance=" + pref_units_distance);
                }
            }, 5000);
        } else {
            // Saving path. Because apply updates the in-memory preferences at once, any revert
            // still pending from an earlier temporary tap will read this new value, and the change
            // sticks.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_units_distance", val);
            editor.apply();
        }
    }

    // Set horizontal speed measurement units
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static  void update_pref_units_hspeed(int val, boolean immediate) {
        // Same temporary-or-saved scheme as the distance setter. The field it sets is what
        // HSpeed_SI2Unit and HSpeed_UnitString read when they get a negative unit.
        pref_units_hspeed = val;
        if (!immediate && pref_units_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_units_hspeed = sharedPref.getInt("pref_units_hspeed", pref_units_hspeed);
                    Log.d("Options", "(after 5 seconds) pref_units_hspeed=" + pref_units_hspeed);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_units_hspeed", val);
            editor.apply();
        }
    }

    // Set vertical speed measurement units
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static  void update_pref_units_vspeed(int val, boolean immediate) {
        // Same scheme for the vertical speed unit, which VSpeed_SI2Unit, VSpeed_Unit2SI and
        // VSpeed_UnitString fall back on when given a negative unit.
        pref_units_vspeed = val;
        if (!immediate && pref_units_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_units_vspeed = sharedPref.getInt("pref_units_vspeed", pref_units_vspeed);
                    Log.d("Options", "(after 5 seconds) pref_units_vspeed=" + pref_units_vspeed);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_units_vspeed", val);
            editor.apply();
        }
    }

    // Set altitude measurement units
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static void update_pref_units_altitude(int val, boolean immediate) {
        // Same scheme for altitude. Alt_SI2Unit converts only for value 1, while Alt_Unit2SI
        // converts for any nonzero value.
        pref_units_altitude = val;
        if (!immediate && pref_units_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_units_altitude = sharedPref.getInt("pref_units_altitude", pref_units_altitude);
                    Log.d("Options", "(after 5 seconds) pref_units_altitude=" + pref_units_altitude);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_units_altitude", val);
            editor.apply();
        }
    }

    // Set coordinate display units
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static void update_pref_units_coords(int val, boolean immediate) {
        // Same scheme for the coordinate format, which Coord_String uses when called with a
        // negative unit.
        pref_units_coords = val;
        if (!immediate && pref_units_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_units_coords = sharedPref.getInt("pref_units_coords", pref_units_coords);
                    Log.d("Options", "(after 5 seconds) pref_units_coords=" + pref_units_coords);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_units_coords", val);
            editor.apply();
        }
    }

    // Set pressure measurement units
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static void update_pref_units_pressure(int val, boolean immediate) {
        // Same scheme for pressure; here 0 means millibar and any other value means inHg in the
        // pressure helpers.
        pref_units_pressure = val;
        if (!immediate && pref_units_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_units_pressure = sharedPref.getInt("pref_units_pressure", pref_units_pressure);
                    Log.d("Options", "(after 5 seconds) pref_units_pressure=" + pref_units_pressure);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_units_pressure", val);
            editor.apply();
        }
    }

    // Set time display units
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static void update_pref_units_time(int val, boolean immediate) {
        // Same scheme for the clock display; Time_getString reads this field when its unit
        // argument is negative.
        pref_units_time = val;
        if (!immediate && pref_units_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_units_time = sharedPref.getInt("pref_units_time", pref_units_time);
                    Log.d("Options", "(after 5 seconds) pref_units_time=" + pref_units_time);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_units_time", val);
            editor.apply();
        }
    }

    /**
     * The new tap behaviour applies only to later unit changes. Reverts already posted still run
     * and restore the stored values.
     */
    public static void update_pref_units_tapbehaviour(int val) {
        pref_units_tapbehaviour = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_units_tapbehaviour", val);
        editor.apply();
    }

    // Set speed source
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static void update_pref_sources_speed(int val, boolean immediate) {
        // Source setters follow the unit setters' pattern but check pref_sources_tapbehaviour, so
        // the two groups can behave differently on tap.
        pref_sources_speed = val;
        if (!immediate && pref_sources_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_sources_speed = sharedPref.getInt("pref_sources_speed", pref_sources_speed);
                    Log.d("Options", "(after 5 seconds) pref_sources_speed=" + pref_sources_speed);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_sources_speed", val);
            editor.apply();
        }
    }

    // Set heading source of the compass strip
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static void update_pref_sources_heading_compassstrip(int val, boolean immediate) {
        // The method name says compassstrip, but the field and the storage key are
        // pref_sources_heading_strip, the same key init loads.
        pref_sources_heading_strip = val;
        if (!immediate && pref_sources_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_sources_heading_strip = sharedPref.getInt("pref_sources_heading_strip", pref_sources_heading_strip);
                    Log.d("Options", "(after 5 seconds) pref_sources_heading_strip=" + pref_sources_heading_strip);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_sources_heading_strip", val);
            editor.apply();
        }
    }

    // Set heading source of the HSI
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static void update_pref_sources_heading_hsi(int val, boolean immediate) {
        // Sets the HSI heading source, which is kept separately from the compass strip's source,
        // with the same temporary-or-saved logic.
        pref_sources_heading_hsi = val;
        if (!immediate && pref_sources_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_sources_heading_hsi = sharedPref.getInt("pref_sources_heading_hsi", pref_sources_heading_hsi);
                    Log.d("Options", "(after 5 seconds) pref_sources_heading_hsi=" + pref_sources_heading_hsi);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_sources_heading_hsi", val);
            editor.apply();
        }
    }

    // Set origin of altitude source
    // Unless immediate or tap behaviour is 1, the change is not saved and reverts to the saved setting after 5 seconds
    public static void update_pref_sources_alt(int val, boolean immediate) {
        // Altitude source follows the same five-second revert when it is not saved.
        pref_sources_alt = val;
        if (!immediate && pref_sources_tapbehaviour  != 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
                    pref_sources_alt = sharedPref.getInt("pref_sources_alt", pref_sources_alt);
                    Log.d("Options", "(after 5 seconds) pref_sources_alt=" + pref_sources_alt);
                }
            }, 5000);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("pref_sources_alt", val);
            editor.apply();
        }
    }

    /**
     * Affects only source changes made after this call; any reverts already scheduled still fire.
     */
    public static void update_pref_sources_tapbehaviour(int val) {
        pref_sources_tapbehaviour = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_sources_tapbehaviour", val);
        editor.apply();
    }

    /**
     * This path has no clamp, unlike init, so a value above DISPLAY_LAYOUT_AHRS_HSI stays in
     * memory until the next init lowers it.
     */
    public static void update_pref_display_layout(int val) {
        pref_display_layout = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_display_layout", val);
        editor.apply();
    }

    /**
     * No license check happens here; init applies the theme restriction the next time settings are
     * loaded.
     */
    public static void update_pref_display_theme(int val) {
        pref_display_theme = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_display_theme", val);
        editor.apply();
    }

    /**
     * Stored as an int flag under the same key init reads.
     */
    public static void update_pref_display_fullscreen(int val) {
        pref_display_fullscreen = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_display_fullscreen", val);
        editor.apply();
    }

    /**
     * Each responsiveness setter saves its percentage and then calls coefs_compute, which
     * recomputes all six coefficients so the new one takes effect immediately.
     */
    public static void update_pref_responsiveness_ahrs(float val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_responsiveness_ahrs = val;
        editor.putFloat("pref_responsiveness_ahrs", val);
        editor.apply();
        coefs_compute();
    }

    /**
     * Horizontal speed responsiveness; after saving, coef_responsiveness_hspeed is recomputed from
     * the HSPEED triple.
     */
    public static void update_pref_responsiveness_hspeed(float val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_responsiveness_hspeed = val;
        editor.putFloat("pref_responsiveness_hspeed", val);
        editor.apply();
        coefs_compute();
    }

    /**
     * Vertical speed responsiveness; after saving, coef_responsiveness_vspeed is recomputed from
     * the VSPEED triple.
     */
    public static void update_pref_responsiveness_vspeed(float val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_responsiveness_vspeed = val;
        editor.putFloat("pref_responsiveness_vspeed", val);
        editor.apply();
        coefs_compute();
    }

    /**
     * Compass responsiveness, whose slow coefficient is far smaller than the others, so negative
     * settings damp the compass much more strongly.
     */
    public static void update_pref_responsiveness_compass(float val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_responsiveness_compass = val;
        editor.putFloat("pref_responsiveness_compass", val);
        editor.apply();
        coefs_compute();
    }

    /**
     * Ball responsiveness; after saving, coef_responsiveness_ball is recomputed.
     */
    public static void update_pref_responsiveness_ball(float val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_responsiveness_ball = val;
        editor.putFloat("pref_responsiveness_ball", val);
        editor.apply();
        coefs_compute();
    }

    /**
     * Turn coordinator responsiveness; its center coefficient is 0.005, so 0 already gives heavy
     * smoothing.
     */
    public static void update_pref_responsiveness_turncoordinator(float val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_responsiveness_turncoordinator = val;
        editor.putFloat("pref_responsiveness_turncoordinator", val);
        editor.apply();
        coefs_compute();
    }

    /**
     * Stored as an int flag under the same key init reads.
     */
    public static void update_pref_sensors_xplane(int val) {
        pref_sensors_xplane = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_sensors_xplane", val);
        editor.apply();
    }

    /**
     * Stored as an int flag under the key init reads first.
     */
    public static void update_pref_display_tc(int val) {
        pref_display_tc = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_display_tc", val);
        editor.apply();
    }

    /**
     * Saved as given; init restores it with its default of 2.
     */
    public static void update_pref_display_vspeed_step(int val) {
        pref_display_vspeed_step = val;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_display_vspeed_step", val);
        editor.apply();
    }

    /**
     * val must hold at least 3 entries. They are copied element by element into the final array,
     * so the shared reference stays valid.
     */
    public static void update_pref_calib_mag_soft(float[] val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_calib_mag_soft[0] = val[0];
        pref_calib_mag_soft[1] = val[1];
        pref_calib_mag_soft[2] = val[2];
        editor.putFloat("pref_calib_mag_soft0", val[0]);
        editor.putFloat("pref_calib_mag_soft1", val[1]);
        editor.putFloat("pref_calib_mag_soft2", val[2]);
        editor.apply();
    }

    /**
     * val must be at least 3 by 3. Its entries are copied into the existing matrix and saved under
     * row-column keys.
     */
    public static void update_pref_calib_mag_hard(float[][] val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_calib_mag_hard[0][0] = val[0][0];
        pref_calib_mag_hard[0][1] = val[0][1];
        pref_calib_mag_hard[0][2] = val[0][2];
        pref_calib_mag_hard[1][0] = val[1][0];
        pref_calib_mag_hard[1][1] = val[1][1];
        pref_calib_mag_hard[1][2] = val[1][2];
        pref_calib_mag_hard[2][0] = val[2][0];
        pref_calib_mag_hard[2][1] = val[2][1];
        pref_calib_mag_hard[2][2] = val[2][2];
        editor.putFloat("pref_calib_mag_hard00", val[0][0]);
        editor.putFloat("pref_calib_mag_hard01", val[0][1]);
        editor.putFloat("pref_calib_mag_hard02", val[0][2]);
        editor.putFloat("pref_calib_mag_hard10", val[1][0]);
        editor.putFloat("pref_calib_mag_hard11", val[1][1]);
        editor.putFloat("pref_calib_mag_hard12", val[1][2]);
        editor.putFloat("pref_calib_mag_hard20", val[2][0]);
        editor.putFloat("pref_calib_mag_hard21", val[2][1]);
        editor.putFloat("pref_calib_mag_hard22", val[2][2]);

        // Also store the same values under the pref_mag_hard keys
        editor.putFloat("pref_mag_hard00", val[0][0]);
        editor.putFloat("pref_mag_hard01", val[0][1]);
        editor.putFloat("pref_mag_hard02", val[0][2]);
        editor.putFloat("pref_mag_hard10", val[1][0]);
        editor.putFloat("pref_mag_hard11", val[1][1]);
        editor.putFloat("pref_mag_hard12", val[1][2]);
        editor.putFloat("pref_mag_hard20", val[2][0]);
        editor.putFloat("pref_mag_hard21", val[2][1]);
        editor.putFloat("pref_mag_hard22", val[2][2]);

        editor.apply();
    }

    /**
     * Takes 12 floats in one array: indexes 0 to 2 go to soft, and 3 to 11 fill hard row by row.
     * For example, val[8] becomes hard[1][2].
     */
    public static void update_pref_calib_mag(float[] val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_calib_mag_soft[0] = val[0];
        pref_calib_mag_soft[1] = val[1];
        pref_calib_mag_soft[2] = val[2];
        pref_calib_mag_hard[0][0] = val[3];
        pref_calib_mag_hard[0][1] = val[4];
        pref_calib_mag_hard[0][2] = val[5];
        pref_calib_mag_hard[1][0] = val[6];
        pref_calib_mag_hard[1][1] = val[7];
        pref_calib_mag_hard[1][2] = val[8];
        pref_calib_mag_hard[2][0] = val[9];
        pref_calib_mag_hard[2][1] = val[10];
        pref_calib_mag_hard[2][2] = val[11];
        editor.putFloat("pref_calib_mag_soft0", val[0]);
        editor.putFloat("pref_calib_mag_soft1", val[1]);
        editor.putFloat("pref_calib_mag_soft2", val[2]);
        editor.putFloat("pref_calib_mag_hard00", val[3]);
        editor.putFloat("pref_calib_mag_hard01", val[4]);
        editor.putFloat("pref_calib_mag_hard02", val[5]);
        editor.putFloat("pref_calib_mag_hard10", val[6]);
        editor.putFloat("pref_calib_mag_hard11", val[7]);
        editor.putFloat("pref_calib_mag_hard12", val[8]);
        editor.putFloat("pref_calib_mag_hard20", val[9]);
        editor.putFloat("pref_calib_mag_hard21", val[10]);
        editor.putFloat("pref_calib_mag_hard22", val[11]);
        editor.apply();
    }

    /**
     * Three gyro axis offsets are cached and saved together in one apply.
     */
    public static void update_pref_calib_offset_gyro(float val0, float val1, float val2) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_calib_offset_gyro0 = val0;
        pref_calib_offset_gyro1 = val1;
        pref_calib_offset_gyro2 = val2;
        editor.putFloat("pref_calib_offset_gyro0", val0);
        editor.putFloat("pref_calib_offset_gyro1", val1);
        editor.putFloat("pref_calib_offset_gyro2", val2);
        editor.apply();
    }

    /**
     * Three accelerometer axis offsets are cached and saved together in one apply.
     */
    public static void update_pref_calib_offset_accel(float val0, float val1, float val2) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_calib_offset_accel0 = val0;
        pref_calib_offset_accel1 = val1;
        pref_calib_offset_accel2 = val2;
        editor.putFloat("pref_calib_offset_accel0", val0);
        editor.putFloat("pref_calib_offset_accel1", val1);
        editor.putFloat("pref_calib_offset_accel2", val2);
        editor.apply();
    }

    /**
     * Each rpy offset has its own setter and its own stored key.
     */
    public static void update_pref_calib_offset_rpy0(float val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_calib_offset_rpy0 = val;
        editor.putFloat("pref_calib_offset_rpy0", val);
        editor.apply();
    }

    public static void update_pref_calib_offset_rpy1(float val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_calib_offset_rpy1 = val;
        editor.putFloat("pref_calib_offset_rpy1", val);
        editor.apply();
    }

    public static void update_pref_calib_offset_rpy2(float val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = sharedPref.edit();
        pref_calib_offset_rpy2 = val;
        editor.putFloat("pref_calib_offset_rpy2", val);
        editor.apply();
    }

    /**
     * Every call recomputes all six coefficients from the current percentages, which is why each
     * responsiveness setter can simply call this after updating one field.
     */
    private static void coefs_compute() {
        coef_responsiveness_ahrs = coef_compute(pref_responsiveness_ahrs, RESPONSIVENESS_AHRS_SLOWCOEF,
                RESPONSIVENESS_AHRS_CENTCOEF, RESPONSIVENESS_AHRS_FASTCOEF );

        coef_responsiveness_hspeed = coef_compute(pref_responsiveness_hspeed, RESPONSIVENESS_HSPEED_SLOWCOEF,
                RESPONSIVENESS_HSPEED_CENTCOEF, RESPONSIVENESS_HSPEED_FASTCOEF );

        coef_responsiveness_vspeed = coef_compute(pref_responsiveness_vspeed, RESPONSIVENESS_VSPEED_SLOWCOEF,
                RESPONSIVENESS_VSPEED_CENTCOEF, RESPONSIVENESS_VSPEED_FASTCOEF );

        coef_responsiveness_compass = coef_compute(pref_responsiveness_compass, RESPONSIVENESS_COMPASS_SLOWCOEF,
                RESPONSIVENESS_COMPASS_CENTCOEF, RESPONSIVENESS_COMPASS_FASTCOEF );

        coef_responsiveness_ball = coef_compute(pref_responsiveness_ball, RESPONSIVENESS_BALL_SLOWCOEF,
                RESPONSIVENESS_BALL_CENTCOEF, RESPONSIVENESS_BALL_FASTCOEF );

        coef_responsiveness_turncoordinator = coef_compute(pref_responsiveness_turncoordinator, RESPONSIVENESS_TURNCOORDINATOR_SLOWCOEF,
                RESPONSIVENESS_TURNCOORDINATOR_CENTCOEF, RESPONSIVENESS_TURNCOORDINATOR_FASTCOEF );
    }

    /**
     * A linear mapping in two halves. AHRS example: resp 50 gives 0.3 + 50*(1-0.3)/100 = 0.65, and
     * resp -50 gives 0.3 - 50*(0.3-0.01)/100 = 0.155. There is no clamp, so the result stays
     * between slow and fast only while resp is within -100 to 100.
     */
    private static float coef_compute(float resp, float slowcoef, float centcoef, float fastcoef) {
        float coef = centcoef;
        // Responsiveness 0 gives the center coefficient
        if (resp >= 0) {
            // Positive responsiveness moves toward the fast coefficient, by resp percent of the difference
            coef += (resp * (fastcoef - centcoef)) / 100;
        } else {
            // Negative responsiveness moves toward the slow coefficient, by -resp percent of the difference
            coef += (resp * (centcoef - slowcoef)) / 100;
        }
        // At the ends, resp 100 returns fastcoef exactly and resp -100 returns slowcoef, apart
        // from float rounding.
        return coef;
    }

    /**
     * Clamps the index to 0 through 9 and truncates it toward zero. For example, 3.7 reads
     * table[3], -2 reads table[0] and 12 reads table[9], so the table needs at least 10 entries.
     */
    public static float coef_get(float[] table, float index) {
        if (index < 0) index = 0;
        if (index > 9) index = 9;
        return table[(int) index];
    }

    /**
     * A unit of 0 formats in the device's default zone with the suffix LOC; any other unit uses
     * the zone named gmt with the suffix UTC. A negative unit uses pref_units_time, so the output
     * looks like "14:05 UTC".
     */
    public static String Time_getString(Date d, int unit) {
        unit = unit < 0 ? pref_units_time : unit;
        String _par = "";
        String _val = "";

        if (unit == 0) {
            _par = "LOC";
            sdf.setTimeZone(TimeZone.getDefault());
        } else {
            _par = "UTC";
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        }

        // Passes epoch milliseconds, which DateFormat.format accepts as a Number.
        _val = sdf.format(d.getTime());
        return String.format(Locale.US, "%s %s", _val, _par);
    }

    /**
     * A negative unit uses pref_units_coords. Unit 0 gives four decimals (35.3397 prints as
     * "35.3397"), 1 gives degrees-minutes-seconds and any other value gives
     * degrees-decimal-minutes; forEditing is passed through to MyMath.
     */
    public static String Coord_String(float val, int unit, boolean forEditing) {
        unit = unit < 0? pref_units_coords : unit;
        if (unit == 0) return String.format(Locale.US, "%.4f", val);
        if (unit == 1) return MyMath.coords_Decimal2DMSStr(val, forEditing);
        else return MyMath.coords_Decimal2DMMStr(val, forEditing);
    }

    /**
     * Only unit 1 multiplies by MyMath.M2FT; every other value, including 2, returns meters
     * unchanged.
     */
    public static float Alt_SI2Unit(float alt, int unit) {
        unit = unit < 0? pref_units_altitude : unit;
        // ft - otherwise keep m
        if (unit == 1) alt *= MyMath.M2FT;
        return alt;
    }

    /**
     * Private, and used by update_pref_altimeter_curaltitude. Any unit other than 0 is treated as
     * feet here.
     */
    private static float Alt_Unit2SI(float alt, int unit) {
        unit = unit < 0? pref_units_altitude : unit;
        // m is kept - any other unit is taken as ft
        if (unit != 0) alt *= MyMath.FT2M;
        return alt;
    }

    /**
     * Only 0 gives "m"; every other value gives "ft".
     */
    public static String Alt_UnitString(int unit) {
        unit = unit < 0? pref_units_altitude : unit;
        String _val = "";
        if (unit == 0) _val = "m";
        // ft - otherwise
        else _val = "ft";
        return _val;
    }

    /**
     * Meters to the display unit. For example, 2500 m with unit 0 gives 2.5 km; unit 1 uses
     * MyMath.M2MILES, and any other value is treated as nautical miles.
     */
    public static float Distance_SI2Unit(float distance, int unit) {
        unit = unit < 0? pref_units_distance : unit;
        if (unit == 0) distance /= 1000;
        else if (unit == 1) distance *= MyMath.M2MILES;
        // nm - otherwise
        else distance *= MyMath.M2NM;
        return distance;
    }

    /**
     * Inverse of Distance_SI2Unit. For example, 2.5 with unit 0 gives 2500 m; the map radius
     * setter stores this result.
     */
    private static float Distance_Unit2SI(float distance, int unit) {
        unit = unit < 0? pref_units_distance : unit;
        if (unit == 0) distance *= 1000;
        else if (unit == 1) distance *= MyMath.MILES2M;
        // nm - otherwise
        else distance *= MyMath.NM2M;
        return distance;
    }

    /**
     * Labels line up with Distance_SI2Unit's branches: 0 is km, 1 is mi and anything else is nm.
     */
    public static String Distance_UnitString(int unit) {
        unit = unit < 0? pref_units_distance : unit;
        String _val = "";
        if (unit == 0) _val = "km";
        else if (unit == 1) _val = "mi";
        // nm - otherwise
        else _val = "nm";
        return _val;
    }

    /**
     * Meters per second to the display unit: 0 is km/h, 1 is mph and any other value is knots.
     */
    public static float HSpeed_SI2Unit(float spd, int unit) {
        unit = unit < 0? pref_units_hspeed : unit;
        if (unit == 0) spd *= MyMath.MPS2KMPH;
        else if (unit == 1) spd *= MyMath.MPS2MPH;
        // kt - otherwise
        else spd *= MyMath.MPS2KNOTS;
        return spd;
    }

    /**
     * Private inverse used by the three speed-limit setters, with the same index-to-unit choice as
     * HSpeed_SI2Unit.
     */
    private static float HSpeed_Unit2SI(float spd, int unit) {
        unit = unit < 0? pref_units_hspeed : unit;
        if (unit == 0) spd *= MyMath.KMPH2MPS;
        else if (unit == 1) spd *= MyMath.MPH2MPS;
        // kt - otherwise
        else spd *= MyMath.KNOTS2MPS;
        return spd;
    }

    /**
     * The label for each index matches the conversion HSpeed_SI2Unit applies.
     */
    public static String HSpeed_UnitString(int unit) {
        unit = unit < 0? pref_units_hspeed : unit;
        String _val = "";
        if (unit == 0) _val = "km/h";
        else if (unit == 1) _val = "mph";
        // kt - otherwise
        else _val = "kt";
        return _val;
    }

    /**
     * Millibar is the stored unit here, so unit 0 returns the value unchanged, for example 1013.25
     * stays 1013.25; any other unit multiplies by MyMath.MBAR2INHG.
     */
    public static float Pressure_SI2Unit(float val, int unit) {
        unit = unit < 0? pref_units_pressure : unit;
        if (unit == 0) { ;}  // Millibar, nothing to do
        else val *= MyMath.MBAR2INHG;  // inHg otherwise
        return val;
    }

    /**
     * Private inverse used by the QNH and pressure offset setters.
     */
    private static float Pressure_Unit2SI(float val, int unit) {
        unit = unit < 0? pref_units_pressure : unit;
        if (unit == 0) { ;}  // Millibar, nothing to do
        else val *= MyMath.INHG2MBAR;  // inHg otherwise
        return val;
    }

    /**
     * 0 gives "mBar" and every other value gives "inHg", matching the conversion branches.
     */
    public static String Pressure_UnitString(int unit) {
        unit = unit < 0? pref_units_pressure : unit;
        String _val = "";
        if (unit == 0) _val = "mBar";
        // inHg - otherwise
        else _val = "inHg";
        return _val;
    }

    /**
     * Unit 0 leaves meters per second unchanged, 1 converts to feet per minute, and any other
     * value converts to knots.
     */
    public static float VSpeed_SI2Unit(float spd, int unit) {
        unit = unit < 0? pref_units_vspeed : unit;
        if (unit == 0) ;
        else if (unit == 1) spd *= MyMath.MPS2FTPMIN;
        // kt - otherwise
        else spd *= MyMath.MPS2KNOTS;
        return spd;
    }

    /**
     * Public inverse of VSpeed_SI2Unit, with the same unit choice.
     */
    public static float VSpeed_Unit2SI(float spd, int unit) {
        unit = unit < 0? pref_units_vspeed : unit;
        if (unit == 0) ;
        else if (unit == 1) spd *= MyMath.FTPMIN2MPS;
        // kt - otherwise
        else spd *= MyMath.KNOTS2MPS;
        return spd;
    }

    /**
     * 0 gives "m/s", 1 gives "ft/min" and anything else gives "kt", matching the branches of
     * VSpeed_SI2Unit.
     */
    public static String VSpeed_UnitString(int unit) {
        unit = unit < 0? pref_units_vspeed : unit;
        String _val = "";
        if (unit == 0) _val = "m/s";
        else if (unit == 1) _val = "ft/min";
        // kt - otherwise
        else _val = "kt";
        return _val;
    }

}
