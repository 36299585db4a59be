package com.eldaza.assist;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and calls plugins the way the web side does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.GhiJs.class, AppTest.NguonGia.class})
public abstract class AppTest {

    /** Keeps every script the bridge evaluates (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class GhiJs extends ShadowWebView {
        static final List<String> js = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> cb) { js.add(script); }
    }

    /** The mock "gps" source, which ShadowLocationManager leaves out: open or not, last location set. */
    @Implements(LocationManager.class)
    public static class NguonGia extends ShadowLocationManager {
        static volatile boolean mo;
        static volatile Location cuoi;

        @Implementation
        protected void addTestProvider(String p, boolean a, boolean b, boolean c, boolean d, boolean e,
                                       boolean f, boolean g, int h, int i) { mo = true; }

        @Implementation
        protected void setTestProviderEnabled(String p, boolean bat) {}

        @Implementation
        protected void setTestProviderLocation(String p, Location l) { if (mo) cuoi = l; }

        @Implementation
        protected void removeTestProvider(String p) { mo = false; }
    }

    protected ActivityController<MainActivity> app;
    protected Bridge bridge;
    private MessageHandler cau;
    private int soGoi = 0;

    @Before
    public void moApp() {
        GhiJs.js.clear();
        NguonGia.mo = false;
        NguonGia.cuoi = null;
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.google.android.webview";
        pi.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(pi);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.get().getBridge();
        cau = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    @After
    public void dongApp() {
        if (!app.get().isDestroyed()) app.pause().stop().destroy();
    }

    /** JSON written with ' for ". */
    static String j(String s) { return s.replace('\'', '"'); }

    /** Posts one call as the web side does; returns its callbackId once the plugin thread and main looper are idle. */
    protected String gui(String plugin, String method, String options) {
        String id = "c" + (++soGoi);
        cau.postMessage(j("{'type':'message','callbackId':'" + id + "','pluginId':'" + plugin
                + "','methodName':'" + method + "','options':" + options + "}"));
        xong();
        return id;
    }

    /** The answer to a call. */
    protected JSONObject goi(String plugin, String method, String options) {
        List<JSONObject> t = tra(gui(plugin, method, options));
        if (t.isEmpty()) throw new AssertionError(plugin + "." + method + " gave no answer");
        return t.get(0);
    }

    protected boolean ok(String plugin, String method, String options) {
        return goi(plugin, method, options).optBoolean("success");
    }

    protected JSONObject data(String plugin, String method, String options) {
        return goi(plugin, method, options).optJSONObject("data");
    }

    /** Every answer the web side got for callbackId (events come again and again). */
    protected List<JSONObject> tra(String id) {
        List<JSONObject> ds = new ArrayList<>();
        for (String s : GhiJs.js) {
            if (!s.contains("\"callbackId\":\"" + id + "\"")) continue;
            try {
                ds.add(new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'))));
            } catch (Exception e) { throw new AssertionError(s, e); }
        }
        return ds;
    }

    /** Listens to an event of a plugin; its callbackId then collects each event. */
    protected String nghe(String plugin, String event) {
        return gui(plugin, "addListener", "{'eventName':'" + event + "'}");
    }

    /** Waits for the n-th event (from 0) of a listener and returns its data. */
    protected JSONObject suKien(String id, int n) {
        cho(() -> tra(id).size() > n);
        return tra(id).get(n).optJSONObject("data");
    }

    protected void xong() {
        CountDownLatch l = new CountDownLatch(1);
        bridge.execute(l::countDown);
        try { l.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s, running the main looper, for what other threads do. */
    protected void cho(BooleanSupplier dk) {
        for (int i = 0; i < 250 && !dk.getAsBoolean(); i++) {
            xong();
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
        if (!dk.getAsBoolean()) throw new AssertionError("timed out");
    }
}
