package rocks.aston.doudoutv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity under Robolectric as the device would, with test stand-ins for what the
 * host lacks: a pass-through H.264 decoder and a surface for the video view.
 */
final class AppRun {
    final ActivityController<MainActivity> controller;
    final WebView web;
    final FrameLayout holder;
    final PlayerBridge bridge;
    /**
     * The WebView's shadow; its scripts list holds what the bridge sent the page.
     */
    final RecordingWebView page;

    AppRun() {
        this(null);
    }

    /**
     * With no proxy the day's update check counts as done, so that no run reaches outside this
     * machine; with one, the updater asks it.
     */
    AppRun(String updateProxy) {
        // Same file and keys the updater reads. commit() writes before the activity is built.
        SharedPreferences update = RuntimeEnvironment.getApplication()
                .getSharedPreferences("doudou_update", Context.MODE_PRIVATE);
        if (updateProxy == null) {
            update.edit().putLong("checked_at", System.currentTimeMillis()).commit();
        } else {
            update.edit().putString("proxy", updateProxy).commit();
        }
        // Advertises an H.264 High profile decoder up to level 5.1, so the player finds one for
        // AVC streams.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder")
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {COLOR_FormatYUV420Flexible}).build())
                .build());
        // 64 KiB input and output buffers; each output is the unchanged input.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(
                64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup root = (ViewGroup) controller.get().findViewById(android.R.id.content);
        // The first child of the content view is MainActivity's FrameLayout: the WebView at index
        // 0, the holder at index 1.
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        web = (WebView) frame.getChildAt(0);
        holder = (FrameLayout) frame.getChildAt(1);
        page = Shadow.extract(web);
        // Taken from the registered interface, so tests call exactly what the page would.
        bridge = (PlayerBridge) page.getJavascriptInterface("PlayerBridge");
        // The host's TextureView never gets a surface of its own.
        ((TextureView) holder.getChildAt(0)).setSurfaceTexture(new SurfaceTexture(0));
    }

    /** Makes the page's play request: the video box's bounds, then play. */
    void play(String id, String json) {
        // Bounds are page fractions: 10% in from the left and top, 64% wide, 36% tall.
        bridge.bounds(0.1f, 0.1f, 0.64f, 0.36f);
        bridge.play(id, json);
    }

    /**
     * Runs the main looper in small steps until the condition holds or the time (simulated) is
     * up. Loading runs on real threads, so each step also gives them a moment of real time.
     */
    boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Each step is 10 ms of simulated time, so 5000 ms means up to 500 steps. The condition is
        // tested once more at the end.
        for (long waited = 0; waited < millis; waited += 10) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            // The 2 ms of real sleep lets loader threads make progress between steps.
            Thread.sleep(2);
        }
        return condition.getAsBoolean();
    }

    /**
     * True once any script sent so far contains the text.
     */
    boolean sent(String text) {
        return page.scripts.stream().anyMatch(script -> script.contains(text));
    }

    /** Serves one resource of the test class path on this machine; the answer is its URL. */
    static String serve(HttpServer server, String resource) throws Exception {
        byte[] body;
        try (InputStream input = AppRun.class.getResourceAsStream("/" + resource)) {
            body = input.readAllBytes();
        }
        // The body is sent with its exact length.
        server.createContext("/" + resource, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        // The URL carries the port the system picked.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + resource;
    }

    static HttpServer server() throws Exception {
        // Port 0 takes a free port, on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }
}
