/*
 * Builds a scrollable registration form entirely in code, fills it from the default shared
 * preferences, and on the Register button offers the entered details as an email through a
 * chooser. The form has six editable pilot fields and read-only app and OS details. onCreate must
 * run createView before loaddata, because loaddata writes into the EditText fields and tvInfo that
 * createView creates. A click saves the field texts and the isRegistered flag under the register_*
 * keys, then reloads them so the info message matches the flag.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.Locale;




public class ActivityMRegister  extends Activity implements View.OnClickListener {

	private ScrollView mSV;
	private Button bRegister;
	/**
	 * Created in createView but left empty there; loaddata rewrites its message each time it runs,
	 * choosing between two texts by isRegistered.
	 */
	private TextView tvInfo;
	/**
	 * The six fields are read by both savedata and sendemail, so what is mailed and what is stored
	 * is always the same text.
	 */
	private EditText etFirstName, etLastName, etCountry, etCity, etPlaneType, etAirclub;

	/**
	 * Mirrors the register_ok preference: 0 means not registered and any other value means
	 * registered. onClick only ever sets it to 1, and only after the email chooser has started.
	 */
	private int isRegistered;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views come first so that loaddata has fields to fill. setContentView comes last and
		// attaches the finished tree.
		createView();
		MyUtils.applyFullscreen(this, Options.pref_display_fullscreen);
		loaddata();
		setContentView(mSV);
	}




	/**
	 * Builds the whole tree: a ScrollView around one RelativeLayout. In that layout each row puts
	 * a label on the left and the field or value to its right, and each field hangs below the
	 * previous row's field.
	 */
	private void createView(){


		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height =  size.y;
		// Text size follows the shorter screen side, so it is the same in portrait and landscape.
		// For a 1080×2340 display, properwidth = 1026. The integer division 1026/16 gives 64, and
		// 64.5f truncates back to 64 px.
		int properwidth = (int)(Math.min(width, height) * 0.95);
		int fontSize = (int) (properwidth / 16 + 0.5f);

		mSV = new ScrollView(this);
		mSV.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout mRL = new RelativeLayout(this);
		mRL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mRL.setPadding(10,10,10,10);
		// A ScrollView takes a single direct child, so every row goes into this RelativeLayout.
		mSV.addView(mRL);


		TextView tvTitle = new TextView(this);
		{
			// The id must be set before tvInfo's BELOW rule reads it through getId().
			tvTitle.setId(MyUtils.generateViewId());
			tvTitle.setText("A-EFIS Registation");

			// COMPLEX_UNIT_PX sets raw pixels, so the size is the computed fontSize and is not
			// scaled by the user's font-size setting.
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setPadding(0, 10, 0, 10);
			tvTitle.setMaxLines(1);
			tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);

			RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			tvTitle.setLayoutParams(lp);


			mRL.addView(tvTitle);
		}



		{
			RelativeLayout.LayoutParams lpInfo =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lpInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// tvInfo sits under the title, and the first field is anchored BELOW tvInfo, which
			// starts the chain of rows.
			lpInfo.addRule(RelativeLayout.BELOW, tvTitle.getId());
			tvInfo = new TextView(this);
			tvInfo.setId(MyUtils.generateViewId());
			tvInfo.setLayoutParams(lpInfo);
			tvInfo.setText("");
			tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			mRL.addView(tvInfo, lpInfo);
		}



		// Layout params for labels and fields
		RelativeLayout.LayoutParams lpFirstName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Each view needs its own params object, because the rules added further down differ for
		// every label and every field.
		RelativeLayout.LayoutParams lpFirstNameFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpLastName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpLastNameFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpCountry = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpCountryFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpCity = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpCityFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpPlaneType = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpPlaneTypeFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpAirclub = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpAirclubFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpAppName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpAppNameFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpAppVersion = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpAppVersionFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpOS = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpOSFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpOSVersion = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpOSVersionFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


		// Labels, EditText fields and app info views
		TextView tvFirstName = new TextView(this);
		TextView tvLastName = new TextView(this);
		TextView tvCountry = new TextView(this);
		TextView tvCity = new TextView(this);
		TextView tvPlaneType= new TextView(this);
		TextView tvAirclub= new TextView(this);
		TextView tvAppName= new TextView(this);
		TextView tvAppVersion= new TextView(this);
		TextView tvOS= new TextView(this);
		TextView tvOSVersion= new TextView(this);
		etFirstName = new EditText(this);
		etLastName = new EditText(this);
		etCountry = new EditText(this);
		etCity = new EditText(this);
		etPlaneType=new EditText(this);
		etAirclub=new EditText(this);
		TextView tvAppNameFull= new TextView(this);
		TextView tvAppVersionFull= new TextView(this);
		TextView tvOSFull= new TextView(this);
		TextView tvOSVersionFull= new TextView(this);



		// Every id is assigned before any addRule call below. addRule stores the value getId()
		// returns at that moment, so a rule built before setId would hold View.NO_ID and not point
		// to any view.
		tvFirstName.setId(MyUtils.generateViewId());
		tvLastName.setId(MyUtils.generateViewId());
		tvCountry.setId(MyUtils.generateViewId());
		tvCity.setId(MyUtils.generateViewId());
		tvPlaneType.setId(MyUtils.generateViewId());
		tvAirclub.setId(MyUtils.generateViewId());
		tvAppName.setId(MyUtils.generateViewId());
		tvAppVersion.setId(MyUtils.generateViewId());
		tvOS.setId(MyUtils.generateViewId());
		tvOSVersion.setId(MyUtils.generateViewId());
		etFirstName.setId(MyUtils.generateViewId());
		etLastName.setId(MyUtils.generateViewId());
		etCountry.setId(MyUtils.generateViewId());
		etCity.setId(MyUtils.generateViewId());
		etPlaneType.setId(MyUtils.generateViewId());
		etAirclub.setId(MyUtils.generateViewId());
		tvAppNameFull.setId(MyUtils.generateViewId());
		tvAppVersionFull.setId(MyUtils.generateViewId());
		tvOSFull.setId(MyUtils.generateViewId());
		tvOSVersionFull.setId(MyUtils.generateViewId());

		tvFirstName.setLayoutParams(lpFirstName);
		tvLastName.setLayoutParams(lpLastName);
		tvCountry.setLayoutParams(lpCountry);
		tvCity.setLayoutParams(lpCity);
		tvPlaneType.setLayoutParams(lpPlaneType);
		tvAirclub.setLayoutParams(lpAirclub);
		tvAppName.setLayoutParams(lpAppName);
		tvAppVersion.setLayoutParams(lpAppVersion);
		tvOS.setLayoutParams(lpOS);
		tvOSVersion.setLayoutParams(lpOSVersion);
		etFirstName.setLayoutParams(lpFirstNameFull);
		etLastName.setLayoutParams(lpLastNameFull);
		etCountry.setLayoutParams(lpCountryFull);
		etCity.setLayoutParams(lpCityFull);
		etPlaneType.setLayoutParams(lpPlaneTypeFull);
		etAirclub.setLayoutParams(lpAirclubFull);
		// Asks the keyboard not to turn its enter key into an action key such as Next or Done for
		// these fields.
		etFirstName.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		etLastName.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		etCountry.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		etCity.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		etPlaneType.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		etAirclub.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		tvAppNameFull.setLayoutParams(lpAppNameFull);
		tvAppVersionFull.setLayoutParams(lpAppVersionFull);
		tvOSFull.setLayoutParams(lpOSFull);
		tvOSVersionFull.setLayoutParams(lpOSVersionFull);

		tvFirstName.setText("First Name");
		tvLastName.setText("Last Name");
		tvCountry.setText("Country");
		tvCity.setText("City");
		tvPlaneType.setText("Plane Type");
		tvAirclub.setText("Airclub");
		tvAppName.setText("MyApp Name: ");
		tvAppVersion.setText("MyApp Ver.: ");
		tvOS.setText("OS: ");
		tvOSVersion.setText("OS Ver.: ");

		// The same app name, version and license string are repeated in the email body built by
		// sendemail.
		MyApp myApp=(MyApp)this.getApplication();
		tvAppNameFull.setText(myApp.appname);
		tvAppVersionFull.setText(myApp.appversion+" - "+myApp.appLicenseStr());
		tvOSFull.setText("Android");
		tvOSVersionFull.setText(android.os.Build.VERSION.RELEASE);

		// The label's bottom is aligned with its field's bottom, while the field sits RIGHT_OF the
		// label and stretches to the right edge. This two-way link works because RelativeLayout
		// resolves horizontal and vertical rules separately. The field's width therefore depends
		// on how wide the label text is.
		lpFirstName.addRule(RelativeLayout.ALIGN_BOTTOM, etFirstName.getId());
		lpFirstName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpFirstNameFull.addRule(RelativeLayout.BELOW, tvInfo.getId());
		lpFirstNameFull.addRule(RelativeLayout.RIGHT_OF, tvFirstName.getId());
		lpFirstNameFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		lpLastName.addRule(RelativeLayout.ALIGN_BOTTOM, etLastName.getId());
		lpLastName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Each field hangs below the previous field rather than the previous label, so the field
		// column sets the vertical spacing of the rows.
		lpLastNameFull.addRule(RelativeLayout.BELOW, etFirstName.getId());
		lpLastNameFull.addRule(RelativeLayout.RIGHT_OF, tvLastName.getId());
		lpLastNameFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		lpCountry.addRule(RelativeLayout.ALIGN_BOTTOM, etCountry.getId());
		lpCountry.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpCountryFull.addRule(RelativeLayout.BELOW, etLastName.getId());
		lpCountryFull.addRule(RelativeLayout.RIGHT_OF, tvCountry.getId());
		lpCountryFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		lpCity.addRule(RelativeLayout.ALIGN_BOTTOM, etCity.getId());
		lpCity.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpCityFull.addRule(RelativeLayout.BELOW, etCountry.getId());
		lpCityFull.addRule(RelativeLayout.RIGHT_OF, tvCity.getId());
		lpCityFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		lpPlaneType.addRule(RelativeLayout.ALIGN_BOTTOM, etPlaneType.getId());
		lpPlaneType.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpPlaneTypeFull.addRule(RelativeLayout.BELOW, etCity.getId());
		lpPlaneTypeFull.addRule(RelativeLayout.RIGHT_OF, tvPlaneType.getId());
		lpPlaneTypeFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		lpAirclub.addRule(RelativeLayout.ALIGN_BOTTOM, etAirclub.getId());
		lpAirclub.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpAirclubFull.addRule(RelativeLayout.BELOW, etPlaneType.getId());
		lpAirclubFull.addRule(RelativeLayout.RIGHT_OF, tvAirclub.getId());
		lpAirclubFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// The read-only block repeats the label/value pattern with TextViews and continues the
		// chain below etAirclub.
		lpAppName.addRule(RelativeLayout.ALIGN_BOTTOM, tvAppNameFull.getId());
		lpAppName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpAppNameFull.addRule(RelativeLayout.BELOW, etAirclub.getId());
		lpAppNameFull.addRule(RelativeLayout.RIGHT_OF, tvAppName.getId());
		lpAppNameFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		lpAppVersion.addRule(RelativeLayout.ALIGN_BOTTOM, tvAppVersionFull.getId());
		lpAppVersion.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpAppVersionFull.addRule(RelativeLayout.BELOW, tvAppNameFull.getId());
		lpAppVersionFull.addRule(RelativeLayout.RIGHT_OF, tvAppVersion.getId());
		lpAppVersionFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		lpOS.addRule(RelativeLayout.ALIGN_BOTTOM, tvOSFull.getId());
		lpOS.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpOSFull.addRule(RelativeLayout.BELOW, tvAppVersionFull.getId());
		lpOSFull.addRule(RelativeLayout.RIGHT_OF, tvOS.getId());
		lpOSFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		lpOSVersion.addRule(RelativeLayout.ALIGN_BOTTOM, tvOSVersionFull.getId());
		lpOSVersion.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpOSVersionFull.addRule(RelativeLayout.BELOW, tvOSFull.getId());
		lpOSVersionFull.addRule(RelativeLayout.RIGHT_OF, tvOSVersion.getId());
		lpOSVersionFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// Each view is added together with the params that hold its own rules. Pairing a view with
		// another row's params would move it into that row's place.
		mRL.addView(tvFirstName, lpFirstName);
		mRL.addView(etFirstName, lpFirstNameFull);
		mRL.addView(tvLastName, lpLastName);
		mRL.addView(etLastName, lpLastNameFull);
		mRL.addView(tvCountry, lpCountry);
		mRL.addView(etCountry, lpCountryFull);
		mRL.addView(tvCity, lpCity);
		mRL.addView(etCity, lpCityFull);
		mRL.addView(tvPlaneType, lpPlaneType);
		mRL.addView(etPlaneType, lpPlaneTypeFull);
		mRL.addView(tvAirclub, lpAirclub);
		mRL.addView(etAirclub, lpAirclubFull);
		mRL.addView(tvAppName, lpAppName);
		mRL.addView(tvAppNameFull, lpAppNameFull);
		mRL.addView(tvAppVersion, lpAppVersion);
		mRL.addView(tvAppVersionFull, lpAppVersionFull);
		mRL.addView(tvOS, lpOS);
		mRL.addView(tvOSFull, lpOSFull);
		mRL.addView(tvOSVersion, lpOSVersion);
		mRL.addView(tvOSVersionFull, lpOSVersionFull);

		// The top padding separates the read-only block from the form. Because the label tvAppName
		// is aligned to this view's bottom, the label moves down with it.
		tvAppNameFull.setPadding(0, 20, 0, 0);
		
		// Register button
		{

			bRegister = new Button(this);
			bRegister.setText("Register");

			RelativeLayout.LayoutParams lpRegister = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The button hangs below tvOSVersionFull, the last row of the chain. Adding a row after
			// it means moving this rule.
			lpRegister.addRule(RelativeLayout.BELOW, tvOSVersionFull.getId());
			lpRegister.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bRegister.setLayoutParams(lpRegister);
			// The activity is the listener, and onClick identifies this button by comparing the
			// clicked view against bRegister.
			bRegister.setOnClickListener(this);
			mRL.addView(bRegister, lpRegister);
		}




	}







	/**
	 * Reads the flag and the six texts from the default shared preferences, falling back to 0 and
	 * empty strings when a key is absent. It then picks the info message from the flag. It runs
	 * from onCreate and again after every save, so the registered message appears right after a
	 * send that started the chooser.
	 */
	private void loaddata() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		isRegistered = mPrefs.getInt("register_ok", 0);
		etFirstName.setText(mPrefs.getString("register_firstname", ""));
		etLastName.setText(mPrefs.getString("register_lastname", ""));
		etCountry.setText(mPrefs.getString("register_country", ""));
		etCity.setText(mPrefs.getString("register_city", ""));
		etPlaneType.setText(mPrefs.getString("register_planetype", ""));
		etAirclub.setText(mPrefs.getString("register_airclub", ""));

		if (isRegistered != 0) {
			tvInfo.setText("You have already registered. You may update your details anytime by registering again!");
		} else {
			tvInfo.setText("Please complete the form below in order to register your app! Registration not only entitles you to priority support but also enables us to get to know a little more about you! We will never share any of the information that you kindly provide us with with anyone else!");
		}
	}




	/**
	 * Writes the flag and the current field texts under the same keys that loaddata reads. apply()
	 * updates the in-memory preferences at once and writes to disk in the background, so the
	 * loaddata call that follows sees the new values.
	 */
	private void savedata() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor mEdit = mPrefs.edit();
		mEdit.putInt("register_ok", isRegistered);
		mEdit.putString("register_firstname", etFirstName.getText().toString());
		mEdit.putString("register_lastname", etLastName.getText().toString());
		mEdit.putString("register_country", etCountry.getText().toString());
		mEdit.putString("register_city", etCity.getText().toString());
		mEdit.putString("register_planetype", etPlaneType.getText().toString());
		mEdit.putString("register_airclub", etAirclub.getText().toString());

		mEdit.apply();
	}




	/**
	 * Builds an ACTION_SEND intent with type message/rfc822, so the chooser offers apps that
	 * handle mail. The intent carries a fixed recipient, a subject and a plain-text body. Returns
	 * true once the chooser has started, which says nothing about whether a mail was sent. Returns
	 * false, with a toast, when ActivityNotFoundException is thrown.
	 */
	private boolean sendemail(){

		final MyApp myApp=(MyApp)this.getApplication();


		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"registrations@flightapp.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "A-EFIS Registration");
		// The body is a fixed-width block of "label : value" lines built with Locale.US. Every
		// argument is a %s string, taken from the fields and from the same MyApp values shown on
		// screen.
		emailIntent.putExtra(
				Intent.EXTRA_TEXT,
				String.format(
						Locale.US,
						"Registration information:\nFirst name    : %s\nLast name     : %s\nCountry       : %s\nCity          : %s\nPlane type(s) : %s\nAir club(s)   : %s\nMyApp name      : %s\nMyApp version   : %s\nOS            : Android\nOS version    : %s\n",
						etFirstName.getText().toString(),
						etLastName.getText().toString(),
						etCountry.getText().toString(),
						etCity.getText().toString(),
						etPlaneType.getText().toString(),
						etAirclub.getText().toString(),
					    myApp.appname,
				        myApp.appversion+" - "+myApp.appLicenseStr(),
				        android.os.Build.VERSION.RELEASE
				)

		);

		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			return true;
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(ActivityMRegister.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			return false;
		}
	}






	/**
	 * Only the Register button is handled. The flag becomes 1 only when the chooser starts, and
	 * nothing in this class resets it, so a later failed send leaves it at 1. The fields are saved
	 * whether or not sending worked, then reloaded so tvInfo reflects the flag.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(bRegister)){
			if (sendemail()){
				isRegistered = 1;
			}
			savedata();
			loaddata();
		}

	}




}
