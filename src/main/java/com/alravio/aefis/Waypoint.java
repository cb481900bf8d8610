package com.alravio.aefis;

/**
 * A named point of the flight plan. Fields stay mutable so the editor can change a point in place;
 * points are compared by identity.
 */
class Waypoint {
    public String name;
    public double lat;
    public double lon;

    public Waypoint(String name, double lat, double lon) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }
}
