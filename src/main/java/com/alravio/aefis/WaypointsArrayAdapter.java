/*
 * Backs a ListView of waypoints directly with the shared Waypoints.points list, so inserting
 * through the adapter changes the global flight plan. getView fills one recycled row per waypoint
 * and tags every clickable child with its Waypoint. onClick turns a click back into the Waypoint
 * and its list index and forwards it to a single row-button listener, which tells the buttons
 * apart by view id. The mode field chooses whether rows show edit/delete buttons or up/down
 * reorder buttons.
 */
package com.alravio.aefis;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

class WaypointsArrayAdapter  extends ArrayAdapter<Waypoint> implements View.OnClickListener{

    public interface MyRowButtonListener {
        void onRowButtonClick(Waypoint w, int index, View v);
    }

    private final MyRowButtonListener mRowButtonListener;
    private final LayoutInflater mLayoutInflater;
    /**
     * mode is read only in getView, so after setMode the rows change only when they are rebound.
     */
    private int mode=0; // 0=edit, 1=orderUpDown

    public WaypointsArrayAdapter(Context context, MyRowButtonListener buttonListener) {
        // ArrayAdapter keeps a reference to the list it is given, not a copy, so adapter edits and
        // Waypoints edits act on the same list.
        super(context, R.layout.activity_fpflightplan_listitem, Waypoints.points);
        Log.d("","WaypointsArrayAdapter.constructor");
        mRowButtonListener = buttonListener;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Log.d("","WaypointsArrayAdapter.getView position="+position+"  v="+v);
        Waypoint w = Waypoints.points.get(position);
        if(v == null){
            v = mLayoutInflater.inflate(R.layout.activity_fpflightplan_listitem, parent, false);
        }
        // Each child view gets the Waypoint as its tag because onClick only receives the clicked
        // view and needs the waypoint from it.
        v.setTag(w);

        // index number
        final Button bo =  v.findViewById(R.id.b_order);
        bo.setTag(w);
        bo.setOnClickListener(this);

        // name & coords
        TextView tv = v.findViewById(R.id.tv_name);
        tv.setTag(w);
        tv.setText(w.name);
        TextView tv_coords =  v.findViewById(R.id.tv_coords);
        tv_coords.setTag(w);
        tv_coords.setText(String.format("%s %s", Options.Coord_String((float) w.lat, -1, false), Options.Coord_String((float) w.lon, -1, false)));
        TextView tv_distance =  v.findViewById(R.id.tv_distance);
        tv_distance.setTag(w);
        // lastTS is 0 after loading and stays that way until a positive timestamp arrives through
        // set_cur. Until then no distance or bearing is shown, rather than values measured from
        // the home point.
        if (Waypoints.lastTS > 0) {
            double dist = MyMath.calculateDistance(Waypoints.lastLat, Waypoints.lastLon, w.lat, w.lon);
            double bearing = MyMath.getbearing(Waypoints.lastLat * Math.PI / 180, Waypoints.lastLon * Math.PI / 180, w.lat * Math.PI / 180, w.lon * Math.PI / 180) * 180 / Math.PI;
            tv_distance.setText(String.format(Locale.US, "%.1f %s, %.0f°", Options.Distance_SI2Unit((float) dist, -1), Options.Distance_UnitString(-1), bearing));
        }else{
            tv_distance.setText("");
        }

        // edit & delete buttons
        ImageButton b_edit =  v.findViewById(R.id.b_edit);
        b_edit.setTag(w);
        b_edit.setOnClickListener(this);
        b_edit.setVisibility(this.mode==0?View.VISIBLE:View.GONE);
        ImageButton b_delete =  v.findViewById(R.id.b_delete);
        b_delete.setTag(w);
        b_delete.setOnClickListener(this);
        b_delete.setVisibility(this.mode==0?View.VISIBLE:View.GONE);

        // up and down
        ImageButton b_up =  v.findViewById(R.id.b_up);
        b_up.setTag(w);
        b_up.setOnClickListener(this);
        b_up.setVisibility(this.mode==1?View.VISIBLE:View.GONE);
        // The first row cannot move up and the last row cannot move down, so the reorder listener
        // never receives an index past either end.
        b_up.setEnabled(position>0);
        ImageButton b_down =  v.findViewById(R.id.b_down);
        b_down.setTag(w);
        b_down.setOnClickListener(this);
        b_down.setVisibility(this.mode==1?View.VISIBLE:View.GONE);
        b_down.setEnabled(position<Waypoints.points.size()-1);

        // if destination, change color
        Waypoint destination = Waypoints.get_des();
        // The destination is compared by object identity. That row's order button gets its own
        // colors and is disabled, so the current destination cannot be selected again.
        if (destination==w){
            bo.setBackgroundColor(0xff008080);
            bo.setTextColor(0xffffffff);
            bo.setText(String.format(Locale.US, "%d", position + 1));
            bo.setEnabled(false);
        }else{
            bo.setBackgroundColor(0xffcccccc);
            bo.setTextColor(0xff007aff);
            bo.setText(String.format(Locale.US, "%d", position + 1));
            bo.setEnabled(true);
        }
        return v;
    }

    public void addObject(Context context){
        Log.d("","WaypointsArrayAdapter.addObject");
        // Appends a placeholder at 0,0 to the end of the shared list and saves it right away, so
        // the new entry survives even if it is never edited.
        insert(new Waypoint("New waypoint", 0, 0),Waypoints.points.size());
        Waypoints.points_save(context);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        Log.d("","WaypointsArrayAdapter.onClick");
        if (v==null){
            Log.d("","WaypointsArrayAdapter.onClick ERROR v=null");
            return;
        }
        // The tag was set in getView; a view with no Waypoint tag is ignored.
        Waypoint w = (Waypoint)v.getTag();
        if (w==null){
            Log.d("","WaypointsArrayAdapter.onClick ERROR w=null");
            return;
        }
        // The index is looked up at click time, so it matches the current list order even after
        // rows were moved.
        int index = Waypoints.points.indexOf(w);
        Log.d("","WaypointsArrayAdapter.onClick index="+index);
        // All five buttons forward the same call; the listener reads v's id to decide what to do,
        // and clicks from any other id are dropped.
        if (v.getId() == R.id.b_order) {
            Log.d("","WaypointsArrayAdapter.onClick b_order");
            mRowButtonListener.onRowButtonClick(w,index,v);
        } else if (v.getId() == R.id.b_delete) {
            Log.d("","WaypointsArrayAdapter.onClick b_delete");
            mRowButtonListener.onRowButtonClick(w,index,v);
        } else if (v.getId() == R.id.b_edit) {
            Log.d("","WaypointsArrayAdapter.onClick b_edit");
            mRowButtonListener.onRowButtonClick(w, index, v);
        } else if (v.getId() == R.id.b_up) {
            Log.d("","WaypointsArrayAdapter.onClick b_up");
            mRowButtonListener.onRowButtonClick(w,index, v);
        } else if (v.getId() == R.id.b_down) {
            Log.d("","WaypointsArrayAdapter.onClick b_down");
            mRowButtonListener.onRowButtonClick(w,index, v);
        }
    }

    public void setMode(int mode){
        this.mode = mode;
    }
}
