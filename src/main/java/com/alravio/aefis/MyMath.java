/*
 * Static helpers with no mutable state: unit conversion factors, a table of sines and cosines at
 * 5° steps, lenient parsing of numbers and coordinate strings, angle wrapping and differences,
 * great-circle distance and bearing, Mercator projections, vector rotations and IIR smoothing
 * filters. Each method depends only on its arguments and the constants. The coordinate formatters
 * write text that coords_Str2Decimal reads back through str2double. The signed angle-difference
 * helpers pass their raw difference to the matching wrap helper.
 */
package com.alravio.aefis;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

class MyMath
{
    public static final float ACCELMAG = (float) 9.80665;

    /**
     * Each pair of factors converts in opposite directions by multiplication; 1000 ft × FT2M gives
     * 304.8 m, and 2 NM × NM2M gives 3704 m.
     */
    public static final double FT2M = 0.3048;
    public static final double M2FT = 3.28084;
    public static final double M2NM = 0.000539956803;
    public static final double NM2M = 1852;

    public static final double FTPMIN2MPS = 0.00508;
    public static final double MPS2FTPMIN = 196.85039370079;

    public static final double MBAR2INHG  = 0.0295301;
    public static final double INHG2MBAR  = 33.8637526;

    public static final double KNOTS2MPS  = 0.51444444444;
    public static final double MPS2KNOTS  = 1.94384449;

    public static final double KNOTS2KMPH = 1.852;
    public static final double KMPH2KNOTS = 0.539956803;

    public static final double MPS2KMPH = 3.6;
    public static final double KMPH2MPS = 0.277778;

    public static final double KM2MILES  = 0.621371192;
    public static final double MILES2KM  = 1.609344;
    /**
     * A ratio between per-hour speed units equals the distance ratio, so the km/h–mph factors
     * reuse the kilometre–mile ones.
     */
    public static final double KMPH2MPH  = (KM2MILES);
    public static final double MPH2KMPH  = (MILES2KM);

    public static final double MPS2MPH = 2.23694;
    public static final double MPH2MPS = 0.44704;

    public static final double MILES2M = 1609.344;
    public static final double M2MILES = 0.000621371192;

    // WGS84 Earth R
    private static final double EARTH_R_MAX = 6378137;
    /**
     * EARTH_R_MAX is the radius for the spherical projections lat2y, lon2x and mercX; mercY also
     * uses EARTH_R_MIN to derive the ellipsoid's eccentricity.
     */
    private static final double EARTH_R_MIN = 6356752.3142;
    // Mean Earth radius
    public static final double EARTH_R = 6371000;

    // degree <-> rad
    public static final double DEG2RAD = 0.017453;
    public static final double RAD2DEG = 57.2957;

