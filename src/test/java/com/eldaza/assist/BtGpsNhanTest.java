/*
 * Drives the tablet side of the BtGps plugin through the AppTest bridge helpers: each test posts
 * calls, reads answers and listener events, and plays the phone by writing lines into the
 * Robolectric Bluetooth socket that the plugin connects. noi() is the shared setup. It grants
 * BLUETOOTH_CONNECT, enables the adapter, calls batNhan for MAY and polls trangThai until daNoi,
 * then returns BtGps.dangMo.soc, which viet feeds and getOutputStreamSink reads. Injected
 * locations are seen through NguonGia: its mo flag tells whether the test provider is open, and
 * cuoi keeps the last point set while it was open.
 */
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
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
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

    /**
     * Each call goes through the bridge and waits for idle, so it can be polled inside cho; the
     * tests read dangNhan, daNoi, viTriGia, layViTri, coQuyenBt and muonPhat from the answer.
     */
    private JSONObject trangThai() { return data("BtGps", "trangThai", "{}"); }

    /** Receives from the phone; returns the connected socket. */
    private BluetoothSocket noi() {
        shadowOf(ung).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(ok("BtGps", "batNhan", "{'diaChi':'" + MAY + "'}"));
        // dangMo.soc is read only after daNoi is reported, so it is already set by then; cho fails
        // the test after about 5 s of polling.
        cho(() -> trangThai().optBoolean("daNoi"));
        return BtGps.dangMo.soc;
    }

    /** The phone writes one line (' for "). */
    private static void viet(BluetoothSocket s, String dong) throws Exception {
        // The feeder is the socket's input stream as the plugin sees it; j turns ' into ", and the
        // newline ends one line for the plugin's reader.
        shadowOf(s).getInputStreamFeeder().write(j(dong + "\n").getBytes(UTF_8));
        shadowOf(s).getInputStreamFeeder().flush();   // wakes the reader at once
    }

    /**
     * Stays null until a point is set while the test provider is open, because NguonGia ignores
     * points at any other time.
     */
    private static Location gia() { return NguonGia.cuoi; }

    @Test
    public void dsGhepDoiTenHoacMacQuyenVaKhongCoBluetooth() {
        // Without BLUETOOTH_CONNECT the call fails and asks for that permission with request code
        // 4713.
        assertFalse(ok("BtGps", "dsGhepDoi", "{}"));
        assertEquals(4713, shadowOf(app.get()).getLastRequestedPermission().requestCode);

        shadowOf(ung).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice coTen = ShadowBluetoothDevice.newInstance(MAY);
        shadowOf(coTen).setName("Dien thoai");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Set.of(coTen, ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF")));
        String ds = data("BtGps", "dsGhepDoi", "{}").optJSONArray("ds").toString();
        assertTrue(ds, ds.contains(j("{'ten':'Dien thoai','diaChi':'" + MAY + "'}")));
        assertTrue(ds, ds.contains(j("{'ten':'AA:BB:CC:DD:EE:FF','diaChi':'AA:BB:CC:DD:EE:FF'}")));

        // Once Bluetooth is reported unsupported, the call fails even though the permission is
        // granted.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(ok("BtGps", "dsGhepDoi", "{}"));
    }

    @Test
    public void batNhanDongThanhSuKienRoiNoiLai() throws Exception {
        // With no diaChi the call is rejected before any listener exists, so it adds no event.
        assertFalse(ok("BtGps", "batNhan", "{}"));
        // The listeners are added first, so event 0 of each one is the first event after
        // connecting.
        String tt = nghe("BtGps", "trangThai"), viTri = nghe("BtGps", "viTri"),
                tb = nghe("BtGps", "thongBao"), link = nghe("BtGps", "link");
        // Stopped while its loop waits for Bluetooth: that loop must not run on beside the next one.
        shadowOf(ung).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(ok("BtGps", "batNhan", "{'diaChi':'" + MAY + "'}"));
        assertTrue(ok("BtGps", "dungNhan", "{}"));
        BluetoothSocket s = noi();
        assertEquals("noi", suKien(tt, 0).optString("viec"));
        // A second batNhan while connected still succeeds; the single trangThai event counted
        // below shows that it neither dropped nor reopened the link.
        assertTrue(ok("BtGps", "batNhan", "{'diaChi':'" + MAY + "'}"));

        viet(s, "{'lat':10.5,'lon':106.25,'t':77}");
        // Missing acc, spd and brg come out as -1, while the absent alt is left out, with keys in
        // the order lat, lon, acc, spd, brg, t.
        assertEquals(j("{'lat':10.5,'lon':106.25,'acc':-1,'spd':-1,'brg':-1,'t':77}"), suKien(viTri, 0).toString());
        viet(s, "{}");                   // too short
        // Neither this line nor the short one yields a viTri event: tra(viTri) still holds only
        // one entry below.
        viet(s, "khong phai json");
        viet(s, "{'t':'tb','app':'Zalo','tieu':'Lan','noi':'Chao','luc':5,'ds':['a']}");
        // Fields absent from a tb line come out as defaults, here op and key as "", and the t
        // marker is not copied into the event.
        assertEquals(j("{'op':'','key':'','app':'Zalo','tieu':'Lan','noi':'Chao','luc':5,'ds':['a']}"),
                suKien(tb, 0).toString());
        viet(s, "{'t':'tb','goi':2,'nut':['Mo']}");
        // With app, tieu and noi missing, they become "" and luc becomes 0, while the extra fields
        // goi and nut are passed through unchanged.
        assertEquals(j("{'op':'','key':'','app':'','tieu':'','noi':'','luc':0,'goi':2,'nut':['Mo']}"),
                suKien(tb, 1).toString());
        viet(s, "{'t':'link','url':'https://eldaza.vn'}");
        assertEquals("https://eldaza.vn", suKien(link, 0).optString("url"));
        assertEquals(1, tra(viTri).size());
        assertEquals(1, tra(tt).size());

        // The phone drops: "dut", then the loop connects again (after 3 s).
        shadowOf(s).getInputStreamFeeder().close();
        assertEquals("dut", suKien(tt, 1).optString("viec"));
        // suKien waits for the reconnect, and its poll gives up after about 5 s.
        assertEquals("noi", suKien(tt, 2).optString("viec"));
    }

    @Test
    public void guiLenhDungNhanVaTrangThai() throws Exception {
        // Fails while nothing is connected.
        assertFalse(ok("BtGps", "guiLenh", "{'json':'{}'}"));
        // With K_MUON set, trangThai reports muonPhat as true after connecting.
        ung.getSharedPreferences(BtGps.KHO, Context.MODE_PRIVATE).edit().putBoolean(BtGps.K_MUON, true).commit();
        BluetoothSocket s = noi();
        JSONObject t = trangThai();
        for (String k : new String[]{"dangNhan", "viTriGia", "coQuyenBt", "muonPhat"}) assertTrue(k, t.optBoolean(k));
        // layViTri stays off until datLayViTri turns it on.
        assertFalse(t.optBoolean("layViTri"));

        assertFalse(ok("BtGps", "guiLenh", "{'json':''}"));
        // After j, the option json holds {"lenh":"mo"}, which arrives at the socket's sink as
        // exactly that one line; the empty json on the line above is refused.
        assertTrue(ok("BtGps", "guiLenh", "{'json':'{\\'lenh\\':\\'mo\\'}'}"));
        BufferedReader dt = new BufferedReader(new InputStreamReader(shadowOf(s).getOutputStreamSink(), UTF_8));
        assertEquals(j("{'lenh':'mo'}"), dt.readLine());

        // Stopping closes the socket and the test provider and clears the status flags; after
        // that, guiLenh fails again.
        assertTrue(ok("BtGps", "dungNhan", "{}"));
        assertFalse(s.isConnected());
        assertFalse(NguonGia.mo);
        t = trangThai();
        for (String k : new String[]{"dangNhan", "daNoi", "viTriGia"}) assertFalse(k, t.optBoolean(k));
        assertFalse(ok("BtGps", "guiLenh", "{'json':'{}'}"));
    }

    @Test
    public void datLayViTriBomDiemVaTraGpsThatKhiSaiSoTe() throws Exception {
        String tt = nghe("BtGps", "trangThai"), viTri = nghe("BtGps", "viTri");
        BluetoothSocket s = noi();
        viet(s, "{'lat':1,'lon':2}");
        suKien(viTri, 0);
        // The answer echoes the new mode.
        assertTrue(data("BtGps", "datLayViTri", "{'bat':true}").optBoolean("bat"));
        assertNull(gia());   // a point before it was on is not injected

        // An accuracy of 0 is injected as 5, the altitude is kept, and missing spd and brg leave
        // hasSpeed and hasBearing false rather than setting -1.
        viet(s, "{'lat':10.5,'lon':106.5,'acc':0,'alt':7}");
        cho(() -> gia() != null);
        assertEquals(10.5, gia().getLatitude(), 0);
        assertEquals(106.5, gia().getLongitude(), 0);
        assertEquals(5f, gia().getAccuracy(), 0);
        assertEquals(7, gia().getAltitude(), 0);
        assertFalse(gia().hasSpeed() || gia().hasBearing());
        // Speed and bearing that are present in the line are set on the injected point.
        viet(s, "{'lat':11,'lon':106,'acc':3,'spd':2.5,'brg':90}");
        cho(() -> gia().getLatitude() == 11);
        assertEquals(3f, gia().getAccuracy(), 0);
        assertEquals(2.5f, gia().getSpeed(), 0);
        assertEquals(90f, gia().getBearing(), 0);

        // Two bad points are still injected, a good one resets the streak, the third bad in a row ends it.
        String[] acc = {"15", "20", "4", "15", "20", "25"};
        // Traced: lat 21 with acc 15 is bad (1), 22 with 20 is bad (2), 23 with 4 is good and
        // resets the streak, 24 with 15 is bad (1), 25 with 20 is bad (2) and still injected, and
        // 26 with 25 is bad (3), which closes the provider without being injected, so the last
        // point has lat 25.
        for (int i = 0; i < acc.length; i++) viet(s, "{'lat':" + (21 + i) + ",'lon':1,'acc':" + acc[i] + "}");
        // Event 0 was the noi from connecting, so this gps-that is event 1.
        assertEquals("gps-that", suKien(tt, 1).optString("viec"));
        assertFalse(NguonGia.mo);
        assertEquals(25, gia().getLatitude(), 0);

        // A good point opens the source again; turning the mode off closes it.
        viet(s, "{'lat':14,'lon':1,'acc':3}");
        cho(() -> NguonGia.mo);
        // Turning the mode off returns bat false, closes the provider and sends a second gps-that.
        assertFalse(data("BtGps", "datLayViTri", "{'bat':false}").optBoolean("bat"));
        assertFalse(NguonGia.mo);
        assertEquals("gps-that", suKien(tt, 2).optString("viec"));
    }

    @Test
    @Config(instrumentedPackages = "com.eldaza.assist")   // its clock is then the looper's
    public void khongCoDiemQua10GiayThiTraGpsThat() {
        String tt = nghe("BtGps", "trangThai");
        noi();
        // idleFor moves the looper clock while no points arrive: the provider is still open at 9 s
        // and is closed by 13 s, with a gps-that event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(NguonGia.mo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(NguonGia.mo);
        assertEquals("gps-that", suKien(tt, 1).optString("viec"));
    }

    @Test
    public void xinChayNen() {
        // Without the battery exemption, the answer includes daHoi, and the system screen asking
        // to ignore battery optimisations for this package is opened.
        assertEquals(j("{'co':false,'daHoi':true}"), data("BtGps", "xinChayNen", "{}").toString());
        Intent it = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.getAction());
        assertEquals("package:com.eldaza.assist", it.getDataString());

        shadowOf(ung.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.eldaza.assist", true);
        // Once the app is exempt, the answer is just co true.
        assertEquals(j("{'co':true}"), data("BtGps", "xinChayNen", "{}").toString());
    }
}
