package com.alravio.aefis;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * minimal implementation of the xplane protocol
 * decode the sent sampled variables
 * recognizer for xplane discovery (beacon)
 * send generic messages
 */
class DeviceXplane  {
    /**
     * All state in this class is static, so every instance shares the threads, the run flag, the
     * buffers and the handler.
     */
    private final static String TAG = "DeviceXplane"; //arbitrary max 23 chars

    // port xplane sends data to
    private final static int DATA_LISTEN_PORT = 49000;

    /**
     * Beacons arrive on this multicast group and port. The sender address and port field of the
     * last valid beacon become the target of every send.
     */
    private final static int BEACON_LISTEN_PORT = 49707;    // xplane's udp multicast port
    // xplane's udp multicast address; the system property xplane.beacon.addr can point it elsewhere
    private final static String BEACON_MULTICAST_ADDR = System.getProperty("xplane.beacon.addr", "239.255.1.1");
    /* Messages for beacon:
        Packages start with "BECN" and then a 0 terminater.
        bytes
       0-4   -> String "BECN\0"
       5-6   -> packet version numbers major minor
       7-10  -> app host id
       11-14 -> applicationversionnumber
       15-18 -> role
       19-20 -> xplane_port
       21-   => name char[] + 0term
    */
    private static final ByteBuffer mBeacon_bytebuffer = ByteBuffer.allocate(1500); // receiver buffer
    /**
     * 21 fixed header bytes, plus at least one name byte and its zero terminator.
     */
    private static final int BEACON_MINPACKETSIZE = 23;
    private static final int BEACON_MAXPACKETSIZE = 1500;
    private static final int mBeacon_BufferSize = 0;
    private static int mBeacon_Msg_vmajor = 0;
    private static int mBeacon_Msg_vminor = 0;
    private static int mBeacon_Msg_apphostid = 0;
    private static int mBeacon_Msg_versionnumber = 0;
    private static String mBeacon_Msg_versionString = "";
    private static int mBeacon_Msg_role = 0;
    private static int mBeacon_Msg_port_xplane = 0;
    private static String mBeacon_Msg_name = "";
    private static InetAddress mBeacon_IP = null; //declared static for using in send

    // data packets start with the header "RREF" or "DATA"
    private final static int DATA_INDEX_DEBUGTRUEGROUNDSPEED = 35;
    /**
     * receive() writes straight into this buffer's backing array, so its contents are only
     * meaningful up to the limit set after each packet.
     */
    private static final ByteBuffer mData_bytebuffer = ByteBuffer.allocate(1500);  // receiver buffer
    /**
     * Five bytes keep the absolute reads of the prologue and terminator inside the limit.
     */
    private final static int DATA_MINPACKETSIZE = 5;  // header only
    private final static int DATA_MAXPACKETSIZE = 1500;


    // TODO: these are values received from xplane dataref. conversions from xplane format (non SI) to internal format (SI)
    private static final double DATA_FACTOR_KNOTS2MPS=0.514444;
    /**
     * The factor is -pi/180, so 10 degrees becomes -0.1745 rad. The sign flips the axis direction.
     */
    private static final double DATA_FACTOR_KALMANYAW=-0.01745329251, DATA_FACTOR_KALMANPITCH=-0.01745329251, DATA_FACTOR_KALMANROLL=-0.01745329251; // degree -> radiants and other axis direction
    private static final double DATA_FACTOR_ALT=0.3048;  // ft to meter
    /**
     * Multiplying inHg by 33.8639 gives hPa, e.g. 29.92 inHg gives 1013.2 hPa.
     */
    private static final double DATA_FACTOR_PRESSURE_P0=33.8639, DATA_FACTOR_PRESSURE_PSL=33.8639; //xplane uses inHg
    private static final double DATA_FACTOR_TEMP=1.0;
    private static final double DATA_FACTOR_COMPASSHEADING=1.0, DATA_FACTOR_GPSALT=DATA_FACTOR_ALT; // not reported for gpsalt,thus as value of _alt
    private static final double DATA_FACTOR_GPSLON=1.0, DATA_FACTOR_GPSLAT=1.0;
    /**
     * The negative z factor flips that axis, so +1 g there gives -9.80665 m/s^2.
     */
    private static final double DATA_FACTOR_ACCELX=9.80665f/1.0, DATA_FACTOR_ACCELY=9.80665f/1.0, DATA_FACTOR_ACCELZ=-9.80665f/1.0; // 1g to m/s^2
    private static final double DATA_FACTOR_GYROSX=1.0, DATA_FACTOR_GYROSY=1.0, DATA_FACTOR_GYROSZ=1.0; // data in deg/sec, so no factor needed
    private final static double DATA_FACTOR_DEBUGTRUEGROUNDSPEED = 0.44704; // mph to m/s

