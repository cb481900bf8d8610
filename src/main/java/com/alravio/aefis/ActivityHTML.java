/*
 * Shows an HTML asset in a full-screen WebView, with the layout built in code. The caller passes
 * the asset name, vertical alignment, an optional OK-button caption and an optional title as
 * extras. The layout stacks the title, a WebView that takes the remaining height, and the button.
 * The asset is read as UTF-8 text, its placeholders are replaced with app values, and it is
 * loaded. Reading, replacing and loading each catch their own exceptions and show a toast, so the
 * page still appears after a failure.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ActivityHTML extends Activity implements View.OnClickListener
{
    /**
     * Callers must put their extras under these keys.
     */
    public static final String HTMLFILE = "com.aefis.HTMLFILE";
    public static final String VERTICALALIGN = "com.aefis.VERTICALALIGN";
    public static final String BUTTONOKCAPTION = "com.aefis.BUTTONOKCAPTION";
    public static final String ACTIVITYTITLE = "com.aefis.ACTIVITYTITLE";

    /**
     * The empty defaults hold only when no extras arrive; with a bundle, getString returns null
     * for a missing key, which skips the title or the button below.
     */
    private String mhtmlfile = "";
    private String mverticalalign = "";
    private String mbuttonokcaption = "";
    private String mActivityTitle = "";

    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Inputs (intent extras):
        // - HTML asset file
        // - vertical alignment
        // - OK button caption (the button is shown only if set)
        // - activity title

        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if (i != null)
        {
            Bundle bundle = i.getExtras();
            if (bundle != null)
            {
                mhtmlfile = bundle.getString(HTMLFILE);
                mverticalalign = bundle.getString(VERTICALALIGN);
                // Without an alignment, "top" is used for the [VERTICALALIGN] placeholder.
                if (mverticalalign == null) mverticalalign = "top";
                mbuttonokcaption = bundle.getString(BUTTONOKCAPTION);
                mActivityTitle = bundle.getString(ACTIVITYTITLE);
            }
        }

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int shorterSide = Math.min(size.x, size.y);
        // For a 1080 px shorter side, 95% gives 1026, and integer division by 16 gives 64; adding
        // 0.5 to that whole number leaves 64 after the cast.
        int textsize = (int)((int)(shorterSide*0.95)/16 + 0.5);

        LinearLayout ll = new LinearLayout(this);
        ll.setKeepScreenOn(true);
        ll.setPadding(20, 20, 20 ,20);
        ll.setBackgroundColor(Color.WHITE);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);

        if (mActivityTitle != null)
        {
            TextView tvTitle = new TextView(this);
            tvTitle.setText(mActivityTitle);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setPadding(0, 10, 0, 10);
            tvTitle.setMaxLines(1);
            tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
            tvTitle.setLayoutParams(params);
            ll.addView(tvTitle);
        }

        WebView wv = new WebView(this);
        // A height of 0 with weight 1 makes the WebView fill whatever space the title and button
        // leave.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1.0f;
        wv.setLayoutParams(params);
        ll.addView(wv);

        if (mbuttonokcaption != null)
        {
            // Create the OK button
            mButton = new Button(this);
            mButton.setText(mbuttonokcaption);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mButton.setLayoutParams(lp);

            // lp is the same object already given to the button, so setting its gravity afterwards
            // still centres the button.
            lp.gravity = Gravity.CENTER;
            ll.addView(mButton);

            mButton.setOnClickListener(this);
        }

        MyApp app = (MyApp)getApplication();

        // This text is shown when the asset cannot be read.
        String fileContent = "A-EFIS by Alex Example";
        // The reader, and the asset under it, are closed however the reading ends.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open(mhtmlfile), StandardCharsets.UTF_8)))
        {
            StringBuilder buf = new StringBuilder();
            String str;
            // readLine drops line breaks, so each is put back.
            while ((str = in.readLine()) != null)
            {
                buf.append(str).append('\n');
            }
            fileContent = buf.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            app.toast("Cannot load " + mhtmlfile);
        }

        try
        {
            // Each replace changes every occurrence of its placeholder.
            fileContent = fileContent.replace("[COLORBACK]", "white");
            fileContent = fileContent.replace("[COLORTEXT]", "black");
            fileContent = fileContent.replace("[APPNAME]", app.appname);
            fileContent = fileContent.replace("[APPVERSION]", app.appversion + " - " + app.appLicenseStr());
            fileContent = fileContent.replace("[VERTICALALIGN]", mverticalalign);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            app.toast("Cannot replace version string");
        }

        try
        {
            wv.loadDataWithBaseURL("", fileContent, "text/html", "UTF-8", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            app.toast("Cannot load view data");
        }

        // The view is set only after the content is loaded, and fullscreen is applied after
        // setContentView.
        this.setContentView(ll);
        MyUtils.applyFullscreen(this, Options.pref_display_fullscreen);
    }

    @Override
    public void onClick(View v)
    {
        // Only the OK button closes the page; with no caption mButton stays null and this never
        // matches.
        if (v.equals(mButton))
        {
            finish();
        }
    }
}
