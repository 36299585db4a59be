package com.eldaza.assist;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Phone side: batPhat, the BtGpsService it starts, guiSang, dungPhat. */
public class BtGpsPhatTest extends AppTest {

    private final Application ung = RuntimeEnvironment.getApplication();

    private boolean muon() {
        return ung.getSharedPreferences(BtGps.KHO, Context.MODE_PRIVATE).getBoolean(BtGps.K_MUON, false);
    }

    @Test
    public void batPhatKhongQuyenBtThiTuChoi() throws Exception {
        assertFalse(goi("BtGps", "batPhat", "{}").getBoolean("success"));
        assertEquals(4714, shadowOf(app.get()).getLastRequestedPermission().requestCode);
        assertFalse(muon());
        assertNull(shadowOf(ung).getNextStartedService());
    }

    @Test
    public void dichVuTuDungKhiKhongMuonPhatVaBaoKhiBluetoothTat() {
        ServiceController<BtGpsService> sc = Robolectric.buildService(BtGpsService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertFalse(BtGpsService.dangPhat);

        ung.getSharedPreferences(BtGps.KHO, Context.MODE_PRIVATE).edit().putBoolean(BtGps.K_MUON, true).commit();
        sc = Robolectric.buildService(BtGpsService.class).create().startCommand(0, 2);
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        cho(() -> "Bluetooth đang tắt".equals(BtGpsService.loiPhat));
        sc.destroy();
        assertFalse(BtGpsService.dangPhat);
    }

    @Test
    public void phatGpsNhanLenhRoiDung() throws Exception {
        shadowOf(ung).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(goi("BtGps", "batPhat", "{}").getBoolean("success"));
        assertTrue(muon());
        Intent it = shadowOf(ung).getNextStartedService();
        assertEquals(BtGpsService.class.getName(), it.getComponent().getClassName());

        // The system creates the service from that intent.
        ServiceController<BtGpsService> sc = Robolectric.buildService(BtGpsService.class, it).create().startCommand(0, 1);
        BtGpsService svc = sc.get();
        assertTrue(shadowOf(svc).getLastForegroundNotification() != null);
        cho(() -> svc.cho != null);
        assertTrue(BtGpsService.dangPhat);
        assertEquals("", BtGpsService.loiPhat);
        assertFalse(goi("BtGps", "guiSang", "{\"json\":\"{}\"}").getBoolean("success"));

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
        JSONObject d = new JSONObject(bang.readLine());
        assertEquals(10.75, d.getDouble("lat"), 0);
        assertEquals(106.5, d.getDouble("lon"), 0);
        assertEquals(4, d.getDouble("acc"), 0);
        assertEquals(-1, d.getDouble("spd"), 0);
        assertEquals(-1, d.getDouble("brg"), 0);
        assertEquals(12, d.getDouble("alt"), 0);
        assertEquals(1234, d.getLong("t"));
        assertEquals(1, BtGpsService.soDiem);

        assertFalse(goi("BtGps", "guiSang", "{\"json\":\"\"}").getBoolean("success"));
        assertTrue(goi("BtGps", "guiSang", "{\"json\":\"{\\\"t\\\":\\\"link\\\",\\\"url\\\":\\\"u\\\"}\"}")
                .getBoolean("success"));
        assertEquals("{\"t\":\"link\",\"url\":\"u\"}", bang.readLine());

        // A line from the tablet reaches the phone's web side as an event.
        String link = nghe("BtGps", "link");
        shadowOf(may).getInputStreamFeeder().write("{\"t\":\"link\",\"url\":\"https://eldaza.vn\"}\n".getBytes(UTF_8));
        shadowOf(may).getInputStreamFeeder().flush();
        cho(() -> !tra(link).isEmpty());
        assertEquals("https://eldaza.vn", tra(link).get(0).getJSONObject("data").getString("url"));

        assertTrue(goi("BtGps", "dungPhat", "{}").getBoolean("success"));
        assertFalse(muon());
        assertEquals(BtGpsService.class.getName(), shadowOf(ung).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        assertFalse(BtGpsService.dangPhat);
        assertFalse(BtGpsService.coMayNoi);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(goi("BtGps", "guiSang", "{\"json\":\"{}\"}").getBoolean("success"));
    }
}
