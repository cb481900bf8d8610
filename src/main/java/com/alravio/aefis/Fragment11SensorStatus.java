/*
 * Shows, for each sensor channel, where its data comes from and how often it arrives, and shows
 * the state of the X-Plane link with a radio toggle. onCreateView gets its width from
 * FragmentCustom, binds the views, puts the device's Wi-Fi IPv4 address into the X-Plane
 * instructions, and calls step(2) so the labels are filled at once. step redraws from
 * SensorMaster's static source and interval fields on every tenth iteration. loadViewData sets the
 * radio buttons from Options.pref_sensors_xplane, and onClick writes the choice back, so the two
 * stay in sync through that shared preference.
 */
package com.alravio.aefis;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

// Sensor status
public class Fragment11SensorStatus extends FragmentCustom implements View.OnClickListener {

    /**
     * Source labels, one per channel; each is paired with the interval label of the same channel
     * in the next line, and updateValue writes both.
     */
    private TextView tv_status_accel_source,tv_status_gyro_source,tv_status_magnet_source,tv_status_gps_source,tv_status_sp_source,tv_status_airspeed_source,tv_status_rpy_source,tv_status_turnslip_source,tv_status_compass_source;
    private TextView tv_status_accel_dt,tv_status_gyro_dt,tv_status_magnet_dt,tv_status_gps_dt,tv_status_sp_dt,tv_status_airspeed_dt,tv_status_rpy_dt,tv_status_turnslip_dt,tv_status_compass_dt;

    private TextView tv_xplane_status, tv_xplane_info;
    private RadioButton rb_xplane_off, rb_xplane_on;

    public Fragment11SensorStatus( ) {
        // Required empty public constructor
    }

    /**
     * With hasNarrowWidth false, FragmentCustom gives this page the full screen width in landscape
     * too; an update interval of 0 and the section number travel in the arguments Bundle.
     */
    public static Fragment11SensorStatus newInstance(int sectionNumber) {
        Log.d("Fragment11SensorStatus","newInstance");
        Fragment11SensorStatus fragment = new Fragment11SensorStatus();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_TITLE,"Sensor status");
        args.putBoolean(ARG_HASSV,true);
        args.putBoolean(ARG_HASTEXTFIELDS,false);
        args.putBoolean(ARG_HASBACKBUTTON,false);
        args.putBoolean(ARG_HASNARROWWIDTH,false);
        args.putInt(ARG_UPDATEINTERVALMSEC,0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Fragment11SensorStatus","OnCreateView");
        // Must run before contentwidth is read below, because the base onCreateView computes it
        // from the screen size and the arguments.
        super.onCreateView(inflater, container, savedInstanceState); // sets content width and spacing parameters
        View rootView = inflater.inflate(R.layout.fragment11_sensorstatus,container,false);

        LinearLayout llstatus = (LinearLayout)rootView.findViewById(R.id.ll_status);
        llstatus.getLayoutParams().width = contentwidth; // set paramters here (not in xml).
        llstatus.requestLayout();
        setupView(llstatus);

       tv_status_gyro_source = (TextView)rootView.findViewById(R.id.tv_status_gyro_source);
       tv_status_accel_source = (TextView)rootView.findViewById(R.id.tv_status_accel_source);
        tv_status_magnet_source = (TextView)rootView.findViewById(R.id.tv_status_magnet_source);
        tv_status_sp_source = (TextView)rootView.findViewById(R.id.tv_status_sp_source);
        tv_status_gps_source = (TextView)rootView.findViewById(R.id.tv_status_gps_source);
        tv_status_airspeed_source = (TextView)rootView.findViewById(R.id.tv_status_airspeed_source);
        // The roll/pitch/yaw row is bound to the layout's kalman ids, for both its source label
        // and its interval label.
        tv_status_rpy_source = (TextView)rootView.findViewById(R.id.tv_status_kalman_source);
        tv_status_turnslip_source= (TextView)rootView.findViewById(R.id.tv_status_turnslip_source);
        tv_status_compass_source= (TextView)rootView.findViewById(R.id.tv_status_compass_source);

        tv_status_gyro_dt = (TextView)rootView.findViewById(R.id.tv_status_gyro_dt);
        tv_status_accel_dt = (TextView)rootView.findViewById(R.id.tv_status_accel_dt);
        tv_status_magnet_dt = (TextView)rootView.findViewById(R.id.tv_status_magnet_dt);
        tv_status_sp_dt = (TextView)rootView.findViewById(R.id.tv_status_sp_dt);
        tv_status_gps_dt = (TextView)rootView.findViewById(R.id.tv_status_gps_dt);
        tv_status_airspeed_dt = (TextView)rootView.findViewById(R.id.tv_status_airspeed_dt);
        tv_status_rpy_dt = (TextView)rootView.findViewById(R.id.tv_status_kalman_dt);
        tv_status_turnslip_dt= (TextView)rootView.findViewById(R.id.tv_status_turnslip_dt);
        tv_status_compass_dt= (TextView)rootView.findViewById(R.id.tv_status_compass_dt);

        rb_xplane_off= (RadioButton)rootView.findViewById(R.id.rb_sensors_xplane_off);
        rb_xplane_on= (RadioButton)rootView.findViewById(R.id.rb_sensors_xplane_on);
        // Both radio buttons report to this fragment's onClick, which tells them apart by
        // identity.
        rb_xplane_off.setOnClickListener(this);
        rb_xplane_on.setOnClickListener(this);
        tv_xplane_status= (TextView)rootView.findViewById(R.id.tv_xplane_status);
        tv_xplane_info= (TextView)rootView.findViewById(R.id.tv_xplane_info);

        MyApp myApp;
        myApp = MyApp.getReference(getActivity());
        Context appContext = myApp.getApplicationContext();
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();

        String ipString="could not be retrieved";
        try {
           ipString= InetAddress.getByAddress( ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ip).array()).getHostAddress();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }

