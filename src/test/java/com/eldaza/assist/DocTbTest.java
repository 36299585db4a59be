/*
 * Exercises the DocTb speech plugin through the bridge. Results are read from ShadowTextToSpeech
 * (last engine, spoken text, queue mode, language and params) and from ShadowAudioManager (the
 * last focus requested and the last abandoned). sanSang simulates the engine finishing init with
 * SUCCESS, and doc refuses to speak before that happens. The tests cover the status answer, how
 * the kind of sentence picks the stream, focus gain and usage, and when focus is handed back.
 */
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

    /**
     * Taken as the engine that DocTb created, since it is the last one made in the test.
     */
    private TextToSpeech tts() { return ShadowTextToSpeech.getLastTextToSpeechInstance(); }

    private ShadowAudioManager am() { return shadowOf(app.get().getSystemService(AudioManager.class)); }

    private AudioFocusRequest xin() { return am().getLastAudioFocusRequest().audioFocusRequest; }

    /**
     * The audio stream passed in the params of the last speak call.
     */
    private int luong() { return ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM); }

    private void sanSang() { shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS); }

    @Test
    public void trangThaiTheoBoDocVaGiongViet() {
        // san follows init, and coViet follows whether vi-VN is reported as available.
        assertEquals(j("{'san':false,'coViet':false}"), data("DocTb", "trangThai", "{}").toString());
        sanSang();
        assertEquals(j("{'san':true,'coViet':false}"), data("DocTb", "trangThai", "{}").toString());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi", "VN"));
        assertEquals(j("{'san':true,'coViet':true}"), data("DocTb", "trangThai", "{}").toString());
    }

    @Test
    public void docCauTrongHoacChuaSan() {
        assertFalse(ok("DocTb", "doc", "{'cau':'Xin chao'}"));
        sanSang();
        // A blank sentence succeeds but speaks nothing and asks for no focus.
        assertTrue(ok("DocTb", "doc", "{'cau':'  '}"));
        assertNull(shadowOf(tts()).getLastSpokenText());
        assertNull(am().getLastAudioFocusRequest());
    }

    @Test
    public void docKenhThongBaoVaKenhChiDuong() {
        sanSang();
        // For the notification kind with toNhuNhac false, the sentence is queued behind earlier
        // speech in vi-VN on the notification stream, with ducking transient focus; the answer
        // also carries the granted result and the media and notification volumes with their
        // maxima.
        JSONObject tb = data("DocTb", "doc", "{'cau':'Co tin moi','loai':'tb','toNhuNhac':false}");
        assertEquals("Co tin moi", shadowOf(tts()).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts()).getQueueMode());
        assertEquals(new Locale("vi", "VN"), shadowOf(tts()).getCurrentLanguage());
        assertEquals(AudioManager.STREAM_NOTIFICATION, luong());
        AudioFocusRequest xin = xin();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, xin.getFocusGain());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, xin.getAudioAttributes().getUsage());
        assertEquals("thongbao", tb.optString("luong"));
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, tb.optInt("uuTien"));
        for (String k : new String[]{"media", "mediaMax", "tb", "tbMax"}) assertTrue(k, tb.has(k));
        // The utterance ended (the main looper ran it), so focus is given back.
        assertSame(xin, am().getLastAbandonedAudioFocusRequest());

        // "tb" that plays like music, and any other kind, go to navigation.
        assertEquals("danduong", data("DocTb", "doc", "{'cau':'Re trai','loai':'tb','tieng':'vi'}").optString("luong"));
        // tieng vi gives a locale with only a language; with toNhuNhac left out, the tb kind uses
        // the music stream and navigation guidance focus.
        assertEquals(new Locale("vi"), shadowOf(tts()).getCurrentLanguage());
        assertEquals(AudioManager.STREAM_MUSIC, luong());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, xin().getFocusGain());
        assertEquals(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, xin().getAudioAttributes().getUsage());
        // The dan kind goes to navigation even with toNhuNhac false.
        assertEquals("danduong", data("DocTb", "doc", "{'cau':'Di thang','loai':'dan','toNhuNhac':false}").optString("luong"));
    }

    @Test
    public void nhaUuTienKhiLoiVaKhiDung() {
        sanSang();
        // The plugin's listener is kept so it can be called by hand once the engine's listener is
        // replaced.
        UtteranceProgressListener goc = shadowOf(tts()).getUtteranceProgressListener();
        List<String> ids = new ArrayList<>();
        tts().setOnUtteranceProgressListener(new UtteranceProgressListener() {   // holds the ends back
            public void onStart(String id) { ids.add(id); }
            public void onDone(String id) {}
            public void onError(String id) {}
        });
        gui("DocTb", "doc", "{'cau':'Mot'}");
        gui("DocTb", "doc", "{'cau':'Hai'}");
        assertEquals(2, ids.size());
        // Each doc gets its own utterance id, so each end can be matched to its utterance.
        assertNotEquals(ids.get(0), ids.get(1));
        assertNull(am().getLastAbandonedAudioFocusRequest());
        goc.onDone(ids.get(0));   // the second still waits in the queue
        assertNull(am().getLastAbandonedAudioFocusRequest());
        // An error counts as an end; once both utterances are over, focus is given back.
        goc.onError(ids.get(1));
        assertSame(xin(), am().getLastAbandonedAudioFocusRequest());

        gui("DocTb", "doc", "{'cau':'Ba'}");
        // dung stops the engine and releases focus while Ba is still unfinished.
        assertTrue(ok("DocTb", "dung", "{}"));
        assertTrue(shadowOf(tts()).isStopped());
        assertSame(xin(), am().getLastAbandonedAudioFocusRequest());
    }
}
