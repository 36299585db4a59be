package com.eldaza.assist;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * BtGps — nhận toạ độ GPS từ một thiết bị khác qua kết nối Bluetooth RFCOMM,
 * đọc từng dòng JSON một, rồi (nếu được bật) bơm toạ độ đó vào nguồn vị trí
 * giả (mock location) của máy.
 *
 * Phát: xem BtGpsService.
 */
@CapacitorPlugin(name = "BtGps")
public class BtGps extends Plugin {

    private static final String TAG = "EldaZaBtGps";

    // Nhận
    private volatile boolean nhan = false;
    private volatile boolean layViTri = false;   // có bơm toạ độ từ điện thoại vào vị trí giả không
    private volatile boolean daNoi = false;
    private volatile boolean gia = false;
    private volatile String loiGia = "";
    private volatile Thread luong;   // luồng nhận đang chạy; luồng nào không còn là nó thì thôi.
    BluetoothSocket soc;

    static final String KHO = "btgps";          // tên kho SharedPreferences
    static final String K_MUON = "muon_phat";   // cờ "người dùng muốn phát GPS"

    static volatile BtGps dangMo;   // plugin đang chạy, BtGpsService chuyển dòng từ máy tính bảng về đây

    @Override
    public void load() { dangMo = this; }

    private static boolean coQuyenBt(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 31 there is no runtime Bluetooth permission to check.
        return true;
    }

    // ============ Nhận ============