    // sin & cos
    public static final double SIN000 = 0.0;
    /**
     * These entries are computed once at class load through DEG2RAD, while the 0°, 90° and 180°
     * entries are exact literals.
     */
    public static final double SIN005 = Math.sin(MyMath.DEG2RAD * 5);
    public static final double SIN010 = Math.sin(MyMath.DEG2RAD * 10);
    public static final double SIN015 = Math.sin(MyMath.DEG2RAD * 15);
    public static final double SIN020 = Math.sin(MyMath.DEG2RAD * 20);
    public static final double SIN025 = Math.sin(MyMath.DEG2RAD * 25);
    public static final double SIN030 = Math.sin(MyMath.DEG2RAD * 30);
    public static final double SIN035 = Math.sin(MyMath.DEG2RAD * 35);
    public static final double SIN040 = Math.sin(MyMath.DEG2RAD * 40);
    public static final double SIN045 = Math.sin(MyMath.DEG2RAD * 45);
    public static final double SIN050 = Math.sin(MyMath.DEG2RAD * 50);
    public static final double SIN055 = Math.sin(MyMath.DEG2RAD * 55);
    public static final double SIN060 = Math.sin(MyMath.DEG2RAD * 60);
    public static final double SIN065 = Math.sin(MyMath.DEG2RAD * 65);
    public static final double SIN070 = Math.sin(MyMath.DEG2RAD * 70);
    public static final double SIN075 = Math.sin(MyMath.DEG2RAD * 75);
    public static final double SIN080 = Math.sin(MyMath.DEG2RAD * 80);
    public static final double SIN085 = Math.sin(MyMath.DEG2RAD * 85);
    public static final double SIN090 = 1.0;
    public static final double SIN095 = Math.sin(MyMath.DEG2RAD * 95);
    public static final double SIN100 = Math.sin(MyMath.DEG2RAD * 100);
    public static final double SIN105 = Math.sin(MyMath.DEG2RAD * 105);
    public static final double SIN110 = Math.sin(MyMath.DEG2RAD * 110);
    public static final double SIN115 = Math.sin(MyMath.DEG2RAD * 115);
    public static final double SIN120 = Math.sin(MyMath.DEG2RAD * 120);
    public static final double SIN125 = Math.sin(MyMath.DEG2RAD * 125);
    public static final double SIN130 = Math.sin(MyMath.DEG2RAD * 130);
    public static final double SIN135 = Math.sin(MyMath.DEG2RAD * 135);
    public static final double SIN140 = Math.sin(MyMath.DEG2RAD * 140);
    public static final double SIN145 = Math.sin(MyMath.DEG2RAD * 145);
    public static final double SIN150 = Math.sin(MyMath.DEG2RAD * 150);
    public static final double SIN155 = Math.sin(MyMath.DEG2RAD * 155);
    public static final double SIN160 = Math.sin(MyMath.DEG2RAD * 160);
    public static final double SIN165 = Math.sin(MyMath.DEG2RAD * 165);
    public static final double SIN170 = Math.sin(MyMath.DEG2RAD * 170);
    public static final double SIN175 = Math.sin(MyMath.DEG2RAD * 175);
    public static final double SIN180 = 0.0;

    public static final double COS000 = 1.0;
    public static final double COS005 = Math.cos(MyMath.DEG2RAD * 5);
    public static final double COS010 = Math.cos(MyMath.DEG2RAD * 10);
    public static final double COS015 = Math.cos(MyMath.DEG2RAD * 15);
    public static final double COS020 = Math.cos(MyMath.DEG2RAD * 20);
    public static final double COS025 = Math.cos(MyMath.DEG2RAD * 25);
    public static final double COS030 = Math.cos(MyMath.DEG2RAD * 30);
    public static final double COS035 = Math.cos(MyMath.DEG2RAD * 35);
    public static final double COS040 = Math.cos(MyMath.DEG2RAD * 40);
    public static final double COS045 = Math.cos(MyMath.DEG2RAD * 45);
    public static final double COS050 = Math.cos(MyMath.DEG2RAD * 50);
    public static final double COS055 = Math.cos(MyMath.DEG2RAD * 55);
    public static final double COS060 = Math.cos(MyMath.DEG2RAD * 60);
    public static final double COS065 = Math.cos(MyMath.DEG2RAD * 65);
    public static final double COS070 = Math.cos(MyMath.DEG2RAD * 70);
    public static final double COS075 = Math.cos(MyMath.DEG2RAD * 75);
    public static final double COS080 = Math.cos(MyMath.DEG2RAD * 80);
    public static final double COS085 = Math.cos(MyMath.DEG2RAD * 85);
    public static final double COS090 = 0.0;
    public static final double COS095 = Math.cos(MyMath.DEG2RAD * 95);
    public static final double COS100 = Math.cos(MyMath.DEG2RAD * 100);
    public static final double COS105 = Math.cos(MyMath.DEG2RAD * 105);
    public static final double COS110 = Math.cos(MyMath.DEG2RAD * 110);
    public static final double COS115 = Math.cos(MyMath.DEG2RAD * 115);
    public static final double COS120 = Math.cos(MyMath.DEG2RAD * 120);
    public static final double COS125 = Math.cos(MyMath.DEG2RAD * 125);
    public static final double COS130 = Math.cos(MyMath.DEG2RAD * 130);
    public static final double COS135 = Math.cos(MyMath.DEG2RAD * 135);
    public static final double COS140 = Math.cos(MyMath.DEG2RAD * 140);
    public static final double COS145 = Math.cos(MyMath.DEG2RAD * 145);
    public static final double COS150 = Math.cos(MyMath.DEG2RAD * 150);
    public static final double COS155 = Math.cos(MyMath.DEG2RAD * 155);
    public static final double COS160 = Math.cos(MyMath.DEG2RAD * 160);
    public static final double COS165 = Math.cos(MyMath.DEG2RAD * 165);
    public static final double COS170 = Math.cos(MyMath.DEG2RAD * 170);
    public static final double COS175 = Math.cos(MyMath.DEG2RAD * 175);
    public static final double COS180 = -1.0;

