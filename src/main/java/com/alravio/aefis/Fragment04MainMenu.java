/*
 * Builds the main menu page shown inside the root activity's view pager. onCreateView inflates the
 * layout and narrows it to the base fragment's contentwidth. setupView then walks the view tree
 * and registers this fragment as the click listener of every button it finds. Application-level
 * license and store values decide which buttons are shown. onClick matches the pressed view
 * against the stored button fields and does one of three things: starts a SensorMaster calibration
 * after a confirmation dialog, launches an HTML, PDF, market or service activity, or moves the
 * pager to page index 3.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

public class Fragment04MainMenu extends FragmentCustom implements View.OnClickListener{
	
	/**
	 * These fields are assigned in onCreateView and stay null until then. onClick uses them only
	 * for identity comparison against the clicked view.
	 */
	private Button bCalibrateAHRS, bCalibrateSensors, bCalibrateCompass,  bSupport, bTutorial, bManual,
	               bRegister, bService, bRate, bBuy, bAcks, bAbout;

	/**
	 * The settings go into the argument Bundle rather than constructor parameters because Android
	 * keeps fragment arguments when it recreates the fragment.
	 */
	public static Fragment04MainMenu newInstance(int sectionNumber)
	{
		Log.d("", "Fragment04MainMenu.newInstance");
		Fragment04MainMenu fragment = new Fragment04MainMenu();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		args.putString(ARG_TITLE, "Main Manu");
		args.putBoolean(ARG_HASSV, true);
		args.putBoolean(ARG_HASTEXTFIELDS, false);
		args.putBoolean(ARG_HASBACKBUTTON, false);
		args.putBoolean(ARG_HASNARROWWIDTH, true);
		args.putInt(ARG_UPDATEINTERVALMSEC, 0);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("Fragment04MainMenu", "OnCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		// The last two arguments ensure LayoutParams are inflated
		// properly.
		View view = inflater.inflate(R.layout.fragment04_mainmenu, container, false);

		// The root LinearLayout gets its width from contentwidth. requestLayout makes the changed
		// LayoutParams take effect.
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_fullscreen);
		ll.getLayoutParams().width=contentwidth;
		ll.requestLayout();

		// The walk starts at ll rather than at view, so only buttons inside ll receive this
		// listener.
		setupView(ll);

		bCalibrateAHRS = (Button) view.findViewById(R.id.b_menu_calibrate_ahrs);
		bCalibrateSensors = (Button) view.findViewById(R.id.b_menu_calibrate_sensors);
		bCalibrateCompass = (Button) view.findViewById(R.id.b_menu_calibrate_compass);
		bSupport = (Button) view.findViewById(R.id.b_menu_support);
		bManual = (Button) view.findViewById(R.id.b_menu_manual);
		bTutorial = (Button) view.findViewById(R.id.b_menu_tutorial);
		bRegister = (Button) view.findViewById(R.id.b_menu_register);
		bService = (Button) view.findViewById(R.id.b_menu_service);
		bRate = (Button) view.findViewById(R.id.b_menu_rate);
		bBuy = (Button) view.findViewById(R.id.b_menu_buy);
		bAcks = (Button) view.findViewById(R.id.b_menu_acks);
		bAbout = (Button) view.findViewById(R.id.b_menu_about);

		// Buy is shown only while mLicense is 0. Register, Service and Rate are hidden when mStore
		// equals 2, so with mStore 1 all three show and with mStore 2 none do.
		MyApp ra = MyApp.getReference(getActivity());
		bBuy.setVisibility(ra.mLicense == 0 ? View.VISIBLE:View.GONE);
		bRegister.setVisibility(ra.mStore != 2 ? View.VISIBLE:View.GONE);
		bService.setVisibility(ra.mStore != 2 ? View.VISIBLE:View.GONE);
		bRate.setVisibility(ra.mStore != 2 ? View.VISIBLE:View.GONE);

		return view;
	}

	@Override
	public void setupView(ViewGroup viewgroup)
	{
		// Each recursive call goes through this override, so super.setupView runs once for every
		// nested ViewGroup, not just once for the top level.
		Log.d("", "Fragment04MainMenu.setupView children="+viewgroup.getChildCount());
		super.setupView(viewgroup);
		// Attach this click listener to every button in the (nested) layout
		for (int i=0;i<viewgroup.getChildCount();i++)
		{  View view=viewgroup.getChildAt(i);
			if (view instanceof Button)
			{ Log.d("", "Fragment04MainMenu.setupView view "+i+": Button " + ((Button)view).getText());
				view.setOnClickListener(this);
			}
			// Descends depth-first so a button nested in several layouts still gets the listener.
			// A Button is not a ViewGroup, so buttons take the else branch for logging.
			if (view instanceof ViewGroup)
			{ Log.d("", "Fragment04MainMenu.setupView view "+i+": ViewGroup");
				setupView((ViewGroup) view);
			}
			else Log.d("", "Fragment04MainMenu.setupView view "+i+": unknown");
		}
	}


	@Override
	public void onClick(View v)
	{
		// A view that matches none of the fields falls through every branch and nothing happens.
		if (v == bCalibrateAHRS) {
			Log.d("Fragment04MainMenu", "bCalibrateAHRS pressed");
			// Sets the Options flag before switching to page 3, so that page can see it when it
			// becomes current.
			Options.cur_show_levelahrs=true;
			ActivityRoot ra=(ActivityRoot)getActivity();
			// getActivity returns null once the fragment is detached, hence the check. The cast
			// assumes the host is ActivityRoot.
			if (ra!=null) ra.mViewPager.setCurrentItem(3);
	    }
		else if (v == bCalibrateSensors) {
			Log.d("Fragment04MainMenu", "bCalibrateSensors pressed");
			// The dialog is offered only when both the gyroscope and the accelerometer come from
			// the internal source. Otherwise only a toast appears.
			if (SensorMaster.mGyroSource==SensorMaster.SENSOR_SOURCE_INTERNAL && SensorMaster.mAccelSource==SensorMaster.SENSOR_SOURCE_INTERNAL) {
				new AlertDialog.Builder(getActivity())
						.setTitle("Sensor calibration")
						.setMessage("Please hold your device in a stable vertical position (e.g against a wall) and press 'Start' to start calibration! While calibrating please don't move your device!")
						.setPositiveButton("Start", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Calibration starts only from the Start button; Cancel closes the
								// dialog with no side effect.
								SensorMaster.calibrateSensorsStart();
								// The activity is fetched again inside the callback because the
								// fragment may have been detached while the dialog was open.
								ActivityRoot ra=(ActivityRoot)getActivity();
								if (ra!=null) ra.mViewPager.setCurrentItem(3);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create().show();
			} else {
				MyApp.getReference(getActivity()).toast("Internal gyroscopes or accelerometers not connected");
			}
		}

		else if (v == bCalibrateCompass) {
			Log.d("Fragment04MainMenu", "bCalibrateCompass pressed");
		   // Unlike the sensor case, only the magnetometer source is checked here.
		   if (SensorMaster.mMagnetSource==SensorMaster.SENSOR_SOURCE_INTERNAL)
		   { new AlertDialog.Builder(getActivity())
			   .setTitle("Compass calibration")
			   .setMessage("For good calibration results, slowly spin your device around each axis and do some lazy-eight movements!")
			   .setPositiveButton("Start",new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   SensorMaster.calibrateCompassStart();
					   ActivityRoot ra=(ActivityRoot)getActivity();
					   if (ra!=null) ra.mViewPager.setCurrentItem(3);
				   }
			   })
			   .setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
				   public void onClick(DialogInterface dialog, int which) {
				   }
			   })
			   .create().show();
		   }
		   else MyApp.getReference(getActivity()).toast("Internal magnetometers not connected");
	   }
	   else if (v==bSupport)
	   { Log.d("Fragment04MainMenu", "bSupport pressed");
		   // ActivityHTML receives the file name, alignment, button caption and title through
		   // extras.
		   Intent intent=new Intent(getActivity(), ActivityHTML.class);
		   intent.putExtra(ActivityHTML.HTMLFILE,"support.html");
		   intent.putExtra(ActivityHTML.VERTICALALIGN,"top");
		   intent.putExtra(ActivityHTML.BUTTONOKCAPTION,"OK");
		   intent.putExtra(ActivityHTML.ACTIVITYTITLE,"Support");
		   startActivity(intent);
	   }
	   else if (v==bManual)
	   { Log.d("Fragment04MainMenu", "bManual pressed");
		   // ACTION_VIEW with the PDF MIME type asks the system for a PDF-capable viewer.
		   // startActivity throws when no app handles the intent, which the catch turns into a
		   // dialog.
		   Uri path = Uri.parse("http://www.avionics-manual.example/software/guide/user_manual.pdf");
		   Intent intent = new Intent(Intent.ACTION_VIEW);
		   intent.setDataAndType(path, "application/pdf");
		   try {
			   startActivity(intent);
		   }
		   catch (Exception e) {
			   new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert)
				   .setTitle("Open pdf failed")
				   .setMessage("You need a pdf viewer to view the user's guide. Would you like to find one in Google Play?")
				   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						   // The market scheme opens a store search for PDF apps. If nothing
						   // handles that scheme either, the user gets a toast instead of a crash.
						   Intent searchPDF = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pdf"));
						   try {
							   startActivity(searchPDF);
						   }
						   catch (Exception e) {
							   MyApp.getReference(getActivity()).toast("Could not open Google Play");
						   }
					   }
				   })
				   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
					   }
				   })
				   .setIcon(android.R.drawable.ic_dialog_alert)
				   .show();
		   }
	   }
	   else if (v==bTutorial)
	   { Log.d("Fragment04MainMenu", "bTutorial pressed");
		   // The tutorial state is reset to its start before the pager jumps to page 3.
		   MyTutorial.update_state(MyTutorial.TUTORIAL_STATE_START,getActivity()); //menu
		   ActivityRoot ra=(ActivityRoot)getActivity();
		   if (ra!=null) ra.mViewPager.setCurrentItem(3);
	   }
	   else if (v==bRegister)
	   { Log.d("Fragment04MainMenu", "bRegister pressed");
	    Intent intent = new Intent(getActivity(), ActivityMRegister.class);
	    startActivity(intent);
	   }
	   else if (v==bRate)
	   { Log.d("Fragment04MainMenu", "bRate pressed");
		   // The package name comes from the running activity, so the rating link always points at
		   // the installed package.
		   final FragmentActivity activity = getActivity();
		   if (activity != null) {
			   final String appPackageName = activity.getPackageName();
			   final String myAppUrl = "market://details?id=" + appPackageName ;
			   try {
				   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myAppUrl)));
			   }
			   catch (Exception e) {
				   e.printStackTrace();
			   }
		   }
	   }
	   else if (v==bBuy)
	   { Log.d("Fragment04MainMenu", "bBuy pressed");
		   MyApp ra=(MyApp)MyApp.getReference(getActivity());
		   // Returns early when a license is present, even though the button is normally hidden in
		   // that case.
		   if (ra.mLicense!=0) return;
		   try {
			   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alravio.aefis")));
		   }
		   catch (Exception e) {
			   e.printStackTrace();
		   }
	   }
	   else if (v==bService)
	   { Log.d("Fragment04MainMenu", "bService pressed");
		Activity activity=getActivity();
		if (activity!=null)
		{ Intent intent = new Intent(activity, ActivityMService.class);
		  // startActivityForResult is called on the activity, so the result goes to the activity's
		  // onActivityResult with RC_ACTIVITY_SERVICE, not to this fragment.
		  activity.startActivityForResult(intent, ActivityRoot.RC_ACTIVITY_SERVICE);
		}
	   }
	   else if (v==bAcks) {
		Log.d("Fragment04MainMenu", "bAcks");
		// Unlike Support, no title extra is passed, and the content is vertically centred.
		Intent intent = new Intent(getActivity(), ActivityHTML.class);
		intent.putExtra(ActivityHTML.HTMLFILE, "acks.html");
		intent.putExtra(ActivityHTML.VERTICALALIGN, "middle");
		intent.putExtra(ActivityHTML.BUTTONOKCAPTION, "OK");
		startActivity(intent);
	}
	   else if (v==bAbout)
	   { Log.d("Fragment04MainMenu", "bAbout");
			Intent intent = new Intent(getActivity(), ActivityHTML.class);
		   intent.putExtra(ActivityHTML.HTMLFILE, "about.html");
		   intent.putExtra(ActivityHTML.VERTICALALIGN, "middle");
		   intent.putExtra(ActivityHTML.BUTTONOKCAPTION, "OK");
	     startActivity(intent);
	   }
	}
}
