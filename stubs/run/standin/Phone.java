/*
 * Stand-in for the phone that the app runs on, used by the start command and the tests: under
 * Robolectric it plays what Android and a Bluetooth LE phone would give the app (the BLE system
 * feature, Bluetooth on, location on, the granted permissions, and the binding of the app's own
 * service, which Robolectric leaves to the host). It is not part of the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.drabetec.utility.service.MainService;
import com.prinonor.connector.util.net.DownloadServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class Phone {

    private Phone() {
    }

    /** The permissions that DiscoveryActivity asks for. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.INTERNET};

    /**
     * A BLE phone with Bluetooth and location on, its storage mounted and no meters yet; grants the app's permissions
     * when asked to. The Bluetooth permissions of Android 12 are the system's own for an app that
     * targets an older SDK, so they are always granted.
     */
    public static void setUp(boolean grantPermissions) {
        final Application app = RuntimeEnvironment.getApplication();
        PowerMeter.setUpPhone(app);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setLocationEnabled(true);
        final ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        if (grantPermissions) {
            shadowApp.grantPermissions(PERMISSIONS);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a phone, the public folders (Pictures, a log folder) lie in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The phone reaches no server but this machine: downloads fail until a FirmwareServer starts.
        System.setProperty(DownloadServer.PROPERTY, FirmwareServer.OFFLINE);
        // As on Android, an unbind does not report the service as disconnected.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // The connector looks for another vendor's app on the phone; it is not installed here.
        shadowApp.declareComponentUnbindable(new ComponentName("com.timex.TimexConnected",
                "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
    }

    /**
     * The phone, with the app installed: binding MainService creates it as Android does
     * (BIND_AUTO_CREATE) and hands its binder over.
     */
    public static MainService start(boolean grantPermissions) {
        setUp(grantPermissions);
        final Application app = RuntimeEnvironment.getApplication();
        final Intent bind = new Intent(app, MainService.class);
        final ServiceController<MainService> service = Robolectric.buildService(MainService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MainService.class), service.get().onBind(bind));
        return service.get();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
