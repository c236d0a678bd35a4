/*
 * Tracks how far a reciter has got through one expected verse as speech transcripts arrive.
 * setExpectedVerse normalizes the verse words and up to two opening words of the next verse, then
 * resets the matched-word BitSet and the miss counter. process is then called once per transcript:
 * it aligns heard words forward from the last matched word and returns a Result snapshot with
 * per-word status, counts, the consecutive-miss count and whether that count reached the reroute
 * threshold. resetMatch clears progress but keeps the same verse. State sits in atomic fields, but
 * process updates the current BitSet in place.
 */
package com.peltevel.app;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * On-device Quran recitation matcher.
 * Tracks which words of the expected verse have been recited so far.
 */
public final class QuranMatcher {

    /**
     * Snapshot returned by process. currentWordIdx is -1 when nothing is matched. nextHeadSim is
     * the best similarity between the transcript's tail and the next verse's opening words.
     * needsReroute is true once misses reaches the configured threshold.
     */
    public static final class Result {
        public final String[] wordStatus;
        public final int currentWordIdx;
        public final int matchedCount;
        public final int totalWords;
        public final double nextHeadSim;
        public final int misses;
        public final boolean needsReroute;
        public final String verseKey;

        Result(String[] wordStatus, int currentWordIdx, int matchedCount, int totalWords,
               double nextHeadSim, int misses, boolean needsReroute, String verseKey) {
            this.wordStatus = wordStatus;
            this.currentWordIdx = currentWordIdx;
            this.matchedCount = matchedCount;
            this.totalWords = totalWords;
            this.nextHeadSim = nextHeadSim;
            this.misses = misses;
            this.needsReroute = needsReroute;
            this.verseKey = verseKey;
        }
    }

    private static final int REROUTE_MISS_THRESHOLD = 6;
    /**
     * A heard word may match the current expected word or up to two words past it, so there are
     * three candidates. The same constant caps how many next-verse head words are stored.
     */
    private static final int LOOKAHEAD = 2;
    /**
     * Minimum wordSimilarity for a heard word to count as a match in process.
     */
    private static final double WORD_MATCH_THRESHOLD = 0.65;
    private static final double NEXT_HEAD_MATCH_THRESHOLD = 0.70;

    private final AtomicReference<Expected> expectedRef = new AtomicReference<>(null);
    private final AtomicReference<BitSet> matchedRef = new AtomicReference<>(new BitSet());
    private final AtomicInteger consecutiveMisses = new AtomicInteger(0);
    private final AtomicInteger rerouteThreshold = new AtomicInteger(REROUTE_MISS_THRESHOLD);

    private static final class Expected {
        final String verseKey;
        final String[] words, normWords, nextHeadNorm;
        Expected(String k, String[] w, String[] n, String[] h) {
            verseKey = k; words = w; normWords = n; nextHeadNorm = h;
        }
    }

    /**
     * Clamps to the range 3..24, so 30 becomes 24 and 1 becomes 3.
     */
    public void setRerouteThreshold(int n) { rerouteThreshold.set(Math.max(3, Math.min(24, n))); }

    public void setExpectedVerse(String key, String[] words, String[] nextHead) {
        // A null verse becomes an empty one, and process then returns an empty result.
        if (words == null) words = new String[0];
        String[] norm = new String[words.length];
        for (int i = 0; i < words.length; i++) norm[i] = ArabicNormalizer.normalize(words[i]);
        String[] nextHeadNorm = null;
        if (nextHead != null && nextHead.length > 0) {
            nextHeadNorm = new String[Math.min(LOOKAHEAD, nextHead.length)];
            for (int i = 0; i < nextHeadNorm.length; i++)
                nextHeadNorm[i] = ArabicNormalizer.normalize(nextHead[i]);
        }
        ArabicNormalizer.prewarm(words);
        ArabicNormalizer.prewarm(nextHead);
        expectedRef.set(new Expected(key, words, norm, nextHeadNorm));
        // A new BitSet for each verse, so marks from the previous verse cannot carry over.
        matchedRef.set(new BitSet(words.length));
        consecutiveMisses.set(0);
    }

    public void resetMatch() {
        Expected exp = expectedRef.get();
        matchedRef.set(new BitSet(exp != null ? exp.words.length : 0));
        consecutiveMisses.set(0);
    }

