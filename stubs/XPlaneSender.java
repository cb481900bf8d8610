// XPlaneSender: a stand-in for the X-Plane flight simulator's UDP data output ("DATA" packets),
// used to feed the app (DeviceXplane listens on UDP port 49000) when no simulator is at hand.
// It is NOT the simulator: it flies one steady straight or coordinated-turn state given on the
// command line, dead-reckons heading and position, and sends X-Plane 10/11 "Data Output" records.
// Run: java stubs/XPlaneSender.java [key=value ...]   (java 17 single-file launch, no dependencies)

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XPlaneSender {
    static final String USAGE = String.join("\n",
            "usage: java stubs/XPlaneSender.java [key=value ...]",
            "  host=127.0.0.1 port=49000 rate=20 (Hz) seconds=0 (run time, 0 = until killed)",
            "  ias=100 (kt) gs=<ias> (ground speed, kt) pitch=0 roll=0 heading=0 (true) (deg)",
            "  magvar=0 (deg, east +, magnetic = true - magvar) or maghdg=<magnetic heading> (deg)",
            "  turn=0 (deg/s, + = right) alt=1000 (ft MSL) lat=47.0 lon=8.0 (deg)",
            "  pressure=<inHg> (default: standard atmosphere at alt)",
            "  give roll or turn alone and the other follows from a coordinated turn at gs");
    static final List<String> KEYS = List.of("host", "port", "rate", "seconds", "ias", "gs", "pitch",
            "roll", "heading", "magvar", "maghdg", "turn", "alt", "lat", "lon", "pressure");
    static final double G = 9.80665, KT2MPS = 0.514444, NOVALUE = -999;
    static final int PACKET_SIZE = 5 + 7 * 36;

    static Map<String, String> opt = new HashMap<>();

    static double num(String key, double dflt) {
        return opt.containsKey(key) ? Double.parseDouble(opt.get(key)) : dflt;
    }

    static double norm360(double deg) {
        return ((deg % 360) + 360) % 360;
    }

    // one 36-byte DATA record: int32 index, then eight float32 values (missing ones -999)
    static void record(ByteBuffer b, int index, double... v) {
        b.putInt(index);
        for (int k = 0; k < 8; k++)
            b.putFloat((float) (k < v.length ? v[k] : NOVALUE));
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq <= 0 || !KEYS.contains(a.substring(0, eq))) {
                System.err.println(USAGE);
                System.exit(a.matches("-+h(elp)?") ? 0 : 2);
            }
            opt.put(a.substring(0, eq), a.substring(eq + 1));
        }
        String host = opt.getOrDefault("host", "127.0.0.1");
        int port = (int) num("port", 49000);
        double rate = num("rate", 20), seconds = num("seconds", 0);
        double ias = num("ias", 100), gs = num("gs", ias), pitch = num("pitch", 0);
        double heading = norm360(num("heading", 0)), alt = num("alt", 1000);
        double magvar = opt.containsKey("maghdg") ? heading - num("maghdg", 0) : num("magvar", 0);
        double lat = num("lat", 47.0), lon = num("lon", 8.0);
        double pressure = num("pressure", 29.92126 * Math.pow(1 - 6.8755856e-6 * alt, 5.2558797));
        double tempC = 15 - 0.0019812 * alt;  // standard atmosphere, only for record 6 slot 1
        if (rate <= 0) throw new IllegalArgumentException("rate must be > 0");

        // coordinated turn in still air (TAS = gs): tan(roll) = V * turnrate / g
        double v = gs * KT2MPS, roll = num("roll", 0), turn = num("turn", 0);
        if (opt.containsKey("roll") && !opt.containsKey("turn") && v > 0)
            turn = Math.toDegrees(G * Math.tan(Math.toRadians(roll)) / v);
        else if (opt.containsKey("turn") && !opt.containsKey("roll"))
            roll = Math.toDegrees(Math.atan(Math.toRadians(turn) * v / G));

        // constant attitude, so the body rates follow from the heading rate alone (rad/s)
        double th = Math.toRadians(pitch), ph = Math.toRadians(roll), w = Math.toRadians(turn);
        double p = -w * Math.sin(th);
        double q = w * Math.sin(ph) * Math.cos(th);
        double r = w * Math.cos(ph) * Math.cos(th);
        double nload = 1 / Math.cos(ph);  // normal g in a coordinated turn; axial and side 0

        InetAddress addr = InetAddress.getByName(host);
        System.out.println(String.format(Locale.ROOT,
                "XPlaneSender (X-Plane stand-in, not the simulator): DATA records 3,4,6,16,17,19,20"
                + " (%d bytes) to %s:%d at %.1f Hz %s: ias=%.1f gs=%.1f kt pitch=%.1f roll=%.1f"
                + " hdg=%.1f mag=%.1f turn=%.2f deg/s alt=%.0f ft lat=%.5f lon=%.5f p=%.2f inHg",
                PACKET_SIZE, addr.getHostAddress(), port, rate,
                seconds > 0 ? "for " + seconds + " s" : "until killed", ias, gs, pitch, roll,
                heading, norm360(heading - magvar), turn, alt, lat, lon, pressure));

        ByteBuffer b = ByteBuffer.allocate(PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        DatagramPacket dp = new DatagramPacket(b.array(), PACKET_SIZE, addr, port);
        double dt = 1 / rate, nmPerStep = gs / 3600 * dt;
        long period = Math.round(1e9 / rate), next = System.nanoTime();
        try (DatagramSocket socket = new DatagramSocket()) {
            for (long n = 0; seconds <= 0 || n * dt < seconds; n++) {
                double hdg = norm360(heading + turn * n * dt), mag = norm360(hdg - magvar);
                b.clear();
                b.put(new byte[] {'D', 'A', 'T', 'A', 0});
                record(b, 3, ias, NOVALUE, NOVALUE, gs);                    // KIAS, KTGS
                record(b, 4, NOVALUE, NOVALUE, NOVALUE, NOVALUE, nload, 0, 0); // g normal, axial, side
                record(b, 6, pressure, tempC);                               // inHg, deg C
                record(b, 16, q, p, r);                                      // Q, P, R rad/s
                record(b, 17, pitch, roll, hdg, mag);                        // deg
                record(b, 19, mag);                                          // magnetic compass
                record(b, 20, lat, lon, alt);                                // deg, deg, ft MSL
                socket.send(dp);

                // flat-earth dead reckoning along the track (= heading, no wind), mid-step heading
                double trk = Math.toRadians(hdg + turn * dt / 2);
                lon += nmPerStep * Math.sin(trk) / (60 * Math.cos(Math.toRadians(lat)));
                lat += nmPerStep * Math.cos(trk) / 60;

                next += period;
                long wait = next - System.nanoTime();
                if (wait > 0)
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        }
    }
}
