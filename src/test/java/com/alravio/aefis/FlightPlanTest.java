/*
 * Drives the app's flight-plan screens end to end under Robolectric. Each test builds ActivityRoot
 * with root(), brings a pager page forward with show() and feeds GPS fixes through fix(). It then
 * checks views, toasts, started intents, the static Waypoints list and the stored preferences.
 * Waypoints and Options keep static state between tests, so emptyPlan resets the plan, the units
 * and the home base first, and closeRoot tears the root down afterwards. Activities the root
 * launches are read from nextStarted, built over a paused root by start() and dismissed by back(),
 * which resumes the root.
 */
package com.alravio.aefis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** Flight plan jobs: settings (page 0), route view (page 1), list (page 2), airports, waypoint editor, persistence. */
public class FlightPlanTest extends AefisTest {
    /**
     * Controller of the current root activity. root() replaces it, and show, start, back and
     * closeRoot all act on it, so root() must run before any of them.
     */
    private ActivityController<ActivityRoot> rootc;

    @Before
    public void emptyPlan() {
        Waypoints.points.clear(); // static: another test's plan may still be there
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Options.init takes its defaults from the static values another test may have left
        pref("pref_units_coords", 0);
        pref("pref_units_distance", 1); // mi
        home(35.3397f, 25.1803f);
        // A stored radius of 0, so the page-0 test can tell that typing 20 mi really wrote a new
        // value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("pref_flightplan_map_radious", 0).commit();
    }

    @After
    public void closeRoot() {
        // The persistence test destroys its first root itself, and a later root() replaces rootc.
        // The isDestroyed check keeps an already destroyed activity from being driven through
        // pause, stop and destroy a second time.
        if (rootc != null && !rootc.get().isDestroyed()) rootc.pause().stop().destroy();
    }

    /** ActivityRoot after its start-up chain; the sensor timer is stopped, the test steps SensorMaster itself. */
    private ActivityRoot root() {
        rootc = Robolectric.buildActivity(ActivityRoot.class, new Intent(app, ActivityRoot.class)).setup();
        // Six seconds of looper time let the start-up chain's posted work finish before the sensor
        // timer is stopped.
        idle(6000);
        SensorMaster.timerStop();
        idle(100);
        return rootc.get();
    }

    private View show(int page) {
        ViewPager pager = rootc.get().findViewById(R.id.pager);
        // Without smooth scrolling the switch happens at once. The idle then lets the fragment
        // create its view before getFragment(page).getView() is read.
        pager.setCurrentItem(page, false);
        idle(1000);
        return ((FragmentPagerAdapterCustom) pager.getAdapter()).getFragment(page).getView();
    }

