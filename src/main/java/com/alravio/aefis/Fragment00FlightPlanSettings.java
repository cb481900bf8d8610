/*
 * Flight-plan settings screen. It shows the home base coordinates and the map radius in the user's
 * distance unit. The user can edit the home base in a waypoint dialog, set it from the last GPS
 * fix, or enter a new radius, which is saved and makes the airports reload. onCreateView inflates
 * the layout, recursively attaches this fragment as listener to its widgets, looks up the fields,
 * then fills them from Options. Radius edits are saved on focus change, on the Done action and on
 * any click.
 */
package com.alravio.aefis;

import android.os.Bundle;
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

public class Fragment00FlightPlanSettings extends FragmentCustom implements View.OnFocusChangeListener, TextView.OnEditorActionListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	private Boolean viewIsSetup;

	/**
	 * Stores the section number, title and display flags, including a 1000 ms update interval, in
	 * the arguments bundle.
	 */
	public static Fragment00FlightPlanSettings newInstance (int sectionNumber) {
		Log.d("", "Fragment00FlightPlanSettings.newInstance");
	    Fragment00FlightPlanSettings fragment = new Fragment00FlightPlanSettings();
	    Bundle args = new Bundle();
	    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		args.putString (ARG_TITLE, "Flight plan settings");
		args.putBoolean(ARG_HASSV, true);
		args.putBoolean(ARG_HASTEXTFIELDS, true);
		args.putBoolean (ARG_HASBACKBUTTON, false);
		args.putBoolean(ARG_HASNARROWWIDTH, true);
		args.putInt(ARG_UPDATEINTERVALMSEC, 1000);
	    fragment.setArguments(args);
	    return fragment;
    }

	/**
	 * Obtained in onCreateView and used by the radius reload button to reach the airport list.
	 */
	private MyApp mApp;

	private TextView tv_flightplansettings_home_coords;
	private Button b_flightplansettings_home_edit;
	private Button b_flightplansettings_home_setcur;
	private EditText et_flightplansettings_radious;
	private TextView tv_flightplansettings_radious_units;
	private Button b_flightplansettings_radious_reload;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d("", "Fragment00FlightPlanSettings.OnCreateView");
		super.onCreateView(inflater,container,savedInstanceState);

		mApp = MyApp.getReference(getActivity());

		View rootView = inflater.inflate(R.layout.fragment00_flightplansettings, container, false);
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.ll_options);
		// contentwidth comes from the base class and narrows the options column.
		ll.getLayoutParams().width = contentwidth;
		ll.requestLayout();


	    // Listeners are attached before the fields are looked up. onClick and onFocusChange match
	    // views by identity against those fields.
	    setupView(ll);

		b_flightplansettings_home_edit = (Button) rootView.findViewById(R.id.b_flightplansettings_home_edit);
		tv_flightplansettings_home_coords = (TextView) rootView.findViewById(R.id.tv_flightplansettings_home_coords);
		b_flightplansettings_home_setcur = (Button) rootView.findViewById(R.id.b_flightplansettings_home_setcur);
		et_flightplansettings_radious = (EditText) rootView.findViewById(R.id.et_flightplansettings_radious);
		tv_flightplansettings_radious_units = (TextView) rootView.findViewById(R.id.tv_flightplansettings_radious_units);
		b_flightplansettings_radious_reload = (Button) rootView.findViewById(R.id.b_flightplansettings_radious_reload);

		
		viewIsSetup = true;

		// Needs the fields found above; calling it before them would dereference null fields.
		loadViewData();
		updateViewData();

		return rootView;
	}
	

	@Override
	public void setupView(ViewGroup vg) {
	    Log.d("", "Fragment00FlightPlanSettings.setupView children="+vg.getChildCount());
	 	super.setupView(vg);
	    for (int i = 0; i < vg.getChildCount(); i++) {  
	        View v = vg.getChildAt(i);  
            if (v instanceof EditText){
            	Log.d("", "Fragment00FlightPlanSettings.setupView view "+i+": EditText");
				v.setOnFocusChangeListener(this);
				((EditText) v).setOnEditorActionListener(this);
            } else if (v instanceof Button){
            	Log.d("", "Fragment00FlightPlanSettings.setupView view "+i+": Button "+((Button) v).getText());
				v.setOnClickListener(this);
            } else if (v instanceof RadioButton) {
            	Log.d("", "Fragment00FlightPlanSettings.setupView view "+i+": RadioButton");
				v.setOnClickListener(this);
			} else if (v instanceof CheckBox){
		    	Log.d("", "Fragment00FlightPlanSettings.setupView view "+i+": CheckBox");
				v.setOnClickListener(this);
		    } else if (v instanceof MySeekBarCenter){
		    	Log.d("", "Fragment00FlightPlanSettings.setupView view "+i+": SeekBarCenter");
		    	((MySeekBarCenter) v).setOnSeekBarChangeListener(this);
		    }
	        
	        
	        
	        // Kept apart from the chain above so that any container is searched, whatever else it
	        // matched.
	        if (v instanceof ViewGroup){
	        	Log.d("", "Fragment00FlightPlanSettings.setupView view "+i+": ViewGroup");
	        	setupView((ViewGroup) v);
		    } else {
		    	Log.d("", "Fragment00FlightPlanSettings.setupView view "+i+": unknown");
		    }
	    }
        viewIsSetup = true;	
	}
	
	public void loadViewData(){
		Log.d("", "Fragment00FlightPlanSettings.loadViewData");
		super.loadViewData();
		// Formats latitude and longitude separately and joins them with a space.
		tv_flightplansettings_home_coords.setText(Options.Coord_String(Options.pref_flightplan_home_lat, -1, false) + " " + Options.Coord_String(Options.pref_flightplan_home_lon, -1, false));
		// Converts the stored radius for display and rounds it to whole units; Locale.US fixes the
		// number format whatever the device locale.
		et_flightplansettings_radious.setText(String.format(Locale.US, "%.0f", Options.Distance_SI2Unit(Options.pref_flightplan_map_radious, -1) ));
		tv_flightplansettings_radious_units.setText(Options.Distance_UnitString(-1));

	}
	
	
	public void updateViewData(){
		Log.d("", "Fragment00FlightPlanSettings.updateViewData");
		super.updateViewData();
	}
	
	public void step(int subcounter){
		super.step(subcounter);
		// Refreshes on one call in ten (subcounter 1, 11, 21, and so on); Fragment01FlightPlanView
		// uses remainder 2.
		if (subcounter % 10 == 1) {
			updateViewData();
		}
	}
	
	
	
	
	@Override
	public void onClick(View view) {
		Log.d("", "Fragment00FlightPlanSettings.onClick");

		if (view == b_flightplansettings_home_edit) {
			Log.d("", "Fragment00FlightPlanSettings.onClick b_flightplansettings_home_edit");
			ActivityFPWaypoint.showDialog(getActivity(), "Home base", ActivityFPWaypoint.WPEDIT_WPINDEX_HOME);

		} else if (view == b_flightplansettings_home_setcur) {
			Log.d("", "FragmentAltimeterSettings.onClick b_flightplansettings_home_setcur");
			// A negative timestamp means no GPS position has been recorded yet, so the home base
			// is left unchanged.
			if (Waypoints.lastTS < 0){
				MyApp.getReference(getActivity()).toast("Could not set home base. No GPS fix");
			} else {
				// The stored coordinates are narrowed to float.
				Options.update_pref_flightplan_home_lat((float)Waypoints.lastLat);
				Options.update_pref_flightplan_home_lon((float)Waypoints.lastLon);
				// Reloads so the coordinate text shows the new home base.
				loadViewData();
				MyApp.getReference(getActivity()).toast("Home base set to current GPS location");
			}

		} else if (view == b_flightplansettings_radious_reload){
			Log.d("", "FragmentAltimeterSettings.onClick b_flightplansettings_radious_reload");
			// Saves whatever is in the radius field first, so the airport reload uses the new
			// value.
			Options.update_pref_flightplan_map_radious(MyMath.str2float(et_flightplansettings_radious.getText().toString()), -1);
			mApp.mAirports.airports_filterandload(getActivity(), true);

		}

		// Clearing focus after any click fires onFocusChange for the radius field if it had focus,
		// which saves the typed value.
		et_flightplansettings_radious.clearFocus();
	}

	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Saves on every focus change of the radius field, both gaining and losing focus.
		if (view == et_flightplansettings_radious){
			Options.update_pref_flightplan_map_radious(MyMath.str2float(et_flightplansettings_radious.getText().toString()), -1);
		}
		updateViewData();

	}



	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		Log.d("", "Fragment00FlightPlanSettings.onEditorAction");

	    // If triggered by an enter key, this is the event; otherwise, this is null.
	    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
			Log.d("", "Fragment00FlightPlanSettings.onEditorAction event=null or ACTION_UP");
	    }


		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onFocusChange(v, false);
			Log.d("", "Fragment00FlightPlanSettings.onEditorAction actionId=IME_ACTION_DONE");
	    }

		return false;
	}
	
	
	
	@Override
    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		Log.d("", "Fragment00FlightPlanSettings.onProgressChanged");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d("", "Fragment00FlightPlanSettings.onStartTrackingTouch");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d("", "Fragment00FlightPlanSettings.onStopTrackingTouch");
	}

}