    private static Thread mBeacon_Thread = null;
    private static Thread mData_Thread = null;
    private static DatagramSocket mData_Socket = null;
    private static MulticastSocket mBeacon_Socket = null;
    /**
     * One flag drives both threads. Clearing it stops each loop only at that loop's next check;
     * serverStop also closes both sockets, which ends a blocked receive and frees the port.
     */
    private static Boolean keepRunning = false;
    private static int iter=0;
    private static Handler mHandler=null;

    /**
     * The handler goes into a static field, so the last instance constructed receives all packets.
     * It must be set before a DATA packet arrives, or posting the packet throws and the data
     * thread ends.
     */
    public DeviceXplane(Handler handler){        // TODO: constructor: in order to support multiple devices it should take
        Log.d(TAG,"constructor");
        mBeacon_Thread = null;
        mData_Thread = null;
        mHandler=handler;
    }

    // start data server
    public static boolean serverStart() {
        Log.d(TAG,"serverStart in");

        try {
            // Set before the threads start, because each runnable returns at once if it finds the
            // flag false.
            keepRunning = true; // TODO: in order to support multiple devices it should be by thread

            mBeacon_Thread = new Thread(runnableBeaconServer, "DeviceXplane Beacon Thread");
            mBeacon_Thread.start();
            mData_Thread = new Thread(runnableDataServer, "DeviceXplane Data Thread");
            mData_Thread.start();

        } catch (Exception e) {
            Log.d(TAG,"serverStart ERROR exception" + e);
            // A thread that started before the failure keeps running until it next checks the
            // flag.
            keepRunning = false; // threads do not even start
        }
        Log.d(TAG,"serverStart out");
        return keepRunning;
    }

    public static void serverStop() {
        Log.d(TAG,"serverStop in...");

        keepRunning = false; // TODO: in order to support multiple devices it should be by thread

        Log.d(TAG,"serverStop stopping beacon thread...");
        // join(1) waits at most 1 ms, so the thread may still be alive when its reference is
        // dropped. The loop repeats only when interrupt() or join() throws.
        boolean retry = true;
        while(retry)
        {
            try // just in case if interrupt() did not stop it
            {
                if( mBeacon_Thread!=null) {
                    mBeacon_Thread.interrupt(); // TODO: should be with the broadcast socket
                    if (mBeacon_Socket != null) mBeacon_Socket.close();
                    mBeacon_Thread.join(1);
                }
                retry = false;
                mBeacon_Thread = null;
            } catch(Exception e)
            {
                Log.d(TAG,"serverStop beacon thread ERROR Exception" + e);
            }
        }
        Log.d(TAG,"serverStop stopping beacon thread... ok");

        Log.d(TAG,"serverStop stopping data thread...");
        retry = true;
        while(retry)
        {
            try // just in case if interrupt() did not stop it
            {
                if( mData_Thread!=null) {
                    mData_Thread.interrupt(); // TODO: should be with the broadcast socket
                    if (mData_Socket != null) mData_Socket.close();
                    mData_Thread.join(1);
                }
                retry = false;
                mData_Thread = null;
            } catch(Exception e)
            {
                Log.d(TAG,"serverStop data thread ERROR Exception" + e);
            }
        }
        Log.d(TAG,"serverStop stopping data thread... ok");

        Log.d(TAG,"serverStop out");
    }

