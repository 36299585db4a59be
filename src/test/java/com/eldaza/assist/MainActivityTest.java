package com.eldaza.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The start: MainActivity loads both plugins, a call to each comes back answered, closing ends them. */
public class MainActivityTest extends AppTest {

    @Test
    public void batDauNapHaiPlugin() {
        JSONObject doc = data("DocTb", "trangThai", "{}");
        assertEquals(j("{'san':false,'coViet':false}"), doc.toString());
        JSONObject bt = data("BtGps", "trangThai", "{}");
        assertEquals(false, bt.optBoolean("dangNhan", true));
        System.out.println("DocTb.trangThai -> " + doc);
        System.out.println("BtGps.trangThai -> " + bt);

        // Closing the activity runs the plugins' handleOnDestroy: DocTb shuts its engine down.
        app.pause().stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
