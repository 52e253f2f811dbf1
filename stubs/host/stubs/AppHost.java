/*
 * STAND-IN for the host's part of starting the app, which Robolectric doesn't do by itself: it
 * starts the stand-in servers, runs the belt service the app binds to, grants the permissions the
 * app asks for and turns location on, as a phone would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import telnenix.tal.levhm.services.WahooController;

public class AppHost {

    public static void prepare() throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        WahooController.mBluetoothGatt = null;
        WahooController service = Robolectric.buildService(WahooController.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WahooController.class), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }
}