    // runnable for rcv xplane beacon broadcast  (beacon = propose connection on udp)
    private static final Runnable runnableBeaconServer = new Runnable() {
        @Override
        public void run() {
            android.util.Log.d(TAG,"runnableBeaconServer in");

            if(!keepRunning)
            {
                return ;
            }

            // The packet wraps the ByteBuffer's backing array, so each receive overwrites the
            // buffer in place without a copy.
            DatagramPacket dp = new DatagramPacket(mBeacon_bytebuffer.array(), BEACON_MAXPACKETSIZE);
            InetAddress bcaddr = null;
            MulticastSocket bcs = null;
            try {

                bcs = mBeacon_Socket = new MulticastSocket(BEACON_LISTEN_PORT);
                bcaddr = InetAddress.getByName(BEACON_MULTICAST_ADDR);
                bcs.joinGroup(bcaddr);
                bcs.setReuseAddress(true); // if different applications are listening. NOTE: not related to socket.close()
                // receive() blocks, so this condition is evaluated only between packets.
                while(!Thread.currentThread().isInterrupted() && keepRunning ) { // break with keepRunning=false

                    android.util.Log.d(TAG, "runnableBeaconServer before receive");
                    bcs.receive(dp); // blocks until a packet arrives
                    // Absolute get() calls are bounded by this limit, so the parsers cannot read
                    // bytes left over from an earlier, longer packet.
                    mBeacon_bytebuffer.limit(dp.getLength());
                    mBeacon_bytebuffer.order(ByteOrder.LITTLE_ENDIAN); // TODO in constructor

                    if (mBeacon_bytebuffer.limit() >= BEACON_MINPACKETSIZE && mBeacon_bytebuffer.limit() <= BEACON_MAXPACKETSIZE) { // if packet ok
                        parseBeaconBuffer(dp.getAddress());
                    } else
                        android.util.Log.d(TAG,"runnableBeaconServer ERROR Beacon bytesRead = "+mBeacon_bytebuffer.limit());

                }// while

                android.util.Log.d(TAG, "runnableBeaconServer while-out");

            } catch (Throwable t) {
                android.util.Log.d(TAG,"runnableBeaconServer ERROR exception "+t);
                t.printStackTrace();
            }

            // Reached after a normal loop exit and after an exception alike, so the group is left
            // and the socket closed in either case.
            try {
                if(bcs!=null) {
                    try {
                        bcs.leaveGroup(bcaddr);
                    } finally {
                        bcs.close(); // also when the group was never joined
                    }
                }
            } catch  (Throwable t) {
                t.printStackTrace();
            }

            android.util.Log.d(TAG,"runnableBeaconServer out");
        }
    };

    // Data server
    private static final Runnable runnableDataServer = new Runnable() {
        @Override
        public void run() {
            android.util.Log.d(TAG,"runnableDataServer in");

            if(!keepRunning)
            {
                return ;
            }

            DatagramPacket dp = new DatagramPacket(mData_bytebuffer.array(),DATA_MAXPACKETSIZE);
            DatagramSocket ds=null;

            try {

                // Bound to the fixed port the simulator sends to. If binding fails, the exception
                // ends the thread before any receive.
                ds = mData_Socket = new DatagramSocket(DATA_LISTEN_PORT);
                while (!Thread.currentThread().isInterrupted() && keepRunning) { // break with keepRunning=false

                    ds.receive(dp); // blocks until a packet arrives

                    int n = dp.getLength();
                    mData_bytebuffer.limit(n);
                    mData_bytebuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if (mData_bytebuffer.limit() >= DATA_MINPACKETSIZE && mData_bytebuffer.limit() <= DATA_MAXPACKETSIZE) { // if packet size is ok

                        parseDataBuffer();

                    } else
                        android.util.Log.d(TAG,"runnableDataServer ERROR: Data bytesRead = "+n);
                }

                android.util.Log.d(TAG,"runnableDataServer while-out");

            } catch (Throwable t) {
                android.util.Log.d(TAG,"runnableDataServer ERROR exception "+t);
                t.printStackTrace();
            }

            try {
                if(ds !=null)
                    ds.close();
            } catch  (Throwable t) {
                t.printStackTrace();
            }

            android.util.Log.d(TAG,"runnableDataServer out");
        }
    };

