package com.alravio.aefis;

/**
 * One is filled per DATA message. Each ok flag is 1 only when its group arrived; otherwise the
 * flag and its values stay 0.
 */
class DeviceXplanePacket {
    double ts=0;            // timestamp of received message (ms)
    byte iasok=0;           // flag for ias update
    float ias=0.0f;         // indicated airspeed
    byte accelok=0;         // flag for acceleration update
    float accelx=0.0f;      // device x axis accel
    float accely=0.0f;      // device y axis accel
    float accelz=0.0f;      // device z axis accel
    byte pressureok=0;
    float pressureP0=0;
    byte tempok=0;
    float temp=0;
    byte gyrook=0;          // flag for rate gyro update
    float gyrox=0.0f;       // device x axis gyro
    float gyroy=0.0f;       // device y axis gyro
    float gyroz=0.0f;       // device z axis gyro
    byte rpyok=0;
    float rpy0=0.0f;        // roll rad
    float rpy1=0.0f;        // pitch rad
    float rpy2=0.0f;        // yaw rad
    byte compassok=0;
    float compass=0;
    byte gpsok=0;
    float gpslat=0.0f,gpslon=0.0f,gpsalt=0.0f;    // lat,lon, alt_msl: Altitude above Mean Sea Level
    float gpsspeed=0;               // speed [m/s]
    /**
     * Copied from the yaw value without the radian conversion applied to rpy2.
     */
    float gpsbearing=0f;

    public DeviceXplanePacket() {}
}