    /**
     * A GPS fix from the phone, then SensorMaster's steps: the once-a-second one hands it to Waypoints,
     * and the predicted ground speed has settled on the fix's speed.
     */
    private void fix(double lat, double lon, float speed) {
        gpsFix(lat, lon, 0, speed);
        idle(1100); // the app asks for fixes at least 1 s apart
        // With the timer stopped, the private step method is called directly by reflection, a
        // thousand times, so the per-second step runs and the speed prediction has time to settle.
        for (int i = 0; i < 1000; i++) ReflectionHelpers.callStaticMethod(SensorMaster.class, "step");
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private static void tap(View v, int id) {
        v.findViewById(id).performClick();
    }

    private static void assertToast(String part) {
        String toast = ShadowToast.getTextOfLatestToast(); // MyApp.toast appends to a toast still showing
        // Matching only the end still passes when the message was appended to an earlier toast.
        // The full toast text becomes the failure message.
        assertTrue(toast, toast.endsWith(part));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(View page, int i) {
        // The idle lets the list lay out again after a change. getChildAt counts only the rows on
        // screen, so an index equals a list position only while the list is not scrolled.
        idle(100);
        return ((ListView) page.findViewById(R.id.lv_flightplan)).getChildAt(i);
    }

    /** Taps Add and the given item of its popup menu. */
    private static void addMenu(View page, int item) {
        tap(page, R.id.b_add);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Five items: add home, add current, insert current, add airport and add custom, the five
        // ids the tests use.
        assertEquals(5, menu.getMenu().size());
        menu.getMenu().performIdentifierAction(item, 0);
        idle(100);
    }

    /** The activity the app asked for comes to the front, over the paused root. */
    private <T extends Activity> T start(Class<T> c, Intent intent) {
        // Checks that the intent targets the expected activity before that activity is built from
        // it.
        assertEquals(c.getName(), intent.getComponent().getClassName());
        // The root is paused before the new activity is set up, as happens when one activity
        // covers another. back() resumes the root so it can refresh its pages.
        rootc.pause();
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle(100);
        return a;
    }

    /** The front activity has finished: the root comes back. */
    private void back(Activity front) {
        assertTrue(front.isFinishing());
        rootc.resume();
        idle(100);
    }

    private void home(float lat, float lon) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putFloat("pref_flightplan_home_lat", lat).putFloat("pref_flightplan_home_lon", lon).commit();
    }

    /**
     * Looks for an exact colour match in the (2r+1)×(2r+1) square around (x, y), with both
     * coordinates truncated to ints; r = 2 checks 25 pixels. getPixel throws outside the bitmap,
     * so callers must keep points at least r pixels from every edge.
     */
    private static boolean colourNear(Bitmap bm, double x, double y, int colour, int r) {
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                if (bm.getPixel((int) x + dx, (int) y + dy) == colour) return true;
        return false;
    }

    @Test
    public void page0EditsHomeSetsItToCurrentAndStoresTheRadius() {
        ActivityRoot root = root();
        View page = show(0);
        tap(page, R.id.b_flightplansettings_home_edit);
        Intent intent = nextStarted(root);
        // Editing home passes a special index instead of a list position.
        assertEquals(ActivityFPWaypoint.WPEDIT_WPINDEX_HOME, intent.getIntExtra("WPEDIT_WPINDEX", 0));
        ActivityFPWaypoint editor = start(ActivityFPWaypoint.class, intent);
        View e = editor.getWindow().getDecorView();
        // Home has no name field.
        assertEquals(View.GONE, e.findViewById(R.id.edit_waypoint_name).getVisibility());
        type(e, R.id.et_lat_d, "10.5");
        tap(e, R.id.rb_lat_s);
        type(e, R.id.et_lon_d, "20.25");
        tap(e, R.id.rb_lon_w);
        tap(e, R.id.button_ok);
        back(editor);
        // The south and west buttons turn both typed values negative.
        assertEquals("-10.5000 -20.2500", text(page, R.id.tv_flightplansettings_home_coords));
        Options.update_pref_flightplan_home_lat(-0.5f);              // just south and west of 0 degrees
        Options.update_pref_flightplan_home_lon(-0.25f);
        Options.update_pref_units_coords(1, true);                   // page 7: D M S
        // Page 0 reads the units again when it is shown anew, so another page is shown first. -0.5
        // must keep its minus sign even though its degrees are 0.
        show(1);
        assertEquals("-0° 30' 0\" -0° 15' 0\"", text(show(0), R.id.tv_flightplansettings_home_coords));
        Options.update_pref_units_coords(2, true);                   // D M.m
        show(1);
        assertEquals("-0° 30.000' -0° 15.000'", text(show(0), R.id.tv_flightplansettings_home_coords));
        Options.update_pref_units_coords(0, true);

        fix(35.1, 25.2, 0);
        tap(page, R.id.b_flightplansettings_home_setcur);
        // Set-current copies the last fix, 35.1 / 25.2, into the home base.
        assertEquals("35.1000 25.2000", text(page, R.id.tv_flightplansettings_home_coords));
        assertEquals(35.1f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("pref_flightplan_home_lat", 0), 0);
        assertToast("Home base set to current GPS location");

        EditText radius = page.findViewById(R.id.et_flightplansettings_radious);
        assertEquals("mi", text(page, R.id.tv_flightplansettings_radious_units));
        radius.setText("20");
        radius.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The radius is stored in metres whatever the display unit: 20 × 1609.344 = 32186.88.
        assertEquals(20 * 1609.344f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("pref_flightplan_map_radious", 0), 0.01);
        tap(page, R.id.b_flightplansettings_radious_reload); // Heraklion and Kasteli lie within 20 mi of the new home
        // Reload keeps only the airports within the radius of the new home: 2 of the 39.
        assertEquals(2, app.mAirports.mList.size());
        assertToast("Loaded 2 of 39 airports");
    }

    @Test
    public void page1DrawsTheRouteAndDrawsWithNoWaypoints() {
        root();
        Waypoints.points.add(new Waypoint("A", 35, 25));
        Waypoints.points.add(new Waypoint("B", 35.5, 25.5));
        Waypoints.points.add(new Waypoint("C", 36, 25));
        // Index 2 makes C the destination, so leg B–C is drawn in the destination colour.
        Waypoints.set_des(2);
        fix(35.5, 25.2, 0);
        show(1);
        View v = rootc.get().findViewById(R.id.v_waypoints);
        int w = v.getWidth(), h = v.getHeight();
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        // The view centres the route's box (0.5° of lon, 1° of lat) with a 10% margin: A, B and C on screen.
        double scale = Math.min(0.8 * w / 0.5, 0.8 * h / 1.0);
        double ax = w / 2.0 - 0.25 * scale, ay = h / 2.0 + 0.5 * scale, bx = w / 2.0 + 0.25 * scale, by = h / 2.0;
        assertTrue("leg A-B in black", colourNear(bm, (ax + bx) / 2, (ay + by) / 2, 0xff000000, 2));
        // C sits at (w/2 − 0.25·scale, h/2 − 0.5·scale), so this point, at x = w/2, is the
        // midpoint of B–C.
        assertTrue("leg B-C to the destination in cyan", colourNear(bm, bx - 0.25 * scale, h / 2.0 - 0.25 * scale, 0xff00ffff, 2));
        // the arrow head of A-B: wings from its tip (6 units before B) reach 6.4 units aside 12 units back
        double fs = Math.min(w, h) / 300.0, len = Math.hypot(bx - ax, by - ay), ux = (bx - ax) / len, uy = (by - ay) / len;
        double px = bx - ux * 18 * fs, py = by - uy * 18 * fs;
        // (−uy, ux) is perpendicular to the leg, so the two wings sit 6.4 units to either side of
        // the line.
        assertTrue("one wing", colourNear(bm, px - uy * 6.4 * fs, py + ux * 6.4 * fs, 0xff000000, 1));
        assertTrue("other wing", colourNear(bm, px + uy * 6.4 * fs, py - ux * 6.4 * fs, 0xff000000, 1));
        // The top-right corner holds no route, so it shows the white background.
        assertEquals(0xffffffff, bm.getPixel(w - 2, 2));

        Waypoints.points.clear();
        Bitmap empty = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(empty));
        // With no waypoints the view still draws, and its background stays white.
        assertEquals(0xffffffff, empty.getPixel(w / 2, 2));
    }

