package com.eldaza.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** DocTb: trangThai, doc, dung through the bridge. */
public class DocTbTest extends AppTest {

    private TextToSpeech tts() { return ShadowTextToSpeech.getLastTextToSpeechInstance(); }

    private ShadowAudioManager am() { return shadowOf(app.get().getSystemService(AudioManager.class)); }

    private void sanSang() { shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS); }

    private JSONObject doc(String opts) throws Exception { return goi("DocTb", "doc", opts); }

    @Test
    public void trangThaiTheoBoDocVaGiongViet() throws Exception {
        JSONObject d = goi("DocTb", "trangThai", "{}").getJSONObject("data");
        assertFalse(d.getBoolean("san"));
        sanSang();
        d = goi("DocTb", "trangThai", "{}").getJSONObject("data");
        assertTrue(d.getBoolean("san"));
        assertFalse(d.getBoolean("coViet"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi", "VN"));
        assertTrue(goi("DocTb", "trangThai", "{}").getJSONObject("data").getBoolean("coViet"));
    }

    @Test
    public void docCauTrongHoacChuaSan() throws Exception {
        assertFalse(doc("{\"cau\":\"Xin chào\"}").getBoolean("success"));
        sanSang();
        assertTrue(doc("{\"cau\":\"   \"}").getBoolean("success"));
        assertNull(shadowOf(tts()).getLastSpokenText());
        assertNull(am().getLastAudioFocusRequest());
    }

    @Test
    public void docKenhThongBaoVaKenhChiDuong() throws Exception {
        sanSang();
        JSONObject tb = doc("{\"cau\":\"Có tin mới\",\"loai\":\"tb\",\"toNhuNhac\":false}").getJSONObject("data");
        assertEquals("Có tin mới", shadowOf(tts()).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts()).getQueueMode());
        assertEquals(new Locale("vi", "VN"), shadowOf(tts()).getCurrentLanguage());
        assertEquals(AudioManager.STREAM_NOTIFICATION,
                ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        AudioFocusRequest xin = am().getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, xin.getFocusGain());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, xin.getAudioAttributes().getUsage());
        assertEquals("thongbao", tb.getString("luong"));
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, tb.getInt("uuTien"));
        for (String k : new String[]{"media", "mediaMax", "tb", "tbMax"}) assertTrue(k, tb.has(k));
        // The utterance ended (the main looper ran it), so focus is given back.
        assertSame(xin, am().getLastAbandonedAudioFocusRequest());

        // "tb" that plays like music, and any other kind, go to navigation.
        JSONObject dan = doc("{\"cau\":\"Rẽ trái\",\"loai\":\"tb\",\"tieng\":\"vi\"}").getJSONObject("data");
        assertEquals("danduong", dan.getString("luong"));
        assertEquals(new Locale("vi"), shadowOf(tts()).getCurrentLanguage());
        assertEquals(AudioManager.STREAM_MUSIC,
                ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        xin = am().getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, xin.getFocusGain());
        assertEquals(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, xin.getAudioAttributes().getUsage());
        assertEquals("danduong", doc("{\"cau\":\"Đi thẳng\",\"loai\":\"dan\",\"toNhuNhac\":false}")
                .getJSONObject("data").getString("luong"));
    }

    @Test
    public void nhaUuTienKhiLoiVaKhiDung() throws Exception {
        sanSang();
        UtteranceProgressListener goc = shadowOf(tts()).getUtteranceProgressListener();
        List<String> ids = new ArrayList<>();
        tts().setOnUtteranceProgressListener(new UtteranceProgressListener() {   // holds the ends back
            public void onStart(String id) { ids.add(id); }
            public void onDone(String id) {}
            public void onError(String id) {}
        });
        doc("{\"cau\":\"Một\"}");
        doc("{\"cau\":\"Hai\"}");
        assertEquals(2, ids.size());
        assertNotEquals(ids.get(0), ids.get(1));
        assertNull(am().getLastAbandonedAudioFocusRequest());
        goc.onError(ids.get(1));
        assertSame(am().getLastAudioFocusRequest().audioFocusRequest, am().getLastAbandonedAudioFocusRequest());

        doc("{\"cau\":\"Ba\"}");
        assertTrue(goi("DocTb", "dung", "{}").getBoolean("success"));
        assertTrue(shadowOf(tts()).isStopped());
        assertSame(am().getLastAudioFocusRequest().audioFocusRequest, am().getLastAbandonedAudioFocusRequest());
    }
}
