/*
 * Checks the phone side. batPhat needs BLUETOOTH_CONNECT, sets K_MUON in the BtGps.KHO preferences
 * and starts BtGpsService, which the tests then build with Robolectric from that intent. The
 * service's static flags dangPhat, coMayNoi, loiPhat and soDiem are read directly, and a tablet is
 * simulated by connecting a device to the server socket the service publishes in cho. Because
 * those flags are static, each test that starts the service destroys it, so that onDestroy resets
 * them before the next test.
 */
package com.eldaza.assist;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Phone side: batPhat, the BtGpsService it starts, guiSang, dungPhat. */
public class BtGpsPhatTest extends AppTest {

    private final Application ung = RuntimeEnvironment.getApplication();

    /**
     * This is the flag that onStartCommand checks before it does any work.
     */
    private boolean muon() {
        return ung.getSharedPreferences(BtGps.KHO, Context.MODE_PRIVATE).getBoolean(BtGps.K_MUON, false);
    }

    @Test
    public void batPhatKhongQuyenBtThiTuChoi() {
        // Without the permission, the call fails, requests the permission with code 4714, leaves
        // the flag unset and starts no service.
        assertFalse(ok("BtGps", "batPhat", "{}"));
        assertEquals(4714, shadowOf(app.get()).getLastRequestedPermission().requestCode);
        assertFalse(muon());
        assertNull(shadowOf(ung).getNextStartedService());
    }

    @Test
    public void dichVuTuDungKhiKhongMuonPhatVaBaoKhiBluetoothTat() {
        // With the flag unset, the service still goes foreground but then stops itself without
        // starting the loop, so dangPhat stays false.
        ServiceController<BtGpsService> sc = Robolectric.buildService(BtGpsService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertFalse(BtGpsService.dangPhat);

        ung.getSharedPreferences(BtGps.KHO, Context.MODE_PRIVATE).edit().putBoolean(BtGps.K_MUON, true).commit();
        sc = Robolectric.buildService(BtGpsService.class).create().startCommand(0, 2);
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        // The adapter is not enabled here, so vongCho records this reason and waits 5 s between
        // tries; destroy wakes that wait through khoaCho.
        cho(() -> "Bluetooth đang tắt".equals(BtGpsService.loiPhat));
        sc.destroy();
        assertFalse(BtGpsService.dangPhat);
    }

    @Test
    public void phatGpsNhanLenhRoiDung() throws Exception {
        // The location permission makes the service register for GPS updates and declare the
        // location foreground type.
        shadowOf(ung).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(ok("BtGps", "batPhat", "{}"));
        assertTrue(muon());
        Intent it = shadowOf(ung).getNextStartedService();
        assertEquals(BtGpsService.class.getName(), it.getComponent().getClassName());

        // The system creates the service from that intent.
        ServiceController<BtGpsService> sc = Robolectric.buildService(BtGpsService.class, it).create().startCommand(0, 1);
        BtGpsService svc = sc.get();
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        // cho is set by the service's own thread, so the test polls for it before connecting a
        // device.
        cho(() -> svc.cho != null);
        assertTrue(BtGpsService.dangPhat);
        assertFalse(ok("BtGps", "guiSang", "{'json':'{}'}"));   // no tablet yet

        // The returned socket is the one that accept hands to the service; its sink shows what the
        // service writes.
        BluetoothSocket may = shadowOf(svc.cho).deviceConnected(ShadowBluetoothDevice.newInstance("11:22:33:44:55:66"));
        cho(() -> BtGpsService.coMayNoi);
        BufferedReader bang = new BufferedReader(new InputStreamReader(shadowOf(may).getOutputStreamSink(), UTF_8));

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(10.75);
        l.setLongitude(106.5);
        l.setAccuracy(4);
        l.setAltitude(12);
        l.setTime(1234);
        LocationManager lm = (LocationManager) ung.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        // No speed or bearing gives -1, and an accuracy of 4.0 is printed as 4; the point is
        // delivered on the main looper, which is why the looper is idled first.
        assertEquals(j("{'lat':10.75,'lon':106.5,'acc':4,'spd':-1,'brg':-1,'alt':12,'t':1234}"), bang.readLine());
        assertEquals(1, BtGpsService.soDiem);

        // An empty json is refused; after j, the next option holds {"t":"link","url":"u"}, which
        // is written as one line.
        assertFalse(ok("BtGps", "guiSang", "{'json':''}"));
        assertTrue(ok("BtGps", "guiSang", "{'json':'{\\'t\\':\\'link\\',\\'url\\':\\'u\\'}'}"));
        assertEquals(j("{'t':'link','url':'u'}"), bang.readLine());

        // A line from the tablet reaches the phone's web side as an event.
        String link = nghe("BtGps", "link");
        // The service's read loop hands each line to BtGps.dangMo.nhanDong, which raises it here
        // as a link event.
        shadowOf(may).getInputStreamFeeder().write(j("{'t':'link','url':'https://eldaza.vn'}\n").getBytes(UTF_8));
        shadowOf(may).getInputStreamFeeder().flush();
        assertEquals("https://eldaza.vn", suKien(link, 0).optString("url"));

        // dungPhat clears the flag and asks for the service to stop; Robolectric only records the
        // stop, so the test destroys the service itself.
        assertTrue(ok("BtGps", "dungPhat", "{}"));
        assertFalse(muon());
        assertEquals(BtGpsService.class.getName(), shadowOf(ung).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        assertFalse(BtGpsService.dangPhat);
        assertFalse(BtGpsService.coMayNoi);
        // onDestroy removes the GPS listener, and the cleared flags make guiSang fail.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(ok("BtGps", "guiSang", "{'json':'{}'}"));
    }
}
