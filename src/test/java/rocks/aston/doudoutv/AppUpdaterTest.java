/*
 * Runs the updater end to end against an HTTPS server on this machine, using a key the test
 * generates and trusts. Robolectric's package manager is set up to report the installed signatures
 * and the archive's. The server answers the manifest path and the release path with bodies,
 * answers everything else with 404, and counts every request. Each test builds the manifest with
 * release(), sets the signatures with archiveSigned(), starts the app with the proxy, and drives
 * the dialog through update().
 */
package rocks.aston.doudoutv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The self-update as MainActivity starts it, with the proxy setting pointing at an HTTPS server
 * on this machine that serves the release manifest and the archive.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Its 17 bytes are both the served archive and the manifest's apk_size.
     */
    private static final byte[] ARCHIVE = "a release archive".getBytes(StandardCharsets.UTF_8);
    private static final String RELEASE = "https://github.com/" + UpdatePolicy.REPOSITORY
            + "/releases/download/v0.1.46/doudou-tv-0.1.46.apk";
    private HttpsServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private String manifest;
    private String proxy;

    @Before
    public void serve() throws Exception {
        File keys = File.createTempFile("localhost", ".p12");
        // keytool will not use an existing empty file as a keystore, so only the unique name is
        // kept.
        keys.delete();
        // The SAN for localhost lets the HTTPS host name check pass. The key lasts two days, and
        // keytool's output is discarded while its exit code is checked below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys)) {
            store.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        // The same store serves as the trust store, so the server's self-signed certificate is
        // accepted.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // The test trusts its own server's key; the app's code is unchanged.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 picks a free port. The host must be localhost to match the certificate.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The archive's path is the server's root followed by the whole release URL.
            byte[] body = path.equals("/" + UpdatePolicy.MANIFEST) ? manifest.getBytes("UTF-8")
                    : path.equals("/" + RELEASE) ? ARCHIVE : null;
            // A length of -1 sends no body. The 404 makes openFirst record the status and try the
            // next source.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                if (body != null) output.write(body);
            }
        });
        server.start();
        proxy = "https://localhost:" + server.getAddress().getPort() + "/";
        // By default the manifest hashes ARCHIVE itself, so the download passes the integrity
        // check.
        release(ARCHIVE);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * The size is always ARCHIVE's length, and only the hash follows the given bytes. Passing
     * other bytes therefore keeps the size right and makes the hash wrong.
     */
    private void release(byte[] hashed) throws Exception {
        manifest = new JSONObject().put("package_name", "rocks.aston.doudoutv")
                .put("version_code", 47).put("version_name", "0.1.46")
                .put("min_supported_api", 23).put("apk_size", ARCHIVE.length)
                .put("sha256", UpdatePolicy.hex(
                        MessageDigest.getInstance("SHA-256").digest(hashed)))
                .put("download_url", RELEASE).toString();
    }

    /** What the device's package manager knows: the installed and the archive's signatures. */
    private File archiveSigned(String archiveSignature) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // The installed signature is set on the package info that AppUpdater reads with
        // GET_SIGNATURES.
        shadowOf(packages).getInternalMutablePackageInfo("rocks.aston.doudoutv").signatures =
                new Signature[] {new Signature("0a0b")};
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "rocks.aston.doudoutv";
        archive.versionCode = 47;
        archive.versionName = "0.1.46";
        archive.signatures = new Signature[] {new Signature(archiveSignature)};
        // Registered for the same cache path that download writes. Package, version code and name
        // match the manifest, so only the signature varies between tests.
        shadowOf(packages).setPackageArchiveInfo(file.getPath(), archive);
        return file;
    }

    /** Starts the app, waits for the offer and chooses 更新; the answer is the dialog. */
    private AlertDialog update(AppRun app) throws Exception {
        // Waits up to 5 s of simulated time for the background check's dialog.
        assertTrue(app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 0.1.46", shadowOf(dialog).getTitle().toString());
        // performClick runs the listener set after show(), which starts the download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        File file = archiveSigned("0a0b");
        AppRun app = new AppRun(proxy);
        AlertDialog dialog = update(app);
        // The installer intent only starts after the archive info has matched.
        assertTrue(app.runUntil(() -> shadowOf(app.controller.get()).peekNextStartedActivity()
                != null, 5000));
        Intent install = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The updates segment comes from the FileProvider's configured path for the cache
        // directory.
        assertEquals("content://rocks.aston.doudoutv.files/updates/update.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The last progress message shows 17 of 17 bytes, which is 100%.
        assertTrue(message(dialog).startsWith("正在下载 100%"));
        // The dialog is dismissed after the installer has been started.
        assertFalse(dialog.isShowing());
        assertEquals("a release archive", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** Chooses 更新 and expects the download to be refused with the message. */
    private void assertRefused(String archiveSignature, String expected) throws Exception {
        File file = archiveSigned(archiveSignature);
        AppRun app = new AppRun(proxy);
        AlertDialog dialog = update(app);
        assertTrue(app.runUntil(() -> message(dialog).equals(expected), 5000));
        // The file must be gone whether the hash or the signature was refused.
        assertFalse(file.exists());
        assertNull(shadowOf(app.controller.get()).getNextStartedActivity());
    }

    @Test
    public void wrongHashShowsItsMessageAndKeepsNoFile() throws Exception {
        release("another archive".getBytes(StandardCharsets.UTF_8));
        // Wrong hash, right size: the refusal comes from the copy, before the signatures are
        // compared.
        assertRefused("0a0b", "安装包完整性校验失败");
    }

    @Test
    public void archiveWithOtherSignaturesIsNotInstalled() throws Exception {
        // Package and version match but the signature differs, so matchingArchive fails.
        assertRefused("0c0d", "安装包签名或版本不符，已停止更新");
    }

    @Test
    public void checkThatIsNotDueMakesNoRequest() throws Exception {
        AppRun first = new AppRun(proxy);
        assertTrue(first.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        // The first start makes exactly one request: the manifest from the first source.
        assertEquals(1, requests.get());
        first.controller.pause().stop().destroy();
        ShadowAlertDialog.reset();
        // The valid answer stored the time: a second start within the day asks nothing.
        AppRun second = new AppRun(proxy);
        // The condition is never true, so this simply gives the updater 1 s of simulated time.
        second.runUntil(() -> false, 1000);
        assertEquals(1, requests.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
