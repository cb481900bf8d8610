/*
 * Holds one airport's display name and coordinates plus a changeable distance, and sorts airports
 * by that distance, nearest first.
 */
package com.alravio.aefis;

class Airport implements Comparable<Airport> {
    public final String name;
    public final double lat;
    public final double lon;
    public double dist;

    public Airport(String name, double lat, double lon, double dist) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.dist = dist;
    }

    @Override
    public int compareTo(Airport a) {
        return Double.compare(this.dist, a.dist);
    }
}
