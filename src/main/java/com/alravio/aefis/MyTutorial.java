/*
 * Runs the in-app tutorial as a numbered state machine. The state is used as an index into the
 * four string tables for each step's title, text and buttons. init loads the saved step and, if an
 * interrupted tutorial had got past the opening question, goes back to asking it. update_state
 * saves each new step and starts a timed ramp on the main thread. The ramp counts mWindowOpacity
 * up from a negative value, swaps mState for the pending step when the count reaches zero, and
 * stops at the maximum. init must run first, since it sets the context that update_state uses to
 * reach the preferences.
 */
package com.alravio.aefis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

class MyTutorial {
    /**
     * Each table has 17 entries, one per state constant from TUTORIAL_STATE_NONE (0) to
     * TUTORIAL_STATE_STOP (16), so a state is used directly as the index; entry 0 is null because
     * state 0 shows nothing.
     */
    public static final String[] STRINGS_TITLE={null,"Welcome to A-EFIS!","Swipe for more","Change screen layout","Speed units","Speed source","Altitude bar","Vertical speed units","Altitude source","QNH","Compass source","Turn coordinator","Set destination ","Set HSI heading source","Set time zone","Tutorial finished","Tutorial stopped"};
    public static final String[] STRINGS_INFO={null,"Would you like to follow a short, step-by-step tutorial on the main interface elements of A-EFIS?","Swipe left/right to access the main menu and the configuration pages.","Long-tap anywhere to show/hide the HSI display","Tap here to switch speed units. The displayed units will revert back to default after 5 sec.","Tap the gray indication to switch between GPS speed (ground speed) and IAS (if available). It will revert to default after 5 sec.","Tap here to switch altitude units. The units will revert back to default after 5 sec.","Tap here to change vertical speed units. Units can be set to revert back to default after 5 sec.","Tap the gray indication to switch between GPS and barometric altitude (if available). The display will revert back to default after 5 sec.","Tap at the top/bottom half of the altitude bar to adjust QNH while in flight.","Tap here to switch between GPS and magnetic heading. GPS shown in white color throughout this app.","Tap in the area above the sleep ball in order to show/hide the turn coordinator","Tap to set your destination (swipe left to define a flight plan first).","Tap to switch between GPS and magnetic (compass) heading. GPS info is always shown in white color. ","Tap to switch between UTC time and local time","You can run this tutorial again from the main menu","You can re-start this tutorial anytime using the main menu"};
    public static final String[] STRINGS_BUTTONOK={null,"Ok","Next","Next","Next","Next","Next","Next","Next","Next","Next","Next","Next","Next","Next","Ok","Ok"};
    /**
     * The cancel label is null for the finish and stop states.
     */
    public static final String[] STRINGS_BUTTONCANCEL={null,"Not now","Stop","Stop","Stop","Stop","Stop","Stop","Stop","Stop","Stop","Stop","Stop","Stop","Stop",null,null};

    public static final int TUTORIAL_STATE_NONE=0;//no more tutorial
    public static final int TUTORIAL_STATE_START=1;//ask for tutorial
    public static final int TUTORIAL_STATE_SWIPE=2;//swipe
    public static final int TUTORIAL_STATE_LONGTAP=3;//long tap
    public static final int TUTORIAL_STATE_SPEED_UNITS=4;//speed units
    public static final int TUTORIAL_STATE_SPEED_SOURCE=5;//speed source
    public static final int TUTORIAL_STATE_ALT_UNITS=6;//alt units
    public static final int TUTORIAL_STATE_VSPEEDUNITS=7;//vspeed units
    public static final int TUTORIAL_STATE_ALT_SOURCE=8;//alt source
    public static final int TUTORIAL_STATE_ALT_QNH=9;//qnh
    public static final int TUTORIAL_STATE_COMPASS_SOURCE=10;//compass source
    public static final int TUTORIAL_STATE_TC=11;//turn coordinator
    public static final int TUTORIAL_STATE_HSI_DEST=12;//destination
    public static final int TUTORIAL_STATE_HSI_SOURCE=13;//hsi source
    public static final int TUTORIAL_STATE_HSI_TIME=14;//time
    public static final int TUTORIAL_STATE_FINISH=15;
    public static final int TUTORIAL_STATE_STOP=16;

    /**
     * Set by init and used by update_state to open the default preferences, so update_state and
     * update_state_next need init to have run.
     */
    private static Context mAppContext;

    /**
     * The step currently shown; it changes only inside mRunnable, at the tick where the ramp
     * reaches zero.
     */
    public static int mState=TUTORIAL_STATE_NONE;
    /**
     * The step requested by update_state, waiting to replace mState.
     */
    static private int mStateNext=TUTORIAL_STATE_START;

