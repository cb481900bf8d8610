/*
 * Lets the user pick display units for distance, horizontal and vertical speed, altitude,
 * coordinates, pressure and time, plus a tap behaviour setting. Each setting is a group of radio
 * buttons tied to an integer code in Options. onCreateView inflates the layout, sets the options
 * column width, attaches this fragment as click listener through setupView, looks up the twenty
 * radio buttons and then checks the ones matching the stored codes in loadViewData. A click writes
 * the new code back through the matching Options update method as soon as the clicked button is
 * checked. No state is kept here beyond the radio button references.
 */
package com.alravio.aefis;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class Fragment07DefaultUnits extends FragmentCustom implements
        Button.OnClickListener {
    // UI elements
    private RadioButton rb_units_distance_km,
            rb_units_distance_miles,
            rb_units_distance_nm,
            rb_units_speed_kmph,
            rb_units_speed_mph,
            rb_units_speed_kt,
            rb_units_vspeed_mpsec,
            rb_units_vspeed_fpmin,
            rb_units_vspeed_kt,
            rb_units_altitude_meters,
            rb_units_altitude_feet,
            rb_units_coords_decimal,
            rb_units_coords_dms,
            rb_units_coords_dmm,
            rb_units_pressure_mbar,
            rb_units_pressure_inhg,
            rb_units_time_loc,
            rb_units_time_utc,
            rb_units_tapbehaviour_temp,
            rb_units_tapbehaviour_perm;

    /**
     * Builds the fragment with its section number and fixed page flags; unlike the airplane specs
     * page, ARG_HASTEXTFIELDS is false and no text fields are handled here.
     */
    public static Fragment07DefaultUnits newInstance(int sectionNumber) {
        Log.d("", "Fragment07DefaultUnits.newInstance");

        Fragment07DefaultUnits fragment = new Fragment07DefaultUnits();

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_TITLE, "Default units");
        args.putBoolean(ARG_HASSV, true);
        args.putBoolean(ARG_HASTEXTFIELDS, false);
        args.putBoolean(ARG_HASBACKBUTTON, false);
        args.putBoolean(ARG_HASNARROWWIDTH, true);
        args.putInt(ARG_UPDATEINTERVALMSEC, 0);
        fragment.setArguments(args); // pass the creation arguments

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Fragment07DefaultUnits", "OnCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment07_defaultunits, container, false);

        // The options column gets the inherited width contentwidth, and requestLayout applies the
        // changed LayoutParams.
        LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.ll_options);
        ViewGroup.LayoutParams params = ll.getLayoutParams();
        params.width = contentwidth;
        ll.requestLayout();

        // setupView only needs the view tree, so it can run before the radio button fields are
        // looked up.
        setupView(ll);

        rb_units_distance_km = (RadioButton)rootView.findViewById(R.id.rb_units_distance_km);
        rb_units_distance_miles = (RadioButton)rootView.findViewById(R.id.rb_units_distance_miles);
        rb_units_distance_nm = (RadioButton)rootView.findViewById(R.id.rb_units_distance_nm);
        rb_units_speed_kmph = (RadioButton)rootView.findViewById(R.id.rb_units_speed_kmph);
        rb_units_speed_mph = (RadioButton)rootView.findViewById(R.id.rb_units_speed_mph);
        rb_units_speed_kt = (RadioButton)rootView.findViewById(R.id.rb_units_speed_kt);
        rb_units_vspeed_mpsec = (RadioButton)rootView.findViewById(R.id.rb_units_vspeed_mpsec);
        rb_units_vspeed_fpmin = (RadioButton)rootView.findViewById(R.id.rb_units_vspeed_fpmin);
        rb_units_vspeed_kt = (RadioButton)rootView.findViewById(R.id.rb_units_vspeed_kt);
        rb_units_altitude_meters = (RadioButton)rootView.findViewById(R.id.rb_units_altitude_meters);
        rb_units_altitude_feet = (RadioButton)rootView.findViewById(R.id.rb_units_altitude_feet);
        rb_units_coords_decimal = (RadioButton)rootView.findViewById(R.id.rb_units_coords_decimal);
        rb_units_coords_dms = (RadioButton)rootView.findViewById(R.id.rb_units_coords_dms);
        rb_units_coords_dmm = (RadioButton)rootView.findViewById(R.id.rb_units_coords_dmm);
        rb_units_pressure_mbar = (RadioButton)rootView.findViewById(R.id.rb_units_pressure_mbar);
        rb_units_pressure_inhg = (RadioButton)rootView.findViewById(R.id.rb_units_pressure_inhg);
        rb_units_time_loc = (RadioButton)rootView.findViewById(R.id.rb_units_time_loc);
        rb_units_time_utc = (RadioButton)rootView.findViewById(R.id.rb_units_time_utc);
        rb_units_tapbehaviour_temp = (RadioButton)rootView.findViewById(R.id.rb_units_tapbehaviour_temp);
        rb_units_tapbehaviour_perm = (RadioButton)rootView.findViewById(R.id.rb_units_tapbehaviour_perm);

        // Must follow all twenty lookups, because loadViewData calls setChecked on each referenced
        // radio button without null checks.
        loadViewData();

        return rootView;
    }

    /**
     * Visits every child recursively and registers this fragment as click listener on each Button,
     * RadioButton and CheckBox it meets, so every radio button click in the layout reaches
     * onClick.
     */
    @Override
    public void setupView(ViewGroup viewgroup) {
        Log.d("", "Fragment07DefaultUnits.setupView children=" + viewgroup.getChildCount());

        super.setupView(viewgroup);

        for (int i = 0; i < viewgroup.getChildCount(); ++i) {
            View view = viewgroup.getChildAt(i);
            if (view instanceof Button) {
                Log.d("", "Fragment07DefaultUnits.setupView view " + i + ": Button " + ((Button) view).getText());
                view.setOnClickListener(this);
            } else if (view instanceof RadioButton) {
                Log.d("", "Fragment07DefaultUnits.setupView view " + i + ": RadioButton");
                view.setOnClickListener(this);
            } else if (view instanceof CheckBox) {
                Log.d("", "Fragment07DefaultUnits.setupView view " + i + ": CheckBox");
                view.setOnClickListener(this);
            }

            // Descending after the type checks means a control that is itself a ViewGroup can both
            // get a listener and have its children visited.
            if (view instanceof ViewGroup) {
                Log.d("", "Fragment07DefaultUnits.setupView view " + i + ": ViewGroup");
                setupView((ViewGroup) view); // recursive
            } else {
                Log.d("", "Fragment07DefaultUnits.setupView view " + i + ": unknown");
            }
        }
    }

    /**
     * Checks one radio button per group from the stored integer code; a code outside a group's
     * cases leaves that group unchanged. setChecked does not call onClick, so loading the view
     * never writes the values back to Options.
     */
    @Override
    public void loadViewData() {
        Log.d("", "Fragment07DefaultUnits.loadViewData");
        super.loadViewData();

        switch (Options.pref_units_distance) {
            case 0:
                rb_units_distance_km.setChecked(true);
                break;
            case 1:
                rb_units_distance_miles.setChecked(true);
                break;
            case 2:
                rb_units_distance_nm.setChecked(true);
                break;
        }

        // For example, with pref_units_hspeed equal to 2 this checks rb_units_speed_kt; tapping
        // rb_units_speed_mph afterwards calls update_pref_units_hspeed(1, true).
        switch (Options.pref_units_hspeed) {
            case 0:
                rb_units_speed_kmph.setChecked(true);
                break;
            case 1:
                rb_units_speed_mph.setChecked(true);
                break;
            case 2:
                rb_units_speed_kt.setChecked(true);
                break;
        }

        switch (Options.pref_units_vspeed) {
            case 0:
                rb_units_vspeed_mpsec.setChecked(true);
                break;
            case 1:
                rb_units_vspeed_fpmin.setChecked(true);
                break;
            case 2:
                rb_units_vspeed_kt.setChecked(true);
                break;
        }

        // Altitude, pressure, time and tap behaviour are two-way groups that only use codes 0 and
        // 1.
        switch (Options.pref_units_altitude) {
            case 0:
                rb_units_altitude_meters.setChecked(true);
                break;
            case 1:
                rb_units_altitude_feet.setChecked(true);
                break;
        }

        switch (Options.pref_units_coords) {
            case 0:
                rb_units_coords_decimal.setChecked(true);
                break;
            case 1:
                rb_units_coords_dms.setChecked(true);
                break;
            case 2:
                rb_units_coords_dmm.setChecked(true);
                break;
        }

        switch (Options.pref_units_pressure) {
            case 0:
                rb_units_pressure_mbar.setChecked(true);
                break;
            case 1:
                rb_units_pressure_inhg.setChecked(true);
                break;
        }

        switch (Options.pref_units_time) {
            case 0:
                rb_units_time_loc.setChecked(true);
                break;
            case 1:
                rb_units_time_utc.setChecked(true);
                break;
        }

        switch (Options.pref_units_tapbehaviour) {
            case 0:
                rb_units_tapbehaviour_temp.setChecked(true);
                break;
            case 1:
                rb_units_tapbehaviour_perm.setChecked(true);
                break;
        }
    }

    /**
     * The if chain finds the clicked button by reference and passes its group's code to Options.
     * The isChecked test means an update happens only when the click leaves the button checked. A
     * radio button stays checked when tapped again, so clicking the already selected one writes
     * the same code once more.
     */
    @Override
    public void onClick(View view) {
        Log.d("", "Fragment07DefaultUnits.onClick");

        // Every unit update in this chain passes true as its second argument with the code.
        if (view == rb_units_distance_km) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_distance(0, true);
        } else if (view == rb_units_distance_miles) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_distance(1, true);
        } else if (view == rb_units_distance_nm) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_distance(2, true);
        } else if (view == rb_units_speed_kmph) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_hspeed(0, true);
        } else if (view == rb_units_speed_mph) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_hspeed(1, true);
        } else if (view == rb_units_speed_kt) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_hspeed(2, true);
        } else if (view == rb_units_vspeed_mpsec) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_vspeed(0, true);
        } else if (view == rb_units_vspeed_fpmin) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_vspeed(1, true);
        } else if (view == rb_units_vspeed_kt) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_vspeed(2, true);
        } else if (view == rb_units_altitude_meters) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_altitude(0, true);
        } else if (view == rb_units_altitude_feet) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_altitude(1, true);
        } else if (view == rb_units_coords_decimal) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_coords(0, true);
        } else if (view == rb_units_coords_dms) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_coords(1, true);
        } else if (view == rb_units_coords_dmm) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_coords(2, true);
        } else if (view == rb_units_pressure_mbar) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_pressure(0, true);
        } else if (view == rb_units_pressure_inhg) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_pressure(1, true);
        } else if (view == rb_units_time_loc) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_time(0, true);
        } else if (view == rb_units_time_utc) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_time(1, true);
        } else if (view == rb_units_tapbehaviour_temp) {
            // The tap behaviour update takes only the code, without the second true argument that
            // the unit updates pass.
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_tapbehaviour(0);
        } else if (view == rb_units_tapbehaviour_perm) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_units_tapbehaviour(1);
        }
    }
}
