/*
 * Static Java front for a native attitude tracker and a native compass calibration, reached
 * through JNI. init starts both native parts, passing 0.02 to the tracker as its dt; after that
 * the tracker methods predict, update and read back the state, and the compass methods step the
 * calibration, start and stop it, and read, set or reset its parameters.
 */
package com.alravio.aefis;

class J2Kalman {
	// Attitude tracker (Kalman filter) and compass calibration, implemented natively via JNI

	final static public int COMPASS_CALIBRATION_RESULT_FEWDATA = -1;
	final static public int COMPASS_CALIBRATION_RESULT_WEAK = -2;
	final static public int COMPASS_CALIBRATION_RESULT_DIST = -3;
	final static public int COMPASS_CALIBRATION_RESULT_ERRORHIGH = -4;
	final static public int COMPASS_CALIBRATION_RESULT_NONE = 1;
	final static public int COMPASS_CALIBRATION_RESULT_FINISHED = 2;
	final static public int COMPASS_CALIBRATION_RESULT_OK = 3;
	final static public int COMPASS_CALIBRATION_RESULT_CALIBRATING = 4;

	/**
	 * Starts the tracker first and then the compass.
	 */
	static public void init () {
		CtrackerInit(0.02f);
		CcompassInit();
	}

	static public native void CtrackerInit(float dt);
	static public native void CtrackerPredict(float dt, float p, float q, float r);
	static public native float[] CtrackerGetState();
	/**
	 * Each measurement group in this update comes with an int flag (fast, gps_ok, air_ok, hdg_ok),
	 * since the values cross the JNI boundary as plain numbers.
	 */
	static public native void CtrackerUpdate(float dt, int fast, float ax, float ay, float az, int gps_ok, float lat, float lon, float alt, float gs, int air_ok, float speed, int hdg_ok, float hdg);

	static public native int  CcompassInit();
	static public native float[] CcompassStep(float r0, float r1, float r2, float w0, float w1, float w2, int dt_ms);
	static public native float[] CcompassGetParams();
	/**
	 * The parameters are a 3-vector followed by a 3x3 matrix, given row by row from q00 to q22.
	 */
	static public native void  CcompassSetParams(float x, float y, float z, float q00, float q01, float q02, float q10, float q11, float q12, float q20, float q21, float q22);
	static public native void  CcompassResetParams();
	static public native int   CcompassDone();
	static public native void  CcompassCalibrateStart();
	static public native void  CcompassCalibrateStop();

}