    /**
     * Starting at the maximum makes mRunnable return at once until update_state lowers the value.
     */
    public static int mWindowOpacity=MyTutorial.TUTORIAL_WINDOWOPACITY_MAX;
    public static final int TUTORIAL_WINDOWOPACITY_MAX=7;
    /**
     * Bound to the main looper, so every tick after the first runs on the UI thread.
     */
    static private final Handler mHandler=new Handler(Looper.getMainLooper());
    // steps the window opacity every 50 ms and switches to the next state once it reaches 0
    static private final Runnable mRunnable=new Runnable() {
        @Override
        public void run() {
            Log.d("MyTutorial","mRunnable windowsize="+mWindowOpacity);

            // Reaching the maximum ends the ramp without posting again. Worked example for a
            // normal step: update_state sets -7, and the first tick (at 0 ms) gives -6. On the
            // seventh tick (300 ms) the count is 0 and mState switches. The count then climbs to 7
            // on the fourteenth tick (650 ms), and the tick after that stops.
            if(mWindowOpacity>=TUTORIAL_WINDOWOPACITY_MAX) {
                Log.d("MyTutorial","mRunnable mWindowOpacity>=TUTORIAL_WINDOWOPACITY_MAX (stoping)");
                return;
            }

            mWindowOpacity++;

            // The inequality limits the swap to one per ramp: afterwards mState equals mStateNext,
            // so later ticks skip this block.
            if(mWindowOpacity>=0 && mState!=mStateNext) {
                Log.d("MyTutorial","mRunnable mWindowOpacity=0  state="+mState);
                mState=mStateNext;
                // A negative pending state ends the ramp here, with no further ticks.
                if(mState<0) {
                    Log.d("MyTutorial","mRunnable mState<0 (stopping)");
                    return;
                }
            }

            mHandler.postDelayed(mRunnable,50);
        }
    };

    public static void init(Context appcontext,Context actcontext) {
        Log.d("MyTutorial","init");

        mAppContext=appcontext;

        SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // An empty old key means no migration; when nothing is saved yet, START is stored and
        // returned, so a first run asks the opening question.
        mState= MyUtils.prefGetInt(mAppContext,shared_prefs,"tutorial_state","",TUTORIAL_STATE_START);
        Log.d("MyTutorial","init state="+mState);
        // Negative values and a finished or stopped tutorial all become "no tutorial"; e.g. a
        // saved 15 or 16 becomes 0.
        if(mState<0) mState=TUTORIAL_STATE_NONE;
        if(mState>=TUTORIAL_STATE_FINISH) mState=TUTORIAL_STATE_NONE;
        // A tutorial left mid-way (saved 2 to 14) restarts at the opening question rather than at
        // the saved step.
        if(mState>TUTORIAL_STATE_START) update_state(TUTORIAL_STATE_START,actcontext);
    }

    public static void update_state(int newstate, Context activitycontext) {
        Log.d("MyTutorial","update_state "+newstate);
        SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        SharedPreferences.Editor editor = shared_prefs.edit();
        // The requested step is saved as soon as it is requested, before the ramp shows it, so the
        // next init reads it.
        editor.putInt("tutorial_state", newstate);
        editor.apply();

        mStateNext=newstate;

        Log.d("MyTutorial","update_state removing callbacks");
        // Drops any tick still queued from an earlier ramp so it does not keep running alongside
        // the new one.
        mHandler.removeCallbacks(mRunnable);

        // START begins at -1, so the swap happens on the first, synchronous tick; other steps
        // begin at -7, so the old step stays for seven ticks before the swap.
        if(mStateNext==TUTORIAL_STATE_START) mWindowOpacity=-1; //ask immediately
        else mWindowOpacity=-TUTORIAL_WINDOWOPACITY_MAX; //no window first

        // The first tick runs right away on the calling thread; the later ones come from the
        // handler.
        mRunnable.run();
    }

    public static void update_state_next(int testcurrentstate,Context activitycontext) {
        int state=mState;
        // Advancing only when the caller names the step now shown means a repeated or stale call
        // is ignored once mState has moved on.
        if(testcurrentstate!=state) return;
        state++;
        // Past FINISH the tutorial ends: 14 goes to 15, while 15 or 16 goes to 0 rather than on to
        // STOP.
        if(state>TUTORIAL_STATE_FINISH) state=TUTORIAL_STATE_NONE;
        update_state(state,activitycontext);
    }

}
