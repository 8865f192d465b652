/*
 * Checks that MainActivity starts a Capacitor bridge with AppUpdatePlugin registered under
 * AppUpdate, loads the bridge's app URL, and that the bridge's local server returns the start
 * page. It also checks that every id in R resolves to a resource of the matching type and name.
 */
package com.renmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchesTheBridgeWithAppUpdateAndLoadsTheStartPage() throws Exception {
        Bridge bridge = new WebPage().activity.getBridge();
        assertEquals(AppUpdatePlugin.class, bridge.getPlugin("AppUpdate").getInstance().getClass());

        // The WebView's last loaded URL must be the bridge's app URL.
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals(bridge.getAppUrl(), url);
        // Asks the bridge's local server directly with a hand-built GET for the root path, as the
        // WebView would, so the start page's HTML can be read without a real WebView.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<p>Health Log</p>"));
    }

    @Test
    public void resourcesHaveTheIdsThatRHolds() throws Exception {
        Resources resources = new WebPage().activity.getResources();
        // Walks each nested class of R, such as string or style, and every int field in it.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                // R field names use underscores where resource names have dots, so dots are
                // replaced before comparing.
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
