package com.alravio.aefis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/** X-Plane input: DATA datagrams on UDP 49000 over loopback, as X-Plane (or stubs/XPlaneSender) sends them. */
public class XplaneTest extends AefisTest {
    private static final float D2R = (float) (Math.PI / 180), KT = 0.514444f, FT = 0.3048f;

    /** "header" + one byte, then 36-byte records: int32 index and eight float32 values, little-endian. */
    private static byte[] datagram(String header, float[]... records) {
        ByteBuffer b = ByteBuffer.allocate(5 + 36 * records.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(header.getBytes()).put((byte) 0);
        for (float[] r : records) {
            b.putInt((int) r[0]);
            for (int k = 1; k <= 8; k++) b.putFloat(k < r.length ? r[k] : -999f);
        }
        return b.array();
    }

    private static void send(byte[] data) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 49000));
        }
    }

    /** Runs the main looper (the app's 10 ms step comes from a real-time timer) until ok holds, at most 10 s. */
    private static void until(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the datagram until the app has taken it (X-Plane sends steadily; the data thread binds a moment after the start). */
    private static void feed(byte[] data, BooleanSupplier taken) throws Exception {
        until(() -> {
            try { send(data); Thread.sleep(5); } catch (Exception e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
            return taken.getAsBoolean();
        });
    }

    private void fastResponse() {
        // page 10 at +100: no smoothing, so one packet gives its values
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("pref_responsiveness_ahrs", 100)
                .putFloat("pref_responsiveness_hspeed", 100).commit();
    }

    private static float gps(String field) {
        return ReflectionHelpers.getStaticField(SensorMaster.class, field);
    }

    @After
    public void xplaneOff() throws Exception {
        if (Options.pref_sensors_xplane == 0) return;
        Options.update_pref_sensors_xplane(0);
        until(() -> SensorMaster.mDeviceXplaneStatus == SensorMaster.DEVICE_STATUS_DISABLED);
    }

    @Test
    public void onFromStatusPageFeedsSensorMasterAndOffFreesThePort() throws Exception {
        fastResponse();
        pref("pref_sensors_xplane", 0);
        pref("pref_altimeter_gps_alt", 1);
        ActivityRoot root = startRoot();
        ViewPager pager = root.findViewById(R.id.pager);
        pager.setCurrentItem(11);
        idle(100);
        root.findViewById(R.id.rb_sensors_xplane_on).performClick();
        assertEquals(1, Options.pref_sensors_xplane);

        // 111 kt, pitch 5 deg nose up, right bank 20 deg, at 35.5 N 25.0 E, 4000 ft MSL
        byte[] flight = datagram("DATA", new float[]{3, 111, 0, 0, 120}, new float[]{17, 5, 20, 90, 87},
                new float[]{20, 35.5f, 25.0f, 4000});
        feed(flight, () -> Math.abs(SensorMaster.mAirSpeed - 111 * KT) < 0.01);
        assertEquals(SensorMaster.SENSOR_SOURCE_XPLANE, SensorMaster.mRPYSource);
        assertEquals(-20 * D2R, SensorMaster.mRPYRollRad, 1e-5);
        assertEquals(-5 * D2R, SensorMaster.mRPYPitchRad, 1e-5);
        assertEquals(SensorMaster.SENSOR_SOURCE_XPLANE, SensorMaster.mGPSSource);
        assertEquals(35.5f, gps("mGPSLatitude"), 1e-5);
        assertEquals(25.0f, gps("mGPSLongitude"), 1e-5);
        assertEquals(4000 * FT, SensorMaster.mGPSAltitude, 1e-3); // MSL, as the default "above mean sea level" asks

        Fragment11SensorStatus page = (Fragment11SensorStatus) ((FragmentPagerAdapterCustom) pager.getAdapter()).getFragment(11);
        page.step(2); // the page's own refresh, as ActivityRoot's tick runs it
        assertEquals("Connected", ((TextView) root.findViewById(R.id.tv_xplane_status)).getText().toString());

        root.findViewById(R.id.rb_sensors_xplane_off).performClick();
        assertEquals(0, Options.pref_sensors_xplane);
        until(() -> SensorMaster.mDeviceXplaneStatus == SensorMaster.DEVICE_STATUS_DISABLED);
        assertEquals(SensorMaster.DEVICE_STATUS_DISABLED, SensorMaster.mDeviceXplaneStatus);
        new DatagramSocket(49000).close(); // the port is free again
    }

    @Test
    public void onlyDataDatagramsCountAndGeodeticAltitudeAddsTheGeoidHeight() throws Exception {
        fastResponse();
        pref("pref_sensors_xplane", 1);
        pref("pref_altimeter_gps_alt", 0); // page 5: "Geodetic (above ellipsoid)"
        startRoot();

        // the geoid height at 35.5 N 25.0 E is 24.7 m (wwgrid_05x05.txt); X-Plane sends MSL
        feed(datagram("DATA", new float[]{3, 95}, new float[]{17, 2, -10, 180}, new float[]{20, 35.5f, 25.0f, 1000}),
                () -> Math.abs(SensorMaster.mAirSpeed - 95 * KT) < 0.01);
        assertEquals(1000 * FT + 24.7f, SensorMaster.mGPSAltitude, 1e-3);
        assertEquals(10 * D2R, SensorMaster.mRPYRollRad, 1e-5);

        send(datagram("XATA", new float[]{3, 150}, new float[]{17, 30, 45, 0}, new float[]{20, 40, 20, 9000}));
        feed(datagram("DATA", new float[]{3, 60}), () -> Math.abs(SensorMaster.mAirSpeed - 60 * KT) < 0.01);
        assertEquals(10 * D2R, SensorMaster.mRPYRollRad, 1e-5);
        assertEquals(-2 * D2R, SensorMaster.mRPYPitchRad, 1e-5);
        assertEquals(35.5f, gps("mGPSLatitude"), 1e-5);
        assertEquals(1000 * FT + 24.7f, SensorMaster.mGPSAltitude, 1e-3);
    }
}
