/*
 * Robolectric tests of the launch path. MainActivity, started with the package's launch intent,
 * shows a notice whose OK button either waits for a tap on first launch or counts down into
 * ActivityRoot once the "noticeStatus" preference is 1. A further test checks that ActivityRoot's
 * pager opens on the expected page. Time is stepped with idle, and started activities are read
 * with nextStarted; both come from AefisTest, along with app, pref and startRoot.
 */
package com.alravio.aefis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class LaunchTest extends AefisTest {
    private MainActivity launch() {
        // Uses the same intent a home-screen launcher would send; setup() takes MainActivity
        // through create, start and resume before it is returned.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Button button(MainActivity activity) {
        // The OK button is read from the private mButtonOK field by reflection rather than looked
        // up by view id.
        return ReflectionHelpers.getField(activity, "mButtonOK");
    }

    @Test
    public void firstLaunchShowsEulaAndUnderstandStartsRoot() {
        MainActivity main = launch();
        Button ok = button(main);
        assertEquals("I Understand", ok.getText().toString());
        // Twenty seconds with no started activity proves that the first-launch notice runs no
        // timer and waits only for the tap.
        idle(20000);
        assertNull("no countdown on the EULA", nextStarted(main));
        ok.performClick();
        // The tap stores acceptance as noticeStatus 1, the value the countdown test presets to
        // skip the notice.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("noticeStatus", 0));
        assertEquals(ActivityRoot.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void laterLaunchCountsDownIntoRoot() {
        pref("noticeStatus", 1);
        MainActivity main = launch();
        // Worked timing: at 1 s the label reads "Continue (7)", at 7 s nothing has started yet,
        // and by 8 s ActivityRoot is started, so the countdown finishes between 7 and 8 seconds.
        idle(1000);
        assertEquals("Continue (7)", button(main).getText().toString());
        idle(6000);
        assertNull(nextStarted(main));
        idle(1000);
        assertEquals(ActivityRoot.class.getName(), nextStarted(main).getComponent().getClassName());

        // A second launch is built without an intent and destroyed 3 s into its countdown; no
        // start over the next 10 s shows that leaving cancels the pending countdown.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3000);
        left.pause().stop().destroy();                              // Back during the countdown
        idle(10000);
        assertNull(nextStarted(left.get()));
    }

    @Test
    public void rootOpensOnPage3Of12() {
        ActivityRoot root = startRoot();
        ViewPager pager = root.findViewById(R.id.pager);
        // Twelve pages, with the indicator holding one child per page, and the pager opening on
        // index 3.
        assertEquals(12, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertEquals(12, ((LinearLayout) root.findViewById(R.id.indicator)).getChildCount());
    }
}
