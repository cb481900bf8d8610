/*
 * Settings page for the default data sources. Five pairs of radio buttons, covering speed,
 * altitude, compass-strip heading, HSI heading and tap behaviour, each mirror an int preference
 * held in static fields of Options. onCreateView inflates the layout and registers this fragment
 * as click listener on the controls. It then looks up the ten buttons and calls loadViewData,
 * which checks the button for each stored value. onClick runs the other way, turning a click on a
 * checked button into the matching Options.update_ call, so Options is the state shared with the
 * rest of the app.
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

public class Fragment08DefaultSources extends FragmentCustom implements View.OnClickListener
{

    /**
     * Each pair holds the button for value 0 and the button for value 1 of one preference; onClick
     * tells them apart only by reference.
     */
    private RadioButton rb_sources_speed0, rb_sources_speed1;
    private RadioButton rb_sources_alt0, rb_sources_alt1;
    private RadioButton rb_sources_heading_compassstrip0, rb_sources_heading_compassstrip1;
    private RadioButton rb_sources_heading_hsi0, rb_sources_heading_hsi1;
    private RadioButton rb_sources_tapbehaviour_temp, rb_sources_tapbehaviour_perm;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * configuration travels in the arguments Bundle filled by newInstance instead.
     */
    public Fragment08DefaultSources () {}

    public static Fragment08DefaultSources newInstance(int sectionNumber)
    {
        Log.d("", "Fragment08DefaultSources.newInstance");

        Fragment08DefaultSources fragment = new Fragment08DefaultSources();
        // The framework keeps the Bundle given to setArguments across recreation, so section
        // number, title and layout flags survive it; the keys are constants inherited from the
        // superclass chain.
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_TITLE, "Default sources");

        args.putBoolean(ARG_HASSV, true);
        args.putBoolean(ARG_HASTEXTFIELDS, false);
        args.putBoolean(ARG_HASBACKBUTTON, false);
        args.putBoolean(ARG_HASNARROWWIDTH, true);
        args.putInt(ARG_UPDATEINTERVALMSEC, 0);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("", "Fragment08DefaultSources.OnCreateView");

        // The superclass runs its own setup first, but its returned view is not used; this
        // fragment returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment08_defaultsources, container, false);

        LinearLayout ll_options = rootView.findViewById(R.id.ll_options);
        // contentwidth is inherited; changing the width inside the existing LayoutParams does not
        // take effect by itself, so requestLayout asks for a new layout pass.
        ll_options.getLayoutParams().width = contentwidth;
        ll_options.requestLayout();

        // Listeners are attached before the fields below are assigned, which works because onClick
        // compares against the fields only when a click arrives, by then they are set.
        setupView(ll_options);

        rb_sources_speed0 = rootView.findViewById(R.id.rb_sources_speed0);
        rb_sources_speed1 = rootView.findViewById(R.id.rb_sources_speed1);

        rb_sources_alt0 = rootView.findViewById(R.id.rb_sources_alt0);
        rb_sources_alt1 = rootView.findViewById(R.id.rb_sources_alt1);

        rb_sources_heading_compassstrip0 = rootView.findViewById(R.id.rb_sources_heading_compassstrip0);
        rb_sources_heading_compassstrip1 = rootView.findViewById(R.id.rb_sources_heading_compassstrip1);

        rb_sources_heading_hsi0 = rootView.findViewById(R.id.rb_sources_heading_hsi0);
        rb_sources_heading_hsi1 = rootView.findViewById(R.id.rb_sources_heading_hsi1);

        rb_sources_tapbehaviour_temp = rootView.findViewById(R.id.rb_sources_tapbehaviour_temp);
        rb_sources_tapbehaviour_perm = rootView.findViewById(R.id.rb_sources_tapbehaviour_perm);

        // Has to follow the lookups above, since loadViewData calls setChecked on these fields and
        // would fail on unset ones.
        loadViewData();

        return rootView;
    }

    @Override
    public void setupView (ViewGroup vg)
    {
        // Walks the view tree depth first: any Button, RadioButton or CheckBox child gets this
        // fragment as its click listener, and any child that is itself a ViewGroup is walked in
        // turn, so controls nested in inner layouts are reached too.
        Log.d("", "Fragment08DefaultSources.setupView children="+vg.getChildCount());
        super.setupView(vg);
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View nextChild = vg.getChildAt(i);
            if (nextChild instanceof Button) {
                Log.d("", "Fragment08DefaultSources.setupView view " + i + ": Button " + ((Button) nextChild).getText());
                nextChild.setOnClickListener(this);
            }
            else if (nextChild instanceof RadioButton) {
                Log.d("", "Fragment08DefaultSources.setupView view " + i + ": RadioButton");
                nextChild.setOnClickListener(this);
            }
            else if (nextChild instanceof CheckBox) {
                Log.d("", "Fragment08DefaultSources.setupView view " + i + ": CheckBox");
                nextChild.setOnClickListener(this);
            }
            if (nextChild instanceof ViewGroup) {
                Log.d("", "Fragment08DefaultSources.setupView view " + i + ": ViewGroup");
                setupView((ViewGroup) nextChild);
            }
            else {
                Log.d("", "Fragment08DefaultSources.setupView view " + i + ": unknown");
            }
        }
    }

    @Override
    public void loadViewData()
    {
        Log.d("", "Fragment08DefaultSources.loadViewData");

        super.loadViewData();

        // Calling setChecked from code does not fire the OnClickListener, so loading the stored
        // values never writes them back through onClick. Only 0 and 1 are handled in each switch;
        // any other stored value leaves that pair untouched.
        switch (Options.pref_sources_speed) {
            case 0: {
                rb_sources_speed0.setChecked(true);
                break;
            }
            case 1: {
                rb_sources_speed1.setChecked(true);
                break;
            }
        }

        switch (Options.pref_sources_alt) {
            case 0: {
                rb_sources_alt0.setChecked(true);
                break;
            }
            case 1: {
                rb_sources_alt1.setChecked(true);
                break;
            }
        }

        switch (Options.pref_sources_heading_strip) {
            case 0: {
                rb_sources_heading_compassstrip0.setChecked(true);
                break;
            }
            case 1: {
                rb_sources_heading_compassstrip1.setChecked(true);
                break;
            }
        }

        switch (Options.pref_sources_heading_hsi) {
            case 0: {
                rb_sources_heading_hsi0.setChecked(true);
                break;
            }
            case 1: {
                rb_sources_heading_hsi1.setChecked(true);
                break;
            }
        }

        switch (Options.pref_sources_tapbehaviour) {
            case 0: {
                rb_sources_tapbehaviour_temp.setChecked(true);
                break;
            }
            case 1: {
                rb_sources_tapbehaviour_perm.setChecked(true);
                break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // The clicked view is matched by reference against the fields, and only a button that
        // reports checked after the click leads to a write. The value written is the button's
        // index in its pair, e.g. a click on rb_sources_alt1 calls update_pref_sources_alt(1,
        // true).
        if (v == rb_sources_speed0) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_sources_speed(0, true);
            }
        }
        else if (v == rb_sources_speed1) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_sources_speed(1, true);
            }
        }
        else if (v == rb_sources_alt0) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_sources_alt(0, true);
            }
        }
        else if (v == rb_sources_alt1) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_sources_alt(1, true);
            }
        }
        else if (v == rb_sources_heading_compassstrip0) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_sources_heading_compassstrip(0, true);
            }
        }
        else if (v == rb_sources_heading_compassstrip1) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_sources_heading_compassstrip(1, true);
            }
        }
        else if (v == rb_sources_heading_hsi0) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_sources_heading_hsi(0, true);
            }
        }
        else if (v == rb_sources_heading_hsi1) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_sources_heading_hsi(1, true);
            }
        }
        else if (v == rb_sources_tapbehaviour_temp) {
            if (((RadioButton) v).isChecked()) {
                // Tap behaviour takes a one-argument update, 0 for the temp button and 1 for the
                // perm button, the same values loadViewData maps back to them.
                Options.update_pref_sources_tapbehaviour(0);
            }
        }
        else if (v == rb_sources_tapbehaviour_perm) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_sources_tapbehaviour(1);
            }
        }
    }

}
