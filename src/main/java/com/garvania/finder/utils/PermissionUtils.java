/*
 * Drives the app's location-permission flow and its connectivity prompts through AlertDialogs
 * shown on a given Activity. getInstance stores the Activity and Context that most methods rely
 * on. requestLocationPermission reads flags persisted through DataSourceOptions to choose one of
 * three paths: show an explanatory notice the first time, re-prompt once a day has passed, or stay
 * silent. showLocationPermissionRequest then asks the system for permission through a flow that
 * depends on the Android version. checkLocationNetworkConnection separately checks GPS and network
 * state and offers to open the matching settings screen.
 */
package com.garvania.finder.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvania.finder.R;
import com.garvania.finder.database.DataSourceOptions;

public class PermissionUtils {

    /**
     * Set by getInstance; used to build dialogs, read resources and write preferences inside the
     * button handlers.
     */
    private Activity mActivity = null;
    /**
     * Set by getInstance; used for the permission checks and for reading the don't-ask-again and
     * checked flags.
     */
    private Context mContext = null;
    private static final String TAG = PermissionUtils.class.getSimpleName();
    /**
     * Minimum gap between repeat prompts, compared against the elapsed milliseconds since
     * KEY_LAST_CHECKED_TIME; a re-prompt happens only when the elapsed time strictly exceeds this
     * value.
     */
    public static final long LOCATION_NEXT_PERMISSION_CHECK_TIME = 86400000; //24hrs = 1 day x 60mins x 60sec x 1000 ms
    /**
     * Request codes identify which request a result belongs to when it is delivered back to the
     * Activity.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST_CODE = 10000;
    public static final int APPROXIMATE_LOCATION_PERMISSION_REQUEST_CODE = 10001;
    public static final int PRECISE_LOCATION_PERMISSION_REQUEST_CODE = 10002;
    public static final int APP_INFO_REQUEST_CODE = 10003;
    public static final String APPROXIMATE_LOCATION_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String PRECISE_LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Coarse and fine permissions together, requested in one call on API 30 and below.
     */
    public static final String LOCATION_PERMISSIONS[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Builds a new instance on every call rather than a shared one, so each caller holds its own
     * Activity and Context.
     */
    public static PermissionUtils getInstance(Activity activity, Context context){
        PermissionUtils permissionUtils = new PermissionUtils();
        permissionUtils.mActivity = activity;
        permissionUtils.mContext = context;

        return permissionUtils;
    }

    /**
     * Counts the granted permissions and returns true only when that count equals the array
     * length. For example, coarse granted and fine denied gives 1 of 2, which returns false. An
     * empty array gives 0 == 0, which returns true.
     */
    public boolean checkPermission(String permissionToCheck[]){
        boolean status = false;
        int checkPermission = 0;
        for(String permission : permissionToCheck){
            if(ContextCompat.checkSelfPermission(this.mContext, permission) == PackageManager.PERMISSION_GRANTED){
                checkPermission++;
            }
        }

        if(checkPermission == permissionToCheck.length){
            Log.i(TAG, "checkPermission: All permission have been granted");
            status = true;
        }else{
            Log.i(TAG, "checkPermission: Not all permission have been granted");
        }

        return status;
    }

    public boolean checkPermission(String permissionToCheck){
        boolean status = false;

        if(ContextCompat.checkSelfPermission(this.mContext, permissionToCheck) == PackageManager.PERMISSION_GRANTED){
            Log.i(TAG, "checkPermission: Permission granted");
            status = true;
        }else{
            Log.i(TAG, "checkPermission: Permission not granted");
        }

        return status;
    }

    /**
     * Returns at once; the user's answer arrives asynchronously in the Activity's
     * permission-result callback, tagged with requestCode.
     */
    public void requestPermission(Activity activity, String permission[], int requestCode){
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }

    public void requestPermission(Activity activity, String permission, int requestCode){
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Does nothing once don't-ask-again is stored. If the user was asked before, it re-prompts
     * only after a full day. For example, a last check 25 h ago is 90,000,000 ms, which exceeds
     * 86,400,000 and shows the request, while 1 h ago is 3,600,000 ms and does nothing. Otherwise
     * it shows the first-time notice.
     */
    public void requestLocationPermission(){
        if(!DataSourceOptions.getBooleanConfigItem(this.mContext, DataSourceOptions.KEY_DONT_ASK_AGAIN, false)){
            if(DataSourceOptions.getBooleanConfigItem(this.mContext, DataSourceOptions.KEY_LOCATION_PERMISSION_CHECKED, false)){
                //check if minimum time have been reached to show it again
                long lastCheckedTime = DataSourceOptions.getLongConfigItem(this.mActivity, DataSourceOptions.KEY_LAST_CHECKED_TIME, 0);
                // lastCheckedTime defaults to 0 when it was never stored, so the elapsed value
                // equals the current epoch milliseconds and passes the one-day test.
                long time = System.currentTimeMillis() - lastCheckedTime;
                if(time > LOCATION_NEXT_PERMISSION_CHECK_TIME){
                    //check permission
                    showLocationPermissionRequest();
                }
            }else{
                    // First-time notice, shown only while KEY_LOCATION_PERMISSION_CHECKED is
                    // false.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
                    builder.setTitle(this.mActivity.getResources().getString(R.string.permission_notice_title));
                    builder.setMessage(String.format("%s %s", this.mActivity.getResources().getString(R.string.app_name),
                            this.mActivity.getResources().getString(R.string.permission_notice_message)));
                    builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Close marks the prompt as checked and stamps the time, so this
                            // notice is skipped from now on and the next prompt waits a day.
                            DataSourceOptions.setBooleanConfigItem(PermissionUtils.this.mActivity,
                                    DataSourceOptions.KEY_LOCATION_PERMISSION_CHECKED, true);
                            DataSourceOptions.setLongConfigItem(PermissionUtils.this.mActivity, DataSourceOptions.KEY_LAST_CHECKED_TIME, System.currentTimeMillis());
                        }
                    }).setNegativeButton("Don't Ask Again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Don't Ask Again sets only this flag; the checked flag and timestamp
                            // stay unwritten, and the early test above silences every later call.
                            DataSourceOptions.setBooleanConfigItem(PermissionUtils.this.mActivity,
                                    DataSourceOptions.KEY_DONT_ASK_AGAIN, true);
                        }
                    }).setNeutralButton("Allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Allow goes straight to the system request and also records checked
                            // plus the timestamp, which starts the one-day wait.
                            showLocationPermissionRequest();
                            DataSourceOptions.setBooleanConfigItem(PermissionUtils.this.mActivity,
                                    DataSourceOptions.KEY_LOCATION_PERMISSION_CHECKED, true);
                            DataSourceOptions.setLongConfigItem(PermissionUtils.this.mActivity, DataSourceOptions.KEY_LAST_CHECKED_TIME, System.currentTimeMillis());
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
            }
        }
    }

    /**
     * Show location permission request according to the SDK version
     */
    @SuppressLint("NewApi")
    public void showLocationPermissionRequest(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String message;
        builder.setTitle(this.mActivity.getResources().getString(R.string.permission_notice_title));
        // On API 30 (R) and below, it requests both permissions immediately and the dialog shows
        // the title with an empty message and no buttons. On newer versions, the dialog explains
        // first and the request waits for Ok.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R){
            message = "";
            requestPermission(this.mActivity, LOCATION_PERMISSIONS, LOCATION_PERMISSIONS_REQUEST_CODE);
        }else{
            message = this.mActivity.getResources().getString(R.string.permission_notice_message_2);
            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Close only stamps the time, restarting the one-day wait in
                    // requestLocationPermission without requesting anything.
                    DataSourceOptions.setLongConfigItem(PermissionUtils.this.mActivity, DataSourceOptions.KEY_LAST_CHECKED_TIME, System.currentTimeMillis());
                }
            }).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Ok requests only the fine permission, reusing the request code of the
                    // combined request.
                    requestPermission(PermissionUtils.this.mActivity, PRECISE_LOCATION_PERMISSION, LOCATION_PERMISSIONS_REQUEST_CODE);
                    DataSourceOptions.setLongConfigItem(PermissionUtils.this.mActivity, DataSourceOptions.KEY_LAST_CHECKED_TIME, System.currentTimeMillis());
                }
            });
        }

        builder.setMessage(message);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * function checks for network and location connection
     */
    public void checkLocationNetworkConnection(){
        // Runs when called, independent of the permission flow; it checks whether the GPS provider
        // is on and whether NetworkUtils reports a mobile or Wi-Fi connection.
        LocationManager locationManager = (LocationManager) this.mActivity.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // An exception leaves the flags still false, and the dialog then treats them as disabled;
        // if isProviderEnabled throws, the network check is skipped as well.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = NetworkUtils.isNetworkConnected(this.mActivity);
        } catch (Exception e) {
            Log.e(TAG, "checkLocationNetwork: " + e.getMessage());
        }

        if (!gpsEnabled || !networkEnabled) {
            // notify user
            String message =  "";
            String positiveValue = "";

            // When both are off, the GPS message and button win; the network prompt appears only
            // once GPS is on.
            if(!gpsEnabled){
                message = " requires your location to be enabled";
                positiveValue = "Open Location Settings";
            }else {
                message = " requires an internet connection to work";
                positiveValue = "Open Wireless Settings";
            }
            // Copy captured by the anonymous listener, because gpsEnabled itself is reassigned
            // above and so cannot be captured.
            boolean finalGpsEnabled = gpsEnabled;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
            builder.setTitle(this.mActivity.getResources().getString(R.string.app_name));
            // setCancelable(false) stops the back key and outside taps from dismissing the dialog,
            // so the user must pick a button.
            builder.setMessage(this.mActivity.getResources().getString(R.string.app_name) + message)
                    .setCancelable(false)
                    .setPositiveButton(positiveValue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    if(!finalGpsEnabled){
                                        openLocationSettings(PermissionUtils.this.mActivity);
                                    }else{
                                        openWirelessSettings(PermissionUtils.this.mActivity);
                                    }


                                }
                            }
                            ).setNegativeButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void openLocationSettings(Activity activity){
        // Opens the system location-source settings; no result is awaited.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void openWirelessSettings(Activity activity){
        // Opens the system wireless settings; no result is awaited.
        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    public void openAppInfo(Activity activity){
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI points the app-details screen at this app, and returning from it delivers
        // APP_INFO_REQUEST_CODE to the Activity's result callback.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        i.setData(uri);
        activity.startActivityForResult(i, APP_INFO_REQUEST_CODE);
    }
}
