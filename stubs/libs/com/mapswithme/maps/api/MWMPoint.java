// Stand-in for com.mapswithme.maps.api.MWMPoint of the MAPS.ME maps app's API library (not served by any registry
// here): a point shown on the map or returned by it.
package com.mapswithme.maps.api;

public class MWMPoint {

    final double lat;
    final double lon;
    final String name;
    final String id;

    public MWMPoint(double lat, double lon, String name, String id) {
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