    //parse beacon data
    private static void parseBeaconBuffer(InetAddress sender){
        char[] messageprologue = new char[4]; //aka MP message prologue BECN\0 4+1 bytes
        messageprologue[0] = (char) mBeacon_bytebuffer.get(0);
        messageprologue[1] = (char) mBeacon_bytebuffer.get(1);
        messageprologue[2] = (char) mBeacon_bytebuffer.get(2);
        messageprologue[3] = (char) mBeacon_bytebuffer.get(3);
        byte messageterminator = mBeacon_bytebuffer.get(4); // should be (byte)0x00

        android.util.Log.d(TAG, "parseBeaconBuffer got ["+messageprologue[0]+messageprologue[1]+messageprologue[2]+messageprologue[3] +"] with size= "+mBeacon_bytebuffer.limit());

        // The packet is used only with the exact prologue and a zero fifth byte. Otherwise the
        // stored beacon fields keep their previous values.
        if( messageprologue[0]=='B'&&messageprologue[1]== 'E'&&messageprologue[2]== 'C'&&messageprologue[3]== 'N'&& messageterminator==(byte)0x00 ) {

            mBeacon_IP = sender;
            mBeacon_Msg_vmajor = mBeacon_bytebuffer.get(5); // major minor
            mBeacon_Msg_vminor = mBeacon_bytebuffer.get(6);

            mBeacon_Msg_apphostid = mBeacon_bytebuffer.getInt(7);
            mBeacon_Msg_versionnumber = mBeacon_bytebuffer.getInt(11);
            mBeacon_Msg_role = mBeacon_bytebuffer.getInt(15);

            // The port is a little-endian 16-bit value built by hand, and & 0xFF stops sign
            // extension. Bytes 0x68, 0xBF give 0xBF*256 + 0x68 = 49000.
            mBeacon_Msg_port_xplane = (mBeacon_bytebuffer.get(20)&0xFF)*256+(mBeacon_bytebuffer.get(19)&0xFF);

            // Takes byte 21 up to, but not including, the final terminator. The 23-byte minimum
            // leaves at least one byte. Decoding uses the platform default charset.
            mBeacon_Msg_name = new String(Arrays.copyOfRange(mBeacon_bytebuffer.array(),21,mBeacon_bytebuffer.limit()-1)); //-1 due to zeroterm

            mBeacon_Msg_versionString = String.valueOf(mBeacon_Msg_versionnumber);
            // Digits 0-1 and 2-3 become major.minor, e.g. 120500 gives "12.05". Numbers with fewer
            // than four digits stay as plain digits.
            if (mBeacon_Msg_versionString.length() >= 4)
                mBeacon_Msg_versionString = mBeacon_Msg_versionString.substring(0,2)+"."+mBeacon_Msg_versionString.substring(2,4);
            // trim() also strips leading and trailing NULs, and the split keeps only the text
            // before any inner NUL. An empty name still yields one element, so tmp[0] always
            // exists.
            mBeacon_Msg_name = mBeacon_Msg_name.trim();
            String[] tmp = mBeacon_Msg_name.split("\0");
            mBeacon_Msg_name = tmp[0];

            android.util.Log.d(TAG, String.format("parseBeaconBuffer v=%d,%d ahid=%d vn=%d vs=%s r=%d, p=%d, name=%s",
                    mBeacon_Msg_vmajor,mBeacon_Msg_vminor,
                    mBeacon_Msg_apphostid,mBeacon_Msg_versionnumber,mBeacon_Msg_versionString,
                    mBeacon_Msg_role,mBeacon_Msg_port_xplane,mBeacon_Msg_name));


        }
        else  // MP does not match header
            android.util.Log.d(TAG, "parseBeaconBuffer ERROR MESSAGE_PROLOGUE not BECN MP="+messageprologue[0]+messageprologue[1]+messageprologue[2]+messageprologue[3]);

    }

