package com.peltevel.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PerformanceHintManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AudioHubPlugin - single mic owner for Live Follow.
 *
 * Captures 16 kHz mono PCM with AudioRecord and feeds it to SpeechRecognizer
 * through a pipe. Partial and final results are forwarded as "partialResult"
 * and "finalResult". The pump thread emits "pumpStarted" when it starts, a
 * 1Hz "heartbeat" with bytes written and first-read time, "clipping" when
 * saturated samples are seen (at most once per 5s), and "pumpEnded" whenever
 * the loop exits (read error, pipe write failure, or stop()).
 */
@CapacitorPlugin(
  name = "AudioHub",
  permissions = { @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone") }
)
public class AudioHubPlugin extends Plugin {

  // These format constants are shared by AudioRecord, the recognizer extras and the Opus encoder.
  private static final String TAG = "AudioHub";
  private static final int SAMPLE_RATE = 16000;
  private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
  private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

  // Small chunk (100ms) per read.
  private static final int SHORT_BUF_SAMPLES = SAMPLE_RATE / 10;

  // Rolling 500ms PCM tail kept in RAM so flushPrebufferTail() can replay it
  // into the pipe.
  private static final int PREBUFFER_MS = 500;
  private static final int PREBUFFER_SAMPLES = (SAMPLE_RATE * PREBUFFER_MS) / 1000; // 8000

  // This flag drives the pump loop. It is set when recording starts and again once the recognizer
  // starts listening.
  private final AtomicBoolean active = new AtomicBoolean(false);
  private final Handler main = new Handler(Looper.getMainLooper());

  private SpeechRecognizer recognizer;
  private AudioRecord audioRecord;
  private NoiseSuppressor noiseSuppressor;
  private AutomaticGainControl automaticGainControl;
  private ParcelFileDescriptor readSide;
  private ParcelFileDescriptor writeSide;
  private Thread pumpThread;

  // Diagnostic mode: when nullPipe=true, no AudioRecord or pump thread is
  // started, so the recognizer gets a pipe that nothing writes to.
  private boolean nullPipeMode = false;
  private long startWallClockMs = 0;

  // Prebuffer state (guarded by prebufferLock). The pump thread keeps the
  // last PREBUFFER_MS of captured audio here.
  private short[] prebufferRing = null;
  private int prebufferHead = 0;
  private long prebufferTotal = 0L;
  private final Object prebufferLock = new Object();
  // Held by each write to the pipe, so a flushed tail and a pump chunk never interleave.
  private final Object pipeLock = new Object();

  // Client-side VAD gate. When enabled, the pump thread computes per-chunk
  // RMS, zero-crossing rate and a flatness proxy, and stops writing chunks
  // to the pipe while the gate is closed. Default OFF; start() opts in via
  // {vad: true}.
  //
  // A chunk is kept when RMS >= VAD_RMS_FLOOR and (ZCR <= VAD_ZCR_CEIL or
  // flatness <= VAD_FLATNESS_CEIL); otherwise it counts as a drop.
  private static final double VAD_RMS_FLOOR = 180.0;        // amplitude units (0..32768)
  private static final double VAD_ZCR_CEIL = 0.45;          // fraction (0..1)
  private static final double VAD_FLATNESS_CEIL = 0.80;     // first-difference RMS / RMS

  // Hangover / hysteresis: the gate closes only after sustained drops and
  // reopens only after consecutive keeps once a minimum hold has passed.
  private static final int VAD_DROPS_TO_GATE_DEFAULT = 15;      // ~1.5s of sustained silence
  private static final long VAD_MIN_GATE_HOLD_MS_DEFAULT = 800L;
  private static final int VAD_CONSECUTIVE_KEEPS_TO_REOPEN = 2; // hysteresis re-open
  // The gate never closes within this time after start().
  private static final long VAD_STARTUP_GRACE_MS = 3000L;
  private int vadDropsToGateOverride = -1;        // -1 = default; otherwise live override
  private long vadMinGateHoldMsOverride = -1L;
  // 0 means unset. The grace check treats that as "long ago".
  private long vadEnabledAtMs = 0;                // set in start()
  private boolean vadEnabled = false;
  // The VAD fields are written by the pump thread and read by plugin methods without a lock.
  private boolean vadGated = false;
  private long vadGatedAtMs = 0L;
  private int vadDropStreak = 0;
  private int vadKeepStreak = 0;
  private long vadKeptChunks = 0L;
  private long vadDroppedChunks = 0L;

  private final RecognitionListener listener = new RecognitionListener() {
    @Override public void onReadyForSpeech(Bundle params) {
      notifyListeners("readyForSpeech", new JSObject());
    }
    @Override public void onBeginningOfSpeech() { notifyListeners("beginSpeech", new JSObject()); }
    @Override public void onRmsChanged(float rmsdB) { /* too chatty */ }
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() { notifyListeners("endSpeech", new JSObject()); }

    @Override public void onError(int error) {
      JSObject ev = new JSObject();
      ev.put("error", error);
      ev.put("errorName", errorName(error));
      notifyListeners("error", ev);
    }

    @Override public void onResults(Bundle results) {
      emitResults(results, true);
    }

    @Override public void onPartialResults(Bundle partialResults) {
      // Forward interims as "partialResult".
      emitResults(partialResults, false);
    }

    @Override public void onEvent(int eventType, Bundle params) {}
  };

  // Null or empty results emit nothing. The top match becomes "transcript", and all matches (up to
  // 3) become "alternatives".
  private void emitResults(Bundle results, boolean isFinal) {
    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (matches == null || matches.isEmpty()) return;
    JSObject ev = new JSObject();
    ev.put("transcript", matches.get(0));
    ev.put("isFinal", isFinal);
    JSArray arr = new JSArray();
    for (String m : matches) arr.put(m);
    ev.put("alternatives", arr);
    ev.put("nullPipe", nullPipeMode);
    ev.put("ageMs", System.currentTimeMillis() - startWallClockMs);
    notifyListeners(isFinal ? "finalResult" : "partialResult", ev);
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    // The pipe-fed EXTRA_AUDIO_SOURCE extras require API 33. start() rejects below that too.
    boolean sdkOk = Build.VERSION.SDK_INT >= 33;
    boolean srOk = SpeechRecognizer.isRecognitionAvailable(getContext());
    JSObject ret = new JSObject();
    ret.put("available", sdkOk && srOk);
    ret.put("sdk", Build.VERSION.SDK_INT);
    ret.put("sdkOk", sdkOk);
    ret.put("srOk", srOk);
    call.resolve(ret);
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Tear down any lingering state from a prior session instead of
    // rejecting, then give the OS 200ms to release the old AudioRecord
    // before a new one is created.
    if (active.get() || audioRecord != null || recognizer != null || pumpThread != null) {
      // Here cleanup() runs on the plugin-call thread, whereas stop() posts it to the main thread.
      cleanup();
      try { Thread.sleep(200); } catch (InterruptedException ignored) {}
    }
    // cleanup() clears active, so this rejects only if active was set again during the 200 ms
    // sleep.
    if (active.get()) { call.reject("already_active"); return; }
    if (Build.VERSION.SDK_INT < 33) { call.reject("sdk_too_old"); return; }

    nullPipeMode = call.getBoolean("nullPipe", false);
    vadEnabled = call.getBoolean("vad", false);
    opusRingEnabled = call.getBoolean("opusRing", false);
    String locale = call.getString("locale", "ar-SA");
    startWallClockMs = System.currentTimeMillis();

    try {
      ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
      readSide = pipe[0];
      writeSide = pipe[1];

      if (!nullPipeMode) {
        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING);
        // The buffer is at least twice the minimum and at least 4 chunks: 1600 samples × 2 bytes ×
        // 4 = 12800 bytes, about 400 ms.
        int bufSize = Math.max(minBuf * 2, SHORT_BUF_SAMPLES * 2 * 4); // 4 short buffers min

        audioRecord = new AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          SAMPLE_RATE,
          CHANNEL_CONFIG,
          ENCODING,
          bufSize
        );

        // A recorder that failed to initialise is detected by its state, not by an exception.
        // cleanup() also closes the pipe opened above.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
          cleanup();
          call.reject("audio_record_init_failed");
          return;
        }

        // Enable NoiseSuppressor + AutomaticGainControl when available.
        // These are best-effort; failure must NOT bounce the call.
        try {
          if (NoiseSuppressor.isAvailable()) {
            // Effects are bound to this recorder's audio session ID. A null result just leaves the
            // effect absent.
            noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
          }
        } catch (Throwable t) { Log.w(TAG, "NoiseSuppressor.create failed", t); noiseSuppressor = null; }
        try {
          if (AutomaticGainControl.isAvailable()) {
            automaticGainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
            if (automaticGainControl != null) automaticGainControl.setEnabled(true);
          }
        } catch (Throwable t) { Log.w(TAG, "AutomaticGainControl.create failed", t); automaticGainControl = null; }

        audioRecord.startRecording();
        // active must be true before startPumpThread(). Otherwise the pump loop exits on its first
        // check with reason "active_false".
        active.set(true);
        try { LiveFollowMicService.startSafely(getContext()); } catch (Throwable t) {
          Log.w(TAG, "LiveFollowMicService.startSafely failed", t);
        }
        // Hold audio focus while recording. Non-fatal on failure.
        requestAudioFocusSafe();
        // ADPF CPU hint (API 33+).
        startPerfHintSafe();
        // Reset prebuffer so the tail we flush later is audio from this
        // session, not stale audio from a previous one.
        synchronized (prebufferLock) {
          // The rings and VAD state are reset before startPumpThread(), so the new pump never sees
          // a previous session's data.
          prebufferRing = new short[PREBUFFER_SAMPLES];
          prebufferHead = 0;
          prebufferTotal = 0L;
        }
        // Opus ring buffer, only when the client opts in ({opusRing: true}).
        // Capacity = 60s PCM.
        if (opusRingEnabled) {
          synchronized (opusRingLock) {
            opusRing = new short[OPUS_RING_SAMPLES];
            opusRingHead = 0;
            opusRingTotal = 0L;
            opusSnapshot = null;
            opusSnapshotAtMs = 0L;
          }
        }
        // Reset gate state so a fresh session doesn't inherit the previous
        // session's "closed" state. Counters reset too — JS-side observers
        // expect per-session stats.
        vadGated = false;
        vadGatedAtMs = 0L;
        vadDropStreak = 0;
        vadKeepStreak = 0;
        vadKeptChunks = 0L;
        vadDroppedChunks = 0L;
        vadEnabledAtMs = System.currentTimeMillis();
        startPumpThread();
      }

      // The lambda captures this session's read descriptor rather than reading the field later.
      ParcelFileDescriptor sharedRead = readSide;
      // The recognizer is created and started on the main thread, while start() has already
      // resolved. Whether the recognizer actually started is reported later by the "ready" or
      // "error" event, not by the call's result.
      main.post(() -> {
        try {
          recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
          recognizer.setRecognitionListener(listener);

          Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
          i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
          i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
          i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
          i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

          // Short silence cutoffs: 1200ms complete silence, 600ms
          // possibly-complete silence.
          i.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 500L);
          i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1200L);
          i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 600L);

          // The encoding, rate and channel extras must match what the pump writes: 16-bit
          // little-endian mono at SAMPLE_RATE. Changing one side without the other makes the
          // recognizer misread the stream.
          i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, sharedRead);
          i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
          i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE);
          i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);

          recognizer.startListening(i);
          // This is the only place active becomes true in nullPipe mode, because the recording
          // branch above is skipped.
          active.set(true);

          JSObject ev = new JSObject();
          ev.put("nullPipe", nullPipeMode);
          ev.put("sdk", Build.VERSION.SDK_INT);
          ev.put("sampleRate", SAMPLE_RATE);
          ev.put("locale", locale);
          notifyListeners("ready", ev);
        } catch (Throwable t) {
          Log.e(TAG, "SR start failed", t);
          // cleanup() here also stops the already-running pump and recorder.
          cleanup();
          JSObject ev = new JSObject();
          ev.put("error", String.valueOf(t.getMessage()));
          ev.put("stage", "sr_start");
          notifyListeners("error", ev);
        }
      });

      JSObject ok = new JSObject();
      ok.put("started", true);
      ok.put("nullPipe", nullPipeMode);
      call.resolve(ok);
    } catch (Throwable t) {
      Log.e(TAG, "start failed", t);
      cleanup();
      call.reject(String.valueOf(t.getMessage()));
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Posting to the main thread orders this cleanup after any recognizer setup that start() has
    // already posted.
    main.post(() -> {
      cleanup();
      call.resolve();
    });
  }

  private void startPumpThread() {
    final FileOutputStream out = new FileOutputStream(writeSide.getFileDescriptor());
    pumpThread = new Thread(() -> {
      short[] shortBuf = new short[SHORT_BUF_SAMPLES];
      byte[] byteBuf = new byte[SHORT_BUF_SAMPLES * 2];
      long bytesWritten = 0;
      long lastHeartbeatMs = 0;
      long lastClipLogMs = 0;
      long firstReadOkAt = 0;
      String reason = "active_false";

      // Fires once as the thread starts, with the recorder's current state.
      final int recStateAtStart = audioRecord != null ? audioRecord.getRecordingState() : -1;
      main.post(() -> {
        JSObject ev = new JSObject();
        ev.put("recState", recStateAtStart);
        ev.put("recStateRecording", recStateAtStart == AudioRecord.RECORDSTATE_RECORDING);
        ev.put("ageMs", System.currentTimeMillis() - startWallClockMs);
        notifyListeners("pumpStarted", ev);
      });

      try {
        while (active.get()) {
          // Local copy, because cleanup() may null the field. A null here ends the loop with
          // reason "active_false".
          AudioRecord rec = audioRecord;
          if (rec == null) break;
          // READ_BLOCKING waits for up to 1600 samples (100 ms). n may be smaller and is the only
          // valid length used below.
          int n = rec.read(shortBuf, 0, shortBuf.length, AudioRecord.READ_BLOCKING);
          long nowMs = System.currentTimeMillis();
          if (n > 0) {
            if (firstReadOkAt == 0) firstReadOkAt = nowMs;

            // ── VAD gate ──
            // Classify the chunk; while the gate is closed the chunk is
            // not written to the pipe.
            boolean gatedDrop = false;
            if (vadEnabled) {
              double rms = vadRms(shortBuf, n);
              double zcr = vadZcr(shortBuf, n);
              double flat = vadFlatness(shortBuf, n);
              boolean loudEnough = rms >= VAD_RMS_FLOOR;
              boolean speechLike = (zcr <= VAD_ZCR_CEIL) || (flat <= VAD_FLATNESS_CEIL);
              boolean isSpeech = loudEnough && speechLike;
              // Close after N consecutive dropped chunks; reopen after M
              // consecutive kept chunks once the minimum hold has passed.
              if (isSpeech) {
                vadKeepStreak++;
                vadDropStreak = 0;
                // Reopening needs three things: the gate closed, 2 consecutive speech chunks
                // (about 200 ms), and the minimum hold elapsed. If the hold has not passed,
                // keepStreak keeps growing and the gate reopens on a later speech chunk.
                if (vadGated && vadKeepStreak >= VAD_CONSECUTIVE_KEEPS_TO_REOPEN) {
                  long elapsedMs = System.currentTimeMillis() - vadGatedAtMs;
                  long holdFloor = vadMinGateHoldMsOverride > 0
                      ? vadMinGateHoldMsOverride : VAD_MIN_GATE_HOLD_MS_DEFAULT;
                  if (elapsedMs >= holdFloor) {
                    // Replay the buffered tail so the start of the resumed
                    // speech reaches the recognizer.
                    try { flushPrebufferTailInternal(); } catch (Throwable ignored) {}
                    vadGated = false;
                    final long fk = vadKeptChunks, fd = vadDroppedChunks;
                    main.post(() -> {
                      JSObject ev = new JSObject();
                      ev.put("gated", false);
                      ev.put("reason", "speech_resumed");
                      ev.put("keptChunks", fk);
                      ev.put("droppedChunks", fd);
                      notifyListeners("vadStateChange", ev);
                    });
                  }
                }
              } else {
                vadDropStreak++;
                vadKeepStreak = 0;
                // With the default of 15 drops × 100 ms chunks, the gate closes after about 1.5 s
                // of non-speech. Overrides are read live on every chunk.
                int thresh = vadDropsToGateOverride > 0
                    ? vadDropsToGateOverride : VAD_DROPS_TO_GATE_DEFAULT;
                // Startup grace: don't close the gate within
                // VAD_STARTUP_GRACE_MS of start().
                long nowMsForGrace = System.currentTimeMillis();
                // vadEnabledAtMs == 0 means start() never set it, so no grace period applies.
                long sinceStartMs = vadEnabledAtMs > 0 ? (nowMsForGrace - vadEnabledAtMs) : Long.MAX_VALUE;
                boolean inGrace = sinceStartMs < VAD_STARTUP_GRACE_MS;
                // The drop streak keeps growing during the grace period. The gate can therefore
                // close on the first dropped chunk after grace ends, if the streak already reached
                // the threshold.
                if (!vadGated && !inGrace && vadDropStreak >= thresh) {
                  vadGated = true;
                  vadGatedAtMs = System.currentTimeMillis();
                  final long fk2 = vadKeptChunks, fd2 = vadDroppedChunks;
                  main.post(() -> {
                    JSObject ev = new JSObject();
                    ev.put("gated", true);
                    ev.put("reason", "silence_or_noise");
                    ev.put("keptChunks", fk2);
                    ev.put("droppedChunks", fd2);
                    notifyListeners("vadStateChange", ev);
                  });
                }
              }
              // The chunk that closes the gate is already counted as dropped. The chunk that
              // reopens it counts as kept.
              if (vadGated) { vadDroppedChunks++; gatedDrop = true; }
              else { vadKeptChunks++; }
            }

            // ── Clipping monitor ──
            // Counts samples at ≥95% of full scale. If any are found and
            // we haven't reported in the last 5s, fire a "clipping" event.
            int clipCount = 0;
            int maxAmp = 0;
            for (int i = 0; i < n; i++) {
              int s = shortBuf[i];
              // Math.abs(Short.MIN_VALUE) as an int is 32768, so it is pinned to 32767 to keep the
              // range 0..32767.
              int a = (s == Short.MIN_VALUE) ? Short.MAX_VALUE : Math.abs(s);
              if (a > maxAmp) maxAmp = a;
              // 0.95 × 32767 ≈ 31129, so 31130 and above counts as clipped.
              if (a >= 31130) clipCount++; // ~95% of ±32767
            }
            // Clip counts seen within 5 s of the last report are not accumulated; they are simply
            // not reported.
            if (clipCount > 0 && (nowMs - lastClipLogMs) > 5000) {
              lastClipLogMs = nowMs;
              final int fc = clipCount;
              final float amp = (maxAmp / 32768f);
              main.post(() -> {
                JSObject ev = new JSObject();
                ev.put("clipCount", fc);
                ev.put("samples", n);
                ev.put("maxAmpNormalized", amp);
                ev.put("ratio", (double) fc / n);
                notifyListeners("clipping", ev);
              });
            }

            // Convert short[] → little-endian PCM bytes
            for (int i = 0; i < n; i++) {
              // Little-endian byte order matches ENCODING_PCM_16BIT as declared to the recognizer.
              // For example, 0x1234 becomes 0x34 then 0x12, and -2 (0xFFFE) becomes 0xFE then
              // 0xFF.
              byteBuf[i * 2] = (byte) (shortBuf[i] & 0xff);
              byteBuf[i * 2 + 1] = (byte) ((shortBuf[i] >> 8) & 0xff);
            }

            // When gated, skip only the pipe write; the prebuffer and Opus
            // rings below still receive every chunk.
            if (!gatedDrop) {
              try {
                synchronized (pipeLock) { out.write(byteBuf, 0, n * 2); }
                bytesWritten += n * 2;
              } catch (IOException e) {
                Log.w(TAG, "pipe write failed — SR likely closed FD", e);
                reason = "pipe_write_io_exception";
                break;
              }
            }
            // Rolling prebuffer tail for flushPrebufferTailInternal().
            if (prebufferRing != null) {
              synchronized (prebufferLock) {
                if (prebufferRing != null) {
                  for (int i = 0; i < n; i++) {
                    prebufferRing[prebufferHead] = shortBuf[i];
                    // The head is the next write slot and wraps at 8000. prebufferTotal counts
                    // every sample ever written, so min(total, length) is the number of valid
                    // samples.
                    prebufferHead = (prebufferHead + 1) % prebufferRing.length;
                  }
                  prebufferTotal += n;
                }
              }
            }
            // Opus ring buffer; null unless the client opted in.
            if (opusRing != null) {
              synchronized (opusRingLock) {
                if (opusRing != null) {
                  for (int i = 0; i < n; i++) {
                    opusRing[opusRingHead] = shortBuf[i];
                    opusRingHead = (opusRingHead + 1) % opusRing.length;
                  }
                  opusRingTotal += n;
                }
              }
            }
          } else if (n == 0) {
            // Nothing read; back off briefly.
            try {
              // A zero-length read backs off 20 ms. An interrupt during this sleep ends the loop
              // with reason "interrupted".
              Thread.sleep(20);
            } catch (InterruptedException e) {
              reason = "interrupted";
              break;
            }
          } else {
            Log.w(TAG, "audioRecord.read returned error: " + n);
            // A negative n is an AudioRecord error code and is carried into the pumpEnded reason.
            reason = "audio_record_error_" + n;
            break;
          }

          // 1Hz heartbeat. Includes signal of life (bytesWritten advancing)
          // and VAD stats when enabled.
          if (nowMs - lastHeartbeatMs > 1000) {
            lastHeartbeatMs = nowMs;
            // Values are copied into finals because the pump keeps changing the fields after the
            // post.
            final long bw = bytesWritten;
            final long ageMs = nowMs - startWallClockMs;
            final long fro = firstReadOkAt;
            final int recStateHb = audioRecord != null ? audioRecord.getRecordingState() : -1;
            final boolean fvadEnabled = vadEnabled;
            final boolean fvadGated   = vadGated;
            final long fvadKept       = vadKeptChunks;
            final long fvadDropped    = vadDroppedChunks;
            main.post(() -> {
              JSObject ev = new JSObject();
              ev.put("bytesWritten", bw);
              ev.put("ageMs", ageMs);
              ev.put("firstReadOkAt", fro == 0 ? null : Long.valueOf(fro - startWallClockMs));
              ev.put("recState", recStateHb);
              if (fvadEnabled) {
                ev.put("vadEnabled", true);
                ev.put("vadGated", fvadGated);
                ev.put("vadKeptChunks", fvadKept);
                ev.put("vadDroppedChunks", fvadDropped);
              }
              notifyListeners("heartbeat", ev);
            });
          }
        }
      } catch (Throwable t) {
        Log.e(TAG, "pump thread crashed", t);
        reason = "exception_" + t.getClass().getSimpleName();
      } finally {
        // Closing this stream closes the write end's descriptor, so the recognizer's reader
        // reaches end of stream.
        try { out.close(); } catch (IOException ignored) {}
        final String r = reason;
        final long bw = bytesWritten;
        final long fro = firstReadOkAt;
        // pumpEnded is posted on every exit path: normal exit, break or exception.
        main.post(() -> {
          JSObject ev = new JSObject();
          ev.put("reason", r);
          ev.put("bytesWritten", bw);
          ev.put("firstReadOkAt", fro == 0 ? null : Long.valueOf(fro - startWallClockMs));
          ev.put("ageMs", System.currentTimeMillis() - startWallClockMs);
          notifyListeners("pumpEnded", ev);
        });
      }
    }, "AudioHubPump");
    // Daemon, so the thread does not hold the VM open.
    pumpThread.setDaemon(true);
    pumpThread.start();
  }

  private void cleanup() {
    // active is cleared first so the pump loop stops at its next check.
    active.set(false);
    // Safe to call even if the service wasn't actually running.
    try { LiveFollowMicService.stopSafely(getContext()); } catch (Throwable t) {
      Log.w(TAG, "LiveFollowMicService.stopSafely failed", t);
    }
    // Release the audio focus hold we took in start(). Safe no-op if we
    // never successfully requested it in the first place.
    abandonAudioFocusSafe();
    // Release the CPU hint session. Safe no-op if we never established it.
    stopPerfHintSafe();
    // Each teardown step has its own guard, so one failure does not skip the rest.
    try {
      if (recognizer != null) {
        // The recognizer only takes main-thread calls, so start() posts its release there.
        final SpeechRecognizer r = recognizer;
        Runnable release = () -> {
          try { r.stopListening(); } catch (Exception ignored) {}
          try { r.cancel(); } catch (Exception ignored) {}
          try { r.destroy(); } catch (Exception ignored) {}
        };
        if (Looper.myLooper() == Looper.getMainLooper()) release.run(); else main.post(release);
        recognizer = null;
      }
    } catch (Exception ignored) {}

    try {
      if (writeSide != null) {
        writeSide.close();
        writeSide = null;
      }
    } catch (Exception ignored) {}

    if (pumpThread != null) {
      Thread t = pumpThread;
      pumpThread = null;
      try { t.interrupt(); } catch (Exception ignored) {}
      // The join waits at most 300 ms. pumpThread is already null, so a thread still running after
      // the timeout is no longer tracked. The recorder is stopped and released only after this
      // wait.
      try { t.join(300); } catch (InterruptedException ignored) {}
    }

    try {
      if (audioRecord != null) {
        try { audioRecord.stop(); } catch (Exception ignored) {}
        try { audioRecord.release(); } catch (Exception ignored) {}
        audioRecord = null;
      }
    } catch (Exception ignored) {}

    // Release noise suppressor + AGC if we enabled them.
    try {
      if (noiseSuppressor != null) {
        try { noiseSuppressor.setEnabled(false); } catch (Exception ignored) {}
        try { noiseSuppressor.release(); } catch (Exception ignored) {}
        noiseSuppressor = null;
      }
    } catch (Exception ignored) {}
    try {
      if (automaticGainControl != null) {
        try { automaticGainControl.setEnabled(false); } catch (Exception ignored) {}
        try { automaticGainControl.release(); } catch (Exception ignored) {}
        automaticGainControl = null;
      }
    } catch (Exception ignored) {}

    try {
      if (readSide != null) {
        readSide.close();
        readSide = null;
      }
    } catch (Exception ignored) {}

    // Drop prebuffer state so the next session starts clean. Then snapshot
    // the Opus ring so encodeOpusBlob() can still pull the tail of a
    // just-finished session after cleanup.
    synchronized (prebufferLock) {
      prebufferRing = null;
      prebufferHead = 0;
      prebufferTotal = 0L;
    }
    // The Opus ring is snapshotted before being dropped. For example, with length 960000, total
    // 1,200,000 and head 100, n = 960000 and the copy starts at index 100.
    synchronized (opusRingLock) {
      if (opusRing != null && opusRingTotal > 0) {
        // Copy the last up-to-OPUS_RING_SAMPLES samples in order.
        int n = (int) Math.min(opusRing.length, opusRingTotal);
        short[] snap = new short[n];
        int start = (opusRingHead - n + opusRing.length) % opusRing.length;
        for (int i = 0; i < n; i++) {
          snap[i] = opusRing[(start + i) % opusRing.length];
        }
        opusSnapshot = snap;
        opusSnapshotAtMs = System.currentTimeMillis();
      }
      opusRing = null;
      opusRingHead = 0;
      opusRingTotal = 0L;
    }
    // The Opus ring must be requested again on each start().
    opusRingEnabled = false;
    // VAD state is reset; kept/dropped counters are left as-is so
    // getVadStats() still reports the last session.
    vadEnabled = false;
    vadGated = false;
    vadGatedAtMs = 0L;
    vadDropStreak = 0;
    vadKeepStreak = 0;
  }

  /**
   * Writes the last PREBUFFER_MS of captured audio to the pipe FD so the
   * SpeechRecognizer receives it. Called by the JS layer via
   * flushPrebufferTail() and by the pump thread when the VAD gate reopens.
   *
   * @return count of samples written, or 0 if there was nothing to write
   *         or the write failed
   */
  private int flushPrebufferTailInternal() {
    // These checks are unlocked fast paths, rechecked under the lock below.
    if (prebufferRing == null) return 0;
    if (writeSide == null) return 0;
    try {
      FileOutputStream out = new FileOutputStream(writeSide.getFileDescriptor());
      synchronized (prebufferLock) {
        if (prebufferRing == null || prebufferTotal == 0) return 0;
        // At most 8000 samples (16000 bytes) are written. The pump's ring update waits on the lock
        // until this write returns.
        int n = (int) Math.min(prebufferTotal, prebufferRing.length);
        int start = (prebufferHead - n + prebufferRing.length) % prebufferRing.length;
        byte[] bytes = new byte[n * 2];
        for (int i = 0; i < n; i++) {
          short s = prebufferRing[(start + i) % prebufferRing.length];
          bytes[i * 2]     = (byte) (s & 0xff);
          bytes[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
        }
        synchronized (pipeLock) { out.write(bytes); }
        return n;
      }
    } catch (IOException e) {
      // A write failure returns 0, the same as an empty prebuffer.
      return 0;
    }
  }

  /**
   * Manual prebuffer flush for the JS layer. Resolves with the number of
   * samples written and their duration in ms.
   */
  @PluginMethod
  public void flushPrebufferTail(PluginCall call) {
    int samples = flushPrebufferTailInternal();
    JSObject ret = new JSObject();
    ret.put("samples", samples);
    // For example, 8000 samples × 1000 / 16000 = 500 ms.
    ret.put("ms", (samples * 1000L) / SAMPLE_RATE);
    call.resolve(ret);
  }

  // ── VAD audio descriptors ────────────────────────────────────────────────
  //
  // Three cheap, no-FFT speech descriptors on raw PCM shorts:
  //
  //   1. RMS energy — time-domain RMS amplitude.
  //   2. ZCR (zero-crossing rate) — fraction of adjacent samples whose
  //      signs differ.
  //   3. Flatness proxy — RMS of the first difference divided by the RMS
  //      of the signal; higher for noise-like, high-frequency content.

  private static double vadRms(short[] buf, int n) {
    // n <= 0 gives 0, which is below VAD_RMS_FLOOR, so such a chunk counts as a drop.
    if (n <= 0) return 0;
    double sum = 0;
    // The sum is kept in doubles because 1600 × 32768² ≈ 1.7e12 would overflow an int.
    for (int i = 0; i < n; i++) { double v = buf[i]; sum += v * v; }
    return Math.sqrt(sum / n);
  }

  private static double vadZcr(short[] buf, int n) {
    if (n < 2) return 0;
    int z = 0;
    // Zero counts as positive, so 0 → -1 is a crossing but 0 → 1 is not.
    boolean prevPositive = buf[0] >= 0;
    for (int i = 1; i < n; i++) {
      boolean pos = buf[i] >= 0;
      if (pos != prevPositive) { z++; prevPositive = pos; }
    }
    // The rate is taken over the n - 1 adjacent pairs. For 1600 samples, strictly alternating
    // signs give 1599/1599 = 1.0. A pure tone gives about 2f/16000, so 0.45 corresponds to roughly
    // 3.6 kHz.
    return (double) z / (n - 1);
  }

  private static double vadFlatness(short[] buf, int n) {
    if (n < 2) return 0;
    double sumDiffSq = 0;
    double sumSq = 0;
    for (int i = 1; i < n; i++) {
      double d = buf[i] - buf[i - 1];
      sumDiffSq += d * d;
      // buf[0] is skipped so both sums cover the same n - 1 terms.
      sumSq += (double) buf[i] * buf[i];
    }
    double rms = Math.sqrt(sumSq / (n - 1));
    // Near-silence returns 0, which counts as speech-like, but the RMS floor still rejects it.
    if (rms < 1e-6) return 0;
    double diffRms = Math.sqrt(sumDiffSq / (n - 1));
    // For a pure tone the ratio is about 2·sin(π·f/16000). 200 Hz gives ≈ 0.079, and the 0.80
    // ceiling is reached near 2.1 kHz. Alternating ±A gives 2.0.
    return diffRms / rms;
  }

  @PluginMethod
  public void getVadStats(PluginCall call) {
    JSObject o = new JSObject();
    o.put("enabled", vadEnabled);
    o.put("gated", vadGated);
    o.put("keptChunks", vadKeptChunks);
    o.put("droppedChunks", vadDroppedChunks);
    o.put("dropStreak", vadDropStreak);
    o.put("keepStreak", vadKeepStreak);
    call.resolve(o);
  }

  /**
   * Enables or disables the NoiseSuppressor and AutomaticGainControl
   * effects created in start(), if present. Default enabled=true.
   */
  @PluginMethod
  public void setNoiseSuppression(PluginCall call) {
    boolean enabled = call.getBoolean("enabled", true);
    try {
      if (noiseSuppressor != null) {
        try { noiseSuppressor.setEnabled(enabled); } catch (Throwable ignored) {}
      }
      if (automaticGainControl != null) {
        try { automaticGainControl.setEnabled(enabled); } catch (Throwable ignored) {}
      }
    } catch (Throwable t) {
      Log.w(TAG, "setNoiseSuppression failed", t);
    }
    JSObject o = new JSObject();
    o.put("enabled", enabled);
    o.put("nsAvailable", noiseSuppressor != null);
    o.put("agcAvailable", automaticGainControl != null);
    call.resolve(o);
  }

  /**
   * Overrides the VAD hangover via {dropsToGate, minHoldMs}. dropsToGate is
   * clamped to 4..30 chunks and minHoldMs to 200..3000 ms. Passing 0 restores
   * defaults (VAD_DROPS_TO_GATE_DEFAULT / VAD_MIN_GATE_HOLD_MS_DEFAULT).
   */
  @PluginMethod
  public void setVadHangover(PluginCall call) {
    // A missing value reads as 0. 0 or a negative value restores the default.
    Integer drops = call.getInt("dropsToGate", 0);
    Integer hold  = call.getInt("minHoldMs",   0);
    int d = drops == null ? 0 : drops;
    int h = hold  == null ? 0 : hold;
    // The clamps map, for example, 2 → 4 and 50 → 30 chunks. The running pump picks up the new
    // value on its next chunk.
    if (d > 0) { vadDropsToGateOverride = (d < 4) ? 4 : (d > 30 ? 30 : d); }
    else { vadDropsToGateOverride = -1; }
    if (h > 0) { vadMinGateHoldMsOverride = (h < 200) ? 200 : (h > 3000 ? 3000 : h); }
    else { vadMinGateHoldMsOverride = -1L; }
    JSObject o = new JSObject();
    // The response always reports the effective values, default or override.
    o.put("dropsToGate", vadDropsToGateOverride > 0 ? vadDropsToGateOverride : VAD_DROPS_TO_GATE_DEFAULT);
    o.put("minHoldMs",   vadMinGateHoldMsOverride > 0 ? vadMinGateHoldMsOverride : VAD_MIN_GATE_HOLD_MS_DEFAULT);
    o.put("usingOverride", vadDropsToGateOverride > 0 || vadMinGateHoldMsOverride > 0);
    call.resolve(o);
  }

  // ── Opus-in-memory ring buffer ────────────────────────────────────────────
  //
  // While Live Follow runs, captured PCM is kept in a circular 60s buffer.
  // encodeOpusBlob() encodes the last N ms with a short-lived MediaCodec
  // instance, muxes it into an .ogg file and hands back base64.
  private static final String OPUS_MIME = "audio/opus";
  private static final int OPUS_BITRATE = 24_000;             // 24kbps speech-grade Opus
  private static final int OPUS_RING_SECONDS = 60;            // seconds of PCM held
  // 960000 shorts is about 1.9 MB per session, allocated only when opusRing is requested.
  private static final int OPUS_RING_SAMPLES = SAMPLE_RATE * OPUS_RING_SECONDS; // 960k samples
  private static final long OPUS_ENCODE_TIMEOUT_US = 10_000L; // 10ms MediaCodec dequeue timeout
  // Circular PCM buffer filled by the pump thread (guarded by opusRingLock).
  private short[] opusRing = null;
  private int opusRingHead = 0;
  private long opusRingTotal = 0L;
  private final Object opusRingLock = new Object();
  // True only when the client explicitly opted into the Opus ring.
  private boolean opusRingEnabled = false;

  // ADPF perf hint session (PerformanceHintManager, API 33+).
  private PerformanceHintManager perfHintManager = null;
  private PerformanceHintManager.Session perfHintSession = null;
  private static final long ADPF_TARGET_NS_PER_CHUNK = 50_000_000L; // 50ms

  // Audio focus hold while recording (AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).
  private AudioManager focusAudioManager = null;
  private AudioFocusRequest audioFocusRequest = null;  // API 26+
  private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

  @PluginMethod
  public void encodeOpusBlob(PluginCall call) {
    // Client passes { durationMs: 30000 } — last N ms of PCM.
    int requestMs = call.getInt("durationMs", 30000);
    try {
      byte[] opusData = encodeOpusBlobInternal(requestMs);
      JSObject out = new JSObject();
      // An empty result resolves with available=false instead of rejecting.
      if (opusData == null || opusData.length == 0) {
        out.put("available", false);
        out.put("bytes", 0);
        out.put("base64", "");
        call.resolve(out);
        return;
      }
      // NO_WRAP keeps the base64 on one line.
      String b64 = Base64.encodeToString(opusData, Base64.NO_WRAP);
      out.put("available", true);
      out.put("bytes", opusData.length);
      out.put("base64", b64);
      out.put("mimeType", "audio/ogg");
      out.put("codec", "opus");
      out.put("sampleRate", SAMPLE_RATE);
      out.put("bitrate", OPUS_BITRATE);
      call.resolve(out);
    } catch (Throwable t) {
      Log.e(TAG, "encodeOpusBlob failed", t);
      call.reject("opus_encode_failed: " + t.getMessage());
    }
  }

  /** Snapshot-copy the last `durationMs` ms of PCM, then MediaCodec-encode. */
  private byte[] encodeOpusBlobInternal(int durationMs) throws Exception {
    // The product is computed in long because durationMs × 16000 overflows an int above about
    // 134,000 s. For example, 30000 ms gives 480000 samples, and the result is capped at 960000. A
    // negative duration gives n <= 0, which returns null.
    int wantSamples = (int) Math.min(
      (durationMs * (long) SAMPLE_RATE) / 1000L,
      OPUS_RING_SAMPLES
    );
    short[] pcm = null;
    synchronized (opusRingLock) {
      // The live ring is used when present and non-empty. Otherwise the snapshot left by cleanup()
      // is used.
      if (opusRing == null || opusRingTotal <= 0) {
        // If a session just ended, cleanup() left a snapshot. Use that if
        // present.
        if (opusSnapshot != null && opusSnapshot.length > 0) {
          int n = (int) Math.min((durationMs * (long) SAMPLE_RATE) / 1000L, opusSnapshot.length);
          if (n <= 0) return null;
          pcm = new short[n];
          // The newest n samples are copied from the end of the snapshot.
          System.arraycopy(opusSnapshot, opusSnapshot.length - n, pcm, 0, n);
        } else {
          return null;
        }
      } else {
        // Copying under the lock makes the pump wait until the copy is done.
        int n = (int) Math.min(
          wantSamples,
          Math.min(opusRing.length, opusRingTotal)
        );
        if (n <= 0) return null;
        pcm = new short[n];
        int start = (opusRingHead - n + opusRing.length) % opusRing.length;
        for (int i = 0; i < n; i++) pcm[i] = opusRing[(start + i) % opusRing.length];
      }
    }
    // Short-lived MediaCodec(OPUS) encoder.
    MediaFormat format = MediaFormat.createAudioFormat(
      OPUS_MIME, SAMPLE_RATE, 1
    );
    format.setInteger(MediaFormat.KEY_BIT_RATE, OPUS_BITRATE);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    MediaCodec codec = MediaCodec.createEncoderByType(OPUS_MIME);
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    codec.start();
    // Mux the encoded stream into a temporary .ogg file.
    File tmp = File.createTempFile("peltevel-opus-", ".ogg", getContext().getCacheDir());
    int muxerFormat;
    try {
      java.lang.reflect.Field f = MediaMuxer.OutputFormat.class.getField("MUXER_OUTPUT_OGG");
      muxerFormat = f.getInt(null);
    } catch (Throwable t) {
      // Fallback format value if the OGG constant can't be looked up.
      muxerFormat = 3;
    }
    MediaMuxer muxer = new MediaMuxer(tmp.getAbsolutePath(), muxerFormat);
    boolean muxerStarted = false;
    try {
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int trackIndex = -1;
      boolean inputEnded = false;
      boolean outputEnded = false;
      long tsUs = 0;
      int samplesFed = 0;
      while (!outputEnded) {
        if (!inputEnded) {
          int idx = codec.dequeueInputBuffer(OPUS_ENCODE_TIMEOUT_US);
          if (idx >= 0) {
            ByteBuffer inBuf = codec.getInputBuffer(idx);
            inBuf.clear();
            // Each input buffer gets 20 ms: 320 samples, 640 bytes.
            int chunk = Math.min(20 * (SAMPLE_RATE / 1000), pcm.length - samplesFed); // 20ms
            if (chunk > 0) {
              for (int i = 0; i < chunk; i++) {
                inBuf.put((byte) (pcm[samplesFed + i] & 0xff));
                inBuf.put((byte) ((pcm[samplesFed + i] >> 8) & 0xff));
              }
              codec.queueInputBuffer(idx, 0, chunk * 2, tsUs, 0);
              // Timestamps advance 20,000 µs per full chunk, derived from the sample count rather
              // than wall time.
              tsUs += chunk * 1_000_000L / SAMPLE_RATE;
              samplesFed += chunk;
            } else {
              // After all PCM has been queued, an empty buffer carries end-of-stream.
              codec.queueInputBuffer(idx, 0, 0, tsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputEnded = true;
            }
          }
        }
        int outIdx = codec.dequeueOutputBuffer(info, OPUS_ENCODE_TIMEOUT_US);
        // The track is added and the muxer started on the first format change. Output arriving
        // before that is released but not written.
        if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          trackIndex = muxer.addTrack(codec.getOutputFormat());
          muxer.start();
          muxerStarted = true;
        } else if (outIdx >= 0) {
          ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
          if (info.size > 0 && muxerStarted && outBuf != null) {
            outBuf.position(info.offset);
            outBuf.limit(info.offset + info.size);
            muxer.writeSampleData(trackIndex, outBuf, info);
          }
          codec.releaseOutputBuffer(outIdx, false);
          // The loop ends only when the encoder emits an end-of-stream buffer.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputEnded = true;
          }
        }
      }
    } finally {
      try { codec.stop(); } catch (Throwable ignored) {}
      try { codec.release(); } catch (Throwable ignored) {}
      // The muxer is stopped only if it was started.
      if (muxerStarted) {
        try { muxer.stop(); } catch (Throwable ignored) {}
      }
      try { muxer.release(); } catch (Throwable ignored) {}
    }
    // Read the muxed file back into a byte[].
    long fileLen = tmp.length();
    // An empty file returns null, which encodeOpusBlob reports as available=false.
    if (fileLen <= 0) { try { tmp.delete(); } catch (Throwable ignored) {} return null; }
    byte[] out = new byte[(int) fileLen];
    try (FileInputStream fis = new FileInputStream(tmp)) {
      int total = 0, n;
      while (total < out.length && (n = fis.read(out, total, out.length - total)) > 0) total += n;
    }
    try { tmp.delete(); } catch (Throwable ignored) {}
    return out;
  }
  // Last-session PCM snapshot so encodeOpusBlob can still return a blob
  // after stop().
  private short[] opusSnapshot = null;
  private long opusSnapshotAtMs = 0L;

  /** Request AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK while recording and report
   *  focus changes as "audioFocus" events. Non-fatal on errors. */
  private void requestAudioFocusSafe() {
    try {
      if (focusAudioManager == null) {
        focusAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
      }
      if (focusAudioManager == null) return;
      if (audioFocusListener == null) {
        // The listener is created once and reused across sessions.
        audioFocusListener = focusChange -> {
          try {
            JSObject ev = new JSObject();
            ev.put("focusChange", focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
              ev.put("event", "mic_lost_focus");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN
                       || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                       || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
              ev.put("event", "mic_gained_focus");
            } else {
              ev.put("event", "mic_focus_unknown");
            }
            notifyListeners("audioFocus", ev);
          } catch (Throwable ignored) {}
        };
      }
      if (Build.VERSION.SDK_INT >= 26) {
        // The request is built once and reused, so abandonAudioFocusRequest receives the same
        // object.
        if (audioFocusRequest == null) {
          AudioAttributes attrs = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build();
          audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
              .setAudioAttributes(attrs)
              .setAcceptsDelayedFocusGain(true)
              .setOnAudioFocusChangeListener(audioFocusListener)
              .build();
        }
        focusAudioManager.requestAudioFocus(audioFocusRequest);
      } else {
        focusAudioManager.requestAudioFocus(audioFocusListener,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
      }
    } catch (Throwable t) {
      Log.w(TAG, "requestAudioFocusSafe failed", t);
    }
  }

  /** Release any audio focus hold we took in start().
   *  Safe no-op if we never successfully requested it. */
  private void abandonAudioFocusSafe() {
    try {
      if (focusAudioManager == null) return;
      if (Build.VERSION.SDK_INT >= 26) {
        if (audioFocusRequest != null) {
          focusAudioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
      } else {
        if (audioFocusListener != null) {
          focusAudioManager.abandonAudioFocus(audioFocusListener);
        }
      }
    } catch (Throwable t) {
      Log.w(TAG, "abandonAudioFocusSafe failed", t);
    }
  }

  /** Establish a PerformanceHintManager session for the calling thread with
   *  a 50ms target. No-op before API 33 or if the manager is unavailable. */
  private void startPerfHintSafe() {
    if (Build.VERSION.SDK_INT < 33) return;
    try {
      if (perfHintManager == null) {
        perfHintManager = (PerformanceHintManager) getContext().getSystemService(Context.PERFORMANCE_HINT_SERVICE);
      }
      if (perfHintManager == null) return;
      // Only one hint session is kept, until stopPerfHintSafe() clears it.
      if (perfHintSession != null) return;
      int[] tids = new int[] { android.os.Process.myTid() };
      perfHintSession = perfHintManager.createHintSession(
        tids,
        ADPF_TARGET_NS_PER_CHUNK
      );
    } catch (Throwable t) {
      Log.w(TAG, "startPerfHintSafe failed", t);
    }
  }

  /** Close the ADPF session, if any. */
  private void stopPerfHintSafe() {
    if (Build.VERSION.SDK_INT < 33) return;
    try {
      if (perfHintSession != null) {
        try { perfHintSession.close(); } catch (Throwable ignored) {}
        perfHintSession = null;
      }
    } catch (Throwable t) {
      Log.w(TAG, "stopPerfHintSafe failed", t);
    }
  }

  // These short names go into the "error" event's errorName. Unmapped codes become UNKNOWN_<code>.
  private static String errorName(int code) {
    switch (code) {
      case SpeechRecognizer.ERROR_AUDIO: return "AUDIO";
      case SpeechRecognizer.ERROR_CLIENT: return "CLIENT";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "PERMS";
      case SpeechRecognizer.ERROR_NETWORK: return "NETWORK";
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "NETWORK_TIMEOUT";
      case SpeechRecognizer.ERROR_NO_MATCH: return "NO_MATCH";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "BUSY";
      case SpeechRecognizer.ERROR_SERVER: return "SERVER";
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "SPEECH_TIMEOUT";
      default: return "UNKNOWN_" + code;
    }
  }
}
