/*
 * Hosts a swipeable pager of fragments that opens on page 3, with a row of round indicator buttons
 * under it that jump to a page when tapped. Swiping highlights the current page's dot and restarts
 * a timer that fades the indicator out after a few seconds. While the activity is started, a
 * main-thread handler ticks every 500 ms to reapply the fullscreen preference when it changes and
 * to step the fragment on screen. On resume it locks the screen orientation from the state the
 * sensors recorded at startup, and results from other activities either close it after a declined
 * EULA or run text service commands.
 */
package com.alravio.aefis;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityRoot extends FragmentActivity implements View.OnClickListener {
    /**
     * Request codes matched in onActivityResult; only results that carry an Intent ever reach that
     * matching.
     */
    private static final int RC_ACTIVITY_EULA = 0x01;
    public static final int RC_ACTIVITY_SERVICE = 0x02;
    private static final int REQUEST_CODE_FINE_LOCATION = 123;

    /**
     * Fullscreen mode last applied to the window, -1 until onCreate stores the preference;
     * check_fullscreen compares against it so the mode is reapplied only when the preference
     * changes.
     */
    private int local_display_fullscreen = -1;

    private FragmentPagerAdapterCustom mFragmentPagerAdapterCustom;
    ViewPager mViewPager;

    /**
     * Tick counter raised by each run of RunHandlerStep and passed to the visible fragment's step;
     * onStart does not reset it, so it keeps counting across stop and start.
     */
    private int iter = 0;
    private Handler mHandlerStep;
    /**
     * Becomes 1 after the first orientation toast, so later onResume calls on this instance lock
     * the orientation without toasting again.
     */
    private int OrientationShown = 0;

    private LinearLayout mIndicator;
    /**
     * One button per pager page; each button's view id equals its page index, which onClick uses
     * as the target page.
     */
    private ImageButton[] mIndicatorButtons = null;
    /**
     * Shape0 is the light grey dot for other pages and shape1 the dark grey dot for the current
     * page; every button shares these two drawables.
     */
    private GradientDrawable mIndicatorShape0;
    private GradientDrawable mIndicatorShape1;

    /**
     * Timer driving the indicator fade, replaced on each circleIndicatorShow;
     * mIndicator_timeriters counts its remaining 100 ms ticks.
     */
    private Timer mIndicator_timer = null;
    private int mIndicator_timeriters = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("ActivityMain", "oncreate");
        super.onCreate(savedInstanceState);
        // Sets US English as the default locale for the process, which affects locale-dependent
        // formatting such as String.format calls without an explicit Locale.
        Locale.setDefault(new Locale("en", "US"));
        MyApp application = (MyApp) getApplication();
        application.initStart(this);
        application.initLoadData(this, 0);
        // The assignment records the applied mode, so check_fullscreen later reacts only to a
        // changed preference.
        MyUtils.applyFullscreen(this, local_display_fullscreen = Options.pref_display_fullscreen);
        setContentView(R.layout.activity_root);
        mFragmentPagerAdapterCustom = new FragmentPagerAdapterCustom(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mFragmentPagerAdapterCustom);
        // Opens on page 3 without animation; onPageScrolled treats resting exactly on page 3 as
        // the swipe tutorial step.
        mViewPager.setCurrentItem(3, false);
        mIndicator = (LinearLayout) findViewById(R.id.indicator);
        // The array length follows the adapter's page count, so the number of dots always matches
        // the number of pages.
        mIndicatorButtons = new ImageButton[mFragmentPagerAdapterCustom.getCount()];
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Dot size is the smaller of the short screen side divided by (pages + 2) and 20 dp; for
        // example, 5 pages on a 1080-pixel side at density 3 give 1080 / 7 ≈ 154 px against 60 px,
        // so 60 px.
        int size = (int) Math.min(Math.min(dm.widthPixels, dm.heightPixels) / (mFragmentPagerAdapterCustom.getCount() + 2.0d), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        mIndicatorShape0 = new GradientDrawable();
        mIndicatorShape1 = new GradientDrawable();
        mIndicatorShape0.setShape(GradientDrawable.OVAL);
        mIndicatorShape1.setShape(GradientDrawable.OVAL);
        mIndicatorShape0.setColor(0xFFAAAAAA);
        mIndicatorShape1.setColor(0xFF555555);
        // Stroke color 0 is fully transparent; the stroke is two thirds of the button size wide.
        mIndicatorShape0.setStroke(size * 2 / 3, 0);
        mIndicatorShape1.setStroke(size * 2 / 3, 0);
        for (int i = 0; i < mIndicatorButtons.length; i++) {
            mIndicatorButtons[i] = new ImageButton(this);
            // The id doubles as the page index read back in onClick.
            mIndicatorButtons[i].setId(i);
            mIndicatorButtons[i].setOnClickListener(this);
            if (i == 0) {
                mIndicatorButtons[i].setBackground(mIndicatorShape0);
            } else {
                mIndicatorButtons[i].setBackground(mIndicatorShape0);
            }
            mIndicator.addView(mIndicatorButtons[i], layoutParams);
        }
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // position is the page at the left of the current scroll, so the dark dot follows
                // that page while a swipe is in progress.
                for (int i = 0; i < mIndicatorButtons.length; i++) {
                    if (i == position) {
                        mIndicatorButtons[i].setBackground(mIndicatorShape1);
                    } else {
                        mIndicatorButtons[i].setBackground(mIndicatorShape0);
                    }
                }
                // Runs on every scroll callback, so each scroll frame cancels the running fade
                // timer and restarts the full countdown.
                circleIndicatorShow();
                // Exact float equality holds only when the pager rests on page 3 with zero offset.
                if (position + positionOffset == 3.0f) {
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_SWIPE, ActivityRoot.this);
                }
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("ActivityMain", "onPageSelected pos=" + position);
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
    }

    /**
     * Asks for fine location only when it is not yet granted; the answer arrives in
     * onRequestPermissionsResult, and when it is already granted nothing happens here.
     */
    public void checkPermissions() {
        Log.d("ActivityRoot", "CheckPermissions");
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.d("ActivityRoot", "CheckPermissions checkSelfPermission != PERMISSION_GRANTED");
            Log.d("ActivityRoot", "CheckPermissions requestPermissions");
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("SensorMaster", "CheckPermissions onRequestPermissionsResult");
        if (requestCode == REQUEST_CODE_FINE_LOCATION) {
            // An empty grantResults array, which Android reports for an interrupted request, is
            // handled like a denial; only a grant starts the internal GPS check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("ActivityRoot", "CheckPermissions onRequestPermissionsResult PERMISSION_GRANTED");
                SensorMaster.deviceInternalGPSCheckStart();
            } else {
                Log.d("ActivityRoot", "CheckPermissions onRequestPermissionsResult NOT GRANTED");
            }
        } else {
            Log.d("ActivityRoot", "CheckPermissions onRequestPermissionsResult requestCode <> REQUEST_CODE_FINE_LOCATION");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void check_fullscreen() {
        int pref_display_fullscreen = Options.pref_display_fullscreen;
        // Called from each handler tick, so a preference changed elsewhere is applied within about
        // 500 ms.
        if (pref_display_fullscreen != local_display_fullscreen) {
            MyUtils.applyFullscreen(this, local_display_fullscreen = pref_display_fullscreen);
        }
    }

    // periodic tick: applies fullscreen changes and steps the visible fragment
    private final Runnable RunHandlerStep = new Runnable() {
        @Override
        public void run() {
            iter++;
            check_fullscreen();
            int pos = mViewPager.getCurrentItem();
            // The null check skips step when the adapter has no fragment for the current page.
            FragmentCustom f = (FragmentCustom) mFragmentPagerAdapterCustom.getFragment(pos);
            if (f != null) f.step(iter);
            // Reposts itself every 500 ms; the loop ends only when onStop removes the callback.
            mHandlerStep.postDelayed(this, 500);
        }
    };

    @Override
    protected void onStart() {
        Log.d("ActivityMain", "onStart");
        super.onStart();
        mHandlerStep = new Handler(Looper.getMainLooper());
        // The first tick comes after 10 ms, the following ones every 500 ms.
        mHandlerStep.postDelayed(RunHandlerStep, 10);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp application = MyApp.getReference(this);
        // Sensor setup runs on every resume, before the startup orientation fields below are read.
        SensorMaster.init(application);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Orientation is fixed from the startup state: in landscape, rotations 0 and 1 give
        // landscape and 2 and 3 reverse landscape; in portrait, 0 and 3 give portrait and 1 and 2
        // reverse portrait; any other value leaves the requested orientation unchanged.
        if (SensorMaster.mStartupIsLandscape) {
            if (OrientationShown == 0) {
                ((MyApp) getApplication()).toast("Fixed landscape orientation");
                OrientationShown = 1;
            }
            Log.d("ActivityMain", "onResume orientation mStartupIsLandscape=true mStartupDeviceRotation=" + SensorMaster.mStartupDeviceRotation);
            switch (SensorMaster.mStartupDeviceRotation) {
                case 0:
                case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 3:
                case 2:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        } else {
            if (OrientationShown == 0) {
                ((MyApp) getApplication()).toast("Fixed portrait orientation");
                OrientationShown = 1;
            }
            Log.d("ActivityMain", "onResume orientation mStartupIsLandscape=false mStartupDeviceRotation=" + SensorMaster.mStartupDeviceRotation);
            switch (SensorMaster.mStartupDeviceRotation) {
                case 0:
                case 3:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 2:
                case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d("ActivityMain", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("ActivityMain", "onStop");
        // Stops the tick loop; the null check covers a handler that was never created.
        if (mHandlerStep != null) mHandlerStep.removeCallbacks(RunHandlerStep);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("ActivityMain", "onDestroy");
        MyApp application = (MyApp) getApplication();
        // stopDone pairs with the initStart call made in onCreate.
        application.stopDone();
        super.onDestroy();
    }

    /**
     * Resets the indicator to fully opaque and visible, then starts a new 100 ms timer with 60
     * ticks, cancelling any running timer first so only one countdown is active.
     */
    private void circleIndicatorShow() {
        mIndicator.setAlpha(1f);
        mIndicator.setVisibility(View.VISIBLE);
        mIndicator_timeriters = 60;
        if (mIndicator_timer != null) {
            mIndicator_timer.cancel();
            mIndicator_timer = null;
        }
        mIndicator_timer = new Timer();
        // The Timer runs on its own thread, so each tick switches to the UI thread before touching
        // the indicator view; the delay of 0 makes the first tick immediate.
        mIndicator_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ActivityRoot.this.runOnUiThread(new Runnable() {
                    public void run() {
                        circleIndicatorStep();
                    }
                });
            }
        }, 0, 100);
    }

    // keeps the indicator visible, then fades it out over the last ten steps and hides it
    private void circleIndicatorStep() {
        // With 60 ticks of 100 ms, counts 59 down to 11 keep it visible (about 4.9 s), 10 down to
        // 1 set alpha 1.0 down to 0.1, and 0 cancels the timer and removes the indicator, about 6
        // s in all; negative counts from ticks queued before the cancel also land in the last
        // branch.
        mIndicator_timeriters--;
        if (mIndicator_timeriters > 10) {
            mIndicator.setVisibility(View.VISIBLE);
        } else if (mIndicator_timeriters > 0) {
            mIndicator.setAlpha(mIndicator_timeriters / 10f);
        } else {
            if (mIndicator_timer != null) {
                mIndicator_timer.cancel();
                mIndicator_timer = null;
            }
            mIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("ActivityMain", "onActivityResult in");
        // Results without an Intent are ignored entirely, so a EULA result without data neither
        // finishes the activity nor shows the indicator.
        if (intent == null) return;
        MyApp application = (MyApp) getApplication();
        if (requestCode == RC_ACTIVITY_EULA) {
            if (resultCode == RESULT_OK) {
                Log.d("ActivityMain", "onActivityResult RC_ACTIVITY_EULA result=OK");
            } else if (resultCode == RESULT_CANCELED) {
                Log.d("ActivityMain", "onActivityResult RC_ACTIVITY_EULA result=CALCELED");
                // Any EULA result other than OK closes the activity.
                finish();
            } else {
                Log.d("ActivityMain", "onActivityResult RC_ACTIVITY_EULA result=" + resultCode);
                finish();
            }
            // Runs for every EULA result, including after finish().
            circleIndicatorShow();
        } else if (requestCode == RC_ACTIVITY_SERVICE) {
            Log.d("ActivityMain", "onActivityResult requestCode == RC_ACTIVITY_SERVICE");
            // Commands are matched by prefix, except wp1, which must match exactly; for example
            // "c0 sensors now" still resets the sensor calibration.
            String command = intent.getStringExtra("command");
            if (command == null) {
                application.toast("Service command is null");
                application.toast(String.format("Service command %s not recognized", command));
            } else if (command.startsWith("c0 ahrs")) {
                application.toast("Reset AHRS calibration");
                SensorMaster.calibrateAHRSReset();
            } else if (command.startsWith("c0 sensors")) {
                application.toast("Reset sensors calibration");
                SensorMaster.calibrateSensorsReset();
            } else if (command.startsWith("c0 compass")) {
                application.toast("Reset compass calibration");
                SensorMaster.calibrateCompassReset();
            } else if (command.equals("wp1")) {
                application.toast("Test waypoints initialized!");
                Waypoints.points.clear();
            } else if (command.startsWith("vspeedstep")) {
                // Splits only at the first space: "vspeedstep 5" gives n = 5 and updates the
                // preference, while "vspeedstep", "vspeedstep x" or "vspeedstep 0" leave n at 0 or
                // below and are reported as not recognized.
                String[] pieces = command.split(" ", 2);
                int n = 0;
                if (pieces.length > 1) {
                    try {
                        n = Integer.parseInt(pieces[1]);
                    } catch (NumberFormatException e) {
                        n = 0;
                    }
                }
                if (n > 0) {
                    application.toast(String.format(Locale.US, "Vertical speed step set to %d", n));
                    Options.update_pref_display_vspeed_step(n);
                } else {
                    application.toast(String.format("Service command %s not recognized", command));
                }
            } else {
                application.toast(String.format("Service command %s not recognized", command));
            }
        }
        Log.d("ActivityMain", "onActivityResult out");
    }

    @Override
    public void onClick(View v) {
        // The id set in onCreate is the page index, so tapping the fourth dot (id 3) moves to page
        // 3.
        int id = v.getId();
        Log.d("ActivityMain", "onClick button " + id);
        mViewPager.setCurrentItem(id);
    }

}
