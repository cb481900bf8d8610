/*
 * Lets the user pick an airport and append it to the flight plan. On creation the shared airport
 * list is sorted by distance from the last known position when Waypoints.lastTS is positive,
 * otherwise from the home coordinates in Options, and is then shown through AirportsArrayAdapter.
 * Typing in the edit text filters the adapter. A row's add button appends a Waypoint built from
 * that airport, saves the points, and closes the screen with RESULT_OK.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

public class ActivityFPAirports extends Activity implements AirportsArrayAdapter.MyRowButtonListener, TextWatcher
{
    private MyApp mApp;

    private EditText mEditText;
    private ListView mListView;
    private AirportsArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("", "ActivityFPAirports.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fpairports);
        MyUtils.applyFullscreen(this, Options.pref_display_fullscreen);
        mApp = (MyApp)getApplication();

        Log.d("", "ActivityFPAirports.sorting");
        // The sort works on the same mApp.mAirports object that the adapter receives below, so it
        // must run before the adapter is built for rows to appear nearest first.
        if (Waypoints.lastTS > 0)
            mApp.mAirports.airports_sortbydistancefrom(Waypoints.lastLat, Waypoints.lastLon);
        else
            mApp.mAirports.airports_sortbydistancefrom(Options.pref_flightplan_home_lat, Options.pref_flightplan_home_lon);

        mListView = (ListView)findViewById(R.id.airports_listview);
        mEditText = (EditText)findViewById(R.id.airports_edittext);
        mEditText.addTextChangedListener(this);

        mAdapter = new AirportsArrayAdapter(this, mApp.mAirports, this);
        mListView.setAdapter(mAdapter);
    }


    @Override
    public void onRowButtonClick (Airport obj, int position, View view)
    {
        Log.d("", "ActivityFPAirports.onRowButtonClick");

        switch (view.getId())
        {
            case R.id.b_airport_add:
            {
                // The waypoint is added and saved before the result is set, so the caller sees
                // RESULT_OK only after the plan already holds the new point; no result data is
                // passed back.
                actionAdd(position);
                setResult(RESULT_OK, null);
                finish();
                break;
            }
        }

    }

    private void actionAdd(int position)
    {
        Log.d("", "ActivityFPAirports.actionAdd");
        Airport ap = mApp.mAirports.mList.get(position);

        Waypoint newwp = new Waypoint(ap.name, ap.lat, ap.lon);
        // The airport goes to the end of the plan, and the whole point list is saved at once.
        Waypoints.points.add(newwp);
        Waypoints.points_save(getApplicationContext());

        mApp.toast("\"" + ap.name + "\" added in flight plan!");

        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // The filter gets the full current text on every change; the other two TextWatcher
        // callbacks stay empty because this one is enough.
        mAdapter.getFilter().filter(s);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }
}
