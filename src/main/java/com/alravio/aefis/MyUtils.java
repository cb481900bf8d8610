/*
 * Static helpers shared across the app: buffer-to-array conversion, number parsing that does not
 * throw, typed preference reads that carry a value over from an older key on first access, and
 * switching a window between normal and immersive fullscreen display. The preference getters read
 * from the SharedPreferences passed in but write the carried-over value through the context's
 * default preferences. Callers that pass the default preferences, as MyTutorial does, therefore
 * read and write the same store.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

class MyUtils {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns the bytes up to the limit. Read-only and direct buffers have no accessible array, so
     * they are drained through a channel, which writes from the position to the limit and leaves
     * the position at the limit. Heap buffers skip the channel and do not use the position. When
     * the backing array is exactly limit long, that array itself is returned, so later writes to
     * it show in the result. Otherwise the range starting at arrayOffset is copied; e.g. a 16-byte
     * array with limit 10 gives a new 10-byte array.
     */
    public static byte[] ByteBuffertoBytes(ByteBuffer b) { // ByteBuffer to bytes []
        if (b.isReadOnly() || b.isDirect()) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(b.limit());
                WritableByteChannel channel = Channels.newChannel(baos);
                channel.write(b);
                return baos.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            if (b.array().length == b.limit()) {
                return b.array();
            } else {
                return Arrays.copyOfRange(b.array(), b.arrayOffset(), b.arrayOffset() + b.limit());
            }
        }
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Any exception counts as "not a number", including the NullPointerException from a null
     * string; text such as "NaN" or "1e3" passes.
     */
    public static boolean isDouble(String str) {
        try
        {
            Double.parseDouble(str);
        }
        catch(Exception nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * An existing value under newKey wins. Otherwise the value comes from oldKey if one is named
     * and present, or else defValue, and it is written under newKey so that the next call takes
     * the first branch. The old key is left in place. oldKey must not be null, since isEmpty is
     * called on it.
     */
    public static String prefGetString(Context context, SharedPreferences sharedPrefs, String newKey, String oldKey, String defValue) {
        if(sharedPrefs.contains(newKey)) return sharedPrefs.getString(newKey,defValue);
        if(!oldKey.isEmpty()) defValue=sharedPrefs.getString(oldKey,defValue);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(newKey,defValue);
        edit.apply();

        return defValue;
    }

    /**
     * Same carry-over steps as prefGetString, for float values.
     */
    public static float prefGetFloat(Context context, SharedPreferences sharedPrefs, String newKey, String oldKey, float defValue) {
        if(sharedPrefs.contains(newKey)) return sharedPrefs.getFloat(newKey,defValue);
        if(!oldKey.isEmpty()) defValue=sharedPrefs.getFloat(oldKey,defValue);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat(newKey,defValue);
        edit.apply();

        return defValue;
    }

    /**
     * Same steps for int values; e.g. MyTutorial's first call with key "tutorial_state" and no old
     * key stores and returns START (1).
     */
    public static int prefGetInt(Context context, SharedPreferences sharedPrefs, String newKey, String oldKey, int defValue) {
        if(sharedPrefs.contains(newKey)) return sharedPrefs.getInt(newKey,defValue);
        if(!oldKey.isEmpty()) defValue=sharedPrefs.getInt(oldKey,defValue);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(newKey,defValue);
        edit.apply();

        return defValue;
    }

    /**
     * Doubles are kept as the long holding their bit pattern, since preferences have no double
     * type; e.g. 1.0 is stored as 0x3FF0000000000000.
     */
    public static double prefGetDouble(Context context, SharedPreferences sharedPrefs, String newKey, String oldKey, double defValue) {
        if(sharedPrefs.contains(newKey)) return Double.longBitsToDouble(sharedPrefs.getLong(newKey,Double.doubleToLongBits(defValue)));
        if(!oldKey.isEmpty()) defValue=Double.longBitsToDouble(sharedPrefs.getLong(oldKey,Double.doubleToLongBits(defValue)));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(newKey, Double.doubleToRawLongBits(defValue));
        edit.apply();

        return defValue;
    }

    /**
     * Writes with the same bit encoding that prefGetDouble reads; the caller must still apply or
     * commit the editor.
     */
    public static void prefPutDouble(SharedPreferences.Editor editor, String key, double value) {
        editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    /**
     * Returns 0 for null or unparseable text, so "0" and bad input give the same result.
     */
    public static double toDouble(String ss) {
        double res=0;
        try {
            res=Double.parseDouble(ss);
        } catch (Exception e) {
            res=0;
        }
        return res;
    }

    /**
     * Any nonzero on enters fullscreen; 0 brings the system bars back and keeps content out of the
     * display cutout.
     */
    static void applyFullscreen(Activity activity,int on) {
        Log.d("ActivityMain", "apply_fullscreen "+on);

        if(on==0) {
            // Shows the system bars by removing all the flags
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode= WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Sticky immersive mode lets a swipe show the bars briefly without leaving fullscreen;
            // the two LAYOUT flags lay content out as if the bars were hidden.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
            // Lets the window extend into a cutout on the short edges of the screen.
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode= WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as a literal string rather than a resource, so
        // nonLocalizedLabel is used instead of a lookup.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }



}
