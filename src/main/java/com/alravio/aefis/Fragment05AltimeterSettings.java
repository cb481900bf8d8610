/*
 * Shows and edits the altimeter settings: the QNH reference pressure, a known current altitude, a
 * static-pressure offset and the GPS altitude kind, all stored in Options. onCreateView inflates
 * the layout and registers this object as listener on every input through setupView. It then finds
 * the widgets and fills the fields with loadViewData and the live readouts with updateViewData, in
 * that order because both read the widget fields. Typed values go back to Options on focus change
 * or the keyboard Done action. The buttons step values or derive QNH from SensorMaster static
 * pressure with a typed or GPS altitude, and step refreshes the readouts periodically.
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

public class Fragment05AltimeterSettings extends FragmentCustom  
								implements View.OnFocusChangeListener,TextView.OnEditorActionListener,
								SeekBar.OnSeekBarChangeListener,View.OnClickListener {

    private Boolean viewIsSetup;
    
    /**
     * Builds the fragment with its settings in the arguments bundle: section number, title, layout
     * flags and an update interval of 1000 ms.
     */
    public static Fragment05AltimeterSettings newInstance(int sectionNumber) {
    	Log.d("","Fragment05AltimeterSettings.newInstance");
        Fragment05AltimeterSettings fragment = new Fragment05AltimeterSettings();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_TITLE, "Altimeter settings");
        args.putBoolean(ARG_HASSV, true);
        args.putBoolean(ARG_HASTEXTFIELDS, true);
        args.putBoolean(ARG_HASBACKBUTTON, false);
        args.putBoolean(ARG_HASNARROWWIDTH, true);
        args.putInt(ARG_UPDATEINTERVALMSEC,1000);
        fragment.setArguments(args);
        return fragment;
    }
    

    /**
     * Listeners are registered by setupView before the widget fields are assigned; that order
     * works because onClick and onFocusChange compare event sources against these fields only when
     * events arrive later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	Log.d("","Fragment05AltimeterSettings.OnCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment05_altimetersettings, container, false);
        LinearLayout ll_options=(LinearLayout) v.findViewById(R.id.ll_options);
        // Narrows the options column to contentwidth; requestLayout is needed so the changed width
        // is applied.
        ll_options.getLayoutParams().width=contentwidth;
        ll_options.requestLayout();
        setupView(ll_options);
        
        et_altimeter_qnh = (EditText) v.findViewById(R.id.et_altimeter_qnh);
        // Raw input type only picks the keyboard, decimal numbers here, signed whole numbers for
        // altitude, decimals for the offset; the text is still parsed later by MyMath.str2float.
        et_altimeter_qnh.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL  + InputType.TYPE_CLASS_NUMBER);
        b_altimeter_qnh_p = (Button) v.findViewById(R.id.b_altimeter_qnh_p);
        b_altimeter_qnh_m = (Button) v.findViewById(R.id.b_altimeter_qnh_m);
        tv_altimeter_qnh_units = (TextView) v.findViewById(R.id.tv_altimeter_qnh_units);
        
        tv_altimeter_gpsalt_currentalt = (TextView) v.findViewById(R.id.tv_altimeter_gpsalt_current);
        b_altimeter_gpsalt_computeqnh=(Button) v.findViewById(R.id.b_altimeter_gpsalt_cumputeqnh);
        
        
        et_altimeter_curalt =(EditText) v.findViewById(R.id.et_altimeter_curalt);
        et_altimeter_curalt.setRawInputType(InputType.TYPE_CLASS_NUMBER  + InputType.TYPE_NUMBER_FLAG_SIGNED);
        tv_altimeter_curalt_units=(TextView) v.findViewById(R.id.tv_altimeter_curalt_units);
        b_altimeter_curalt_computeqnh=(Button) v.findViewById(R.id.b_altimeter_curalt_computeqnh);
        
        
        et_altimeter_pressureoffset=(EditText) v.findViewById(R.id.et_altimeter_pressureoffset);
        et_altimeter_pressureoffset.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL  + InputType.TYPE_CLASS_NUMBER);
        b_altimeter_pressureoffset_p = (Button) v.findViewById(R.id.b_altimeter_pressureoffset_p);
        b_altimeter_pressureoffset_m = (Button) v.findViewById(R.id.b_altimeter_pressureoffset_m);
        tv_altimeter_pressureoffset_units=(TextView) v.findViewById(R.id.tv_altimeter_pressureoffset_units);
        tv_altimeter_pressureoffset_curpressure=(TextView) v.findViewById(R.id.tv_altimeter_pressureoffset_curpressure);
        tv_altimeter_pressureoffset_adjustedpressure=(TextView) v.findViewById(R.id.tv_altimeter_pressureoffset_adjustedpressure);
        
        
        rb_gps_altitude_geodetic=(RadioButton) v.findViewById(R.id.rb_gps_altitude_geodetic);           
        rb_gps_altitude_msl=(RadioButton) v.findViewById(R.id.rb_gps_altitude_msl);
        
        
        // All widget fields must be assigned before these two calls, which use them without null
        // checks.
        viewIsSetup=true;
        loadViewData();
        updateViewData();
        return v;
	}
    
    
    
    /**
     * Walks the view tree depth first, attaching this object as focus and editor-action listener
     * to each EditText, as click listener to buttons and check boxes, and as change listener to
     * each MySeekBarCenter.
     */
    public void setupView(ViewGroup vg) {
    	Log.d("","Fragment05AltimeterSettings.setupView children=" + vg.getChildCount());
    	super.setupView(vg);
        for (int i=0; i<vg.getChildCount(); i++) {
        	View v=vg.getChildAt(i);
        	if (v instanceof EditText) {
        		Log.d("","Fragment05AltimeterSettings.setupView view " + i + ": EditText");
        		v.setOnFocusChangeListener(this);
        		((EditText) v).setOnEditorActionListener(this);
        	} else
        		if (v instanceof Button) {
        			Log.d("","Fragment05AltimeterSettings.setupView view " + i + ": Button " + ((Button) v).getText());
        			v.setOnClickListener(this);
        		} else
        			if (v instanceof RadioButton) { 										//alternatively, you could set them all into a group
        				Log.d("","Fragment05AltimeterSettings.setupView view " + i + ": RadioButton");
                         v.setOnClickListener(this);
             } else
            	 if (v instanceof CheckBox) {
            		 Log.d("","Fragment05AltimeterSettings.setupView view " + i + ": CheckBox");
            		 v.setOnClickListener(this);
                } else
                	if (v instanceof MySeekBarCenter) {
                       Log.d("","Fragment05AltimeterSettings.setupView view " + i + ": SeekBarCenter");
                      ((MySeekBarCenter) v).setOnSeekBarChangeListener(this);
                } 
            // This test stands apart from the chain above, so every nested container is descended
            // into whatever else it matched, and widgets at any depth are reached.
            if (v instanceof ViewGroup) {
            	Log.d("","Fragment05AltimeterSettings.setupView view " + i + ": ViewGroup");
                setupView((ViewGroup) v);		//recursive
            } else
            	Log.d("","Fragment05AltimeterSettings.setupView view " + i + ": unknown");
        }       
        viewIsSetup=true;
    }
    
    
    
    /**
     * Copies stored values from Options into the edit fields, converting from SI to display units
     * with Pressure_SI2Unit and Alt_SI2Unit; the same conversions are reversed when the fields are
     * written back.
     */
    public void loadViewData() {
        Log.d("","Fragment05AltimeterSettings.loadViewData");
    	super.loadViewData();
        // Both branches format QNH with two decimals.
        if (Options.pref_units_pressure==0)
        	et_altimeter_qnh.setText(String.format(Locale.US, "%.2f", Options.Pressure_SI2Unit(Options.pref_altimeter_qnh,-1)));
        else
        	et_altimeter_qnh.setText(String.format(Locale.US, "%.2f", Options.Pressure_SI2Unit(Options.pref_altimeter_qnh,-1)));
        tv_altimeter_qnh_units.setText(Options.Pressure_UnitString(-1));
        
        
        et_altimeter_curalt.setText(String.format(Locale.US, "%.0f", Options.Alt_SI2Unit(Options.pref_altimeter_curaltitude ,-1)));
        tv_altimeter_curalt_units.setText(Options.Alt_UnitString(-1));
        
        
        // The offset shows whole numbers when pref_units_pressure is 0 and two decimals otherwise,
        // matching the formatting of its plus and minus buttons.
        if (Options.pref_units_pressure==0)
        	et_altimeter_pressureoffset.setText(String.format(Locale.US, "%.0f", Options.Pressure_SI2Unit(Options.pref_altimeter_pressureoffset,-1)));
        else
        	et_altimeter_pressureoffset.setText(String.format(Locale.US, "%.2f", Options.Pressure_SI2Unit(Options.pref_altimeter_pressureoffset,-1)));
        // The offset units label is left blank when there is no static pressure source.
        if (SensorMaster.mSPSource!=SensorMaster.SENSOR_SOURCE_NONE)
        	tv_altimeter_pressureoffset_units.setText(Options.Pressure_UnitString(-1));
        else
        	tv_altimeter_pressureoffset_units.setText(" ");
        
        
        
        
        
        
        // A stored 0 checks geodetic, 1 checks MSL; any other value leaves both radio buttons as
        // they are.
        switch (Options.pref_altimeter_gps_alt) {
        case 0: rb_gps_altitude_geodetic.setChecked(true);break;
        case 1: rb_gps_altitude_msl.setChecked(true);break;
        }
    }
    
    
    /**
     * Refreshes only the sensor-driven labels, never the edit fields, so text being typed is not
     * overwritten by the periodic refresh.
     */
    public void updateViewData() {
    	Log.d("","Fragment05AltimeterSettings.updateViewData");
        super.updateViewData();
        
        if (SensorMaster.mGPSSource!=SensorMaster.SENSOR_SOURCE_NONE)
        	tv_altimeter_gpsalt_currentalt.setText(String.format(Locale.US, "GPS altitude: %.0f %s",Options.Alt_SI2Unit(SensorMaster.mGPSAltitude, -1),Options.Alt_UnitString(-1)));
        else
        	tv_altimeter_gpsalt_currentalt.setText("GPS altitude: (no fix)");
        
        
        if (SensorMaster.mSPSource!=SensorMaster.SENSOR_SOURCE_NONE) {
        float mSPUncalibrated=SensorMaster.mSPUncalibrated;	//this is what was measured				
        // The adjusted pressure adds the stored offset to the raw reading before unit conversion,
        // e.g. a reading of 1000.0 with an offset of 1.5 is shown as 1001.5 converted to display
        // units.
        float mSPAdjusted=SensorMaster.mSPUncalibrated +Options.pref_altimeter_pressureoffset;
        // Unit setting 0 shows whole numbers, any other setting two decimals.
        if (Options.pref_units_pressure==0) {
        	tv_altimeter_pressureoffset_curpressure.setText(String.format(Locale.US, "Measured pressure: %.0f %s" ,Options.Pressure_SI2Unit(mSPUncalibrated,-1),Options.Pressure_UnitString(-1)));
        	tv_altimeter_pressureoffset_adjustedpressure.setText(String.format(Locale.US,"Adjusted pressure: %.0f %s",Options.Pressure_SI2Unit(mSPAdjusted,-1),Options.Pressure_UnitString(-1)));
        } 
        else {
        	tv_altimeter_pressureoffset_curpressure.setText(String.format(Locale.US, "Measured pressure: %.2f %s",Options.Pressure_SI2Unit(mSPUncalibrated,-1),Options.Pressure_UnitString(-1)));
        	tv_altimeter_pressureoffset_adjustedpressure.setText(String.format(Locale.US, "Adjusted pressure: %.2f %s",Options.Pressure_SI2Unit(mSPAdjusted,-1),Options.Pressure_UnitString(-1)));
         }
        } else {
        	tv_altimeter_pressureoffset_curpressure.setText("Measured pressure: -");
        	tv_altimeter_pressureoffset_adjustedpressure.setText("Adjusted pressure: -");
        }      
	}


    
    /**
     * Refreshes the readouts on counts 1, 11, 21 and so on, one call in ten; other counts only
     * reach the superclass.
     */
    public void step(int stepcount) {
    	super.step(stepcount);
    	if ((stepcount%10)==1) updateViewData();
        return;
    }
    
    /**
     * Dispatches on the clicked widget by reference comparison, so only the views held in the
     * fields below react; every path except the early returns ends by clearing focus from the
     * three edit fields.
     */
    public void onClick(View v) {
    	float tf;
    	if (v==b_altimeter_qnh_p) {
    		Log.d("","FragmentAltimeterSettings.onClick qnh+");
    		// The field holds display units, so the value is stored with -1 as the second
    		// argument, the same as the field writes in onFocusChange.
    		tf=MyMath.str2float(et_altimeter_qnh.getText().toString());
    		Log.d("","FragmentAltimeterSettings.onClick qnh+ str=" + et_altimeter_qnh.getText().toString() + "  old qnh= "+tf);
    		
    		// With unit setting 0 the step is one whole unit, e.g. 1013.4 becomes round(1014.4) =
    		// 1014; otherwise the step is 0.01 done in integer hundredths, e.g. 29.92 becomes
    		// round(2993.0)/100 = 29.93.
    		if (Options.pref_units_pressure==0) {
    			tf=Math.round(tf+1);
    			et_altimeter_qnh.setText(String.format(Locale.US, "%.0f", tf));
    		} else {
    			tf=((float) Math.round(tf*100+1))/100;
    			et_altimeter_qnh.setText(String.format(Locale.US, "%.2f", tf));
    		}
    		Options.update_pref_altimeter_qnh(tf,-1);

    	} else
    		if (v==b_altimeter_qnh_m) {
    			Log.d("","FragmentAltimeterSettings.onClick qnh-");
    			tf=MyMath.str2float(et_altimeter_qnh.getText().toString());
    			Log.d("","FragmentAltimeterSettings.onClick qnh- old qnh= " + tf);
    			if (Options.pref_units_pressure==0) {
    				tf=Math.round(tf-1);
    				et_altimeter_qnh.setText(String.format(Locale.US, "%.0f", tf));
    			} else {
    				// Same hundredths rounding downwards, e.g. 29.92 becomes round(2991.0)/100 =
    				// 29.91.
    				tf=((float) Math.round(tf*100-1))/100;
    				et_altimeter_qnh.setText(String.format(Locale.US, "%.2f", tf));
    				
    			}
    			Log.d("","FragmentAltimeterSettings.onClick qnh- new qnh= " + tf);
    			Options.update_pref_altimeter_qnh(tf,-1);
    		} else
    			if (v==b_altimeter_curalt_computeqnh) {
    				Log.d("","FragmentAltimeterSettings.Use Altitude to compute qnh");
    		    	if (SensorMaster.mSPSource==SensorMaster.SENSOR_SOURCE_NONE) {
    		    		MyApp.getReference(getActivity()).toast("No static pressure!");
    		    		return;
    		    	}
    		    	// Stores the typed altitude first and then reads back the stored SI value, so
    		    	// the formula below works from the converted figure.
    		    	Options.update_pref_altimeter_curaltitude(MyMath.str2float(et_altimeter_curalt.getText().toString()), -1);		//change altitude
    		    	float currentAltitude=Options.pref_altimeter_curaltitude;		//stored altitude in SI units
    		    	MyApp.getReference(getActivity()).toast(String.format(Locale.US, "Altitude: %.0f %s",Options.Alt_SI2Unit(currentAltitude,-1),Options.Alt_UnitString(-1)));
    		    	MyApp.getReference(getActivity()).toast(String.format(Locale.US, "Current static pressure: %.2f %s",Options.Pressure_SI2Unit(SensorMaster.mSP,-1),Options.Pressure_UnitString(-1)));
    		    	
    		    	// Inverts the standard-atmosphere barometric formula p = QNH·(1 −
    		    	// 0.0000225577·h)^5.25588 with h in metres, dividing the static pressure by
    		    	// the factor; at 1000 m the factor is about 0.887, so 900 becomes about 1014.7
    		    	// in the same unit, while h = 0 leaves the pressure unchanged.
    		    	float qnh=MyMath.myRound((SensorMaster.mSP/ (float) Math.pow(1 - 0.0000225577F*currentAltitude, 5.25588)),2);
    		    	et_altimeter_qnh.setText(String.format(Locale.US, "%.2f", Options.Pressure_SI2Unit(qnh,-1)));		//change qnh
    		    	// This qnh comes from SI sensor and altitude values and is stored with 0 as
    		    	// the second argument, unlike the -1 used with values read from the
    		    	// display-unit field.
    		    	Options.update_pref_altimeter_qnh(qnh,0);		//change qnh
    		    	MyApp.getReference(getActivity()).toast(String.format(Locale.US, "QNH set to: %.2f %s",Options.Pressure_SI2Unit(qnh,-1),Options.Pressure_UnitString(-1)));   	
    			} else
    				if (v==b_altimeter_gpsalt_computeqnh) {
    					Log.d("","FragmentAltimeterSettings.Use GPS Altitude to compute qnh");
    					boolean success=true;
    					// A missing fix only records failure here, so the static-pressure check
    					// still runs and both toasts can appear before returning.
    					if (SensorMaster.mGPSSource==SensorMaster.SENSOR_SOURCE_NONE) {
    						MyApp.getReference(getActivity()).toast("No GPS fix!");
    						success=false;
    					}
    					if (SensorMaster.mSPSource==SensorMaster.SENSOR_SOURCE_NONE) {
    						MyApp.getReference(getActivity()).toast("No static pressure!");
    						return;
    					}    					
    					
    					
    					if (success==false) return;
    					
    					
    					// Uses the GPS altitude from SensorMaster as is; the same formula as the
    					// typed-altitude branch then sets QNH.
    					float currentAltitude=SensorMaster.mGPSAltitude;
    					MyApp.getReference(getActivity()).toast(String.format(Locale.US, "GPS altitude: %.0f %s",Options.Alt_SI2Unit(currentAltitude,-1),Options.Alt_UnitString(-1)));
    					MyApp.getReference(getActivity()).toast(String.format(Locale.US, "Current static pressure: %.2f %s",Options.Pressure_SI2Unit(SensorMaster.mSP,-1),Options.Pressure_UnitString(-1)));
    					
    					float qnh=MyMath.myRound((SensorMaster.mSP/ (float) Math.pow(1 - 0.0000225577F*currentAltitude, 5.25588)),2);
    					et_altimeter_qnh.setText(String.format(Locale.US, "%.2f", Options.Pressure_SI2Unit(qnh,-1)));		//change qnh
    					Options.update_pref_altimeter_qnh(qnh,0);		//change qnh
    					MyApp.getReference(getActivity()).toast(String.format(Locale.US, "QNH set to: %.2f %s",Options.Pressure_SI2Unit(qnh,-1),Options.Pressure_UnitString(-1)));
    				} else
    					if (v==b_altimeter_pressureoffset_p) {
    						tf=MyMath.str2float(et_altimeter_pressureoffset.getText().toString());
    						if (Options.pref_units_pressure==0) {
    							tf=Math.round(tf+1);
    							et_altimeter_pressureoffset.setText(String.format(Locale.US, "%.0f", tf));
    						} else {
    							tf=((float) Math.round(tf*100+1))/100;
    							et_altimeter_pressureoffset.setText(String.format(Locale.US, "%.2f", tf));
    						}
    						Options.update_pref_altimeter_pressureoffset(tf,-1);
    						// The adjusted-pressure readout depends on the offset, so it is
    						// refreshed at once; no readout shows QNH, so the QNH buttons skip
    						// this.
    						updateViewData();
    						
    					} else
    						if (v==b_altimeter_pressureoffset_m) {
    							tf=MyMath.str2float(et_altimeter_pressureoffset.getText().toString());
    							if (Options.pref_units_pressure==0) {
    								tf=Math.round(tf-1);
    								et_altimeter_pressureoffset.setText(String.format(Locale.US, "%.0f", tf));
    							} else {
    								tf=((float) Math.round(tf*100-1))/100;
    								et_altimeter_pressureoffset.setText(String.format(Locale.US, "%.2f", tf));
    							}
    							Options.update_pref_altimeter_pressureoffset(tf,-1);
    							updateViewData();
    						} else
    							if (v==rb_gps_altitude_geodetic) {
    			                	   // Only a checked state is stored; a click that leaves the
    			                	   // button unchecked changes nothing.
    			                	   if (((RadioButton) v).isChecked()) Options.update_pref_altimeter_gps_alt(0);
    			                } else
    			                	if (v==rb_gps_altitude_msl) {
     			                       if (((RadioButton) v).isChecked()) Options.update_pref_altimeter_gps_alt(1);
     			                    }    		
        // Clearing focus from whichever field holds it fires onFocusChange, which parses that
        // field's text and stores it in Options.
        et_altimeter_qnh.clearFocus();
        et_altimeter_curalt.clearFocus();
        et_altimeter_pressureoffset.clearFocus();        
    } 
    
    /**
     * Treats the Done action as loss of focus so the typed value is committed; returning false
     * leaves the event unconsumed so the default keyboard handling still runs, and other actions
     * only log.
     */
    public boolean onEditorAction (TextView v, int actionId, KeyEvent event) { 
    	   Log.d("Fragment11SensorStatus","onEditorAction");
    	   if ((event==null) || (event.getAction() == KeyEvent.ACTION_UP)) Log.d("Fragment11SensorStatus","onEditorAction: event=null or ACTION_UP");
    	   if (actionId == EditorInfo.IME_ACTION_DONE) {
    		   onFocusChange(v, false);
    		   Log.d("Fragment11SensorStatus","onEditorAction: actionId=IME_ACTION_DONE");
    	   }
    	   return false; 
 	   }
    

    /**
     * hasFocus is not checked, so a field's text is parsed and stored both when it gains and when
     * it loses focus; any view, matched or not, then triggers a readout refresh.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (v==et_altimeter_qnh)
        	Options.update_pref_altimeter_qnh(MyMath.str2float(et_altimeter_qnh.getText().toString()),-1);
        else
        	if (v==et_altimeter_curalt)
        		Options.update_pref_altimeter_curaltitude(MyMath.str2float(et_altimeter_curalt.getText().toString()),-1);
        	else
        		if (v==et_altimeter_pressureoffset) 
        			Options.update_pref_altimeter_pressureoffset(MyMath.str2float(et_altimeter_pressureoffset.getText().toString()),-1);
		updateViewData();
	}
    
    /**
     * The seek bar callbacks only log; no setting in this file changes through them.
     */
    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
        Log.d("Fragment11SensorStatus","onProgressChanged");
    }
    
    public void onStartTrackingTouch(SeekBar seekBar) {
    	Log.d("Fragment11SensorStatus","onStartTrackingTouch");
    }
    
    public void onStopTrackingTouch(SeekBar seekBar) {
    	Log.d("Fragment11SensorStatus","onStopTrackingTouch");
    }
    
    
    
    
	/**
	 * View references assigned in onCreateView; onClick and onFocusChange identify event sources
	 * by comparing against these.
	 */
	private Button b_altimeter_qnh_p;
	private Button b_altimeter_qnh_m;
	private EditText et_altimeter_qnh;
	private TextView tv_altimeter_qnh_units;
	private TextView tv_altimeter_gpsalt_currentalt;
	private Button b_altimeter_gpsalt_computeqnh;
	private EditText et_altimeter_curalt;
	private TextView tv_altimeter_curalt_units;
	private Button b_altimeter_curalt_computeqnh;
	private EditText et_altimeter_pressureoffset;
	private Button b_altimeter_pressureoffset_p;
	private Button b_altimeter_pressureoffset_m;
	private TextView tv_altimeter_pressureoffset_curpressure; 
	private TextView tv_altimeter_pressureoffset_adjustedpressure;
	private RadioButton rb_gps_altitude_geodetic;           
	private RadioButton rb_gps_altitude_msl;
	private TextView tv_altimeter_pressureoffset_units;

    
}