    /**
     * Any string Integer.parseInt rejects, including null, empty or "1.5", yields 0, so a literal
     * "0" can't be told apart from bad input.
     */
    public static int str2int(String s)
    {
        int r = 0;
        try
        {
            r = Integer.parseInt(s);
        }
        catch(NumberFormatException ex)
        {
            // Some error in string format
            r = 0;
        }
        return  r;
    }
    /**
     * Commas become dots, then a DecimalFormat whose decimal symbol is forced to '.' parses the
     * text, so "1,5" and "1.5" both give 1.5 in any device locale. s must not be null, since
     * replace is called on it first. An unparsable string such as "" prints a stack trace and
     * gives 0.
     */
    public static float str2float(String s)
    {
        float r = 0;
        String s2;

        // Locale: accept comma as decimal separator
        s2 = s.replace(",", ".");

        DecimalFormat format = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Without this, a locale whose decimal separator is a comma would read the dot as its
        // grouping symbol.
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        format.setDecimalFormatSymbols(symbols);
        try
        {
            // parse reads the leading number and ignores what follows, so "60°" gives 60; it
            // throws only when the text can't begin a number.
            r = format.parse(s2).floatValue();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            r = 0.0F;
        }
        return r;
    }

    /**
     * Same parsing as str2float, at double precision; coords_Str2Decimal calls it for each degree,
     * minute and second field.
     */
    private static double str2double(String s)
    {
        double r = 0;
        String s2;

        // Locale: accept comma as decimal separator
        s2 = s.replace(",", ".");

        DecimalFormat format = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        format.setDecimalFormatSymbols(symbols);
        try
        {
            r = format.parse(s2).doubleValue();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            r = 0.0;
        }

        return r;
    }

    /**
     * Minutes and seconds are truncated, not rounded, and use the absolute fraction, so the sign
     * is carried by degrees alone, written as "-0" between -1 and 0; 60.5125 gives "60° 30' 45\"".
     */
    public static String coords_Decimal2DMSStr(double in, boolean forEditing)
    {
        int degrees = (int)in;
        int minutes = (int)(Math.abs(in - degrees) * 60);
        // Seconds come from the remainder of the minutes: for 60.5125 the fraction 0.5125 is 30.75
        // minutes, truncated to 30, and 0.75 × 60 gives 45.
        int seconds = (int)(Math.abs((Math.abs(in-degrees)*60)-minutes)*60);
        // Between -1 and 0 the degrees are 0, which has no sign of its own.
        String sign = (in < 0 && degrees == 0) ? "-" : "";

        String degreeSymbol;

        // U+00B0 DEGREE SIGN

        if(forEditing == true)
        {
            // The editing form drops the symbols and separates fields with spaces, which
            // coords_Str2Decimal turns into ':' separators, so "-0 30 45" reads back as -0.5125.
            return String.format(Locale.US, "%s%d %d %d", sign, degrees, minutes, seconds);
        }
        else
        {
            degreeSymbol = "°";
            return String.format(Locale.US,"%s%d" + degreeSymbol + " %d\' %d\"", sign, degrees, minutes, seconds);
        }
    }

