/*
 * Shows and edits the airplane's three speed limits and the sound-alarm on/off choice, reading
 * from and writing to static fields and update methods of Options. newInstance packs the page
 * settings into the argument bundle, and onCreateView inflates the layout, hooks the controls to
 * this fragment through setupView, looks up the fields and fills them with loadViewData. Speed
 * text is written back only when a field loses focus or the keyboard's Done action arrives. Any
 * click handled here clears focus from the three fields, so pending text gets stored. The sound
 * choice is written as soon as a radio button ends up checked.
 */
package com.alravio.aefis;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class Fragment06AirplaneSpecs extends FragmentCustom implements
        EditText.OnFocusChangeListener,
        EditText.OnEditorActionListener,
        Button.OnClickListener,
        SeekBar.OnSeekBarChangeListener
{
    // UI elements
    private EditText  et_speedinfo_stall,
                      et_speedinfo_cruise,
                      et_speedinfo_vmax;
    private TextView  tv_speedinfo_stall_units,
                      tv_speedinfo_cruise_units,
                      tv_speedinfo_vmax_units;
    private RadioButton rb_sounds_alarm_on,
                        rb_sounds_alarm_off;

    /**
     * Builds the fragment with its section number and fixed page flags: ARG_HASSV and
     * ARG_HASTEXTFIELDS set, no back button, narrow width and an update interval of 0 ms;
     * FragmentCustom reads these from the arguments.
     */
    public static Fragment06AirplaneSpecs newInstance(int sectionNumber) {
        Log.d("FragmentAirplaneSpecs", "newInstance");

        Fragment06AirplaneSpecs fragment = new Fragment06AirplaneSpecs();

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_TITLE, "Airplane specs");
        args.putBoolean(ARG_HASSV, true);
        args.putBoolean(ARG_HASTEXTFIELDS, true);
        args.putBoolean(ARG_HASBACKBUTTON, false);
        args.putBoolean(ARG_HASNARROWWIDTH, true);
        args.putInt(ARG_UPDATEINTERVALMSEC, 0);
        fragment.setArguments(args); // pass the creation arguments

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("FragmentAirplaneSpecs", "OnCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment06_airplanespecs, container, false);

        // The options column gets the inherited width contentwidth, and requestLayout makes the
        // changed LayoutParams take effect.
        LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.ll_options);
        ViewGroup.LayoutParams params = ll.getLayoutParams();
        params.width = contentwidth;
        ll.requestLayout();

        // setupView works only on the view tree, not on the fields below, so it can run before
        // they are looked up.
        setupView(ll);

        et_speedinfo_stall = (EditText)rootView.findViewById(R.id.et_speedinfo_stall);
        // This brings up a numeric keyboard, but unlike setInputType it installs no digit-only key
        // listener.
        et_speedinfo_stall.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        et_speedinfo_cruise = (EditText)rootView.findViewById(R.id.et_speedinfo_cruise);
        et_speedinfo_cruise.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        et_speedinfo_vmax = (EditText)rootView.findViewById(R.id.et_speedinfo_vmax);
        et_speedinfo_vmax.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        tv_speedinfo_stall_units = (TextView)rootView.findViewById(R.id.tv_speedinfo_stall_units);
        tv_speedinfo_cruise_units = (TextView)rootView.findViewById(R.id.tv_speedinfo_cruise_units);
        tv_speedinfo_vmax_units = (TextView)rootView.findViewById(R.id.tv_speedinfo_vmax_units);

        rb_sounds_alarm_on = (RadioButton)rootView.findViewById(R.id.rb_sounds_alarm_on);
        rb_sounds_alarm_off = (RadioButton)rootView.findViewById(R.id.rb_sounds_alarm_off);

        // Must come after every findViewById above, because loadViewData writes straight into
        // these fields without null checks.
        loadViewData();

        return rootView;
    }

    /**
     * Walks the tree depth first and makes this fragment the listener for each EditText (focus
     * changes and editor actions), each Button and each MySeekBarCenter. Nested ViewGroups are
     * visited by the recursive call, so controls inside inner layouts are covered too.
     */
    @Override
    public void setupView(ViewGroup viewgroup) {
        Log.d("FragmentAirplaneSpecs", "setupView children=" + viewgroup.getChildCount());

        super.setupView(viewgroup);

        for (int i = 0; i < viewgroup.getChildCount(); ++i) {
            View view = viewgroup.getChildAt(i);
            if (view instanceof EditText) {
                Log.d("FragmentAirplaneSpecs", "setupView view " + i + ": EditText");
                view.setOnFocusChangeListener(this);
                ((EditText) view).setOnEditorActionListener(this);
            } else if (view instanceof Button) {
                Log.d("FragmentAirplaneSpecs", "setupView view " + i + ": Button " + ((Button) view).getText());
                view.setOnClickListener(this);
            } else if (view instanceof RadioButton) {
                Log.d("FragmentAirplaneSpecs", "setupView view " + i + ": RadioButton");
                view.setOnClickListener(this);
            } else if (view instanceof CheckBox) {
                Log.d("FragmentAirplaneSpecs", "setupView view " + i + ": CheckBox");
                view.setOnClickListener(this);
            } else if (view instanceof MySeekBarCenter) {
                Log.d("FragmentAirplaneSpecs", "setupView view " + i + ": SeekBarCenter");
                ((MySeekBarCenter) view).setOnSeekBarChangeListener(this);
            }

            if (view instanceof ViewGroup) {
                Log.d("FragmentAirplaneSpecs", "setupView view " + i + ": ViewGroup");
                setupView((ViewGroup) view); // recursive
            } else {
                Log.d("FragmentAirplaneSpecs", "setupView view " + i + ": unknown");
            }
        }
    }

    /**
     * Converts the stored SI speeds into the configured unit and shows them rounded to whole
     * numbers: a value that converts to 27.6 is shown as 28. Locale.US keeps the number text
     * independent of the device locale.
     */
    @Override
    public void loadViewData() {
        Log.d("FragmentAirplaneSpecs", "loadViewData");
        super.loadViewData();

        // unit -1: use the configured speed unit
        et_speedinfo_stall.setText(String.format(Locale.US, "%.0f", Options.HSpeed_SI2Unit(Options.pref_specs_vstall, -1)));
        et_speedinfo_cruise.setText(String.format(Locale.US, "%.0f", Options.HSpeed_SI2Unit(Options.pref_specs_vcruise, -1)));
        et_speedinfo_vmax.setText(String.format(Locale.US, "%.0f", Options.HSpeed_SI2Unit(Options.pref_specs_vne, -1)));
        tv_speedinfo_stall_units.setText(Options.HSpeed_UnitString(-1));
        tv_speedinfo_cruise_units.setText(Options.HSpeed_UnitString(-1));
        tv_speedinfo_vmax_units.setText(Options.HSpeed_UnitString(-1));

        // Only 0 and 1 select a button; any other stored value leaves both radio buttons as they
        // were.
        switch (Options.pref_specs_sound) {
            case 0:
                rb_sounds_alarm_off.setChecked(true);
                break;
            case 1:
                rb_sounds_alarm_on.setChecked(true);
                break;
        }
    }

    /**
     * Stores the sound choice only when the clicked radio button ends up checked.
     */
    @Override
    public void onClick(View view) {
        Log.d("FragmentAirplaneSpecs", "onClick");

        if (view == rb_sounds_alarm_on) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_specs_soundalarms(1);
        } else if (view == rb_sounds_alarm_off) {
            if (((RadioButton) view).isChecked())
                Options.update_pref_specs_soundalarms(0);
        }

        // Clearing focus fires onFocusChange with hasFocus false on whichever speed field held it,
        // so a typed value is stored before the user moves on.
        et_speedinfo_stall.clearFocus();
        et_speedinfo_cruise.clearFocus();
        et_speedinfo_vmax.clearFocus();
    }

    /**
     * Returning false leaves the editor action unconsumed, so the key's normal handling still runs
     * after the value is stored.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if ((event == null) || (event.getAction() == KeyEvent.ACTION_UP)) {
            Log.d("FragmentAirplaneSpecs", "onEditorAction: event=null or ACTION_UP");
        }

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onFocusChange(textView, false); // store the value as on focus loss
            Log.d("FragmentAirplaneSpecs", "onEditorAction: actionId=IME_ACTION_DONE");
        }

        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The text is stored on losing focus only: on gain it is still the rounded text from
        // loadViewData, which would turn a stored 27.6 into 28 in the configured unit.
        if (hasFocus) return;
        // Each field's text is parsed by MyMath.str2float and handed to Options with unit -1, so
        // it is read in the same unit loadViewData displayed it in.
        if (view == et_speedinfo_stall) {
            Options.update_pref_specs_vstall(MyMath.str2float(et_speedinfo_stall.getText().toString()), -1);
        } else if (view == et_speedinfo_cruise) {
            Options.update_pref_specs_vcruise(MyMath.str2float(et_speedinfo_cruise.getText().toString()), -1);
        } else if (view == et_speedinfo_vmax) {
            Options.update_pref_specs_vne(MyMath.str2float(et_speedinfo_vmax.getText().toString()), -1);
        }
    }

    /**
     * The three seek bar callbacks only log; no seek bar change stores anything.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d("FragmentAirplaneSpecs", "onProgressChanged");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("FragmentAirplaneSpecs", "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d("FragmentAirplaneSpecs", "onStopTrackingTouch");
    }

}
