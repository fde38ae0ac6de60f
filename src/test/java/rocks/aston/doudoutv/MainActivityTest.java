/*
 * Checks the layout MainActivity builds through AppRun. The page URL is loaded, the bundled
 * index.html defines window.DoudouPlayer, and the bridge is registered.
 */
package rocks.aston.doudoutv;

import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePageTheBridgeAndTheHiddenHolderAboveIt() throws Exception {
        AppRun app = new AppRun();
        assertEquals("file:///android_asset/index.html", app.page.getLastLoadedUrl());
        try (InputStream page = app.controller.get().getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("window.DoudouPlayer"));
        }
        assertNotNull(app.bridge);
        ViewGroup root = (ViewGroup) app.web.getParent();
        // A later index in the same parent means the holder draws above the page.
        assertTrue(root.indexOfChild(app.holder) > root.indexOfChild(app.web));
        // The holder starts hidden before any play request.
        assertEquals(View.GONE, app.holder.getVisibility());
    }
}
