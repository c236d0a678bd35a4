/*
 * Checks the insets plugin. get reads the current window state, and once a listener is added,
 * rotations emit an insets event only when the values change, while the decor view keeps applying
 * window insets on its own.
 */
package com.peltevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PeltevelInsetsPluginTest {

    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void getReadsTheInsetsAndChangesAreEmittedOnce() throws Exception {
        host.start();
        JSONObject now = host.call("PeltevelInsets.get", "{}");
        // A fresh activity starts in portrait with no top bar inset.
        assertFalse(now.getBoolean("landscape"));
        assertEquals(0, now.getInt("barTop"));
        host.run("{'call':'PeltevelInsets.addListener','options':{'eventName':'insets'}}");
        // While the plugin listens, the decor view still lays itself out by the insets it gets.
        View decor = host.activity().getWindow().getDecorView();
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).build());
        // mFrameOffsets is a private decor view field read by reflection; a top of 24 shows that
        // the decor view applied the status-bar inset despite the plugin's listener.
        assertEquals(24, ReflectionHelpers.<Rect>getField(decor, "mFrameOffsets").top);
        assertTrue(host.run("{'rotate':'land'}").stream().anyMatch(l -> l.startsWith("event PeltevelInsets.insets ")));
        JSONObject land = host.last("event PeltevelInsets.insets");
        assertTrue(land.getBoolean("landscape"));
        // 1 is Surface.ROTATION_90.
        assertEquals(1, land.getInt("rotation"));
        // Insets applied again with the same values are not emitted again.
        assertTrue(host.run("{'rotate':'land'}").isEmpty());
        // Turning back to portrait changes the values, so an event is emitted again.
        assertFalse(host.run("{'rotate':'port'}").isEmpty());
        assertFalse(host.last("event PeltevelInsets.insets").getBoolean("landscape"));
    }
}