    @Test
    public void page2ListsWaypointsAndEachAddItemDoesItsJob() {
        home(36f, 25f);
        ActivityRoot root = root();
        View page = show(2);
        // With no points the empty notice shows and the list is hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_flightplan_empty).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.lv_flightplan).getVisibility());
        fix(35, 25, 0);

        addMenu(page, R.id.mi_wp_addHome);
        assertEquals(View.GONE, page.findViewById(R.id.tv_flightplan_empty).getVisibility());
        View r0 = row(page, 0);
        assertEquals("1", text(r0, R.id.b_order));
        assertEquals("Home", text(r0, R.id.tv_name));
        assertEquals("36.0000 25.0000", text(r0, R.id.tv_coords));
        // One degree of latitude is about 111195 m, which is 69.09 mi and shows as 69.1. The
        // bearing is 0° because home lies due north of the fix at 35 / 25.
        assertEquals("69.1 mi, 0°", text(r0, R.id.tv_distance));

        addMenu(page, R.id.mi_wp_addCurrent);
        assertEquals(2, Waypoints.points.size());
        // The current-position waypoint gets a generated name that starts with "Loc Z".
        assertTrue(Waypoints.points.get(1).name.startsWith("Loc Z"));
        assertEquals("35.0000 25.0000", text(row(page, 1), R.id.tv_coords));

        row(page, 0).performLongClick(); // Home is the destination
        addMenu(page, R.id.mi_wp_insertCurrent); // goes before the destination, which keeps its waypoint
        assertEquals(3, Waypoints.points.size());
        assertTrue(Waypoints.points.get(0).name.startsWith("Loc Z"));
        // Inserting at 0 moves the destination index from 0 to 1.
        assertEquals(1, Waypoints.desIndex);
        assertEquals("Home", Waypoints.get_des().name);
        // The count of saved waypoints is written as soon as the list changes.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("waypoints_n", 0));

        addMenu(page, R.id.mi_wp_addAirport);
        start(ActivityFPAirports.class, nextStarted(root));
        // The airports activity never finished, so the root is resumed directly instead of through
        // back().
        rootc.resume(); // Back from the airports, none added
        addMenu(page, R.id.mi_wp_addCustom);
        // Add custom opens the editor with the new-waypoint index.
        assertEquals(ActivityFPWaypoint.WPEDIT_WPINDEX_NEW, nextStarted(root).getIntExtra("WPEDIT_WPINDEX", 0));
    }

