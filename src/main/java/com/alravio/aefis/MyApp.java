/*
 * Holds process-wide state for the app: its name and version, license and store codes, the current
 * toast, the loaded Airports, and a static reference to itself. The native J2Kalman library is
 * loaded when the class is initialised. onCreate fixes the locale, reads the name and version, and
 * sets the free license and the Play Store code. initLoadData runs numbered stages 0 to 6, each
 * reporting progress through a local broadcast and scheduling the next stage on the main looper;
 * the last stage sets mIsInitialized. stopDone stops the sensors, saves the waypoints and clears
 * that flag, so the stages can run again.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.Locale;

//*************************************************************************************************//
public class MyApp extends Application {
    /**
     * Values for mStore; MainActivity shortens its countdown and skips the first-run notice for
     * STORE_GEOINT.
     */
    public final static int STORE_PLAYSTORE = 1, STORE_GEOINT = 2;

    /**
     * Set in onCreate and returned by getReference when no activity is given; null until onCreate
     * runs.
     */
    private static MyApp mThis;

    /**
     * LBR_MESSAGE is the action of each progress broadcast; the other two are the extra keys for
     * its int status and its text.
     */
    public final static String LBR_MESSAGE = "LBR_MESSAGE", LBR_VALUE_INT = "LBR_VALUE_INT", LBR_VALUE_STRING = "LBR_VALUE_STRING";

    private boolean isdebug = false;
    public String appname = " ", appversion = " ";

    /**
     * License levels held in mLicense; appLicenseStr turns them into the short code shown after
     * the version.
     */
    public static final int LICENSE_FREE = 0, LICENSE_PRO = 10;
    public int mLicense = LICENSE_FREE;
    public int mStore = STORE_PLAYSTORE;
    /**
     * The current toast and its text are reused when toast calls come within 3.5 seconds of each
     * other; mToastLastTime holds the elapsedRealtime of the last call.
     */
    private Toast mToast = null;
    private String mToastText = " ";
    private long mToastLastTime = 0;

    /**
     * Set by the last stage of initLoadData and cleared by stopDone; while it is true,
     * initLoadData returns at once.
     */
    private boolean mIsInitialized = false;

    public Airports mAirports;

    //---------------------------------------------------------------------------------------------//
    static {
        // Runs once when the class is initialised, so the native library is loaded before onCreate
        // and before any stage of initLoadData.
        System.loadLibrary("J2Kalman");
    }

