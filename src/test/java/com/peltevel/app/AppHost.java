package com.peltevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.SpeechRecognizer;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.session.MediaSessionService;

import com.android.billingclient.api.StandInStore;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's start under Robolectric: builds MainActivity, then plays the page's and the device's
 * part from a script, one JSON object a line (README), printing one line per answer or event.
 * Run it with {@code mvn -q test -Dtest=AppHost -Dscript=FILE}; tests drive it through {@link #run}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Milliseconds of Robolectric's clock per step of an idle line. */
    private static final long STEP_MS = 10;
    private static final int MIC_SAMPLES_PER_MS = 16;
    /** Real milliseconds without news after which a line's answers are taken as complete. */
    private static final int QUIET_MS = 50;

    /** Every line printed so far. */
    public final List<String> out = new ArrayList<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<MainActivity> controller;
    private MessageHandler page;
    private Looper pluginLooper;
    private int nextCallbackId = 0;
    private ShadowActivity.PermissionsRequest answered;
    private Object answeredCheck;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
            if (!line.isBlank()) run(line);
        }
        stop();
    }

    /** Installs the device's parts and brings up MainActivity with its bridge. */
    public AppHost start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone has been up for a while, as real ones have, when the app starts.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // A speech recognition service is installed.
        ComponentName speech = new ComponentName("com.device.speech", "com.device.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(speech);
        shadowOf(app.getPackageManager()).addIntentFilterForService(
            speech, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // A current system WebView is installed.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The device's Opus encoder hands its input on as the encoded stream.
        ShadowMediaCodec.addEncoder("audio/opus",
            new ShadowMediaCodec.CodecConfig(8192, 8192, (in, encoded) -> encoded.put(in)));
        ShadowAudioRecord.setSourceProvider(MIC::of);
        MIC.open();
        PageWebView.SCRIPTS.clear();
        StandInStore.reset();
        // The media session service is created, and binding to it answers with its binder.
        ServiceController<PeltevelMedia3Service> media = Robolectric.buildService(PeltevelMedia3Service.class).create();
        services.put(PeltevelMedia3Service.class, media);
        ComponentName mediaName = new ComponentName(app, PeltevelMedia3Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(mediaName, media.get().onBind(
            new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(mediaName)));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().getBridge().getWebView();
        page = (MessageHandler) ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("androidBridge");
        pluginLooper = ((HandlerThread) ReflectionHelpers.getField(controller.get().getBridge(), "handlerThread")).getLooper();
        settle(QUIET_MS);
        return this;
    }

    /** Closes the app: the activity, then the services it left running. */
    public void stop() {
        MIC.open();
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /** Plays one script line; returns the lines it printed. */
    public List<String> run(String line) throws Exception {
        int from = out.size();
        JSONObject step = new JSONObject(line);
        if (step.has("call")) call(step.getString("call"), step.optJSONObject("options"));
        else if (step.has("idle")) idle(step.getLong("idle"));
        else if (step.has("permission")) permission("grant".equals(step.getString("permission")));
        else if (step.has("mic")) MIC.hear(step.getString("mic"));
        else if (step.has("speech")) speech(step.getJSONObject("speech"));
        else if (step.has("rotate")) rotate(step.getString("rotate"));
        else if (step.has("store")) StandInStore.listProduct(step.getJSONObject("store"));
        else throw new IllegalArgumentException("unknown script line: " + line);
        settle(QUIET_MS);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** The page listens to these events of a plugin. */
    public void listen(String plugin, String... events) throws Exception {
        for (String e : events) run("{'call':'" + plugin + ".addListener','options':{'eventName':'" + e + "'}}");
    }

    /** The absolute path of a test media file, e.g. "tone.wav". */
    public static String media(String file) {
        return new File("src/test/resources/media/" + file).getAbsolutePath();
    }

    /** Makes the page's call; returns the data it resolved with during that line, or null. */
    public JSONObject call(String target, String options) throws Exception {
        String head = "resolve " + target + " ";
        for (String line : run("{'call':'" + target + "','options':" + options + "}")) {
            if (line.startsWith(head)) return new JSONObject(line.substring(head.length()));
        }
        return null;
    }

    /** The data of the newest printed line that starts with {@code head}, e.g. "event AudioHub.ready". */
    public JSONObject last(String head) throws Exception {
        for (int i = out.size() - 1; i >= 0; i--) {
            if (out.get(i).startsWith(head + " ")) return new JSONObject(out.get(i).substring(head.length() + 1));
        }
        return null;
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** The running instance of an app service, or null when it is not running. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type);
        return c == null ? null : type.cast(c.get());
    }

    private void call(String target, JSONObject options) {
        int dot = target.indexOf('.');
        String id = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject();
        try {
            message.put("callbackId", id);
            message.put("pluginId", target.substring(0, dot));
            message.put("methodName", target.substring(dot + 1));
            message.put("options", options == null ? new JSONObject() : options);
            // An event listener's answers are its events.
            callbacks.put(id, target.endsWith(".addListener")
                ? "event " + target.substring(0, dot) + "." + options.getString("eventName")
                : target);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        page.postMessage(message.toString());
    }

    /** Lets time pass in small steps, so every thread keeps pace with Robolectric's clock. */
    private void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - t)));
            MIC.awaitReaders();
            settle(1);
        }
    }

    /**
     * Runs what is due now on the plugin thread and the main looper, and gives other threads
     * real time to answer, until {@code quietMs} pass with nothing new. Each task on the main
     * looper takes a millisecond of the clock, as on a device, where time passes between a
     * command and its effects.
     */
    private void settle(int quietMs) throws InterruptedException {
        for (int quiet = 0, round = 0; quiet < quietMs && round < 1000; round++) {
            shadowOf(pluginLooper).idle();
            for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
            Thread.sleep(1);
            quiet = collect() ? 0 : quiet + 1;
        }
    }

    /** Prints the page's answers and events and the activities and services the app started. */
    private boolean collect() {
        boolean any = false;
        for (String js; (js = PageWebView.SCRIPTS.poll()) != null; any = true) {
            String prefix = "window.Capacitor.fromNative(";
            if (!js.startsWith(prefix)) continue;
            try {
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                String target = callbacks.get(answer.getString("callbackId"));
                if (target == null) continue;
                JSONObject data = answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
                if (target.startsWith("event ")) print(target + " " + data);
                else if (answer.getBoolean("success")) print("resolve " + target + " " + data);
                else print("reject " + target + " " + answer.getJSONObject("error").optString("message"));
            } catch (Exception e) {
                throw new IllegalStateException(js, e);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; any = true) {
            print("activity " + i.getAction() + " " + (i.getDataString() == null ? "" : i.getDataString()));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; any = true) startService(i);
        // The speech service answers a support check: Arabic can be downloaded for use on the device.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Object check = recognizer == null ? null : recognizerState(recognizer, "recognitionSupportCallback");
        if (check != null && check != answeredCheck) {
            answeredCheck = check;
            shadowOf(recognizer).triggerSupportResult(
                new RecognitionSupport.Builder().setSupportedOnDeviceLanguages(List.of("ar-SA")).build());
            any = true;
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; any = true) {
            // The media session service lives as long as its binding.
            Class<? extends Service> type = serviceClass(i);
            if (services.containsKey(type) && type != PeltevelMedia3Service.class) services.remove(type).destroy();
        }
        return any;
    }

    private void startService(Intent intent) {
        Class<? extends Service> type = serviceClass(intent);
        ServiceController<? extends Service> c = services.get(type);
        if (c == null) {
            c = Robolectric.buildService(type, intent).create();
            services.put(type, c);
        }
        c.withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void print(String line) {
        out.add(line);
        // Tests read out; only the start prints.
        if (System.getProperty("script") != null) System.out.println(line);
    }

    /** The user answers the pending permission prompt. */
    private void permission(boolean grant) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) throw new IllegalStateException("no permission prompt is pending");
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        // The system's prompt answers through the activity's result, which also ends the request.
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
            ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /** The device's speech service reports to the newest SpeechRecognizer. */
    private void speech(JSONObject report) throws Exception {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadow = shadowOf(recognizer);
        if (report.has("error")) {
            shadow.triggerOnError(report.getInt("error"));
        } else if (report.has("buffer")) {
            RecognitionListener listener = recognizerState(recognizer, "recognitionListener");
            short[] pcm = Mic.readWav(report.getString("buffer"));
            ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(pcm);
            listener.onBufferReceived(bytes.array());
        } else {
            boolean isFinal = report.has("final");
            JSONArray said = report.getJSONArray(isFinal ? "final" : "partial");
            ArrayList<String> matches = new ArrayList<>();
            for (int i = 0; i < said.length(); i++) matches.add(said.getString(i));
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, matches);
            if (isFinal) shadow.triggerOnResults(results);
            else shadow.triggerOnPartialResults(results);
        }
    }

    /** A field of what Robolectric's speech service keeps for a recognizer. */
    static <T> T recognizerState(SpeechRecognizer recognizer, String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(shadowOf(recognizer), "getState"), field);
    }

    /** The user turns the phone; the activity handles the change itself, as its manifest says. */
    private void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange();
        controller.get().getWindow().getDecorView().requestApplyInsets();
    }

    /**
     * The microphone: a 16 kHz mono line that hears the newest WAV from the moment it was given,
     * then silence. Each recorder reads on from what the line heard when it first read, and a read
     * waits until Robolectric's clock has reached the samples it asks for. Recorders of an app
     * that was closed read an error, as the process that held them is gone.
     */
    static final class Mic {
        long origin;
        int session;
        volatile short[] samples;
        volatile long samplesAt;
        private final Map<AudioRecord, Reader> readers = new WeakHashMap<>();

        synchronized ShadowAudioRecord.AudioRecordSource of(AudioRecord record) {
            return readers.computeIfAbsent(record, r -> new Reader(session));
        }

        synchronized void open() {
            session++;
            origin = SystemClock.uptimeMillis();
            samples = new short[0];
        }

        void hear(String wav) throws Exception {
            samplesAt = now();
            samples = readWav(wav);
        }

        static short[] readWav(String path) throws Exception {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
            b.position(12);
            while (b.remaining() >= 8) {
                int id = b.getInt(), size = b.getInt();
                if (id == 0x61746164) { // "data"
                    short[] pcm = new short[Math.min(size, b.remaining()) / 2];
                    b.asShortBuffer().get(pcm);
                    return pcm;
                }
                b.position(b.position() + size + (size & 1));
            }
            throw new IllegalArgumentException(path + " has no data chunk");
        }

        private long now() {
            return (SystemClock.uptimeMillis() - origin) * MIC_SAMPLES_PER_MS;
        }

        /** Waits (briefly) until the recorders whose samples are due have taken them. */
        void awaitReaders() throws InterruptedException {
            List<Reader> open;
            synchronized (this) {
                open = new ArrayList<>(readers.values());
            }
            for (Reader r : open) {
                for (int i = 0; i < 200 && r.wanted >= 0 && now() >= r.wanted; i++) Thread.sleep(1);
            }
        }

        private final class Reader implements ShadowAudioRecord.AudioRecordSource {
            private final int session;
            private long cursor = -1;
            private volatile long wanted = -1;

            Reader(int session) {
                this.session = session;
            }

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                if (session != Mic.this.session) return AudioRecord.ERROR_DEAD_OBJECT;
                if (cursor < 0) cursor = now();
                wanted = cursor + size;
                try {
                    while (now() < wanted) Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    wanted = -1;
                    return 0;
                }
                short[] heard = samples;
                for (int i = 0; i < size; i++) {
                    long at = cursor + i - samplesAt;
                    audioData[offset + i] = at >= 0 && at < heard.length ? heard[(int) at] : 0;
                }
                cursor += size;
                wanted = -1;
                return size;
            }
        }
    }

    static final Mic MIC = new Mic();

    /** The page: records what the bridge evaluates in it, which carries the answers and events. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        static final ConcurrentLinkedQueue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
        }
    }

    /** WebView has no provider here, so its service worker controller is a plain one. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
