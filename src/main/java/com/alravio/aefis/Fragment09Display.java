/*
 * Settings page for display layout, theme and full-screen mode. Radio buttons mirror static
 * Options preferences: loadViewData checks the stored choice and onClick writes a new choice back.
 * Whether theme buttons 2 and 3 can be used is decided from MyApp's mLicense each time the view is
 * created. Loading can itself write to Options, because a stored layout of 2 is replaced during
 * loadViewData.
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
import android.widget.RadioGroup;

public class Fragment09Display extends FragmentCustom implements View.OnClickListener
{

    /**
     * Layout and fullscreen buttons come in pairs, theme buttons as four, and onClick matches each
     * by reference.
     */
    private RadioButton rb_display_layout0, rb_display_layout1;
    private RadioGroup rg_display_theme;
    private RadioButton rb_display_theme0, rb_display_theme1, rb_display_theme2, rb_display_theme3;
    private RadioButton rb_display_fullscreen0, rb_display_fullscreen1;

    public Fragment09Display () {}

    /**
     * Builds the fragment with its arguments Bundle, which the framework keeps across recreation;
     * the empty constructor above is required for that recreation.
     */
    public static Fragment09Display newInstance(int sectionNumber) 
    {
        Log.d("", "Fragment09Display.newInstance");
        
        Fragment09Display fragment = new Fragment09Display();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_TITLE, "Display layout");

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
        Log.d("", "Fragment09Display.OnCreateView");
        
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment09_display, container, false);

        LinearLayout ll_options = rootView.findViewById(R.id.ll_options);
        // Widens the option list to the inherited contentwidth; requestLayout makes the changed
        // LayoutParams apply.
        ll_options.getLayoutParams().width = contentwidth;
        ll_options.requestLayout();

        // Attaches listeners before the fields are assigned, which works because onClick only
        // compares against them once the user clicks.
        setupView(ll_options);

        rb_display_layout0 = rootView.findViewById(R.id.rb_display_layout0);
        rb_display_layout1 = rootView.findViewById(R.id.rb_display_layout1);
        
        rg_display_theme = rootView.findViewById(R.id.rg_display_theme);
        rb_display_theme0 = rootView.findViewById(R.id.rb_display_theme0);
        rb_display_theme1 = rootView.findViewById(R.id.rb_display_theme1);
        rb_display_theme2 = rootView.findViewById(R.id.rb_display_theme2);
        rb_display_theme3 = rootView.findViewById(R.id.rb_display_theme3);

        rb_display_fullscreen0 = rootView.findViewById(R.id.rb_display_fullscreen0);
        rb_display_fullscreen1 = rootView.findViewById(R.id.rb_display_fullscreen1);

        // themes 2 and 3 are only offered with a license
        MyApp myapp = MyApp.getReference(getActivity());
        // With mLicense 0 both buttons are disabled and set to GONE, so they take no space; any
        // nonzero value enables and shows them. The check runs once per view creation, so a change
        // to mLicense shows only when the view is rebuilt.
        rb_display_theme2.setEnabled(myapp.mLicense != 0);
        rb_display_theme3.setEnabled(myapp.mLicense != 0);
        rb_display_theme2.setVisibility(myapp.mLicense != 0 ? View.VISIBLE : View.GONE);
        rb_display_theme3.setVisibility(myapp.mLicense != 0 ? View.VISIBLE : View.GONE);

        // Runs after the lookups and the licence check, since it calls setChecked on these fields.
        loadViewData();

        return rootView;
    }

    @Override
    public void setupView (ViewGroup vg)
    {
        Log.d("", "Fragment09Display.setupView children="+vg.getChildCount());
        super.setupView(vg);
        // Recursive walk: any Button, RadioButton or CheckBox child gets this fragment as click
        // listener, and any ViewGroup child is walked in turn so nested controls are reached.
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View nextChild = vg.getChildAt(i);
            if (nextChild instanceof Button) {
                Log.d("", "Fragment09Display.setupView view " + i + ": Button " + ((Button) nextChild).getText());
                nextChild.setOnClickListener(this);
            }
            else if (nextChild instanceof RadioButton) {
                Log.d("", "Fragment09Display.setupView view " + i + ": RadioButton");
                nextChild.setOnClickListener(this);
            }
            else if (nextChild instanceof CheckBox) {
                Log.d("", "Fragment09Display.setupView view " + i + ": CheckBox");
                nextChild.setOnClickListener(this);
            }
            if (nextChild instanceof ViewGroup) {
                Log.d("", "Fragment09Display.setupView view " + i + ": ViewGroup");
                setupView((ViewGroup) nextChild);
            }
            else {
                Log.d("", "Fragment09Display.setupView view " + i + ": unknown");
            }
        }
    }

    @Override
    public void loadViewData()
    {
        Log.d("", "Fragment09Display.loadViewData");
        
        super.loadViewData();

        // setChecked from code does not fire onClick, so only the layout case 2 below writes to
        // Options here. Values outside the listed cases leave the buttons of that group as
        // inflated.
        switch (Options.pref_display_layout) {
            case 0: {
                rb_display_layout0.setChecked(true);
                break;
            }
            case 1: {
                rb_display_layout1.setChecked(true);
                break;
            }
            case 2: {
                // layout 2 is stored back as layout 1
                Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS_HSI);
                // Checks the same button that onClick ties to DISPLAY_LAYOUT_AHRS_HSI, so the page
                // shows the value just stored.
                rb_display_layout1.setChecked(true);
                break;
            }
        }

        MyApp.getReference(getActivity());
        // With no licence, a stored theme of 2 or 3 still checks its button, but that button is
        // hidden, so no visible theme button appears selected.
        switch (Options.pref_display_theme) {
            case 0: {
                rb_display_theme0.setChecked(true);
                break;
            }
            case 1: {
                rb_display_theme1.setChecked(true);
                break;
            }
            case 2: {
                rb_display_theme2.setChecked(true);
                break;
            }
            case 3: {
                rb_display_theme3.setChecked(true);
                break;
            }
        }

        switch (Options.pref_display_fullscreen) {
            case 0: {
                rb_display_fullscreen0.setChecked(true);
                break;
            }
            case 1: {
                rb_display_fullscreen1.setChecked(true);
                break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Layout buttons write the named constants DISPLAY_LAYOUT_AHRS and
        // DISPLAY_LAYOUT_AHRS_HSI, while theme and fullscreen buttons write their index, e.g.
        // rb_display_theme3 stores 3, which case 3 in loadViewData maps back to that button.
        if (v == rb_display_layout0) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
            }
        }
        else if (v == rb_display_layout1) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS_HSI);
            }
        }
        else if (v == rb_display_theme0) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_display_theme(0);
            }
        }
        else if (v == rb_display_theme1) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_display_theme(1);
            }
        }
        else if (v == rb_display_theme2) {
            // Can be reached only with a licence, since otherwise the button is disabled and
            // hidden and receives no clicks.
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_display_theme(2);
            }
        }
        else if (v == rb_display_theme3) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_display_theme(3);
            }
        }
        else if (v == rb_display_fullscreen0) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_display_fullscreen(0);
            }
        }
        else if (v == rb_display_fullscreen1) {
            if (((RadioButton) v).isChecked()) {
                Options.update_pref_display_fullscreen(1);
            }
        }
    }

}
