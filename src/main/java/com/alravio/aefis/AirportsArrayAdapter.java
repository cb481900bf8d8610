/*
 * Shows airports in an Android list and lets the user narrow it by name, add a row's airport, and
 * see its distance and bearing from the last known position. Two lists are kept: mAirports.mList
 * holds every airport, and mList holds the rows currently shown. AirportsFilter builds a new shown
 * list, then swaps it into mList and refreshes the view. getCount and getView read only mList.
 * Each row's views carry their Airport as a tag, so onClick can find which airport was pressed.
 */
package com.alravio.aefis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

class AirportsArrayAdapter extends ArrayAdapter<Airport> implements View.OnClickListener, Filterable {
  public interface MyRowButtonListener {
    void onRowButtonClick( Airport w, int index, View v);
  }
  private final LayoutInflater mLayoutInflater;
  private final Airports mAirports;
  /**
   * Starts as the full list, then is replaced by each filter result.
   */
  private ArrayList<Airport> mList;
  private AirportsFilter mAirportsFilter;
  private final MyRowButtonListener mRowButtonListener;

  private class AirportsFilter extends Filter {

    @SuppressWarnings("unchecked")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();
      // A null or empty query yields the full list object itself rather than a copy.
      if (constraint == null || constraint.length() == 0) {
        // No filter implemented we return all the list
        results.values = mAirports.mList;
        results.count = mAirports.mList.size();
      } else {
        // We perform filtering operation
        ArrayList<Airport> nList;
        nList = new ArrayList<>();
        // Both sides are upper-cased, so the match ignores case. For example "teg" becomes "TEG",
        // which matches a name such as "Berlin Tegel".
        String constraint0=constraint.toString().toUpperCase();
        for (Airport w : mAirports.mList) {
          if (w.name.toUpperCase().contains(constraint0))
            nList.add(w);
        }
        results.values = nList;
        results.count = nList.size();

      }
      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

      if (results == null) {
        return;
      }
      if (results.values == null) {
        return;
      }
      // Now we have to inform the adapter about the new list filtered
      mList = (ArrayList<Airport>) results.values;
      notifyDataSetChanged();

    }
  }

  // constructor
  AirportsArrayAdapter( Context context, Airports ls, MyRowButtonListener rowButtonListener ) {
    // The full list is passed to the superclass, but getCount and getView override it and use
    // mList.
    super(context, R.layout.activity_fpairports_listitem, ls.mList);
    Log.d("", "AirportsArrayAdapter.constructor");
    mAirports = ls;
    mList=ls.mList;
    this.mRowButtonListener = rowButtonListener;
    mLayoutInflater =
        (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
  }

  public int getCount() {
    // Counting mList keeps the number of rows in step with the filtered list.
    return mList.size();
  }
  public Airport getItem(int position) {
    return null;
  }
  public long getItemId(int position) {
    return 0;
  }
  public int getItemViewType(int position) {
    return 0;
  }
  public int getViewTypeCount() {
    return 1;
  }
  @SuppressLint({"InflateParams", "SetTextI18n"})
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if ( view==null )
      view = mLayoutInflater.inflate(R.layout.activity_fpairports_listitem, parent, false);
    // The tag is cleared before the bounds checks, so a recycled view returned early keeps no
    // airport from its previous row.
    view.setTag(null);
    if (mList.size()==0) return view;
    if (position < 0) {
      return view;
    }
    if (position >= mList.size()) {
      return view;
    }
    final Airport w = mList.get(position);
    view.setTag(w);
    TextView textview = view.findViewById(R.id.tv_name);
    textview.setTag(w);
    textview.setText(String.format("%s",w.name));
    textview = view.findViewById(R.id.tv_distance);
    textview.setTag(w);
    // A positive lastTS is taken to mean a position is known; otherwise the distance text is left
    // blank.
    if (Waypoints.lastTS>0) {
      double d = MyMath.calculateDistance(Waypoints.lastLat, Waypoints.lastLon, w.lat, w.lon);
      // getbearing works in radians, so the degrees are converted on the way in and the result is
      // converted back.
      double b = MyMath.getbearing(
          Waypoints.lastLat * Math.PI / 180, Waypoints.lastLon * Math.PI / 180,
          w.lat * Math.PI / 180, w.lon * Math.PI / 180
      ) * (180 / Math.PI);
      // Locale.US forces a dot as the decimal separator; the distance is converted from SI to the
      // unit chosen in Options.
      textview.setText(String.format(Locale.US, "%.0f %s, %.1f°"
          , Options.Distance_SI2Unit((float) d, -1), Options.Distance_UnitString(-1), b
      ));
    } else
      textview.setText("");
    Button button = view.findViewById(R.id.b_airport_add);
    button.setTag(w);
    // The adapter itself handles the button's clicks and finds the airport through the tag.
    button.setOnClickListener(this);

    return view;
  }
  @Override
  public Filter getFilter() {
    // The filter is created once on first request and then reused.
    if (mAirportsFilter == null) {
      mAirportsFilter = new AirportsFilter();
    }
    return mAirportsFilter;
  }


  public void onClick(View v) {
    Log.d("","AirportsArrayAdapter.onClick");
    if (v==null) {
      Log.d("", "AirportsArrayAdapter.onClick ERROR v=null");
      return;
    }
    Airport w = (Airport) v.getTag();
    if (w==null) {
      Log.d("", "AirportsArrayAdapter.onClick ERROR w=null");
      return;
    }
    // This is the index in the full list, not the filtered row position; indexOf gives -1 if the
    // airport is absent.
    int index=mAirports.mList.indexOf(w);
    Log.d("","AirportsArrayAdapter.onClick index="+index);
    // Only clicks from the add button are passed on to the listener.
    if (v.getId()==R.id.b_airport_add) {
      Log.d("","AirportsArrayAdapter.onClick b_airport_add");
      mRowButtonListener.onRowButtonClick( w, index, v);
    }
  }

}
