package rocks.aston.doudoutv;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** The launcher activity: the page in a WebView, with the video holder laid over it. */
public final class MainActivity extends Activity {
    private PlayerBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        WebView web = new WebView(this);
        // The page needs JavaScript to call the bridge.
        web.getSettings().setJavaScriptEnabled(true);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the WebView so the video draws above the page; PlayerBridge places it.
        FrameLayout holder = new FrameLayout(this);
        root.addView(holder);
        setContentView(root);
        bridge = new PlayerBridge(web, holder);
        // The page and the tests look the bridge up by the name "PlayerBridge".
        web.addJavascriptInterface(bridge, "PlayerBridge");
        web.loadUrl("file:///android_asset/index.html");
        // Starts after the views are set up; any network check runs off the main thread.
        new AppUpdater(this).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bridge.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override
    protected void onDestroy() {
        // The bridge is released before the activity's own teardown.
        bridge.destroy();
        super.onDestroy();
    }
}
