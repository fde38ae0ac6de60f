package rocks.aston.doudoutv;

import android.os.Build;

import androidx.media3.common.MimeTypes;

final class PlaybackCodecPolicy {
    /**
     * True in compatibility mode, or for live streams on API 23 and lower.
     */
    static boolean pcmAudio(boolean compatibility, boolean live, int sdkInt) {
        // Old devices' audio paths often fail on float output for live streams.
        return compatibility || (live && sdkInt <= Build.VERSION_CODES.M);
    }

    static boolean allowsDecoder(String mimeType) {
        // Dolby Vision gets no decoder, so such streams play through their HEVC/AVC base layer.
        return !MimeTypes.VIDEO_DOLBY_VISION.equals(mimeType);
    }

    static boolean allowsInMode(String mimeType, String decoderName, boolean restricted) {
        // Restricted audio is decoded in software only; video decoders are never restricted.
        if (!restricted || !MimeTypes.isAudio(mimeType)) return true;
        // The OMX.google. and c2.android. prefixes mark the platform's software decoders; any
        // other audio decoder is refused.
        return decoderName.startsWith("OMX.google.") || decoderName.startsWith("c2.android.");
    }

    /**
     * Codes outside 2000..5999, such as 1000 or 6000, fall through to "playback".
     */
    static String failureKind(int errorCode) {
        // The ranges follow PlaybackException's error code groups.
        if (errorCode >= 4000 && errorCode < 5000) return "decoder";
        if (errorCode >= 2000 && errorCode < 3000) return "network";
        if (errorCode >= 3000 && errorCode < 4000) return "source";
        if (errorCode >= 5000 && errorCode < 6000) return "audio";
        return "playback";
    }
}
