package rocks.aston.doudoutv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: `mvn -q test -Dtest=AppStart [-Dplay=URL]` launches MainActivity and, with
 * a URL, makes the page's play request and prints every script the bridge sends the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // With no proxy, the update check counts as done and nothing leaves this machine.
        AppRun app = new AppRun();
        System.out.println("页面已加载：" + app.page.getLastLoadedUrl());
        System.out.println("已注册接口 PlayerBridge：" + app.bridge.diagnostics());
        String url = System.getProperty("play");
        if (url == null) return;
        // The request holds only the one URL in "urls".
        app.play("start", new JSONObject().put("urls", new JSONArray().put(url)).toString());
        // An array, so the lambda can advance the count of printed scripts.
        int[] printed = {0};
        // Prints new scripts on every step and stops at "ended" or "error", within 60 s of
        // simulated time.
        boolean finished = app.runUntil(() -> {
            while (printed[0] < app.page.scripts.size()) {
                System.out.println(app.page.scripts.get(printed[0]++));
            }
            return app.sent("\"ended\"") || app.sent("\"error\"");
        }, 60000);
        System.out.println(finished ? "播放结束" : "60 秒内未结束");
    }
}
