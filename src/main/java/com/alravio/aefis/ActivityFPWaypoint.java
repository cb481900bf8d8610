/*
 * A dialog-sized editor for one flight-plan waypoint, a new waypoint, or the home base, chosen by
 * the index passed through showDialog's extras. A value of 0 or more edits that waypoint in place,
 * WPEDIT_WPINDEX_NEW and WPEDIT_WPINDEX_CUR append a new one, and WPEDIT_WPINDEX_HOME edits the
 * home coordinates kept in Options. onCreate fills the degree fields with unsigned decimal degrees
 * and sets the hemisphere radio buttons, then switches to the coordinate format saved in
 * preferences. units_coords_change reads the coordinate back through units_getlat and units_getlon
 * in the old format before rewriting the fields in the new one, so units_coords must always match
 * what the fields hold. OK validates the visible fields, converts them the same way and writes the
 * result to Waypoints or Options.
 */
package com.alravio.aefis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class ActivityFPWaypoint extends Activity implements View.OnClickListener
{
    private static final String WPEDIT_WPINDEX = "WPEDIT_WPINDEX";
    /**
     * The sentinels are negative because any value of 0 or more is taken as a waypoint index.
     */
    private static final int WPEDIT_WPINDEX_CUR = -2;
    public static final int WPEDIT_WPINDEX_NEW = -1;
    public static final int WPEDIT_WPINDEX_HOME = -3;
    private static final String WPEDIT_TITLE = "WPEDIT_TITLE";

    /**
     * Starting without extras keeps this default, so it opens a new waypoint.
     */
    private int wp_index = WPEDIT_WPINDEX_NEW;
    // 0 = decimal degrees, 1 = degrees + decimal minutes, 2 = degrees/minutes/seconds
    private int units_coords = 0;

    private TextView textview_title;
    private TextView text_waypoint_name;
    private EditText et_name;

    private RadioButton rb_coords_dec;
    private RadioButton rb_coords_ddm;
    private RadioButton rb_coords_dms;

    private RadioButton rb_lat_s;
    private RadioButton rb_lat_n;
    private RadioButton rb_lon_w;
    private RadioButton rb_lon_e;

    private EditText et_lat_d;
    private EditText et_lat_m;
    private EditText et_lat_s;
    private TextView tv_lat_m;
    private TextView tv_lat_s;
    private EditText et_lon_d;
    private EditText et_lon_m;
    private EditText et_lon_s;
    private TextView tv_lon_m;
    private TextView tv_lon_s;

    private Button button_ok;

    /**
     * Passes the title and index as extras under the keys that onCreate reads back.
     */
    public static void showDialog(Context context, String title, int wpindex)
    {
        Log.d("", "ActivityFPWaypoint.showDialog");
        Intent waypointActivity = new Intent(context, ActivityFPWaypoint.class);

        Bundle bundle = new Bundle();
        bundle.putString(WPEDIT_TITLE, title);
        bundle.putInt(WPEDIT_WPINDEX, wpindex);

        waypointActivity.putExtras(bundle);
        context.startActivity(waypointActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("", "ActivityFPWaypoint.onCreate");
        super.onCreate(savedInstanceState);

        final Window win = getWindow();
        // Keeps the soft keyboard closed when the dialog opens.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.setContentView(R.layout.activity_fpwaypoint);
        MyUtils.applyFullscreen(this, Options.pref_display_fullscreen);

        LinearLayout main_ll = (LinearLayout)this.findViewById(R.id.ll_main);

        textview_title = (TextView)this.findViewById(R.id.tv_title);
        text_waypoint_name = (TextView)this.findViewById(R.id.text_waypoint_name);
        et_name = (EditText)this.findViewById(R.id.edit_waypoint_name);

        rb_coords_dec = (RadioButton)this.findViewById(R.id.rb_coords_dec);
        rb_coords_ddm = (RadioButton)this.findViewById(R.id.rb_coords_dmm);
        rb_coords_dms = (RadioButton)this.findViewById(R.id.rb_coords_dms);
        rb_lat_s = (RadioButton)this.findViewById(R.id.rb_lat_s);
        rb_lat_n = (RadioButton)this.findViewById(R.id.rb_lat_n);
        rb_lon_w = (RadioButton)this.findViewById(R.id.rb_lon_w);
        rb_lon_e = (RadioButton)this.findViewById(R.id.rb_lon_e);

        et_lat_d = (EditText)this.findViewById(R.id.et_lat_d);
        et_lat_m = (EditText)this.findViewById(R.id.et_lat_m);
        et_lat_s = (EditText)this.findViewById(R.id.et_lat_s);

        tv_lat_m = (TextView)this.findViewById(R.id.tv_lat_m);
        tv_lat_s = (TextView)this.findViewById(R.id.tv_lat_s);

        et_lon_d = (EditText)this.findViewById(R.id.et_lon_d);
        et_lon_m = (EditText)this.findViewById(R.id.et_lon_m);
        et_lon_s = (EditText)this.findViewById(R.id.et_lon_s);

        tv_lon_m = (TextView)this.findViewById(R.id.tv_lon_m);
        tv_lon_s = (TextView)this.findViewById(R.id.tv_lon_s);

        button_ok = (Button)this.findViewById(R.id.button_ok);

        rb_coords_dec.setOnClickListener(this);
        rb_coords_ddm.setOnClickListener(this);
        rb_coords_dms.setOnClickListener(this);
        button_ok.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // If extras exist but lack the index key, getInt yields 0, so the first waypoint is
            // edited.
            wp_index = extras.getInt(WPEDIT_WPINDEX);
            textview_title.setText(extras.getString(WPEDIT_TITLE));
        }

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The width is 95% of the shorter screen side, so the dialog keeps one width in either
        // orientation; on a 1080x1920 screen that is 1026 px.
        final int shorterSide = Math.min(size.x, size.y);
        final int width = (int)(shorterSide*0.95);
        main_ll.getLayoutParams().width = width;
        main_ll.requestLayout(); // Do not forget to do this

        // -------------------------------------------------------------------------------------------------------------

        if (wp_index >= 0)
        {
            Log.d("", "ActivityFPWaypoint.onCreate wpindex=" + wp_index);

            // The index may no longer match a waypoint, so null is handled below.
            Waypoint wp = Waypoints.getWaypointAtIndex(wp_index);

            if (wp != null)
            {
                et_name.setText(wp.name);
                et_name.setVisibility(View.VISIBLE);

                text_waypoint_name.setVisibility(View.VISIBLE);

                // Each branch puts the sign on the hemisphere buttons and only the magnitude in
                // the fields, because units_getlat and units_getlon reapply the sign from the S
                // and W buttons.
                rb_lat_s.setChecked((wp.lat < 0));
                rb_lon_w.setChecked((wp.lon < 0));

                double latitude = Math.abs(wp.lat);
                double longitude = Math.abs(wp.lon);

                et_lat_d.setText(String.format(Locale.US, "%.5f", latitude));
                et_lon_d.setText(String.format(Locale.US, "%.5f", longitude));
                // The other fields are set at the end
            }
            else
            {
                Log.d("", "ActivityFPWaypoint.onCreate ERROR wp=null wpindex=" + wp_index);
                // Resetting to NEW works because the NEW check below comes after this block, so
                // that branch then fills in defaults for the missing waypoint.
                wp_index = WPEDIT_WPINDEX_NEW;
            }
        }
        // The current-location and new-waypoint cases both prefill from the last known position in
        // Waypoints.lastLat and lastLon and differ only in the default name.
        if (wp_index == WPEDIT_WPINDEX_CUR)
        {
            Log.d("", "ActivityFPWaypoint.onCreate wpindex=WPEDIT_WPINDEX_CUR");

            et_name.setText("My location");
            et_name.setVisibility(View.VISIBLE);

            text_waypoint_name.setVisibility(View.VISIBLE);

            rb_lat_s.setChecked((Waypoints.lastLat < 0));
            rb_lon_w.setChecked((Waypoints.lastLon < 0));

            double latitude = Math.abs(Waypoints.lastLat);
            double longitude = Math.abs(Waypoints.lastLon);

            et_lat_d.setText(String.format(Locale.US, "%.5f", latitude));
            et_lon_d.setText(String.format(Locale.US, "%.5f", longitude));
            // The other fields are set at the end
        }
        if (wp_index == WPEDIT_WPINDEX_NEW)
        {
            Log.d("", "ActivityFPWaypoint.onCreate wpindex=WPEDIT_WPINDEX_NEW");

            et_name.setText("New waypoint");
            et_name.setVisibility(View.VISIBLE);

            text_waypoint_name.setVisibility(View.VISIBLE);

            rb_lat_s.setChecked((Waypoints.lastLat < 0));
            rb_lon_w.setChecked((Waypoints.lastLon < 0));

            double latitude = Math.abs(Waypoints.lastLat);
            double longitude = Math.abs(Waypoints.lastLon);

            et_lat_d.setText(String.format(Locale.US, "%.5f", latitude));
            et_lon_d.setText(String.format(Locale.US, "%.5f", longitude));
            // The other fields are set at the end
        }
        else if (wp_index == WPEDIT_WPINDEX_HOME)
        {
            // The home base keeps its coordinates as floats in Options and hides the name field,
            // but a name is still set so the empty-name check in onActionOK passes.
            Log.d("", "ActivityFPWaypoint.onCreate wpindex=WPEDIT_WPINDEX_HOMEN");

            et_name.setText("Home base");
            et_name.setVisibility(View.GONE);

            text_waypoint_name.setVisibility(View.GONE);

            rb_lat_s.setChecked((Options.pref_flightplan_home_lat < 0));
            rb_lon_w.setChecked((Options.pref_flightplan_home_lon < 0));

            float latitude = Math.abs(Options.pref_flightplan_home_lat);
            float longitude = Math.abs(Options.pref_flightplan_home_lon);

            et_lat_d.setText(String.format(Locale.US, "%.5f", latitude));
            et_lon_d.setText(String.format(Locale.US, "%.5f", longitude));
            // The other fields are set at the end
        }

        // Each north/east button is set to the opposite of its south/west partner, so exactly one
        // button of each pair is checked whichever branch ran.
        rb_lat_n.setChecked(!rb_lat_s.isChecked());
        rb_lon_e.setChecked(!rb_lon_w.isChecked());

        units_coords = 0; // the fields currently hold decimal degrees
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The setting numbers D M S as 1 and D M.m as 2, the other way round from units_coords.
        int pref_units_coords = MyUtils.prefGetInt(this, sharedPref, "pref_units_coords", "", 0);
        // Any other stored value, including the default 0, falls back to decimal degrees.
        int newunits = pref_units_coords == 1 ? 2 : pref_units_coords == 2 ? 1 : 0;
        (newunits == 2 ? rb_coords_dms : newunits == 1 ? rb_coords_ddm : rb_coords_dec).setChecked(true);
        // When the preference is decimal, this call only hides the minute and second fields and
        // returns early, since units_coords is already 0.
        units_coords_change(newunits);
    }

    @SuppressLint("SetTextI18n")
    private double units_getlat()
    {
        Log.d("", "ActivityFPWaypoint.units_getlat");
        double lat_d = MyUtils.toDouble(et_lat_d.getText().toString()); // degrees
        double lat_m = 0; // minutes
        double lat_s = 0; // seconds
        if (units_coords == 1 ||  units_coords == 2)
            lat_m = MyUtils.toDouble(et_lat_m.getText().toString());

        if (units_coords == 2)
            lat_s = MyUtils.toDouble(et_lat_s.getText().toString());

        double ret = lat_d + (Math.abs(lat_m))/60 + (Math.abs(lat_s))/3600;

        if (rb_lat_s.isChecked()) ret = -Math.abs(ret);
        return ret;
    }

    @SuppressLint("SetTextI18n")
    private double units_getlon()
    {
        Log.d("", "ActivityFPWaypoint.units_getlon");
        double lon_d = MyUtils.toDouble(et_lon_d.getText().toString());
        double lon_m = 0;
        double lon_s = 0;
        if (units_coords == 1 ||  units_coords == 2)
            lon_m = MyUtils.toDouble(et_lon_m.getText().toString());

        if (units_coords == 2)
            lon_s = MyUtils.toDouble(et_lon_s.getText().toString());

        double ret = lon_d + (Math.abs(lon_m))/60 + (Math.abs(lon_s))/3600;

        if (rb_lon_w.isChecked()) ret = -Math.abs(ret);
        return ret;
    }

    @SuppressLint("SetTextI18n")
    private void units_coords_change(int newunits)
    {
        Log.d("", "ActivityFPWaypoint.units_coords_change");
        // Both values must be read before any field or units_coords changes, since the getters
        // depend on both.
        double lat = units_getlat();
        double lon = units_getlon();

        switch (newunits)
        {
            case 0: // decimal degrees
            {
                // Degrees are shown in user-readable format in the ED and Labels
                et_lat_m.setText("0");
                // Fields hidden for the chosen format are set to 0.
                et_lat_m.setVisibility(View.GONE);
                tv_lat_m.setVisibility(View.GONE);

                et_lat_s.setText("0");
                et_lat_s.setVisibility(View.GONE);
                tv_lat_s.setVisibility(View.GONE);

                et_lon_m.setText("0");
                et_lon_m.setVisibility(View.GONE);
                tv_lon_m.setVisibility(View.GONE);

                et_lon_s.setText("0");
                et_lon_s.setVisibility(View.GONE);
                tv_lon_s.setVisibility(View.GONE);
                break;
            }
            case 1: // degrees and decimal minutes
            {
                // Minutes are shown in user-readable format in the ED and Labels
                et_lat_m.setVisibility(View.VISIBLE);
                tv_lat_m.setVisibility(View.VISIBLE);
                et_lat_s.setText("0");
                et_lat_s.setVisibility(View.GONE);
                tv_lat_s.setVisibility(View.GONE);

                et_lon_m.setVisibility(View.VISIBLE);
                tv_lon_m.setVisibility(View.VISIBLE);
                et_lon_s.setText("0");
                et_lon_s.setVisibility(View.GONE);
                tv_lon_s.setVisibility(View.GONE);
                break;
            }
            case 2: // degrees, minutes, seconds
            {
                // Minutes and Seconds are shown in user-readable format in the ED and Labels
                et_lat_s.setVisibility(View.VISIBLE);
                et_lon_s.setVisibility(View.VISIBLE);

                // Continue with Deg Min Sec
                et_lat_m.setVisibility(View.VISIBLE);
                et_lon_m.setVisibility(View.VISIBLE);

                tv_lat_m.setVisibility(View.VISIBLE);
                tv_lon_m.setVisibility(View.VISIBLE);
                tv_lat_s.setVisibility(View.VISIBLE);
                tv_lon_s.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Prevent pointless computations
        if (newunits == units_coords) return;
        // units_coords is updated before the fields are rewritten, so later reads parse them in
        // the new format.
        units_coords = newunits;

        // The values read above already carry the hemisphere sign, so the sign goes back onto the
        // buttons and the fields get magnitudes only.
        rb_lat_s.setChecked(lat<0);
        rb_lon_w.setChecked(lon<0);

        lat = Math.abs(lat);
        lon = Math.abs(lon);

        switch (units_coords)
        {
            case 0:
            {
                et_lat_d.setText(String.format(Locale.US, "%.5f", lat));
                et_lon_d.setText(String.format(Locale.US, "%.5f", lon));
                break;
            }
            case 1:
            {
                // Truncation splits whole degrees from the fraction; for example 45.51 gives 45
                // degrees and 0.51 × 60 = 30.600 minutes.
                int iLatD = (int)lat;
                int iLonD = (int)lon;

                et_lat_d.setText(Integer.toString(iLatD));
                et_lat_m.setText(String.format(Locale.US, "%.3f", Math.abs((lat - iLatD) * 60)));

                et_lon_d.setText(Integer.toString(iLonD));
                et_lon_m.setText(String.format(Locale.US, "%.3f", Math.abs((lon - iLonD) * 60)));
                break;
            }
            case 2:
            {
                // Half a second is added, so truncating each part rounds to the nearest second:
                // 45.51 gives 45°, 30' and 36", also where binary rounding leaves 35.99".
                lat += 0.5 / 3600;
                lon += 0.5 / 3600;
                int iLatD = (int)lat;
                // val holds minutes with their fraction, and the seconds come from that fraction
                // times 60.
                double val = Math.abs( (lat - iLatD) * 60);
                int iLatM = (int)val;
                int iLatS = (int)(Math.abs( (val-iLatM) * 60));

                int iLonD = (int)lon;
                val = Math.abs((lon - iLonD) * 60);
                int iLonM = (int)val;
                int iLonS = (int)(Math.abs( (val-iLonM) * 60));

                et_lat_d.setText(Integer.toString(iLatD));
                et_lat_m.setText(Integer.toString(iLatM));
                et_lat_s.setText(Integer.toString(iLatS));

                et_lon_d.setText(Integer.toString(iLonD));
                et_lon_m.setText(Integer.toString(iLonM));
                et_lon_s.setText(Integer.toString(iLonS));
                break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        Log.d("", "ActivityFPWaypoint.onClick");

        if(v == button_ok)
        {
            // The dialog closes only when onActionOK accepts the input; otherwise it stays open
            // with its toast.
            if (onActionOK()) finish();
            return;
        }

        if(v == rb_coords_dec)
        {
            // A radio button's click converts only when that button ends up checked.
            if (rb_coords_dec.isChecked())
                units_coords_change(0);
        }
        else if(v == rb_coords_ddm)
        {
            if (rb_coords_ddm.isChecked())
                units_coords_change(1);
        }
        else if(v == rb_coords_dms)
        {
            if (rb_coords_dms.isChecked())
                units_coords_change(2);
        }
    }

    /**
     * Returns false with a toast when a field the selected format needs is empty or not numeric.
     * Otherwise it converts the fields to signed decimal degrees and stores them by wp_index: it
     * edits the existing waypoint, appends a new one, or, for the home index, updates the home
     * preferences.
     */
    private boolean onActionOK()
    {
        Log.d("", "ActivityFPWaypoint.onActionOK");

        if (et_name.getText().toString().isEmpty() ||
            et_lat_d.getText().toString().isEmpty() ||
            et_lon_d.getText().toString().isEmpty() ||
            ((rb_coords_ddm.isChecked() || rb_coords_dms.isChecked()) && (et_lat_m.getText().toString().isEmpty() || et_lon_m.getText().toString().isEmpty())) ||
            (rb_coords_dms.isChecked() && (et_lat_s.getText().toString().isEmpty() || et_lon_s.getText().toString().isEmpty()))
        )
        {
            ((MyApp)getApplication()).toast("Please fill out all fields!");
            return false;
        }

        // Only the fields the selected format shows are parsed, matching what units_getlat and
        // units_getlon read.
        if (   ! MyUtils.isDouble(et_lat_d.getText().toString())
            || ! MyUtils.isDouble(et_lon_d.getText().toString())
            || ((rb_coords_ddm.isChecked() || rb_coords_dms.isChecked()) && (! MyUtils.isDouble(et_lat_m.getText().toString()) || ! MyUtils.isDouble(et_lon_m.getText().toString())))
            || (rb_coords_dms.isChecked() && (! MyUtils.isDouble(et_lat_s.getText().toString()) || ! MyUtils.isDouble(et_lon_s.getText().toString())))
        )
        {
            ((MyApp)getApplication()).toast("Please check the format of the coordinates!");
            return false;
        }

        final String name = et_name.getText().toString();
        final double lat = units_getlat();
        final double lon = units_getlon();

        if (wp_index >= 0)
        {
            Waypoint wp = Waypoints.getWaypointAtIndex(wp_index);

            if (wp != null)
            {
                // The waypoint object is changed in place, then the whole list is saved.
                wp.name = name;
                wp.lat = lat;
                wp.lon = lon;
                Waypoints.points_save(getApplicationContext());
                ((MyApp)getApplication()).toast("Waypoint saved");
            }
            else
            {
                Log.d("", "ActivityFPWaypoint.onActionOK ERROR wp=null wpindex=" + wp_index);
            }
        } else if(wp_index == WPEDIT_WPINDEX_CUR || wp_index == WPEDIT_WPINDEX_NEW)
        {
            // New waypoints, including the current-location case, go to the end of the plan and
            // are saved at once.
            Waypoint newwp = new Waypoint(name, lat, lon);
            Waypoints.points.add(newwp);
            Waypoints.points_save(getApplicationContext());
            ((MyApp)getApplication()).toast("Waypoint " + "\"" + name + "\"" + " added in flight plan");
        }
        else
        {
            // The home coordinates are narrowed to float to match the float home preferences read
            // in onCreate.
            Options.update_pref_flightplan_home_lat((float) lat);
            Options.update_pref_flightplan_home_lon((float) lon);
            ((MyApp)ActivityFPWaypoint.this.getApplication()).toast("Home coordinates saved");
        }

        return true;
    }

}
