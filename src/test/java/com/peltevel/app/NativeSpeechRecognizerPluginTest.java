/*
 * Drives the speech recognizer plugin through the app host against Robolectric's shadow
 * SpeechRecognizer. The tests feed permission answers, recognizer results, errors and audio
 * buffers in as host steps, then read the plugin's resolves and events back from the host output.
 * Each test starts a fresh host that listens for the five recognizer events, and the host is
 * stopped afterward. The cases cover permission and offline-model checks, session generations and
 * the restart rules, the fallback from the on-device recognizer, verse matching, text-only tajweed
 * analysis, the audio snapshot ring and the settings openers.
 */
package com.peltevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.SpeechRecognizer;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class NativeSpeechRecognizerPluginTest {

    /**
     * Both paths point at WAV files; pcm below strips their header so the raw samples can be
     * compared with snapshot bytes.
     */
    private static final String TONE = AppHost.media("tone.wav"), NOISE = AppHost.media("noise.wav");
    /**
     * Four expected words for verse key 1:1 plus two words of the next verse, written with full
     * diacritics, while the speech fed in later uses bare letters.
     */
    private static final String VERSE = "{'verseKey':'1:1','words':['بِسْمِ','ٱللَّهِ','ٱلرَّحْمَٰنِ','ٱلرَّحِيمِ'],"
        + "'nextWords':['ٱلْحَمْدُ','لِلَّهِ']}";
    private final AppHost host = new AppHost();

    @Before
    public void start() throws Exception {
        host.start();
        // Subscribes to every event the tests read, so those events appear among the host's output
        // lines.
        host.listen("NativeSpeechRecognizer", "partialResult", "finalResult", "error", "matchUpdate",
            "audioBufferAvailable");
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Permission must be granted through the request-then-answer pair before start; without it
     * start rejects, as the diagnose test shows.
     */
    private void grantAndStart() throws Exception {
        host.run("{'call':'NativeSpeechRecognizer.requestPermission'}");
        host.run("{'permission':'grant'}");
        assertTrue(host.call("NativeSpeechRecognizer.start", "{}").getBoolean("started"));
    }

    /**
     * Feeds one partial or final result holding a single hypothesis string, and returns the output
     * lines that step caused.
     */
    private List<String> say(String kind, String words) throws Exception {
        return host.run("{'speech':{'" + kind + "':['" + words + "']}}");
    }

    @Test
    public void diagnosePermissionOfflineModelAndPrewarm() throws Exception {
        JSONObject diagnosis = host.call("NativeSpeechRecognizer.diagnose", "{}");
        assertTrue(diagnosis.getBoolean("available"));
        assertEquals("com.device.speech", diagnosis.getJSONArray("services").getString(0));
        assertFalse(diagnosis.getBoolean("micPermission"));
        // Before any grant, start rejects; the reject prefix is cut off so only the reason text is
        // compared.
        assertEquals("RECORD_AUDIO permission not granted",
            host.run("{'call':'NativeSpeechRecognizer.start'}").get(0).substring("reject NativeSpeechRecognizer.start ".length()));
        host.run("{'call':'NativeSpeechRecognizer.requestPermission'}");
        // The resolve is read after the answer step, because the request only settles once the
        // permission choice comes in.
        host.run("{'permission':'deny'}");
        assertFalse(host.last("resolve NativeSpeechRecognizer.requestPermission").getBoolean("granted"));
        host.run("{'call':'NativeSpeechRecognizer.requestPermission'}");
        host.run("{'permission':'grant'}");
        assertTrue(host.last("resolve NativeSpeechRecognizer.requestPermission").getBoolean("granted"));
        assertTrue(host.call("NativeSpeechRecognizer.isAvailable", "{}").getBoolean("micPermission"));

        // Arabic can be had on the device but is not installed, so its download is started.
        JSONObject model = host.call("NativeSpeechRecognizer.checkOfflineModel", "{}");
        assertTrue(model.getBoolean("supported"));
        assertFalse(model.getBoolean("installed"));
        assertTrue(model.getBoolean("needsDownload"));
        // checkOfflineModel works through the newest SpeechRecognizer, whose shadow records the
        // model download intent and its language extra.
        SpeechRecognizer checker = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("ar-SA", shadowOf(checker)
            .getLatestModelDownloadIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        // The support answer comes on the main thread, where the recognizer takes its calls.
        Thread[] answeredOn = new Thread[1];
        // The executor is read by reflection from the recognizer, and the task only runs once the
        // host idles the looper.
        AppHost.<Executor>recognizerState(checker, "recognitionSupportExecutor")
            .execute(() -> answeredOn[0] = Thread.currentThread());
        host.run("{'idle':10}");
        assertSame(Thread.currentThread(), answeredOn[0]);

        assertTrue(host.call("NativeSpeechRecognizer.prewarm", "{}").getBoolean("warmed"));
        // A second prewarm finds the recognizer already built and reports the reason instead of
        // warming again.
        assertEquals("already_built", host.call("NativeSpeechRecognizer.prewarm", "{}").getString("reason"));
    }

    @Test
    public void resultsCarryTheirSessionAndTheRecognizerRestartsUntilStop() throws Exception {
        grantAndStart();
        say("partial", "بسم");
        // sessionGen tags each result with the recognizer session that produced it.
        int gen = host.last("event NativeSpeechRecognizer.partialResult").getInt("sessionGen");
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        say("final", "بسم الله");
        assertEquals(gen, host.last("event NativeSpeechRecognizer.finalResult").getInt("sessionGen"));
        // After a final result, the plugin builds a fresh recognizer once the queued work runs, so
        // later results carry gen+1.
        host.run("{'idle':50}");
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        say("partial", "الرحمن");
        assertEquals(gen + 1, host.last("event NativeSpeechRecognizer.partialResult").getInt("sessionGen"));

        // Error 7 is SpeechRecognizer.ERROR_NO_MATCH; it is not fatal, so the recognizer is
        // rebuilt again and results carry gen+2.
        host.run("{'speech':{'error':7}}");
        assertFalse(host.last("event NativeSpeechRecognizer.error").getBoolean("fatal"));
        host.run("{'idle':50}");
        say("partial", "الرحيم");
        assertEquals(gen + 2, host.last("event NativeSpeechRecognizer.partialResult").getInt("sessionGen"));

        // Error 9 is ERROR_INSUFFICIENT_PERMISSIONS; a fatal error ends the restart loop, so even
        // after a long idle no new recognizer appears.
        host.run("{'speech':{'error':9}}");
        assertTrue(host.last("event NativeSpeechRecognizer.error").getBoolean("fatal"));
        SpeechRecognizer afterFatal = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        host.run("{'idle':500}");
        assertSame(afterFatal, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // Start still works after a fatal error, and stop destroys the recognizer; a final result
        // that arrives afterward must not revive it.
        assertTrue(host.call("NativeSpeechRecognizer.start", "{}").getBoolean("started"));
        assertTrue(host.call("NativeSpeechRecognizer.stop", "{}").getBoolean("stopped"));
        SpeechRecognizer stopped = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(shadowOf(stopped).isDestroyed());
        say("final", "بسم");
        host.run("{'idle':500}");
        assertSame(stopped, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(host.call("NativeSpeechRecognizer.forceReset", "{}").getBoolean("reset"));
    }

    @Test
    public void threeErrorsInARowOnTheDeviceRecognizerFallBackToTheDefaultOneWhereAnUnsupportedLanguageIsFatal()
            throws Exception {
        grantAndStart();
        assertTrue(host.last("resolve NativeSpeechRecognizer.start").getBoolean("onDevice"));
        // Error 12 is ERROR_LANGUAGE_NOT_SUPPORTED. Each error is followed by an idle so the
        // restart happens, and the third one in a row switches to the default recognizer, which is
        // announced with code -1.
        for (int i = 0; i < 3; i++) {
            host.run("{'speech':{'error':12}}");
            host.run("{'idle':50}");
        }
        JSONObject fallback = host.last("event NativeSpeechRecognizer.error");
        assertEquals(-1, fallback.getInt("code"));
        assertEquals("fell back from on-device to default", fallback.getString("message"));
        // On the default recognizer the same error is fatal at once, and no further recognizer is
        // built.
        host.run("{'speech':{'error':12}}");
        assertTrue(host.last("event NativeSpeechRecognizer.error").getBoolean("fatal"));
        SpeechRecognizer last = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        host.run("{'idle':500}");
        assertSame(last, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void expectedVerseIsMatchedOnEveryResult() throws Exception {
        grantAndStart();
        host.call("NativeSpeechRecognizer.setExpectedVerse", VERSE);
        say("partial", "بسم الله");
        JSONObject match = host.last("event NativeSpeechRecognizer.matchUpdate");
        assertEquals("1:1", match.getString("verseKey"));
        // Two bare-letter words still match the voweled verse: matchedCount is 2, the cursor sits
        // on index 1, the third word shows as heard and the fourth as pending.
        assertEquals(2, match.getInt("matchedCount"));
        assertEquals(1, match.getInt("currentWordIdx"));
        assertEquals("[\"correct\",\"correct\",\"heard\",\"pending\"]", match.getJSONArray("wordStatus").toString());
        say("final", "بسم الله الرحمن");
        // The final result re-runs the match over three words, giving matchedCount 3 with isFinal
        // set.
        assertTrue(host.last("event NativeSpeechRecognizer.matchUpdate").getBoolean("isFinal"));
        assertEquals(3, host.last("event NativeSpeechRecognizer.matchUpdate").getInt("matchedCount"));

        // resetMatch clears the progress. With a threshold of 3, three partials of words that are
        // not in the verse leave matchedCount at 0, count 3 misses and raise needsReroute.
        host.call("NativeSpeechRecognizer.resetMatch", "{}");
        host.call("NativeSpeechRecognizer.setRerouteThreshold", "{'threshold':3}");
        for (int i = 0; i < 3; i++) say("partial", "قل هو");
        JSONObject lost = host.last("event NativeSpeechRecognizer.matchUpdate");
        assertEquals(0, lost.getInt("matchedCount"));
        assertEquals(3, lost.getInt("misses"));
        assertTrue(lost.getBoolean("needsReroute"));

        // With the matcher off, results no longer produce any matchUpdate line.
        host.call("NativeSpeechRecognizer.disableMatcher", "{}");
        assertTrue(say("partial", "بسم").stream().noneMatch(l -> l.contains("matchUpdate")));
    }

    @Test
    public void analyzeTajweedReportsUnderAiFeedback() throws Exception {
        // No grant or start is needed, because the analysis compares the given transcript with the
        // expected text directly.
        JSONObject out = host.call("NativeSpeechRecognizer.analyzeTajweed",
            "{'expectedText':'مِنْ شَرِّ مَا خَلَقَ','transcript':'من شر ما','verseKey':'113:2'}");
        assertEquals("113:2", out.getString("verse_key"));
        JSONObject feedback = out.getJSONObject("ai_feedback");
        // Normalized "من شر ما خلق" against "من شر ما": 4 edits over 12 letters, 67%.
        assertEquals(67, feedback.getInt("accuracy_percent"));
        // At 67% the rating is needs_work; the fourth expected word has no counterpart in the
        // transcript, so its entry is missing.
        assertEquals("needs_work", feedback.getString("overall_rating"));
        assertEquals("missing", feedback.getJSONArray("word_feedback").getJSONObject(3).getString("status"));
        assertEquals("Madd", feedback.getJSONArray("tajweed_rules_applied").getJSONObject(0).getString("rule"));
    }

    @Test
    public void recognizerBuffersBecomeASnapshotThatIsTakenOnce() throws Exception {
        grantAndStart();
        // A single buffer does not announce audioBufferAvailable; the second one does, with 64000
        // filled bytes over 2 buffers, which makes 32000 bytes per buffer.
        host.run("{'speech':{'buffer':'" + TONE + "'}}");
        assertTrue(host.out.stream().noneMatch(l -> l.contains("audioBufferAvailable")));
        host.run("{'speech':{'buffer':'" + TONE + "'}}");
        JSONObject available = host.last("event NativeSpeechRecognizer.audioBufferAvailable");
        assertEquals(64000, available.getInt("filledBytes"));
        assertEquals(2, available.getInt("bufferCount"));

        byte[] tone = pcm(TONE), noise = pcm(NOISE);
        JSONObject snapshot = host.call("NativeSpeechRecognizer.getAudioSnapshot", "{}");
        byte[] bytes = Base64.decode(snapshot.getString("pcmBase64"), Base64.DEFAULT);
        // The snapshot keeps buffers in arrival order, so its second half is the second tone
        // buffer; the next call returns 0 bytes because taking a snapshot empties the ring.
        assertArrayEquals(tone, Arrays.copyOfRange(bytes, 32000, 64000));
        assertEquals(0, host.call("NativeSpeechRecognizer.getAudioSnapshot", "{}").getInt("bytes"));

        // Six seconds overflow the five-second ring: the snapshot is its newest 160000 bytes, in order.
        for (int i = 0; i < 6; i++) host.run("{'speech':{'buffer':'" + (i % 2 == 0 ? NOISE : TONE) + "'}}");
        // The six buffers came as noise, tone, noise, tone, noise, tone, 192000 bytes in all;
        // dropping the oldest 32000 leaves tone first, so even seconds are tone and odd ones
        // noise.
        bytes = Base64.decode(host.call("NativeSpeechRecognizer.getAudioSnapshot", "{}").getString("pcmBase64"), Base64.DEFAULT);
        assertEquals(160000, bytes.length);
        for (int second = 0; second < 5; second++) {
            assertArrayEquals(second % 2 == 0 ? tone : noise, Arrays.copyOfRange(bytes, second * 32000, second * 32000 + 32000));
        }
    }

    /**
     * Skips the 44-byte canonical WAV header, leaving only the PCM data.
     */
    private static byte[] pcm(String wav) throws Exception {
        byte[] file = Files.readAllBytes(new File(wav).toPath());
        return Arrays.copyOfRange(file, 44, file.length);
    }

    @Test
    public void settingsAndInstallPagesOpen() throws Exception {
        // Each opener starts an activity, which the host reports as an activity line carrying the
        // intent action and data.
        assertTrue(host.run("{'call':'NativeSpeechRecognizer.openInstallSpeechServices'}").contains(
            "activity android.intent.action.VIEW market://details?id=com.google.android.googlequicksearchbox"));
        assertTrue(host.run("{'call':'NativeSpeechRecognizer.openVoiceInputSettings'}").contains(
            "activity android.settings.VOICE_INPUT_SETTINGS "));
    }
}
