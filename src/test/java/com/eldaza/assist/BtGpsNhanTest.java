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
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Tablet side: dsGhepDoi, batNhan and its events, datLayViTri, dungNhan, guiLenh, trangThai, xinChayNen. */
public class BtGpsNhanTest extends AppTest {

    private static final String MAY = "11:22:33:44:55:66";
    private final Application ung = RuntimeEnvironment.getApplication();

    private JSONObject trangThai() {
        try { return goi("BtGps", "trangThai", "{}").getJSONObject("data"); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    /** Receives from the phone; returns the connected socket. */
    private BluetoothSocket noi() throws Exception {
        shadowOf(ung).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(goi("BtGps", "batNhan", "{\"diaChi\":\"" + MAY + "\"}").getBoolean("success"));
        cho(() -> trangThai().optBoolean("daNoi"));
        return BtGps.dangMo.soc;
    }

    private static void viet(BluetoothSocket s, String dong) throws Exception {
        shadowOf(s).getInputStreamFeeder().write((dong + "\n").getBytes(UTF_8));
        shadowOf(s).getInputStreamFeeder().flush();   // wakes the reader at once
    }

    private JSONObject suKien(String id, int thu) throws Exception {
        cho(() -> tra(id).size() > thu);
        return tra(id).get(thu).getJSONObject("data");
    }

    @Test
    public void dsGhepDoiTenHoacMacQuyenVaKhongCoBluetooth() throws Exception {
        assertFalse(goi("BtGps", "dsGhepDoi", "{}").getBoolean("success"));
        assertEquals(4713, shadowOf(app.get()).getLastRequestedPermission().requestCode);

        shadowOf(ung).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice coTen = ShadowBluetoothDevice.newInstance(MAY);
        shadowOf(coTen).setName("Điện thoại");
        Set<BluetoothDevice> ds = new HashSet<>(List.of(coTen, ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF")));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(ds);
        String kq = goi("BtGps", "dsGhepDoi", "{}").getJSONObject("data").getJSONArray("ds").toString();
        assertTrue(kq, kq.contains("{\"ten\":\"Điện thoại\",\"diaChi\":\"" + MAY + "\"}"));
        assertTrue(kq, kq.contains("{\"ten\":\"AA:BB:CC:DD:EE:FF\",\"diaChi\":\"AA:BB:CC:DD:EE:FF\"}"));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(goi("BtGps", "dsGhepDoi", "{}").getBoolean("success"));
    }

    @Test
    public void batNhanDongThanhSuKienRoiNoiLai() throws Exception {
        assertFalse(goi("BtGps", "batNhan", "{}").getBoolean("success"));
        String tt = nghe("BtGps", "trangThai"), viTri = nghe("BtGps", "viTri"),
                tb = nghe("BtGps", "thongBao"), link = nghe("BtGps", "link");
        BluetoothSocket s = noi();
        assertEquals("noi", suKien(tt, 0).getString("viec"));
        assertTrue(goi("BtGps", "batNhan", "{\"diaChi\":\"" + MAY + "\"}").getBoolean("success"));

        viet(s, "{\"lat\":10.5,\"lon\":106.25,\"t\":77}");
        JSONObject d = suKien(viTri, 0);
        assertEquals(10.5, d.getDouble("lat"), 0);
        assertEquals(106.25, d.getDouble("lon"), 0);
        assertEquals(-1, d.getDouble("acc"), 0);
        assertEquals(-1, d.getDouble("spd"), 0);
        assertEquals(-1, d.getDouble("brg"), 0);
        assertEquals(77, d.getLong("t"));

        viet(s, "{}");                   // too short
        viet(s, "khong phai json");      // not JSON
        viet(s, "{\"t\":\"tb\",\"app\":\"Zalo\",\"tieu\":\"Lan\",\"noi\":\"Chào\",\"luc\":5,\"ds\":[\"a\"]}");
        JSONObject n = suKien(tb, 0);
        assertEquals("Zalo", n.getString("app"));
        assertEquals("Chào", n.getString("noi"));
        assertEquals(5, n.getLong("luc"));
        assertEquals("[\"a\"]", n.getJSONArray("ds").toString());
        assertFalse(n.has("goi"));
        assertFalse(n.has("nut"));
        viet(s, "{\"t\":\"tb\",\"goi\":2,\"nut\":[\"Mở\"]}");
        assertEquals(2, suKien(tb, 1).getInt("goi"));
        viet(s, "{\"t\":\"link\",\"url\":\"https://eldaza.vn\"}");
        assertEquals("https://eldaza.vn", suKien(link, 0).getString("url"));
        assertEquals(1, tra(viTri).size());

        // The phone drops: "dut", then the loop connects again (after 3 s).
        shadowOf(s).getInputStreamFeeder().close();
        assertEquals("dut", suKien(tt, 1).getString("viec"));
        assertEquals("noi", suKien(tt, 2).getString("viec"));
    }

    @Test
    public void guiLenhDungNhanVaTrangThai() throws Exception {
        assertFalse(goi("BtGps", "guiLenh", "{\"json\":\"{}\"}").getBoolean("success"));
        ung.getSharedPreferences(BtGps.KHO, Context.MODE_PRIVATE).edit().putBoolean(BtGps.K_MUON, true).commit();
        BluetoothSocket s = noi();
        JSONObject t = trangThai();
        assertTrue(t.getBoolean("dangNhan"));
        assertTrue(t.getBoolean("viTriGia"));
        assertTrue(t.getBoolean("coQuyenBt"));
        assertTrue(t.getBoolean("muonPhat"));
        assertFalse(t.getBoolean("layViTri"));

        assertFalse(goi("BtGps", "guiLenh", "{\"json\":\"\"}").getBoolean("success"));
        assertTrue(goi("BtGps", "guiLenh", "{\"json\":\"{\\\"lenh\\\":\\\"mo\\\"}\"}").getBoolean("success"));
        BufferedReader dt = new BufferedReader(new InputStreamReader(shadowOf(s).getOutputStreamSink(), UTF_8));
        assertEquals("{\"lenh\":\"mo\"}", dt.readLine());

        assertTrue(goi("BtGps", "dungNhan", "{}").getBoolean("success"));
        assertFalse(s.isConnected());
        assertFalse(NguonGia.mo);
        t = trangThai();
        assertFalse(t.getBoolean("dangNhan"));
        assertFalse(t.getBoolean("daNoi"));
        assertFalse(t.getBoolean("viTriGia"));
        assertFalse(goi("BtGps", "guiLenh", "{\"json\":\"{}\"}").getBoolean("success"));
    }

    @Test
    public void datLayViTriBomDiemVaTraGpsThatKhiSaiSoTe() throws Exception {
        String tt = nghe("BtGps", "trangThai");
        BluetoothSocket s = noi();
        viet(s, "{\"lat\":1,\"lon\":2}");
        viet(s, "{\"lat\":9,\"lon\":9,\"acc\":50}");
        cho(() -> BtGps.dangMo != null && trangThai().optBoolean("viTriGia"));
        assertTrue(goi("BtGps", "datLayViTri", "{\"bat\":true}").getJSONObject("data").getBoolean("bat"));
        assertNull(NguonGia.cuoi);   // points before it was on are not injected

        viet(s, "{\"lat\":10.5,\"lon\":106.5,\"acc\":0,\"alt\":7}");
        cho(() -> NguonGia.cuoi != null);
        assertEquals(10.5, NguonGia.cuoi.getLatitude(), 0);
        assertEquals(106.5, NguonGia.cuoi.getLongitude(), 0);
        assertEquals(5f, NguonGia.cuoi.getAccuracy(), 0);
        assertEquals(7, NguonGia.cuoi.getAltitude(), 0);
        assertFalse(NguonGia.cuoi.hasSpeed());
        assertFalse(NguonGia.cuoi.hasBearing());
        viet(s, "{\"lat\":11,\"lon\":106,\"acc\":3,\"spd\":2.5,\"brg\":90}");
        cho(() -> NguonGia.cuoi.getLatitude() == 11);
        assertEquals(3f, NguonGia.cuoi.getAccuracy(), 0);
        assertEquals(2.5f, NguonGia.cuoi.getSpeed(), 0);
        assertEquals(90f, NguonGia.cuoi.getBearing(), 0);

        // Two bad points are still injected, a good one resets the streak, the third bad in a row ends it.
        for (String acc : new String[]{"15", "20", "4", "15", "20"}) viet(s, "{\"lat\":12,\"lon\":1,\"acc\":" + acc + "}");
        cho(() -> NguonGia.cuoi.getAccuracy() == 20f && NguonGia.cuoi.getLatitude() == 12);
        assertTrue(NguonGia.mo);
        viet(s, "{\"lat\":13,\"lon\":1,\"acc\":25}");
        JSONObject e = suKien(tt, 1);
        assertEquals("gps-that", e.getString("viec"));
        assertFalse(NguonGia.mo);
        assertEquals(12, NguonGia.cuoi.getLatitude(), 0);

        // A good point opens the source again; turning the mode off closes it.
        viet(s, "{\"lat\":14,\"lon\":1,\"acc\":3}");
        cho(() -> NguonGia.mo);
        assertFalse(goi("BtGps", "datLayViTri", "{\"bat\":false}").getJSONObject("data").getBoolean("bat"));
        assertFalse(NguonGia.mo);
        assertEquals("gps-that", suKien(tt, 2).getString("viec"));
    }

    @Test
    @Config(instrumentedPackages = "com.eldaza.assist")   // its clock is then the looper's
    public void khongCoDiemQua10GiayThiTraGpsThat() throws Exception {
        String tt = nghe("BtGps", "trangThai");
        noi();
        assertTrue(NguonGia.mo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(NguonGia.mo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(NguonGia.mo);
        assertEquals("gps-that", suKien(tt, 1).getString("viec"));
    }

    @Test
    public void xinChayNen() throws Exception {
        JSONObject o = goi("BtGps", "xinChayNen", "{}").getJSONObject("data");
        assertFalse(o.getBoolean("co"));
        assertTrue(o.getBoolean("daHoi"));
        Intent it = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.getAction());
        assertEquals("package:com.eldaza.assist", it.getDataString());

        shadowOf(ung.getSystemService(android.os.PowerManager.class))
                .setIgnoringBatteryOptimizations("com.eldaza.assist", true);
        o = goi("BtGps", "xinChayNen", "{}").getJSONObject("data");
        assertTrue(o.getBoolean("co"));
        assertFalse(o.has("daHoi"));
    }
}
