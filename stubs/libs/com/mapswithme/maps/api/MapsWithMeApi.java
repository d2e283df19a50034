// Stand-in for com.mapswithme.maps.api.MapsWithMeApi, the API library of the MAPS.ME maps app (not served by any
// registry here). The maps app is another program; this stand-in talks to it only through the intents below, whose
// names are all kept here.
//
// Request, sent to the activity that takes ACTION_REQUEST:
//   EXTRA_TITLE (String), EXTRA_ZOOM_LEVEL (double, 0 = the maps app picks one that shows every point),
//   EXTRA_POINT_LATS, EXTRA_POINT_LONS (double[]), EXTRA_POINT_NAMES, EXTRA_POINT_IDS (String[]), one entry a point,
//   EXTRA_CUSTOM_BUTTON_NAME (String), EXTRA_RETURN_ON_BALLOON_CLICK (boolean),
//   EXTRA_PENDING_INTENT (PendingIntent of the caller).
// Response: the maps app sends that PendingIntent with a fill-in intent holding the chosen point:
//   EXTRA_POINT_LAT, EXTRA_POINT_LON (double), EXTRA_POINT_NAME, EXTRA_POINT_ID (String).
package com.mapswithme.maps.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class MapsWithMeApi {

    public static final String ACTION_REQUEST = "com.mapswithme.maps.api.action.REQUEST";

    public static final String EXTRA_TITLE = "com.mapswithme.maps.api.extra.TITLE";
    public static final String EXTRA_ZOOM_LEVEL = "com.mapswithme.maps.api.extra.ZOOM_LEVEL";
    public static final String EXTRA_POINT_LATS = "com.mapswithme.maps.api.extra.POINT_LATS";
    public static final String EXTRA_POINT_LONS = "com.mapswithme.maps.api.extra.POINT_LONS";
    public static final String EXTRA_POINT_NAMES = "com.mapswithme.maps.api.extra.POINT_NAMES";
    public static final String EXTRA_POINT_IDS = "com.mapswithme.maps.api.extra.POINT_IDS";
    public static final String EXTRA_CUSTOM_BUTTON_NAME = "com.mapswithme.maps.api.extra.CUSTOM_BUTTON_NAME";
    public static final String EXTRA_RETURN_ON_BALLOON_CLICK = "com.mapswithme.maps.api.extra.RETURN_ON_BALLOON_CLICK";
    public static final String EXTRA_PENDING_INTENT = "com.mapswithme.maps.api.extra.PENDING_INTENT";

    public static final String EXTRA_POINT_LAT = "com.mapswithme.maps.api.extra.POINT_LAT";
    public static final String EXTRA_POINT_LON = "com.mapswithme.maps.api.extra.POINT_LON";
    public static final String EXTRA_POINT_NAME = "com.mapswithme.maps.api.extra.POINT_NAME";
    public static final String EXTRA_POINT_ID = "com.mapswithme.maps.api.extra.POINT_ID";

    private MapsWithMeApi() {
    }

    public static boolean isMapsWithMeInstalled(Context context) {
        return !context.getPackageManager().queryIntentActivities(new Intent(ACTION_REQUEST), 0).isEmpty();
    }

    /**
     * Hands the request to the maps app, or asks the user to install it when there is none.
     */
    public static void sendRequest(Activity caller, MwmRequest request) {
        if (isMapsWithMeInstalled(caller)) {
            caller.startActivity(request.toIntent());
        } else {
            new DownloadMapsWithMeDialog(caller).show();
        }
    }
}