    @Test
    public void page2RowButtonsEditDeleteReorderAndLongPressSetsTheDestination() {
        ActivityRoot root = root();
        Waypoints.points.add(new Waypoint("A", 35, 25));
        Waypoints.points.add(new Waypoint("B", 35.5, 25.5));
        Waypoints.points.add(new Waypoint("C", 36, 25));
        View page = show(2);

        row(page, 2).performLongClick();
        assertEquals(2, Waypoints.desIndex);
        assertToast("Destination set to \"C\"");
        // The destination row's order button is disabled and turns teal.
        assertFalse(row(page, 2).findViewById(R.id.b_order).isEnabled());
        assertEquals(0xff008080, ((ColorDrawable) row(page, 2).findViewById(R.id.b_order).getBackground()).getColor());

        tap(row(page, 1), R.id.b_edit);
        Intent edit = nextStarted(root);
        assertEquals(1, edit.getIntExtra("WPEDIT_WPINDEX", -1));
        // Edit passes the row's index and the editor title.
        assertEquals("Edit Waypoint", edit.getStringExtra("WPEDIT_TITLE"));

        tap(page, R.id.b_reorder);
        assertEquals("Done", text(page, R.id.b_reorder));
        assertEquals(View.GONE, page.findViewById(R.id.b_add).getVisibility());
        assertEquals(View.VISIBLE, row(page, 2).findViewById(R.id.b_up).getVisibility());
        assertEquals(View.GONE, row(page, 2).findViewById(R.id.b_edit).getVisibility());
        tap(row(page, 2), R.id.b_up); // A C B
        tap(row(page, 0), R.id.b_down); // C A B
        assertEquals("C", Waypoints.points.get(0).name);
        assertEquals("A", Waypoints.points.get(1).name);
        // The destination stays on C: index 2, then 1 after Up, then 0 after Down.
        assertEquals(0, Waypoints.desIndex);
        assertEquals("C", text(row(page, 0), R.id.tv_name));
        tap(page, R.id.b_reorder);
        assertEquals("Reorder", text(page, R.id.b_reorder));
        assertEquals(View.VISIBLE, page.findViewById(R.id.b_add).getVisibility());

        tap(row(page, 1), R.id.b_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming deletes A at position 1, leaving C B.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(2, Waypoints.points.size());
        assertEquals("B", text(row(page, 1), R.id.tv_name));
        // Deleting after the destination leaves it on C at index 0.
        assertEquals("C", Waypoints.get_des().name);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("waypoints_n", 0));
    }

