package com.alravio.aefis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** What the tests share: the app as Robolectric hosts it, and the main looper run for a while. */
@RunWith(RobolectricTestRunner.class)
public abstract class AefisTest {
    protected MyApp app;
    private ActivityController<ActivityRoot> rootController;

    @Before
    public void hostApp() throws Exception {
        app = (MyApp) RuntimeEnvironment.getApplication();
        AppHost.registerMedia(app);
        idle(4000); // a phone has been up for a while: MyApp.toast relies on it
    }

    /** Lets the main looper run for the given simulated milliseconds. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A reading at the given time through SensorMaster's own handler, as a phone sensor delivers it. */
    protected static void reading(String handler, long at, int source) {
        ReflectionHelpers.callStaticMethod(SensorMaster.class, handler, ClassParameter.from(long.class, at), ClassParameter.from(int.class, source),
                ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, -9.8f));
    }

    /** A fix from the phone's GPS, as the location manager hands it to the app. */
    protected void gpsFix(double lat, double lon, double alt, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(alt);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    protected void pref(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, value).commit();
    }

    /** ActivityRoot as MainActivity starts it, after its start-up chain has run to the end. */
    protected ActivityRoot startRoot() {
        rootController = Robolectric.buildActivity(ActivityRoot.class, new Intent(app, ActivityRoot.class)).setup();
        idle(6000);
        return rootController.get();
    }

    /** Closes ActivityRoot as Back does, so that its sensors and timer stop before the next test. */
    @After
    public void closeRoot() {
        if (rootController != null && !rootController.get().isDestroyed()) rootController.pause().stop().destroy();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
