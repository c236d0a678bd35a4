/*
 * Drives AudioHubPlugin end to end through AppHost. Each test starts a fresh host, subscribes to
 * the plugin's events, feeds WAV files into the simulated microphone with mic lines, lets
 * Robolectric's clock pass with idle lines, and then checks the printed answers and events through
 * call, last and count. Timing checks rely on the microphone yielding 16 samples per clock
 * millisecond, so an idle of N ms delivers 16·N samples.
 */
package com.peltevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioHubPluginTest {

    /**
     * From the assertions below, TONE carries about a second of loud low-pitched sound that the
     * VAD keeps, LOUD trips the clipping detector, and NOISE is dropped by the VAD.
     */
    private static final String TONE = AppHost.media("tone.wav");
    private static final String LOUD = AppHost.media("loud.wav");
    private static final String NOISE = AppHost.media("noise.wav");
    /**
     * A new host per test; stop() reopens the microphone session, so recorders left over from an
     * earlier test read an error instead of audio.
     */
    private final AppHost host = new AppHost();

    @Before
    public void start() throws Exception {
        host.start();
        // Listeners must be registered before start, or the first ready and pumpStarted events
        // would have no callback id to print under.
        host.listen("AudioHub", "ready", "pumpStarted", "heartbeat", "pumpEnded", "clipping",
            "partialResult", "finalResult", "vadStateChange");
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Counts over the whole test so far, because host.out is never cleared.
     */
    private long count(String head) {
        return host.out.stream().filter(l -> l.startsWith(head + " ")).count();
    }

    @Test
    public void startPumpsTheMicrophoneIntoTheRecognizerUntilStop() throws Exception {
        assertTrue(host.call("AudioHub.isAvailable", "{}").getBoolean("available"));
        host.run("{'mic':'" + TONE + "'}");
        assertTrue(host.call("AudioHub.start", "{}").getBoolean("started"));
        // 2100 ms gives at least two heartbeats; 32000 bytes is one second of 16-bit mono audio at
        // 16 kHz.
        host.run("{'idle':2100}");
        assertEquals(16000, host.last("event AudioHub.ready").getInt("sampleRate"));
        assertTrue(host.last("event AudioHub.pumpStarted").getBoolean("recStateRecording"));
        assertTrue(count("event AudioHub.heartbeat") >= 2);
        assertTrue(host.last("event AudioHub.heartbeat").getLong("bytesWritten") >= 32000);

        // The recognizer reads the heard samples, 16-bit little-endian, from its audio source.
        ParcelFileDescriptor source = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .getLastRecognizerIntent().getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE);
        // 3200 bytes are 1600 samples, 100 ms; one sample above 7000 in magnitude shows the pipe
        // carries the tone and not silence.
        byte[] piped = new byte[3200];
        try (FileInputStream in = new FileInputStream(source.getFileDescriptor())) {
            assertEquals(piped.length, in.read(piped));
        }
        short[] pcm = new short[1600];
        ByteBuffer.wrap(piped).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        assertTrue(Arrays.stream(toInts(pcm)).anyMatch(s -> Math.abs(s) > 7000));

        // The microphone is held by a foreground service while recording.
        LiveFollowMicService service = host.service(LiveFollowMicService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_peltevel, notification.getSmallIcon().getResId());
        assertFalse(shadowOf(service).isForegroundStopped());

        // LOUD replaces TONE from this moment; 300 ms is enough for a clipping event.
        host.run("{'mic':'" + LOUD + "'}");
        host.run("{'idle':300}");
        assertTrue(host.last("event AudioHub.clipping").getInt("clipCount") > 0);
        // Speech lines reach the newest SpeechRecognizer; the final report's alternatives keep the
        // order given, so index 1 is the second.
        host.run("{'speech':{'partial':['بسم']}}");
        host.run("{'speech':{'final':['بسم الله','باسم الله']}}");
        assertEquals("بسم", host.last("event AudioHub.partialResult").getString("transcript"));
        JSONObject last = host.last("event AudioHub.finalResult");
        assertEquals("باسم الله", last.getJSONArray("alternatives").getString(1));

        host.call("AudioHub.stop", "{}");
        // 60000 bytes is 30000 samples, under two seconds, while the idle lines alone let 2400 ms
        // pass.
        assertTrue(host.last("event AudioHub.pumpEnded").getLong("bytesWritten") > 60000);
        // Null because collect saw the stop intent, destroyed the controller and removed it from
        // the host.
        assertNull(host.service(LiveFollowMicService.class));
    }

    /**
     * Widened to int so an IntStream can test the magnitudes.
     */
    private static int[] toInts(short[] s) {
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; i++) out[i] = s[i];
        return out;
    }

    @Test
    public void vadGateClosesOnSilenceAfterTheGraceAndReopensOnSpeechAfterTheHold() throws Exception {
        host.run("{'mic':'" + TONE + "'}");
        host.call("AudioHub.start", "{'vad':true}");
        // One second of tone, then silence: 15 drops come at 2.5 s, but the 3 s grace holds the gate.
        host.run("{'idle':2900}");
        // Nothing yet at 2.9 s: the grace outlasts the drop count.
        assertEquals(0, count("event AudioHub.vadStateChange"));
        // By 3.2 s the grace has ended and the gate closes.
        host.run("{'idle':300}");
        JSONObject closed = host.last("event AudioHub.vadStateChange");
        assertTrue(closed.getBoolean("gated"));
        assertEquals("silence_or_noise", closed.getString("reason"));
        // The bytes written when the gate closed, the baseline for the check at the end.
        long written = host.last("event AudioHub.heartbeat").getLong("bytesWritten");

        // Speech reopens the gate only once it has been closed for the 800 ms minimum hold.
        host.run("{'mic':'" + TONE + "'}");
        // 500 ms of speech is less than the 800 ms hold, so the gate stays closed and there is
        // still one change.
        host.run("{'idle':500}");
        assertEquals(1, count("event AudioHub.vadStateChange"));
        // After a further 500 ms the hold has passed and speech reopens the gate.
        host.run("{'idle':500}");
        JSONObject open = host.last("event AudioHub.vadStateChange");
        assertFalse(open.getBoolean("gated"));
        assertEquals("speech_resumed", open.getString("reason"));

        JSONObject stats = host.call("AudioHub.getVadStats", "{}");
        assertTrue(stats.getBoolean("enabled"));
        // Fifteen drops in the 1.5 s after the tone ends put a chunk at about 100 ms, so a second
        // of tone gives about ten kept chunks.
        assertTrue(stats.getLong("keptChunks") >= 10);
        assertTrue(stats.getLong("droppedChunks") >= 5);
        // While gated nothing reached the pipe, then the resumed speech (and its prebuffer) did.
        host.run("{'idle':1100}");
        assertTrue(host.last("event AudioHub.heartbeat").getLong("bytesWritten") > written);
    }

    @Test
    public void vadKeepsLoudLowPitchedChunksAndDropsSilenceAndNoise() throws Exception {
        host.run("{'mic':'" + NOISE + "'}");
        host.call("AudioHub.start", "{'vad':true}");
        host.run("{'idle':900}");
        JSONObject noise = host.call("AudioHub.getVadStats", "{}");
        // 900 ms of noise is about nine chunks; at least seven must be drops in a row, with no
        // keep streak.
        assertTrue(noise.getInt("dropStreak") >= 7);
        assertEquals(0, noise.getInt("keepStreak"));
        host.run("{'mic':'" + TONE + "'}");
        host.run("{'idle':500}");
        JSONObject tone = host.call("AudioHub.getVadStats", "{}");
        assertEquals(0, tone.getInt("dropStreak"));
        // Half a second of tone ends the drop streak and builds a keep streak of three or more.
        assertTrue(tone.getInt("keepStreak") >= 3);
        host.run("{'idle':1200}");
        // By 1.7 s after the tone began it has ended, and the silence after it builds a new drop
        // streak.
        assertTrue(host.call("AudioHub.getVadStats", "{}").getInt("dropStreak") >= 3);
    }

    @Test
    public void setVadHangoverClampsAndZeroRestoresTheDefaults() throws Exception {
        // Out-of-range values are clamped, not rejected: dropsToGate into 4..30 and minHoldMs into
        // 200..3000.
        JSONObject low = host.call("AudioHub.setVadHangover", "{'dropsToGate':2,'minHoldMs':50}");
        assertEquals(4, low.getInt("dropsToGate"));
        assertEquals(200, low.getLong("minHoldMs"));
        JSONObject high = host.call("AudioHub.setVadHangover", "{'dropsToGate':50,'minHoldMs':9000}");
        assertEquals(30, high.getInt("dropsToGate"));
        assertEquals(3000, high.getLong("minHoldMs"));
        assertTrue(high.getBoolean("usingOverride"));
        // A zero dropsToGate resets both settings to 15 and 800 ms and clears the override, even
        // with minHoldMs absent.
        JSONObject reset = host.call("AudioHub.setVadHangover", "{'dropsToGate':0}");
        assertEquals(15, reset.getInt("dropsToGate"));
        assertEquals(800, reset.getLong("minHoldMs"));
        assertFalse(reset.getBoolean("usingOverride"));
    }

    @Test
    public void flushPrebufferTailReplaysTheLastHalfSecond() throws Exception {
        // With no session there is nothing buffered, so the answer is zero samples, not a
        // rejection.
        assertEquals(0, host.call("AudioHub.flushPrebufferTail", "{}").getInt("samples"));
        host.run("{'mic':'" + TONE + "'}");
        host.call("AudioHub.start", "{}");
        host.run("{'idle':300}");
        // After 300 ms the buffer holds less than the half second it can keep.
        assertTrue(host.call("AudioHub.flushPrebufferTail", "{}").getInt("samples") < 8000);
        host.run("{'idle':400}");
        JSONObject full = host.call("AudioHub.flushPrebufferTail", "{}");
        // Capped at 8000 samples, 500 ms at 16 samples per millisecond.
        assertEquals(8000, full.getInt("samples"));
        assertEquals(500, full.getLong("ms"));

        JSONObject ns = host.call("AudioHub.setNoiseSuppression", "{'enabled':false}");
        assertFalse(ns.getBoolean("enabled"));
        // The test expects neither noise suppression nor gain control to be available on this
        // simulated device.
        assertFalse(ns.getBoolean("nsAvailable"));
        assertFalse(ns.getBoolean("agcAvailable"));
    }

    @Test
    public void encodeOpusBlobEncodesTheNewestHeardSamplesInOrderAndKeepsThemAfterStop() throws Exception {
        // Before any session with the Opus ring there is no blob to encode.
        assertFalse(host.call("AudioHub.encodeOpusBlob", "{'durationMs':1000}").getBoolean("available"));
        host.run("{'mic':'" + NOISE + "'}");
        host.call("AudioHub.start", "{'opusRing':true}");
        host.run("{'idle':800}");
        JSONObject blob = host.call("AudioHub.encodeOpusBlob", "{'durationMs':500}");
        assertTrue(blob.getBoolean("available"));
        assertEquals("audio/ogg", blob.getString("mimeType"));
        // The device's encoder hands the PCM on, so the blob is the last 500 ms heard, in order.
        short[] encoded = pcm(blob.getString("base64"));
        // 500 ms at 16 kHz is 8000 samples.
        assertEquals(8000, encoded.length);
        short[] heard = AppHost.Mic.readWav(NOISE);
        int at = -1;
        // Finds where the blob sits in the file; a match past index 0 shows the newest samples
        // were taken, not the start.
        for (int k = 0; k + encoded.length <= heard.length && at < 0; k++) {
            if (Arrays.equals(encoded, Arrays.copyOfRange(heard, k, k + encoded.length))) at = k;
        }
        assertTrue("the blob is one contiguous stretch of what was heard", at > 0);

        host.call("AudioHub.stop", "{}");
        JSONObject after = host.call("AudioHub.encodeOpusBlob", "{'durationMs':500}");
        assertTrue(after.getBoolean("available"));
        // Stop keeps the ring, so the same request returns the same samples.
        assertArrayEquals(encoded, pcm(after.getString("base64")));
        // A request longer than the session gives the whole session.
        assertEquals(host.last("event AudioHub.pumpEnded").getLong("bytesWritten"),
            host.call("AudioHub.encodeOpusBlob", "{'durationMs':5000}").getLong("bytes"));
    }

    /**
     * Reads the payload as 16-bit little-endian samples; with the host's pass-through encoder
     * these equal the PCM handed to it.
     */
    private static short[] pcm(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        short[] out = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }
}
