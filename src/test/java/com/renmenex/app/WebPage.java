package com.renmenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page's part (the page is not in this repo), for the start and the tests: launches
 * MainActivity as the device does, posts calls into its bridge as Capacitor's JavaScript does,
 * and reads what the bridge sends back to the page.
 */
public class WebPage {

    /** Keeps every script the app runs in its WebView: that is how the bridge answers the page. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** What the bridge sent back to the page, in order. */
    final List<JSONObject> messages = new ArrayList<>();
    /** Activities that the app started, in order. */
    final List<Intent> started = new ArrayList<>();
    private int nextCallback;
    private int read;

    public WebPage() throws Exception {
        // The device's WebView, which Capacitor's bridge checks before it loads the page.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A new device: installing unknown apps not allowed, and no FileProvider roots kept from
        // an earlier app's data folder (FileProvider caches them in a static field).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Recorder.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts one message as the page does, fills in its callbackId, and returns that id. */
    public String post(JSONObject message) throws Exception {
        String callbackId = String.valueOf(++nextCallback);
        message.put("callbackId", callbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Calls a method of the AppUpdate plugin and waits for its answer (success or error). */
    public JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("pluginId", "AppUpdate")
                .put("methodName", method).put("options", options);
        return answer(post(message));
    }

    /** Listens for a plugin event; each event comes back under the returned callbackId. */
    public String listen(String eventName) throws Exception {
        return post(new JSONObject().put("pluginId", "AppUpdate").put("methodName", "addListener")
                .put("options", new JSONObject().put("eventName", eventName)));
    }

    /**
     * Waits (in real time: Robolectric's clock stands still) for the answer under callbackId. Where
     * the app waits for a screen to come back, the user comes back from it.
     */
    public JSONObject answer(String callbackId) throws Exception {
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started.add(intent);
            }
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            if (screen != null) {
                shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            }
            while (read < Recorder.scripts.size()) {
                String script = Recorder.scripts.get(read++);
                if (script.startsWith(FROM_NATIVE)) {
                    messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                }
            }
            for (JSONObject message : messages) {
                if (callbackId.equals(message.optString("callbackId")) && !message.optBoolean("save")) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for callback " + callbackId);
    }
}