    /**
     * Minutes keep three decimals; 60.5125 gives "60° 30.750'". The sign is carried by degrees
     * alone, written as "-0" between -1 and 0.
     */
    public static String coords_Decimal2DMMStr(double in, boolean forEditing)
    {
        int degrees = (int)in;
        // Minutes keep their fraction here instead of splitting off seconds; the editing form "60
        // 30.750" reads back through coords_Str2Decimal as 60.5125.
        double minutes = (Math.abs(in - degrees) * 60);
        String sign = (in < 0 && degrees == 0) ? "-" : "";

        String degreeSymbol = "";

        if(forEditing == false)
        {
            degreeSymbol = "°";
            return String.format(Locale.US, "%s%d" + degreeSymbol + " %2.3f\'", sign, degrees, minutes);
        }
        else
        {
            return String.format(Locale.US, "%s%d %2.3f", sign, degrees, minutes);
        }
    }

    /**
     * Accepts degrees, optionally followed by minutes and seconds, separated by spaces, ':' or
     * quote marks, with an optional leading hemisphere letter or sign. The string must not be
     * null. "W 12 30 36" becomes "W:12:30:36", the W makes the sign negative, and the fields give
     * -12.51.
     */
    public static double coords_Str2Decimal(String accords)
    {
        double r = 0;
        double degrees = 0;
        double minutes = 0;
        double seconds = 0;

        int sign = 1;

        if(accords.length() <= 0)
        {
            return 0;
        }

        // Watch out, chars can look similar!
        accords = accords.replace(",", ".").replace("``", ":").replace("''", ":").replace("\"", ":").replace("'", ":").replace("`", ":").replace("`", ":").replace("\u030a", ":");
        accords = accords.trim();
        // Spaces beside a colon are merged into it before the remaining spaces become colons. "12
        // : 30" therefore ends as "12:30", not "12:::30", whose empty fields would push 30 out of
        // the minutes.
        accords = accords.replace(": ", ":").replace(" :", ":").replace("  ", " ");
        accords = accords.replace(" ", ":");

        Log.d("coords", "accords (after replace)=" + accords);

        // A string of only spaces is empty after trim, so it is checked again.
        if(accords.length() <= 0)
        {
            return 0;
        }

        char c = accords.charAt(0);
        if (((c >= '0') && (c <= '9')))
        {
            sign = 1;
        }
        else
        {
            // Leading non-digit is a hemisphere letter or sign: drop it
            if((c == 'w') || (c == 's') || (c == 'W') || (c == 'S') || (c == '-'))
            {
                sign = -1;
            }
            // Any leading non-digit is removed, with the separator that a space after it became.
            // Only W, S or '-' make the result negative, so "N12" and "+12" both parse as positive.
            accords = accords.substring(1).replaceFirst("^:", "");
        }

        Log.d("coords", "accords (after sign)=" + accords + "  sign=" + sign);

        try
        {
            // String.split drops trailing empty fields, so "12:30:" still gives two fields; fields
            // past the third are ignored.
            String[] mysplit = accords.split(":");

            if (mysplit.length >= 1)
            {
                degrees = MyMath.str2double(mysplit[0]);
            }

            if (mysplit.length >= 2)
            {
                minutes = MyMath.str2double(mysplit[1]);
            }

            if (mysplit.length >= 3)
            {
                seconds = MyMath.str2double(mysplit[2]);
            }

            Log.d("coords", "chunks.length=" + mysplit.length + "   deg=" + degrees + "  min=" + minutes + "  sec=" + seconds);
        }
        catch(NumberFormatException ex)
        {
            // Some error in string format
            return  0;
        }

        // Minutes and seconds are added as fractions of a degree before the sign is applied, so a
        // leading minus covers the whole value and not only the degrees.
        r = degrees + (minutes / 60.0) + (seconds / 3600.0);
        r *= sign;

        return r;
    }