    /**
     * Liệt kê các thiết bị Bluetooth đã ghép đôi trong cài đặt hệ thống.
     * Trả về ds gồm {ten, diaChi} (diaChi là địa chỉ MAC). Cần quyền
     * BLUETOOTH_CONNECT (Android 12+); chưa có thì xin quyền rồi từ chối.
     */
    @PluginMethod
    public void dsGhepDoi(PluginCall call) {
        if (!coQuyenBt(getContext())) {
            // The permission request is asynchronous. This call is rejected now and must be
            // repeated after the user grants it.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 4713);
            call.reject("chưa có quyền Bluetooth");
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            call.reject("máy không có Bluetooth");
            return;
        }
        JSArray ds = new JSArray();
        try {
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                JSObject o = new JSObject();
                // Paired devices can have no name, so the MAC address is shown instead.
                o.put("ten", d.getName() != null ? d.getName() : d.getAddress());
                o.put("diaChi", d.getAddress());
                ds.put(o);
            }
        } catch (SecurityException e) {
            call.reject("chưa có quyền Bluetooth");
            return;
        }
        JSObject res = new JSObject();
        res.put("ds", ds);
        call.resolve(res);
    }

    /**
     * Lưu cờ muốn phát vào SharedPreferences rồi khởi động BtGpsService.
     */
    @PluginMethod
    public void batPhat(PluginCall call) {
        if (!coQuyenBt(getContext())) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 4714);
            call.reject("chưa có quyền Bluetooth — cho phép rồi bật lại");
            return;
        }
        // The flag is saved before the service starts.
        getContext().getSharedPreferences(KHO, Context.MODE_PRIVATE)
                .edit().putBoolean(K_MUON, true).apply();
        Intent svc = new Intent(getContext(), BtGpsService.class);
        // From API 26 a background start needs startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(svc);
        else getContext().startService(svc);
        call.resolve();
    }

    @PluginMethod
    public void dungPhat(PluginCall call) {
        getContext().getSharedPreferences(KHO, Context.MODE_PRIVATE)
                .edit().putBoolean(K_MUON, false).apply();
        getContext().stopService(new Intent(getContext(), BtGpsService.class));
        call.resolve();
    }

    @PluginMethod
    public void batNhan(PluginCall call) {
        String diaChi = call.getString("diaChi", "");
        if (diaChi == null || diaChi.isEmpty()) {
            call.reject("thiếu địa chỉ máy");
            return;
        }
        if (!coQuyenBt(getContext())) {
            call.reject("chưa có quyền Bluetooth");
            return;
        }
        // Only one receive thread may run. A repeated call still resolves.
        if (nhan) { call.resolve(); return; }  // đang nhận rồi, không chạy thêm luồng nữa.
        nhan = true;
        // Đánh thức vòng nối (nếu đang chờ), rồi mở nguồn vị trí giả.
        synchronized (khoaCho) { khoaCho.notifyAll(); }

        // The mock source is opened before the thread starts, so the first point can be injected
        // straight away.
        moGia();

        luong = new Thread(() -> vongNoi(diaChi));
        luong.start();
        call.resolve();
    }

    @PluginMethod
    public void dungNhan(PluginCall call) {
        // nhan is cleared first, so the loop exits once the socket close below makes its blocking
        // read throw.
        nhan = false;
        // A loop still waiting then sees it is no longer luong and ends, even if batNhan wakes it.
        luong = null;
        daNoi = false;
        try { if (soc != null) soc.close(); } catch (Throwable ignored) {}
        dongGia();
        call.resolve();
    }

    @PluginMethod
    public void trangThai(PluginCall call) {
        JSObject o = new JSObject();
        o.put("dangNhan", nhan);
        o.put("daNoi", daNoi);
        o.put("dangPhat", BtGpsService.dangPhat);
        o.put("coMayNoi", BtGpsService.coMayNoi);
        o.put("viTriGia", gia);
        o.put("loiGia", loiGia);
        o.put("coQuyenBt", coQuyenBt(getContext()));
        o.put("loiPhat", BtGpsService.loiPhat);
        o.put("soDiem", BtGpsService.soDiem);
        o.put("coQuyenViTri", BtGpsService.coQuyenViTri);
        o.put("layViTri", layViTri);
        o.put("muonPhat", getContext().getSharedPreferences(KHO, Context.MODE_PRIVATE)
                .getBoolean(K_MUON, false));
        o.put("pinMienTru", pinMienTru());
        call.resolve(o);
    }

    /** App có được miễn tối ưu pin không — false khi chưa biết chắc. */
    private boolean pinMienTru() {
        try {
            PowerManager pm = (PowerManager) getContext()
                    .getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Xin phép bỏ qua tối ưu pin cho app này bằng hộp thoại hệ thống
     * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
     */
    @PluginMethod
    public void xinChayNen(PluginCall call) {
        JSObject o = new JSObject();
        // Already exempt, so no dialog is shown.
        if (pinMienTru()) { o.put("co", true); call.resolve(o); return; }
        try {
            Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            it.setData(Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(it);
            o.put("co", false);
            o.put("daHoi", true);   // đã mở hộp thoại, chưa biết người dùng có cho hay không.
        } catch (Throwable e) {
            o.put("co", false);
            o.put("loi", String.valueOf(e.getMessage()));
        }
        call.resolve(o);
    }

    /**
     * Gửi một dòng JSON qua BtGpsService sang máy đang nối vào.
     * Trả về lỗi nếu chưa có máy nào nối.
     */
    @PluginMethod
    public void guiSang(PluginCall call) {
        String json = call.getString("json", "");
        if (json == null || json.isEmpty()) { call.reject("không có gì để gửi"); return; }
        if (!BtGpsService.coDuongSang()) {
            call.reject("máy tính bảng chưa nối vào");
            return;
        }
        if (BtGpsService.guiDong(json)) call.resolve();
        else call.reject("gửi hụt");
    }

    /**
     * Gửi một dòng JSON ngược lại qua kết nối đang nhận.
     */
    @PluginMethod
    public void guiLenh(PluginCall call) {
        String json = call.getString("json", "");
        // Taking a local copy means the socket stays the same for this call even if vongNoi
        // replaces soc meanwhile.
        BluetoothSocket s = soc;
        if (s == null || !daNoi || json == null || json.isEmpty()) {
            call.reject("chưa nối được điện thoại");
            return;
        }
        try {
            OutputStream ra = s.getOutputStream();
            // The lock keeps two concurrent sends from interleaving their bytes. The trailing
            // newline ends one JSON line, matching the readLine framing on the reading side.
            synchronized (this) { ra.write((json + "\n").getBytes("UTF-8")); ra.flush(); }
            call.resolve();
        } catch (Throwable e) {
            Log.w(TAG, "khong gui duoc lenh: " + e);
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    // Bộ nghe bật/tắt Bluetooth, để đánh thức vòng nối khi Bluetooth bật lại.
    private BroadcastReceiver nghe;

    private void batNgheBt() {
        // The receiver is registered once per plugin instance and stays registered after receiving
        // stops, until handleOnDestroy.
        if (nghe != null) return;   // đã đăng ký rồi.
        nghe = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent it) {
                int trang = it.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (trang == BluetoothAdapter.STATE_ON) {
                    Log.i(TAG, "Bluetooth vua bat — danh thuc vong noi");
                    bao("bt", "Bluetooth bật lại, nối ngay");
                    // Wakes the 15 s or backoff wait so a connect is tried at once.
                    synchronized (khoaCho) { khoaCho.notifyAll(); }
                } else if (trang == BluetoothAdapter.STATE_OFF) {
                    Log.i(TAG, "Bluetooth tat");
                    bao("bt", "Bluetooth tắt, tạm ngừng gọi");
                }
            }
        };
        try {
            getContext().registerReceiver(nghe,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Throwable e) {
            Log.w(TAG, "khong dang ky duoc bo nghe bt: " + e);
        }
    }

    /**
     * Shared wake point for vongNoi. batNhan and the Bluetooth STATE_ON broadcast call notifyAll
     * on it.
     */
    private final Object khoaCho = new Object();   // chỗ chờ của vòng nối (bị đánh thức khi cần)

    /**
     * Vòng nối lại có lùi dần: dưới 5 lần hỏng chờ 3 giây, dưới 20 lần chờ
     * 10 giây, sau đó 30 giây. Bluetooth tắt thì chờ 15 giây rồi xem lại.
     */
    private void vongNoi(String diaChi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        batNgheBt();
        while (nhan && luong == Thread.currentThread()) {
            // A missing adapter is handled like Bluetooth being off, so the loop rechecks every 15
            // s while it is still the receive loop.
            if (adapter == null || !adapter.isEnabled()) {
                // Bluetooth chưa bật — chờ 15s rồi xem lại.
                synchronized (khoaCho) { try { khoaCho.wait(15000); } catch (InterruptedException ignored) {} }
                continue;
            }
            try {
                BluetoothDevice may = adapter.getRemoteDevice(diaChi);
                soc = may.createInsecureRfcommSocketToServiceRecord(BtGpsService.UUID_GPS);
                // An active discovery scan slows down the RFCOMM connect, so it is stopped first.
                adapter.cancelDiscovery();
                // Blocks until connected or failed. dungNhan closes soc from its own thread, which
                // makes this call, or the readLine below, throw and leave the loop.
                soc.connect();
                daNoi = true;
                bao("noi", null);

                BufferedReader docDong = new BufferedReader(
                        new InputStreamReader(soc.getInputStream(), "UTF-8"));
                String dong;
                // nhan is checked only between lines. readLine returning null means the other side
                // closed the stream.
                while (nhan && (dong = docDong.readLine()) != null) nhanDong(dong);
            } catch (Throwable e) {
                Log.w(TAG, "noi hong: " + e);
            } finally {
                // Read daNoi before clearing it, because it tells a live link that dropped apart
                // from an attempt that never connected.
                boolean vuaRoi = daNoi;
                daNoi = false;
                soHong++;
                // soHong is incremented first and then zeroed for a dropped live link. Otherwise
                // failed attempts keep counting, and every 20th one (20, 40, ...) sends a status
                // event.
                if (vuaRoi) { soHong = 0; bao("dut", null); }   // vừa đứt một kết nối đang chạy → đếm lại từ đầu.
                else if (soHong % 20 == 0) {
                    bao("dut", "vẫn chưa nối lại được, đã thử " + soHong + " lượt");
                }
                try { if (soc != null) soc.close(); } catch (Throwable ignored) {}
            }
            if (!nhan) break;
            // Wait after a failed or dropped attempt, using soHong after its increment. Failures 1
            // to 4 wait 3 s, 5 to 19 wait 10 s, and 20 or more wait 30 s. A link that was up and
            // then dropped resets soHong to 0, so it retries after 3 s. A notifyAll on khoaCho
            // cuts any wait short.
            long cho = soHong < 5 ? 3000 : soHong < 20 ? 10000 : 30000;
            synchronized (khoaCho) { try { khoaCho.wait(cho); } catch (InterruptedException ignored) {} }
        }
    }
    private int soHong = 0;

    /** Một dòng đọc được từ máy bên kia (cả BtGpsService dùng). */
    void nhanDong(String dong) {
        // Lines under 5 characters are skipped without parsing.
        if (dong.length() < 5) return;   // bỏ qua dòng quá ngắn.
        // A line that is not valid JSON is dropped, and the connection keeps going.
        try { nhanDong(new JSONObject(dong)); } catch (Throwable ignored) {}
    }

    private void nhanDong(JSONObject o) {
        // Trường "t": "tb" là thông báo, "link" là đường dẫn, còn lại là điểm GPS.
        String t = o.optString("t", "gps");
        if ("tb".equals(t)) {
            JSObject n = new JSObject();
            n.put("op", o.optString("op", ""));
            n.put("key", o.optString("key", ""));
            n.put("app", o.optString("app", ""));
            n.put("tieu", o.optString("tieu", ""));
            n.put("noi", o.optString("noi", ""));
            n.put("luc", o.optLong("luc", 0));
            // ds, goi and nut are passed on only when the sender included them.
            if (o.has("ds")) n.put("ds", o.optJSONArray("ds"));
            if (o.has("goi")) n.put("goi", o.optInt("goi", 0));
            if (o.has("nut")) n.put("nut", o.optJSONArray("nut"));
            notifyListeners("thongBao", n);
            return;
        }
        if ("link".equals(t)) {
            JSObject l = new JSObject();
            l.put("url", o.optString("url", ""));
            notifyListeners("link", l);
            return;
        }
        nhanDiem(o);
    }

    private void nhanDiem(JSONObject o) {
        JSObject d = new JSObject();
        // Missing lat/lon become 0. Missing acc, spd and brg become -1, meaning absent.
        d.put("lat", o.optDouble("lat", 0));
        d.put("lon", o.optDouble("lon", 0));
        d.put("acc", o.optDouble("acc", -1));
        d.put("spd", o.optDouble("spd", -1));
        d.put("brg", o.optDouble("brg", -1));
        d.put("t", o.optLong("t", 0));
        notifyListeners("viTri", d);
        bomGia(o);
    }

    private void bao(String viec, String them) {
        JSObject ev = new JSObject();
        ev.put("viec", viec);
        ev.put("them", them == null ? "" : them);
        notifyListeners("trangThai", ev);
    }

    // ============ Vị trí giả (mock) ============

    private LocationManager lm() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Mở nguồn vị trí giả "gps"; hỏng thì ghi lỗi vào loiGia. */
    private void moGia() {
        try {
            LocationManager qlm = lm();
            // Fails, for example, when this app is not the selected mock location app. The message
            // is kept in loiGia for trangThai.
            qlm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true,
                    true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            qlm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            gia = true;
            loiGia = "";
            // Starting the clock here gives the watchdog a full CHET_MS before the first point
            // arrives.
            giaLuc = System.currentTimeMillis();
            canhNguon();
        } catch (Throwable e) {
            gia = false;
            loiGia = String.valueOf(e.getMessage());
            Log.w(TAG, "khong bat duoc vi tri gia: " + e);
        }
    }

    private void dongGia() {
        try { lm().removeTestProvider(LocationManager.GPS_PROVIDER); } catch (Throwable ignored) {}
        // gia is cleared even when removing the provider failed.
        gia = false;
    }

    private Handler canh;
    private static final long CHET_MS = 10000;   // quá thời gian này không nhận toạ độ thì trả GPS thật.

    /**
     * Canh nguồn: lâu không thấy toạ độ từ điện thoại thì trả GPS thật lại cho máy.
     */
    private void canhNguon() {
        // Only one watchdog runs. It repeats every 3 s while canh is non-null, including after the
        // mock source is closed, until handleOnDestroy.
        if (canh != null) return;
        canh = new Handler(Looper.getMainLooper());
        canh.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // Checks run every 3 s, so the mock source closes between 10 and 13 s after
                    // the last injected point.
                    if (gia && System.currentTimeMillis() - giaLuc > CHET_MS) {
                        Log.w(TAG, "mat toa do tu dien thoai — tra GPS that lai cho may");
                        dongGia();
                        bao("gps-that", "mất điện thoại, trả GPS thật lại");
                    }
                } catch (Throwable ignored) {}
                if (canh != null) canh.postDelayed(this, 3000);
            }
        }, 3000);
    }

    private long giaLuc = 0;

    // ==== Lựa chọn vị trí: GPS thật của máy hay GPS từ điện thoại.
    // Mặc định tắt (dùng GPS thật).
    private int lienTiepTe = 0;
    private static final float NGUONG_SAI_SO = 12f;   // mét — trên ngưỡng coi là sai số tệ.

    /** Bật/tắt chế độ lấy toạ độ từ điện thoại thay vì GPS thật của máy này. */
    @PluginMethod
    public void datLayViTri(PluginCall call) {
        // A missing or null "bat" counts as false.
        layViTri = Boolean.TRUE.equals(call.getBoolean("bat", false));
        if (!layViTri) {
            // Turning the mode off closes the mock source at once. Turning it on opens nothing
            // here; the next point in bomGia does.
            if (gia) { dongGia(); bao("gps-that", "thôi lấy GPS từ điện thoại, dùng GPS của máy"); }
        }
        JSObject o = new JSObject();
        o.put("bat", layViTri);
        call.resolve(o);
    }

    /**
     * Nhận một điểm từ điện thoại → nếu đang bật chế độ lấy từ điện thoại thì
     * bơm vào nguồn giả. Sai số tệ 3 lần liên tiếp thì trả GPS thật lại.
     */
    private void bomGia(JSONObject o) {
        if (!layViTri) return;
        float acc = (float) o.optDouble("acc", -1);
        // A missing acc (-1) is not over the threshold, so it counts as good and resets the
        // streak. With acc 15, 20, 25, the first two points are still injected and the third
        // closes the source. Later bad points return without injecting.
        if (acc > NGUONG_SAI_SO) {
            lienTiepTe++;
            if (lienTiepTe >= 3) {
                if (gia) {
                    Log.w(TAG, "dien thoai sai so " + acc + " m — tra GPS that lai cho may");
                    dongGia();
                    bao("gps-that", "điện thoại sai số " + Math.round(acc)
                            + " m, GPS của máy tốt hơn — thôi dùng nguồn giả");
                }
                return;
            }
        } else {
            lienTiepTe = 0;
        }
        // Chưa có nguồn giả → mở lên.
        if (!gia && nhan) moGia();
        if (!gia) return;
        // Refreshed before injecting, so the watchdog sees every point that reached this far.
        giaLuc = System.currentTimeMillis();
        try {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(o.optDouble("lat", 0));
            loc.setLongitude(o.optDouble("lon", 0));
            // An accuracy of zero, a negative one or a missing one becomes 5 m.
            loc.setAccuracy(acc > 0 ? acc : 5f);   // không có sai số thì lấy 5 m.
            double tocDo = o.optDouble("spd", -1);
            // A negative speed or bearing means absent, so the field is left unset.
            if (tocDo >= 0) loc.setSpeed((float) tocDo);
            double huong = o.optDouble("brg", -1);
            if (huong >= 0) loc.setBearing((float) huong);
            loc.setAltitude(o.optDouble("alt", 0));
            // Times come from this device's clocks, not the sender's "t". setTestProviderLocation
            // rejects a Location without time and elapsed realtime.
            loc.setTime(System.currentTimeMillis());
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            lm().setTestProviderLocation(LocationManager.GPS_PROVIDER, loc);
        } catch (Throwable e) {
            Log.w(TAG, "bom vi tri gia hong: " + e);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Receiving ends with the activity as in dungNhan, and the Bluetooth receiver, the watchdog
        // and the handle for BtGpsService are let go, so nothing keeps this plugin and its context.
        nhan = false;
        luong = null;
        daNoi = false;
        try { if (soc != null) soc.close(); } catch (Throwable ignored) {}
        dongGia();
        try { if (nghe != null) getContext().unregisterReceiver(nghe); } catch (Throwable ignored) {}
        nghe = null;
        if (canh != null) canh.removeCallbacksAndMessages(null);
        canh = null;
        if (dangMo == this) dangMo = null;
    }
}
