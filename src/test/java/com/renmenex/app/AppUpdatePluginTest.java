/*
 * Drives the AppUpdate plugin through the bridge as the page would, with WebPage posting calls and
 * collecting answers, against an UpdateServer that serves the rule's temporary folder over https.
 * Each test gets a new folder, server and activity from start, and stop closes the server
 * afterwards. The helpers turn an answer into its data on success or its error code on failure.
 * They also build real APKs with aapt and compute the SHA-256 hex that downloads and installs are
 * checked against.
 */
package com.renmenex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.renmenex.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The AppUpdate plugin through the bridge, as the web page calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {

    /**
     * 64 lowercase hex characters, the shape of a SHA-256 digest, matching no file here: it is
     * well formed but fails any hash comparison.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);

    /**
     * The temporary folder is the served root, so a file that served or apk writes under it is
     * reachable at base plus its relative path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UpdateServer server;
    private String base;
    private WebPage page;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, read back through port() to build base; trust()
        // runs before any call so the plugin's https requests accept the self-signed certificate.
        server = new UpdateServer(folder.getRoot().toPath(), 0);
        server.trust();
        base = "https://localhost:" + server.port() + "/";
        // A new WebPage launches the activity with installing unknown apps disallowed, which the
        // first canInstall assertion and the NEEDS_PERMISSION case rely on.
        page = new WebPage();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void getInstalledVersionGivesTheManifestVersion() throws Exception {
        // The NOT_NEWER case below relies on this same installed version 1.
        JSONObject data = data(call("getInstalledVersion"));
        assertEquals(1, data.getInt("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
    }

    @Test
    public void fetchVersionInfoParsesTheJson() throws Exception {
        // The info gives the digest in upper case and the APK as a relative path, so the
        // assertions expect the digest lowercased and files/a.apk resolved against the info's
        // address: base + app/version.json gives base + app/files/a.apk. The notes array is
        // expected joined with a newline.
        String url = served("app/version.json", "{\"versionCode\":2,\"versionName\":\"1.1\","
                + "\"apk\":\"files/a.apk\",\"sha256\":\"" + HASH.toUpperCase() + "\",\"size\":491,"
                + "\"notes\":[\"첫 줄\",\"둘째 줄\"]}");
        JSONObject info = data(call("fetchVersionInfo", "url", url));
        assertEquals(2, info.getInt("versionCode"));
        assertEquals("1.1", info.getString("versionName"));
        assertEquals(base + "app/files/a.apk", info.getString("apkUrl"));
        assertEquals(HASH, info.getString("sha256"));
        assertEquals(491, info.getLong("size"));
        assertEquals("첫 줄\n둘째 줄", info.getString("notes"));
    }

    @Test
    public void fetchVersionInfoErrors() throws Exception {
        // Each code comes from a different failure: no url option, an http info address, an https
        // info whose apk is http, a 404 from the server, a body that is not JSON, and JSON without
        // sha256.
        assertEquals("NO_URL", code(call("fetchVersionInfo")));
        assertEquals("NOT_HTTPS", code(call("fetchVersionInfo", "url", "http://localhost/version.json")));
        String httpApk = served("http.json",
                "{\"versionCode\":2,\"apk\":\"http://localhost/a.apk\",\"sha256\":\"" + HASH + "\"}");
        assertEquals("NOT_HTTPS", code(call("fetchVersionInfo", "url", httpApk)));
        assertEquals("HTTP_404", code(call("fetchVersionInfo", "url", base + "missing.json")));
        assertEquals("BAD_INFO", code(call("fetchVersionInfo", "url", served("text.json", "not json"))));
        String noHash = served("nohash.json", "{\"versionCode\":2,\"apk\":\"a.apk\"}");
        assertEquals("BAD_INFO", code(call("fetchVersionInfo", "url", noHash)));
    }

    @Test
    public void downloadSavesTheVerifiedApkAndReportsProgress() throws Exception {
        Path apk = apk("com.renmenex.app", 2);
        // The listener is registered before the download so its progress events arrive under this
        // callbackId in page.messages.
        String progress = page.listen("downloadProgress");
        JSONObject data = data(download(apk, 2, sha256(apk)));
        assertEquals(Files.size(apk), data.getLong("bytes"));
        assertArrayEquals(Files.readAllBytes(apk), Files.readAllBytes(saved(2).toPath()));
        // Only the last progress event is kept; it must report every byte received and a fraction
        // of exactly 1.0.
        JSONObject last = null;
        for (JSONObject message : page.messages) {
            if (progress.equals(message.getString("callbackId"))) last = message.getJSONObject("data");
        }
        assertEquals(Files.size(apk), last.getLong("received"));
        assertEquals(1.0, last.getDouble("fraction"), 0);
    }

    @Test
    public void downloadRejectsBadInfoAndWrongHashAndReusesAVerifiedFile() throws Exception {
        Path apk = apk("com.renmenex.app", 2);
        // JSONObject.put with a null value removes the key, so this download reaches the plugin
        // with no sha256 at all.
        assertEquals("BAD_INFO", code(download(apk, 2, null)));
        // HASH does not match the served APK, and the next assertion expects the rejected file not
        // to stay in the update folder.
        assertEquals("HASH_MISMATCH", code(download(apk, 2, HASH)));
        assertEquals(0, saved(2).getParentFile().list().length);

        data(download(apk, 2, sha256(apk)));
        // After one verified download, a second with the same hash must not reach the server: an
        // unchanged request count shows the saved file was reused.
        int requests = server.requests.get();
        data(download(apk, 2, sha256(apk)));
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void canInstallFollowsTheDeviceSetting() throws Exception {
        assertFalse(data(call("canInstall")).getBoolean("allowed"));
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(data(call("canInstall")).getBoolean("allowed"));
    }

    @Test
    public void openInstallSettingsShowsTheScreenAndAnswersWhenTheUserComesBack() throws Exception {
        // The user allows installing unknown apps on the settings screen.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // WebPage.answer comes back from the settings screen with RESULT_CANCELED, so allowed
        // reflects the device setting set just above, not the result code.
        assertTrue(data(call("openInstallSettings")).getBoolean("allowed"));
        assertEquals("'이 출처 허용'을 켠 뒤 뒤로 돌아오면 업데이트가 이어집니다.", ShadowToast.getTextOfLatestToast());
        // The settings screen is the first intent recorded in started, and it names this app's own
        // package.
        Intent screen = page.started.get(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.getAction());
        assertEquals("package:com.renmenex.app", screen.getDataString());
    }

    @Test
    public void installStartsTheInstallerWithAContentUri() throws Exception {
        Path apk = apk("com.renmenex.app", 2);
        // Install needs a verified download in the cache and the install setting allowed before it
        // starts anything.
        data(download(apk, 2, sha256(apk)));
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(data(call("install", "sha256", sha256(apk), "versionCode", 2)).getBoolean("started"));
        Intent installer = page.started.get(0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The APK is handed over as a content URI from the FileProvider authority under the update
        // path, and the read-grant flag lets the installer open it.
        assertEquals("content://com.renmenex.app.fileprovider/update/health-log-2.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
    }

    @Test
    public void installRefusesWhatItMustNotInstall() throws Exception {
        // Nothing has been downloaded yet, so NO_FILE is the answer.
        assertEquals("NO_FILE", code(call("install", "sha256", HASH, "versionCode", 2)));

        Path apk = apk("com.renmenex.app", 2);
        data(download(apk, 2, sha256(apk)));
        // The setting is still disallowed from WebPage's constructor.
        assertEquals("NEEDS_PERMISSION", code(call("install", "sha256", sha256(apk), "versionCode", 2)));
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the setting now allowed, overwriting the saved file with one byte makes install
        // hash it again and refuse it.
        Files.write(saved(2).toPath(), new byte[] {1});
        assertEquals("HASH_MISMATCH", code(call("install", "sha256", sha256(apk), "versionCode", 2)));

        Path same = apk("com.renmenex.app", 1);
        data(download(same, 1, sha256(same)));
        // Version 1 equals the installed version, so it is refused as not newer.
        assertEquals("NOT_NEWER", code(call("install", "sha256", sha256(same), "versionCode", 1)));

        Path other = apk("com.example.other", 3);
        data(download(other, 3, sha256(other)));
        // A well-formed APK for another package is refused as BAD_APK even though its hash and
        // version code pass.
        assertEquals("BAD_APK", code(call("install", "sha256", sha256(other), "versionCode", 3)));
    }

    /**
     * Takes alternating key and value arguments, so the count must be even and every key a String.
     */
    private JSONObject call(String method, Object... keysAndValues) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return page.call(method, options);
    }

    private JSONObject download(Path apk, int versionCode, String sha256) throws Exception {
        // The APK already sits in the served root, so its file name alone completes the URL; size
        // is the file's real length.
        return call("download", "url", base + apk.getFileName(), "sha256", sha256,
                "versionCode", versionCode, "size", Files.size(apk));
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        // The whole answer is the assertion message, so a failure shows what the plugin sent.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private static String code(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    /** Puts a file on the server and returns its address. */
    private String served(String name, String content) throws Exception {
        Path file = folder.getRoot().toPath().resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return base + name;
    }

    /** An APK that Debian's aapt makes from a manifest, served as health-log-VERSIONCODE.apk. */
    private Path apk(String packageName, int versionCode) throws Exception {
        // Each manifest gets its own new folder so repeated calls never overwrite one another;
        // only the APK goes into the served root, named by version code.
        Path manifest = folder.newFolder().toPath().resolve("AndroidManifest.xml");
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" />");
        Path apk = folder.getRoot().toPath().resolve("health-log-" + versionCode + ".apk");
        // Needs aapt on the PATH and the framework resources at that Debian path; a nonzero exit
        // fails the test.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString())
                .inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private File saved(int versionCode) {
        // Where the tests expect the plugin to keep a download: the cache folder's update
        // subfolder, under the served file name.
        return new File(page.activity.getCacheDir(), "update/health-log-" + versionCode + ".apk");
    }

    private static String sha256(Path file) throws Exception {
        // HexFormat.of() gives lowercase hex, the case HASH and the plugin's answers use.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
