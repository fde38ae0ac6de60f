package rocks.aston.doudoutv;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test stand-in for the device's WebView: Robolectric's keeps only the last evaluated script and
 * never gets a size, so this one records every script and lets layout size the view.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Iteration works on a snapshot, so tests can stream the list while scripts are still being
     * added.
     */
    final List<String> scripts = new CopyOnWriteArrayList<>();
    @RealObject private WebView real;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // The parent call still runs, so Robolectric's own last-script record is kept.
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // This calls View's own setFrame past the shadow chain, so layout gives the view a real
        // size for the holder to be placed against.
        return reflector(ViewReflector.class, real).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
