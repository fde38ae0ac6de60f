/*
 * Unit-tests the playback rules as plain JUnit, without Robolectric: URL acceptance, start
 * positions, video-box bounds, codec choices, failure kinds and the drift clock.
 */
package rocks.aston.doudoutv;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlaybackRulesTest {
    @Test
    public void mediaUrls() {
        assertTrue(MediaUrlPolicy.valid("HTTPS://cdn.example/a.m3u8"));
        assertFalse(MediaUrlPolicy.valid(null));
        assertFalse(MediaUrlPolicy.valid("file:///sdcard/a.mp4"));
        // No host, so the URL is refused.
        assertFalse(MediaUrlPolicy.valid("http:///a.mp4"));
        // The space makes the URI fail to parse.
        assertFalse(MediaUrlPolicy.valid("http://a b/"));
        // 19 characters plus 4096 gives 4115, over the 4096 limit.
        assertFalse(MediaUrlPolicy.valid("http://cdn.example/" + "a".repeat(4096)));
    }

    @Test
    public void startPositions() {
        // A live stream ignores the 30 s asked for.
        assertEquals(C.TIME_UNSET, PlaybackStart.positionMs(30, true));
        // 1.4996 s is 1499.6 ms, which rounds to 1500.
        assertEquals(1500, PlaybackStart.positionMs(1.4996, false));
        assertEquals(0, PlaybackStart.positionMs(-2, false));
        assertEquals(0, PlaybackStart.positionMs(Double.NaN, false));
        assertEquals(0, PlaybackStart.positionMs(Double.POSITIVE_INFINITY, false));
    }

    @Test
    public void bounds() {
        // Left and top may fall outside 0..1 as long as the size is positive.
        assertTrue(PlaybackBounds.valid(-0.5f, 1.5f, 0.5f, 0.5f));
        assertFalse(PlaybackBounds.valid(0f, 0f, 0f, 0f));
        assertFalse(PlaybackBounds.valid(Float.NaN, 0f, 0.5f, 0.5f));
        assertFalse(PlaybackBounds.valid(0f, 0f, Float.POSITIVE_INFINITY, 0.5f));
        assertFalse(PlaybackBounds.valid(0f, 0f, 0.5f, -0.1f));
        assertTrue(PlaybackBounds.visible(1, 1));
        assertFalse(PlaybackBounds.visible(1, 0));
    }

    @Test
    public void codecs() {
        assertTrue(PlaybackCodecPolicy.pcmAudio(true, false, 35));
        // API 23 is M, the highest level that still forces PCM for live streams.
        assertTrue(PlaybackCodecPolicy.pcmAudio(false, true, 23));
        assertFalse(PlaybackCodecPolicy.pcmAudio(false, true, 24));
        assertFalse(PlaybackCodecPolicy.pcmAudio(false, false, 23));
        assertFalse(PlaybackCodecPolicy.allowsDecoder(MimeTypes.VIDEO_DOLBY_VISION));
        assertTrue(PlaybackCodecPolicy.allowsDecoder(MimeTypes.VIDEO_H265));
        assertTrue(PlaybackCodecPolicy.allowsInMode(MimeTypes.AUDIO_AAC, "OMX.vendor.aac", false));
        assertFalse(PlaybackCodecPolicy.allowsInMode(MimeTypes.AUDIO_AAC, "OMX.vendor.aac", true));
        assertTrue(PlaybackCodecPolicy.allowsInMode(MimeTypes.AUDIO_AAC, "c2.android.aac", true));
        assertTrue(PlaybackCodecPolicy.allowsInMode(MimeTypes.AUDIO_AC3, "OMX.google.ac3", true));
        // Video decoders pass even in restricted mode.
        assertTrue(PlaybackCodecPolicy.allowsInMode(MimeTypes.VIDEO_H264, "OMX.vendor.avc", true));
        assertEquals("decoder", PlaybackCodecPolicy.failureKind(4001));
        assertEquals("network", PlaybackCodecPolicy.failureKind(2004));
        assertEquals("source", PlaybackCodecPolicy.failureKind(3001));
        assertEquals("audio", PlaybackCodecPolicy.failureKind(5002));
        assertEquals("playback", PlaybackCodecPolicy.failureKind(1000));
        // Codes outside 2000 to 5999 fall back to playback.
        assertEquals("playback", PlaybackCodecPolicy.failureKind(6000));
    }

    @Test
    public void clockFailsOnlyWhenAWindowDrifts() {
        PlaybackClock clock = new PlaybackClock();
        assertFalse(clock.observe(0, 1000, true));
        // Only 9 s have passed since the window began at 1000, so no ratio is taken yet.
        assertFalse(clock.observe(9000, 10000, true));
        assertEquals(0, clock.ratio(), 0);
        // 10 s have passed and the position moved 10000 ms, which gives a ratio of 1.
        assertFalse(clock.observe(10000, 11000, true));
        assertEquals(1, clock.ratio(), 0);
        // Paused and background time starts the window afresh; a reset keeps the last ratio.
        assertFalse(clock.observe(10000, 30000, false));
        clock.reset();
        assertEquals(1, clock.ratio(), 0);
        assertFalse(clock.observe(10000, 40000, true));
        // The window began at 40000 with position 10000. After 10 s the position moved 16000, a
        // ratio of 1.6, above 1.5.
        assertTrue(clock.observe(26000, 50000, true));
        assertEquals(1.6, clock.ratio(), 0.001);
        clock.reset();
        assertFalse(clock.observe(0, 60000, true));
        // 4000 ms in 10 s is a ratio of 0.4, below 0.5.
        assertTrue(clock.observe(4000, 70000, true));
    }
}
