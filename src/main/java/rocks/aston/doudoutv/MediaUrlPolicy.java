package rocks.aston.doudoutv;

import java.net.URI;
import java.net.URISyntaxException;

final class MediaUrlPolicy {
    static boolean valid(String url) {
        // Null or over 4096 characters is rejected before parsing.
        if (url == null || url.length() > 4096) return false;
        try {
            // A URL the URI parser rejects, for example a space in the host, fails here.
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // Only network sources that ExoPlayer's HTTP data source can open are played.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null;
        } catch (URISyntaxException error) {
            return false;
        }
    }
}
