/*
 * Shows the EFIS instrument screen as a TextureViewThread and turns the user's taps on that
 * display into changes of shared settings. The display sends its taps as local broadcasts.
 * onResume registers a receiver for the ACTION_TEXTUREVIEW action and onPause unregisters it, so
 * taps only take effect while the fragment is resumed. Each broadcast carries an int action code
 * that selects one case. Most cases move a static preference in Options, Waypoints or SensorMaster
 * to its next value and then report the matching tutorial state to MyTutorial. Beyond the view
 * itself, the fragment keeps no state; everything it changes lives in static fields that other
 * code reads.
 */
package com.alravio.aefis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment whose whole content is the texture view built in onCreateView; newInstance supplies the
 * section arguments the FragmentCustom base reads.
 */
public class Fragment03EFIS extends FragmentCustom {
    /**
     * Assigned in onCreateView and returned as the root view, so it is null before the view is
     * first created and replaced each time the view is recreated.
     */
    private TextureViewThread mTextureView;
    /**
     * Handles the ACTION_TEXTUREVIEW local broadcasts sent by the instrument display.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        // Runs for every broadcast delivered through the filter registered in onResume, and only
        // while the fragment is between onResume and onPause.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with any other action are ignored, even though the registered filter only
            // admits this one.
            if (!TextureViewThread.ACTION_TEXTUREVIEW.equals(action)) {
                return;
            }

            // The action code travels as an int extra; a broadcast without it reads as 0.
            int my_action = intent.getIntExtra(TextureViewThread.ACTION_TEXTUREVIEW_ACTION, 0);
            switch (my_action) {
                case TextureViewThread.ACTION_AHRS_TURNCOORDINATOR: {
                    // Toggles the turn coordinator: any value above 0 becomes 0, and 0 or below
                    // becomes 1.
                    Options.update_pref_display_tc(Options.pref_display_tc > 0 ? 0 : 1);
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_TC, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_AHRS_TURNCOORDINATOR");
                    break;
                }
                case TextureViewThread.ACTION_HSI_HEADINGSOURCE: {
                    // Adding 1 modulo 2 flips the heading source between 0 and 1, so 0 becomes 1
                    // and 1 becomes 0; a value outside that range also lands back in it.
                    Options.update_pref_sources_heading_hsi(((Options.pref_sources_heading_hsi + 1) % 2), false);
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_HSI_SOURCE, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_HSI_HEADINGSOURCE source=" + Options.pref_sources_heading_hsi);
                    break;
                }
                case TextureViewThread.ACTION_AHRS_COMPASSSTRIPSOURCE: {
                    // HEADING SOURCE for the compass strip on top
                    Options.update_pref_sources_heading_compassstrip(((Options.pref_sources_heading_strip + 1) % 2), false);
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_COMPASS_SOURCE, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_AHRS_COMPASSSTRIPSOURCE source=" + Options.pref_sources_heading_strip + " tap behav=" + Options.pref_sources_tapbehaviour);
                    break;
                }


                case TextureViewThread.ACTION_AHRS_ALTUNITS: {
                    // ALT AND RF UNITS
                    Options.update_pref_units_altitude(((Options.pref_units_altitude + 1) % 2), false);
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_ALT_UNITS, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_AHRS_ALTUNITS units=" + Options.pref_units_altitude + " tap behav=" + Options.pref_units_tapbehaviour);
                    break;
                }


                case TextureViewThread.ACTION_AHRS_SPEEDVERSPEEDUNITS: {
                    // Modulo 3 cycles through three vertical speed units: 0 to 1, 1 to 2, 2 back
                    // to 0.
                    Options.update_pref_units_vspeed(((Options.pref_units_vspeed + 1) % 3), false);
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_VSPEEDUNITS, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_AHRS_SPEEDVERSPEEDUNITS units=" + Options.pref_units_vspeed + " tap behav=" + Options.pref_units_tapbehaviour);
                    break;
                }
                case TextureViewThread.ACTION_AHRS_ALTSOURCE: {
                    // Flips the altitude source. If the new choice is anything but 1 while
                    // SensorMaster.mSPSource is SENSOR_SOURCE_NONE, the user is told and the
                    // choice is forced to 1, which the toast names as GPS altitude. For example,
                    // with the current value 1 and no such sensor, newalt becomes 0 and is then
                    // reset to 1, so the setting stays at 1.
                    int newalt = ((Options.pref_sources_alt + 1) % 2);
                    if (newalt != 1 && SensorMaster.mSPSource == SensorMaster.SENSOR_SOURCE_NONE) {
                        MyApp.getReference(getActivity()).toast("Only GPS altitude available");
                        newalt = 1;
                    }
                    Options.update_pref_sources_alt(newalt, false);
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_ALT_SOURCE, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_AHRS_ALTSOURCE source=" + Options.pref_sources_alt + " tap behav=" + Options.pref_sources_tapbehaviour);
                    break;
                }
                case TextureViewThread.ACTION_AHRS_SPEEDSOURCE: {
                    // Same rule for speed: without an airspeed source the flip to 0 is refused,
                    // and the value stays at 1, the GPS ground speed option.
                    int newspeed = ((Options.pref_sources_speed + 1) % 2);
                    if (newspeed != 1 && SensorMaster.mAirSpeedSource == SensorMaster.SENSOR_SOURCE_NONE) {
                        MyApp.getReference(getActivity()).toast("Only GPS (ground) speed available");
                        newspeed = 1;
                    }
                    Options.update_pref_sources_speed(newspeed, false);
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_SPEED_SOURCE, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_AHRS_SPEEDSOURCE source=" + Options.pref_sources_speed + " tap behav=" + Options.pref_sources_tapbehaviour);
                    break;
                }
                case TextureViewThread.ACTION_AHRS_SPEEDUNITS: {
                    // Cycles horizontal speed units through three values, wrapping 2 back to 0.
                    Options.update_pref_units_hspeed(((Options.pref_units_hspeed + 1) % 3), false);
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_SPEED_UNITS, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_AHRS_SPEEDUNITS units=" + Options.pref_units_hspeed + " tap behav=" + Options.pref_units_tapbehaviour);
                    break;
                }


                case TextureViewThread.ACTION_LONGTAP: {
                    // A long tap switches between the two layouts. Any layout other than
                    // DISPLAY_LAYOUT_AHRS_HSI, not only DISPLAY_LAYOUT_AHRS, goes to AHRS_HSI.
                    if (Options.pref_display_layout == Options.DISPLAY_LAYOUT_AHRS_HSI) {
                        Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS);
                    } else {
                        Options.update_pref_display_layout(Options.DISPLAY_LAYOUT_AHRS_HSI);
                    }
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_LONGTAP, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_LONGTAP");
                    break;
                }

                case TextureViewThread.ACTION_TUTORIAL_OK: {
                    Log.d("Fragment03EFIS", "onReceive ACTION_TUTORIAL_OK state=" + MyTutorial.mState);
                    // OK advances the tutorial from whatever state it is currently in, rather than
                    // from a control-specific state.
                    MyTutorial.update_state_next(MyTutorial.mState, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_TUTORIAL_OK new state=" + MyTutorial.mState);
                    break;
                }
                case TextureViewThread.ACTION_TUTORIAL_CANCEL: {
                    // if in one of the finishing states, end the tutorial, else go to the finish state
                    if (MyTutorial.mState == MyTutorial.TUTORIAL_STATE_FINISH || MyTutorial.mState == MyTutorial.TUTORIAL_STATE_STOP) {
                        Log.d("Fragment03EFIS", "onReceive ACTION_TUTORIAL_CANCEL (TUTORIAL_STATE_FINISH) state=" + MyTutorial.mState);
                        MyTutorial.update_state(MyTutorial.TUTORIAL_STATE_NONE, getActivity());
                        Log.d("Fragment03EFIS", "onReceive ACTION_TUTORIAL_CANCEL (TUTORIAL_STATE_FINISH) new state=" + MyTutorial.mState);
                    } else {
                        Log.d("Fragment03EFIS", "onReceive ACTION_TUTORIAL_CANCEL (default) state=" + MyTutorial.mState);
                        MyTutorial.update_state(MyTutorial.TUTORIAL_STATE_STOP, getActivity());
                        Log.d("Fragment03EFIS", "onReceive ACTION_TUTORIAL_CANCEL (default) new state=" + MyTutorial.mState);
                    }
                    break;
                }

                case TextureViewThread.ACTION_HSI_DES: {
                    // cycle DES WP
                    if (Waypoints.points.size() <= 0) {
                        Log.d("Fragment03EFIS", "onReceive: ACTION_HSI_DES no waypoints");
                        MyApp.getReference(getActivity()).toast("No waypoints defined");
                    } else {
                        // Picks the next destination and wraps around the end of the list. With 3
                        // waypoints and desIndex 2, i becomes 3 and wraps to 0; a desIndex of -1
                        // gives 0.
                        int i = Waypoints.desIndex + 1;
                        if (i >= Waypoints.points.size()) {
                            i = 0;
                        }
                        Waypoints.set_des(i);
                        Log.d("Fragment03EFIS", "onReceive: ACTION_HSI_DES WP " + i);
                    }
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_HSI_DEST, getActivity());
                    break;
                }

                case TextureViewThread.ACTION_HSI_TIME: {
                    // UTC OR ETE
                    Options.update_pref_units_time(((Options.pref_units_time + 1) % 2), false);
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_HSI_TIME, getActivity());
                    Log.d("Fragment03EFIS", "onReceive: ACTION_HSI_TIME");
                    break;
                }

                case TextureViewThread.ACTION_AHRS_QNHPLUS: {
                    // QNH only changes while altitude source 0 is selected. With source 1, the GPS
                    // altitude per the source toggle above, the tap does nothing except advance
                    // the tutorial.
                    if (Options.pref_sources_alt == 0) {
                        if (Options.pref_units_pressure == 0) {
                            // Millibar
                            Options.update_pref_altimeter_qnh(MyMath.myRound(Options.pref_altimeter_qnh + 1, 0), 0);
                        } else {
                            // In unit 1 the stored value is first converted with Pressure_SI2Unit,
                            // then stepped by 0.01 and rounded to 2 decimals, for example 29.92
                            // becomes 29.93. Rounding keeps repeated taps on the 0.01 grid despite
                            // float error, and unit 1 is passed so the update receives the value
                            // in that unit.
                            Options.update_pref_altimeter_qnh(MyMath.myRound(Options.Pressure_SI2Unit(Options.pref_altimeter_qnh, 1) + 0.01f, 2), 1);
                        }
                    }
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_ALT_QNH, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_AHRS_QNHPLUS");
                    break;
                }
                case TextureViewThread.ACTION_AHRS_QNHMINUS: {
                    if (Options.pref_sources_alt == 0) {
                        if (Options.pref_units_pressure == 0) {
                            // Millibar
                            Options.update_pref_altimeter_qnh(MyMath.myRound(Options.pref_altimeter_qnh - 1, 0), 0);
                        } else {
                            // inhg
                            Options.update_pref_altimeter_qnh(MyMath.myRound(Options.Pressure_SI2Unit(Options.pref_altimeter_qnh, 1) - 0.01f, 2), 1);
                        }
                    }
                    MyTutorial.update_state_next(MyTutorial.TUTORIAL_STATE_ALT_QNH, getActivity());
                    Log.d("Fragment03EFIS", "onReceive ACTION_AHRS_QNHMINUS");
                    break;
                }

                case TextureViewThread.ACTION_CALIB_CLOSE: {
                    // STOP CALIBRATING

                    Options.cur_show_levelahrs = false;

                    // compass calibration still ongoing
                    if (SensorMaster.mCompassCalibrationStatus == 1) {
                        // While compass calibration status is 1, return leaves onReceive without
                        // calling calibrateCompassStop or logging.
                        return;
                    }

                    SensorMaster.calibrateCompassStop();

                    Log.d("Fragment03EFIS", "onReceive ACTION_CALIB_CLOSE");
                    break;
                }

                case TextureViewThread.ACTION_CALIB_AUTO: {
                    // do automated going to levelflight and calibrating
                    if(FlightHandler.state!=FlightHandler.FLIGHTSTATE_STOPPED && SensorMaster.mGPSSource!=SensorMaster.SENSOR_SOURCE_NONE && SensorMaster.mGPSHasFix>0){
                        MyApp.getReference(getActivity()).toast("Auto adjusting not permitted while in flight");
                    } else {
                        SensorMaster.calibrateAHRSStart();
                        Log.d("Fragment03EFIS", "onReceive ACTION_CALIB_AUTO");
                    }

                    break;
                }

                case TextureViewThread.ACTION_CALIB_RPYPITCHDOWN: {
                    // update -0.5 deg
                    double off = Options.pref_calib_offset_rpy1 - (double) SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    // now round it to half deg
                    double deg = (Math.round(off / SensorMaster.CALIBRATION_AHRS_RPYSTEP)) * SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    Options.update_pref_calib_offset_rpy1((float)deg);
                    // Each adjustment starts SensorMaster fast mode for
                    // DURATION_FASTMODE_RPYADJUST_MSEC.
                    SensorMaster.fastmode_start(SensorMaster.DURATION_FASTMODE_RPYADJUST_MSEC);
                    Log.d("Fragment03EFIS", "onReceive ACTION_CALIB_RPYPITCHDOWN pitch=" + (deg * MyMath.RAD2DEG));
                    break;
                }
                case TextureViewThread.ACTION_CALIB_RPYPITCHUP: {
                    // update +0.5 deg
                    double off = Options.pref_calib_offset_rpy1 + (double) SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    // now round it to half deg
                    double deg = (Math.round(off / SensorMaster.CALIBRATION_AHRS_RPYSTEP)) * SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    Options.update_pref_calib_offset_rpy1((float)deg);
                    SensorMaster.fastmode_start(SensorMaster.DURATION_FASTMODE_RPYADJUST_MSEC);
                    Log.d("Fragment03EFIS", "onReceive ACTION_CALIB_PYPITCHUP pitch=" + (deg * MyMath.RAD2DEG));
                    break;
                }
                case TextureViewThread.ACTION_CALIB_RPYROLLLEFT: {
                    // update -0.5 deg
                    double off = Options.pref_calib_offset_rpy0 - (double) SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    // now round it to half deg
                    double deg = (Math.round(off / SensorMaster.CALIBRATION_AHRS_RPYSTEP)) * SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    Options.update_pref_calib_offset_rpy0((float)deg);
                    SensorMaster.fastmode_start(SensorMaster.DURATION_FASTMODE_RPYADJUST_MSEC);
                    Log.d("Fragment03EFIS", "onReceive ACTION_CALIB_RPYROLLLEFT roll=" + (deg * MyMath.RAD2DEG));
                    break;
                }
                case TextureViewThread.ACTION_CALIB_RPYROLLRIGHT: {
                    // update +0.5 deg
                    double off = Options.pref_calib_offset_rpy0 + (double) SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    // now round it to half deg
                    double deg = (Math.round(off / SensorMaster.CALIBRATION_AHRS_RPYSTEP)) * SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    Options.update_pref_calib_offset_rpy0((float)deg);
                    SensorMaster.fastmode_start(SensorMaster.DURATION_FASTMODE_RPYADJUST_MSEC);
                    Log.d("Fragment03EFIS", "onReceive ACTION_CALIB_RPYROLLRIGHT pitch=" + (deg * MyMath.RAD2DEG));
                    break;
                }
                case TextureViewThread.ACTION_CALIB_RPYYAWLEFT: {
                    // update +0.5 deg
                    double off = Options.pref_calib_offset_rpy2 + (double) SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    // now round it to half deg
                    double deg = (Math.round(off / SensorMaster.CALIBRATION_AHRS_RPYSTEP)) * SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    Options.update_pref_calib_offset_rpy2((float)deg);
                    SensorMaster.fastmode_start(SensorMaster.DURATION_FASTMODE_RPYADJUST_MSEC);
                    Log.d("Fragment03EFIS", "onReceive ACTION_CALIB_RPYYAWLEFT yaw=" + (deg * MyMath.RAD2DEG));
                    break;
                }
                case TextureViewThread.ACTION_CALIB_RPYYAWRIGHT: {
                    // update -0.5 deg
                    double off = Options.pref_calib_offset_rpy2 - (double) SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    // now round it to half deg
                    double deg = (Math.round(off / SensorMaster.CALIBRATION_AHRS_RPYSTEP)) * SensorMaster.CALIBRATION_AHRS_RPYSTEP;
                    Options.update_pref_calib_offset_rpy2((float)deg);
                    SensorMaster.fastmode_start(SensorMaster.DURATION_FASTMODE_RPYADJUST_MSEC);
                    Log.d("Fragment03EFIS", "onReceive ACTION_CALIB_RPYYAWRIGHT yaw=" + (deg * MyMath.RAD2DEG));
                    break;
                }

                case TextureViewThread.ACTION_TOAST: {
                    // The message text comes from a string extra and is passed to the toast
                    // unchanged, including null when the extra is absent.
                    String str = intent.getStringExtra(TextureViewThread.ACTION_TEXTUREVIEW_STRING);
                    Log.d("Fragment03EFIS", "onReceive ACTION_TOAST");
                    MyApp.getReference(getActivity()).toast(str);
                    break;
                }
                // Unknown action codes are ignored.
                default:
                    break;
            }
        }
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so state has to come
     * in through the arguments set by newInstance.
     */
    public Fragment03EFIS() {
        super();
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static Fragment03EFIS newInstance(int position) {
        Log.d("Fragment03EFIS", "newInstance");
        Fragment03EFIS fragment = new Fragment03EFIS();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, position);
        args.putString(ARG_TITLE, "EFIS");
        args.putBoolean(ARG_HASSV, false);
        args.putBoolean(ARG_HASTEXTFIELDS, false);
        args.putBoolean(ARG_HASBACKBUTTON, false);
        args.putBoolean(ARG_HASNARROWWIDTH, false);
        args.putInt(ARG_UPDATEINTERVALMSEC, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Fragment03EFIS", "OnCreateView");
        // The view returned by super is discarded; the texture view built below becomes the
        // fragment's content instead.
        super.onCreateView(inflater, container, savedInstanceState);

        // enable hardware acceleration for the window
        ActivityRoot activity = ((ActivityRoot)getActivity());
        // TextureView only draws in a hardware-accelerated window, so the flag is set on the
        // activity's window before the view is created.
        if (activity != null) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    , WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // A fresh view is built on every onCreateView and replaces the previous field value.
        mTextureView = new TextureViewThread(activity);
        return mTextureView;
    }

    @Override
    public void onResume() {
        Log.d("", "Fragment03EFIS.onResume");
        super.onResume();

        // Receive any button broadcast messages
        final FragmentActivity activity = getActivity();
        // Registration is paired with the unregister in onPause; without an attached activity no
        // receiver is registered, and taps go unhandled.
        if (activity != null) {
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);

            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(TextureViewThread.ACTION_TEXTUREVIEW);
            mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, mIntentFilter);
        }
    }

    @Override
    public void onPause() {
        Log.d("", "Fragment03EFIS.onPause");
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
            // Unregistering before super.onPause stops broadcasts from arriving while the fragment
            // is paused.
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        }

        super.onPause();
    }

    @Override
    public void step(int iter) {
        super.step(iter);
    }
}
