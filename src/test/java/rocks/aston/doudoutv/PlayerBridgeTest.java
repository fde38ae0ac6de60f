/*
 * Drives the player bridge as the page would, then checks the scripts sent back to the page and
 * the video holder view. Before each test a local HTTP server serves a short clip and a new app
 * run is made. A second address on the same server is expected to fail. The server stops after
 * each test. Conditions are polled with runUntil up to a time limit, and a condition that is
 * always false simply lets that time pass.
 */
package rocks.aston.doudoutv;

import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The bridge's jobs, called as the page calls them through the interface MainActivity adds. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBridgeTest {
    private HttpServer server;
    private AppRun app;
    private String clip;
    private String missing;

    @Before
    public void start() throws Exception {
        server = AppRun.server();
        clip = AppRun.serve(server, "clip.mp4");
        // Same server and path with only the file name changed; the tests expect playing it to
        // fail.
        missing = clip.replace("clip.mp4", "missing.mp4");
        app = new AppRun();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void playClip() throws Exception {
        // Goes through app.play; mistakenRequestsReportErrors shows that a bare bridge call
        // reports a display error instead.
        app.play("a1", "{\"urls\":[\"" + clip + "\"]}");
        assertTrue(app.runUntil(() -> app.sent("event(\"a1\",\"playing\")"), 20000));
    }

    private long lastPosition() {
        // Takes the newest script containing progress(. With none since the last clear, the
        // fallback ",-1" makes the result -1, below any real position.
        String last = app.page.scripts.stream().filter(script -> script.contains("progress("))
                .reduce((first, second) -> second).orElse(",-1");
        // The position is the second comma-separated field of that script.
        return Long.parseLong(last.split(",")[1]);
    }

    @Test
    public void playReachesFramePlayingAndProgress() throws Exception {
        playClip();
        assertTrue(app.sent("event(\"a1\",\"frame\")"));
        assertEquals(View.VISIBLE, app.holder.getVisibility());
        assertTrue(app.runUntil(() -> app.sent("progress(\"a1\""), 2000));
        // Left alone, the short clip is expected to reach ended within five more seconds.
        assertTrue(app.runUntil(() -> app.sent("event(\"a1\",\"ended\")"), 5000));
    }

    @Test
    public void failingSourceMovesOnAndTheLastReportsItsKind() throws Exception {
        // The first source fails and the second plays, so a frame proves the bridge moved on to
        // the next URL.
        app.play("a1", "{\"urls\":[\"" + missing + "\",\"" + clip + "\"]}");
        assertTrue(app.runUntil(() -> app.sent("event(\"a1\",\"frame\")"), 20000));
        app.play("a2", "{\"urls\":[\"" + missing + "?2\",\"" + missing + "\"]}");
        assertTrue(app.runUntil(() -> app.sent("event(\"a2\",\"error\""), 20000));
        // Both sources fail, and the error carries the kind and code of the last one tried.
        assertTrue(app.sent("event(\"a2\",\"error\",{\"kind\":\"network\",\"code\":2004})"));
        assertFalse(app.sent("event(\"a2\",\"frame\")"));
        assertEquals(View.GONE, app.holder.getVisibility());
    }

    @Test
    public void mistakenRequestsReportErrors() throws Exception {
        app.bridge.play("a1", "{\"urls\":[\"" + clip + "\"]}");
        assertTrue(app.runUntil(() -> app.sent("event(\"a1\",\"error\",{\"kind\":\"display\"})"),
                1000));
        // A file URL and a string that is not a URL are both refused, leaving a2 with no source;
        // a3 uses the key url instead of urls.
        app.play("a2", "{\"urls\":[\"file:///sdcard/a.mp4\",\"not a url\"]}");
        app.bridge.play("a3", "{\"url\":\"" + clip + "\"}");
        assertTrue(app.runUntil(() -> app.sent("event(\"a2\",\"error\")")
                && app.sent("event(\"a3\",\"error\")"), 1000));
        assertEquals(View.GONE, app.holder.getVisibility());
    }

    @Test
    public void pauseAndResume() throws Exception {
        playClip();
        app.bridge.pause();
        assertTrue(app.runUntil(() -> app.sent("event(\"a1\",\"paused\")"), 1000));
        // The one-second wait lets any report already queued arrive before the held position is
        // read.
        app.runUntil(() -> false, 1000);
        long held = lastPosition();
        app.runUntil(() -> false, 1000);
        assertEquals(held, lastPosition());
        // After the clear, lastPosition is -1 until a new report arrives, so the check below needs
        // progress sent after resume.
        app.page.scripts.clear();
        app.bridge.resume();
        assertTrue(app.runUntil(() -> app.sent("event(\"a1\",\"playing\")"), 1000));
        assertTrue(app.runUntil(() -> lastPosition() > held, 2000));
    }

    @Test
    public void seekToAndSeekBy() throws Exception {
        playClip();
        app.bridge.pause();
        // Seconds become milliseconds: 1.5 gives 1500, then seeking back 1 gives 500. Pausing
        // first keeps the position on each target.
        app.bridge.seekTo(1.5);
        assertTrue(app.runUntil(() -> lastPosition() == 1500, 2000));
        app.bridge.seekBy(-1);
        assertTrue(app.runUntil(() -> lastPosition() == 500, 2000));
        // Past the end is limited to the duration.
        app.bridge.seekBy(90);
        // From 500 ms, 90 seconds forward is held at the clip's length, between 1900 and 2000 ms.
        assertTrue(app.runUntil(() -> lastPosition() >= 1900, 2000));
        assertTrue(lastPosition() <= 2000);
    }

    @Test
    public void boundsPlaceTheHolderInsideThePage() throws Exception {
        playClip();
        // Bounds are fractions of the page, which the expected numbers put at 1920 by 1080: left
        // 0.25 gives 480, top 0.5 gives 540, width 0.5 gives 960 and height 0.25 gives 270.
        app.bridge.bounds(0.25f, 0.5f, 0.5f, 0.25f);
        app.runUntil(() -> false, 100);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) app.holder.getLayoutParams();
        assertEquals(480, params.leftMargin);
        assertEquals(540, params.topMargin);
        assertEquals(960, params.width);
        assertEquals(270, params.height);
        // A box that runs past the right edge is cut; one with no size leaves the last in place.
        app.bridge.bounds(0.8f, 0f, 0.5f, 1f);
        app.bridge.bounds(0f, 0f, 0f, 0f);
        app.runUntil(() -> false, 100);
        params = (FrameLayout.LayoutParams) app.holder.getLayoutParams();
        // Left 0.8 gives 1536, and a 960-wide box would reach 2496, so the width is cut to 1920
        // minus 1536, which is 384; height 1 gives 1080.
        assertEquals(1536, params.leftMargin);
        assertEquals(384, params.width);
        assertEquals(1080, params.height);
    }

    @Test
    public void stopHidesTheVideoAndEndsProgress() throws Exception {
        playClip();
        app.bridge.stop();
        app.runUntil(() -> false, 100);
        assertEquals(View.GONE, app.holder.getVisibility());
        app.page.scripts.clear();
        // No script at all, progress included, may arrive in the 1.5 seconds after stop.
        app.runUntil(() -> false, 1500);
        assertTrue(app.page.scripts.isEmpty());
    }

    @Test
    public void decoderModeIsSavedAndUsedForTheNextPlay() throws Exception {
        assertEquals("standard", app.bridge.decoderMode());
        // Only API 23 and below start in safe mode.
        assertFalse(app.bridge.safeStart());
        // An unknown mode name is ignored and the previous mode is kept.
        app.bridge.setDecoderMode("fast");
        assertEquals("standard", app.bridge.decoderMode());
        app.bridge.setDecoderMode("compatibility");
        assertEquals("compatibility", app.bridge.decoderMode());
        playClip();
        JSONObject diagnostics = new JSONObject(app.bridge.diagnostics());
        assertEquals("compatibility", diagnostics.getString("mode"));
        assertEquals("PCM", diagnostics.getString("audio_output"));
    }

    @Test
    public void diagnosticsDescribeThePlaybackAndOutliveTheActivity() throws Exception {
        playClip();
        JSONObject diagnostics = new JSONObject(app.bridge.diagnostics());
        assertEquals("test.avc.decoder", diagnostics.getString("video_decoder"));
        assertEquals(160, diagnostics.getInt("width"));
        assertEquals(46, diagnostics.getInt("app_version_code"));
        // A fresh app run after the activity is destroyed still reports the decoder of the last
        // playback.
        app.controller.pause().stop().destroy();
        diagnostics = new JSONObject(new AppRun().bridge.diagnostics());
        assertEquals("test.avc.decoder", diagnostics.getString("video_decoder"));
    }

    @Test
    public void activityLifecyclePausesResumesAndDestroys() throws Exception {
        app.play("a1", "{\"urls\":[\"" + clip + "\"]}");
        // Pausing right after the play request puts the activity in the background before playback
        // starts.
        app.controller.pause();
        // In the background the first frame may show, but the position stays at the start.
        assertTrue(app.runUntil(() -> app.sent("event(\"a1\",\"frame\")"), 20000));
        app.runUntil(() -> false, 2000);
        assertEquals(0, lastPosition());
        app.controller.resume();
        assertTrue(app.runUntil(() -> lastPosition() > 0, 2000));
        // Destroying hides the holder and, as stop does, ends all scripts.
        app.controller.pause().stop().destroy();
        assertEquals(View.GONE, app.holder.getVisibility());
        app.page.scripts.clear();
        app.runUntil(() -> false, 1500);
        assertTrue(app.page.scripts.isEmpty());
    }
}
