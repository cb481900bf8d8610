/*
 * Keeps a static half-degree table of correction values and fills it from the wwgrid_05x05.txt
 * asset. LoadFromFile writes one cell per "lat lon value" line. getAltitudeCorrection finds the
 * four grid points around a position and passes their values to MyMath.interpolate2d. Cells the
 * file does not cover hold 0, as does the whole table before LoadFromFile runs.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MyGeoid {
    /**
     * Row is (lat + 90) * 2, for -90 to 90, giving 361 rows; column is lon * 2, for 0 to 359.5,
     * giving 720 columns. The table is shared by all callers.
     */
    static public float correction[][] = new float[361][720];

    public static
//---------------------------------------------------------------------------------------------//
    void LoadFromFile(Activity aActivity) {
        Log.d("MyGeoid", "LoadFromFile");
        // A null activity leaves the table unchanged.
        if (aActivity == null) return;
        AssetManager assetManager;
        InputStreamReader ins;

        try {
            assetManager = aActivity.getAssets();
            ins = new InputStreamReader(assetManager.open("wwgrid_05x05.txt"));
            BufferedReader reader = new BufferedReader(ins);
            String line;

            try {
                line = reader.readLine();
                while (line != null) {
                    // Each line must hold latitude, longitude and value, separated by single
                    // spaces.
                    String[] parts = line.split(" ");
                    float lat = Float.parseFloat(parts[0]);
                    float lon = Float.parseFloat(parts[1]);
                    float alt = Float.parseFloat(parts[2]);

                    // For lat 47.5 and lon 7.0, the cell is row (90 + 47.5) * 2 = 275, column 14;
                    // a longitude of 360 wraps to column 0 through % 720.
                    int latndx = Math.round((90 + lat) * 2);
                    int lonndx = Math.round(lon * 2) % 720;
                    if (lat >= 45 && lat <= 48 && lon >= 6 && lon <= 8) {
                        Log.d("MyGeoid", String.format("LoadFromFile  cor[%d][%d] = cor[%.1f][%.1f] = %.1f",
                                latndx, lonndx, lat, lon, alt));
                    }
                    // A later line for the same cell overwrites the earlier value.
                    correction[latndx][lonndx] = alt;
                    line = reader.readLine();
                }
            } // End of try
            catch (IOException e) {
                Log.d("MyGeoid", "LoadFromFile ERROR: realine");
            }
            // Also reached after a read error, since the inner catch only logs.
            ins.close();
        } // End of try
        catch (IOException e) {
            Log.d("MyGeoid", "LoadFromFile ERROR: initialize reader");
        }
    } // End MyGeoid.LoadFromFile

    public static float
    //---------------------------------------------------------------------------------------------//
    getAltitudeCorrection(float aLatitude, float aLongitude) {
        // Latitude is clamped and negative longitudes are shifted up by 360, so both map into the
        // table's index ranges.
        if (aLatitude < -90) aLatitude = -90;
        if (aLatitude > 90) aLatitude = 90;
        while (aLongitude < 0) aLongitude += 360;
        // lat1 and lat2 are the half-degree grid lines around the point: for 47.3, round(94.1)/2 =
        // 47.0 and round(95.1)/2 = 47.5. A point exactly on a grid line, such as 47.5, gives 47.5
        // and 48.0, because Math.round rounds halves up.
        float lat1 = (float) (Math.round((aLatitude - 0.25) * 2)) / 2;
        float lat2 = (float) (Math.round((aLatitude + 0.25) * 2)) / 2;
        if (lat2 > 90) lat2 = 90; // at the pole both rows are the last one, row 360
        float lon1 = (float) (Math.round((aLongitude - 0.25) * 2)) / 2;
        float lon2 = (float) (Math.round((aLongitude + 0.25) * 2)) / 2;
        int latndx1 = Math.round((lat1 + 90) * 2);
        int latndx2 = Math.round((lat2 + 90) * 2);
        // The % 720 wraps the east edge: for lon 359.9, lon1 = 359.5 and lon2 = 360.0, which map
        // to columns 719 and 0, while 360.0 is still passed to the interpolation as a coordinate.
        int lonndx1 = Math.round(lon1 * 2) % 720;
        int lonndx2 = Math.round(lon2 * 2) % 720;

        // The four values are passed in the order (lat1, lon1), (lat2, lon1), (lat1, lon2), (lat2,
        // lon2), matching the bounds before them.
        return MyMath.interpolate2d(lat1, lat2, lon1, lon2,
                correction[latndx1][lonndx1], correction[latndx2][lonndx1], correction[latndx1][lonndx2], correction[latndx2][lonndx2],
                aLatitude, aLongitude);
    }
}
