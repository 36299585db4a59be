package com.eldaza.assist;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * DocTb — đọc thông báo bằng bộ tổng hợp tiếng (TTS) trên điện thoại.
 *
 * Xin ưu tiên âm thanh trước khi đọc và nhả lại khi đọc xong (hoặc lỗi).
 */
@CapacitorPlugin(name = "DocTb")
public class DocTb extends Plugin {

    private static final String TAG = "EldaZaDocTb";

    private TextToSpeech tts;
    private AudioManager am;
    /**
     * Each xinUuTien replaces this, so only the latest request is abandoned.
     */
    private AudioFocusRequest xinMoi;   // giữ lại để nhả ưu tiên âm thanh.
    private boolean sanSang = false;
    private volatile int soDangDoc = 0;
    private int capUuTien = -1;   // kết quả xin ưu tiên âm thanh gần nhất

    @Override
    public void load() {
        am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Initialisation finishes asynchronously. Until the callback sets sanSang, doc rejects.
        tts = new TextToSpeech(getContext(), status -> {
            sanSang = (status == TextToSpeech.SUCCESS);
            if (!sanSang) Log.w(TAG, "khong khoi dong duoc bo doc");
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) {}
            // Focus is released when the last queued utterance finishes or fails; one with more
            // queued behind it (QUEUE_ADD) keeps focus for them.
            public void onDone(String id) { if (("tb-" + soDangDoc).equals(id)) nhaUuTien(); }
            public void onError(String id) { if (("tb-" + soDangDoc).equals(id)) nhaUuTien(); }
        });
    }

    /** Báo điện thoại có đọc được giọng tiếng Việt không. */
    @PluginMethod
    public void trangThai(PluginCall call) {
        JSObject o = new JSObject();
        o.put("san", sanSang);
        boolean co = false;
        try {
            if (sanSang) co = tts.isLanguageAvailable(new Locale("vi", "VN")) >= TextToSpeech.LANG_AVAILABLE;
        } catch (Throwable ignored) {}
        o.put("coViet", co);
        call.resolve(o);
    }

    /**
     * Đọc một câu. opts:
     * - cau   : chữ cần đọc
     * - loai  : "tb" cùng toNhuNhac = false → kênh thông báo; còn lại → kênh chỉ đường.
     * - toNhuNhac: mặc định true
     * - tieng : mã ngôn ngữ, mặc định "vi-VN"
     */
    @PluginMethod
    public void doc(PluginCall call) {
        String cau = call.getString("cau", "");
        // A blank sentence resolves without speaking or taking focus.
        if (cau == null || cau.trim().isEmpty()) { call.resolve(); return; }
        if (!sanSang) { call.reject("bộ đọc chưa sẵn sàng"); return; }

        String tieng = call.getString("tieng", "vi-VN");
        // Both conditions are needed. The defaults "dan" and true give the navigation channel.
        boolean laTb = "tb".equals(call.getString("loai", "dan"))
                && !call.getBoolean("toNhuNhac", true);

        int usage = laTb ? AudioAttributes.USAGE_NOTIFICATION
                         : AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;

        try {
            // "vi-VN" gives Locale("vi", "VN"), and "vi" gives Locale("vi").
            String[] p = String.valueOf(tieng).split("-");
            tts.setLanguage(p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]));
        } catch (Throwable e) {
            Log.w(TAG, "khong dat duoc tieng " + tieng);
        }
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());

        // Xin ưu tiên âm thanh trước khi nói.
        xinUuTien(laTb);

        // The counter makes each utterance id unique, for example "tb-1", "tb-2".
        soDangDoc++;
        Bundle tham = new Bundle();
        tham.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                laTb ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC);
        tham.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        // QUEUE_ADD waits behind speech already playing instead of cutting it off.
        tts.speak(cau, TextToSpeech.QUEUE_ADD, tham, "tb-" + soDangDoc);

        JSObject o = new JSObject();
        try {
            o.put("luong", laTb ? "thongbao" : "danduong");
            // Stays -1 until a focus request has returned a result. A request that throws leaves
            // the previous value.
            o.put("uuTien", capUuTien);
            if (am != null) {
                o.put("media", am.getStreamVolume(AudioManager.STREAM_MUSIC));
                o.put("mediaMax", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                o.put("tb", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                o.put("tbMax", am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
            }
        } catch (Throwable ignored) {}
        call.resolve(o);
    }

    /** Dừng tiếng đang nói và nhả ưu tiên âm thanh. */
    @PluginMethod
    public void dung(PluginCall call) {
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) {}
        nhaUuTien();
        call.resolve();
    }

    /**
     * Xin ưu tiên âm thanh cho câu sắp đọc: thông báo xin tạm thời cho phép
     * hạ nhỏ âm khác, chỉ đường xin tạm thời.
     */
    private void xinUuTien(boolean laTb) {
        if (am == null) return;
        int usage = laTb ? AudioAttributes.USAGE_NOTIFICATION
                         : AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
        // Notifications let other audio duck, while navigation asks other audio to pause.
        int muc = laTb ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                       : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                xinMoi = new AudioFocusRequest.Builder(muc)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(usage)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .build();
                capUuTien = am.requestAudioFocus(xinMoi);
            } else {
                int luong = laTb ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC;
                // Pre-26 request with a null listener, matching abandonAudioFocus(null) in
                // nhaUuTien.
                capUuTien = am.requestAudioFocus(null, luong, muc);
            }
        } catch (Throwable e) {
            Log.w(TAG, "khong xin duoc uu tien am thanh: " + e);
        }
    }

    /** Nhả ưu tiên âm thanh sau khi nói xong — để nhạc / app khác quay lại bình thường. */
    private void nhaUuTien() {
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (xinMoi != null) am.abandonAudioFocusRequest(xinMoi);
            } else {
                am.abandonAudioFocus(null);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void handleOnDestroy() {
        // shutdown releases the engine, so tts cannot speak after this.
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Throwable ignored) {}
        nhaUuTien();
    }
}
