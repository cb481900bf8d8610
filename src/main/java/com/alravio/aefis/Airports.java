/*
 * Keeps an in-memory list of airports read from CSV lines with five comma-separated fields: id, an
 * ignored second field, name, latitude and longitude. airports_load reads a cached copy from
 * app-private storage and falls back to airports_filterandload, which reads the bundled asset,
 * keeps airports within the home radius, writes those lines to the cache and fills the list. Both
 * methods clear the list first, so each call replaces its contents. airports_sortbydistancefrom
 * overwrites every stored distance and reorders the list nearest first.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

class Airports {
    /**
     * Read directly by callers after a load or sort; each load method clears it before filling.
     */
    public final ArrayList<Airport> mList = new ArrayList<Airport>();

    /**
     * toast is passed on as the toast flag of the rebuild. Distances here are from the last
     * waypoint position; the rebuild measures them from home.
     */
    public void airports_load(Activity activity, boolean toast) {
        Log.d("Airports", "airports_load");
        mList.clear();
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        try {
            FileInputStream inputStream = activity.openFileInput("airports_filtered.csv");
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
        } catch (Exception e) {
            Log.d("Airports", "airports_load Exception: open airports_filtered.csv");
            // A missing cache file, for example on first run, triggers a rebuild from the asset,
            // which also writes the cache for the next load.
            airports_filterandload(activity, toast);
            return;
        }
        try {
            String receiveString = bufferedReader.readLine();
            int i = 0;
            while (receiveString != null) {
                String[] p = receiveString.split(",");
                // Splitting on every comma means a field that contains a comma yields more than
                // five pieces, and that line is only logged and skipped.
                if (p.length == 5) {
                    String id = p[0];
                    String name = p[2];
                    // A number that fails to parse ends reading through the catch below, leaving
                    // the airports read so far in the list.
                    double lat = Double.parseDouble(p[3]);
                    double lon = Double.parseDouble(p[4]);
                    double d = MyMath.calculateDistance(lat, lon, Waypoints.lastLat, Waypoints.lastLon);
                    mList.add(new Airport(id + " - " + name, lat, lon, d));
                } else
                    Log.d("Airports", String.format("airports_load line=%s not correctly formated", receiveString));
                receiveString = bufferedReader.readLine();
                i++;
                // i counts lines read, so the log shows the line just read at counts 1, 1001, 2001
                // and so on.
                if (i % 1000 == 1) Log.d("Airports", "airports_load readline " + i + " :" + receiveString);
            }
        } catch (Exception e) {
            Log.d("Airports", "airports_load Exception: realine");
        }
        try {
            Log.d("Airports", String.format("airports_load Loaded %d airports", mList.size()));
            inputStreamReader.close();
        } catch (Exception e) {
            Log.d("Airports", "airports_load Exception: open airports_filtered.csv");
            // A failed close also triggers a full rebuild, which clears the list loaded above.
            airports_filterandload(activity, toast);
        }
    }

    public void airports_filterandload(Activity activity, boolean toast) {
        Log.d("Airports", "airports_filterandload");
        // Without an activity there are no assets or files to use, so the list is left untouched.
        if (activity == null) return;
        mList.clear();
        int i = 0;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        BufferedWriter bufferedWriter;
        float pref_flightplan_map_radious;
        try {
            AssetManager assetManager = activity.getAssets();
            inputStreamReader = new InputStreamReader(assetManager.open("airports.csv"));
            bufferedReader = new BufferedReader(inputStreamReader);
        } catch (IOException e) {
            Log.d("Airports", "airports_filterandload Exception: realine/write");
            // If the asset cannot be opened, the list stays empty and no cache file is written.
            return;
        }
        try {
            // MODE_PRIVATE overwrites any existing cache file, so the new file holds only the
            // airports kept by this filtering.
            FileOutputStream outputStream = activity.openFileOutput("airports_filtered.csv", Context.MODE_PRIVATE);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            // The radius is read once, so every line is filtered against the same value.
            pref_flightplan_map_radious = Options.pref_flightplan_map_radious;
            Log.d("Airports", "airports_filterandload filtering airports within radious=" + pref_flightplan_map_radious);
        } catch (IOException e) {
            Log.d("Airports", "airports_filterandload Exception: open airports_filtered.csv");
            return;
        }
        try {
            String receiveString = bufferedReader.readLine();
            // i == 0 marks the first row for the debug logs below.
            while (receiveString != null) {
                String[] p = receiveString.split(",");
                if (p.length == 5) {
                    String id = p[0];
                    String name = p[2];
                    double lat = Double.parseDouble(p[3]);
                    double lon = Double.parseDouble(p[4]);
                    // Distances here stay as stored until airports_sortbydistancefrom recomputes
                    // them.
                    double d = MyMath.calculateDistance(lat, lon, Options.pref_flightplan_home_lat, Options.pref_flightplan_home_lon);
                    if (i == 0) {
                        Log.d("Airports", "airports_filterandload (1st)      ="+receiveString);
                        Log.d("Airports", "airports_filterandload (1st) id   ="+id);
                        Log.d("Airports", "airports_filterandload (1st) lat  ="+lat);
                        Log.d("Airports", "airports_filterandload (1st) lon  ="+lon);
                        Log.d("Airports", "airports_filterandload (1st) dist ="+d);
                    }
                    // a radius of (almost) zero keeps every airport
                    if ((d <= pref_flightplan_map_radious) || (pref_flightplan_map_radious <= 0.0001)) {
                        // The line is copied unchanged, so the cache keeps the five-field format
                        // airports_load expects.
                        bufferedWriter.write(receiveString);
                        bufferedWriter.newLine();
                        mList.add(new Airport(id + " - " + name, lat, lon, d));
                    }
                } else
                    Log.d("Airports", String.format("airports_filterandload line=%s not correctly formated", receiveString));
                receiveString = bufferedReader.readLine();
                // i counts every line read, malformed ones included, and is the total in the final
                // message; for example 3 asset lines with 2 inside the radius give "Loaded 2 of 3
                // airports".
                i++;
                if (i % 1000 == 1) Log.d("Airports", "airports_filterandload readline " + i + " :" + receiveString);
            }
        } catch (IOException e) {
            Log.d("Airports", "airports_filterandload Exception: realine");
        }
        try {
            inputStreamReader.close();
            // Closing the writer flushes the buffered lines to the cache file.
            bufferedWriter.close();
            if (toast)
                ((MyApp) activity.getApplication()).toast(String.format(Locale.US, "Loaded %d of %d airports", mList.size(), i));
            Log.d("Airports", String.format("airports_filterandload Loaded %d of %d airports", mList.size(), i));
        } catch (IOException e) {
            Log.d("Airports", "airports_filterandload Exception: open airports_filtered.csv");
        }
    }

    /**
     * Recomputes dist for each airport from the given point, then sorts ascending through
     * Airport.compareTo; Collections.sort is stable, so equal distances keep their previous order,
     * and an empty list is left as it is.
     */
    public void airports_sortbydistancefrom(double lat, double lon) {
        for (int i = 0; i < mList.size(); i++) {
            Airport airport = mList.get(i);
            airport.dist = MyMath.calculateDistance(airport.lat, airport.lon, lat, lon);
        }
        Collections.sort(mList);
    }

}
