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
    public void batDauNapHaiPlugin() throws Exception {
        JSONObject doc = goi("DocTb", "trangThai", "{}");
        assertTrue(doc.getBoolean("success"));
        assertEquals(false, doc.getJSONObject("data").getBoolean("san"));
        JSONObject bt = goi("BtGps", "trangThai", "{}");
        assertTrue(bt.getBoolean("success"));
        assertEquals(false, bt.getJSONObject("data").getBoolean("dangNhan"));
        System.out.println("DocTb.trangThai -> " + doc.get("data"));
        System.out.println("BtGps.trangThai -> " + bt.get("data"));

        // Closing the activity runs the plugins' handleOnDestroy: DocTb shuts its engine down.
        app.pause().stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
