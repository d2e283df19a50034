package com.ixtator.fadu.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/******************************************************************************
 * This class tells whether the device has a network connection
 *****************************************************************************/
public class NetworkUtil {

    // No ConnectivityManager.TYPE_* has this value
    public static final int TYPE_NOT_CONNECTED = -1;

    // This function gets the type of the active connection (ConnectivityManager.TYPE_WIFI,
    // TYPE_MOBILE, ...), or TYPE_NOT_CONNECTED if there is none
    // @Context context        -> any context
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected())
            return TYPE_NOT_CONNECTED;

        return activeNetwork.getType();
    }
}