    // Angle difference arranged between -180.. + 180.0 degrees
    public static double fangle_dif_m180_p180(double compareAgainst, double angle2)
    {
        double angdif;

        // compareAgainst is first shifted by whole turns to within [angle2, angle2 + 360]. The
        // wrap then gives the signed difference in (-180, 180]: 10 against 350 gives 20, and 350
        // against 10 gives -20.
        while(compareAgainst < angle2)
        {
            compareAgainst += 360.0;
        }

        while(compareAgainst > angle2 + 360.0)
        {
            compareAgainst -= 360.0;
        }

        angdif = compareAgainst - angle2;
        return fangle_arrange_m180_p180(angdif);
    }
    /**
     * Radian form of fangle_dif_m180_p180: compareAgainst is shifted by whole turns to within 2π
     * above angle2, then the difference is wrapped into (-π, π].
     */
    public static double fangle_dif_mPI_pPI(double compareAgainst, double angle2)
    {
        double angdif;

        while(compareAgainst < angle2)
        {
            compareAgainst += Math.PI * 2.0;
        }

        while(compareAgainst > angle2 + Math.PI * 2.0)
        {
            compareAgainst -= Math.PI * 2.0;
        }

        angdif = compareAgainst - angle2;
        return fangle_arrange_mPI_pPI(angdif);
    }

