package com.peltevel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's single activity: Capacitor's bridge with the five native plugins. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(AudioHubPlugin.class);
        registerPlugin(NativeSpeechRecognizerPlugin.class);
        registerPlugin(PeltevelBillingPlugin.class);
        registerPlugin(PeltevelInsetsPlugin.class);
        registerPlugin(PeltevelMedia3Plugin.class);
        super.onCreate(savedInstanceState);
    }
}
