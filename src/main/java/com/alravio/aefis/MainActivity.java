/*
 * Shows a full-screen HTML page from the app's assets in a WebView with one button below it, then
 * hands over to ActivityRoot. On a first run, when the saved "noticeStatus" is 0, it shows
 * eula.html and waits for the button; pressing it stores status 1 and starts ActivityRoot. Once
 * the status is 1 it shows about.html and counts down on a main-thread handler, rewriting the
 * button label each second and starting ActivityRoot at zero unless the button is pressed first.
 * The counter, handler and runnable are shared by StartCountdown, the runnable, StartMainActivity
 * and onDestroy, and both ways out remove any pending tick.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Countdown length in seconds when the store is STORE_GEOINT; WAIT_SECONDS_PLAYSTORE is used
     * for any other store.
     */
    private static final int WAIT_SECONDS_GEOINT = 3;
    private static final int WAIT_SECONDS_PLAYSTORE = 8;
    MyApp mApp;
    private Button mButtonOK;
    private int mNoticeStatus = 0;
    /**
     * Seconds still to wait, kept in a one-element array that both StartCountdown and
     * mDelayRunnable read and write.
     */
    final int[] mDelaySecRemaining = {WAIT_SECONDS_PLAYSTORE};
    final Handler mDelayHandler = new Handler(Looper.getMainLooper());
    final Runnable mDelayRunnable = new Runnable() {
        //---------------------------------------------------------------------------------------------//
        @Override
        public void run() {
            // Each tick runs on the main looper one second after the last one. Starting from 8,
            // the label goes 7, 6, … 0, and the tick that shows 0 starts ActivityRoot, about 8
            // seconds after StartCountdown.
            mDelaySecRemaining[0]--;
            mButtonOK.setText(String.format(Locale.US, "Continue (%d)", mDelaySecRemaining[0]));
            if (mDelaySecRemaining[0] > 0) mDelayHandler.postDelayed(this, 1000);
            else StartMainActivity();
        }
    };

    //---------------------------------------------------------------------------------------------//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (MyApp) getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        mNoticeStatus = pref.getInt("noticeStatus", 0);
        // A GEOINT store skips the first-run notice and goes straight to the about page and
        // countdown, whatever value was saved.
        if (mApp.mStore == MyApp.STORE_GEOINT) mNoticeStatus = 1;
        // The view must be built before StartCountdown, because that method writes to mButtonOK,
        // which PrepareView creates; PrepareView also reads mNoticeStatus, so the status must be
        // settled by this point.
        setContentView(PrepareView());
        MyUtils.applyFullscreen(this, Options.pref_display_fullscreen);
        // With status 0 no countdown runs, so the agreement stays on screen until the button is
        // pressed.
        if (mNoticeStatus > 0) {
                Log.i("MainActivity", "onCreate. Starting countdown...");
                StartCountdown();

        }
    }

    //---------------------------------------------------------------------------------------------//
    private LinearLayout PrepareView() {
        WebView tview;
        LinearLayout.LayoutParams params;

        LinearLayout lay = new LinearLayout(this);
        lay.setPadding(20, 20, 20, 20);
        lay.setBackgroundColor(Color.WHITE);
        lay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lay.setOrientation(LinearLayout.VERTICAL);

        tview = new WebView(this);
        params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // A zero height with weight 1 lets the WebView take all the vertical space the button
        // leaves.
        params.weight = 1.0f;
        tview.setLayoutParams(params);
        lay.addView(tview);

        mButtonOK = new Button(this);
        mButtonOK.setText(mNoticeStatus == 0 ? "I Understand" : "Continue");
        LinearLayout.LayoutParams sparams = new
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sparams.gravity = Gravity.CENTER;
        mButtonOK.setLayoutParams(sparams);
        mButtonOK.setOnClickListener(this);
        lay.addView(mButtonOK);

        // Status 0 shows the licence agreement; any other value shows the about page.
        String filename = mNoticeStatus == 0 ? "eula.html" : "about.html";
        String aboutstr;
        // The reader, and the asset under it, are closed however the reading ends.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open(filename), StandardCharsets.UTF_8))) {
            StringBuilder buf = new StringBuilder();
            String str;
            while ((str = in.readLine()) != null) buf.append(str).append('\n');
            aboutstr = buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
            mApp.toast("Cannot load html");
            // If reading fails, the page becomes one plain line, so the placeholder replacements
            // below find nothing and the screen still shows text.
            aboutstr = "A-EFIS by Jordan Sample";
        }
        try {
            // Each replace swaps every occurrence of a bracketed placeholder, and a placeholder
            // absent from the asset is simply skipped. The version placeholder becomes the version
            // name, a dash, and the appLicenseStr code.
            aboutstr = aboutstr.replace("[COLORBACK]", "white");
            aboutstr = aboutstr.replace("[COLORTEXT]", "black");
            aboutstr = aboutstr.replace("[APPNAME]", mApp.appname);
            aboutstr = aboutstr.replace("[APPVERSION]", mApp.appversion + " - " + mApp.appLicenseStr());
            aboutstr = aboutstr.replace("[VERTICALALIGN]", mNoticeStatus == 0 ? "top" : "middle");
            aboutstr = aboutstr.replace("[OPERATINGSYSTEM]", "Android");
            aboutstr = aboutstr.replace("[APPSTORE]", "Google Play Store");
        } catch (Exception e) {
            e.printStackTrace();
            mApp.toast("Cannot replace version string");
        }
        try {
            // The string is loaded as UTF-8 HTML with an empty base URL and an empty history URL.
            tview.loadDataWithBaseURL("", aboutstr, "text/html", "UTF-8", "");
        } catch (Exception e) {
            e.printStackTrace();
            mApp.toast("Cannot load view data");
        }
        return lay;
    }

    //---------------------------------------------------------------------------------------------//
    @Override
    protected void onDestroy() {
        // A tick still pending would start ActivityRoot from a screen that is gone.
        mDelayHandler.removeCallbacks(mDelayRunnable);
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------//
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only logs the result code before the default handling.
        Log.i("MainActivity", "onActivityResult Result code: " + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //---------------------------------------------------------------------------------------------//
    public void StartCountdown() {
        Log.i("MainActivity", "StartCountdown");
        // The counter is reset on each call, so a restart waits the full time again: 3 seconds for
        // GEOINT, 8 otherwise.
        mDelaySecRemaining[0] = mApp.mStore == MyApp.STORE_GEOINT ? WAIT_SECONDS_GEOINT : WAIT_SECONDS_PLAYSTORE;
        mButtonOK.setText(String.format(Locale.US, "Continue (%d)", mDelaySecRemaining[0]));
        // The label already shows the full count, so the first tick is delayed by one second
        // rather than run at once.
        mDelayHandler.postDelayed(mDelayRunnable, 1000);
    }


    //---------------------------------------------------------------------------------------------//
    @Override
    public void onClick(View view) {
        Log.i("MainActivity", "onClick");
        // The activity listens only to mButtonOK, but this check keeps any other view from
        // triggering the hand-over.
        if (view.equals(mButtonOK)) {
            Log.i("MainActivity", "onClick ButtonOK");
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefEditor = pref.edit();
            // Storing 1 makes later launches show the about page with a countdown instead of the
            // agreement; apply writes in the background without blocking the click.
            prefEditor.putInt("noticeStatus", 1);
            prefEditor.apply();
            StartMainActivity();
        }
    }

    //---------------------------------------------------------------------------------------------//
    private
    void StartMainActivity() {
        Log.i("MainActivity", "StartMainActivity");
        // Cancels a pending tick, so a button press during the countdown does not start
        // ActivityRoot a second time.
        mDelayHandler.removeCallbacks(mDelayRunnable);
        Intent intent = new Intent(this, ActivityRoot.class);
        // These flags start ActivityRoot as the root of a fresh task and clear the old one, so
        // Back from it does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
