// Stand-in for com.mapswithme.maps.api.MwmRequest of the MAPS.ME maps app's API library (not served by any registry
// here): what to show in the maps app. toIntent() writes it with the names in MapsWithMeApi.
package com.mapswithme.maps.api;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Each setter returns this, so calls chain; setPoints replaces the list, while addPoint appends to
 * it. toIntent splits the points, in order, into four parallel arrays with the same index for each
 * point. It writes every field, even one never set, such as a zoom level of 0.
 */
public class MwmRequest {

    private String title;
    private double zoomLevel;
    private final List<MWMPoint> points = new ArrayList<>();
    private PendingIntent pendingIntent;
    private String customButtonName;
    private boolean returnOnBalloonClick;

    public MwmRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public MwmRequest setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }

    public MwmRequest addPoint(double lat, double lon, String name, String id) {
        points.add(new MWMPoint(lat, lon, name, id));
        return this;
    }

    public MwmRequest setPoints(Collection<MWMPoint> points) {
        this.points.clear();
        this.points.addAll(points);
        return this;
    }

    public MwmRequest setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        return this;
    }

    public MwmRequest setCustomButtonName(String customButtonName) {
        this.customButtonName = customButtonName;
        return this;
    }

    public MwmRequest setReturnOnBalloonClick(boolean returnOnBalloonClick) {
        this.returnOnBalloonClick = returnOnBalloonClick;
        return this;
    }

    Intent toIntent() {
        int size = points.size();
        double[] lats = new double[size];
        double[] lons = new double[size];
        String[] names = new String[size];
        String[] ids = new String[size];
        for (int i = 0; i < size; i++) {
            MWMPoint point = points.get(i);
            lats[i] = point.lat;
            lons[i] = point.lon;
            names[i] = point.name;
            ids[i] = point.id;
        }

        return new Intent(MapsWithMeApi.ACTION_REQUEST)
                .putExtra(MapsWithMeApi.EXTRA_TITLE, title)
                .putExtra(MapsWithMeApi.EXTRA_ZOOM_LEVEL, zoomLevel)
                .putExtra(MapsWithMeApi.EXTRA_POINT_LATS, lats)
                .putExtra(MapsWithMeApi.EXTRA_POINT_LONS, lons)
                .putExtra(MapsWithMeApi.EXTRA_POINT_NAMES, names)
                .putExtra(MapsWithMeApi.EXTRA_POINT_IDS, ids)
                .putExtra(MapsWithMeApi.EXTRA_CUSTOM_BUTTON_NAME, customButtonName)
                .putExtra(MapsWithMeApi.EXTRA_RETURN_ON_BALLOON_CLICK, returnOnBalloonClick)
                .putExtra(MapsWithMeApi.EXTRA_PENDING_INTENT, pendingIntent);
    }
}