    @Test
    public void airportsAddTheTappedAirportAndReturn() {
        ActivityRoot root = root();
        View page = show(2);
        addMenu(page, R.id.mi_wp_addAirport);
        ActivityFPAirports airports = start(ActivityFPAirports.class, nextStarted(root));
        ListView list = airports.findViewById(R.id.airports_listview);
        // Unfiltered, the list holds all 39 airports, sorted so the one nearest home comes first.
        assertEquals(39, list.getCount());
        assertEquals("LGIR - Heraklion Intl Nikos Kazantzakis", text(list.getChildAt(0), R.id.tv_name)); // nearest to home
        ((EditText) airports.findViewById(R.id.airports_edittext)).setText("kastel");
        // Waits up to 200 rounds of 10 ms, about 2 s, for the filtered count to reach 1.
        for (int i = 0; i < 200 && list.getCount() != 1; i++) { // the filter runs on a worker thread
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle(10);
        }
        idle(100);
        assertEquals(1, list.getCount());
        tap(list.getChildAt(0), R.id.b_airport_add);
        Waypoint wp = Waypoints.points.get(0);
        assertEquals("LGTL - Kasteli", wp.name);
        assertEquals(35.1920, wp.lat, 1e-9);
        assertEquals(25.3270, wp.lon, 1e-9);
        // Adding sets RESULT_OK and finishes the activity, which back() checks.
        assertEquals(Activity.RESULT_OK, shadowOf(airports).getResultCode());
        back(airports);
        assertEquals("LGTL - Kasteli", text(row(page, 0), R.id.tv_name));
    }

    @Test
    public void waypointEditorTurnsEachFormatAndHemisphereIntoSignedDegrees() {
        pref("pref_units_coords", 1); // D M S
        ActivityRoot root = root();
        View page = show(2);
        addMenu(page, R.id.mi_wp_addCustom);
        ActivityFPWaypoint editor = start(ActivityFPWaypoint.class, nextStarted(root));
        View v = editor.getWindow().getDecorView();
        assertTrue(((RadioButton) v.findViewById(R.id.rb_coords_dms)).isChecked());
        assertEquals(View.VISIBLE, v.findViewById(R.id.et_lat_s).getVisibility());
        type(v, R.id.edit_waypoint_name, "Ridge");
        type(v, R.id.et_lat_d, "45"); type(v, R.id.et_lat_m, "30"); type(v, R.id.et_lat_s, "36");
        tap(v, R.id.rb_lat_s);
        type(v, R.id.et_lon_d, "73"); type(v, R.id.et_lon_m, "58"); type(v, R.id.et_lon_s, "12");
        tap(v, R.id.rb_lon_w);
        tap(v, R.id.button_ok);
        back(editor);
        assertEquals("Ridge", Waypoints.points.get(0).name);
        // 45° 30' 36" S is 45 + 30/60 + 36/3600 = 45.51, negated for south. 73° 58' 12" W is 73 +
        // 0.9667 + 0.0033 = 73.97, negated for west.
        assertEquals(-45.51, Waypoints.points.get(0).lat, 1e-9);
        assertEquals(-73.97, Waypoints.points.get(0).lon, 1e-9);

        tap(row(page, 0), R.id.b_edit);
        editor = start(ActivityFPWaypoint.class, nextStarted(root));
        v = editor.getWindow().getDecorView();
        assertEquals("Ridge", text(v, R.id.edit_waypoint_name));
        // The editor splits the stored signed degrees back into fields plus a hemisphere button.
        assertTrue(((RadioButton) v.findViewById(R.id.rb_lat_s)).isChecked());
        assertEquals("45 30 36 73 58 12", text(v, R.id.et_lat_d) + " " + text(v, R.id.et_lat_m) + " " + text(v, R.id.et_lat_s)
                + " " + text(v, R.id.et_lon_d) + " " + text(v, R.id.et_lon_m) + " " + text(v, R.id.et_lon_s));
        tap(v, R.id.rb_coords_dmm);
        assertEquals(View.GONE, v.findViewById(R.id.et_lat_s).getVisibility());
        // Switching to D M.m folds the seconds into minutes: 30' 36" becomes 30 + 36/60 = 30.600'.
        assertEquals("30.600", text(v, R.id.et_lat_m));
        type(v, R.id.edit_waypoint_name, "Pass");
        type(v, R.id.et_lat_d, "12"); type(v, R.id.et_lat_m, "30.5");
        tap(v, R.id.rb_lat_n);
        type(v, R.id.et_lon_d, "100"); type(v, R.id.et_lon_m, "15.25");
        tap(v, R.id.rb_lon_e);
        tap(v, R.id.button_ok);
        back(editor);
        // Saving an existing index replaces that waypoint instead of adding a new one.
        assertEquals(1, Waypoints.points.size());
        assertEquals("Pass", Waypoints.points.get(0).name);
        assertEquals(12 + 30.5 / 60, Waypoints.points.get(0).lat, 1e-9);
        assertEquals(100 + 15.25 / 60, Waypoints.points.get(0).lon, 1e-9);
        assertEquals("Pass", PreferenceManager.getDefaultSharedPreferences(app).getString("waypoints_name_0", ""));
        // typed coordinates: a hemisphere letter and a space before the degrees, and the bare D M S text fed back
        assertEquals(-33.875, MyMath.coords_Str2Decimal("S 33 52 30"), 1e-9);
        // "S 33 52 30" is −(33 + 52/60 + 30/3600) = −33.875. The text formatted from −0.5 parses
        // back to −0.5, sign included.
        assertEquals(-0.5, MyMath.coords_Str2Decimal(MyMath.coords_Decimal2DMSStr(-0.5, true)), 1e-9);
    }