    // dispatch a received data packet by its header
    private static void parseDataBuffer() {
        char[] messageprologue = new char[4]; // message prologue
        messageprologue[0] = (char) mData_bytebuffer.get(0);
        messageprologue[1] = (char) mData_bytebuffer.get(1);
        messageprologue[2] = (char) mData_bytebuffer.get(2);
        messageprologue[3] = (char) mData_bytebuffer.get(3);
        // Unlike the beacon, this byte is not checked; it only appears in the log.
        byte messageterminator = mData_bytebuffer.get(4); // should be (byte)0x00


        //verify header
        if(messageprologue[0]=='R'&& messageprologue[1]=='R'&&messageprologue[2]=='E'&&messageprologue[3]=='F')
            parseDataRREF();
        else if(messageprologue[0]=='D'&& messageprologue[1]=='A'&&messageprologue[2]=='T'&&messageprologue[3]=='A')
            parseDataDATA();
        else
            android.util.Log.d(TAG, "parseDataBuffer UNRECOGNIZED HEADER ["+messageprologue[0]+messageprologue[1]+messageprologue[2]+messageprologue[3]+"]+chr("+messageterminator+")");
    }

    //parse RREF data message: records of int index + float value
    private static void parseDataRREF() {
        // Logs every byte of the packet, one line per byte.
        for(int i=0;i< mData_bytebuffer.limit();i++)
            android.util.Log.d(TAG, String.format("parseDataRREF mData_Buffer %02d :%d ",i,mData_bytebuffer.get(i)));

        // Records are 8 bytes after the 5-byte header: int at 5+8i, float at 9+8i. The bound
        // admits only whole records, e.g. a 21-byte packet gives two.
        for(int i=0; i*8+13<= mData_bytebuffer.limit();i++) {
            int index = mData_bytebuffer.getInt(i * 8 + 5);
            float value = mData_bytebuffer.getFloat(i * 8 + 9);
            android.util.Log.d(TAG, String.format("parseDataRREF %d. i=%d  f=%f", i, index, value));
        }
    }