    //---------------------------------------------------------------------------------------------//
    @Override
    //---------------------------------------------------------------------------------------------//
    public void onCreate() {
        super.onCreate();
        mThis = this;
        Log.d("MyApp", "oncreate");

        // Sets the JVM default locale for the whole process, so later default-locale formatting
        // uses US conventions, such as '.' as the decimal separator.
        Locale.setDefault(new Locale("en", "US"));

        appname = MyUtils.getApplicationName(this);
        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        try {
            // If the package is not found, the exception is only printed and appversion keeps its
            // initial single space.
            appversion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        isdebug = false;

        Log.d("MyApp", "onCreate release built");
        Log.d("MyApp", "onCreate BuildConfig.FLAVOR=free");
        Log.d("MyApp", "onCreate flavour = free");
        // onCreate sets the free license and the Play Store code, so appLicenseStr gives "F"
        // unless these fields change later.
        mLicense = LICENSE_FREE;
        mStore = STORE_PLAYSTORE;
    } // End of MyApp.onCreate

    //---------------------------------------------------------------------------------------------//
    public static
    MyApp getReference(Activity aActivity) {
        // When an activity is given, its application object is returned; otherwise the static
        // reference is returned, which is null if onCreate has not yet run.
        return aActivity != null ? (MyApp) aActivity.getApplication() : mThis;
    }

    //---------------------------------------------------------------------------------------------//
    public
    void initStart(Activity aActivity) {
        // Only the licenseAeolus preference check runs here; data loading is started separately
        // through initLoadData.
        check_aeolusatleastonce(aActivity);
    }

    //---------------------------------------------------------------------------------------------//
    public
    void initLoadData(final Activity aActivity, final int aWhat) {

        // The flag is set only in stage 6, so this check stops repeat runs after loading has
        // finished, but not while stages are still scheduled.
        if (mIsInitialized) {
            Log.d("MyApp", "initLoadData - already initialized");
            return;
        }
        Log.d("MyApp", "initLoadData " + aWhat);

        // Each stage broadcasts its message with int 1 and posts a runnable that does the work and
        // then calls initLoadData with aWhat + 1, so all the work runs on the main thread, in
        // order. Starting from 0, stage 1 begins about 2 s later, and each later stage begins
        // about 0.5 s after the previous one finishes: roughly 4.5 s of waiting before stage 6,
        // plus the work itself. A value outside 0 to 6 matches no case and only logs.
        switch (aWhat) {
            case 0:
                broadcastIntString(MyApp.LBR_MESSAGE, 1, "Loading configuration");
                Log.d("MyApp", "initLoadData Loading configuration...");
                // Unlike the other stages, this one loads the configuration at once, before the
                // delay; its posted runnable only repeats the message and moves on.
                Options.init(this);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public
                    //---------------------------------------------------------------------------------------------//
                    void run() {
                        Log.d("MyApp", "initLoadData Loading configuration... started");
                        broadcastIntString(MyApp.LBR_MESSAGE, 1, "Loading configuration");
                Log.d("MyApp", "initLoadData Loading configuration...");
                        initLoadData(aActivity, aWhat + 1);
                    }
                }, 2000);
                break;
            case 1:
                broadcastIntString(MyApp.LBR_MESSAGE, 1, "Loading airports");
                Log.d("MyApp", "initLoadData Loading airports...");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public
                    //---------------------------------------------------------------------------------------------//
                    void run() {
                        Log.d("MyApp", "initLoadData Loading airports... started");
                        // Each pass through this stage creates a new Airports object, which
                        // replaces any earlier one.
                        mAirports = new Airports();
                        mAirports.airports_load(aActivity, false);
                        initLoadData(aActivity, aWhat + 1);
                    }
                }, 500);
                break;
            case 2:
                broadcastIntString(MyApp.LBR_MESSAGE, 1, "Loading flight plan");
                Log.d("MyApp", "initLoadData Loading flight plan...");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public
                    //---------------------------------------------------------------------------------------------//
                    void run() {
                        Log.d("MyApp", "initLoadData Loading flight plan... started");
                        // Waypoints receives the application, not the activity.
                        Waypoints.init(MyApp.this);
                        initLoadData(aActivity, aWhat + 1);
                    }
                }, 500);
                break;
            case 3:
                broadcastIntString(MyApp.LBR_MESSAGE, 1, "Initializing dynamics");
                Log.d("MyApp", "initLoadData Initializing dynamics...");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public
                    //---------------------------------------------------------------------------------------------//
                    void run() {
                        Log.d("MyApp", "initLoadData Initializing dynamics... started");
                        // Runs after the static block has loaded the J2Kalman native library.
                        J2Kalman.init();
                        initLoadData(aActivity, aWhat + 1);
                    }
                }, 500);
                break;
            case 4:
                broadcastIntString(MyApp.LBR_MESSAGE, 1, "Initializing flight handler");
                Log.d("MyApp", "initLoadData Initializing flight handler...");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public
                //---------------------------------------------------------------------------------------------//
                void run() {
                    Log.d("MyApp", "initLoadData Initializing flight handler... started");
                    FlightHandler.init();
                    // The beep plays only after the flight handler is set up.
                    FlightHandler.playBeep(MyApp.this);
                    initLoadData(aActivity, aWhat + 1);
                }
            }, 500);
            break;
            case 5:
                broadcastIntString(MyApp.LBR_MESSAGE, 1, "Initializing sensors");
                Log.d("MyApp", "initLoadData Initializing sensors...");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public
                    //---------------------------------------------------------------------------------------------//
                    void run() {
                        Log.d("MyApp", "initLoadData Initializing sensors... started");
                        // The correction table needs the activity for its asset manager, and it is
                        // filled before the sensors start.
                        MyGeoid.LoadFromFile(aActivity);
                        SensorMaster.init(MyApp.this);
                        SensorMaster.deviceAllStart();
                        SensorMaster.timerStart(aActivity);

                        // The cast requires aActivity to be an ActivityRoot; any other activity
                        // throws ClassCastException here, inside the posted runnable.
                        ActivityRoot rootapp = (ActivityRoot) aActivity;
                        rootapp.checkPermissions();

                        initLoadData(aActivity, aWhat + 1);
                    }
                }, 500);
                break;
            case 6:
                Log.d("MyApp", "initLoadData broadcasting ok");
                // An int of 0 with an empty string marks the end of loading for receivers of
                // LBR_MESSAGE.
                broadcastIntString(MyApp.LBR_MESSAGE, 0, "");

                MyTutorial.init(this, aActivity);
                // 0 is LICENSE_FREE, so with the free license this toast appears at the end of
                // every full load.
                if (mLicense == 0) {
                    toast("Black and white only version");
                }
                mIsInitialized = true;
        }
        Log.d("MyApp", "initLoadData out " + aWhat);
    } // End of MyApp.initLoadData

    //---------------------------------------------------------------------------------------------//
    public
    void stopDone() {
        Log.d("MyApp", "stopDone");
        // Cleared first, so a later initLoadData call runs all stages again.
        mIsInitialized = false;

        // The timer stops before the devices. Waypoints are saved before the list is cleared;
        // clearing first would save an empty list.
        SensorMaster.timerStop();
        SensorMaster.deviceAllStop();
        Waypoints.points_save(getApplicationContext());
        Waypoints.points.clear();
        Log.d("MyApp", "stopDone - out");
    }

    //---------------------------------------------------------------------------------------------//
    public
    void alert(Activity aActivity, String aTitle, String aMessage) {
        Log.d("MyApp", "alert " + aTitle + " : " + aMessage);
        // A dialog needs an activity's window; the application context has none.
        AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);

        builder.setTitle(aTitle);
        builder.setMessage(aMessage);
        // The dialog can be dismissed with Back or by touching outside it, as well as with OK,
        // which just cancels it.
        builder.setCancelable(true);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
    /**
     * Sends the broadcast through LocalBroadcastManager, so only receivers registered for aAction
     * in this process get it.
     */
    private void broadcastIntString(String aAction, int aValueInt, String aValueStr) {
        Intent intent = new Intent();
        intent.setAction(aAction);
        intent.putExtra(LBR_VALUE_INT , aValueInt);
        intent.putExtra(LBR_VALUE_STRING , aValueStr);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Create android toast
    //----------------------------------------------------------------------------------------//
    public
    void toast(String aStr) {
        Log.d("MyApp", "Toast: " + aStr);
        // elapsedRealtime counts from boot and ignores wall-clock changes, so changing the clock
        // does not move the 3.5 s window.
        long now = SystemClock.elapsedRealtime();
        // A call more than 3.5 s after the previous one starts a new toast; a closer call adds its
        // text as a new line to the current toast and shows it again. For calls "A" at 0 ms, "B"
        // at 2000 ms and "C" at 6000 ms, the toast shows "A", then "A\nB", then a new toast "C",
        // since 6000 − 2000 = 4000. The time is stored on every call, so a steady stream of calls
        // keeps appending.
        if (now - mToastLastTime > 3500) {
            mToastText = aStr;
            mToast = Toast.makeText(this, mToastText, Toast.LENGTH_LONG);
            mToast.show();
        } else {
            mToastText = mToastText + "\n" + aStr;
            mToast.setText(mToastText);
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.show();
        }
        mToastLastTime = now;
    }
    private void check_aeolusatleastonce(Activity aActivity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean found = pref.getBoolean("licenseAeolus", false);
        Log.d("MyApp", "check_aeolusatleastonce - found=" + found);
        // Without the licenseAeolus flag nothing is shown.
        if (!found) return;

        Log.d("MyApp", "check_aeolusatleastonce - An aeolus unit has been found at least once on this device");

        // 4 is the value stored by "Do not warn again"; any other value, including the default 0,
        // shows the dialog again.
        if (pref.getInt("licenseAeolus_warned", 0) != 4) {
            Log.d("MyApp", "check_aeolusatleastonce - Displaying dialog");
            AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);

            builder.setTitle("Notice!");
            builder.setMessage("This app will no longer work with Aeolus devices. Please use the EFIS-TA app instead.");
            // The dialog is not cancelable, so it closes only through one of its three buttons.
            builder.setCancelable(false);
            builder.setNegativeButton(
                    "Get EFIS-TA",
                    new DialogInterface.OnClickListener() {
                        public
                        //---------------------------------------------------------------------------------------------//

                        void onClick(DialogInterface dialog, int id) {
                            Log.d("MyApp", "check_aeolusatleastonce - Selected 'Get EFIS-TA'");
                            try {
                                // The store page opens through a market URI. The call goes through
                                // the application context, which needs FLAG_ACTIVITY_NEW_TASK to
                                // start an activity.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alravio.efis_sense"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.d("MyApp", "check_aeolusatleastonce - exception starting play store");
                                // If nothing can open the URI, the failure is reported through a
                                // toast and the app keeps running.
                                toast("Could not open Play Store");
                                e.printStackTrace();
                            }

                        }
                    });
            builder.setNeutralButton(
                    "Not now",
                    new DialogInterface.OnClickListener() {
                        public
                        //---------------------------------------------------------------------------------------------//

                        void onClick(DialogInterface dialog, int id) {
                            // Only logs; the stored value is unchanged, so the dialog appears
                            // again on the next initStart.
                            Log.d("MyApp", "check_aeolusatleastonce - Selected 'Not now'");
                        }
                    });
            builder.setPositiveButton(
                    "Do not warn again",
                    new DialogInterface.OnClickListener() {
                        public
                        //---------------------------------------------------------------------------------------------//
                        void onClick(DialogInterface dialog, int id) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApp.this);
                            SharedPreferences.Editor prefEditor = pref.edit();
                            // Stores the value the check above compares against, which stops the
                            // dialog from appearing on later checks.
                            prefEditor.putInt("licenseAeolus_warned", 4);
                            prefEditor.apply();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();

        }
    } // End of Myapp.check_Aeolus
    /**
     * With the Play Store code, the free license gives "F" and the pro license gives "P"; any
     * other store or license value gives "P(G)". MainActivity shows this code after the version on
     * its page.
     */
    public String appLicenseStr () {
        if (mStore == STORE_PLAYSTORE && mLicense == LICENSE_FREE) return "F";
        if (mStore == STORE_PLAYSTORE && mLicense == LICENSE_PRO) return "P";
        return "P(G)";
    }

} // End of class MyApp
