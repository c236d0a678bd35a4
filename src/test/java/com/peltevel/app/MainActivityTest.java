/*
 * Starts the app host, checks that the bridge holds a plugin instance for each of the five listed
 * names, and then sends one page call through the bridge to the insets plugin. The host is stopped
 * after each test.
 */
package com.peltevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void bridgeComesUpWithTheFivePluginsLoaded() throws Exception {
        host.start();
        Bridge bridge = host.activity().getBridge();
        for (String plugin : new String[] {"AudioHub", "NativeSpeechRecognizer", "PeltevelBilling",
                "PeltevelInsets", "HifzlyMedia3"}) {
            // The plugin name is the assertion message, so a failure names the plugin that has no
            // instance.
            assertNotNull(plugin, bridge.getPlugin(plugin).getInstance());
        }
        // The page's call crosses the live bridge and its answer comes back.
        assertEquals(1.0, host.call("PeltevelInsets.get", "{}").getDouble("density"), 0);
    }
}
