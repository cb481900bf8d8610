/*
 * Full-screen flight-plan view. onCreateView inflates the layout, sizes it to contentwidth, lets
 * the base class set it up and keeps a reference to the waypoint drawing view. On every tenth step
 * that view is invalidated so it redraws with current data.
 */
package com.alravio.aefis;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Fragment01FlightPlanView extends FragmentCustom implements View.OnClickListener {

	/**
	 * Marks the fragment as full-width with no scroll view, text fields or back button, and sets
	 * the update interval to 0.
	 */
	public static Fragment01FlightPlanView newInstance (int sectionNumber) {
		Log.d("", "Fragment01FlightPlanView.newInstance");
	    Fragment01FlightPlanView fragment = new Fragment01FlightPlanView();
	    Bundle args = new Bundle();
	    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		args.putString (ARG_TITLE, "Flight plan view");
		args.putBoolean(ARG_HASSV, false);
		args.putBoolean(ARG_HASTEXTFIELDS, false);
		args.putBoolean (ARG_HASBACKBUTTON, false);
		args.putBoolean(ARG_HASNARROWWIDTH, false);
		args.putInt(ARG_UPDATEINTERVALMSEC, 0);

	    fragment.setArguments(args);
	    return fragment;
    }

	/**
	 * Stays null until onCreateView runs, so step must not be called before the view exists.
	 */
	private ViewWaypoints mViewWaypoints = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d("", "Fragment01FlightPlanView.OnCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment01_flightplanview, container, false);
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.ll_fullscreen);
		ll.getLayoutParams().width = contentwidth;
		ll.requestLayout();

		setupView(ll);

		mViewWaypoints = (ViewWaypoints) rootView.findViewById(R.id.v_waypoints);

		return rootView;
	}
	

	@Override
	public void setupView(ViewGroup vg) {
	    Log.d("", "Fragment01FlightPlanView.setupView children="+vg.getChildCount());
	 	super.setupView(vg);
	}
	

	
	public void step(int subcounter){
		super.step(subcounter);
		// Redraws on one call in ten (subcounter 2, 12, 22, and so on).
		if (subcounter % 10 == 2) {
			mViewWaypoints.invalidate();
		}
	}
	

	/**
	 * Clicks are ignored.
	 */
	@Override
	public void onClick(View view) {

	}

}
