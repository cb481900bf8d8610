/*
 * Shows one service-command text field with an Enter button and returns the entered text to the
 * calling activity as a result. The tree is built in code as a ScrollView around one
 * RelativeLayout, in which title, intro, label, field and button each hang below the previous
 * view. Pressing Enter lowercases the text, puts it in the "command" extra, sets RESULT_OK and
 * finishes. The caller receives the text through its activity-result callback.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.content.Intent;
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

import java.util.Locale;




public class ActivityMService  extends Activity implements View.OnClickListener {

	private ScrollView mSV;
	private Button bOK;
	/**
	 * Read only by onClick. It is created in createView, which runs before the content is shown.
	 */
	private EditText etCommand;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tree must exist before setContentView attaches mSV.
		createView();
		MyUtils.applyFullscreen(this, Options.pref_display_fullscreen);
		setContentView(mSV);
	}




	private void createView(){


		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height =  size.y;
		int properwidth = (int)(Math.min(width, height) * 0.95);
		// Same sizing rule as the text elsewhere: for a 720×1280 display, properwidth = 684,
		// 684/16 = 42, and 42.5f truncates to 42 px.
		int fontSize = (int) (properwidth / 16 + 0.5f);

		mSV = new ScrollView(this);
		mSV.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout mRL = new RelativeLayout(this);
		mRL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mRL.setPadding(10,10,10,10);
		mSV.addView(mRL);


		TextView tvTitle = new TextView(this);
		{
			tvTitle.setId(MyUtils.generateViewId());
			tvTitle.setText("A-EFIS Service");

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



		// Intro
        TextView tvInfo;
		{
			RelativeLayout.LayoutParams lpInfo =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lpInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The intro sits below the title, whose id was already set, so this BELOW rule
			// resolves.
			lpInfo.addRule(RelativeLayout.BELOW, tvTitle.getId());
			tvInfo = new TextView(this);
			tvInfo.setId(MyUtils.generateViewId());
			tvInfo.setLayoutParams(lpInfo);
			tvInfo.setText("The text field below can be used to enter service commands. Service commands can be used - upon specific instructions from support - to enable debuging features or to fine-tune advanced system parameters.");
			tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvInfo.setPadding(0, 10, 0, 10);
			mRL.addView(tvInfo, lpInfo);
		}


		// Service command
		{
			RelativeLayout.LayoutParams lpLabel =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lpLabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The label hangs below the intro. Its 20 px top padding spaces it away from the intro
			// text.
			lpLabel.addRule(RelativeLayout.BELOW, tvInfo.getId());
			TextView tvLabel = new TextView(this);
			tvLabel.setId(MyUtils.generateViewId());
			tvLabel.setLayoutParams(lpLabel);
			tvLabel.setText("Service command:");
			tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvLabel.setPadding(0, 20, 0, 10);
			mRL.addView(tvLabel, lpLabel);

			RelativeLayout.LayoutParams lpFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Aligning to both parent edges stretches the field across the full width even though
			// its width is WRAP_CONTENT.
			lpFull.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpFull.addRule(RelativeLayout.BELOW, tvLabel.getId());
			lpFull.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			etCommand = new EditText(this);
			etCommand.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			etCommand.setId(MyUtils.generateViewId());
			etCommand.setLayoutParams(lpFull);
			// Asks the keyboard not to replace its enter key with an action key, so Enter is the
			// only way to submit.
			etCommand.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
			mRL.addView(etCommand, lpFull);
		}


		// Enter button
		{

			RelativeLayout.LayoutParams lpOK = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The button is placed below the command field and centred, closing the chain of
			// views.
			lpOK.addRule(RelativeLayout.BELOW, etCommand.getId());
			lpOK.addRule(RelativeLayout.CENTER_HORIZONTAL);

			bOK = new Button(this);
			bOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			bOK.setText("Enter");
			bOK.setLayoutParams(lpOK);
			bOK.setOnClickListener(this);
			mRL.addView(bOK, lpOK);
		}






	}




	@Override
	public void onClick(View v) {
		if (v.equals(bOK)){
			// The text is lowercased by the root locale's rules, whatever the device's locale, so
			// the keywords match. Empty input is still returned, as an empty string.
			String cmd=etCommand.getText().toString().toLowerCase(Locale.ROOT);
			// A fresh Intent carries only the "command" extra. setResult must come before finish()
			// for the caller to receive RESULT_OK and this data.
			Intent intent=new Intent();
			intent.putExtra("command", cmd);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}




}