    //parse DATA message: records of 36 bytes (int index + 8 floats)
    private static void parseDataDATA(){
        iter++;
        // A new packet is built per message, so the handler receives its own object. Groups absent
        // from the message leave their ok flag and values at 0.
        final DeviceXplanePacket packet = new DeviceXplanePacket();
        packet.ts = SystemClock.elapsedRealtime();
        // Records are 36 bytes after the 5-byte header: the index at 5+36i, then eight floats,
        // value k at 9+36i+4k. Only whole records are read, e.g. a 77-byte packet gives two, and a
        // trailing partial record is ignored.
        for(int i=0; i*36+5+36<=mData_bytebuffer.limit();i++) {
            int index = mData_bytebuffer.getInt(36 * i + 5);  //little endian by default
            // Unknown indexes are skipped. If an index repeats, the later record overwrites the
            // earlier one.
            switch (index) {
                case 3: // speeds kias keas ktas ktgs -> ias speed
                    packet.iasok=1;
                    packet.ias =(float)(DATA_FACTOR_KNOTS2MPS*mData_bytebuffer.getFloat(i*36+9)); //kias in knots
                    // Offset +21 is the fourth value of the record.
                    packet.gpsspeed =(float)(DATA_FACTOR_KNOTS2MPS*mData_bytebuffer.getFloat(i*36+21)); //ktgs in knots
                    break;
                case 4: // g loads -> accel
                    packet.accelok=1;
                    // Axes are taken out of order: x from the sixth value, y from the seventh, z
                    // from the fifth.
                    packet.accelx=(float)(DATA_FACTOR_ACCELX*mData_bytebuffer.getFloat(i*36+29));
                    packet.accely=(float)(DATA_FACTOR_ACCELY*mData_bytebuffer.getFloat(i*36+33));
                    packet.accelz=(float)(DATA_FACTOR_ACCELZ*mData_bytebuffer.getFloat(i*36+25));
                    break;
                case 6: // press etc -> pressure temp
                    packet.pressureok=1;
                    packet.pressureP0 =(float)(DATA_FACTOR_PRESSURE_P0*mData_bytebuffer.getFloat(i*36 + 9)); //pressure inHg
                    packet.tempok=1;
                    packet.temp =(float)(DATA_FACTOR_TEMP*mData_bytebuffer.getFloat(i*36 + 13));
                    break;
                case 16: // angular velocities -> gyro
                    packet.gyrook=1;
                    // x comes from the second value and y from the first.
                    packet.gyrox=(float)(DATA_FACTOR_GYROSX*mData_bytebuffer.getFloat(i*36+13));
                    packet.gyroy=(float)(DATA_FACTOR_GYROSY*mData_bytebuffer.getFloat(i*36+9));
                    packet.gyroz=(float)(DATA_FACTOR_GYROSZ*mData_bytebuffer.getFloat(i*36+17));
                    break;
                case 17: // pitch roll heading -> rpy
                    packet.rpyok=1;
                    // Roll is the second value and pitch the first.
                    packet.rpy0 =(float)(DATA_FACTOR_KALMANROLL*mData_bytebuffer.getFloat(i*36+13)); // roll
                    packet.rpy1 =(float)(DATA_FACTOR_KALMANPITCH*mData_bytebuffer.getFloat(i*36+9)); // pitch
                    packet.rpy2 =(float)(DATA_FACTOR_KALMANYAW*mData_bytebuffer.getFloat(i*36+17));
                    // The third value is copied without the radian factor, so it keeps the
                    // sender's units.
                    packet.gpsbearing=mData_bytebuffer.getFloat(i*36+17);//TODO: use the same as compass
                    break;
                case 19: //// heading mag -> compass
                    packet.compassok=1;
                    packet.compass =(float)(DATA_FACTOR_COMPASSHEADING*mData_bytebuffer.getFloat(i*36+9)); //mag compass
                    break;
                case 20: // lat lon alt -> gps
                    packet.gpsok=1;
                    packet.gpslat =(float)(DATA_FACTOR_GPSLAT*mData_bytebuffer.getFloat(i*36+9)); //lat
                    packet.gpslon =(float)(DATA_FACTOR_GPSLON*mData_bytebuffer.getFloat(i*36+13)); //lon
                    packet.gpsalt =(float)(DATA_FACTOR_GPSALT*mData_bytebuffer.getFloat(i*36+17));
                    break;
                default:
                    break;
            }
        }

        android.util.Log.d(TAG,String.format("parseDataDATA IAS=%f GPSSpeed=%f accel=(%f,%f,%f)  sp=%f temp=%f gyros=(%f,%f,%f)  rpy=(%f,%f,%f) gpsbearing=%f compass=%f  gpscoords=(%f,%f) gpsalt=%f",
                packet.ias, packet.gpsspeed,packet.accelx, packet.accely, packet.accelz, packet.pressureP0, packet.temp,
                packet.gyrox, packet.gyroy, packet.gyroz,
                packet.rpy0, packet.rpy1, packet.rpy2 , packet.gpsbearing, packet.compass ,
                packet.gpslat, packet.gpslon, packet.gpsalt));

        // Called on the data thread; the handler delivers the packet on its own looper's thread.
        mHandler.obtainMessage(1, 6,-1,packet).sendToTarget(); // send to UI (event code 1, subcode 6)
    }

