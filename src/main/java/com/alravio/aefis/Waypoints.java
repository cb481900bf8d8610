/*
 * Keeps the global waypoint list and the navigation state derived from it: the last reported
 * position, the active destination and the course values for a CDI. init loads the list from
 * default SharedPreferences and resets every position and course field, and points_save writes the
 * list back under the same keys. set_des selects a destination by list index and fixes a course
 * start point from the waypoint before it. Each position update through set_cur recomputes
 * courseBearing and courseDistance, which get_desETE and get_desETA then read. All members are
 * static, so the list and the course fields are shared by every caller, including the list
 * adapter.
 */
package com.alravio.aefis;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class Waypoints {

    /**
     * Shared mutable list; its order is the flight plan order, and the destination, the course
     * start point and the adapter rows all refer to it by index.
     */
    public final static ArrayList<Waypoint> points=new ArrayList<>();

    // current location
    static public double lastTS=-1; // last location TS
    static public double lastLat=0, lastLon=0; // last location latitude and longitude
    /**
     * lastSpeed is only written by set_cur and only read by get_desETE as the divisor for the time
     * estimate.
     */
    static private double lastAlt=0, lastSpeed=0; // last location altitude and speed
    public static double lastBearing =0; // last location bearing

    // current CDI and active waypoint
    public static double courseBearing=0, courseDistance=0; // course bearing and distance
    /**
     * Index of the destination in points, or -1 when none is set; set_des keeps it inside the list
     * bounds or sets it to -1.
     */
    public static int desIndex=-1;
    public static double desLat=0, desLon=0;
    public static String desName="";
    /**
     * Index of the waypoint before the destination, which is the CDI start point, or -1 when the
     * destination is the first waypoint.
     */
    private static int index0=-1;
    private static double courseLat0=0, courseLon0=0, courseDistance0=0; // starting point for CDI
    /**
     * Bearing in degrees from the course start point to the destination; when there is no previous
     * waypoint it is the bearing from the position at the time set_des ran.
     */
    public static double courseBearing0=0;

    public static void init(Context context) {
        points_load(context);
    }

    /**
     * Appends one Waypoint per stored index to points without clearing the list first. Coordinates
     * come back as floats, so they carry float precision only.
     */
    private static void points_load(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int n = prefs.getInt("waypoints_n", 0);
        for (int i=0;i<n;i++){
            String name = prefs.getString(String.format(Locale.US, "waypoints_name_%d", i),"WP"+i);
            // A missing or empty name falls back to "WP" plus the index, for example "WP3";
            // otherwise '^' characters are turned into spaces.
            if (name==null || name.isEmpty()) name = "WP"+i;
            else name = name.replace('^',' ');
            double lat = prefs.getFloat(String.format(Locale.US, "waypoints_lat_%d", i),0.0f);
            double lon = prefs.getFloat(String.format(Locale.US, "waypoints_lon_%d", i),0.0f);
            Waypoint w = new Waypoint(name,lat,lon);
            points.add(w);
        }
        // Until the first set_cur, the position is the configured home point and lastTS is 0. The
        // adapter treats a lastTS of 0 as "no fix" and hides distances.
        lastTS=0; lastLat= Options.pref_flightplan_home_lat; lastLon = Options.pref_flightplan_home_lon; lastAlt=0; lastBearing =0;
        Log.d("Waypoints", "after Waypoints.points_load   points.count = " + points.size());
        desIndex=-1; desLat=0; desLon=0; desName=""; courseLat0=0; courseLon0=0; index0=-1; courseBearing0=0; courseDistance0=0;
        courseBearing=0; courseDistance=0;
    }

    /**
     * Writes the count and then name, lat and lon for each index; apply() commits asynchronously.
     * Indexes at or above the new count are not removed, but points_load reads only up to
     * waypoints_n.
     */
    public static void points_save(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        int n = Waypoints.points.size();
        editor.putInt("waypoints_n", n);
        for (int i=0;i<n;i++){
            Waypoint w = Waypoints.points.get(i);
            editor.putString(String.format(Locale.US, "%d", i), w.name);
            editor.putString(String.format(Locale.US, "waypoints_name_%d", i), w.name);
            editor.putFloat(String.format(Locale.US, "waypoints_lat_%d", i), (float) w.lat);
            editor.putFloat(String.format(Locale.US, "waypoints_lon_%d", i), (float) w.lon);
        }
        editor.apply();
    }

    public static Waypoint getWaypointAtIndex(int index){
        if (index<0) return null;
        if (index>=points.size()) return null;
        return points.get(index);
    }

    public static Waypoint getWaypointByName(String fixname){
        for (int i=0;i<points.size();i++){
            Waypoint w = points.get(i);
            if (w.name.equals(fixname)) return w;
        }
        return null;
    }

    // saves fix at index, in case fix doesn't exist, adds new fix
    public static Waypoint setWaypointAtIndex(int index, String name, float lat, float lon){
        Waypoint w = getWaypointAtIndex(index);
        if (w==null){
            w = new Waypoint(name,lat,lon);
            points.add(w);
        }else{
            w.name = name; w.lat=lat; w.lon=lon;
        }
        return w;
    }


    /**
     * Stores the new fix and recomputes the course to the destination from it. With no valid
     * destination both course values are set to 0.
     */
    public static void set_cur(double lastTS, float lastLat, float lastLon, float lastAlt, float lastSpeed, float lastBearing){
        Waypoints.lastTS = lastTS;
        Waypoints.lastLat = lastLat;
        Waypoints.lastLon = lastLon;
        Waypoints.lastAlt = lastAlt;
        Waypoints.lastSpeed = lastSpeed;
        Waypoints.lastBearing = lastBearing;
        if (desIndex<0 || desIndex>=points.size()){
            courseBearing=0; courseDistance=0;
        }else{
            courseBearing = get_desBearing(lastLat,lastLon);
            courseDistance = get_desDistance(lastLat,lastLon);
        }
    }

    public static void set_des(int index){
        Log.d("Waypoints","Waypoints.set_des index="+index);
        if (index<0 || index>=points.size()){
            // An out-of-range index clears the destination and every course field, the same way as
            // after loading.
            desIndex=-1; desLat=0; desLon=0; desName=""; courseLat0=0; courseLon0=0; index0=-1; courseBearing0=0; courseDistance0=0;
            courseBearing=0; courseDistance=0;
            Log.d("Waypoints","Waypoints.set_des return false");
            return;
        }
        desIndex = index;
        Waypoint w = points.get(desIndex);
        desLat=w.lat;
        desLon=w.lon;
        desName=w.name;
        courseBearing = get_desBearing(lastLat,lastLon);
        courseDistance = get_desDistance(lastLat,lastLon);
        // The course leg runs from the previous list entry to the destination. For example,
        // set_des(2) takes points[1] as the start, and set_des(0) has no start, so the else branch
        // uses the current position's course.
        index0=index-1;
        if (index0>=0){
            Log.d("Waypoints","Waypoints.set_des index0>=0");
            w = points.get(index0);
            courseLat0 = w.lat;
            courseLon0=w.lon;
            courseBearing0 = get_desBearing(courseLat0,courseLon0);
            courseDistance0 = get_desDistance(courseLat0,courseLon0);
        }else{
            Log.d("Waypoints","Waypoints.set_des index0<0");
            index0=-1;
            courseLat0 = desLat;
            courseLon0=desLon;
            courseBearing0= courseBearing;
            courseDistance0= courseDistance;
        }
    }

    public static Waypoint get_des(){
        if (desIndex==-1) return null;
        if (desIndex>=points.size()) return null;
        return points.get(desIndex);
    }

    /**
     * Haversine great-circle distance from (lat, lon) in degrees to the destination. Identical
     * points give a = 0 and c = 0, so the distance is 0.
     */
    private static double get_desDistance(double lat, double lon){
        Waypoint w = get_des();
        if (w==null) return 0;
        double lat2 = w.lat;
        double lon2 = w.lon;
        double dlon = ((lon2- lon)* Math.PI/180);
        double dlat = ((lat2- lat) * Math.PI / 180);
        double a=(Math.sin(dlat/2)*Math.sin(dlat/2))+(Math.cos(lat * Math.PI/180)*Math.cos(lat2 * Math.PI/180)*Math.sin(dlon/2)*Math.sin(dlon/2));
        double c=2*Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
        return MyMath.EARTH_R*c; //result in meters
    }

    private static double get_desBearing(double lat, double lon){
        Waypoint w = get_des();
        if (w==null) return 0;
        // Degrees go into getbearing as radians, and its result is converted back to degrees.
        return MyMath.getbearing(lat* Math.PI/180,lon* Math.PI/180,w.lat* Math.PI/180, w.lon* Math.PI/180) * 180 / Math.PI;
    }

    /**
     * Uses the cached courseDistance from the last set_cur or set_des and does not recompute it.
     * For example, 10000 at a speed of 50 gives 200 seconds; a speed near zero is capped at one
     * day.
     */
    public static int get_desETE(){
        Waypoint w = get_des();
        if (w==null) return 0;
        double d = courseDistance;
        if (d<=0) return 0;
        if (lastSpeed<=0.0001) return 86400; // 24h
        double ete = d / lastSpeed; // in seconds
        return (int)ete;
    }

    /**
     * ETA is the current local time plus the ETE, so with no destination it is simply now.
     */
    public static Date get_desETA(){
        int ete = get_desETE();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, ete);
        return c.getTime();
    }

}
