/*
 * Sorts the current airspeed into flight-state bands set by the stall and never-exceed speeds from
 * Options, and plays audio warnings when the state changes. The caller passes each new speed to
 * step. step refreshes the sound setting, works out the band, queues a warning sound that depends
 * on the band and on whether speed rose or fell, then tries to play it through playSound, which
 * keeps a minimum gap between sounds. All state is static and shared between calls, and init
 * clears the pending sound and the gap timer.
 */
package com.alravio.aefis;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

class FlightHandler implements MediaPlayer.OnCompletionListener {
    /**
     * The values rise with speed, so step compares them numerically to tell whether the aircraft
     * sped up or slowed down into a state.
     */
    private static final int FLIGHTSTATE_STALLED     = 1;
    private static final int FLIGHTSTATE_TOSTALL     = 2;
	private static final int FLIGHTSTATE_CRUISE      = 3;
    private static final int FLIGHTSTATE_TOOVERSPEED = 4;
    private static final int FLIGHTSTATE_OVERSPEED   = 5;


    public static final int FLIGHTSTATE_STOPPED   = 0;

    /**
     * SOUND_NONE means that no sound is pending; the other values are raw resource ids handed to
     * MediaPlayer.create.
     */
    private static final int SOUND_NONE = -1;
    private static final int SOUND_BEEP      = R.raw.beep;
    private static final int SOUND_STALL     = R.raw.stall;
    private static final int SOUND_LOWSPEED  = R.raw.lowspeed;
    private static final int SOUND_HIGHSPEED = R.raw.highspeed;


	public static int state = FLIGHTSTATE_STOPPED;
    /**
     * Holds the state from the previous step, so a transition and its direction can be detected.
     */
    private static int statePrev = FLIGHTSTATE_STOPPED;
    private static final MediaPlayer[] mp = {null, null}; //We use two audio players so that they don't interrupt each other
    /**
     * Holds the index of the player slot used last; playSound advances it before creating a new
     * player.
     */
    private static int mp_cur = 0;

    private static final int sound_toplay = SOUND_NONE;
    /**
     * A pending sound is kept across steps until playSound accepts it.
     */
    private static int sound_nextsoundtoplay = SOUND_NONE;
    private static boolean soundNowPlaying = false;
    private static boolean soundEnabled = false;
    /**
     * Holds the earliest elapsedRealtime value, in ms, at which another sound may start.
     */
    private static long soundNextTime = 0;


	public static void init(){
        Log.d("FlightHandler", "init");

        sound_nextsoundtoplay = SOUND_NONE;
        soundNextTime = 0;

        // A preference value of zero turns sound off.
        soundEnabled = (Options.pref_specs_sound != 0);

	}


    public static void playBeep(Context cxt){

        Log.d("FlightHandler", "beep");

        // A zero delay leaves no quiet window after the beep, but the beep itself is still refused
        // inside an earlier window.
        playSound(cxt, SOUND_BEEP, 0);

    }

    /**
     * Returns false when sound is disabled or the quiet window is still open. On success, sounds
     * are blocked for maxdelaysec: with 1 and now = 5000 ms, nothing else plays before 6000 ms.
     */
    private static boolean playSound(Context cxt, int resID, long maxdelaysec){

        Log.d("FlightHandler", "Playing Sound "+resID);

        if (!soundEnabled){
            Log.d("FlightHandler", "Sound disabled");
            return false;
        }

        long ts = SystemClock.elapsedRealtime();
        if (ts < soundNextTime){
            return false;
        }
        soundNextTime = ts + maxdelaysec * 1000;

        soundNowPlaying = true;
        // Alternates between 0 and 1, so a new sound gets the other slot while the previous one
        // may still be playing.
        mp_cur = (++mp_cur) % 2;

        mp[mp_cur] = MediaPlayer.create(cxt, resID);
        mp[mp_cur].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                Log.d("FlightHandler", "Finished Playing");

                soundNowPlaying = false;
                mp.release(); // each sound gets a new player, so this one is done
            }
        });
        mp[mp_cur].start();

        return true;
    }

    /**
     * Players created in playSound use their own anonymous listener, which also releases the
     * player.
     */
    public void onCompletion(MediaPlayer mmp) {
        Log.d("FlightHandler", "Finished Playing");
        soundNowPlaying = false;
    }


	public static void step(Context cxt, float vel){

        boolean soundWasEnabled = soundEnabled;
        soundEnabled = (Options.pref_specs_sound != 0);
        // A beep plays when sound has just been switched on.
        if (!soundWasEnabled && soundEnabled) playBeep(cxt);

		//Update state
		float vs = Options.pref_specs_vstall;
		float vne = Options.pref_specs_vne;

		// With vs = 40 and vne = 150, the limits are 26.67, 40, 48, 125 and 150, so a speed of 45
		// gives FLIGHTSTATE_TOSTALL and 130 gives FLIGHTSTATE_TOOVERSPEED.
		if (vel < vs / 1.5){
			state = FLIGHTSTATE_STOPPED;
		} else if (vel < vs){
			state = FLIGHTSTATE_STALLED;
		} else if (vel < vs * 1.2){
			state = FLIGHTSTATE_TOSTALL;
		} else if (vel < vne / 1.2){
			state = FLIGHTSTATE_CRUISE;
		} else if (vel < vne){
			state = FLIGHTSTATE_TOOVERSPEED;
		} else {
			state = FLIGHTSTATE_OVERSPEED;
		}


        //React on state transition
		if (state != statePrev){
			switch (state){
				case FLIGHTSTATE_STOPPED:
					Log.d("FlightHandler", "Stopped");
				break;
				case FLIGHTSTATE_STALLED:
                    Log.d("FlightHandler", "Stalled");
                    // Warns only when slowing into this state: from TOSTALL down to STALLED it
                    // warns, from STOPPED up to STALLED it stays silent.
                    if (state < statePrev){
                        sound_nextsoundtoplay = SOUND_STALL;
                    }
				break;
				case FLIGHTSTATE_TOSTALL:
                    Log.d("FH", "To Stall");
                    if (state < statePrev){
                        sound_nextsoundtoplay = SOUND_LOWSPEED;
                    }
				break;
				case FLIGHTSTATE_CRUISE:
                    Log.d("FlightHandler", "Cruise");
				break;
				case FLIGHTSTATE_TOOVERSPEED:
                    Log.d("FlightHandler", "To overspeed");
				break;
				case FLIGHTSTATE_OVERSPEED:
                    Log.d("FlightHandler", "Overspeed");
                    // Warns only when speeding up into overspeed.
                    if (state > statePrev){
                        sound_nextsoundtoplay = SOUND_HIGHSPEED;
                    }
				break;
			}
		}

        if(sound_nextsoundtoplay != SOUND_NONE){
            // If playSound refuses, the sound stays queued and is retried on the next step, unless
            // a later transition replaces it.
            if (playSound(cxt, sound_nextsoundtoplay, 1)){
                sound_nextsoundtoplay = SOUND_NONE;
            }
        }

		// Must run after the transition check, which compares against the old value.
		statePrev = state;
	}
}
