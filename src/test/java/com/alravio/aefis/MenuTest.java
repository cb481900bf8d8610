/*
 * Tests of ActivityRoot's main menu page (pager index 4) and the activities it opens: calibration
 * prompts, the HTML pages, store and manual intents, the tutorial, service commands and
 * registration. Each menu test first calls onMenu, then taps buttons through tap. It reads the
 * outcome from the latest toast or dialog, the next started intent, or static state in Options,
 * SensorMaster, Waypoints and MyTutorial. Statics such as SensorMaster's calibration status
 * outlive a test, so tests that change them set them back before returning.
 */
package com.alravio.aefis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Main menu (page 4), service commands, registration and the HTML pages. */
public class MenuTest extends AefisTest {
    @Rule
    public final SettingsTest.KeepOptions keepOptions = new SettingsTest.KeepOptions();
    /**
     * Set only by onMenu, so every helper that touches root needs onMenu to have run first.
     */
    private ActivityRoot root;

    private void onMenu() {
        SettingsTest.noReadings();
        // Readings are cleared before the activity starts, so sensor presence is decided by what
        // each test feeds afterwards.
        root = startRoot();
        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(4, false);
        idle(4000); // lets the start-up toasts go, so a new toast stands alone
        while (nextStarted(root) != null) ; // forgets the start-up's permission request
    }

    /**
     * The 100 ms idle after the click lets work posted by the click handler run before the test
     * asserts.
     */
    private void tap(int id) {
        root.findViewById(id).performClick();
        idle(100);
    }

