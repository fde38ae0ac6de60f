/*
 * Runs a release check on a background thread from start(), then shows a dialog on the UI thread
 * whose update button starts a second thread for the download. checkRelease fetches and validates
 * the manifest and records the time of a valid answer. download streams the archive through
 * UpdateFiles.copyChecked, with this object as its monitor for cancellation and progress, then
 * compares the archive's package info with the installed one before handing a content URI to the
 * installer. The dialog, cancelled and expectedBytes fields are shared between the UI thread and
 * the worker threads, and show posts every message onto the UI thread. The manifest and the
 * archive both go through openFirst.
 */
package rocks.aston.doudoutv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks the release manifest at most once a day and offers a newer release. The download is
 * kept only with the manifest's size and SHA-256, and only an archive of this package, with the
 * expected version and the installed signatures, goes to the system installer.
 */
final class AppUpdater implements UpdateFiles.Monitor {
    private final Activity activity;
    private final SharedPreferences preferences;
    private AlertDialog dialog;
    /**
     * Size from the manifest. download sets it before copying and progress reads it; it is 0 when
     * apk_size is missing.
     */
    private long expectedBytes;
    /**
     * Written by the dismiss listener on the UI thread and read by check on the download thread,
     * hence volatile. Nothing here clears it.
     */
    private volatile boolean cancelled;

    AppUpdater(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("doudou_update", Context.MODE_PRIVATE);
    }

    void start() {
        // checked_at is 0 before any valid check. The network work goes to its own thread because
        // Android does not allow it on the main thread.
        if (UpdatePolicy.automaticCheckDue(System.currentTimeMillis(),
                preferences.getLong("checked_at", 0))) {
            new Thread(this::checkRelease).start();
        }
    }

    private String proxy() {
        return preferences.getString("proxy", UpdatePolicy.DEFAULT_PROXY);
    }

    private void checkRelease() {
        try {
            PackageInfo installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = openFirst(UpdatePolicy.MANIFEST)) {
                byte[] buffer = new byte[8192];
                // Reads the whole manifest into memory, 8 KB at a time.
                for (int read; (read = input.read(buffer)) != -1; ) body.write(buffer, 0, read);
            }
            JSONObject release = new JSONObject(body.toString("UTF-8"));
            UpdatePolicy.validate(release.getString("package_name"), release.getInt("version_code"),
                    release.getString("version_name"), release.getInt("min_supported_api"),
                    release.getLong("apk_size"), release.getString("sha256"),
                    release.getString("download_url"), installed.packageName,
                    installed.versionCode, installed.versionName);
            // A missing key or any exception from validate skips this line, so the check stays due
            // for the next start.
            preferences.edit().putLong("checked_at", System.currentTimeMillis()).apply();
            // An equal or older version is still recorded as checked, but nothing is offered.
            if (release.getInt("version_code") > installed.versionCode) {
                activity.runOnUiThread(() -> offer(release, installed));
            }
        } catch (Exception ignored) {
            // An automatic check fails silently and is tried again at the next start.
        }
    }

    private void offer(JSONObject release, PackageInfo installed) {
        // The check can finish after the activity has gone, and a dialog cannot be shown on a
        // finished activity.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + release.optString("version_name"))
                .setMessage("当前版本 " + installed.versionName)
                .setPositiveButton("更新", null)
                .setNegativeButton("稍后", null)
                .setOnDismissListener(ignored -> cancelled = true)
                .show();
        // Set here rather than on the builder, so that 更新 leaves the dialog open for progress.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            // Hiding the button stops a second download from starting. The renamed negative button
            // still dismisses the dialog, which sets cancelled.
            button.setVisibility(View.GONE);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("取消");
            new Thread(() -> download(release, installed)).start();
        });
    }

    private void download(JSONObject release, PackageInfo installed) {
        File file = new File(activity.getCacheDir(), "update.apk");
        // optLong gives 0 for a missing size, and progress guards against that.
        expectedBytes = release.optLong("apk_size");
        try {
            try (InputStream input = openFirst(release.optString("download_url"))) {
                UpdateFiles.copyChecked(input, file, expectedBytes, release.optString("sha256"),
                        this);
            }
            PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(file.getPath(),
                    PackageManager.GET_SIGNATURES);
            // A null archive info means the package manager could not parse the file.
            if (archive == null || !UpdatePolicy.matchingArchive(installed.packageName,
                    installed.versionCode, archive.packageName, archive.versionCode,
                    archive.versionName, release.optInt("version_code"),
                    release.optString("version_name"), hex(installed.signatures),
                    hex(archive.signatures))) {
                file.delete();
                show("安装包签名或版本不符，已停止更新");
                return;
            }
            // getUriForFile throws unless a FileProvider with this authority covers the cache
            // file, and that error lands in the catch below. The read grant lets the installer
            // open the content URI.
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".files", file),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.runOnUiThread(() -> {
                activity.startActivity(install);
                // Dismissing also sets cancelled, which no longer matters once the copy is done.
                dialog.dismiss();
            });
        } catch (Exception error) {
            // Network, hash and cancel errors all end here and become the dialog's message.
            show(error.getMessage());
        }
    }

    private static String[] hex(Signature[] signatures) {
        // A null array stays null, and matchingArchive judges it.
        if (signatures == null) return null;
        String[] result = new String[signatures.length];
        for (int index = 0; index < signatures.length; index++) {
            result[index] = UpdatePolicy.hex(signatures[index].toByteArray());
        }
        return result;
    }

    private void show(String message) {
        // Posted to the UI thread because dialog is a view and the callers run on worker threads.
        activity.runOnUiThread(() -> dialog.setMessage(message));
    }

    /**
     * Opens the first of the canonical URL's sources that answers. Only an unreachable source
     * moves on to the next: what an answer holds is checked, not retried elsewhere.
     */
    private InputStream openFirst(String canonical) throws IOException {
        IOException failure = null;
        // Sources are tried in the order UpdatePolicy.sources gives them. Each gets 10 s to
        // connect and 15 s per read.
        for (String source : UpdatePolicy.sources(canonical, proxy())) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                int status = connection.getResponseCode();
                // The connection stays open for the caller to read; closing the returned stream
                // ends it.
                if (status == HttpURLConnection.HTTP_OK) return connection.getInputStream();
                connection.disconnect();
                // A non-200 answer moves on to the next source like an unreachable one. Only the
                // last failure is thrown.
                failure = new IOException("HTTP " + status);
            } catch (IOException error) {
                failure = error;
            }
        }
        throw failure;
    }

    @Override
    public void check() throws IOException {
        // Stops the download once the user cancels or the activity is gone.
        if (cancelled || activity.isDestroyed()) throw new IOException("已取消");
    }

    @Override
    public void progress(long bytesRead) {
        // bytesRead times 100, divided by the expected size: 8192 of 16384 bytes gives 50. The
        // max(1, …) keeps a size of 0 from dividing by zero.
        long percent = bytesRead * 100 / Math.max(1, expectedBytes);
        show("正在下载 " + percent + "%");
    }
}
