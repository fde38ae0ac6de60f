/*
 * Plays video for a WebView page in a native ExoPlayer view laid over it, taking commands through
 * JavascriptInterface methods and reporting back by evaluating calls on window.DoudouPlayer. play
 * validates a request on the calling thread, then on the main-looper handler builds a Session and
 * startCandidate tries its URLs in order; retry moves to the next URL and fail ends the session.
 * All player, session, timeout, bounds and video-size state is changed only on the main looper,
 * and every listener compares session and player with the values captured when it was created, so
 * callbacks from a replaced player are ignored. A 500 ms loop pushes progress and checks the
 * playback clock, while diagnostics live in a JSON object mirrored to a string and to
 * SharedPreferences.
 */
package rocks.aston.doudoutv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayerBridge {
    /**
     * State for one play request: urls are tried in order through candidate, position is where the
     * next candidate starts in milliseconds, wantsPlay holds the page's last play or pause
     * request, and firstFrame records whether the current candidate has rendered.
     */
    private static final class Session {
        final String id;
        final List<String> urls;
        final Map<String, String> headers;
        final boolean live;
        final boolean compatibility;
        final boolean pcmAudio;
        /**
         * The progress loop fails the session with "clock" when observe returns true; the clock is
         * reset on buffering, pause, position jumps, backgrounding and each new candidate, so only
         * steady playback is measured.
         */
        final PlaybackClock clock = new PlaybackClock();
        /**
         * Index into urls, starting at 0; retry only increments it, so a session walks its URL
         * list once and never returns to an earlier source.
         */
        int candidate;
        /**
         * Start offset in milliseconds for the next media item, first set from the request and
         * later updated by retry, but only after a frame was shown on a non-live stream.
         */
        long position;
        boolean wantsPlay = true;
        boolean firstFrame;

        Session(String id, List<String> urls, Map<String, String> headers, boolean live,
                boolean compatibility) {
            this.id = id;
            this.urls = urls;
            this.headers = headers;
            this.live = live;
            this.compatibility = compatibility;
            // Decided once per session from the compatibility setting, the live flag and the API
            // level; it selects the plain audio sink below and widens the decoder filter for AAC.
            pcmAudio = PlaybackCodecPolicy.pcmAudio(compatibility, live, Build.VERSION.SDK_INT);
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each one that touches
     * views or the player posts its work here to run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView web;
    private final FrameLayout holder;
    private final SharedPreferences preferences;
    private final SurfaceView surface;
    private final TextureView texture;
    private final View renderView;
    /**
     * Volatile snapshot that diagnostics() reads from the JavaScript thread; diagnosticFields is
     * changed only on the main thread and copied into this string by updateDiagnostic.
     */
    private volatile String diagnostic = "{}";
    private JSONObject diagnosticFields = new JSONObject();
    private ExoPlayer player;
    private Session session;
    private Runnable timeout;
    /**
     * Bounds of the video as fractions of the WebView's width and height, clamped in bounds() so
     * that left plus width and top plus height never exceed 1.
     */
    private float left;
    private float top;
    private float width;
    private float height;
    /**
     * Decoded frame size and pixel aspect ratio reported by the player; both sizes stay 0 until
     * onVideoSizeChanged, and fit does nothing while they are 0.
     */
    private int videoWidth;
    private int videoHeight;
    private float pixelRatio = 1f;
    /**
     * True between onPause and onResume; while set, playWhenReady stays false, the first-frame
     * timeout does not retry, and the clock is told playback is not progressing.
     */
    private boolean background;
    private boolean destroyed;
    /**
     * Runs every 500 ms for the life of the bridge and sends progress only after the first frame.
     * Duration is clamped to at least 0 because getDuration returns a negative C.TIME_UNSET while
     * unknown, so position 12345 with unknown duration sends progress(id, 12345, 0).
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            if (session != null && player != null && session.firstFrame) {
                Session current = session;
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                // On non-live streams the clock sees the position together with whether playback
                // is really advancing in the foreground, and a true result ends the session
                // instead of reporting progress.
                if (!current.live && current.clock.observe(position, SystemClock.elapsedRealtime(),
                        player.isPlaying() && !background)) {
                    fail(current, "clock", 0);
                } else {
                    // Refreshes the diagnostic snapshot while keeping the last recorded state,
                    // with "playing" used only if no state was ever stored.
                    updateDiagnostic(current, diagnosticFields.optString("state", "playing"));
                    web.evaluateJavascript("window.DoudouPlayer&&window.DoudouPlayer.progress("
                            + JSONObject.quote(current.id) + "," + position + ","
                            + Math.max(0L, duration) + ")", null);
                }
            }
            // Reposted unconditionally so the loop survives sessions ending; only destroy stops
            // it, by setting destroyed and removing all handler callbacks.
            handler.postDelayed(this, 500);
        }
    };

    PlayerBridge(WebView web, FrameLayout holder) {
        this.web = web;
        this.holder = holder;
        preferences = web.getContext().getSharedPreferences("doudou_playback", Context.MODE_PRIVATE);
        // Restores the previous run's diagnostics; a missing or unparsable value leaves the empty
        // object, and device fields are then written over the restored ones.
        try {
            diagnosticFields = new JSONObject(preferences.getString("last_diagnostics", "{}"));
        } catch (Exception ignored) {}
        putDeviceDiagnostics(diagnosticFields);
        diagnostic = diagnosticFields.toString();
        // SurfaceView on API 23 and older, TextureView on newer systems; exactly one of the two is
        // non-null, and startCandidate, fit and releasePlayer branch on which one it is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            surface = new SurfaceView(web.getContext());
            texture = null;
            renderView = surface;
        } else {
            texture = new TextureView(web.getContext());
            surface = null;
            renderView = texture;
        }
        // Keeps the render view out of the focus order; the holder starts hidden and is shown only
        // when a play request passes its checks.
        renderView.setFocusable(false);
        holder.addView(renderView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.setVisibility(View.GONE);
        handler.postDelayed(progress, 500);
        // Holder size changes refit the video to the new box and refresh the view sizes stored in
        // diagnostics while a player is shown.
        holder.addOnLayoutChangeListener((ignored, newLeft, newTop, newRight, newBottom, oldLeft,
                                          oldTop, oldRight, oldBottom) -> {
            fit();
            if (session != null && player != null && holder.getVisibility() == View.VISIBLE) {
                updateDiagnostic(session, diagnosticFields.optString("state", "preparing"));
            }
        });
        // A WebView resize recomputes the holder's pixel size and margins from the stored
        // fractions.
        web.addOnLayoutChangeListener((ignored, newLeft, newTop, newRight, newBottom, oldLeft,
                                       oldTop, oldRight, oldBottom) -> applyBounds());
    }

    /**
     * Rejects ids that are not 1 to 80 letters, digits, underscores or hyphens and payloads over
     * 65536 characters. Parsing happens on the calling thread; a missing urls array or bad JSON
     * throws and is reported as an "error" event for the id.
     */
    @JavascriptInterface
    public void play(String id, String json) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")
                || json == null || json.length() > 65536) return;
        try {
            JSONObject payload = new JSONObject(json);
            JSONArray source = payload.getJSONArray("urls");
            List<String> urls = new ArrayList<>();
            // Only the first 8 entries are inspected and invalid URLs are dropped, so candidate
            // indices refer to this filtered list.
            for (int index = 0; index < Math.min(8, source.length()); index++) {
                String url = source.optString(index);
                if (MediaUrlPolicy.valid(url)) urls.add(url);
            }
            Map<String, String> headers = new HashMap<>();
            JSONObject requestHeaders = payload.optJSONObject("headers");
            if (requestHeaders != null) {
                // Only User-Agent and Referer are forwarded; values longer than 512 characters or
                // containing CR or LF are dropped so a value cannot add extra header lines.
                for (String name : new String[] {"User-Agent", "Referer"}) {
                    String value = requestHeaders.optString(name);
                    if (value.length() <= 512 && !value.contains("\r") && !value.contains("\n")) {
                        headers.put(name, value);
                    }
                }
            }
            // From here on the work runs on the main thread: the previous player is released and
            // diagnostics restart from device fields only, so one session's fields do not leak
            // into the next.
            handler.post(() -> {
                if (destroyed) return;
                releasePlayer();
                diagnosticFields = deviceDiagnostics();
                videoWidth = 0;
                videoHeight = 0;
                // A "hls" format marks the session as live; compatibility comes from the stored
                // decoder mode.
                session = new Session(id, urls, headers, "hls".equals(payload.optString("format")),
                        "compatibility".equals(decoderMode()));
                session.position = PlaybackStart.positionMs(
                        payload.optDouble("start_position", 0), session.live);
                session.wantsPlay = !payload.optBoolean("paused", false);
                // With no usable URL the session is still installed but only an "error" event is
                // sent, without the error_kind recorded by fail.
                if (urls.isEmpty()) {
                    event(session, "error");
                    return;
                }
                // Bounds must already give a visible pixel size, so the page has to call bounds
                // before play or the session fails with "display".
                if (!applyBounds()) {
                    fail(session, "display", 0);
                    return;
                }
                // Marks an unfinished playback so the next start can fall back to a safe mode.
                if (!preferences.edit().putBoolean("playback_active",
                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && !session.live).commit()) {
                    // commit writes synchronously and returns false on failure, so the flag is
                    // stored before any player exists; if it cannot be stored, playback does not
                    // start.
                    fail(session, "settings", 0);
                    return;
                }
                holder.setVisibility(View.VISIBLE);
                startCandidate(session);
            });
        } catch (Exception error) {
            // A parse failure never creates a session; the error is posted so the page is notified
            // on the main thread.
            handler.post(() -> {
                if (!destroyed) send(id, "error");
            });
        }
    }

    /**
     * Builds a fresh ExoPlayer for urls[candidate]. The guard makes calls from retry or callbacks
     * of a replaced session do nothing, and the resets keep the previous candidate's frame state,
     * clock and letterbox from carrying over.
     */
    private void startCandidate(Session current) {
        if (destroyed || session != current) return;
        releasePlayer();
        current.firstFrame = false;
        current.clock.reset();
        videoWidth = 0;
        videoHeight = 0;
        if (texture != null) texture.setTransform(new Matrix());
        else surface.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Every request for this candidate uses a 10 s connect timeout, a 15 s read timeout and
        // the session's forwarded headers.
        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(15000)
                .setDefaultRequestProperties(current.headers);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(web.getContext()) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                               boolean enableAudioTrackPlaybackParams) {
                // In PCM mode the sink is built with float output and AudioTrack playback
                // parameters both disabled; otherwise the default sink is used unchanged.
                if (!current.pcmAudio) {
                    return super.buildAudioSink(context, enableFloatOutput,
                            enableAudioTrackPlaybackParams);
                }
                return new DefaultAudioSink.Builder()
                        .setEnableFloatOutput(false)
                        .setEnableAudioTrackPlaybackParams(false)
                        .build();
            }
        }.setEnableDecoderFallback(true).setMediaCodecSelector((mimeType, requiresSecure,
                requiresTunnel) -> {
            // A MIME type the policy rejects gets no decoders at all, so its renderer cannot play
            // it; for video this ends in the onTracksChanged decoder failure.
            if (!PlaybackCodecPolicy.allowsDecoder(mimeType)) {
                return Collections.emptyList();
            }
            List<MediaCodecInfo> decoders = new ArrayList<>();
            for (MediaCodecInfo decoder : MediaCodecSelector.DEFAULT.getDecoderInfos(
                    mimeType, requiresSecure, requiresTunnel)) {
                // Decoders from the default list are kept only when the policy allows them in the
                // current mode; the stricter mode applies in compatibility mode and, in PCM mode,
                // to AAC audio.
                if (PlaybackCodecPolicy.allowsInMode(mimeType, decoder.name,
                        current.compatibility || (current.pcmAudio
                                && MimeTypes.AUDIO_AAC.equals(mimeType)))) {
                    decoders.add(decoder);
                }
            }
            return decoders;
        });
        ExoPlayer.Builder builder = new ExoPlayer.Builder(web.getContext(), renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSource));
        // Live streams buffer at least 3 s and at most 10 s, start after 0.75 s, resume after 1.5
        // s once rebuffering, and keep no back buffer.
        if (current.live) builder.setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(3000, 10000, 750, 1500)
                .setBackBuffer(0, false).build());
        ExoPlayer currentPlayer = builder.build();
        // Assigned before any listener is attached, so the player == currentPlayer checks match
        // this instance from the first callback.
        player = currentPlayer;
        if (surface != null) currentPlayer.setVideoSurfaceView(surface);
        else currentPlayer.setVideoTextureView(texture);
        // Resets speed to normal and mutes until a frame is shown, so audio is never heard over a
        // blank view.
        currentPlayer.setPlaybackParameters(PlaybackParameters.DEFAULT);
        // Stay muted until the first frame is rendered.
        currentPlayer.setVolume(0f);
        currentPlayer.addAnalyticsListener(new AnalyticsListener() {
            private void decoder(String role, String name) {
                // Decoder names are written and saved at once, so the last decoder chosen is
                // stored even if playback never gets further.
                if (session != current || player != currentPlayer) return;
                try {
                    diagnosticFields.put(role, name);
                } catch (Exception ignored) {}
                updateDiagnostic(current, "preparing");
                saveDiagnostic();
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                                  long initializedTimestampMs,
                                                  long initializationDurationMs) {
                decoder("video_decoder", decoderName);
            }

            @Override
            public void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                                  long initializedTimestampMs,
                                                  long initializationDurationMs) {
                decoder("audio_decoder", decoderName);
            }
        });
        currentPlayer.addListener(new Player.Listener() {
            // Drops events from players that were released or replaced, or that arrive after
            // destroy.
            private boolean current() {
                return !destroyed && session == current && player == currentPlayer;
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Track lists that are empty, as before anything has loaded, do not count as a
                // failure.
                if (!current()) return;
                // If tracks exist but no video track could be selected, it fails with an
                // unsupported format and does not try the next source.
                if (!tracks.getGroups().isEmpty()
                        && !tracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) {
                    fail(current, "decoder",
                            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
                }
            }

            // Each size report refits the render view; pixelWidthHeightRatio corrects for
            // non-square pixels.
            @Override
            public void onVideoSizeChanged(VideoSize size) {
                if (!current()) return;
                videoWidth = size.width;
                videoHeight = size.height;
                pixelRatio = size.pixelWidthHeightRatio;
                fit();
            }

            // The first frame cancels the 25 s timeout, unmutes and sends "frame"; when the page
            // asked for pause, "paused" follows right away so the page shows the correct state.
            @Override
            public void onRenderedFirstFrame() {
                if (!current()) return;
                current.firstFrame = true;
                clearTimeout();
                currentPlayer.setVolume(1f);
                event(current, "frame");
                if (!current.wantsPlay) event(current, "paused");
            }

            // Maps player states to page events. READY before the first frame sends nothing
            // because "frame" covers that moment, and ENDED clears the active-playback flag.
            @Override
            public void onPlaybackStateChanged(int state) {
                if (!current()) return;
                if (state == Player.STATE_BUFFERING) {
                    current.clock.reset();
                    event(current, "buffering");
                }
                if (state == Player.STATE_READY && current.firstFrame) {
                    event(current, current.wantsPlay ? "playing" : "paused");
                }
                if (state == Player.STATE_ENDED) {
                    event(current, "ended");
                    markInactive();
                }
            }

            // Stopping resets the clock so paused time is not measured; starting reports "playing"
            // only once a frame has been shown.
            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (!current()) return;
                if (!playing) current.clock.reset();
                else if (current.firstFrame) event(current, "playing");
            }

            // Seeks and other jumps reset the clock because the position no longer advances in
            // step with real time.
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                                Player.PositionInfo newPosition,
                                                int reason) {
                if (current()) current.clock.reset();
            }

            // Failures classified as "decoder" end the session at once; every other kind moves on
            // to the next URL.
            @Override
            public void onPlayerError(PlaybackException error) {
                if (!current()) return;
                String kind = PlaybackCodecPolicy.failureKind(error.errorCode);
                if ("decoder".equals(kind)) fail(current, kind, error.errorCode);
                else retry(current, kind, error.errorCode);
            }
        });
        // Sent before loading, so the page shows a buffering state for each candidate, including
        // retries.
        event(current, "buffering");
        // The MIME type is forced from the live flag, HLS for live and MP4 otherwise, and the item
        // starts at session.position.
        currentPlayer.setMediaItem(new MediaItem.Builder()
                .setUri(current.urls.get(current.candidate))
                .setMimeType(current.live ? MimeTypes.APPLICATION_M3U8 : MimeTypes.VIDEO_MP4)
                .build(), current.position);
        currentPlayer.prepare();
        // The player plays once ready only if the page wants playback and the bridge is in the
        // foreground.
        currentPlayer.setPlayWhenReady(current.wantsPlay && !background);
        armFirstFrameTimeout(current, currentPlayer);
    }

    /**
     * After 25 s without a first frame in the foreground, the current URL counts as failed and
     * retry tries the next one; the runnable is kept in timeout so clearTimeout can cancel it.
     */
    private void armFirstFrameTimeout(Session current, ExoPlayer currentPlayer) {
        timeout = () -> {
            if (session == current && player == currentPlayer && !current.firstFrame
                    && !background) retry(current, "first_frame_timeout", 0);
        };
        handler.postDelayed(timeout, 25000);
    }

    /**
     * Cancels the pending timeout and starts the next candidate. With 3 URLs and candidate at 2,
     * the increment makes it 3, so fail runs with the kind and code that caused the retry.
     */
    private void retry(Session current, String kind, int code) {
        clearTimeout();
        if (session != current) return;
        // A VOD source that already played resumes the next URL at the same position; live streams
        // and sources with no frame keep the earlier start position.
        if (player != null && current.firstFrame && !current.live) {
            current.position = Math.max(0, player.getCurrentPosition());
        }
        current.candidate++;
        if (current.candidate < current.urls.size()) startCandidate(current);
        else fail(current, kind, code);
    }

    /**
     * Ends the session. It records the kind and code, persists diagnostics, releases the player,
     * hides the view and clears the active flag. The session object stays set, so later pause or
     * resume calls find it but no player.
     */
    private void fail(Session current, String kind, int code) {
        if (session != current) return;
        try {
            diagnosticFields.put("error_kind", kind).put("error_code", code);
        } catch (Exception ignored) {}
        updateDiagnostic(current, "error");
        saveDiagnostic();
        releasePlayer();
        holder.setVisibility(View.GONE);
        markInactive();
        try {
            JSONObject detail = new JSONObject().put("kind", kind);
            // The error detail carries "kind" always and "code" only when positive, e.g.
            // {"kind":"clock"}; if building the JSON throws, a plain "error" event is sent
            // instead.
            if (code > 0) detail.put("code", code);
            web.evaluateJavascript("window.DoudouPlayer&&window.DoudouPlayer.event("
                    + JSONObject.quote(current.id) + ",\"error\"," + detail.toString() + ")", null);
        } catch (Exception ignored) {
            event(current, "error");
        }
    }

    /**
     * Tears down any playback and clears the session, hiding the view until the next play.
     */
    @JavascriptInterface
    public void begin(String id) {
        handler.post(() -> {
            if (destroyed) return;
            releasePlayer();
            markInactive();
            session = null;
            holder.setVisibility(View.GONE);
        });
    }

    /**
     * Same teardown as begin, run on the main thread.
     */
    @JavascriptInterface
    public void stop() {
        handler.post(() -> {
            releasePlayer();
            markInactive();
            session = null;
            holder.setVisibility(View.GONE);
        });
    }

    /**
     * Records the pause even before a frame appears and cancels the first-frame timeout so a
     * paused load is not treated as a dead source; "paused" is sent only after a frame.
     */
    @JavascriptInterface
    public void pause() {
        handler.post(() -> {
            if (session == null) return;
            session.clock.reset();
            session.wantsPlay = false;
            clearTimeout();
            if (player != null) player.pause();
            if (session.firstFrame) event(session, "paused");
        });
    }

    /**
     * Records the wish to play; in the background the player is left paused and onResume starts it
     * later.
     */
    @JavascriptInterface
    public void resume() {
        handler.post(() -> {
            if (session == null) return;
            session.wantsPlay = true;
            if (player != null && !background) player.play();
            // Re-arms the first-frame timeout that pause cleared, so a source that never shows a
            // frame still moves on to the next one.
            if (player != null && !background && !session.firstFrame && timeout == null) {
                armFirstFrameTimeout(session, player);
            }
            // "playing" is sent only after a frame; before that, "frame" and the state callbacks
            // report progress.
            if (session.firstFrame) event(session, "playing");
        });
    }

    /**
     * Seeks only in VOD after the first frame. The step is clamped to ±60 s and the target to 0
     * and to the duration when known: at 10 s, seekBy(-90) becomes -60 s, giving -50000 ms, so it
     * seeks to 0.
     */
    @JavascriptInterface
    public void seekBy(int seconds) {
        handler.post(() -> {
            if (player == null || session == null || session.live || !session.firstFrame) return;
            long duration = player.getDuration();
            long target = player.getCurrentPosition()
                    + 1000L * Math.max(-60, Math.min(60, seconds));
            if (duration > 0) target = Math.min(duration, target);
            player.seekTo(Math.max(0, target));
        });
    }

    @JavascriptInterface
    public void seekTo(double seconds) {
        // NaN, infinite and negative values are rejected on the calling thread before anything is
        // posted.
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0) return;
        handler.post(() -> {
            if (player == null || session == null || session.live || !session.firstFrame) return;
            long duration = player.getDuration();
            // Seeks only when the duration is known and clamps to it: 7200.5 s against a 3600000
            // ms duration seeks to 3600000; fractional milliseconds are truncated by the cast.
            if (duration > 0) player.seekTo((long) Math.min(duration, seconds * 1000));
        });
    }

    /**
     * Takes fractions of the WebView size and ignores boxes the policy rejects or that round to an
     * invisible pixel size, keeping the previous bounds in that case.
     */
    @JavascriptInterface
    public void bounds(float left, float top, float width, float height) {
        handler.post(() -> {
            if (!PlaybackBounds.valid(left, top, width, height)) return;
            int measuredWidth = Math.round(web.getWidth() * width);
            int measuredHeight = Math.round(web.getHeight() * height);
            if (!PlaybackBounds.visible(measuredWidth, measuredHeight)) return;
            // Clamping keeps the box inside the WebView: left 0.8 with width 0.5 stores width 0.2.
            this.left = Math.max(0f, Math.min(1f, left));
            this.top = Math.max(0f, Math.min(1f, top));
            this.width = Math.max(0f, Math.min(1f - this.left, width));
            this.height = Math.max(0f, Math.min(1f - this.top, height));
            applyBounds();
        });
    }

    /**
     * Converts the stored fractions to a pixel size and margins for the holder, returning false
     * for play to report as "display". On a 1920x1080 WebView, left 0.25, top 0.1, width 0.5,
     * height 0.5 gives 960x540 at margins 480 and 108.
     */
    private boolean applyBounds() {
        if (!PlaybackBounds.valid(left, top, width, height)) return false;
        int measuredWidth = Math.round(web.getWidth() * width);
        int measuredHeight = Math.round(web.getHeight() * height);
        if (!PlaybackBounds.visible(measuredWidth, measuredHeight)) return false;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                measuredWidth, measuredHeight);
        params.leftMargin = Math.round(web.getWidth() * left);
        params.topMargin = Math.round(web.getHeight() * top);
        holder.setLayoutParams(params);
        return true;
    }

    // Letterboxes the video inside the holder, keeping its display aspect ratio.
    private void fit() {
        if (videoWidth <= 0 || videoHeight <= 0 || holder.getWidth() <= 0
                || holder.getHeight() <= 0) return;
        float boundsWidth = holder.getWidth();
        float boundsHeight = holder.getHeight();
        // For a 1000x600 holder and a 1920x1080 video with square pixels, the ratio is 1.778,
        // fittedWidth is min(1000, 1066.7) = 1000 and fittedHeight is 562.5.
        float displayRatio = videoWidth * pixelRatio / videoHeight;
        float fittedWidth = Math.min(boundsWidth, boundsHeight * displayRatio);
        float fittedHeight = fittedWidth / displayRatio;
        // A SurfaceView is resized and centred, at least 1x1 pixel; in the example above it
        // becomes 1000x563.
        if (surface != null) {
            int surfaceWidth = Math.max(1, Math.round(fittedWidth));
            int surfaceHeight = Math.max(1, Math.round(fittedHeight));
            // New layout params are set only when the size changed, which avoids requesting a
            // layout on every callback.
            if (surface.getLayoutParams().width != surfaceWidth
                    || surface.getLayoutParams().height != surfaceHeight) {
                surface.setLayoutParams(new FrameLayout.LayoutParams(
                        surfaceWidth, surfaceHeight, Gravity.CENTER));
            }
            return;
        }
        // A TextureView keeps filling the holder and is scaled about its centre instead; the
        // example gives a scale of 1 by 0.9375.
        Matrix transform = new Matrix();
        transform.setScale(fittedWidth / boundsWidth, fittedHeight / boundsHeight,
                boundsWidth / 2f, boundsHeight / 2f);
        texture.setTransform(transform);
    }

    /**
     * Writes state and session fields only for the current session and then refreshes the string
     * snapshot; any JSON error leaves the previous snapshot in place.
     */
    private void updateDiagnostic(Session current, String state) {
        if (session != current) return;
        try {
            diagnosticFields.put("state", state)
                    .put("surface", surface != null ? "SurfaceView" : "TextureView")
                    .put("mode", current.compatibility ? "compatibility" : "standard")
                    .put("audio_output", current.pcmAudio ? "PCM" : "system")
                    .put("clock_ratio", current.clock.ratio())
                    .put("first_frame", current.firstFrame)
                    .put("width", videoWidth)
                    .put("height", videoHeight);
            // View sizes are recorded only while the holder is shown with a visible size, so a
            // hidden holder's zero sizes do not overwrite the last real ones.
            if (PlaybackBounds.visible(holder.getWidth(), holder.getHeight())
                    && holder.getVisibility() == View.VISIBLE) {
                diagnosticFields.put("view_width", holder.getWidth())
                        .put("view_height", holder.getHeight())
                        .put("render_width", renderView.getWidth())
                        .put("render_height", renderView.getHeight());
            }
            // Player fields are present only while a player exists; video and audio formats are
            // null until tracks are chosen.
            if (player != null) {
                diagnosticFields.put("speed", player.getPlaybackParameters().speed)
                        .put("player_volume", player.getVolume())
                        .put("audio_selected", player.getCurrentTracks()
                                .isTypeSelected(C.TRACK_TYPE_AUDIO));
                Format video = player.getVideoFormat();
                Format audio = player.getAudioFormat();
                if (video != null) diagnosticFields.put("video_mime", video.sampleMimeType);
                if (audio != null) {
                    diagnosticFields.put("audio_mime", audio.sampleMimeType)
                            .put("sample_rate", audio.sampleRate)
                            .put("channels", audio.channelCount);
                }
            }
            diagnostic = diagnosticFields.toString();
        } catch (Exception ignored) {}
    }

    /**
     * Called from the JavaScript thread. It parses the snapshot and overlays current device values
     * such as volume and outputs, so these are fresh on each call; if parsing fails, the snapshot
     * is returned unchanged.
     */
    @JavascriptInterface
    public String diagnostics() {
        try {
            JSONObject current = new JSONObject(diagnostic);
            putDeviceDiagnostics(current);
            return current.toString();
        } catch (Exception ignored) {
            return diagnostic;
        }
    }

    /**
     * Defaults to "standard"; play reads this once per session to set Session.compatibility.
     */
    @JavascriptInterface
    public String decoderMode() {
        return preferences.getString("decoder_mode", "standard");
    }

    /**
     * True only on API 23 and older, when no decoder mode has been saved yet or the
     * playback_active flag was left set because a playback never cleared it.
     */
    @JavascriptInterface
    public boolean safeStart() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                && (!preferences.getBoolean("playback_setup_v2", false)
                || preferences.getBoolean("playback_active", false));
    }

    /**
     * Only the two known modes are stored; saving one also marks setup as done, which removes one
     * of the two reasons safeStart() returns true.
     */
    @JavascriptInterface
    public void setDecoderMode(String mode) {
        if ("standard".equals(mode) || "compatibility".equals(mode)) {
            preferences.edit().putString("decoder_mode", mode)
                    .putBoolean("playback_setup_v2", true).apply();
        }
    }

    /**
     * Stores the current snapshot asynchronously, so a later apply overwrites it with the newer
     * state.
     */
    private void saveDiagnostic() {
        preferences.edit().putString("last_diagnostics", diagnostic).apply();
    }

    /**
     * Returns an object holding device fields only; play uses it to start each session's
     * diagnostics fresh.
     */
    private JSONObject deviceDiagnostics() {
        JSONObject result = new JSONObject();
        putDeviceDiagnostics(result);
        return result;
    }

    private void putDeviceDiagnostics(JSONObject result) {
        try {
            DisplayMetrics metrics = web.getContext().getResources().getDisplayMetrics();
            // Any exception aborts the chain, so the fields after the failing one are missing for
            // that call.
            result.put("app_version", "0.1.45")
                    .put("app_version_code", 46)
                    .put("device_manufacturer", text(Build.MANUFACTURER))
                    .put("device_model", text(Build.MODEL))
                    .put("android_version", text(Build.VERSION.RELEASE))
                    .put("android_api", Build.VERSION.SDK_INT)
                    .put("screen_width", metrics.widthPixels)
                    .put("screen_height", metrics.heightPixels)
                    .put("density_dpi", metrics.densityDpi)
                    .put("audio_outputs", audioOutputs());
            // Stream volume, maximum and mute state are added only when the audio service is
            // available.
            AudioManager audio = (AudioManager) web.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                result.put("audio_volume", audio.getStreamVolume(AudioManager.STREAM_MUSIC))
                        .put("audio_volume_max",
                                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                result.put("audio_muted", audio.isStreamMute(AudioManager.STREAM_MUSIC));
            }
        } catch (Exception ignored) {}
    }

    /**
     * A null or empty build value is replaced by the fixed fallback label, so the diagnostics
     * never hold a blank value.
     */
    private static String text(String value) {
        return value == null || value.length() == 0 ? "未取得" : value;
    }

    /**
     * Lists output devices as labels joined by the separator "、", with each label at most once.
     * Unknown types carry their numeric type, and any exception or empty result ends in the
     * fallback label.
     */
    private String audioOutputs() {
        try {
            AudioManager audio = (AudioManager) web.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) return "未取得";
            StringBuilder result = new StringBuilder();
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                String name;
                switch (device.getType()) {
                    case AudioDeviceInfo.TYPE_HDMI:
                        name = "HDMI";
                        break;
                    case AudioDeviceInfo.TYPE_HDMI_ARC:
                        name = "HDMI ARC";
                        break;
                    case AudioDeviceInfo.TYPE_HDMI_EARC:
                        name = "HDMI eARC";
                        break;
                    case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                        name = "SPDIF/数字输出";
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        name = "蓝牙";
                        break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        name = "有线耳机";
                        break;
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                        name = "扬声器";
                        break;
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        name = "USB 音频";
                        break;
                    default:
                        name = "其它输出（类型 " + device.getType() + "）";
                }
                // Wrapping both the joined list and the label in separators matches whole labels
                // only: with "HDMI、HDMI ARC" already present, a second HDMI device finds "、HDMI、"
                // and is skipped, while a plain substring test would have wrongly matched "HDMI"
                // inside "HDMI ARC".
                if (("、" + result + "、").indexOf("、" + name + "、") < 0) {
                    if (result.length() > 0) result.append("、");
                    result.append(name);
                }
            }
            // When no output devices are listed, the AudioManager routing flags are checked in
            // order, Bluetooth, then wired headset, then speaker.
            if (result.length() > 0) return result.toString();
            if (audio.isBluetoothA2dpOn()) return "蓝牙";
            if (audio.isWiredHeadsetOn()) return "有线耳机";
            if (audio.isSpeakerphoneOn()) return "扬声器";
            return "未取得";
        } catch (Exception ignored) {}
        return "未取得";
    }

    /**
     * Saves diagnostics while a session exists and clears the active-playback flag asynchronously;
     * it runs on end, failure, teardown and backgrounding.
     */
    private void markInactive() {
        if (session != null) saveDiagnostic();
        preferences.edit().putBoolean("playback_active", false).apply();
    }

    /**
     * Events from a replaced session are dropped; otherwise the event name becomes the stored
     * state, is persisted and is sent to the page.
     */
    private void event(Session current, String name) {
        if (session != current) return;
        updateDiagnostic(current, name);
        saveDiagnostic();
        send(current.id, name);
    }

    /**
     * Both arguments are quoted as JSON strings, and the call does nothing in the page when
     * window.DoudouPlayer is not defined.
     */
    private void send(String id, String name) {
        if (destroyed) return;
        web.evaluateJavascript("window.DoudouPlayer&&window.DoudouPlayer.event("
                + JSONObject.quote(id) + "," + JSONObject.quote(name) + ")", null);
    }

    /**
     * Removes only the pending first-frame runnable and nulls the field, which resume and onResume
     * check before re-arming.
     */
    private void clearTimeout() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }

    /**
     * Sets player to null before release, so any callback that runs during release fails the
     * player == currentPlayer check. The output is muted and the view detached first.
     */
    private void releasePlayer() {
        // The timeout is cleared first so no retry can target the player being released.
        clearTimeout();
        ExoPlayer current = player;
        player = null;
        if (current != null) {
            current.setVolume(0f);
            if (surface != null) current.clearVideoSurfaceView(surface);
            else current.clearVideoTextureView(texture);
            current.release();
        }
    }

    /**
     * Moves to background mode: the player is paused and the timeout cancelled, but wantsPlay is
     * kept so onResume can restore playback.
     */
    void onPause() {
        background = true;
        clearTimeout();
        if (session != null) session.clock.reset();
        if (player != null) player.pause();
        markInactive();
    }

    /**
     * Restarts only a session that has a player and still wants playback; the active flag is
     * rewritten synchronously as in play before playback continues.
     */
    void onResume() {
        background = false;
        if (session == null || player == null || !session.wantsPlay) return;
        if (!preferences.edit().putBoolean("playback_active",
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && !session.live).commit()) {
            fail(session, "settings", 0);
            return;
        }
        player.play();
        // A source that had not shown a frame before backgrounding gets a fresh 25 s timeout,
        // replacing the one onPause cancelled.
        if (!session.firstFrame) armFirstFrameTimeout(session, player);
    }

    /**
     * Setting destroyed first makes posted tasks, the progress loop and listener checks stop.
     */
    void destroy() {
        destroyed = true;
        // Removes every pending task, including queued JavascriptInterface work, the progress loop
        // and the first-frame timeout.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        markInactive();
        session = null;
        holder.setVisibility(View.GONE);
    }
}
