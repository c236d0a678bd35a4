package com.peltevel.app;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Capacitor plugin: the JS-side contract for the Media3 foreground audio engine.
 *
 * <p>Over {@link PeltevelMedia3Service} it gives the page a gapless <b>queue with lookahead</b> —
 * the JS hands over a strip of ayah URLs once and Media3 swaps between them natively, so there
 * is no JS round-trip inside the verse seam.
 *
 * <p>Events emitted to JS:
 * <ul>
 *   <li>{@code queue_advance} — playback natively advanced to the next queued ayah.
 *   <li>{@code queue_synthesised} — items were appended from the URL template.
 *   <li>{@code timeupdate} — 4Hz position while playing.
 *   <li>{@code ended} — the whole queue ran out.
 *   <li>{@code play} / {@code pause} — transport state changed.
 *   <li>{@code error} — a source failed to load/play.
 * </ul>
 *
 * <p>Queue semantics:
 * <ul>
 *   <li>{@link #play} uses the <b>fast path</b> when the URL is already the next item in the
 *       live queue: it seeks to that item, resumes, and KEEPS the lookahead armed (no queue
 *       rebuild).
 *   <li>{@link #setQueue} sets <b>upcoming ayahs only</b> (no current item). It REPLACES
 *       everything after the current cursor. The plugin tracks the native index of the first
 *       upcoming item (queueBase) and reports all JS-facing indices relative to it, so the
 *       current ayah is NOT inside the JS-visible queue.
 * </ul>
 */
@CapacitorPlugin(name = "HifzlyMedia3")
public class PeltevelMedia3Plugin extends Plugin {

  /**
   * One command body, run on the main thread with the live controller. Returning a JSObject
   * resolves the call with it; any other return value resolves it empty.
   */
  private interface Op { Object run(MediaController c) throws Exception; }

  private final Handler main = new Handler(Looper.getMainLooper());
  private ListenableFuture<MediaController> future;
  private MediaController controller;
  private final List<Runnable> waiting = new ArrayList<>();

  /** Native index of the first JS-visible queue item; JS-facing indices are relative to it. */
  private int queueBase = 0;
  /** JS-driven controller navigation must not be reported as queue_advance. */
  private boolean jsSeek = false;
  /** Last applied playback speed. */
  private float rate = 1.0F;
  /** Pending play() call, resolved once the target item is ready (or on timeout/error). */
  private PluginCall playCall = null;
  /**
   * True only when the pending play() took the fast path. It is reported to JS as queueKept, and
   * only on a successful resolve.
   */
  private boolean playKept = false;
  /**
   * Resolves a pending play() as ok after the 8s delay posted in play(), so JS is never left
   * waiting when READY never arrives.
   */
  private final Runnable playTimeout = () -> resolvePlay(true, "timeout");
  /** MediaSession notification artist, pushed from JS. */
  private String artist = null;
  /** Error retry counts per item, keyed by mediaId. */
  private final Map<String, Integer> retries = new HashMap<>();

  /** URL template for synthesised items: %SSS%/%AAA% zero-padded to 3 digits — see {@link #setUrlTemplate}. */
  private String tmplUrl = "";
  /**
   * Ayah count per surah, indexed by surah number minus one. A zero entry stops synthesis at that
   * surah.
   */
  private int[] tmplCounts = null;
  /**
   * Next surah:ayah to synthesise. A value of 0 means unset, and getPlaybackState then reports
   * nextSynth as empty.
   */
  private int tmplS = 0;
  private int tmplA = 0;

  /**
   * Ring buffer of native-side events (at most 200 entries), handed to JS via
   * getPlaybackState. A repeat of the last entry collapses into it with a count ("x6").
   */
  private final ArrayDeque<String> trace = new ArrayDeque<>();
  /**
   * Together with traceRepeat, this lets an identical consecutive message rewrite the last entry
   * instead of adding a new one.
   */
  private String traceLast = null;
  private int traceRepeat = 0;

  /** 4Hz position feed to JS, running only while playing. */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      MediaController c = controller;
      if (c == null) return;
      emitTime(c);
      // Re-posts itself only while playing. onIsPlayingChanged restarts the chain when playback
      // resumes.
      if (c.isPlaying()) main.postDelayed(this, 250);
    }
  };

  /** Retries of a failing item before skipping to the next one. */
  private static final int MAX_RETRIES = 1;

  /** Surah names pushed from JS, used for notification titles. */
  private String[] surahNames = null;

  @Override
  public void load() {
    // Start the controller handshake as soon as the plugin loads.
    main.post(this::connect);
  }

  private void connect() {
    // Only one handshake may be in flight. Later exec calls just add to waiting.
    if (future != null) return;
    SessionToken token = new SessionToken(getContext(),
        new ComponentName(getContext(), PeltevelMedia3Service.class));
    ListenableFuture<MediaController> building = new MediaController.Builder(getContext(), token)
        .setApplicationLooper(Looper.getMainLooper())
        .buildAsync();
    future = building;
    building.addListener(() -> {
      try {
        controller = building.get();
        controller.addListener(listener);
        traceAdd("connected");
        // Replay anything that queued up before the handshake completed.
        List<Runnable> pending = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable r : pending) r.run();
      } catch (Exception e) {
        // Leave controller null; commands reject cleanly rather than silently.
        traceAdd("connect_failed " + e.getMessage());
        // Clearing future lets the next exec call connect() and retry the handshake.
        future = null;
        controller = null;
        List<Runnable> pending = new ArrayList<>(waiting);
        waiting.clear();
        // These replays see a null controller, so each op throws and its call is rejected instead
        // of hanging. play() passes no call, so its armed call resolves with ok=false.
        for (Runnable r : pending) r.run();
      }
    }, MoreExecutors.directExecutor());
  }

  @Override
  protected void handleOnDestroy() {
    main.removeCallbacks(tick);
    // Releases the controller, or cancels the handshake if it has not completed.
    if (future != null) MediaController.releaseFuture(future);
    future = null;
    controller = null;
    super.handleOnDestroy();
  }

  /** Serialise every command onto the main thread; queue it if the connection isn't up yet. */
  private void exec(PluginCall call, Op op) {
    // Posting to the main thread keeps commands in arrival order, both before and after the
    // connection is up.
    main.post(() -> {
      Runnable run = () -> {
        try {
          Object result = op.run(controller);
          if (call != null) {
            if (result instanceof JSObject) call.resolve((JSObject) result);
            else call.resolve();
          }
        } catch (Exception e) {
          traceAdd("op_failed " + e.getMessage());
          if (call != null) call.reject(String.valueOf(e.getMessage()));
          // play() passes no call: its armed call resolves with ok=false instead.
          else resolvePlay(false, "op_failed");
        }
      };
      if (controller != null) run.run();
      else { waiting.add(run); connect(); }
    });
  }

  /** Ayah file name "SSSAAA.mp3" inside a URL. */
  private static final Pattern VK_IN_URL =
      Pattern.compile("(\\d{3})(\\d{3})\\.mp3");
  /** Exact surah:ayah mediaId check. */
  private static final Pattern VK_ID =
      Pattern.compile("^\\d{1,3}:\\d{1,3}$");

  private static String idFromUrl(String url) {
    try {
      Matcher m = VK_IN_URL.matcher(url);
      String last = null;
      while (m.find()) last = Integer.parseInt(m.group(1)) + ":" + Integer.parseInt(m.group(2));
      return last != null ? last : "";
    } catch (Exception e) { return ""; }
  }

  /** Build a queue MediaItem for one ayah URL (id derived from the filename if not given) with clip bounds. */
  private MediaItem buildItem(String url, String vkHint, long startMs, long endMs) {
    // With no ayah id, the URL becomes the mediaId. idOf then reports "" for that item because
    // VK_ID does not match.
    String vk = (vkHint != null && !vkHint.isEmpty()) ? vkHint : idFromUrl(url);
    MediaMetadata.Builder meta = new MediaMetadata.Builder()
        .setTitle(vk.isEmpty() ? "Peltevel" : titleFor(vk));
    if (artist != null && !artist.isEmpty()) meta.setArtist(artist);
    MediaItem.Builder b = new MediaItem.Builder()
        .setUri(Uri.parse(url))
        .setMediaId(vk.isEmpty() ? url : vk)
        .setRequestMetadata(new MediaItem.RequestMetadata.Builder()
            .setMediaUri(Uri.parse(url)).build())
        .setMediaMetadata(meta.build());
    // A bound of 0 or less means "none". A clip is attached only when at least one bound is
    // positive.
    if (startMs > 0 || endMs > 0) {
      MediaItem.ClippingConfiguration.Builder cc = new MediaItem.ClippingConfiguration.Builder();
      if (startMs > 0) cc.setStartPositionMs(startMs);
      if (endMs > 0) cc.setEndPositionMs(endMs);
      b.setClippingConfiguration(cc.build());
    }
    return b.build();
  }

  /** Notification title — Surah · Ayah (surah names once JS pushed them). */
  private String titleFor(String vk) {
    int colon = vk.indexOf(':');
    if (colon <= 0) return vk;
    String sn = vk.substring(0, colon);
    String name = null;
    try {
      int n = Integer.parseInt(sn);
      // surahNames is 0-based, so surah 1 reads index 0. Numbers out of range fall back to "Surah
      // N".
      if (surahNames != null && n >= 1 && n <= surahNames.length) name = surahNames[n - 1];
    } catch (Exception ignored) {}
    return (name != null && !name.isEmpty() ? name : "Surah " + sn)
        + " \u00b7 Ayah " + vk.substring(colon + 1);
  }

  private static String urlOf(MediaItem item) {
    if (item == null) return "";
    if (item.localConfiguration != null) return String.valueOf(item.localConfiguration.uri);
    // Falls back to the request metadata URI, which buildItem always sets alongside the URI.
    if (item.requestMetadata.mediaUri != null) return String.valueOf(item.requestMetadata.mediaUri);
    return "";
  }

  private static String idOf(MediaItem item) {
    if (item == null) return "";
    // Exact surah:ayah match, not bare ":" containment — a media uri may sit in mediaId.
    String mid = item.mediaId;
    return (mid != null && VK_ID.matcher(mid).matches()) ? mid : "";
  }

  private static long clipStartMs(MediaItem item) {
    if (item == null) return 0;
    // Clamped at 0 so position arithmetic never goes negative.
    return Math.max(0, item.clippingConfiguration.startPositionMs);
  }

  @SuppressWarnings("unchecked")
  private List<MediaItem> itemsFrom(PluginCall call) throws Exception {
    List<MediaItem> out = new ArrayList<>();
    JSArray urls = call.getArray("urls");
    JSArray ids = call.getArray("ids");
    List<Object> urlList = urls != null ? urls.toList() : new ArrayList<>();
    List<Object> idList = ids != null ? ids.toList() : new ArrayList<>();
    for (int i = 0; i < urlList.size(); i++) {
      String url = String.valueOf(urlList.get(i));
      // When ids is shorter than urls, the missing ids are derived from the filename. Empty URLs
      // are skipped, so output positions can shift relative to the input.
      String id = i < idList.size() ? String.valueOf(idList.get(i)) : "";
      if (!url.isEmpty()) out.add(buildItem(url, id, 0, 0));
    }
    return out;
  }

  // ---- JS contract ------------------------------------------------------------------

  @PluginMethod
  public void play(PluginCall call) {
    String url = call.getString("url", "");
    if (url == null || url.isEmpty()) { call.reject("url required"); return; }
    double startSec = call.getDouble("startSec", 0.0);
    double endSec = call.getDouble("endSec", -1.0);
    double rate = call.getDouble("rate", 1.0);
    // Loop maps to REPEAT_MODE_ONE and also disables the fast path below.
    boolean single = Boolean.TRUE.equals(call.getBoolean("loop", false));

    exec(null, c -> {
      // A new play supersedes any in-flight one.
      if (playCall != null) resolvePlay(true, "superseded");
      // Defer resolution until the target item is ready, so the reported duration is its own.
      playCall = call;
      playKept = false;
      main.postDelayed(playTimeout, 8000);

      // A rate of zero or below falls back to 1.0.
      this.rate = (float) (rate > 0 ? rate : 1.0);
      c.setPlaybackParameters(new PlaybackParameters(this.rate));
      c.setRepeatMode(single ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);

      // Fast path: the requested ayah is already the next item armed in the live queue.
      int ahead = c.getCurrentMediaItemIndex() + 1;
      // The fast path needs repeat off and an exact URL match on the item right after the cursor,
      // so seekToNextMediaItem lands on it.
      if (!single && ahead < c.getMediaItemCount()
          && url.equals(urlOf(c.getMediaItemAt(ahead)))) {
        // Marks the coming transition as page-driven so it is not emitted as queue_advance.
        jsSeek = true;
        c.seekToNextMediaItem();
        c.play();
        traceAdd("play_kept_queue idx=" + (ahead - queueBase));
        playKept = true;
        maybeResolvePlay(c); // already READY → resolve now; else wait for STATE_READY
        return null;
      }

      // New set: fresh queue with the requested item only, clipped to startSec/endSec.
      long clipStart = (long) (startSec * 1000);
      long clipEnd = endSec > 0 ? (long) (endSec * 1000) : 0;
      jsSeek = true;
      c.setMediaItems(Collections.singletonList(buildItem(url, "", clipStart, clipEnd)));
      // The new item sits at native index 0 and is the current ayah. The JS-visible queue
      // therefore starts at 1 and is empty (size = 1 − 1 = 0) until setQueue is called.
      queueBase = 1;
      retries.clear();
      c.prepare();
      c.play();
      traceAdd("play_new " + tail(url));
      maybeResolvePlay(c);
      return null;
    });
  }

  /** Resolve an armed play() once playback is actually READY (item duration is current). */
  private void maybeResolvePlay(MediaController c) {
    if (playCall != null && c.getPlaybackState() == Player.STATE_READY) {
      resolvePlay(true, "ready_now");
    }
  }

  /** Single resolver for the armed play() call — ok on ready/timeout, ok=false on error. */
  private void resolvePlay(boolean ok, String reason) {
    PluginCall pc = playCall;
    if (pc == null) return;
    playCall = null;
    main.removeCallbacks(playTimeout);
    MediaController c = controller;
    long durMs = c != null ? c.getDuration() : C.TIME_UNSET;
    JSObject out = new JSObject();
    out.put("ok", ok);
    // Reported in original-file terms like timeupdate (clip duration plus clipping start).
    // An unknown duration is sent as 0.
    out.put("duration", (durMs == C.TIME_UNSET || durMs < 0) ? 0.0
        : (durMs + clipStartMs(c.getCurrentMediaItem())) / 1000.0);
    out.put("queueKept", ok && playKept);
    traceAdd("play_resolved ok=" + ok + " " + reason);
    pc.resolve(out);
  }

  @PluginMethod
  public void pause(PluginCall call) {
    exec(call, c -> { c.pause(); return null; });
  }

  @PluginMethod
  public void resume(PluginCall call) {
    exec(call, c -> { c.play(); return null; });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    exec(call, c -> {
      c.stop();
      // Disarming the template as well keeps topUpFromTemplate from refilling an emptied player.
      c.clearMediaItems();
      queueBase = 0;
      retries.clear();
      tmplUrl = ""; tmplCounts = null; tmplS = 0; tmplA = 0;
      traceAdd("stop");
      return null;
    });
  }

  @PluginMethod
  public void setRate(PluginCall call) {
    double rate = call.getDouble("rate", 1.0);
    exec(call, c -> {
      this.rate = (float) (rate > 0 ? rate : 1.0);
      c.setPlaybackParameters(new PlaybackParameters(this.rate));
      return null;
    });
  }

  @PluginMethod
  public void seekTo(PluginCall call) {
    double sec = call.getDouble("sec", 0.0);
    exec(call, c -> {
      // JS seeks in original-file terms; the player seeks clip-relative → subtract the
      // item's clipping start.
      c.seekTo(Math.max(0, (long) (sec * 1000) - clipStartMs(c.getCurrentMediaItem())));
      return null;
    });
  }

  @PluginMethod
  public void setVolume(PluginCall call) {
    double v = call.getDouble("volume", 1.0);
    // Volume is clamped to the range 0..1.
    exec(call, c -> { c.setVolume((float) Math.max(0, Math.min(1, v))); return null; });
  }

  /**
   * REPLACES everything after the current cursor with the supplied ayahs (may be empty).
   * Safe to call while playing the current ayah — mediaItems[0..cursor] are untouched.
   */
  @PluginMethod
  public void setQueue(PluginCall call) {
    exec(call, c -> {
      List<MediaItem> next = itemsFrom(call);
      int cursor = c.getCurrentMediaItemIndex();
      int total = c.getMediaItemCount();
      // For example, with total 5 and cursor 2, items 3..4 are removed and queueBase becomes 3.
      // With no current item, new items start at native index 0.
      if (total > 0 && cursor >= 0) {
        if (cursor + 1 < total) c.removeMediaItems(cursor + 1, total);
        queueBase = cursor + 1;
      } else {
        queueBase = 0;
      }
      if (!next.isEmpty()) c.addMediaItems(next);
      retries.clear();
      traceAdd("set_queue size=" + next.size() + " base=" + queueBase);
      JSObject out = new JSObject(); out.put("ok", true); return out;
    });
  }

  @PluginMethod
  public void appendQueue(PluginCall call) {
    exec(call, c -> {
      List<MediaItem> next = itemsFrom(call);
      // Does not touch queueBase or the retry counts.
      if (!next.isEmpty()) c.addMediaItems(next);
      JSObject out = new JSObject(); out.put("ok", true); return out;
    });
  }

  @PluginMethod
  public void clearQueue(PluginCall call) {
    exec(call, c -> {
      int cursor = c.getCurrentMediaItemIndex();
      int total = c.getMediaItemCount();
      if (cursor >= 0 && (cursor + 1) < total) c.removeMediaItems(cursor + 1, total);
      // With cursor −1 (no current item), the base falls back to 0.
      queueBase = Math.max(0, cursor + 1);
      // Template too: a cleared queue must not auto-refill.
      tmplUrl = ""; tmplCounts = null; tmplS = 0; tmplA = 0;
      traceAdd("clear_queue");
      return null;
    });
  }

  /**
   * Arms the URL template used to synthesise upcoming ayahs natively. %SSS%/%AAA% are
   * replaced by the zero-padded 3-digit surah/ayah numbers, counts holds the ayah count per
   * surah, and startVk ("S:A") is the next ayah to synthesise. A missing template or counts
   * disarms the template.
   */
  @PluginMethod
  public void setUrlTemplate(PluginCall call) {
    String tmpl = call.getString("template", "");
    JSArray counts = call.getArray("counts");
    String vkCursor = call.getString("startVk", ""); // next ayah to synthesise, "S:A"
    exec(call, c -> {
      if (tmpl == null || tmpl.isEmpty() || counts == null) {
        // Cursor cleared too, so a stale (S,A) does not survive a re-arm.
        tmplUrl = ""; tmplCounts = null; tmplS = 0; tmplA = 0;
        return null;
      }
      List<Object> cl = counts.toList();
      int[] cv = new int[cl.size()];
      for (int i = 0; i < cl.size(); i++) {
        // Values are parsed through double so numbers sent as "286.0" are accepted. An unparsable
        // count becomes 0, which stops synthesis at that surah.
        try { cv[i] = (int) Double.parseDouble(String.valueOf(cl.get(i))); } catch (Exception e) { cv[i] = 0; }
      }
      tmplUrl = tmpl; tmplCounts = cv;
      // A startVk without "S:A" keeps the previous template cursor.
      int colon = vkCursor.indexOf(':');
      if (colon > 0) {
        tmplS = Integer.parseInt(vkCursor.substring(0, colon));
        tmplA = Integer.parseInt(vkCursor.substring(colon + 1));
      }
      // Eager top-up so the runway exists right after arming.
      topUpFromTemplate(c);
      return null;
    });
  }

  /** Metadata push from JS: notification artist and surah names. */
  @PluginMethod
  public void updateMetadata(PluginCall call) {
    String newArtist = call.getString("artist", null);
    JSArray names = call.getArray("surahNames");
    exec(call, c -> {
      if (names != null) {
        try {
          List<Object> nl = names.toList();
          // A list shorter than 114 names is ignored entirely.
          if (nl.size() >= 114) {
            String[] arr = new String[nl.size()];
            for (int i = 0; i < nl.size(); i++) arr[i] = String.valueOf(nl.get(i));
            surahNames = arr;
            // Re-title queued items so notifications match (best-effort loop).
            int total = c.getMediaItemCount();
            // Only items whose mediaId is surah:ayah are re-titled. URL-keyed items keep their
            // title.
            for (int i = 0; i < total; i++) {
              MediaItem it = c.getMediaItemAt(i);
              String vk = idOf(it);
              if (!vk.isEmpty()) {
                MediaItem t = it.buildUpon()
                    .setMediaMetadata(it.mediaMetadata.buildUpon().setTitle(titleFor(vk)).build())
                    .build();
                c.replaceMediaItem(i, t);
              }
            }
            traceAdd("surah_names " + total);
          }
        } catch (Exception ignored) {}
      }
      // An unchanged artist skips the re-stamp. Later items pick up the new artist through
      // buildItem.
      if (newArtist != null && !newArtist.isEmpty() && !newArtist.equals(artist)) {
        artist = newArtist;
        // Re-stamp the current item so the notification updates immediately.
        int cur = c.getCurrentMediaItemIndex();
        MediaItem it = cur >= 0 && cur < c.getMediaItemCount() ? c.getMediaItemAt(cur) : null;
        if (it != null) {
          MediaItem replaced = it.buildUpon().setMediaMetadata(
              it.mediaMetadata.buildUpon().setArtist(artist).build()).build();
          c.replaceMediaItem(cur, replaced);
        }
      }
      return null;
    });
  }

  @PluginMethod
  public void getCurrentTime(PluginCall call) {
    exec(call, c -> {
      JSObject out = new JSObject();
      // Returns seconds in original-file terms: clip-relative position plus the clip start.
      long posMs = c.getCurrentPosition() + clipStartMs(c.getCurrentMediaItem());
      out.put("sec", posMs / 1000.0);
      return out;
    });
  }

  /**
   * Full playback state snapshot for JS polling. {@code drain=true} also hands up (and
   * clears) the whole trace ring; otherwise only its size is reported.
   */
  @PluginMethod
  public void getPlaybackState(PluginCall call) {
    boolean drain = Boolean.TRUE.equals(call.getBoolean("drain", false));
    exec(call, c -> {
      JSObject out = new JSObject();
      int cursor = c.getCurrentMediaItemIndex();
      int total = c.getMediaItemCount();
      int ps = c.getPlaybackState();
      // Reports intent rather than audible output, so buffering with playWhenReady still counts as
      // playing.
      out.put("playing", c.getPlayWhenReady() && ps != Player.STATE_ENDED && ps != Player.STATE_IDLE);
      out.put("prepared", ps == Player.STATE_READY);
      // Can be negative. After play_new, cursor 0 with base 1 gives −1, because the current ayah
      // is outside the JS queue.
      out.put("index", total == 0 ? -1 : cursor - queueBase);
      out.put("id", idOf(c.getCurrentMediaItem()));
      out.put("size", Math.max(0, total - queueBase));
      out.put("template", tmplUrl != null && !tmplUrl.isEmpty());
      out.put("nextSynth", tmplS >= 1 ? tmplS + ":" + tmplA : "");
      out.put("engine", "media3");
      if (drain) {
        JSArray trace = new JSArray();
        // Locked like traceAdd. Resetting traceLast keeps the next entry from collapsing into one
        // already handed to JS.
        synchronized (this.trace) {
          for (String entry : this.trace) trace.put(entry);
          this.trace.clear();
          traceLast = null; traceRepeat = 0;
        }
        out.put("trace", trace);
      } else {
        synchronized (this.trace) { out.put("traceCount", this.trace.size()); }
      }
      return out;
    });
  }

  // ---- native events -> JS ----------------------------------------------------------

  private void emitTime(MediaController c) {
    JSObject out = new JSObject();
    long dur = c.getDuration();
    // Report in original-file terms (clip-relative position plus clipping start).
    long clipStart = clipStartMs(c.getCurrentMediaItem());
    out.put("currentTime", (c.getCurrentPosition() + clipStart) / 1000.0);
    // For example, a clip of 2000..8000 ms has a duration of 6000 ms, which is reported as 8.0.
    out.put("duration", dur == C.TIME_UNSET ? 0.0 : (dur + clipStart) / 1000.0);
    out.put("queue_armed", c.hasNextMediaItem());
    out.put("queue_size", Math.max(0, c.getMediaItemCount() - queueBase));
    out.put("queue_cursor", c.getCurrentMediaItemIndex() - queueBase);
    notifyListeners("timeupdate", out);
  }

  private final Player.Listener listener = new Player.Listener() {
    @Override
    public void onMediaItemTransition(MediaItem item, int reason) {
      MediaController c = controller;
      if (c == null) return;
      int cursor = c.getCurrentMediaItemIndex();
      // The flag covers only the first transition after a JS command, then it is consumed.
      boolean fromJs = jsSeek;
      jsSeek = false;
      // Any transition into an item resets that item's retry count.
      if (item != null) retries.remove(item.mediaId);
      traceAdd("transition idx=" + (cursor - queueBase) + " id=" + idOf(item)
          + " reason=" + reason + (fromJs ? " (page)" : ""));
      // Items before queueBase, including the current ayah after play_new, are never reported as
      // queue_advance.
      if (!fromJs && cursor >= queueBase && item != null) {
        JSObject out = new JSObject();
        out.put("index", cursor - queueBase);
        out.put("id", idOf(item));
        out.put("url", urlOf(item));
        out.put("size", Math.max(0, c.getMediaItemCount() - queueBase));
        // Media3 transition reason, passed through as-is.
        out.put("reason", reason);
        notifyListeners("queue_advance", out);
      }
      // Keep the synthesised runway topped up.
      if (item != null) topUpFromTemplate(c);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
      MediaController c = controller;
      JSObject out = new JSObject();
      // Flag pauses caused by transient audio focus loss rather than by the user.
      if (!isPlaying && c != null && c.getPlayWhenReady()
          && c.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS) {
        out.put("reason", "focus");
      }
      notifyListeners(isPlaying ? "play" : "pause", out);
      // Removing the tick before posting it keeps exactly one chain running.
      main.removeCallbacks(tick);
      if (isPlaying) main.post(tick);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
      // Resolves whichever play() is pending on the first READY after it was armed.
      if (state == Player.STATE_READY) resolvePlay(true, "ready");
      if (state == Player.STATE_ENDED) {
        traceAdd("ended");
        notifyListeners("ended", new JSObject());
      }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
      MediaController c = controller;
      if (c == null) return;
      MediaItem item = c.getCurrentMediaItem();
      String key = item != null ? item.mediaId : "";
      // Items without a mediaId share the "" key. URL-keyed items count retries by URL.
      int count = retries.containsKey(key) ? retries.get(key) : 0;
      traceAdd("error idx=" + (c.getCurrentMediaItemIndex() - queueBase)
          + " code=" + error.getErrorCodeName() + " url=" + tail(urlOf(item))
          + " attempt=" + (count + 1));
      JSObject out = new JSObject();
      out.put("index", c.getCurrentMediaItemIndex() - queueBase);
      out.put("id", idOf(item));
      out.put("code", error.errorCode);
      out.put("codeName", error.getErrorCodeName());
      out.put("message", String.valueOf(error.getMessage()));
      out.put("url", urlOf(item));
      notifyListeners("error", out);
      // A pending play() resolves with ok=false on any error.
      resolvePlay(false, "error");
      // Retry the same item once, then skip ahead if there is a next item.
      if (count < MAX_RETRIES) {
        retries.put(key, count + 1);
        // The retry uses the controller captured when the error occurred.
        main.postDelayed(() -> { try { c.prepare(); c.play(); } catch (Exception ignored) {} }, 400);
      } else if (c.hasNextMediaItem()) {
        retries.remove(key);
        traceAdd("skip idx=" + (c.getCurrentMediaItemIndex() - queueBase));
        c.seekToNextMediaItem();
        c.prepare();
        c.play();
      }
    }
  };

  private static String tail(String s) {
    if (s == null) return "";
    // Keeps the last 64 characters so the ayah filename stays visible in the trace.
    return s.length() > 64 ? s.substring(s.length() - 64) : s;
  }

  /**
   * Appends up to 10 template-built items when fewer than 3 remain after the cursor, but
   * only while playing and only if the template cursor continues from the current item.
   */
  private void topUpFromTemplate(MediaController c) {
    if (tmplUrl == null || tmplUrl.isEmpty() || tmplCounts == null) return;
    int cursor = c.getCurrentMediaItemIndex();
    int total = c.getMediaItemCount();
    // A paused or stopped player is never extended.
    if (cursor < 0 || total == 0 || !c.getPlayWhenReady()) return;
    // The template cursor must follow the current item: later in the same surah, or the
    // first ayah of the next surah when the current item is its surah's last ayah.
    String curId = idOf(c.getCurrentMediaItem());
    if (curId.isEmpty()) return;
    try {
      int colon = curId.indexOf(':');
      int cs = Integer.parseInt(curId.substring(0, colon));
      int ca = Integer.parseInt(curId.substring(colon + 1));
      // For example, with current 2:286, a count of 286 for surah 2, and a template cursor of 3:1,
      // nextSurahStart holds. Any other template cursor is treated as stale.
      int avail = cs - 1 < tmplCounts.length ? tmplCounts[cs - 1] : 0;
      boolean sameSurahAhead = tmplS == cs && tmplA > ca;
      boolean nextSurahStart = avail > 0 && ca >= avail && tmplS == cs + 1;
      if (!sameSurahAhead && !nextSurahStart) {
        traceAdd("synth_skipped_stale cur=" + curId + " tmpl=" + tmplS + ":" + tmplA);
        return;
      }
    } catch (Exception ignored) { return; }
    // Counts items after the cursor. For example, total 5 with cursor 2 gives 2, so a top-up
    // happens.
    int ahead = total - 1 - cursor;
    if (ahead >= 3) return;
    // The runway may cross a surah boundary.
    List<MediaItem> items = new ArrayList<>();
    for (int n = 0; n < 10; n++) {
      // Valid surah numbers are 1..114. Synthesis stops past either end.
      if (tmplS < 1 || tmplS > 114) break;
      int count = tmplS - 1 < tmplCounts.length ? tmplCounts[tmplS - 1] : 0;
      if (count <= 0) break;
      // Rolling over to the next surah's ayah 1 does not use up one of the 10 slots.
      if (tmplA > count) { tmplS++; tmplA = 1; if (tmplS > 114) break; n--; continue; }
      if (tmplA < 1) tmplA = 1;
      // For example, surah 2 ayah 7 fills "%SSS%%AAA%" as "002007".
      String url = tmplUrl
          .replace("%SSS%", String.format(Locale.US, "%03d", tmplS))
          .replace("%AAA%", String.format(Locale.US, "%03d", tmplA));
      items.add(buildItem(url, tmplS + ":" + tmplA, 0, 0));
      // Advanced after each item, so tmplS:tmplA always names the next ayah not yet queued.
      tmplA++;
    }
    if (items.isEmpty()) return;
    c.addMediaItems(items);
    JSObject out = new JSObject();
    out.put("vk", items.get(items.size() - 1).mediaId);
    out.put("size", Math.max(0, c.getMediaItemCount() - queueBase));
    notifyListeners("queue_synthesised", out);
    traceAdd("synth +" + items.size() + " to " + items.get(items.size() - 1).mediaId);
  }

  /** Bounded trace ring with last-entry run-collapse (absolute ts + "x6"). */
  private void traceAdd(String msg) {
    synchronized (trace) {
      // A repeat replaces the last entry with an updated count and the newest timestamp. The third
      // identical message reads "x3", and the size stays the same.
      if (msg != null && msg.equals(traceLast)) {
        traceRepeat++;
        if (!trace.isEmpty()) trace.pollLast();
        trace.addLast(System.currentTimeMillis() + "|" + msg + " x" + (traceRepeat + 1));
        return;
      }
      traceLast = msg; traceRepeat = 0;
      // Capped at 200 entries. The oldest entry is dropped first.
      if (trace.size() >= 200) trace.pollFirst();
      trace.addLast(System.currentTimeMillis() + "|" + msg);
    }
  }
}
