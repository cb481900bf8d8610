/*
 * Shows and edits the flight plan held in the shared static Waypoints list, through a ListView
 * backed by WaypointsArrayAdapter, an add popup menu and per-row buttons. Each change to
 * Waypoints.points is saved with points_save and followed by refreshView, which redraws the rows
 * and switches between the list and the empty-plan text. Waypoints.desIndex marks the destination,
 * and insert, delete and move actions shift it so it keeps pointing at the same waypoint. mMode
 * toggles between normal and reorder mode and is passed to the adapter.
 */
package com.alravio.aefis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Fragment02FlightPlan
        extends FragmentCustom
        implements AdapterView.OnItemLongClickListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener, WaypointsArrayAdapter.MyRowButtonListener {

	private MyApp mApp = null;
	private ListView mListView = null;
	private WaypointsArrayAdapter mAdapter = null;
	/**
	 * 0 is normal mode and 1 is reorder mode; only the reorder button changes it.
	 */
	private int mMode = 0;

	private Button b_Add = null;
	private Button b_Reorder = null;
	private TextView tv_flightplan_empty = null;

	/**
	 * Packs the section number and this screen's fixed settings into the arguments bundle: title
	 * "Flight plan", every flag false and an update interval of 0.
	 */
	public static Fragment02FlightPlan newInstance(int sectionNumber) {
		Log.d("", "Fragment02FlightPlan.newInstance");
		Fragment02FlightPlan fragment = new Fragment02FlightPlan();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		args.putString(ARG_TITLE, "Flight plan");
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
		Log.d("Fragment02FlightPlan", "OnCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		mApp = MyApp.getReference(getActivity());
		View rootView = inflater.inflate(R.layout.fragment02_flightplan, container, false);
		mListView = (ListView) rootView.findViewById(R.id.lv_flightplan);
		mAdapter = new WaypointsArrayAdapter(mApp, this);
		mListView.setAdapter(mAdapter);
		mListView.setLongClickable(true);
		mListView.setOnItemLongClickListener(this);
		// Scrolls to the current destination; the bounds check skips a desIndex left outside a
		// shorter list, and index 0 needs no scroll.
		if (Waypoints.desIndex > 0 && Waypoints.desIndex < Waypoints.points.size())
			mListView.setSelection(Waypoints.desIndex);
		b_Add = (Button) rootView.findViewById(R.id.b_add);
		b_Add.setOnClickListener(this);
		b_Reorder = (Button) rootView.findViewById(R.id.b_reorder);
		b_Reorder.setOnClickListener(this);
		tv_flightplan_empty = (TextView) rootView.findViewById(R.id.tv_flightplan_empty);
		// Called last because refreshView returns early until the adapter and empty-text view are
		// set.
		refreshView();
		return rootView;
	}

	@Override
	public void setupView(ViewGroup view) {
		Log.d("Fragment02FlightPlan", "setupView children=" + view.getChildCount());
		super.setupView(view);
		// Walks the view tree recursively, making this fragment the click listener of every Button
		// at any depth; children that are not ViewGroups, buttons included, take the else branch
		// and are only logged.
		for (int i = 0; i < view.getChildCount(); i++) {
			View v = view.getChildAt(i);
			if (v instanceof Button) {
				Log.d("Fragment02FlightPlan", "setupView view " + i + ": Button " + ((Button) v).getText());
				v.setOnClickListener(this);
			}
			if (v instanceof ViewGroup) {
				Log.d("Fragment02FlightPlan", "setupView view " + i + ": ViewGroup");
				setupView((ViewGroup) v);
			} else {
				Log.d("Fragment02FlightPlan", "setupView view " + i + ": unknown");
			}
		}
	}

	@Override
	public void step(int _step) {
		super.step(_step);
		// Refreshes once every 100 steps, on steps 2, 102, 202 and so on.
		if (_step % 100 == 2) {
			Log.d("Fragment02FlightPlan", "step");
			refreshView();
		}
	}

	@Override
	public void onResume() {
		Log.d("Fragment02FlightPlan", "onResume");
		super.onResume();
		refreshView();
	}

	private void refreshView() {
		// step or onResume can arrive before onCreateView has built the views, so the method does
		// nothing until they exist.
		if (mAdapter == null) return;
		if (tv_flightplan_empty == null) return;
		mAdapter.notifyDataSetChanged();
		tv_flightplan_empty.setVisibility(Waypoints.points.size() == 0 ? View.VISIBLE : View.GONE);
		mListView.setVisibility(Waypoints.points.size() == 0 ? View.GONE : View.VISIBLE);
		// Reordering needs at least two waypoints to swap, so the button is disabled below that.
		b_Reorder.setEnabled(Waypoints.points.size() > 1);
	}

	@Override
	public void onClick(View v) {
		Log.d("Fragment02FlightPlan", "onClick");
		if (v == null) return;
		if (v.getId() == R.id.b_add) {
			Log.d("Fragment02FlightPlan", "onClick b_add");
			PopupMenu menu = new PopupMenu(mApp, v);
			menu.setOnMenuItemClickListener(this);
			MenuInflater menuInflater = menu.getMenuInflater();
			menuInflater.inflate(R.menu.menu_fpaddwaypoint, menu.getMenu());
			menu.show();
		} else if (v.getId() == R.id.b_reorder) {
			Log.d("Fragment02FlightPlan", "onClick b_reorder");
			// Flips between 0 and 1: from 0 it enters reorder mode, from 1 it returns to normal.
			mMode = (mMode + 1) % 2;
			if (mMode == 0) { // Back to NORMAL mode
				b_Add.setVisibility(View.VISIBLE);
				b_Reorder.setText("Reorder");
			} else { // enter REORDER mode
				b_Add.setVisibility(View.GONE);
				b_Reorder.setText("Done");
			}
			mAdapter.setMode(mMode);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		Log.d("Fragment02FlightPlan", "onMenuItemClick");
		if (menuItem.getItemId() == R.id.mi_wp_insertCurrent) {
			Log.d("Fragment02FlightPlan", "onMenuItemClick mi_wp_inserCurrent");
			actionInsertCurrent();
		} else if (menuItem.getItemId() == R.id.mi_wp_addHome) {
			Log.d("Fragment02FlightPlan", "onMenuItemClick mi_wp_addHome");
			actionAddHome();
		} else if (menuItem.getItemId() == R.id.mi_wp_addAirport) {
			Log.d("Fragment02FlightPlan", "onMenuItemClick mi_wp_addAirport");
			actionAddAirport();
		} else if (menuItem.getItemId() == R.id.mi_wp_addCurrent) {
			Log.d("Fragment02FlightPlan", "onMenuItemClick mi_wp_addCurrent");
			actionAddCurrent();
		} else if (menuItem.getItemId() == R.id.mi_wp_addCustom) {
			Log.d("Fragment02FlightPlan", "onMenuItemClick mi_wp_addCustom");
			actionAddCustom();
		} else {
			// Unknown items return false so the event stays unconsumed; handled ones fall through
			// to the refresh and return true.
			return false;
		}
		refreshView();
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
		Log.d("Fragment02FlightPlan", "onItemLongClick " + position);
		actionSetDestination(position);
		return true;
	}

	@Override
	public void onRowButtonClick(Waypoint waypoint, int position, View v) {
		Log.d("Fragment02FlightPlan", "onRowButtonClick");
		// Row buttons are told apart by view id; b_order sets the destination just like a long
		// press on the row.
		if (v.getId() == R.id.b_order) {
			actionSetDestination(position);
		} else if (v.getId() == R.id.b_edit) {
			actionEdit(position);
		} else if (v.getId() == R.id.b_delete) {
			actionDelete(position);
		} else if (v.getId() == R.id.b_up) {
			actionMoveUp(position);
		} else if (v.getId() == R.id.b_down) {
			actionMoveDown(position);
		}
	}

	// ACTIONS

	private void actionEdit(final int wpindex) {
		Log.d("Fragment02FlightPlan", "actionEdit");
		// Rejects positions outside the list before opening the edit dialog.
		if (wpindex < 0 || wpindex >= Waypoints.points.size()) {
			Log.d("Fragment02FlightPlan", "actionEdit ERROR wpindex=" + wpindex);
			return;
		}
		ActivityFPWaypoint.showDialog(getActivity(), "Edit Waypoint", wpindex);
		refreshView();
	}

	private void actionInsertCurrent() {
		Log.d("Fragment02FlightPlan", "actionInsertCurrent");
		// A negative lastTS means no position fix has been recorded yet.
		if (Waypoints.lastTS < 0){
			mApp.toast("Current location not known");
			return;
		}
		// The name carries the UTC hour and minute, so at 14:05 UTC it becomes "Loc Z1405".
		SimpleDateFormat dfz = new SimpleDateFormat("HHmm", Locale.US);
		dfz.setTimeZone(TimeZone.getTimeZone("gmt"));
		String name = "Loc Z" + dfz.format(Calendar.getInstance().getTime());
		Waypoint wp = new Waypoint(name, Waypoints.lastLat, Waypoints.lastLon);
		// The new point goes just before the destination, and desIndex moves up by one so it still
		// names the same waypoint: with desIndex 2, the point lands at 2, the old destination
		// shifts to 3 and set_des(3) follows. Without a valid destination the point goes to the
		// front.
		if (Waypoints.desIndex >= 0 && Waypoints.desIndex < Waypoints.points.size()) {
			Waypoints.points.add(Waypoints.desIndex, wp);
			Waypoints.set_des(Waypoints.desIndex + 1);
		} else {
			Waypoints.points.add(0, wp);
		}
		Waypoints.points_save(mApp);
		// The fix's age, measured on the elapsedRealtime clock against MAXUPDATE_GPS_MSEC, only
		// picks the wording, "current" or "last known".
		if  (SystemClock.elapsedRealtime() - Waypoints.lastTS < SensorMaster.MAXUPDATE_GPS_MSEC)
			mApp.toast("Current location inserted in flight plan as \"" + name + "\"");
		else
			mApp.toast("Last known location inserted in flight plan as \"" + name + "\"");
		refreshView();
	}

	private void actionAddHome() {
		Log.d("Fragment02FlightPlan", "actionAddHome");
		// Home coordinates come from Options, and the point is appended at the end of the plan.
		Waypoint wp = new Waypoint("Home", Options.pref_flightplan_home_lat, Options.pref_flightplan_home_lon);
		Waypoints.points.add(wp);
		Waypoints.points_save(mApp);
		mApp.toast("Home added in flight plan");
		refreshView();
	}

	private void actionAddAirport() {
		Log.d("Fragment02FlightPlan", "actionAddAirport");
		// Nothing is refreshed here; onResume refreshes the list when this fragment resumes.
		startActivity(new Intent(getActivity(), ActivityFPAirports.class));
	}

	private void actionAddCurrent() {
		Log.d("Fragment02FlightPlan", "actionAddCurrent");
		if (Waypoints.lastTS < 0){
			mApp.toast("Current location not known");
			return;
		}
		SimpleDateFormat dfz = new SimpleDateFormat("HHmm", Locale.US);
		dfz.setTimeZone(TimeZone.getTimeZone("gmt"));
		String name = "Loc Z" + dfz.format(Calendar.getInstance().getTime());
		Waypoint wp = new Waypoint(name, Waypoints.lastLat, Waypoints.lastLon);
		// Appending leaves every earlier index unchanged, so unlike the insert action desIndex
		// needs no adjustment.
		Waypoints.points.add(wp);
		Waypoints.points_save(mApp);
		if  (SystemClock.elapsedRealtime() - Waypoints.lastTS < SensorMaster.MAXUPDATE_GPS_MSEC)
			mApp.toast("Current location added in flight plan as \"" + name + "\"");
		else
			mApp.toast("Last known location added in flight plan as \"" + name + "\"");
		refreshView();
	}

	private void actionAddCustom() {
		Log.d("Fragment02FlightPlan", "actionAddCustom");
		// WPEDIT_WPINDEX_NEW in place of a list index makes the dialog add a waypoint rather than
		// edit one.
		ActivityFPWaypoint.showDialog(getActivity(), "Add custom waypoint", ActivityFPWaypoint.WPEDIT_WPINDEX_NEW);
	}

	private void actionDelete(final int aIndex) {
		Log.d("Fragment02FlightPlan", "actionDelete");
		// The deletion runs only in the positive-button callback; Cancel just dismisses the
		// dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle("Delete waypoint?");
		alertDialogBuilder
				.setMessage("Are you sure you would like to delete this waypoint?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Log.d("Fragment02FlightPlan", String.format("actionDelete  aIndex=%d  desIndex=%d", aIndex, Waypoints.desIndex));
						// The waypoint is looked up when the user confirms; a null result ends the
						// callback with no change and the dialog left open.
						Waypoint wp = Waypoints.getWaypointAtIndex(aIndex);
						if (wp == null) {
							Log.d("Fragment02FlightPlan", "actionDelete  wp==null");
							return;
						}
						mAdapter.remove(wp);
						// The message numbers waypoints from 1, so index 0 is reported as "#1".
						mApp.toast(String.format(Locale.US, "Waypoint #%d deleted from flight plan", aIndex + 1));
						// Deleting a point before the destination shifts the destination left, so
						// desIndex 3 after deleting index 1 becomes 2. Deleting the destination
						// itself keeps the index, so the waypoint that followed becomes the
						// destination and is announced.
						if (aIndex < Waypoints.desIndex) {
							Log.d("Fragment02FlightPlan", String.format("actionDelete  aIndex=%d < desIndex=%d", aIndex, Waypoints.desIndex));
							Waypoints.set_des(Waypoints.desIndex - 1);
						} else {
							Log.d("Fragment02FlightPlan", String.format("actionDelete  aIndex=%d >= desIndex=%d", aIndex, Waypoints.desIndex));
							Waypoints.set_des(Waypoints.desIndex);
							if (aIndex == Waypoints.desIndex) {
								Log.d("Fragment02FlightPlan", "actionDelete  toast");
								Waypoint wpdes = Waypoints.points.get(Waypoints.desIndex);
								if (wpdes != null) {
									mApp.toast("Destination set to \"" + wpdes.name + "\"");
								}
							}
						}
						Waypoints.points_save(mApp);
						dialog.dismiss();
						refreshView();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void actionMoveUp(int wpindex) {
		Log.d("Fragment02FlightPlan", "actionMoveUp");
		// The first row cannot move up.
		if (wpindex - 1 < 0) return;
		// remove returns the waypoint, which is reinserted one slot earlier, swapping it with its
		// upper neighbour.
		Waypoints.points.add(wpindex - 1, Waypoints.points.remove(wpindex) );
		// The destination follows its waypoint: moving index 3 up while desIndex is 3 makes it 2,
		// and while desIndex is 2 makes it 3.
		if (Waypoints.desIndex == wpindex)
			Waypoints.set_des(wpindex - 1);
		else if (Waypoints.desIndex == wpindex - 1)
			Waypoints.set_des(wpindex);
		Waypoints.points_save(mApp);
		refreshView();
	}

	private void actionMoveDown(int wpindex) {
		Log.d("Fragment02FlightPlan", "actionMoveDown");
		// The last row cannot move down.
		if (wpindex + 1 >= Waypoints.points.size()) return;
		Waypoints.points.add(wpindex + 1, Waypoints.points.remove(wpindex) );
		// Mirrors the move-up case: moving index 2 down while desIndex is 2 makes it 3, and while
		// desIndex is 3 makes it 2.
		if (Waypoints.desIndex == wpindex)
			Waypoints.set_des(wpindex + 1);
		else if (Waypoints.desIndex == wpindex + 1)
			Waypoints.set_des(wpindex);
		Waypoints.points_save(mApp);
		refreshView();
	}

	private void actionSetDestination(int wpindex) {
		Log.d("Fragment02FlightPlan", "actionSetDestination");
		// wpindex comes from a long-pressed row position or that row's b_order button, so it
		// refers to a displayed waypoint.
		Waypoints.set_des(wpindex);
		mApp.toast("Destination set to \"" + Waypoints.points.get(wpindex).name + "\"");
		refreshView();
	}

}
