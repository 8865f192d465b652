/*
 * Runs a self-update flow for the app from the web layer: fetchVersionInfo reads a small JSON over
 * HTTPS and returns a checked hash and an APK URL resolved against it. download streams that APK
 * into the cache "update" folder, hashing it as it writes and emitting "downloadProgress" events.
 * install rehashes the stored file, checks install permission and the archive's package, version
 * and signers, then opens the system installer through a FileProvider content URI. Network and
 * file work runs on the worker pool, and the downloading flag allows only one download at a time.
 * install must get the same sha256 and versionCode that download used, because apkFile derives the
 * file path from versionCode.
 */
package com.renmenex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 앱의 자체 업데이트 경로를 맡는 플러그인.
 *
 * <p>버전 정보 json을 받아 오고, APK를 내려받아 해시로 검증한 뒤
 * FileProvider를 통한 content:// 주소로 설치 화면을 띄운다.
 * 신뢰할 수 있는 해시로 검증한 파일만 설치하도록 이 레이어에서 한 번 더 막는다.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * Set on the installer intent together with the content URI, so the system routes it to the
     * package installer.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /** 버전 정보 json 하나의 읽을 수 있는 최대 크기. 이보다 크면 비정상 */
    private static final int MAX_INFO_BYTES = 64 * 1024;

    /**
     * APK 하나의 최대 크기. 응답 헤더가 거짓일 수 있으므로
     * 읽는 양으로 한 번 더 막는다.
     */
    private static final long MAX_APK_BYTES = 200L * 1024 * 1024;

    /**
     * 내려받을 크기 외에 남겨 둘 여유 공간 (1MB).
     *
     * <p>크기를 알 때는 시작 전에 남은 공간을 확인하고, 도중의 쓰기 실패는
     * copy()에서 NO_SPACE로 돌려준다.
     */
    static final long SPACE_MARGIN_BYTES = 1024 * 1024;

    /**
     * Used when checkSpace sees too little room before any byte is written. SAVE_FAILED_MESSAGE
     * below covers writes that fail part-way, where lack of space is only the likely cause.
     */
    static final String NO_SPACE_MESSAGE = "저장 공간이 모자랍니다. 공간을 비운 뒤 다시 시도해 주세요.";

    static final String SAVE_FAILED_MESSAGE =
            "내려받은 파일을 저장하지 못했습니다. 저장 공간이 모자라지 않은지 확인하고 다시 시도해 주세요.";

    /**
     * A cached pool, so fetch, download and install each run on their own pooled thread off the
     * plugin's calling thread. It is shut down in handleOnDestroy.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Set by compareAndSet in download and cleared only in that task's finally, so a second
     * download call while one runs gets BUSY instead of sharing the same .part file.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    /**
     * Returns the installed versionCode as a long through PackageInfoCompat, and maps a null
     * versionName to an empty string.
     */
    @PluginMethod
    public void getInstalledVersion(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject ret = new JSObject();
            ret.put("versionCode", PackageInfoCompat.getLongVersionCode(info));
            ret.put("versionName", info.versionName == null ? "" : info.versionName);
            call.resolve(ret);
        } catch (PackageManager.NameNotFoundException ex) {
            call.reject("지금 깔린 버전을 알 수 없습니다.", "NO_VERSION");
        }
    }

    /** 주어진 주소에서 최신 버전 정보 json을 내려받아 돌려준다 */
    @PluginMethod
    public void fetchVersionInfo(PluginCall call) {
        // A null or blank url is not rejected here; readVersionInfo throws NO_URL for it on the
        // worker thread.
        String url = call.getString("url");
        worker.execute(() -> {
            try {
                call.resolve(readVersionInfo(url));
            } catch (UpdateException e) {
                // UpdateException carries its own code, such as HTTP_404 or BAD_INFO. Any other
                // exception, such as an IO error or a timeout, is reported as NETWORK.
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                call.reject("버전 정보를 받지 못했습니다. 인터넷 연결을 확인해 주세요.", "NETWORK", e);
            }
        });
    }

    /**
     * 정해둔 해시로 검증할 APK를 내려받는다.
     * 해시가 맞지 않으면 파일을 지우고 실패한다.
     */
    @PluginMethod
    public void download(PluginCall call) {
        String apkUrl = call.getString("url");
        // normalizeHash yields null unless the value is exactly 64 hex characters, so a malformed
        // hash fails here with BAD_INFO before any network use.
        String sha256 = normalizeHash(call.getString("sha256"));
        int versionCode = call.getData().optInt("versionCode", 0);
        // Optional. It is -1 when absent and is used only when the response has no Content-Length.
        long size = call.getData().optLong("size", -1);
        if (apkUrl == null || sha256 == null || versionCode <= 0) {
            call.reject("업데이트 정보가 올바르지 않습니다.", "BAD_INFO");
            return;
        }
        // From here the flag stays true until the worker's finally resets it, so every path after
        // this point must go through the scheduled task.
        if (!downloading.compareAndSet(false, true)) {
            call.reject("이미 내려받는 중입니다.", "BUSY");
            return;
        }
        worker.execute(() -> {
            try {
                File apk = downloadAndVerify(apkUrl, sha256, versionCode, size);
                JSObject ret = new JSObject();
                ret.put("versionCode", versionCode);
                // Reports the stored file's length, which also covers the case where a matching
                // cached file was returned without downloading.
                ret.put("bytes", apk.length());
                call.resolve(ret);
            } catch (UpdateException e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                call.reject("내려받지 못했습니다. 인터넷 연결을 확인하고 다시 시도해 주세요.", "NETWORK", e);
            } finally {
                downloading.set(false);
            }
        });
    }

    /**
     * APK를 설치할 수 있는 상태인지(출처를 알 수 없는 앱 설치 허용 여부)
     * 돌려준다.
     */
    @PluginMethod
    public void canInstall(PluginCall call) {
        PackageManager pm = getContext().getPackageManager();
        JSObject ret = new JSObject();
        // Reports whether the user has allowed this app to request package installs, the same
        // check install makes before opening the installer.
        ret.put("allowed", pm.canRequestPackageInstalls());
        call.resolve(ret);
    }

    /**
     * 출처를 알 수 없는 앱 설치 허용 설정 화면을 연다.
     */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        // The package: URI opens the per-app "install unknown apps" toggle rather than a general
        // list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
        // 허용을 켜고 돌아오면 업데이트가 이어진다는 짧은 안내를 띄운다.
        getActivity().runOnUiThread(() ->
            Toast.makeText(getContext(),
                "'이 출처 허용'을 켠 뒤 뒤로 돌아오면 업데이트가 이어집니다.",
                Toast.LENGTH_LONG).show());
        try {
            // The call is kept open and resolved by installSettingsResult, which is found by this
            // method name when the settings screen returns.
            startActivityForResult(call, intent, "installSettingsResult");
        } catch (ActivityNotFoundException e) {
            call.reject("설정 화면을 열 수 없습니다. 휴대폰 설정에서 이 앱의 '출처를 알 수 없는 앱 설치'를 허용해 주세요.", "NO_SETTINGS");
        }
    }

    @ActivityCallback
    private void installSettingsResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject ret = new JSObject();
        // The activity result itself is ignored. The permission is queried again because the
        // settings screen reports its state only through the system setting.
        ret.put("allowed", getContext().getPackageManager().canRequestPackageInstalls());
        call.resolve(ret);
    }

    /**
     * 내려받아 검증해 둔 APK의 설치 화면을 띄운다.
     */
    @PluginMethod
    public void install(PluginCall call) {
        // Same validation as download. versionCode selects the file through apkFile, so it must
        // match the value used when downloading.
        String sha256 = normalizeHash(call.getString("sha256"));
        int versionCode = call.getData().optInt("versionCode", 0);
        if (sha256 == null || versionCode <= 0) {
            call.reject("업데이트 정보가 올바르지 않습니다.", "BAD_INFO");
            return;
        }
        worker.execute(() -> {
            try {
                File apk = apkFile(versionCode);
                if (!apk.isFile()) {
                    throw new UpdateException("NO_FILE", "내려받은 파일이 없습니다. 다시 시도해 주세요.");
                }
                // 설치 직전에도 해시를 다시 확인한다. 내려받은 뒤부터
                // 설치하기까지 파일이 바뀌었을 가능성을 막는다.
                if (!sha256.equals(sha256Of(apk))) {
                    // A file that no longer matches is removed, so the next download fetches a
                    // fresh copy instead of hitting the cache path.
                    apk.delete();
                    throw new UpdateException("HASH_MISMATCH",
                        "내려받은 파일이 올바르지 않아 설치하지 않았습니다. 다시 시도해 주세요.");
                }
                // Checked after the hash, so a corrupt file is discarded even when permission is
                // still missing.
                if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                    throw new UpdateException("NEEDS_PERMISSION",
                        "'출처를 알 수 없는 앱 설치'를 허용해야 업데이트할 수 있습니다.");
                }
                // Can throw BAD_APK, NOT_NEWER or SIGNATURE, and each code reaches the web layer
                // through the catch below.
                checkArchive(apk);
                // The authority is the package name plus ".fileprovider". If no provider with that
                // authority covers the cache path, getUriForFile throws IllegalArgumentException,
                // which ends up as INSTALL_FAILED.
                Uri contentUri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", apk);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, APK_MIME);
                // NEW_TASK lets the installer start as its own task. The read grant lets it open
                // the content URI, which it could not read otherwise.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                              | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // started=true means only that the installer screen opened, not that the install
                // finished.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(intent);
                        JSObject ret = new JSObject();
                        ret.put("started", true);
                        call.resolve(ret);
                    } catch (Exception e) {
                        call.reject("설치 창을 열 수 없습니다.", "NO_INSTALLER", e);
                    }
                });
            } catch (UpdateException e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                call.reject("설치를 시작하지 못했습니다.", "INSTALL_FAILED", e);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts any running worker tasks and stops the pool when the plugin is destroyed.
        worker.shutdownNow();
    }

    // ───────── 내부 구현 ─────────

    private JSObject readVersionInfo(String url) throws Exception {
        if (url == null || url.trim().isEmpty()) {
            throw new UpdateException("NO_URL", "업데이트 주소가 아직 없습니다.");
        }
        // Adds a timestamp parameter to bypass caches. It is joined with "&" when the URL already
        // has a query and with "?" otherwise.
        HttpsURLConnection conn = open(url + (url.contains("?") ? "&" : "?")
                                      + "t=" + System.currentTimeMillis());
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UpdateException("HTTP_" + code,
                    "버전 정보를 받지 못했습니다. (응답 " + code + ")");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try (InputStream in = conn.getInputStream()) {
                int n;
                // The size is checked after each chunk, so reading stops as soon as the body
                // passes 64 KiB, buffering at most one extra 8 KiB chunk.
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    if (out.size() > MAX_INFO_BYTES) {
                        throw new UpdateException("BAD_INFO", "버전 정보 파일이 올바르지 않습니다.");
                    }
                }
            }
            JSONObject info;
            try {
                info = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new UpdateException("BAD_INFO", "버전 정보 파일이 올바르지 않습니다.");
            }
            // versionCode, apk and a valid 64-hex sha256 are required. A missing or zero value for
            // any of them gives BAD_INFO.
            int versionCode = info.optInt("versionCode", 0);
            String apk = info.optString("apk", "");
            String sha256 = normalizeHash(info.optString("sha256", ""));
            if (versionCode <= 0 || apk.isEmpty() || sha256 == null) {
                throw new UpdateException("BAD_INFO", "버전 정보 파일이 올바르지 않습니다.");
            }
            // APK 주소는 버전 정보 주소를 기준으로 풀고, https가 아니면 받지 않는다.
            URL apkUrl = new URL(new URL(url), apk);
            if (!"https".equalsIgnoreCase(apkUrl.getProtocol())) {
                throw new UpdateException("NOT_HTTPS", "안전하지 않은 주소라서 내려받지 않습니다.");
            }
            // notes may be an array of lines, which are joined with newlines, or a single string.
            // Any other type becomes an empty string.
            Object notesRaw = info.opt("notes");
            String notes;
            if (notesRaw instanceof JSONArray) {
                JSONArray array = (JSONArray) notesRaw;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(array.optString(i, ""));
                }
                notes = sb.toString();
            } else {
                notes = notesRaw instanceof String ? (String) notesRaw : "";
            }
            JSObject ret = new JSObject();
            ret.put("versionCode", versionCode);
            // Falls back to the code as text, so versionCode 12 without a versionName gives "12".
            ret.put("versionName", info.optString("versionName", String.valueOf(versionCode)));
            ret.put("apkUrl", apkUrl.toString());
            ret.put("sha256", sha256);
            // -1 when absent. It is returned so the web layer can pass it back as download's size.
            ret.put("size", info.optLong("size", -1));
            ret.put("notes", notes);
            return ret;
        } finally {
            conn.disconnect();
        }
    }

    private File downloadAndVerify(String apkUrl, String sha256, int versionCode, long expectedSize)
            throws Exception {
        File dir = updateDir();
        File apk = apkFile(versionCode);
        // If a file for this versionCode already hashes to the expected value, it is returned with
        // no network use, and progress is reported as complete.
        if (apk.isFile() && sha256.equals(sha256Of(apk))) {
            // 이미 받아 두고 해시까지 맞으면 다시 받지 않는다.
            notifyProgress(apk.length(), apk.length());
            return apk;
        }
        // Deletes everything in the update folder, including older versions, stale .part files and
        // a same-version file whose hash did not match, before starting a new download.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) f.delete();
        }
        // Bytes go to a .part file that is renamed to the final name only after the hash matches,
        // so install never finds a partly written file under the final name.
        File tmp = new File(dir, apk.getName() + ".part");
        HttpsURLConnection conn = open(apkUrl);
        MessageDigest digest = newDigest();
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UpdateException("HTTP_" + code,
                    "업데이트 파일을 받지 못했습니다. (응답 " + code + ")");
            }
            long contentLength = conn.getContentLengthLong();
            // The response header takes priority over the caller's size. If both are unknown,
            // total is -1 and the size and space checks below do nothing.
            long total = contentLength > 0 ? contentLength : expectedSize;
            // This rejects early based on the declared size. copy enforces the same limit on the
            // bytes actually read.
            if (total > MAX_APK_BYTES) {
                throw new UpdateException("TOO_BIG", "업데이트 파일이 너무 큽니다.");
            }
            // 크기를 알 때만 시작 전에 확인한다.
            // 모르면 도중의 쓰기 실패를 NO_SPACE로 돌려준다.
            checkSpace(dir.getUsableSpace(), total);
            // A one-element array, because the lambda can only capture effectively final locals
            // but needs to update the last report time.
            final long[] lastReport = {0};
            notifyProgress(0, total);
            OutputStream out;
            try {
                out = new FileOutputStream(tmp);
            } catch (IOException e) {
                throw new UpdateException("NO_SPACE", SAVE_FAILED_MESSAGE);
            }
            long copied;
            // Declaring out as a resource closes it before the hash check and rename, so all
            // buffered bytes are written to the file first.
            try (OutputStream closeMe = out;
                 InputStream in = conn.getInputStream()) {
                // The limit passed is MAX_APK_BYTES, not total, so a body longer than its header
                // is still accepted up to 200 MiB.
                copied = copy(in, out, digest, MAX_APK_BYTES, received -> {
                    long now = System.currentTimeMillis();
                    // 진행률은 과하지 않게 줄여서 알린다
                    if (now - lastReport[0] >= 100) {
                        notifyProgress(received, total);
                        lastReport[0] = now;
                    }
                });
            }
            String actual = toHex(digest.digest());
            if (!sha256.equals(actual)) {
                throw new UpdateException("HASH_MISMATCH",
                    "내려받은 파일이 올바르지 않아 설치하지 않았습니다. 다시 시도해 주세요.");
            }
            // Deletes any existing target before renameTo, because a rename onto an existing file
            // can fail.
            if (apk.exists()) {
                apk.delete();
            }
            if (!tmp.renameTo(apk)) {
                throw new UpdateException("NO_SPACE", "내려받은 파일을 저장하지 못했습니다. 저장 공간을 확인해 주세요.");
            }
            notifyProgress(copied, copied);
            return apk;
        } finally {
            conn.disconnect();
            // Any failure removes the partial file. After a successful rename tmp no longer
            // exists, so nothing is removed.
            if (tmp.exists()) tmp.delete();
        }
    }

    /** 저장 시작 전에 남은 공간을 확인한다. 필요한 크기에 여유분을 더해 모자라면 NO_SPACE로 실패한다. */
    static void checkSpace(long usableBytes, long requiredBytes) throws UpdateException {
        // An unknown size (-1 or 0) or an unknown free space (0) skips the check. A failed write
        // is then reported later by copy as NO_SPACE.
        if (requiredBytes <= 0 || usableBytes <= 0) {
            // 크기를 알 수 없거나 공간 정보를 얻을 수 없다. 못 막는 대신
            // 도중의 쓰기 실패를 NO_SPACE로 돌려주는 것으로 대응한다.
            return;
        }
        // For example, a 50 MiB file needs at least 51 MiB usable, or NO_SPACE is thrown.
        if (usableBytes < requiredBytes + SPACE_MARGIN_BYTES) {
            throw new UpdateException("NO_SPACE", NO_SPACE_MESSAGE);
        }
    }

    /**
     * 파일 저장의 핵심 루프. Content-Length가 있어도 실제로 읽는 양만큼
     * 다시 세서 maxBytes를 넘으면 멈춘다(응답 헤더가 거짓일 수 있다).
     *
     * 쓰기에서 IOException이 나면 {@link #SAVE_FAILED_MESSAGE}를
     * 가진 UpdateException(NO_SPACE)으로 바꿔 던진다.
     *
     * sink가 있으면 지금까지 받은 바이트 수를 알린다.
     */
    static long copy(InputStream in, OutputStream out, MessageDigest digest,
                            long maxBytes, ProgressSink sink)
            throws IOException, UpdateException {
        byte[] buf = new byte[64 * 1024];
        long received = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            // The count is checked before writing, so the chunk that would take the total past
            // maxBytes is never written to the file.
            received += n;
            if (received > maxBytes) {
                throw new UpdateException("TOO_BIG", "업데이트 파일이 너무 큽니다.");
            }
            try {
                out.write(buf, 0, n);
            } catch (IOException e) {
                // 디스크가 가득 찬 경우 등 저장 실패를 구분해서 알린다.
                throw new UpdateException("NO_SPACE", SAVE_FAILED_MESSAGE);
            }
            // The digest is updated only after a successful write, so the hash covers exactly the
            // bytes in the file.
            digest.update(buf, 0, n);
            if (sink != null) sink.report(received);
        }
        return received;
    }

    /** copy() 도중의 진행률을 전달하는 콜백 */
    interface ProgressSink {
        /**
         * Called after every chunk with the running byte total, not the size of that chunk.
         */
        void report(long received);
    }

    /**
     * 받은 파일이 실제로 "이 앱의 더 새로운 버전"인지 시스템에 묻는다.
     */
    private void checkArchive(File apk) throws UpdateException {
        PackageManager pm = getContext().getPackageManager();
        String ourPackage = getContext().getPackageName();
        // Parses the APK with the package manager. It returns null when the file cannot be read as
        // a package.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (archive == null) {
            throw new UpdateException("BAD_APK", "내려받은 파일을 읽을 수 없습니다. 다시 시도해 주세요.");
        }
        if (!ourPackage.equals(archive.packageName)) {
            throw new UpdateException("BAD_APK", "이 앱의 업데이트 파일이 아닙니다.");
        }
        try {
            PackageInfo installed = pm.getPackageInfo(ourPackage, 0);
            long archiveCode = PackageInfoCompat.getLongVersionCode(archive);
            long installedCode = PackageInfoCompat.getLongVersionCode(installed);
            // An equal code is also rejected. For example, installed 7 and archive 7 gives
            // NOT_NEWER.
            if (archiveCode <= installedCode) {
                throw new UpdateException("NOT_NEWER", "이미 최신 버전입니다.");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // 설치된 버전을 못 읽으면 비교하지 않고 설치 시스템에 맡긴다
        }
        // 서명을 양쪽 모두 읽을 수 있고 설치된 버전과 명백히 다를 때만 막는다.
        // 서명을 못 읽거나(API 28 미만/실패) 같은 집합이면 설치 시스템에 맡긴다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The archive is parsed a second time, this time with signing certificates,
                // because the first parse used flags 0.
                Set<String> archiveSigners = signers(pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNING_CERTIFICATES));
                Set<String> installedSigners = signers(pm.getPackageInfo(ourPackage,
                    PackageManager.GET_SIGNING_CERTIFICATES));
                // Blocks only when both sets are non-empty and differ. An empty set on either side
                // means the two cannot be compared.
                if (!archiveSigners.isEmpty() && !installedSigners.isEmpty()
                    && !archiveSigners.equals(installedSigners)) {
                    throw new UpdateException("SIGNATURE",
                        "지금 깔린 앱과 서명이 달라 업데이트할 수 없습니다. 내보내기로"
                        + " 기록을 저장한 뒤 앱을 지우고 새로 설치해야 합니다.");
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // 비교할 수 없으면 막지 않는다.
            }
        }
    }

    /**
     * 앱의 서명 인증서 지문(sha256) 집합. signingInfo는 API 28부터다.
     * 미만이거나 조회에 실패하면 빈 집합을 돌려주고 호출 쪽이 "비교 불가"로
     * 처리한다(checkArchive 참조).
     */
    private Set<String> signers(PackageInfo info) {
        Set<String> out = new HashSet<>();
        // Returns an empty set when info is null or the API is below 28, where signingInfo does
        // not exist.
        if (info == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return out;
        SigningInfo si = info.signingInfo;
        if (si == null) return out;
        Signature[] sigs = si.getApkContentsSigners();
        if (sigs == null) return out;
        for (Signature s : sigs) {
            try {
                // Each certificate is hashed with a fresh SHA-256 digest and hex-encoded, so the
                // sets compare fingerprints rather than raw certificates.
                out.add(toHex(newDigest().digest(s.toByteArray())));
            } catch (UpdateException ignored) {
                // SHA-256을 쓸 수 없으면 이 서명은 건너뛴다
            }
        }
        return out;
    }

    /** https 주소만 허용하고 캐시를 쓰지 않는 연결을 연다 */
    private HttpsURLConnection open(String url) throws Exception {
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (Exception e) {
            // Any parse failure of the URL becomes BAD_URL.
            throw new UpdateException("BAD_URL", "업데이트 주소가 올바르지 않습니다.");
        }
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
            throw new UpdateException("NOT_HTTPS", "안전하지 않은 주소라서 내려받지 않습니다.");
        }
        // The cast holds because the protocol was checked as https just above.
        HttpsURLConnection conn = (HttpsURLConnection) parsed.openConnection();
        // 15 s to connect and 30 s for each read, not for the whole transfer.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);
        // 캐시된 이전 파일을 받지 않도록 하고, 압축 없이 원래 바이트를 받는다.
        conn.setRequestProperty("Cache-Control", "no-cache");
        // The identity encoding keeps Content-Length and the hashed bytes equal to the stored
        // file.
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    private void notifyProgress(long received, long total) {
        JSObject data = new JSObject();
        data.put("received", received);
        data.put("total", total);
        // The fraction is clamped to 1 when more arrives than declared, and is -1 when total is
        // unknown. For example, 30 of 60 MiB gives 0.5.
        data.put("fraction", total > 0 ? Math.min(1.0, (double) received / total) : -1.0);
        notifyListeners("downloadProgress", data);
    }

    private File updateDir() throws UpdateException {
        // Kept under the app cache directory, which is the path install hands to FileProvider.
        File dir = new File(getContext().getCacheDir(), "update");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UpdateException("NO_SPACE", "내려받을 자리를 만들지 못했습니다. 저장 공간을 확인해 주세요.");
        }
        return dir;
    }

    private File apkFile(int versionCode) throws UpdateException {
        // The name is fixed per versionCode, for example 12 gives "health-log-12.apk". This name
        // is the only link between download and install.
        return new File(updateDir(), "health-log-" + versionCode + ".apk");
    }

    private static MessageDigest newDigest() throws UpdateException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Turns a missing SHA-256 provider into NO_SHA256, so callers handle it like any other
            // update failure.
            throw new UpdateException("NO_SHA256", "이 휴대폰에서는 파일 검사를 할 수 없습니다.");
        }
    }

    private static String sha256Of(File file) throws IOException, UpdateException {
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masks each byte to 0..255 and writes two lowercase hex digits, so a 32-byte digest
        // becomes 64 characters in normalizeHash's form.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    private static String normalizeHash(String value) {
        if (value == null) return null;
        // Trimmed and lowercased, so an uppercase hash still compares equal. A wrong length or a
        // non-hex character gives null.
        String h = value.trim().toLowerCase(Locale.ROOT);
        return h.matches("[0-9a-f]{64}") ? h : null;
    }

    /** 업데이트 과정에서 사용자에게 보여 줄 수 있는 이유를 붙인 예외 */
    static class UpdateException extends Exception {
        /**
         * A short code such as NO_SPACE or HASH_MISMATCH, passed as the reject code to the web
         * layer.
         */
        final String code;

        UpdateException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