    @Test
    public void waypointEditorRefusesEmptyFieldsAndMalformedNumbers() {
        pref("pref_units_coords", 2); // D M.m
        ActivityRoot root = root();
        // showDialog starts the editor from any activity, here the root itself.
        ActivityFPWaypoint.showDialog(root, "Add custom waypoint", ActivityFPWaypoint.WPEDIT_WPINDEX_NEW);
        ActivityFPWaypoint editor = start(ActivityFPWaypoint.class, nextStarted(root));
        View v = editor.getWindow().getDecorView();
        assertTrue(((RadioButton) v.findViewById(R.id.rb_coords_dmm)).isChecked());
        type(v, R.id.et_lat_d, "35"); type(v, R.id.et_lat_m, "20");
        type(v, R.id.et_lon_d, "25"); type(v, R.id.et_lon_m, "10");

        type(v, R.id.edit_waypoint_name, "");
        tap(v, R.id.button_ok);
        assertToast("Please fill out all fields!");
        type(v, R.id.edit_waypoint_name, "X");
        for (int format : new int[]{R.id.rb_coords_dmm, R.id.rb_coords_dms}) { // D M S checks its minutes too
            tap(v, format);
            type(v, R.id.et_lat_m, "");
            tap(v, R.id.button_ok);
            assertToast("Please fill out all fields!");
            type(v, R.id.et_lat_m, ".");
            tap(v, R.id.button_ok);
            assertToast("Please check the format of the coordinates!");
        }
        // A refused entry leaves the editor open and adds nothing.
        assertFalse(editor.isFinishing());
        assertEquals(0, Waypoints.points.size());
    }

    @Test
    public void waypointsPersistAcrossStartsAndTheDestinationFollowsThePosition() {
        root();
        Waypoints.points.add(new Waypoint("A", 35, 25));
        Waypoints.points.add(new Waypoint("B", 36, 25));
        // Back on the root finishes it.
        rootc.get().onBackPressed();
        assertTrue(rootc.get().isFinishing());
        rootc.pause().stop().destroy();
        // Destroying the root empties the static list and removes every location listener.
        assertEquals(0, Waypoints.points.size());
        assertEquals(0, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());

        root();
        // The second root reloads both waypoints from the preferences.
        assertEquals(2, Waypoints.points.size());
        assertEquals("B", Waypoints.points.get(1).name);
        assertEquals(36, Waypoints.points.get(1).lat, 1e-6);
        Waypoints.set_des(1);
        fix(35, 25, 50);
        // The fix is one degree south of B on the same meridian: about 111195 m, course 0°.
        assertEquals(111195, Waypoints.courseDistance, 1);
        assertEquals(0, Waypoints.courseBearing, 1e-6);
        // At 50 m/s, 111195 / 50 = 2223.9 s, truncated to 2223.
        assertEquals(2223, Waypoints.get_desETE());
        long eta = Waypoints.get_desETA().getTime() - Calendar.getInstance().getTimeInMillis();
        // The ETA is the current time plus the ETE in milliseconds. The 2 s tolerance covers the
        // clock running during the test.
        assertEquals(2223000, eta, 2000);
        fix(35.5, 25, 50);
        assertEquals(111195 / 2.0, Waypoints.courseDistance, 1);
        // Halfway there, 55597.5 / 50 = 1111.95 s, which truncates to 1111.
        assertEquals(1111, Waypoints.get_desETE());
    }
}
