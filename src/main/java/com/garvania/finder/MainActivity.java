package com.garvania.finder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvania.finder.utils.PermissionUtils;

/**
 * This is the MainActivity class responsible for the permission handling and for showing
 * the webview
 */
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private MainActivity INSTANCE = null;
    private PermissionUtils mPermissionUtils = null;

    private String mUrl = "http://webapp-host.example/webapp";
    private WebView mWebView = null;

    /**
     * This shows the main activity and the webview
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // Window features must be requested before setContentView; requesting them afterwards
        // throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        setContentView(R.layout.activity_main);

        INSTANCE = this;

        mPermissionUtils = PermissionUtils.getInstance(this, getApplicationContext());

        // Get the web view from the layout
        mWebView = findViewById(R.id.webView);

        // Enable Javascript
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Enable access to the database
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // Origins granted geolocation with retain set to true are remembered in this directory.
        mWebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath() );

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The answer follows the app's current location permission, so the page gets no
                // position unless the app itself holds it.
                if( mPermissionUtils.checkPermission(PermissionUtils.LOCATION_PERMISSIONS) ) {
                    // Arguments are origin, allow and retain. A grant is remembered for the
                    // origin, while a refusal is not, so a later prompt can still succeed.
                    callback.invoke(origin, true, true);
                } else {
                    callback.invoke(origin, false, false);
                }
            }

            public void onProgressChanged(WebView view, int progress) {
                // The page reports 0 to 100 but the window progress bar runs 0 to 10000, e.g. 45
                // becomes 4500.
                INSTANCE.setProgress(progress * 100);
            }

            // Returning true means this dialog handles the alert. The script stays blocked until
            // result is confirmed, and because the dialog cannot be cancelled, only the OK button
            // releases it.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(INSTANCE)
                        .setTitle("Alert")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            };

            // OK maps to a true result in the page and Cancel to false. With cancel disabled, one
            // of the two buttons must be pressed.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(INSTANCE)
                        .setTitle("Confirm")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                return true;
            };
        });

        // Set the webview client so every navigation reloads the local page
        mWebView.setWebViewClient(new SecureWebViewClient());
    }

    /**
     * Any link or redirect the page starts is replaced by a reload of the local index page.
     * Returning true stops the WebView from loading the requested URL.
     */
    private class SecureWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            loadWebView();
            return true;
        }
    }

    /**
     * This is called when Permissions are granted to the app to perform the actions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult");

        switch( requestCode ) {

            case PermissionUtils.LOCATION_PERMISSIONS_REQUEST_CODE:
                // grantResults is empty when the request was interrupted, so that case is treated
                // as not granted.
                if (grantResults.length > 0 && mPermissionUtils.checkPermission(permissions)) {
                    // Reload the HTML file now we have permissions
                    loadWebView();
                }
                break;

            // Location permission request codes
            case PermissionUtils.APPROXIMATE_LOCATION_PERMISSION_REQUEST_CODE:
            case PermissionUtils.PRECISE_LOCATION_PERMISSION_REQUEST_CODE:
                // Both location codes reload the page and then run the follow-up location prompt.
                if (grantResults.length > 0 && mPermissionUtils.checkPermission(permissions)) {
                    // Reload the HTML file now we have permissions
                    loadWebView();
                    // Check if the permissions need to be checked / validated
                    mPermissionUtils.showLocationPermissionRequest();
                }
                break;

            // Any other request code is only logged.
            default:
                Log.i(TAG, "Permissions Rejected by User");
                break;
        }
    }

    /**
     * This is called when the activity resumes from being suspended in the background
     */
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // This runs on every resume, so a missing location permission is requested again each time
        // the activity returns.
        if (!mPermissionUtils.checkPermission(PermissionUtils.LOCATION_PERMISSIONS)) {
            // Check if the permissions are available, if not show the request again
            mPermissionUtils.requestLocationPermission();
        } else {
            // Check if the permissions need to be checked / validated
            mPermissionUtils.checkLocationNetworkConnection();
        }

        // Load the webview when resumed
        loadWebView();
    }

    /**
     * Load the defaults from the HTML files
     */
    private void loadWebView() {
        // Load the local URL
        mUrl = "file:///android_asset/index.html";

        // Load the URL into the webview
        Log.i(TAG, "Loading URL " + mUrl);
        mWebView.loadUrl(mUrl);
    }
}
