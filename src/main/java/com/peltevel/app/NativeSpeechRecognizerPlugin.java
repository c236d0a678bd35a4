package com.peltevel.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "NativeSpeechRecognizer",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class NativeSpeechRecognizerPlugin extends Plugin {

    private static final String TAG = "NativeSpeechRec";

    private SpeechRecognizer recognizer;
    private Intent recognizerIntent;
    private boolean active = false;
    private boolean usingOnDevice = false;
    private String locale = "ar-SA";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingRestart;
    private int consecutiveErrors = 0;

    /**
     * On-device Quran-aware matcher. Receives every partial and final
     * transcript from SpeechRecognizer and emits a per-word state via the
     * "matchUpdate" event.
     */
    private final QuranMatcher matcher = new QuranMatcher();
    /**
     * Single background executor that runs matcher work off the
     * mainHandler thread. Recognizer calls stay on mainHandler, while
     * transcripts are submitted here and the matcher thread feeds the
     * result back via mainHandler.post.
     */
    private final ExecutorService matcherExec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeltevelMatcher");
        t.setPriority(Thread.NORM_PRIORITY - 1); // yield to audio + speech service
        t.setDaemon(true);
        return t;
    });
    private volatile boolean matcherEnabled = false;

    /**
     * Volumes saved before muting the SYSTEM + NOTIFICATION streams during a
     * session. They are restored when the session ends so ringtones,
     * notifications and other apps are not silenced after we stop listening.
     */
    private AudioManager beepAudioManager;
    private int savedSystemVolume = -1;
    private int savedNotificationVolume = -1;
    private boolean beepStreamsMuted = false;

    // ─── Parasitic audio reservoir ──────────────────────────────────
    // The SpeechRecognizer fires onBufferReceived with raw PCM frames
    // (16-bit mono, typically 16kHz) as it's listening. We use this
    // as a "free" audio tap — the same samples the recognizer is already
    // processing get copied into our ring buffer for Tajweed analysis,
    // without opening a second mic handle.
    private static final int PARASITIC_RING_BYTES = 160_000;    // 5s @ 16kHz mono
    private static final long PARASITIC_MIN_BYTES_FOR_EMIT = 64_000; // ~2.0s
    private static final long PARASITIC_EMIT_INTERVAL_MS = 3000; // ≤ 1 emit / 3s
    private final Object parasiticLock = new Object();
    private final byte[] parasiticRing = new byte[PARASITIC_RING_BYTES];
    private int parasiticHead = 0;       // write pointer (byte address)
    private int parasiticFilled = 0;     // bytes currently valid (≤ ring size)
    private int parasiticSampleRate = 16000;
    private long parasiticLastEmitMs = 0;
    private long parasiticBufferCount = 0;

    /**
     * Monotonic session generation. Bumped every time a recognizer is built
     * and attached to each partial/final result, so JS can filter out
     * results from an earlier recognizer session.
     */
    private volatile int currentSessionGen = 0;

    private final RecognitionListener listener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            notifyListeners("ready", new JSObject());
        }

        @Override
        public void onBeginningOfSpeech() {
            // No-op.
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // Ignored.
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            // Called by Android's SpeechRecognizer with the audio chunk it
            // just consumed. We copy it into our ring so the Tajweed worker
            // can analyze "what the user just said" without ever opening a
            // second mic handle.
            if (buffer == null || buffer.length == 0) return;
            parasiticBufferCount++;
            // Keep only the last bytes that fit — older samples get dropped.
            int len = buffer.length;
            // A chunk larger than the whole ring keeps only its newest 160,000 bytes. srcOff skips
            // the older leading part, so the ring always ends with the latest samples.
            int keep = Math.min(len, parasiticRing.length);
            int srcOff = len - keep;
            synchronized (parasiticLock) {
                // Split the copy at the ring's end so a chunk can wrap. With head 150,000 and keep
                // 20,000, the first 10,000 bytes fill the tail, the other 10,000 land at offset 0,
                // and head becomes 10,000.
                int firstCopy = Math.min(keep, parasiticRing.length - parasiticHead);
                System.arraycopy(buffer, srcOff, parasiticRing, parasiticHead, firstCopy);
                if (keep > firstCopy) {
                    System.arraycopy(buffer, srcOff + firstCopy, parasiticRing, 0, keep - firstCopy);
                }
                parasiticHead = (parasiticHead + keep) % parasiticRing.length;
                // filled saturates at the ring size. Once it equals the ring length, head marks
                // the oldest byte rather than the next free slot past valid data.
                parasiticFilled = Math.min(parasiticFilled + keep, parasiticRing.length);
            }
            long now = System.currentTimeMillis();
            // Emits are throttled to one per 3000 ms and need at least 64,000 buffered bytes.
            // Because start() sets the last-emit time to 0, the first emit fires as soon as 2 s of
            // audio has accumulated.
            if (parasiticFilled >= PARASITIC_MIN_BYTES_FOR_EMIT
                    && (now - parasiticLastEmitMs) >= PARASITIC_EMIT_INTERVAL_MS) {
                parasiticLastEmitMs = now;
                // Tiny event — JS just gets stats; the actual PCM stays in
                // the ring and is pulled on-demand by JS via getAudioSnapshot.
                JSObject ev = new JSObject();
                ev.put("filledBytes", parasiticFilled);
                ev.put("sampleRate", parasiticSampleRate);
                ev.put("bufferCount", parasiticBufferCount);
                notifyListeners("audioBufferAvailable", ev);
            }
        }

        @Override
        public void onEndOfSpeech() {
            notifyListeners("speechEnd", new JSObject());
        }

        @Override
        public void onError(int error) {
            consecutiveErrors++;
            JSObject data = new JSObject();
            data.put("code", error);
            data.put("message", errorMessage(error));
            data.put("fatal", isFatal(error));
            notifyListeners("error", data);

            // Always auto-restart while session is "active" unless the error is
            // truly unrecoverable (permission denied, audio capture failure).
            if (!active || isFatal(error)) return;

            // Wait longer when the recognizer reports it is busy.
            long delay = (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
                    ? 300
                    : 30;
            scheduleRestart(delay);
        }

        @Override
        public void onResults(Bundle results) {
            consecutiveErrors = 0;
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty()) {
                // Only the top hypothesis is used, although the intent asks for up to 3.
                String transcript = matches.get(0);
                // Final results drive the matcher's commit path.
                dispatchToMatcher(transcript, true);
                JSObject data = new JSObject();
                data.put("transcript", transcript);
                data.put("isFinal", true);
                data.put("sessionGen", currentSessionGen);
                notifyListeners("finalResult", data);
            }
            // Always restart so listening continues after each utterance.
            if (active) {
                scheduleRestart(10);
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            consecutiveErrors = 0;
            ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty()) {
                String partial = matches.get(0);
                // Empty partials are dropped, so neither the UI nor the matcher sees blank
                // updates.
                if (partial != null && !partial.isEmpty()) {
                    // Same partial the UI receives feeds the matcher.
                    dispatchToMatcher(partial, false);
                    JSObject data = new JSObject();
                    data.put("transcript", partial);
                    data.put("isFinal", false);
                    data.put("sessionGen", currentSessionGen);
                    notifyListeners("partialResult", data);
                }
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            // no-op
        }
    };

    // ────────────────────── Parasitic audio reservoir API ──────────────

    /**
     * Returns a snapshot of the last ~5s of audio the recognizer is already
     * processing. Copies the ring into a fresh byte[] so JS can encode it
     * without racing the recognizer's onBufferReceived writes.
     *
     * Resolves: { pcmBase64, sampleRate, bytes, bufferCount }
     */
    @PluginMethod
    public void getAudioSnapshot(PluginCall call) {
        byte[] copy;
        int filled;
        int sr;
        long bc;
        synchronized (parasiticLock) {
            filled = parasiticFilled;
            copy = new byte[filled];
            if (filled > 0) {
                // This single copy from offset 0 relies on the writer never wrapping before filled
                // reaches the ring size. Any reset of head must also reset filled.
                if (filled < parasiticRing.length) {
                    // Not yet wrapped — single copy from offset 0.
                    System.arraycopy(parasiticRing, 0, copy, 0, filled);
                } else {
                    // Wrapped — oldest sample sits at parasiticHead.
                    int tail = parasiticRing.length - parasiticHead;
                    System.arraycopy(parasiticRing, parasiticHead, copy, 0, tail);
                    System.arraycopy(parasiticRing, 0, copy, tail, parasiticHead);
                }
            }
            sr = parasiticSampleRate;
            bc = parasiticBufferCount;
            // Reset the ring so the next snapshot only sees fresh audio.
            parasiticHead = 0;
            parasiticFilled = 0;
        }
        JSObject out = new JSObject();
        // Nothing is encoded when no audio is buffered. The "bytes" field carries the actual
        // length of the decoded payload.
        out.put("pcmBase64", filled == 0 ? "" :
            android.util.Base64.encodeToString(copy, android.util.Base64.NO_WRAP));
        out.put("sampleRate", sr);
        out.put("bytes", filled);
        out.put("bufferCount", bc);
        call.resolve(out);
    }

    // ────────────────────── Peltevel-matcher API ─────────────────────────

    /** Pushes the expected ayah into the matcher and enables matching. */
    @PluginMethod
    public void setExpectedVerse(PluginCall call) {
        final String verseKey = call.getString("verseKey", "");
        final JSArray wordsArr = call.getArray("words");
        final JSArray nextWordsArr = call.getArray("nextWords");
        try {
            final String[] words = jsArrayToStringArray(wordsArr);
            final String[] nextWords = jsArrayToStringArray(nextWordsArr);
            // Run off the main thread.
            matcherExec.submit(() -> {
                try { matcher.setExpectedVerse(verseKey, words, nextWords); }
                catch (Throwable t) { Log.w(TAG, "setExpectedVerse matcher err", t); }
            });
            matcherEnabled = true;
            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("count", words.length);
            call.resolve(out);
        } catch (Throwable t) {
            call.reject("setExpectedVerse failed: " + t.getMessage());
        }
    }

    @PluginMethod
    public void resetMatch(PluginCall call) {
        matcherExec.submit(() -> matcher.resetMatch());
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    @PluginMethod
    public void disableMatcher(PluginCall call) {
        // This blocks only new dispatches. Matcher tasks already queued still run and may still
        // post matchUpdate events.
        matcherEnabled = false;
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    @PluginMethod
    public void setRerouteThreshold(PluginCall call) {
        // The threshold defaults to 12 when JS omits it.
        final Integer t = call.getInt("threshold", 12);
        matcherExec.submit(() -> matcher.setRerouteThreshold(t));
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /**
     * Runs the on-device Tajweed analyzer on the matcher executor and
     * resolves with its report under "ai_feedback". Rejects if the
     * analyzer throws.
     */
    @PluginMethod
    public void analyzeTajweed(PluginCall call) {
        final String expectedText = call.getString("expectedText", "");
        final String transcript = call.getString("transcript", "");
        // The call is resolved or rejected from the matcher thread, after any matcher work queued
        // before it.
        matcherExec.submit(() -> {
            try {
                org.json.JSONObject report =
                    TajweedAnalyzer.analyze(expectedText, transcript);
                JSObject aiFeedback = JSObject.fromJSONObject(report);
                JSObject out = new JSObject();
                out.put("ai_feedback", aiFeedback);
                out.put("transcript", transcript);
                out.put("expected_text", expectedText);
                out.put("verse_key", call.getString("verseKey", ""));
                out.put("offline", true);
                call.resolve(out);
            } catch (Throwable t) {
                Log.w(TAG, "analyzeTajweed err", t);
                call.reject("analyzeTajweed failed: " + t.getMessage());
            }
        });
    }

    // A null array yields an empty array, and null elements become empty strings. Any failure
    // while reading returns an empty array, so the caller sees count 0 rather than an error.
    private static String[] jsArrayToStringArray(JSArray arr) {
        if (arr == null) return new String[0];
        try {
            int n = arr.length();
            String[] out = new String[n];
            for (int i = 0; i < n; i++) {
                Object v = arr.get(i);
                out[i] = (v == null) ? "" : v.toString();
            }
            return out;
        } catch (Throwable t) {
            return new String[0];
        }
    }

    /** Runs match on the matcher executor, then posts the result back to
     *  mainHandler so notifyListeners fires on the UI thread. This is
     *  the plug-and-play path: zero extra calls from JS, the same
     *  partial it ingests is the one the UI renders. */
    private void dispatchToMatcher(final String transcript, final boolean isFinal) {
        // Transcripts are dropped, not queued, until setExpectedVerse has enabled the matcher.
        // Null or empty transcripts are also skipped.
        if (!matcherEnabled) return;
        if (transcript == null || transcript.isEmpty()) return;
        matcherExec.submit(() -> {
            try {
                QuranMatcher.Result r = matcher.process(transcript);
                JSObject out = new JSObject();
                out.put("verseKey", r.verseKey == null ? "" : r.verseKey);
                out.put("currentWordIdx", r.currentWordIdx);
                out.put("matchedCount", r.matchedCount);
                out.put("totalWords", r.totalWords);
                out.put("nextHeadSim", r.nextHeadSim);
                out.put("misses", r.misses);
                out.put("needsReroute", r.needsReroute);
                out.put("isFinal", isFinal);
                JSArray statuses = new JSArray();
                if (r.wordStatus != null) {
                    for (String s : r.wordStatus) statuses.put(s);
                }
                out.put("wordStatus", statuses);
                // The result is built on the matcher thread, but listeners are notified from the
                // main thread.
                mainHandler.post(() -> notifyListeners("matchUpdate", out));
            } catch (Throwable t) {
                Log.w(TAG, "matcher dispatch err", t);
            }
        });
    }

    // ─────────────────────── JS surface ────────────────────────────

    @PluginMethod
    public void isAvailable(PluginCall call) {
        call.resolve(diagnose());
    }

    /**
     * Returns a diagnostic snapshot so JS can decide whether to fall
     * back to cloud STT. `services` is the list of package names that
     * respond to ACTION_RECOGNIZE_SPEECH or provide a RecognitionService.
     */
    @PluginMethod
    public void diagnose(PluginCall call) {
        call.resolve(diagnose());
    }

    private JSObject diagnose() {
        JSObject res = new JSObject();
        res.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        res.put("sdk", Build.VERSION.SDK_INT);
        res.put("micPermission",
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);
        boolean onDevice = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
            } catch (Throwable ignored) {}
        }
        res.put("onDevice", onDevice);

        // Enumerate every package that responds to a speech recognition intent
        JSArray pkgs = new JSArray();
        try {
            Intent probe = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            List<ResolveInfo> activities = getContext().getPackageManager()
                .queryIntentActivities(probe, 0);
            if (activities != null) {
                for (ResolveInfo info : activities) {
                    // A package that exposes both an activity and a service appears twice in the
                    // list.
                    if (info.activityInfo != null) pkgs.put(info.activityInfo.packageName);
                }
            }
            // Also check raw RecognitionService providers
            Intent svcProbe = new Intent(RecognitionService.SERVICE_INTERFACE);
            List<ResolveInfo> services = getContext().getPackageManager()
                .queryIntentServices(svcProbe, 0);
            if (services != null) {
                for (ResolveInfo info : services) {
                    if (info.serviceInfo != null) pkgs.put(info.serviceInfo.packageName);
                }
            }
        } catch (Throwable ignored) {}
        res.put("services", pkgs);

        // Report whether the Google app is installed so JS can hint the user
        // toward installing it.
        boolean googleInstalled = false;
        try {
            getContext().getPackageManager().getPackageInfo("com.google.android.googlequicksearchbox", 0);
            googleInstalled = true;
        } catch (Throwable ignored) {}
        res.put("googleAppInstalled", googleInstalled);
        return res;
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // When the permission is already granted, the call resolves at once without showing a
        // prompt.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject res = new JSObject();
            res.put("granted", true);
            call.resolve(res);
            return;
        }
        requestPermissionForAlias("microphone", call, "permissionCallback");
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        JSObject res = new JSObject();
        // The callback reports the current state, so a denial resolves with granted false rather
        // than rejecting.
        res.put("granted", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(res);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("RECORD_AUDIO permission not granted");
            return;
        }
        // These checks happen before any state changes, so a rejected start leaves the previous
        // session untouched.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("NO_SPEECH_SERVICE: No speech recognition service is installed on this device. "
                + "Please install the Google app from the Play Store (com.google.android.googlequicksearchbox) "
                + "and enable 'Voice input' in Settings → Languages & input.");
            return;
        }

        locale = call.getString("locale", "ar-SA");
        // Prefer on-device recognizer by default.
        boolean preferOnDevice = Boolean.TRUE.equals(call.getBoolean("forceOnDevice", true));
        consecutiveErrors = 0;

        // Reset parasitic audio reservoir — each session starts from a
        // clean window.
        synchronized (parasiticLock) {
            parasiticHead = 0;
            parasiticFilled = 0;
            parasiticLastEmitMs = 0;
            parasiticBufferCount = 0;
        }

        // The order matters here. The old engine is torn down before the new one is built, the
        // listener is attached before listening starts, and the intent is built after
        // buildRecognizer has set usingOnDevice. active must be true before startListening so that
        // early callbacks schedule restarts.
        mainHandler.post(() -> {
            try {
                destroyRecognizerInternal();
                buildRecognizer(preferOnDevice);
                recognizer.setRecognitionListener(listener);
                recognizerIntent = buildIntent(locale, usingOnDevice);
                active = true;
                muteBeepStreams();
                recognizer.startListening(recognizerIntent);
                JSObject res = new JSObject();
                res.put("started", true);
                res.put("onDevice", usingOnDevice);
                call.resolve(res);
            } catch (Throwable t) {
                Log.e(TAG, "start failed", t);
                call.reject("start failed: " + t.getMessage());
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        mainHandler.post(() -> {
            // active is cleared first so that an onError or onResults already queued on the main
            // thread does not schedule a new restart. The pending restart is then removed.
            active = false;
            // A cleared pendingRestart lets scheduleRestart start from scratch next time.
            if (pendingRestart != null) { mainHandler.removeCallbacks(pendingRestart); pendingRestart = null; }
            destroyRecognizerInternal();
            restoreBeepStreams();
            JSObject res = new JSObject();
            res.put("stopped", true);
            call.resolve(res);
        });
    }

    /**
     * Hard reset — destroys the recognizer if alive AND clears all session
     * state. Used as the "panic button" from JS when something gets wedged.
     * More aggressive than `stop()`: it also disables the matcher and
     * cancels the recognizer before destroying it.
     */
    @PluginMethod
    public void forceReset(PluginCall call) {
        mainHandler.post(() -> {
            active = false;
            matcherEnabled = false;
            if (pendingRestart != null) { mainHandler.removeCallbacks(pendingRestart); pendingRestart = null; }
            if (recognizer != null) {
                // This cancel runs before destroyRecognizerInternal, which also stops and cancels
                // the engine.
                try { recognizer.cancel(); } catch (Throwable ignored) {}
            }
            destroyRecognizerInternal();
            restoreBeepStreams();
            try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            JSObject res = new JSObject();
            res.put("reset", true);
            call.resolve(res);
        });
    }

    /**
     * Pre-builds a SpeechRecognizer instance before the first `start()` so
     * Android's speech stack is warmed up. Does nothing if a recognizer
     * already exists or a session is active. Does NOT start listening.
     */
    @PluginMethod
    public void prewarm(PluginCall call) {
        mainHandler.post(() -> {
            try {
                // prewarm resolves with warmed false and a reason instead of replacing an existing
                // engine or touching a live session.
                if (recognizer != null || active) {
                    JSObject res = new JSObject();
                    res.put("warmed", false);
                    res.put("reason", recognizer != null ? "already_built" : "session_active");
                    call.resolve(res);
                    return;
                }
                boolean avail = SpeechRecognizer.isRecognitionAvailable(getContext());
                boolean onDevice = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
                    } catch (Throwable ignored) {}
                }
                try {
                    // prewarm always builds the default engine, never the on-device one. It also
                    // bumps the session generation.
                    buildRecognizer(false);
                } catch (Throwable t) {
                    Log.w(TAG, "prewarm build failed", t);
                }
                JSObject res = new JSObject();
                res.put("warmed", recognizer != null);
                res.put("available", avail);
                res.put("onDevice", onDevice);
                call.resolve(res);
            } catch (Throwable t) {
                Log.w(TAG, "prewarm failed", t);
                // Failures still resolve, with an empty object, so JS never sees a rejection from
                // prewarm.
                call.resolve(new JSObject());
            }
        });
    }

    /**
     * Opens the Play Store listing of the Google app. JS calls this when
     * `diagnose().available` is false so the user has a one-tap path to
     * install recognition services.
     */
    @PluginMethod
    public void openInstallSpeechServices(PluginCall call) {
        try {
            Intent market = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(market);
        } catch (Throwable t) {
            // No Play Store on the device — fall back to the web URL
            try {
                Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox"));
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(web);
            } catch (Throwable ignored) {}
        }
        // The call resolves with ok true whether or not either activity could be opened.
        JSObject res = new JSObject();
        res.put("ok", true);
        call.resolve(res);
    }

    /**
     * Opens the system "Voice input" settings page, or the generic input
     * method settings if that page can't be opened.
     */
    @PluginMethod
    public void openVoiceInputSettings(PluginCall call) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_VOICE_INPUT_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Throwable t) {
            try {
                Intent fallback = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
            } catch (Throwable ignored) {}
        }
        // The call resolves with ok true whether or not either settings page opened.
        JSObject res = new JSObject();
        res.put("ok", true);
        call.resolve(res);
    }

    /**
     * Probes whether Android's on-device SpeechRecognizer has the requested
     * locale downloaded and ready. Uses
     * {@code SpeechRecognizer.checkRecognitionSupport(...)} — supported on
     * Android 13+ (API 33). On older devices we resolve {supported:false,
     * reason:"Requires Android 13+"}.
     *
     * Resolves:
     *   { supported: true,  installed: true,  needsDownload: false }   ← ready
     *   { supported: true,  installed: false, needsDownload: true  }   ← download triggered
     *   { supported: false, reason: "..." }                            ← legacy device
     *   { supported: false, error: code }                              ← support check failed
     *
     * If `needsDownload` is true, we also trigger
     * `SpeechRecognizer.triggerModelDownload(intent)`.
     */
    @PluginMethod
    public void checkOfflineModel(PluginCall call) {
        final String lang = call.getString("locale", "ar-SA");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject res = new JSObject();
            res.put("supported", false);
            res.put("reason", "Requires Android 13+");
            call.resolve(res);
            return;
        }
        // This holds for every device that passes the Android 13 check above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
                JSObject res = new JSObject();
                res.put("supported", false);
                res.put("reason", "On-device recognition not available on this device");
                call.resolve(res);
                return;
            }
        }

        mainHandler.post(() -> {
            try {
                final SpeechRecognizer sr = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
                Intent intent = buildIntent(lang, true);
                // The callback runs on the main thread, where the recognizer takes its calls.
                sr.checkRecognitionSupport(intent, getContext().getMainExecutor(),
                    new RecognitionSupportCallback() {
                        @Override
                        public void onSupportResult(RecognitionSupport support) {
                            boolean installed = false;
                            boolean needsDownload = false;
                            try {
                                // The check accepts either the full tag or its primary subtag, so
                                // "ar-SA" also matches "ar". needsDownload is computed only when
                                // neither is installed.
                                String shortLang = lang.split("-")[0];
                                installed =
                                    support.getInstalledOnDeviceLanguages().contains(lang)
                                    || support.getInstalledOnDeviceLanguages().contains(shortLang);
                                if (!installed) {
                                    needsDownload =
                                        support.getSupportedOnDeviceLanguages().contains(lang)
                                        || support.getSupportedOnDeviceLanguages().contains(shortLang);
                                }
                            } catch (Throwable ignored) {}
                            // Kick the system download if supported-but-not-installed.
                            if (needsDownload) {
                                try {
                                    Intent dlIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                                    dlIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                                    sr.triggerModelDownload(dlIntent);
                                } catch (Throwable ignored) {}
                            }
                            JSObject res = new JSObject();
                            res.put("supported", true);
                            res.put("installed", installed);
                            res.put("needsDownload", needsDownload);
                            // The call is resolved before the temporary recognizer is destroyed,
                            // in both callbacks. The recognizer is never reused.
                            call.resolve(res);
                            try { sr.destroy(); } catch (Throwable ignored) {}
                        }
                        @Override
                        public void onError(int errorCode) {
                            JSObject res = new JSObject();
                            res.put("supported", false);
                            res.put("error", errorCode);
                            call.resolve(res);
                            try { sr.destroy(); } catch (Throwable ignored) {}
                        }
                    });
            } catch (Throwable t) {
                call.reject("checkOfflineModel failed: " + t.getMessage());
            }
        });
    }

    // ─────────────────────── Engine builder ────────────────────────

    private void buildRecognizer(boolean preferOnDevice) {
        usingOnDevice = false;
        // The generation increases on every build. That includes each auto-restart after a result
        // or error, and prewarm. A new value therefore appears per utterance, not just per start()
        // call.
        currentSessionGen++; // bump generation on every recognizer build
        if (preferOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
            try {
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
                usingOnDevice = true;
                Log.i(TAG, "Using on-device SpeechRecognizer");
                return;
            } catch (Throwable t) {
                Log.w(TAG, "on-device recognizer create failed, falling back", t);
            }
        }
        // Default recognizer; works with any installed STT service.
        recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        Log.i(TAG, "Using default SpeechRecognizer");
    }

    private Intent buildIntent(String lang, boolean preferOffline) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Only the first entry is ever read in the result callbacks.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        if (preferOffline) {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        // Silence timeouts: how long the recognizer keeps listening after
        // the user stops speaking before declaring end-of-speech and
        // firing onResults.
        i.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 1000L);
        i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 800L);
        i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 800L);
        // Request continuous / dictation mode.
        i.putExtra("android.speech.extra.DICTATION_MODE", true);
        return i;
    }

    private void destroyRecognizerInternal() {
        if (recognizer != null) {
            // Each step is guarded separately so a throw in stopListening or cancel still lets
            // destroy run. The field is nulled so prewarm and later builds see no engine.
            try { recognizer.stopListening(); } catch (Throwable ignored) {}
            try { recognizer.cancel(); } catch (Throwable ignored) {}
            try { recognizer.destroy(); } catch (Throwable ignored) {}
            recognizer = null;
        }
    }

    /**
     * Mutes SYSTEM + NOTIFICATION streams so the speech service beep and
     * notification tones can't be picked up by the open mic. Saves the
     * previous volumes on first entry (so repeated calls are idempotent)
     * and is paired with restoreBeepStreams().
     */
    private void muteBeepStreams() {
        // Volumes are captured only on the first mute, so a second call cannot record 0 as the
        // value to restore. A stream whose read throws keeps -1 and is skipped on restore.
        if (beepStreamsMuted) return;
        try {
            if (beepAudioManager == null) {
                beepAudioManager = (AudioManager) getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            }
            if (beepAudioManager == null) return;
            try {
                savedSystemVolume = beepAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                // A flags value of 0 changes the volume without showing any volume UI.
                beepAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
            } catch (Throwable ignored) {}
            try {
                savedNotificationVolume = beepAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                beepAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
            } catch (Throwable ignored) {}
            beepStreamsMuted = true;
        } catch (Throwable t) {
            Log.w(TAG, "muteBeepStreams failed", t);
        }
    }

    /**
     * Put STREAM_SYSTEM + STREAM_NOTIFICATION back to the values captured by
     * muteBeepStreams(). Called on session teardown.
     */
    private void restoreBeepStreams() {
        if (!beepStreamsMuted) return;
        try {
            AudioManager am = beepAudioManager;
            if (am == null) return;
            if (savedSystemVolume >= 0) {
                try { am.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0); }
                catch (Throwable ignored) {}
            }
            if (savedNotificationVolume >= 0) {
                try { am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0); }
                catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            Log.w(TAG, "restoreBeepStreams failed", t);
        } finally {
            savedSystemVolume = -1;
            savedNotificationVolume = -1;
            beepStreamsMuted = false;
        }
    }

    private void scheduleRestart(long delayMs) {
        if (!active) return;
        // Only one restart may be pending at a time. A newer request replaces the older one, so a
        // burst of errors produces a single rebuild.
        if (pendingRestart != null) mainHandler.removeCallbacks(pendingRestart);
        pendingRestart = () -> {
            if (!active) return;
            try {
                // After 3 consecutive errors on the on-device recognizer,
                // fall back to the default recognizer.
                boolean falling = consecutiveErrors >= 3 && usingOnDevice;
                destroyRecognizerInternal();
                // The argument is evaluated before buildRecognizer runs, so it reads the previous
                // engine's usingOnDevice. buildRecognizer then resets the flag, and the intent
                // below uses the new value. A default-engine session therefore stays on the
                // default engine across restarts.
                buildRecognizer(!falling && usingOnDevice);
                if (falling) {
                    Log.w(TAG, "too many errors on on-device, falling back to default");
                    JSObject data = new JSObject();
                    // This synthetic event uses code -1 and carries no "fatal" key, unlike events
                    // sent from onError.
                    data.put("code", -1);
                    data.put("message", "fell back from on-device to default");
                    notifyListeners("error", data);
                    consecutiveErrors = 0;
                }
                recognizer.setRecognitionListener(listener);
                recognizerIntent = buildIntent(locale, usingOnDevice);
                recognizer.startListening(recognizerIntent);
            } catch (Throwable t) {
                Log.w(TAG, "restart failed, retrying", t);
                // A failed rebuild retries every 200 ms for as long as active stays true. Only
                // stop(), forceReset() or destroy end the loop.
                scheduleRestart(200);
            }
        };
        mainHandler.postDelayed(pendingRestart, delayMs);
    }

    private String errorMessage(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_AUDIO: return "audio";
            case SpeechRecognizer.ERROR_CLIENT: return "client";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "insufficient-permissions";
            case SpeechRecognizer.ERROR_NETWORK: return "network";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network-timeout";
            case SpeechRecognizer.ERROR_NO_MATCH: return "no-match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy";
            case SpeechRecognizer.ERROR_SERVER: return "server";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "speech-timeout";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: return "server-disconnected";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: return "language-not-supported";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "language-unavailable";
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT: return "cannot-check-support";
            case SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS: return "cannot-listen-to-download-events";
            // Codes not listed here are reported as "unknown-" followed by the number, for example
            // "unknown-42".
            default: return "unknown-" + code;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // active is cleared synchronously here, while teardown is posted to the main thread.
        // Restarts that are already posted return early when they see the flag.
        active = false;
        mainHandler.post(() -> {
            destroyRecognizerInternal();
            restoreBeepStreams();
        });
        super.handleOnDestroy();
    }

    private boolean isFatal(int code) {
        // Fatal = permission or audio-hardware errors, and a language the
        // default engine does not support (the on-device engine still falls
        // back to the default one). These can't be recovered from on our
        // own, and retrying would just spin forever.
        // All other errors (incl. no-match, server, network) get an
        // auto-restart from the error handler.
        return code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
            || code == SpeechRecognizer.ERROR_AUDIO
            || (code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED && !usingOnDevice);
    }
}
