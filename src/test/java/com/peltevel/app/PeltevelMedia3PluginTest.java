/*
 * Tests the media plugin and its session service through the app host, using local MP3 files whose
 * six-digit names become surah:ayah ids. The helpers wrap the host: raw calls return output lines,
 * resolved returns a call's data, where summarizes the playback state, drain empties the plugin's
 * trace, and player reaches the session's player by reflection. The cases cover transport
 * controls, a session that cannot bind, queue edits with retry-then-skip on failure,
 * template-built queues and retitling, file-relative time, queue indices relative to the current
 * ayah, and trace collapsing and capping.
 */
package com.peltevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeltevelMedia3PluginTest {
    /**
     * A URL the player fails to load here, shown by the two 2001 errors below; its file name still
     * yields the id 1:3.
     */
    private static final String BAD = "http://127.0.0.1:9/001003.mp3";
    private final AppHost host = new AppHost();

    @Before public void start() throws Exception { host.start(); }

    @After public void stop() { host.stop(); }

    /**
     * The six digits of a file name split into three for the surah and three for the ayah, so
     * 001003 becomes id 1:3.
     */
    private static String url(String name) { return "file://" + AppHost.media(name + ".mp3"); }

    /**
     * Returns every output line of the call, for checks on emitted events or on the resolve line
     * itself.
     */
    private List<String> call(String method, String options) throws Exception {
        return host.run("{'call':'HifzlyMedia3." + method + "','options':" + options + "}");
    }

    /** The data this very call resolved with. */
    private JSONObject resolved(String method, String options) throws Exception {
        JSONObject data = host.call("HifzlyMedia3." + method, options);
        if (data == null) throw new AssertionError(method + " did not resolve");
        return data;
    }

    private void listen(String... names) throws Exception {
        host.listen("HifzlyMedia3", names);
    }

    private JSONObject play(String name) throws Exception {
        return resolved("play", "{'url':'" + url(name) + "'}");
    }

    /**
     * Builds the urls option that setQueue and appendQueue take.
     */
    private String queue(String... urls) { return "{'urls':" + new JSONArray(List.of(urls)) + "}"; }

    /** "index size id" of the playback state. */
    private String where() throws Exception {
        JSONObject s = resolved("getPlaybackState", "{}");
        // index is -1 when the current ayah is not in the queue, and id is empty after stop, as in
        // "-1 0 ".
        return s.getInt("index") + " " + s.getInt("size") + " " + s.getString("id");
    }

    private JSONArray drain() throws Exception {
        // The drain flag returns the trace and clears it, so the next read starts empty.
        return resolved("getPlaybackState", "{'drain':true}").getJSONArray("trace");
    }

    private Player player() {
        // Reads the running service's private session field to check settings on the real player.
        MediaSession s = ReflectionHelpers.getField(host.service(PeltevelMedia3Service.class), "session");
        return s.getPlayer();
    }

    @Test public void transportOnANewSetAndTheFastPathOntoTheArmedItem() throws Exception {
        listen("play", "pause", "queue_advance");
        // The first play has no queue to keep; after 001002 is queued, playing it takes the fast
        // path onto the armed item, so queueKept is true and no queue_advance is emitted.
        assertFalse(play("001001").getBoolean("queueKept"));
        call("setQueue", queue(url("001002")));
        JSONObject kept = play("001002");
        assertTrue(kept.getBoolean("ok") && kept.getBoolean("queueKept"));
        assertTrue(host.out.stream().noneMatch(l -> l.startsWith("event HifzlyMedia3.queue_advance")));
        assertTrue(call("pause", "{}").contains("event HifzlyMedia3.pause {}"));
        call("seekTo", "{'sec':0.5}");
        assertEquals(0.5, resolved("getCurrentTime", "{}").getDouble("sec"), 0);
        assertTrue(call("resume", "{}").contains("event HifzlyMedia3.play {}"));
        assertTrue(call("setRate", "{'rate':1.5}").contains("resolve HifzlyMedia3.setRate {}"));
        assertTrue(call("setVolume", "{'volume':0.5}").contains("resolve HifzlyMedia3.setVolume {}"));
        // Rate and volume are checked on the session's player, not just on the resolve lines.
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0);
        assertEquals(0.5f, player().getVolume(), 0);
        call("stop", "{}");
        // Stop leaves no current item: index -1, size 0 and an empty id.
        assertEquals("-1 0 ", where());
    }

    @Test public void aPlayThatCannotReachTheSessionAnswersNotOk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is made unbindable before a fresh host start, so the new activity cannot
        // reach the session and play resolves with ok false instead of rejecting.
        host.stop();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PeltevelMedia3Service.class));
        host.start();
        assertFalse(play("001001").getBoolean("ok"));
    }

    @Test public void queueEditsAdvancesAndAFailingItemRetriedOnceThenSkipped() throws Exception {
        listen("queue_advance", "error", "ended", "timeupdate");
        play("001001");
        call("setQueue", queue(url("001002")));
        call("appendQueue", queue(url("001003")));
        // appendQueue adds to the end, so the size goes from 1 to 2; the index stays -1 because
        // the playing 1:1 is not in the queue.
        assertEquals("-1 2 1:1", where());
        call("clearQueue", "{}");
        assertEquals("-1 0 1:1", where());
        call("setQueue", queue(BAD, url("001002")));
        int from = host.out.size();
        // Idles long enough for the bad item to fail, be retried and skipped, and for 001002 to
        // play to its end.
        host.run("{'idle':9000}");
        StringBuilder seq = new StringBuilder();
        boolean ticked = false;
        for (String l : host.out.subList(from, host.out.size())) {
            if (!l.startsWith("event ")) continue;
            JSONObject d = new JSONObject(l.substring(l.indexOf('{')));
            // The prefix "event " plus the plugin name and a dot is 19 characters, so the event
            // name runs from there to the next space.
            String name = l.substring(19, l.indexOf(' ', 6));
            // timeupdate lines stay out of the sequence; the test only records whether one of them
            // reported queue_cursor 1.
            if (name.equals("timeupdate")) { ticked |= d.getInt("queue_cursor") == 1; continue; }
            seq.append(name).append(d.has("index") ? " " + d.getInt("index") + " " + d.getString("id") : "")
                .append(d.has("code") ? " " + d.getInt("code") : "").append("; ");
        }
        // The bad 1:3 at index 0 fails with 2001 twice, once on the first try and once on its
        // single retry; the queue then skips to 1:2 at index 1 and ends after it.
        assertEquals("queue_advance 0 1:3; error 0 1:3 2001; error 0 1:3 2001; queue_advance 1 1:2; ended; ", seq.toString());
        assertTrue(ticked);
    }

    @Test public void templateTopsUpAcrossASurahAndNamesRetitleTheQueue() throws Exception {
        listen("queue_synthesised");
        play("001001");
        // counts gives ayahs per surah: 2 for surah 1 and 20 for surah 2. Starting from 1:2, the
        // queue is 1:2 and then 2:1 to 2:9, ten items, so vk is 2:9 and nextSynth is 2:10.
        call("setUrlTemplate", "{'template':'" + url("%SSS%%AAA%") + "','counts':[2,20],'startVk':'1:2'}");
        JSONObject synth = host.last("event HifzlyMedia3.queue_synthesised");
        assertEquals("2:9 10", synth.getString("vk") + " " + synth.getInt("size"));
        JSONObject s = resolved("getPlaybackState", "{}");
        assertTrue(s.getBoolean("template"));
        assertEquals("2:10", s.getString("nextSynth"));
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= 114; i++) names.add("S" + i);
        // One name per surah for all 114; titles become the name, a dot and the ayah number. Item
        // 0 is the current 1:1, and item 4 is 2:3, the third entry after 1:2.
        call("updateMetadata", new JSONObject().put("surahNames", new JSONArray(names)).put("artist", "Qari").toString());
        MediaMetadata current = player().getMediaItemAt(0).mediaMetadata;
        assertEquals("S1 \u00b7 Ayah 1", String.valueOf(current.title));
        assertEquals("Qari", String.valueOf(current.artist));
        assertEquals("S1 \u00b7 Ayah 2", String.valueOf(player().getMediaItemAt(1).mediaMetadata.title));
        assertEquals("S2 \u00b7 Ayah 3", String.valueOf(player().getMediaItemAt(4).mediaMetadata.title));
    }

    @Test public void currentTimeIsInFileTermsAndDrainEmptiesTheTrace() throws Exception {
        // startSec and endSec clip the file, and the clip reads back as a duration of 1.0.
        JSONObject played = resolved("play", "{'url':'" + url("001001") + "','startSec':0.5,'endSec':1.0}");
        assertEquals(1.0, played.getDouble("duration"), 0);
        call("pause", "{}");
        double sec = resolved("getCurrentTime", "{}").getDouble("sec");
        // The position is counted from the start of the file, so it sits just past the 0.5 clip
        // start rather than near 0.
        assertTrue(sec + "", sec >= 0.5 && sec < 0.6);
        String trace = drain().toString();
        assertTrue(trace, trace.contains("|play_new ") && trace.contains("|play_resolved ok=true"));
        JSONObject after = resolved("getPlaybackState", "{}");
        // After draining, the trace is empty: traceCount is 0 and the trace key is absent.
        assertEquals(0, after.getInt("traceCount"));
        assertFalse(after.has("trace"));
    }

    @Test public void queueIndicesAreRelativeToTheCurrentAyah() throws Exception {
        play("001001");
        assertEquals("-1 0 1:1", where());
        call("setQueue", queue(url("001002"), url("001003")));
        assertEquals("-1 2 1:1", where());
        play("001002");
        // Playing a queued ayah makes it current at index 0.
        assertEquals("0 2 1:2", where());
        call("setQueue", queue(url("002001")));
        // A new queue that lacks the current ayah puts the index back to -1.
        assertEquals("-1 1 1:2", where());
        call("clearQueue", "{}");
        assertEquals("-1 0 1:2", where());
        call("stop", "{}");
        call("setQueue", queue(url("001003"), url("002001")));
        // With nothing playing, setQueue makes the first queued URL current at index 0.
        assertEquals("0 2 1:3", where());
    }

    @Test public void templateRollsIntoTheNextSurahOnlyFromItsLastAyah() throws Exception {
        listen("queue_synthesised");
        String template = "{'template':'" + url("%SSS%%AAA%") + "','counts':[2,3],'startVk':'2:1'}";
        play("001002");
        // With counts [2,3] and start 2:1, playing from 1:2, the last ayah of surah 1, lets the
        // template build 2:1 to 2:3, size 3.
        assertTrue(call("setUrlTemplate", template).contains("event HifzlyMedia3.queue_synthesised {\"vk\":\"2:3\",\"size\":3}"));
        play("001001");
        // From 1:1 the template start is not the next ayah, so nothing is emitted, the queue stays
        // empty and the trace ends with synth_skipped_stale.
        assertFalse(call("setUrlTemplate", template).stream().anyMatch(l -> l.startsWith("event")));
        assertEquals("-1 0 1:1", where());
        JSONArray trace = drain();
        assertTrue(trace.getString(trace.length() - 1).endsWith("|synth_skipped_stale cur=1:1 tmpl=2:1"));
    }

    @Test public void traceCollapsesRepeatsAndKeepsTheNewest200() throws Exception {
        // Drains first so that entries from setup do not count.
        drain();
        for (int i = 0; i < 3; i++) call("clearQueue", "{}");
        JSONArray collapsed = drain();
        // Identical consecutive entries merge into one entry with a repeat count.
        assertEquals(1, collapsed.length());
        assertTrue(collapsed.getString(0).endsWith("|clear_queue x3"));
        for (int i = 0; i < 67; i++) play("001001"); // three entries each: transition, play_new, play_resolved
        // 67 × 3 = 201 entries; keeping the newest 200 drops only the very first transition, so
        // the trace begins at a play_new and ends at a play_resolved.
        JSONArray capped = drain();
        assertEquals(200, capped.length());
        assertTrue(capped.getString(0).contains("|play_new "));
        assertTrue(capped.getString(199).contains("|play_resolved ok=true"));
    }
}