    /**
     * Latitudes and longitudes are radians, as they go straight into sin and cos. The result is
     * the initial great-circle bearing in [0, 2π), clockwise from north. On the equator with lon2
     * just east of lon1, y is positive and x is 0, giving π/2.
     */
    public static double getbearing(double lat1, double lon1,double lat2, double lon2)
    {
        double y = Math.sin(lon2-lon1) * Math.cos(lat2);
        double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1);
        double angle = Math.atan2(y, x);
        return fangle_arrange_0_2PI(angle);
    }

    /**
     * Adding ±0.5 before the int cast, which truncates toward zero, rounds halves away from zero.
     * For 1.26 with one decimal, 12.6 + 0.5 = 13.1 is cast to 13 and divided back to 1.3; -1.26
     * gives -1.3.
     */
    public static float myRound(float f, int ROUND_DEC)
    {
        double ROUND_APU = 0.5;
        if (f < 0) ROUND_APU = -0.5;
        float OFFSET = (int)Math.pow(10, ROUND_DEC);
        return (int)(f * OFFSET + ROUND_APU) / OFFSET;
    }

    /**
     * min is tested first, so when min exceeds max the result is min for x below min and max
     * otherwise.
     */
    public static float LimitRange(float x, float min, float max)
    {
        if(x < min)
        {
            return min;
        }
        else
        {
            return Math.min(x,max);
        }
    }

    public static double LimitRange(double x, double min, double max)
    {
        if(x < min)
        {
            return min;
        }
        else
        {
            return Math.min(x,max);
        }
    }

    public static int LimitRange(int x, int min, int max)
    {
        if(x < min)
        {
            return min;
        }
        else
        if(x > max)
        {
            return max;
        }
        else
        {
            return x;
        }
    }

    /**
     * LimitUp only caps at max and LimitDown only floors at min; for float and double, Math.min
     * and Math.max return NaN when x is NaN.
     */
    public static int LimitUp(int x, int max)
    {
        return Math.min(x,max);
    }
    public static float LimitUp(float x, float max)
    {
        return Math.min(x,max);
    }
    public static double LimitUp(double x, double max)
    {
        return Math.min(x,max);
    }

    public static int LimitDown(int x, int min)
    {
        return Math.max(x,min);
    }
    public static float LimitDown(float x, float min) { return Math.max(x,min); }
    public static double LimitDown(double x, double min) { return Math.max(x,min); }

    // Barometric altitude difference from reference pressure p0 to pressure p
    public static float getAltitudeFromPressDiff(float p0, float p)
    {
        // Only the ratio p / p0 is used, so both must share a unit and p0 must be nonzero. Equal
        // pressures give 0, and p below p0 gives a positive height, because the ratio raised to
        // the power is then below 1.
        return (1.0f - (float)Math.pow(p / p0, 0.19029495f)) * 44330.0f;
    }

    /**
     * Rotates (x, y, z) by angle radians about the x axis in the right-handed sense and returns a
     * new 3-element array; (0, 1, 0) at π/2 gives (0, 0, 1) up to float rounding.
     */
    public static float[] rotate_around_gx(float x, float y, float z, float angle)
    {
        float[] r = new float[3];
        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);
        r[0] = x;
        r[1] = cos * y - sin * z;
        r[2] = sin * y + cos * z;
        return r;
    }

    /**
     * About the y axis, (0, 0, 1) at π/2 maps to (1, 0, 0).
     */
    public static float[] rotate_around_gy(float x, float y, float z, float angle)
    {
        float[] r = new float[3];
        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);
        r[0] = cos * x + sin * z;
        r[1] = y;
        r[2] = -sin * x + cos * z;
        return r;
    }

    /**
     * About the z axis, (1, 0, 0) at π/2 maps to (0, 1, 0).
     */
    public static float[] rotate_around_gz(float x, float y, float z, float angle)
    {
        float[] r = new float[3];
        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);
        r[0] = cos * x - sin * y;
        r[1] = sin * x + cos * y;
        r[2] = z;
        return r;
    }

    // Haversine distance
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2)
    {
        // Inputs are degrees, converted here. The mean radius EARTH_R scales the result, so one
        // degree of latitude along a meridian comes out near 111195 m.
        double phi1 = lat1 * Math.PI/180; // φ in radians
        double phi2 = lat2 * Math.PI/180;
        double deltaphi = (lat2-lat1) * Math.PI/180;
        double deltalambda = (lon2-lon1) * Math.PI/180;
        double a = Math.sin(deltaphi/2) * Math.sin(deltaphi/2) +
                Math.sin(deltalambda/2) * Math.sin(deltalambda/2) * Math.cos(phi1) * Math.cos(phi2);
        // c is the central angle in radians, from 0 for equal points to π for antipodes, as a runs
        // from 0 to 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        double d = EARTH_R * c;
        return d; // in metres
    }

    /**
     * Spherical Mercator on the equatorial radius: degrees in, metres out, 0 at the equator and
     * north positive, with no clamp toward ±90.
     */
    public static double lat2y(double lat) // LatitudeMercator
    {
        return Math.log(Math.tan(Math.toRadians(lat) / 2 + Math.PI / 4)) * EARTH_R_MAX;
    }
    /**
     * Longitude maps linearly, so 180° gives π·EARTH_R_MAX, about 20037508 m; mercX computes the
     * same.
     */
    public static double lon2x(double lon) {
        return Math.toRadians(lon) * EARTH_R_MAX;
    }

    /**
     * x for a world 2·mapSize·2^zoom wide: -180° maps to 0, 0° maps to mapSize·2^zoom, and 180°
     * maps to twice that.
     */
    public static double web_mercator_x(double lon, double mapSize, int zoom) {
        return (mapSize / Math.PI) * Math.pow(2, zoom) * (Math.toRadians(lon) + Math.PI);
    }
    /**
     * Matching y with north up: the equator maps to mapSize·2^zoom, and northern latitudes get
     * smaller values.
     */
    public static double web_mercator_y(double lat, double mapSize, int zoom) {
        return (mapSize / Math.PI) * Math.pow(2, zoom) *
                (Math.PI - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
    }

    public static double mercX(double lon) {
        return Math.toRadians(lon) * EARTH_R_MAX;
    }
    public static double mercY(double lat) {
        // Latitude is clamped to ±89.5° because the tangent term grows without limit at the poles.
        // At the equator sinphi is 0, so con becomes 1, ts is tan(π/4) = 1, and the result is 0.
        if (lat > 89.5)
            lat = 89.5;
        if (lat < -89.5)
            lat = -89.5;
        double eccent = Math.sqrt(1.0f - ((EARTH_R_MIN / EARTH_R_MAX) * (EARTH_R_MIN / EARTH_R_MAX)));
        double phi = Math.toRadians(lat);
        double sinphi = Math.sin(phi);
        double con = eccent * sinphi;
        double com = 0.5 * eccent;
        con = Math.pow((1.0 - con) / (1.0 + con), com);
        double ts = Math.tan(0.5 * ((Math.PI * 0.5) - phi)) / con;
        return 0 - EARTH_R_MAX * Math.log(ts);
    }

    private static double fangle_arrange_0_2PI(double ang)
    {
        // Arrange angle between 0...2PI radians
        while(ang < 0)
        {
            ang += 2*Math.PI;
        }

        while(ang >= 2*Math.PI)
        {
            ang -= 2 * Math.PI;
        }

        return ang;
    }

    public static double fangle_arrange_0_360(double ang)
    {
        // Arrange angle between 0...360 degrees
        while(ang < 0)
        {
            ang += 360.0;
        }

        while(ang >= 360.0)
        {
            ang -= 360.0;
        }

        return ang;
    }

    // Arrange angle between -180.. + 180.0 degrees
    private static double fangle_arrange_m180_p180(double ang)
    {
        // The result lies in (-180, 180]: -180 becomes 180, and -190 becomes 170.
        while(ang <= -180.0)
        {
            ang += 360.0;
        }

        while(ang > 180.0)
        {
            ang -= 360.0;
        }

        return ang;
    }

    private static double fangle_arrange_mPI_pPI(double ang)
    {
        // The first loop always overshoots into (π, 3π], and the second then brings it back, so
        // any input ends in (-π, π]. For example, -1.5π goes up to 2.5π and back to 0.5π.
        while(ang <= Math.PI)
        {
            ang += Math.PI * 2.0;
        }

        while(ang > Math.PI)
        {
            ang -= Math.PI * 2.0;
        }

        return ang;
    }

    /**
     * How far compareAgainst lies ahead of angle2, in [0, 2π) with no signed wrap, so
     * compareAgainst just below angle2 gives nearly 2π.
     */
    public static double fangle_dif_0_2PI(double compareAgainst, double angle2)
    {
        double angdif;

        while(compareAgainst < angle2)
        {
            compareAgainst += 2*Math.PI;
        }

        while(compareAgainst >= angle2 + 2 * Math.PI)
        {
            compareAgainst -= 2 * Math.PI;
        }

        angdif = compareAgainst - angle2;
        return angdif;
    }

    /**
     * Degree form: 10 against 350 gives 20, and 350 against 10 gives 340.
     */
    public static double fangle_dif_0_360(double compareAgainst, double angle2)
    {
        double angdif;

        while(compareAgainst < angle2)
        {
            compareAgainst += 360;
        }

        while(compareAgainst >= angle2 + 360)
        {
            compareAgainst -= 360;
        }

        angdif = compareAgainst - angle2;
        return angdif;
    }

    /**
     * One step of exponential smoothing: convsize 1 returns newValue, and 0 holds prevOutp. Moving
     * from 0 toward 10 with convsize 0.1 gives 1. Only the prevOutp argument carries history;
     * nothing is stored here.
     */
    public static float filter_iir(float newValue, float prevOutp, float convsize)
    {
        return newValue * convsize + prevOutp * (1 - convsize);
    }

    public static float filter_iir_0_2PI(float newValue, float prevOutp, float convsize)
    {
        float r;

        // prevOutp is first moved by whole turns to within π of newValue, so the blend takes the
        // short way around; the result is then wrapped into [0, 2π].
        while(prevOutp < newValue - Math.PI)
            prevOutp += 2 * Math.PI;

        while(prevOutp > newValue + Math.PI)
            prevOutp -= 2 * Math.PI;

        r = newValue * convsize + prevOutp * (1 - convsize);

        while(r < 0)
            r += 2 * Math.PI;

        while(r > 2 * Math.PI)
            r -= 2 * Math.PI;

        return r;
    }

    public static float filter_iir_mPI_pPI(float newValue, float prevOutp, float convsize)
    {
        float r;

        // Same unwrapping as filter_iir_0_2PI; only the final wrap differs, into [-π, π].
        while(prevOutp < newValue - Math.PI)
            prevOutp += 2 * Math.PI;

        while(prevOutp > newValue + Math.PI)
            prevOutp -= 2 * Math.PI;

        r = newValue * convsize + prevOutp * (1 - convsize);

        while(r < -Math.PI)
            r += 2 * Math.PI;

        while(r > Math.PI)
            r -= 2 * Math.PI;

        return r;
    }


    public static float filter_iir_0_360(float newValue, float prevOutp, float convsize)
    {
        float r;

        // With newValue 5, prevOutp 355 and convsize 0.5, prevOutp becomes -5 and the blend gives
        // 0, where blending the raw values would give 180. The result is wrapped into [0, 360].
        while(prevOutp < newValue - 180.0f)
            prevOutp += 360.0f;

        while(prevOutp > newValue + 180.0f)
            prevOutp -= 360.0f;

        r = newValue * convsize + prevOutp * (1 - convsize);

        while(r < 0)
            r += 360.0f;

        while(r > 360.0f)
            r -= 360.0f;

        return r;
    }

    public static float filter_iir_m180_p180(float newValue, float prevOutp, float convsize)
    {
        float r;

        // Same unwrapping in degrees: 175 and -175 at convsize 0.5 meet at 180, not 0.
        while(prevOutp < newValue - 180.0f)
            prevOutp += 360.0f;

        while(prevOutp > newValue + 180.0f)
            prevOutp -= 360.0f;

        r = newValue * convsize + prevOutp * (1 - convsize);

        while(r < -180.0f)
            r += 360.0f;

        while(r > 180.0f)
            r -= 360.0f;

        return r;
    }


    /**
     * Bilinear interpolation: two x-interpolations at ys and ye, then one along y between them.
     * Equal xs and xe, or equal ys and ye, average the pair instead of dividing by zero. With xs
     * 0, xe 10, xp 2.5, zsxsys 0 and zexsys 4, t11_z is 1; then ys 0, ye 2, yp 1 and t21_z 3 give
     * 2.
     */
    public static float interpolate2d(float xs,float xe,float ys,float ye,float zsxsys,float zexsys,float zsxeys,float zexeye, float xp,float yp)
    {
        float t11_z;    // z at (xp, ys)
        float t21_z;    // z at (xp, ye)

        // 1. Interpolate x
        if(xs==xe)
        {
            t11_z = (zsxsys + zexsys)/2.0f;
            t21_z = (zsxeys + zexeye)/2.0f;
        }
        else
        {
            float dxp = xp - xs;
            float dx = xe - xs;
            t11_z = zsxsys + (zexsys - zsxsys) * dxp / dx;
            t21_z = zsxeys + dxp * (zexeye - zsxeys) / dx;
        }

        // 2. Interpolate y
        float t12_z;
        if(ys==ye)
        {
            t12_z= (t11_z + t21_z)/2.0f;
        }
        else
        {
            t12_z= t11_z + (yp-ys)* (t21_z-t11_z)/(ye-ys);
        }
        return t12_z;
    }

    /**
     * t of 0 gives v0 and t of 1 gives v1; t outside [0, 1] extrapolates, so v0 2, v1 4 and t 1.5
     * give 5.
     */
    public static float lerp(float v0, float v1, float t)
    {
        return v0 + t * (v1 - v0);
    }
}