    // enables/disables the RREF subscription of a dataref
    private static void sendRREF(boolean enableflag){
        Log.d(TAG, "sendRREF enabled="+enableflag);

        // The request always fills all 1500 bytes: 5-byte header, three little-endian ints, the
        // NUL-terminated name, then space padding to the end.
        ByteBuffer bufb = ByteBuffer.allocate(DATA_MAXPACKETSIZE);
        bufb.order(ByteOrder.LITTLE_ENDIAN);

        bufb.put((byte)'R' );
        bufb.put((byte)'R' );
        bufb.put((byte)'E' );
        bufb.put((byte)'F' );
        bufb.put((byte)0 );
        // 1 enables and 0 disables.
        bufb.putInt(enableflag?1:0);
        bufb.putInt(1);
        bufb.putInt(1);

        byte[] ss = "sim/flightmodel/engine/POINT_thrust[0]".getBytes();
        for(byte s:ss)
            bufb.put(s);
        bufb.put((byte) 0); // sign that the name is done
        // pad with space
        while (bufb.position()<bufb.array().length)
            bufb.put((byte)' ');

        sendByteBuffer(bufb);
    }

    // sets variable in xplane, eg sendDREF("sim/operation/sim_speed",x) or sendDREF("sim/flightmodel/engine/POINT_thrust[0]",x)
    private static void sendDREF(String drefname, float value) {
        Log.d(TAG, String.format("sendDREF [%s] = %f",drefname,value));
        // 509 bytes: 5-byte header, 4-byte float, then a 500-byte field for the name and its NUL.
        // A name of 500 or more bytes overflows the buffer and put() throws.
        ByteBuffer bufb = ByteBuffer.allocate(5+504);
        bufb.order(ByteOrder.LITTLE_ENDIAN);

        bufb.put((byte)'D' );
        bufb.put((byte)'R' );
        bufb.put((byte)'E' );
        bufb.put((byte)'F' );
        bufb.put((byte)0 );
        bufb.putFloat(value);

        // getBytes() uses the platform default charset.
        byte[] ss = drefname.getBytes();
        for(byte s:ss)
            bufb.put(s);
        bufb.put((byte) 0); // sign that filename is done
        // pad with space
        while (bufb.position()<bufb.array().length)
            bufb.put((byte)' ');

        sendByteBuffer(bufb);
    }

    // sends a command to xplane server
    private static void sendByteBuffer(ByteBuffer bufb){ //different method for UI,REF, DREF
        Log.d(TAG, String.format("sendByteBuffer sending %d bytes...",bufb.array().length));
        DatagramSocket ds =null;
        try {
            // While the data thread runs, its own socket holds the port and sends; otherwise the
            // port is bound here. Any exception from binding or sending is logged, and a socket
            // bound here is still closed in finally.
            ds = mData_Socket != null && !mData_Socket.isClosed() ? mData_Socket : new DatagramSocket(DATA_LISTEN_PORT); //reuse receive port
            bufb.position(0);
            // The whole backing array is sent regardless of position, to the address and port from
            // the last parsed beacon.
            ds.send( new DatagramPacket(bufb.array(),bufb.array().length,mBeacon_IP,mBeacon_Msg_port_xplane) );
        } catch (Exception s) {
            Log.d(TAG, "sendByteBuffer ERROR exception="+s);
            s.printStackTrace();
        } finally {
            if(ds!=null && ds!=mData_Socket)
                ds.close();
        }

        Log.d(TAG, String.format("sendByteBuffer sent %d bytes",bufb.array().length));
    }
}
