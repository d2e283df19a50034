// Stand-in for com.mapswithme.maps.api.MWMResponse of the MAPS.ME maps app's API library (not served by any registry
// here): the point the maps app returns through the caller's PendingIntent (extras named in MapsWithMeApi).
package com.mapswithme.maps.api;

import android.content.Context;
import android.content.Intent;

public class MWMResponse {

    private final MWMPoint point;

    private MWMResponse(MWMPoint point) {
        this.point = point;
    }

    public static MWMResponse extractFromIntent(Context context, Intent intent) {
        MWMPoint point = null;
        if (intent.hasExtra(MapsWithMeApi.EXTRA_POINT_ID)) {
            point = new MWMPoint(
                    intent.getDoubleExtra(MapsWithMeApi.EXTRA_POINT_LAT, 0),
                    intent.getDoubleExtra(MapsWithMeApi.EXTRA_POINT_LON, 0),
                    intent.getStringExtra(MapsWithMeApi.EXTRA_POINT_NAME),
                    intent.getStringExtra(MapsWithMeApi.EXTRA_POINT_ID)
            );
        }
        return new MWMResponse(point);
    }

    public boolean hasPoint() {
        return point != null;
    }

    public MWMPoint getPoint() {
        return point;
    }
}
