/*
 * Checks how NetworkUtils maps the active network that the shadowed ConnectivityManager reports to
 * a connection status and to isNetworkConnected. Each case replaces the active network info and
 * then reads the status.
 */
package com.garvania.finder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int statusOf(int type, NetworkInfo.State state) {
        // A negative type stands for no active network, so null is set; otherwise a NetworkInfo
        // with that type and state is built.
        NetworkInfo info = type < 0 ? null
                : ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
        return NetworkUtils.getConnectivityStatus(context);
    }

    @Test
    public void onlyConnectedMobileOrWifiCounts() {
        // A connected mobile or wifi network maps to its own type, and isNetworkConnected is true
        // for both.
        assertEquals(NetworkUtils.TYPE_MOBILE, statusOf(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkConnected(context));
        assertEquals(NetworkUtils.TYPE_WIFI, statusOf(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkConnected(context));

        assertEquals(NetworkUtils.TYPE_NOT_CONNECTED, statusOf(-1, null));
        assertFalse(NetworkUtils.isNetworkConnected(context));
        // Wifi that is still connecting and a connected ethernet network both count as not
        // connected.
        assertEquals(NetworkUtils.TYPE_NOT_CONNECTED, statusOf(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING));
        assertEquals(NetworkUtils.TYPE_NOT_CONNECTED, statusOf(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED));
    }
}
