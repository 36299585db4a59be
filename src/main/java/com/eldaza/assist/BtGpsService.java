package com.eldaza.assist;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * BtGpsService — phía phát của BtGps (chạy trên điện thoại): chờ máy tính bảng nối vào qua
 * Bluetooth RFCOMM, gửi toạ độ GPS của điện thoại sang, mỗi điểm một dòng JSON, và chuyển các
 * dòng máy tính bảng gửi ngược lại (guiLenh) về cho BtGps.
 */
public class BtGpsService extends Service {

    private static final String TAG = "EldaZaBtGpsPhat";

    /** Dịch vụ RFCOMM chung của hai phía. */
    static final UUID UUID_GPS = UUID.fromString("4f30bf63-1a82-4a5f-8849-f541b94e1f4d");

    // Trạng thái cho BtGps.trangThai
    static volatile boolean dangPhat = false;
    static volatile boolean coMayNoi = false;      // có máy tính bảng đang nối vào
    static volatile String loiPhat = "";           // vì sao chưa phát được, "" khi ổn
    static volatile int soDiem = 0;                // số điểm GPS đã gửi
    static volatile boolean coQuyenViTri = false;

    private static final String KENH = "btgps_phat";
    private static final Object KHOA_GUI = new Object();
    private static volatile OutputStream ra;       // đường gửi sang máy tính bảng đang nối

    private final Object khoaCho = new Object();
    volatile BluetoothServerSocket cho;
    private volatile BluetoothSocket may;
    private final LocationListener ngheViTri = this::guiDiem;

    static boolean coDuongSang() {
        return coMayNoi && ra != null;
    }

    /** Gửi một dòng JSON sang máy tính bảng; false khi chưa có máy nối hoặc gửi hỏng. */
    static boolean guiDong(String json) {
        OutputStream o = ra;
        if (!coMayNoi || o == null) return false;
        try {
            // Hai luồng gửi cùng lúc không được xen byte vào nhau.
            synchronized (KHOA_GUI) { o.write((json + "\n").getBytes("UTF-8")); o.flush(); }
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "khong gui duoc: " + e);
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService đòi startForeground ngay, kể cả khi sắp dừng. Loại "location"
        // chỉ khai khi có quyền vị trí, không thì Android 14 từ chối.
        coQuyenViTri = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(4715, thongBao(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    | (coQuyenViTri ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0));
        } else startForeground(4715, thongBao());
        if (!getSharedPreferences(BtGps.KHO, Context.MODE_PRIVATE).getBoolean(BtGps.K_MUON, false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!dangPhat) {
            dangPhat = true;
            soDiem = 0;
            batViTri();
            new Thread(this::vongCho).start();
        }
        return START_STICKY;
    }

    private Notification thongBao() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    KENH, "Phát GPS sang máy tính bảng", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, KENH)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Đang phát GPS qua Bluetooth")
                .setContentText("Máy tính bảng nối vào sẽ nhận vị trí của điện thoại")
                .setOngoing(true)
                .build();
    }

    /** Lấy toạ độ GPS của chính điện thoại này (cần quyền vị trí chính xác). */
    private void batViTri() {
        if (!coQuyenViTri) return;
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0, ngheViTri, Looper.getMainLooper());
        } catch (Throwable e) {
            Log.w(TAG, "khong lay duoc vi tri: " + e);
        }
    }

    /** Gửi một điểm GPS sang máy tính bảng; thiếu sai số, tốc độ, hướng thì ghi -1. */
    private void guiDiem(Location l) {
        if (!coMayNoi) return;
        try {
            JSONObject o = new JSONObject();
            o.put("lat", l.getLatitude());
            o.put("lon", l.getLongitude());
            o.put("acc", l.hasAccuracy() ? l.getAccuracy() : -1);
            o.put("spd", l.hasSpeed() ? l.getSpeed() : -1);
            o.put("brg", l.hasBearing() ? l.getBearing() : -1);
            o.put("alt", l.getAltitude());
            o.put("t", l.getTime());
            if (guiDong(o.toString())) soDiem++;
        } catch (Throwable e) {
            Log.w(TAG, "khong gui duoc diem: " + e);
        }
    }

    /**
     * Vòng chờ: nghe máy tính bảng nối vào, mỗi lúc một máy; máy đó đứt thì chờ máy sau.
     * Bluetooth tắt hoặc nghe hỏng thì ghi lý do vào loiPhat, chờ 5 giây rồi thử lại.
     */
    private void vongCho() {
        while (dangPhat) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                if (adapter == null) loiPhat = "máy không có Bluetooth";
                else if (!adapter.isEnabled()) loiPhat = "Bluetooth đang tắt";
                else {
                    cho = adapter.listenUsingInsecureRfcommWithServiceRecord("EldaZa GPS", UUID_GPS);
                    loiPhat = "";
                }
            } catch (Throwable e) {
                loiPhat = "không nghe được Bluetooth: " + e.getMessage();
            }
            if (!loiPhat.isEmpty()) {
                synchronized (khoaCho) { try { khoaCho.wait(5000); } catch (InterruptedException ignored) {} }
                continue;
            }
            try {
                // Chờ tới khi máy tính bảng nối vào; onDestroy đóng cho làm accept ném lỗi.
                may = cho.accept();
                cho.close();   // mỗi lúc chỉ một máy tính bảng
                ra = may.getOutputStream();
                coMayNoi = true;
                BufferedReader docDong = new BufferedReader(
                        new InputStreamReader(may.getInputStream(), "UTF-8"));
                String dong;
                while (dangPhat && (dong = docDong.readLine()) != null) {
                    BtGps b = BtGps.dangMo;
                    if (b != null) b.nhanDong(dong);
                }
            } catch (Throwable e) {
                Log.w(TAG, "may tinh bang dut: " + e);
            } finally {
                coMayNoi = false;
                ra = null;
                dong();
            }
        }
    }

    private void dong() {
        try { if (cho != null) cho.close(); } catch (Throwable ignored) {}
        try { if (may != null) may.close(); } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        dangPhat = false;
        coMayNoi = false;
        loiPhat = "";
        ra = null;
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(ngheViTri);
        } catch (Throwable ignored) {}
        dong();
        synchronized (khoaCho) { khoaCho.notifyAll(); }
        super.onDestroy();
    }
}
