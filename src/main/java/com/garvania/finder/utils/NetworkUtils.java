/*
 * Classifies the device's active network as mobile, Wi-Fi or not connected, and reduces that to a
 * yes/no connectivity check. getConnectivityStatus reads the active network from the system
 * connectivity service and counts it only when its state is CONNECTED, and isNetworkConnected
 * builds its answer on that result.
 */
package com.garvania.finder.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_MOBILE = 1;
    public static final int TYPE_WIFI = 2;

    /**
     * Returns one of the three TYPE_ constants. A network of any other type, or one whose state is
     * not yet CONNECTED (for example still connecting), falls through to TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, and the null check below then reports not
        // connected.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // Types of connection to check
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                Log.e(TAG, "getConnectivityStatus: Type: Mobile");
                return TYPE_MOBILE;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                Log.e(TAG, "getConnectivityStatus: Type: WIFI");
                return TYPE_WIFI;
            }
        }
        Log.e(TAG, "getConnectivityStatus: Type: Not Connected");
        return TYPE_NOT_CONNECTED;
    }

    /**
     * True only for TYPE_MOBILE or TYPE_WIFI, so a connected network of any other type reports
     * false.
     */
    public static boolean isNetworkConnected(Context context){
        boolean status = false;
        int connectionStatus = getConnectivityStatus(context);
        if(connectionStatus == TYPE_MOBILE || connectionStatus == TYPE_WIFI){
            status = true;
            Log.e(TAG, "isNetworkConnected: Connected: True");
        }else{
            Log.e(TAG, "isNetworkConnected: Connected: False");
        }

        return status;
    }

}