    private int page() {
        return ((ViewPager) root.findViewById(R.id.pager)).getCurrentItem();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private void answerStart() {
        // Confirms the latest dialog is showing before pressing its positive button, so a missing
        // prompt fails here rather than on a later assertion.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void calibrateAhrsShowsLevellingWindowOnEfisPage() {
        // Cleared first so that the assertion after the tap proves the tap set the flag.
        Options.cur_show_levelahrs = false;
        onMenu();
        tap(R.id.b_menu_calibrate_ahrs);
        assertTrue(Options.cur_show_levelahrs);
        assertEquals(3, page());
    }

    @Test
    public void calibrateSensorsAsksThenStartsOrToastsWhenMissing() {
        onMenu();
        // With no gyro source the tap only toasts and the pager stays on page 4.
        SensorMaster.mGyroSource = SensorMaster.SENSOR_SOURCE_NONE;
        tap(R.id.b_menu_calibrate_sensors);
        assertEquals("Internal gyroscopes or accelerometers not connected", toast());
        assertEquals(4, page());

        // The gyro offset is made non-zero so that the later zero check shows that starting
        // calibration reset it.
        Options.update_pref_calib_offset_gyro(0.1f, 0.2f, 0.3f);
        reading("onGyroChanged", SystemClock.elapsedRealtime(), SensorMaster.SENSOR_SOURCE_INTERNAL);
        reading("onAccelChanged", SystemClock.elapsedRealtime(), SensorMaster.SENSOR_SOURCE_INTERNAL);
        // Clicked directly, without tap's idle, and the confirmation dialog is read at once.
        root.findViewById(R.id.b_menu_calibrate_sensors).performClick();
        assertEquals("Sensor calibration", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answerStart();
        assertEquals(SensorMaster.CALIBRATION_STATUS_CALIBRATING, SensorMaster.mGyroCalibrationStatus);
        assertEquals(SensorMaster.CALIBRATION_STATUS_CALIBRATING, SensorMaster.mAccelCalibrationStatus);
        assertEquals(0f, Options.pref_calib_offset_gyro0, 0f);
        assertEquals(3, page());
        // Restored to OK so that later tests do not inherit a calibration in progress through
        // SensorMaster's statics.
        SensorMaster.mGyroCalibrationStatus = SensorMaster.CALIBRATION_STATUS_OK;
        SensorMaster.mAccelCalibrationStatus = SensorMaster.CALIBRATION_STATUS_OK;
    }

    @Test
    public void calibrateCompassAsksThenStartsOrToastsWhenMissing() {
        onMenu();
        SensorMaster.mMagnetSource = SensorMaster.SENSOR_SOURCE_NONE;
        tap(R.id.b_menu_calibrate_compass);
        assertEquals("Internal magnetometers not connected", toast());

        reading("onMagnetChanged", SystemClock.elapsedRealtime(), SensorMaster.SENSOR_SOURCE_INTERNAL);
        // Besides the magnetometer reading, a compass reading from the AEFIS source is fed through
        // the private static onCompassChanged by reflection, with the arguments given here.
        ReflectionHelpers.callStaticMethod(SensorMaster.class, "onCompassChanged",
                ClassParameter.from(long.class, SystemClock.elapsedRealtime()), ClassParameter.from(int.class, SensorMaster.SENSOR_SOURCE_AEFIS),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(float.class, 0f));
        root.findViewById(R.id.b_menu_calibrate_compass).performClick();
        assertEquals("Compass calibration", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answerStart();
        assertEquals(3, page());
        // the native compass now collects samples (status 4: calibrating)
        assertEquals(4f, J2Kalman.CcompassStep(20, 0, 40, 0, 0, -9.8f, 1)[0], 0f);
        // Stops the native calibration started above, so the next test does not find it still
        // collecting.
        J2Kalman.CcompassCalibrateStop();
    }

    @Test
    public void supportAcksAndAboutOpenTheirHtmlPageWithPlaceholdersReplaced() {
        onMenu();
        int[] buttons = {R.id.b_menu_support, R.id.b_menu_acks, R.id.b_menu_about};
        String[] files = {"support.html", "acks.html", "about.html"};
        // Each button must start ActivityHTML with its own file name in the HTMLFILE extra; the
        // built activity's WebView content is then checked, and its OK button must finish the
        // activity.
        for (int i = 0; i < 3; i++) {
            tap(buttons[i]);
            Intent intent = nextStarted(root);
            assertEquals(ActivityHTML.class.getName(), intent.getComponent().getClassName());
            assertEquals(files[i], intent.getStringExtra(ActivityHTML.HTMLFILE));
            ActivityHTML html = Robolectric.buildActivity(ActivityHTML.class, intent).setup().get();
            // find walks the decor view for the first WebView, and the shadow returns the HTML
            // last loaded into it.
            String page = shadowOf(find(html.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
            assertTrue(page.contains("A-EFIS") && page.contains("1.0 - F"));
            // A remaining '[' means a placeholder was left unreplaced; the file name is the
            // failure message.
            assertFalse(files[i], page.contains("["));
            Button ok = find(html.getWindow().getDecorView(), Button.class);
            ok.performClick();
            assertTrue(html.isFinishing());
        }
    }

    @Test
    public void manualRateAndBuySendTheirIntents() {
        onMenu();
        tap(R.id.b_menu_manual);
        Intent manual = nextStarted(root);
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("application/pdf", manual.getType());
        tap(R.id.b_menu_rate);
        // Rate and Buy send the same store address as their data.
        assertEquals("market://details?id=com.alravio.aefis", nextStarted(root).getDataString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.b_menu_buy).getVisibility());
        tap(R.id.b_menu_buy);
        assertEquals("market://details?id=com.alravio.aefis", nextStarted(root).getDataString());

        // without a pdf viewer the manual offers to search the store
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // so the manual falls back to the "Open pdf failed" dialog.
        tap(R.id.b_menu_manual);
        assertEquals("Open pdf failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void buyIsHiddenAndDoesNothingOncePaid() {
        // With a paid licence the Buy button is gone, and a click on it still starts nothing.
        app.mLicense = MyApp.LICENSE_PRO;
        onMenu();
        assertEquals(View.GONE, root.findViewById(R.id.b_menu_buy).getVisibility());
        tap(R.id.b_menu_buy);
        assertNull(nextStarted(root));
    }

    @Test
    public void tutorialStartsTheTutorialOnEfisPage() {
        // A stored finished state still leaves the tutorial at NONE after start-up; only the menu
        // tap moves it to START and switches to page 3.
        pref("tutorial_state", MyTutorial.TUTORIAL_STATE_FINISH);
        onMenu();
        assertEquals(MyTutorial.TUTORIAL_STATE_NONE, MyTutorial.mState);
        tap(R.id.b_menu_tutorial);
        assertEquals(MyTutorial.TUTORIAL_STATE_START, MyTutorial.mState);
        assertEquals(3, page());
    }

    @Test
    public void registerAndServiceOpenTheirActivities() {
        onMenu();
        tap(R.id.b_menu_register);
        assertEquals(ActivityMRegister.class.getName(), nextStarted(root).getComponent().getClassName());
        tap(R.id.b_menu_service);
        // Service is started for a result with RC_ACTIVITY_SERVICE, while Register uses a plain
        // start.
        ShadowActivity.IntentForResult request = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(ActivityMService.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(ActivityRoot.RC_ACTIVITY_SERVICE, request.requestCode);
    }

    /** Taps Service, types the command into ActivityMService, presses Enter and hands the result to root. */
    private void service(String typed) {
        // Waits out any earlier toast so that toast() afterwards reads this command's reply.
        idle(4000);
        tap(R.id.b_menu_service);
        ShadowActivity.IntentForResult request = shadowOf(root).getNextStartedActivityForResult();
        ActivityMService service = Robolectric.buildActivity(ActivityMService.class, request.intent).setup().get();
        ReflectionHelpers.<EditText>getField(service, "etCommand").setText(typed);
        ReflectionHelpers.<Button>getField(service, "bOK").performClick();
        assertTrue(service.isFinishing());
        // The result is handed back by hand, since Robolectric does not route it; ActivityRoot
        // then acts on the command.
        shadowOf(root).receiveResult(request.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
    }

    @Test
    public void serviceCommandsResetCalibrationsAndSetVspeedStep() {
        onMenu();
        Options.update_pref_calib_offset_rpy0(0.1f);
        // Commands are matched without regard to case, as "C0 AHRS" and "c0 sensors" both work.
        service("C0 AHRS");
        assertEquals("Reset AHRS calibration", toast());
        Options.update_pref_calib_offset_gyro(0.1f, 0.2f, 0.3f);
        Options.update_pref_calib_offset_accel(0.1f, 0.2f, 0.3f);
        service("c0 sensors");
        assertEquals("Reset sensors calibration", toast());
        float[] mag = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        Options.update_pref_calib_mag(mag);
        service("c0 compass");
        assertEquals("Reset compass calibration", toast());
        service("vspeedstep 200");
        assertEquals("Vertical speed step set to 200", toast());
        // A waypoint is added first, so the empty list afterwards shows that "wp1" cleared it.
        Waypoints.points.add(new Waypoint("TEST", 35, 25));
        service("wp1");
        assertEquals("Test waypoints initialized!", toast());
        assertTrue(Waypoints.points.isEmpty());

        Options.init(app); // the next start reads back what the commands stored
        assertEquals(0f, Options.pref_calib_offset_rpy0, 0f);
        assertEquals(0f, Options.pref_calib_offset_gyro1, 0f);
        assertEquals(0f, Options.pref_calib_offset_accel2, 0f);
        assertEquals(0f, Options.pref_calib_mag_soft[0], 0f);
        assertEquals(0f, Options.pref_calib_mag_hard[2][2], 0f);
        assertEquals(200, Options.pref_display_vspeed_step);
    }

    @Test
    public void unknownOrMalformedServiceCommandIsNotRecognized() {
        onMenu();
        // Step preset to 2 so the final check shows that no malformed input, including a missing,
        // non-numeric or negative value, changed it.
        Options.update_pref_display_vspeed_step(2);
        for (String typed : new String[]{"hello", "vspeedstep", "vspeedstep x", "vspeedstep -5", ""}) {
            service(typed);
            // The typed text is echoed back; the empty command gives "Service command  not
            // recognized" with two spaces.
            assertEquals("Service command " + typed + " not recognized", toast());
        }
        assertEquals(2, Options.pref_display_vspeed_step);
    }

    /**
     * FORM and KEYS are aligned by index: the field at index i is stored under the preference key
     * at index i.
     */
    private static final String[] FORM = {"etFirstName", "etLastName", "etCountry", "etCity", "etPlaneType", "etAirclub"};
    private static final String[] KEYS = {"register_firstname", "register_lastname", "register_country", "register_city", "register_planetype", "register_airclub"};

    private static ActivityMRegister register() {
        return Robolectric.buildActivity(ActivityMRegister.class).setup().get();
    }

    private static void fillAndRegister(ActivityMRegister form) {
        // substring(2) drops the "et" prefix, so "etCity" is filled with "CityX".
        for (String field : FORM) ReflectionHelpers.<EditText>getField(form, field).setText(field.substring(2) + "X");
        ReflectionHelpers.<Button>getField(form, "bRegister").performClick();
    }

    @Test
    public void registrationMailsTheFormAndKeepsItForNextTime() {
        ActivityMRegister form = register();
        fillAndRegister(form);
        // The form opens a chooser wrapping an ACTION_SEND mail whose body carries each field as
        // "label: value" on its own line.
        Intent chooser = nextStarted(form);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("registrations@flightapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        for (String field : FORM) assertTrue(body, body.contains(": " + field.substring(2) + "X\n"));
        assertTrue(body.contains("1.0 - F"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("register_ok", 0));

        // A second form comes up prefilled from the saved preferences and says it is already
        // registered.
        ActivityMRegister again = register();
        for (int i = 0; i < FORM.length; i++) {
            assertEquals(FORM[i].substring(2) + "X", ReflectionHelpers.<EditText>getField(again, FORM[i]).getText().toString());
            assertEquals(FORM[i].substring(2) + "X", PreferenceManager.getDefaultSharedPreferences(app).getString(KEYS[i], ""));
        }
        assertTrue(ReflectionHelpers.<TextView>getField(again, "tvInfo").getText().toString().startsWith("You have already registered"));
    }

    @Test
    public void registrationWithoutMailAppSaysSoAndStaysUnregistered() {
        // With no mail client able to resolve, registration toasts and register_ok stays 0, yet
        // the typed fields are still saved for the next form.
        shadowOf(app).checkActivities(true);
        ActivityMRegister form = register();
        fillAndRegister(form);
        assertEquals("There are no email clients installed.", toast());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("register_ok", 0));
        assertEquals("CityX", ReflectionHelpers.<EditText>getField(register(), "etCity").getText().toString());
        assertTrue(ReflectionHelpers.<TextView>getField(form, "tvInfo").getText().toString().startsWith("Please complete the form"));
    }

    /**
     * Depth-first, pre-order search that includes the starting view, returning the first view of
     * the given type or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
