/*
 * Reports the window's display-cutout safe insets and system-bar insets to JS in
 * density-independent pixels, plus density, rotation and orientation. load installs a decor-view
 * listener that rebuilds the payload with read on each insets dispatch and sends an "insets" event
 * only when its string form differs from the last one sent; get returns a fresh read on demand
 * without touching that stored payload. handleOnDestroy removes the listener.
 */
package com.peltevel.app;

import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pushes Android window insets (display cutout + system bars, in dp) to JS as
 * 'insets' events. Emits only when the values actually change.
 */
@CapacitorPlugin(name = "PeltevelInsets")
public class PeltevelInsetsPlugin extends Plugin {

    private View.OnApplyWindowInsetsListener insetsListener;
    /**
     * Last payload sent as an event, compared by its toString; only the listener writes it.
     */
    private JSObject lastPayload;

    @Override
    public void load() {
        super.load();
        // Listen for window insets changes on the decor view.
        try {
            // If the activity or window is unavailable at load, the exception is swallowed and no
            // events are ever sent, though get can still work later.
            View decor = getActivity().getWindow().getDecorView();
            insetsListener = (view, insets) -> {
                try {
                    JSObject out = read();
                    if (out != null) {
                        String s = out.toString();
                        // On the first dispatch the comparison is against "", which a JSON object
                        // string never equals, so the first payload is always sent.
                        String prev = lastPayload == null ? "" : lastPayload.toString();
                        if (!s.equals(prev)) {
                            lastPayload = out;
                            notifyListeners("insets", out);
                        }
                    }
                } catch (Throwable ignored) {}
                // The listener only observes; the decor view still applies the insets itself.
                return view.onApplyWindowInsets(insets);
            };
            decor.setOnApplyWindowInsetsListener(insetsListener);
        } catch (Throwable ignored) {}
    }

    @PluginMethod
    public void get(PluginCall call) {
        JSObject out = read();
        if (out == null) { call.reject("insets_unavailable"); return; }
        call.resolve(out);
    }

    private JSObject read() {
        try {
            View decor = getActivity().getWindow().getDecorView();
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // A zero or negative density falls back to 1 so the pixel-to-dp divisions below stay
            // finite.
            float density = dm.density > 0 ? dm.density : 1f;

            int cutL = 0, cutR = 0, cutT = 0, cutB = 0;
            int barL = 0, barR = 0, barT = 0, barB = 0;
            // Below API 28 every inset stays 0, yet a payload is still returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets insets = decor.getRootWindowInsets();
                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        cutL = cutout.getSafeInsetLeft();
                        cutR = cutout.getSafeInsetRight();
                        cutT = cutout.getSafeInsetTop();
                        cutB = cutout.getSafeInsetBottom();
                    }
                    // API 30 and later read systemBars insets; older versions use the per-side
                    // system-window getters.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets s = insets.getInsets(WindowInsets.Type.systemBars());
                        barL = s.left; barR = s.right; barT = s.top; barB = s.bottom;
                    } else {
                        barL = insets.getSystemWindowInsetLeft();
                        barR = insets.getSystemWindowInsetRight();
                        barT = insets.getSystemWindowInsetTop();
                        barB = insets.getSystemWindowInsetBottom();
                    }
                }
            }
            // The wider horizontal cutout, e.g. cutL 0 and cutR 96 at density 3 gives cutoutMaxX
            // 32.
            int cutMax = Math.max(cutL, cutR);

            JSObject out = new JSObject();
            // Each value is rounded to whole dp, e.g. 80 px at density 2.75 is 29.09 and becomes
            // 29.
            out.put("cutoutLeft",   Math.round(cutL / density));
            out.put("cutoutRight",  Math.round(cutR / density));
            out.put("cutoutTop",    Math.round(cutT / density));
            out.put("cutoutBottom", Math.round(cutB / density));
            out.put("cutoutMaxX",   Math.round(cutMax / density));
            out.put("barLeft",      Math.round(barL / density));
            out.put("barRight",     Math.round(barR / density));
            out.put("barTop",       Math.round(barT / density));
            out.put("barBottom",    Math.round(barB / density));
            out.put("density", density);
            out.put("rotation", getRotation());
            // Orientation comes from the display metrics, separate from the rotation value.
            out.put("landscape", dm.widthPixels > dm.heightPixels);
            return out;
        } catch (Throwable ignored) {
            // A null result makes get reject and makes the listener skip sending.
            return null;
        }
    }

    private int getRotation() {
        // Returns -1 when the display cannot be read, so JS can tell that apart from the real
        // rotation values 0 to 3.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return getActivity().getDisplay().getRotation();
            }
            return getActivity().getWindowManager().getDefaultDisplay().getRotation();
        } catch (Throwable ignored) { return -1; }
    }

    @Override
    protected void handleOnDestroy() {
        try {
            if (insetsListener != null) {
                // Clearing the decor view's listener stops further insets events after the plugin
                // is destroyed.
                getActivity().getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
                insetsListener = null;
            }
        } catch (Throwable ignored) {}
        super.handleOnDestroy();
    }
}