    public Result process(String transcript) {
        Expected exp = expectedRef.get();
        // Without a verse no miss is counted and needsReroute stays false.
        if (exp == null || exp.normWords.length == 0) return emptyResult();
        BitSet matched = matchedRef.get();
        int total = exp.normWords.length;
        String normalized = ArabicNormalizer.normalize(transcript);
        if (normalized.isEmpty()) {
            int misses = consecutiveMisses.incrementAndGet();
            return new Result(buildStatus(exp, matched), currentIdx(matched),
                matched.cardinality(), total, 0, misses,
                misses >= rerouteThreshold.get(), exp.verseKey);
        }
        String[] heard = normalized.split(" ");
        // Reachable when the normalized text is only spaces, because " ".split(" ") returns an
        // empty array.
        if (heard.length == 0) {
            int misses = consecutiveMisses.incrementAndGet();
            return new Result(buildStatus(exp, matched), currentIdx(matched),
                matched.cardinality(), total, 0, misses,
                misses >= rerouteThreshold.get(), exp.verseKey);
        }

        int before = matched.cardinality();
        // Each match sets a contiguous run beginning at the old length(), so matched is always the
        // prefix 0..n-1 and length() is the first unmatched word.
        int startIdx = matched.isEmpty() ? 0 : matched.length();
        int hIdx = 0;
        double bestHeadSim = 0;

        // Every pass consumes one heard word, but pos moves only on a match. Heard words that fit
        // none of the three candidates are simply dropped.
        for (int pos = startIdx; pos < total && hIdx < heard.length; hIdx++) {
            String h = heard[hIdx];
            // One-character tokens are ignored and do not move the position.
            if (h.length() < 2) continue;
            int bestOff = -1;
            double bestSim = 0;
            for (int off = 0; off <= LOOKAHEAD && pos + off < total; off++) {
                double s = ArabicNormalizer.wordSimilarity(exp.normWords[pos + off], h);
                if (s > bestSim) { bestSim = s; bestOff = off; }
                // A near-exact match stops the search early. Because the comparison is strict >,
                // ties keep the nearest offset.
                if (bestSim >= 0.95) break;
            }
            if (bestSim >= WORD_MATCH_THRESHOLD && bestOff >= 0) {
                // Skipped words are marked as recited too. For example, with pos=3 and the best
                // match at off=2 (similarity 0.8), words 3, 4 and 5 are set and pos becomes 6.
                for (int o = 0; o <= bestOff; o++) matched.set(pos + o);
                pos += (bestOff + 1);
            }
        }

        int after = matched.cardinality();
        int misses;
        // Any newly matched word resets the miss streak. A transcript that adds nothing extends
        // it.
        if (after > before) { consecutiveMisses.set(0); misses = 0; }
        else { misses = consecutiveMisses.incrementAndGet(); }

        if (exp.nextHeadNorm != null && exp.nextHeadNorm.length > 0) {
            // Only the last three heard tokens are checked. With five tokens, tailStart = 5-2-1 =
            // 2, so tokens 2, 3 and 4 are compared.
            int tailStart = Math.max(0, heard.length - LOOKAHEAD - 1);
            for (int i = tailStart; i < heard.length; i++) {
                double s1 = ArabicNormalizer.wordSimilarity(heard[i], exp.nextHeadNorm[0]);
                if (s1 > bestHeadSim) bestHeadSim = s1;
                if (exp.nextHeadNorm.length > 1) {
                    double s2 = ArabicNormalizer.wordSimilarity(heard[i], exp.nextHeadNorm[1]);
                    if (s2 > bestHeadSim) bestHeadSim = s2;
                }
            }
        }

        boolean needsReroute = misses >= rerouteThreshold.get();
        return new Result(buildStatus(exp, matched), currentIdx(matched),
            matched.cardinality(), total, bestHeadSim, misses, needsReroute, exp.verseKey);
    }

    private Result emptyResult() {
        return new Result(new String[0], -1, 0, 0, 0, 0, false, null);
    }

    private int currentIdx(BitSet m) {
        return m.isEmpty() ? -1 : m.length() - 1;
    }

    private String[] buildStatus(Expected exp, BitSet matched) {
        int total = exp.normWords.length;
        String[] out = new String[total];
        // Since matched is a prefix, the word right after it is "heard", earlier ones are
        // "correct" and later ones are "pending".
        int next = matched.isEmpty() ? 0 : matched.length();
        for (int i = 0; i < total; i++) {
            if (matched.get(i)) out[i] = "correct";
            else if (i == next) out[i] = "heard";
            else out[i] = "pending";
        }
        return out;
    }
}