        tv_xplane_info.setText(String.format("To connect with X-Plane, you have to configure X-Plane to send data 1-21 to the IP address of this device (%s), at port 49000. See the user's guide for details.",ipString));

        // Passing 2 hits the aIter%10==2 branch, so the status rows are filled when the view is
        // created instead of on the next refresh.
        step(2);
        return rootView;
    }

    @Override
    public void setupView (ViewGroup rootView ) {
        Log.d("Fragment11SensorStatus","setupView children="+rootView.getChildCount());
        super.setupView(rootView);
    }

    @Override
    public void loadViewData() {
        Log.d("Fragment11SensorStatus","loadViewData");
        super.loadViewData();
        // 0 = X-Plane off, 1 = X-Plane on
        switch(Options.pref_sensors_xplane) {
            case 0:
                rb_xplane_off.setChecked(true);
                rb_xplane_on.setChecked(false);
                break;

            case 1:
                rb_xplane_off.setChecked(false);
                rb_xplane_on.setChecked(true);
                break;
        }

    }

    @Override
    public void step(int aIter) {
        super.step(aIter);
        Log.d("Fragment11SensorStatus","step aIter="+aIter);

        // Only iterations 2, 12, 22 and so on redraw, which limits the work to one refresh in ten
        // calls.
        if (aIter%10==2) {
            updateValue(tv_status_gyro_source,tv_status_gyro_dt,SensorMaster.mGyroSource,SensorMaster.mGyroDt_msec);
            updateValue(tv_status_accel_source,tv_status_accel_dt,SensorMaster.mAccelSource,SensorMaster.mAccelDt_msec);
            updateValue(tv_status_magnet_source,tv_status_magnet_dt,SensorMaster.mMagnetSource,SensorMaster.mMagnetDt_msec);
            updateValue(tv_status_gps_source,tv_status_gps_dt,SensorMaster.mGPSSource,SensorMaster.mGPSDt_msec);
            updateValue(tv_status_sp_source,tv_status_sp_dt,SensorMaster.mSPSource,SensorMaster.mSPDt_msec);
            updateValue(tv_status_airspeed_source,tv_status_airspeed_dt,SensorMaster.mAirSpeedSource,SensorMaster.mAirSpeedDt_msec);
            updateValue(tv_status_rpy_source,tv_status_rpy_dt,SensorMaster.mRPYSource,SensorMaster.mRPYDt_msec);
            updateValue(tv_status_turnslip_source,tv_status_turnslip_dt,SensorMaster.mTurnSlipSource,SensorMaster.mTurnSlipDt_msec);
            updateValue(tv_status_compass_source,tv_status_compass_dt,SensorMaster.mCompassSource,SensorMaster.mCompassDt_msec);

            // X-Plane counts as connected only when the device is enabled and a source is set;
            // disabled shows black, and any other status shows "Unavailable" in red.
            if (SensorMaster.mDeviceXplaneStatus == SensorMaster.DEVICE_STATUS_ENABLED) {
                if (SensorMaster.mDeviceXplaneSource != SensorMaster.SENSOR_SOURCE_NONE) {
                    tv_xplane_status.setText("Connected");
                    tv_xplane_status.setTextColor(Color.GREEN);
                } else {
                    tv_xplane_status.setText("Disconnected");
                    tv_xplane_status.setTextColor(Color.RED);
                }
            } else if (SensorMaster.mDeviceXplaneStatus == SensorMaster.DEVICE_STATUS_DISABLED) {
                tv_xplane_status.setText("Disabled");
                tv_xplane_status.setTextColor(Color.BLACK);
            } else {
                tv_xplane_status.setText("Unavailable");
                tv_xplane_status.setTextColor(Color.RED);
            }
        }


    }

    /**
     * Maps a source code to a label and a colour, and shows dt truncated to whole milliseconds
     * only when it is below 10000; for example 16.7 shows "16 ms" and 12000 shows "-". With no
     * source the interval is always "-", and a code not listed leaves both views unchanged.
     */
    private void updateValue(TextView tv, TextView tv_dt,int src,double dt)  {
        switch (src) {
            case SensorMaster.SENSOR_SOURCE_NONE:
                tv.setText("no data");
                tv.setTextColor(Color.RED);
                tv_dt.setText("-");
                break;
            case SensorMaster.SENSOR_SOURCE_INTERNAL:
                tv.setText("Internal");
                tv.setTextColor(Color.GREEN);
                if (dt<10000) {tv_dt.setText(String.format(Locale.US,"%d ms",(int)dt));} else tv_dt.setText("-");
                break;
            case SensorMaster.SENSOR_SOURCE_AEFIS:
                tv.setText("A-EFIS");
                tv.setTextColor(Color.GREEN);
                if (dt<10000) {tv_dt.setText(String.format(Locale.US,"%d ms",(int)dt));} else tv_dt.setText("-");
                break;
            case SensorMaster.SENSOR_SOURCE_XPLANE:
                tv.setText("X-Plane");
                tv.setTextColor(Color.BLUE);
                if (dt<10000) {tv_dt.setText(String.format(Locale.US,"%d ms",(int)dt));} else tv_dt.setText("-");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("Fragment11SensorStatus","Fragment11SensorStatus.onClick");

        // The mapping reads the button's checked state after the click: a checked Off button
        // stores 0 and a checked On button stores 1, and each button stores the opposite value
        // when it is unchecked.
        if (v == rb_xplane_off) {
            Options.update_pref_sensors_xplane(((RadioButton) v).isChecked() ? 0 : 1);
        } else if (v == rb_xplane_on){
            Options.update_pref_sensors_xplane(((RadioButton) v).isChecked() ? 1 : 0);
        }
    }

}
