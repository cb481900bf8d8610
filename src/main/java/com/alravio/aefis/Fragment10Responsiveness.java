/*
 * Settings page with six centred seek bars that set responsiveness for AHRS, airspeed, vertical
 * speed, compass, ball and turn coordinator, each with a text label showing its signed value.
 * loadViewData copies the static Options values into the bars and labels. onProgressChanged goes
 * the other way, storing a bar's position through the matching Options.update_ call and rebuilding
 * its label from the stored value. The reset button moves all six bars to position 0, and
 * sensitivityString turns a value into label text.
 */
package com.alravio.aefis;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class Fragment10Responsiveness extends FragmentCustom implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{

    /**
     * Each bar has its own label; the airspeed bar and label are tied to the hspeed preference,
     * not one named airspeed.
     */
    private Button b_responsiveness_default;
    private MySeekBarCenter sb_responsiveness_ahrs;
    private MySeekBarCenter sb_responsiveness_airspeed;
    private MySeekBarCenter sb_responsiveness_vspeed;
    private MySeekBarCenter sb_responsiveness_compass;
    private MySeekBarCenter sb_responsiveness_ball;
    private MySeekBarCenter sb_responsiveness_turncoordinator;
    private TextView tv_responsiveness_ahrs_pos;
    private TextView tv_responsiveness_airspeed_pos;
    private TextView tv_responsiveness_vspeed_pos;
    private TextView tv_responsiveness_compass_pos;
    private TextView tv_responsiveness_ball_pos;
    private TextView tv_responsiveness_turncoordinator_pos;

    public Fragment10Responsiveness () {}

    /**
     * Same argument scheme as the other option pages, except that the narrow-width flag is false
     * here.
     */
    public static Fragment10Responsiveness newInstance(int sectionNumber)
    {
        Log.d("Fragment10Responsivenes", "newInstance");

        Fragment10Responsiveness fragment = new Fragment10Responsiveness();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_TITLE, "Responsiveness");

        args.putBoolean(ARG_HASSV, true);
        args.putBoolean(ARG_HASTEXTFIELDS, false);
        args.putBoolean(ARG_HASBACKBUTTON, false);
        args.putBoolean(ARG_HASNARROWWIDTH, false);
        args.putInt(ARG_UPDATEINTERVALMSEC, 0);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("Fragment10Responsivenes", "OnCreateView");

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment10_responsiveness, container, false);

        // The root list here is ll_responsiveness; it is widened to the inherited contentwidth and
        // requestLayout makes the change apply.
        LinearLayout ll_options = rootView.findViewById(R.id.ll_responsiveness);
        ll_options.getLayoutParams().width = contentwidth;
        ll_options.requestLayout();

        // Registers this fragment for clicks and seek-bar changes before the fields are assigned;
        // the callbacks compare against the fields only once events arrive.
        setupView(ll_options);

        sb_responsiveness_ahrs = rootView.findViewById(R.id.sb_responsiveness_ahrs);
        sb_responsiveness_airspeed = rootView.findViewById(R.id.sb_responsiveness_airspeed);
        sb_responsiveness_vspeed = rootView.findViewById(R.id.sb_responsiveness_vspeed);
        sb_responsiveness_compass = rootView.findViewById(R.id.sb_responsiveness_compass);
        sb_responsiveness_ball = rootView.findViewById(R.id.sb_responsiveness_ball);
        sb_responsiveness_turncoordinator = rootView.findViewById(R.id.sb_responsiveness_turncoordinator);
        tv_responsiveness_ahrs_pos = rootView.findViewById(R.id.tv_responsiveness_ahrs_pos);
        tv_responsiveness_airspeed_pos = rootView.findViewById(R.id.tv_responsiveness_airspeed_pos);
        tv_responsiveness_vspeed_pos = rootView.findViewById(R.id.tv_responsiveness_vspeed_pos);
        tv_responsiveness_compass_pos = rootView.findViewById(R.id.tv_responsiveness_compass_pos);
        tv_responsiveness_ball_pos = rootView.findViewById(R.id.tv_responsiveness_ball_pos);
        tv_responsiveness_turncoordinator_pos = rootView.findViewById(R.id.tv_responsiveness_turncoordinator_pos);

        b_responsiveness_default = rootView.findViewById(R.id.b_responsiveness_default);
        // setOnClickListener replaces any listener set before, so this covers the reset button
        // whether or not setupView already reached it.
        b_responsiveness_default.setOnClickListener(this);
        
        // Runs after every lookup, since it calls setPosition and setText on these fields.
        loadViewData();

        return rootView;
    }

    @Override
    public void setupView (ViewGroup vg)
    {
        Log.d("Fragment10Responsivenes", "setupView children=" + vg.getChildCount());
        super.setupView(vg);
        // Unlike the other pages, the ViewGroup test is an else-if, so a child matched as Button
        // or MySeekBarCenter is not walked further. Each MySeekBarCenter found gets this fragment
        // as its change listener, and other ViewGroups are walked so nested controls are reached.
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View nextChild = vg.getChildAt(i);
            if (nextChild instanceof Button) {
                Log.d("Fragment10Responsivenes", "setupView view " + i + ": Button " + ((Button) nextChild).getText());
                nextChild.setOnClickListener(this);
            }
            else if (nextChild instanceof MySeekBarCenter) {
                ((MySeekBarCenter) nextChild).setOnSeekBarChangeListener(this);
            }
            else if (nextChild instanceof ViewGroup) {
                Log.d("Fragment10Responsivenes", "setupView view " + i + ": ViewGroup");
                setupView((ViewGroup) nextChild);
            }
            else {
                Log.d("Fragment10Responsivenes", "setupView view " + i + ": unknown");
            }
        }
    }

    @Override
    public void loadViewData()
    {
        Log.d("Fragment10Responsivenes", "loadViewData");

        super.loadViewData();

        // The cast to int drops any fraction toward zero, e.g. a stored 2.9 puts the bar at 2 and
        // -1.5 puts it at -1.
        sb_responsiveness_ahrs.setPosition((int) Options.pref_responsiveness_ahrs);
        sb_responsiveness_airspeed.setPosition((int) Options.pref_responsiveness_hspeed);
        sb_responsiveness_vspeed.setPosition((int) Options.pref_responsiveness_vspeed);
        sb_responsiveness_compass.setPosition((int) Options.pref_responsiveness_compass);
        sb_responsiveness_ball.setPosition((int) Options.pref_responsiveness_ball);
        sb_responsiveness_turncoordinator.setPosition((int) Options.pref_responsiveness_turncoordinator);

        // Labels are built from the stored values, not read back from the bars, so they show what
        // Options holds.
        tv_responsiveness_ahrs_pos.setText(sensitivityString(Options.pref_responsiveness_ahrs));
        tv_responsiveness_airspeed_pos.setText(sensitivityString(Options.pref_responsiveness_hspeed));
        tv_responsiveness_vspeed_pos.setText(sensitivityString(Options.pref_responsiveness_vspeed));
        tv_responsiveness_compass_pos.setText(sensitivityString(Options.pref_responsiveness_compass));
        tv_responsiveness_ball_pos.setText(sensitivityString(Options.pref_responsiveness_ball));
        tv_responsiveness_turncoordinator_pos.setText(sensitivityString(Options.pref_responsiveness_turncoordinator));
    }

    @Override
    public void onClick(View v)
    {
        Log.d("Fragment10Responsivenes", "onClick");
        // Moves all six bars to the centre position 0. This method writes nothing to Options
        // itself; stored values change only in onProgressChanged.
        if (v == b_responsiveness_default) {
            sb_responsiveness_ahrs.setPosition(0);
            sb_responsiveness_airspeed.setPosition(0);
            sb_responsiveness_vspeed.setPosition(0);
            sb_responsiveness_compass.setPosition(0);
            sb_responsiveness_ball.setPosition(0);
            sb_responsiveness_turncoordinator.setPosition(0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        Log.d("Fragment10Responsivenes", "onProgressChanged");
        // fromUser is not checked, so a change raised from code is stored just like a drag. The
        // value written is getPosition, not the raw progress, and the label is then rebuilt from
        // the Options field after the update. At most one branch matches, because the bar is
        // compared by reference with six distinct fields.
        if (seekBar == sb_responsiveness_ahrs) {
            Options.update_pref_responsiveness_ahrs(((MySeekBarCenter) seekBar).getPosition());
            tv_responsiveness_ahrs_pos.setText(sensitivityString(Options.pref_responsiveness_ahrs));
        }
        if (seekBar == sb_responsiveness_airspeed) {
            Options.update_pref_responsiveness_hspeed(((MySeekBarCenter) seekBar).getPosition());
            tv_responsiveness_airspeed_pos.setText(sensitivityString(Options.pref_responsiveness_hspeed));
        }
        if (seekBar == sb_responsiveness_vspeed) {
            Options.update_pref_responsiveness_vspeed(((MySeekBarCenter) seekBar).getPosition());
            tv_responsiveness_vspeed_pos.setText(sensitivityString(Options.pref_responsiveness_vspeed));
        }
        if (seekBar == sb_responsiveness_compass) {
            Options.update_pref_responsiveness_compass(((MySeekBarCenter) seekBar).getPosition());
            tv_responsiveness_compass_pos.setText(sensitivityString(Options.pref_responsiveness_compass));
        }
        if (seekBar == sb_responsiveness_ball) {
            Options.update_pref_responsiveness_ball(((MySeekBarCenter) seekBar).getPosition());
            tv_responsiveness_ball_pos.setText(sensitivityString(Options.pref_responsiveness_ball));
        }
        if (seekBar == sb_responsiveness_turncoordinator) {
            Options.update_pref_responsiveness_turncoordinator(((MySeekBarCenter) seekBar).getPosition());
            tv_responsiveness_turncoordinator_pos.setText(sensitivityString(Options.pref_responsiveness_turncoordinator));
        }
    }

    /**
     * Only logs; the listener interface requires this callback, and all storing happens in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        Log.d("Fragment10Responsivenes", "onStartTrackingTouch");
    }

    /**
     * Only logs; nothing is stored when the drag ends, since each progress change has already been
     * written.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        Log.d("Fragment10Responsivenes", "onStopTrackingTouch");
    }

    // signed label for a seekbar position, "-" for the center
    private String sensitivityString(float pos)
    {
        // The value is cut to int first and then signed: 3.7 gives 3 and "+3", -2.5 gives -2 and
        // "-2", and 0.9 gives 0 and "-". The minus sign for negatives comes from %d itself, and
        // Locale.US keeps ASCII digits whatever the device locale.
        int i = (int) pos;
        if (i > 0) {
            return String.format(Locale.US, "+%d", i);
        }
        else if (i < 0) {
            return String.format(Locale.US, "%d", i);
        }
        else {
            return "-";
        }
    }

}
