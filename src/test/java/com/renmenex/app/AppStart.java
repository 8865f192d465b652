package com.renmenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renmenex.stubs.UpdateServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric, the host here, and does the web page's part for the
 * calls in a file (one JSON message a line, as Capacitor's JavaScript posts them). It prints each
 * message the bridge sends back to the page, each toast and each activity the app starts.
 *
 * <pre>mvn -q test -Dtest=AppStart -Dcalls=FILE [-Dserve=FOLDER] [-Dport=8443] [-Dallowed=true]</pre>
 *
 * With -Dserve the stand-in update server (stubs/) serves FOLDER at https://localhost:PORT/.
 * -Dallowed is the device's setting for installing unknown apps (default: not allowed).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("serve");
        UpdateServer server = null;
        if (folder != null) {
            server = new UpdateServer(Paths.get(folder), Integer.getInteger("port", 8443));
            server.trust();
            System.out.println("serving " + folder + " at https://localhost:" + server.port() + "/");
        }
        WebPage page = new WebPage();
        shadowOf(page.activity.getPackageManager())
                .setCanRequestPackageInstalls(Boolean.getBoolean("allowed"));
        int printed = 0;
        int toasts = 0;
        int activities = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("page> " + line);
            JSONObject message = new JSONObject(line);
            String callbackId = page.post(message);
            if (!"addListener".equals(message.optString("methodName"))) {
                page.answer(callbackId);
            }
            for (; printed < page.messages.size(); printed++) {
                System.out.println("app>  " + page.messages.get(printed));
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (; activities < page.started.size(); activities++) {
                Intent intent = page.started.get(activities);
                System.out.println("activity: " + intent.getAction() + " data=" + intent.getData()
                        + " type=" + intent.getType() + " flags=0x" + Integer.toHexString(intent.getFlags()));
            }
        }
        if (server != null) server.close();
    }
}
