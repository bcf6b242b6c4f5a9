/*
 * Tests MainActivity under Robolectric by launching it, then driving its WebView clients, dialogs,
 * permission results and pause/resume while the shadowed location permission, GPS provider and
 * active network are changed. Each test calls launch() first, which fills the controller, activity
 * and webView fields the helpers use. The dialog helpers act on the most recently shown dialog, so
 * a test must click in the order the activity shows its dialogs. Flags and times that button
 * presses store are read back through DataSourceOptions with false or 0 as defaults.
 */
package com.garvania.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.garvania.finder.database.DataSourceOptions;
import com.garvania.finder.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "file:///android_asset/index.html";

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * setup() takes the activity through create, start and resume, so any dialog the resume shows
     * is already the latest dialog.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * Grants go to the shadow application, so calling this before launch() makes the activity
     * start with the permission held.
     */
    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.LOCATION_PERMISSIONS);
    }

    private void setGps(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /**
     * Null before any dialog is shown; otherwise the newest dialog, even if it was dismissed.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void click(int which) {
        // Dialog button handlers run through a message on the main looper, so idling it lets the
        // handler's effects land before the test asserts.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private String string(int id) {
        return context.getString(id);
    }

    private boolean flag(String name) {
        // False as default, so a key never stored reads as false.
        return DataSourceOptions.getBooleanConfigItem(context, name, false);
    }

    private long lastCheckedTime() {
        // 0 as default, so a time never stored reads as 0.
        return DataSourceOptions.getLongConfigItem(context, DataSourceOptions.KEY_LAST_CHECKED_TIME, 0);
    }

    /** Reports whether MainActivity loaded the local page since the WebView last showed another. */
    private boolean reloaded() {
        boolean reloaded = PAGE.equals(shadowOf(webView).getLastLoadedUrl());
        // Loading about:blank resets the last URL, so the next call returns true only if the
        // activity loads PAGE again in between.
        webView.loadUrl("about:blank");
        return reloaded;
    }

    private JsResult jsResult(List<Boolean> confirmed) {
        // The receiver runs when the JsResult is confirmed or cancelled; getResult() is true after
        // confirm.
        return new JsResult(result -> confirmed.add(result.getResult()));
    }

    @Test
    public void launchLoadsPageAndShowsFirstRunNotice() {
        launch();

        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(string(R.string.permission_notice_title), shadowOf(dialog()).getTitle().toString());
        // The first-run notice message is the app name, one space, then the notice text.
        assertEquals(string(R.string.app_name) + " " + string(R.string.permission_notice_message), message());
    }

    @Test
    public void geolocationPromptFollowsLocationPermission() {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow + " " + retain);

        // The first prompt comes before the permission is granted and is answered "false false";
        // after granting, the same prompt is allowed and retained.
        chrome.onGeolocationPermissionsShowPrompt("file://", callback);
        grantLocation();
        chrome.onGeolocationPermissionsShowPrompt("file://", callback);

        assertEquals(Arrays.asList("false false", "true true"), answers);
    }

    @Test
    public void pageProgressFillsWindowProgressBar() {
        launch();
        // Page progress 45 of 100 shows as 4500 on a bar whose maximum is 10000, so the activity
        // scales progress by 100.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 45);

        // The window's own horizontal progress bar is found through its framework id in the
        // "android" package.
        ProgressBar bar = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("progress_horizontal", "id", "android"));
        assertEquals(10000, bar.getMax());
        assertEquals(4500, bar.getProgress());
    }

    @Test
    public void pageAlertAndConfirmWaitForTheirButtons() {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Boolean> confirmed = new ArrayList<>();

        assertTrue(chrome.onJsAlert(webView, PAGE, "Stop ahead", jsResult(confirmed)));
        assertEquals("Alert", shadowOf(dialog()).getTitle().toString());
        assertEquals("Stop ahead", message());
        // The dialog cannot be cancelled, so the page's call finishes only through a button.
        assertFalse(shadowOf(dialog()).isCancelable());
        // No result reaches the page before a button is pressed.
        assertTrue(confirmed.isEmpty());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(true), confirmed);

        assertTrue(chrome.onJsConfirm(webView, PAGE, "Go on?", jsResult(confirmed)));
        assertEquals("Confirm", shadowOf(dialog()).getTitle().toString());
        assertFalse(shadowOf(dialog()).isCancelable());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(true, true), confirmed);

        // A fresh JsResult shows the negative button by itself; the shadow records that cancel()
        // was called on it.
        JsResult cancelled = jsResult(confirmed);
        chrome.onJsConfirm(webView, PAGE, "Go on?", cancelled);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
    }

    @Test
    public void everyNavigationReloadsLocalPage() {
        launch();
        webView.loadUrl("about:blank");

        // Navigation to any URL is overridden (true) and the local page is loaded instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertTrue(reloaded());
    }

    @Test
    public void permissionResultsReloadOnlyWhenGranted() {
        launch();
        String[] location = PermissionUtils.LOCATION_PERMISSIONS;
        // Each 0 equals PackageManager.PERMISSION_GRANTED, one per requested permission.
        int[] granted = {0, 0};
        AlertDialog notice = dialog();
        // Clears the URL loaded at launch so later calls see only reloads caused here.
        reloaded();

        // Granted results before the permission is held, empty result arrays for codes 10000 to
        // 10002 and code 10003 all leave the page and dialog unchanged.
        activity.onRequestPermissionsResult(10001, location, granted);
        grantLocation();
        for (int code : new int[] {10000, 10001, 10002}) {
            activity.onRequestPermissionsResult(code, location, new int[0]);
        }
        activity.onRequestPermissionsResult(10003, location, granted);
        assertFalse(reloaded());
        assertTrue(dialog() == notice);

        // Code 10000 with grants reloads the page but shows no new dialog.
        activity.onRequestPermissionsResult(10000, location, granted);
        assertTrue(reloaded());
        assertTrue(dialog() == notice);

        // Codes 10001 and 10002 reload and also show a new notice; notice is updated each pass so
        // the next pass compares with the dialog just shown.
        for (int code : new int[] {10001, 10002}) {
            activity.onRequestPermissionsResult(code, location, granted);
            assertTrue(reloaded());
            assertTrue(dialog() != notice && dialog().isShowing());
            assertEquals(string(R.string.permission_notice_message_2), message());
            notice = dialog();
        }
    }

    @Test
    public void firstRunNoticeButtonsStoreTheirFlags() {
        launch();
        long before = System.currentTimeMillis();
        click(DialogInterface.BUTTON_POSITIVE); // Close
        assertTrue(flag(DataSourceOptions.KEY_LOCATION_PERMISSION_CHECKED));
        assertTrue(lastCheckedTime() >= before);
        assertFalse(flag(DataSourceOptions.KEY_DONT_ASK_AGAIN));
        // Close stores its flag and time but requests no permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Within a day a resume asks nothing; once more than a day has passed it asks again.
        AlertDialog notice = dialog();
        // The stored time is recent, so the resume shows no new dialog and the same instance stays
        // latest.
        controller.pause().resume();
        assertTrue(dialog() == notice);
        // Moves the stored time one millisecond past the check interval, so the next resume finds
        // the interval over and shows the second notice.
        DataSourceOptions.setLongConfigItem(context, DataSourceOptions.KEY_LAST_CHECKED_TIME,
                before - PermissionUtils.LOCATION_NEXT_PERMISSION_CHECK_TIME - 1);
        controller.pause().resume();
        assertEquals(string(R.string.permission_notice_message_2), message());
    }

    @Test
    public void dontAskAgainStopsEveryRequest() {
        launch();
        // The negative button sets only the don't-ask-again flag; the checked flag and the time
        // stay unset.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(flag(DataSourceOptions.KEY_DONT_ASK_AGAIN));
        assertFalse(flag(DataSourceOptions.KEY_LOCATION_PERMISSION_CHECKED));
        assertEquals(0, lastCheckedTime());

        AlertDialog notice = dialog();
        // With that flag set, a resume neither shows a dialog nor requests a permission.
        controller.pause().resume();
        assertTrue(dialog() == notice);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void allowShowsLocationRequestWhoseOkAsksForFineLocation() {
        launch();
        long before = System.currentTimeMillis();
        click(DialogInterface.BUTTON_NEUTRAL); // Allow
        assertTrue(flag(DataSourceOptions.KEY_LOCATION_PERMISSION_CHECKED));
        assertTrue(lastCheckedTime() >= before);
        // Zeroing the time lets the last assertion show that Ok stores the time again.
        DataSourceOptions.setLongConfigItem(context, DataSourceOptions.KEY_LAST_CHECKED_TIME, 0);
        assertEquals(string(R.string.permission_notice_title), shadowOf(dialog()).getTitle().toString());
        assertEquals(string(R.string.permission_notice_message_2), message());

        click(DialogInterface.BUTTON_NEUTRAL); // Ok
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // On the test's default SDK, Ok requests code 10000 with only fine location.
        assertEquals(10000, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        assertTrue(lastCheckedTime() > 0);
    }

    @Test
    public void locationRequestCloseOnlyStoresTime() {
        launch();
        click(DialogInterface.BUTTON_NEUTRAL); // Allow
        // Zeroing the time shows that Close on the second notice stores it again.
        DataSourceOptions.setLongConfigItem(context, DataSourceOptions.KEY_LAST_CHECKED_TIME, 0);
        click(DialogInterface.BUTTON_POSITIVE); // Close

        assertTrue(lastCheckedTime() > 0);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void locationRequestUpToAndroid11AsksForBothAtOnce() {
        launch();
        // SDK_INT is set to Android 11 after launch and before Allow, so the request asks for
        // every location permission in one call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        click(DialogInterface.BUTTON_NEUTRAL); // Allow

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10000, request.requestCode);
        assertEquals(Arrays.asList(PermissionUtils.LOCATION_PERMISSIONS), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void resumeWithPermissionChecksLocationThenNetwork() {
        // The permission is held and GPS is off before launch, so the first resume shows the
        // location dialog rather than the notice.
        grantLocation();
        setGps(false);
        launch();
        String appName = string(R.string.app_name);
        assertEquals(appName, shadowOf(dialog()).getTitle().toString());
        assertEquals(appName + " requires your location to be enabled", message());
        assertFalse(shadowOf(dialog()).isCancelable());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        setGps(true);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so once location passes, the resume fails the
        // network check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertEquals(appName + " requires an internet connection to work", message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The network is still missing, so this resume shows the network dialog again; its
        // negative button closes it without starting any activity.
        controller.pause().resume();
        click(DialogInterface.BUTTON_NEGATIVE); // Close
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resumeWithPermissionLocationAndNetworkShowsNoDialog() {
        grantLocation();
        setGps(true);
        launch();
        // With the permission, GPS and Robolectric's default active network all present, no dialog
        // is shown, the first-run notice included.
        assertNull(dialog());
    }

    @Test
    public void openAppInfoShowsThisAppsDetails() {
        launch();
        // openAppInfo starts the app details screen for result with code 10003 and a package: URI
        // naming this app.
        PermissionUtils.getInstance(activity, context).openAppInfo(activity);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10003, started.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals("package:com.garvania.finder", started.intent.getDataString());
    }
}
