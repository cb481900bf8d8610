/*
 * Checks what the app builds from its bundled files, by reading back what it produced under
 * Robolectric. MainActivity's start page and ActivityHTML show HTML pages; html() finds the
 * WebView's loaded data and fails if a bracketed capital-letter placeholder is left. The airport
 * tests set the map radius and home point with radius() before startRoot(). They then read the
 * ActivityFPAirports list through rows() and the app's private airports_filtered.csv through
 * filteredFile(). Filtering happens asynchronously, so until() keeps running the main looper until
 * a condition holds. The last test feeds GPS fixes and reads SensorMaster's corrected altitude.
 */
package com.alravio.aefis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The assets at work: the EULA and About pages, the airports list, the geoid grid. */
public class AssetsTest extends AefisTest {

    /** The HTML the activity's WebView was given. */
    private static String html(Activity activity) {
        // The content view's first child is the page layout, and the WebView is located among its
        // children by type rather than by a fixed index.
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int i = 0;
        while (!(page.getChildAt(i) instanceof WebView)) i++;
        String html = shadowOf((WebView) page.getChildAt(i)).getLastLoadDataWithBaseURL().data;
        // With (?s) the dot also matches newlines, so one unreplaced token such as "[ABC]"
        // anywhere in a multi-line page fails the test.
        assertFalse("a placeholder is left: " + html, html.matches("(?s).*\\[[A-Z]+\\].*"));
        return html;
    }

    private MainActivity launch() {
        // The launch intent from the package manager starts MainActivity as the home screen would;
        // setup() drives it through create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void radius(float metres) {
        // The radius is in metres, and the home point is given the same coordinates the geoid test
        // uses for LGIR, so distances are measured from there.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("pref_flightplan_map_radious", metres)
                .putFloat("pref_flightplan_home_lat", 35.3397f).putFloat("pref_flightplan_home_lon", 25.1803f).commit();
    }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        // Each pass runs the pending main-looper work and then sleeps 10 ms, until the condition
        // holds or 10 s of wall clock pass. A timeout is not reported here; the assertion that
        // follows fails instead.
        for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_name)).getText().toString().split(" - ")[0]);
        return names;
    }

    private List<String> filteredFile() throws Exception {
        List<String> ids = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.openFileInput("airports_filtered.csv")))) {
            // Keeps the first comma-separated field of every line, the airport id, in file order.
            for (String line; (line = in.readLine()) != null; ) ids.add(line.split(",")[0]);
        }
        return ids;
    }

    @Test
    public void firstStartShowsTheEulaFilledIn() {
        // No noticeStatus is stored, so the start page is the licence page.
        String html = html(launch());
        assertTrue(html.contains("<h3>A-EFIS End User License Agreement</h3>"));
        assertTrue(html.contains("Version 1.0 - F for Android, obtained from the Google Play Store."));
        assertTrue(html.contains("background:white;color:black"));
        assertTrue(html.contains("vertical-align:top"));
        assertTrue(html.contains("By tapping \"I Understand\" you accept these terms."));
        assertTrue(html.contains("</h3>\n<p>"));                       // the file's line breaks stay
    }

    @Test
    public void laterStartsAndTheMenuShowTheAboutPageFilledIn() {
        // A stored noticeStatus of 1 makes the start page the About page instead of the licence.
        pref("noticeStatus", 1);
        String html = html(launch());
        assertTrue(html.contains("<h2>A-EFIS</h2>\n<p>Version 1.0 - F</p>"));
        assertTrue(html.contains("vertical-align:middle"));
        assertTrue(html.contains("Not certified for navigation."));

        // main menu, About (Fragment04MainMenu)
        Intent about = new Intent(app, ActivityHTML.class).putExtra(ActivityHTML.HTMLFILE, "about.html")
                .putExtra(ActivityHTML.VERTICALALIGN, "middle").putExtra(ActivityHTML.BUTTONOKCAPTION, "OK");
        // Comparing the whole HTML shows that the menu's intent extras produce exactly the page
        // shown at start-up.
        assertEquals(html, html(Robolectric.buildActivity(ActivityHTML.class, about).setup().get()));
    }

    @Test
    public void airportsPageListsThoseWithinTheRadiusNearestFirstAndFiltersByText() throws Exception {
        radius(100000);
        startRoot();
        ActivityFPAirports page = Robolectric.buildActivity(ActivityFPAirports.class, new Intent(app, ActivityFPAirports.class)).setup().get();
        ListView list = page.findViewById(R.id.airports_listview);
        // Nearest first: five airports lie within 100 km of the home point.
        assertEquals(Arrays.asList("LGIR", "LGTL", "LGTG", "LGST", "LGSA"), rows(list));

        ((EditText) page.findViewById(R.id.airports_edittext)).setText("lgt");
        // The filter runs asynchronously, so the test waits for the row count to change; "chania"
        // then matches through the name part of a row, not its id.
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("LGTL", "LGTG"), rows(list));
        ((EditText) page.findViewById(R.id.airports_edittext)).setText("chania");
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("LGSA"), rows(list));
    }

    @Test
    public void reloadWithANewRadiusRebuildsTheFilteredAirportsFile() throws Exception {
        radius(0); // 0 keeps all
        pref("pref_units_distance", 0); // km
        ActivityRoot root = startRoot();
        // A zero radius writes all 39 airports to the filtered file.
        assertEquals(39, filteredFile().size());

        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(0);
        idle(100);
        ((EditText) root.findViewById(R.id.et_flightplansettings_radious)).setText("90");
        root.findViewById(R.id.b_flightplansettings_radious_reload).performClick();
        // With distances in km, the entered 90 is stored as 90 × 1000 = 90000 m.
        assertEquals(90000, Options.pref_flightplan_map_radious, 0.1);
        // The file is rebuilt, not appended to: four ids remain, and LGSA, listed within 100 km,
        // drops out at 90 km.
        assertEquals(Arrays.asList("LGIR", "LGTL", "LGTG", "LGST"), filteredFile());
        assertEquals(4, app.mAirports.mList.size());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Loaded 4 of 39 airports"));
    }

    @Test
    public void gpsAltitudeIsCorrectedByTheGeoidHeight() throws Exception {
        pref("pref_altimeter_gps_alt", 1); // page 5: "Above mean sea level"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startRoot();
        // LGIR lies 0.6794 of the way from 35.0 to 35.5 N and 0.3606 from 25.0 to 25.5 E, between cells
        // of 23.0, 22.6 (35.0 N) and 24.7, 24.3 m (35.5 N): N = 22.856 + 0.6794 * 1.7 = 24.011 m
        double n = 24.011;
        until(() -> { // a fix each second, until no stale X-Plane source holds GPS
            gpsFix(35.3397, 25.1803, 150, 0);
            idle(1000);
            return SensorMaster.mGPSSource == SensorMaster.SENSOR_SOURCE_INTERNAL;
        });
        // The app subtracts the geoid height from the GPS altitude: 150 − 24.011 = 125.989 m.
        assertEquals(150 - n, SensorMaster.mGPSAltitude, 0.01);
        gpsFix(90, 0, 100, 0); // at the pole, where the grid's last row holds no data
        idle(1000);
        // Where no grid value exists, the raw 100 m passes through unchanged.
        assertEquals(100, SensorMaster.mGPSAltitude, 0.01);
    }
}
