/*
 * Drives QuranMatcher one transcript chunk at a time and checks the Result after each call: word
 * statuses, matched count, current word index, miss streak, reroute flag and similarity to the
 * next verse's opening. State carries across process calls on one instance until resetMatch, which
 * keeps the verse, so each case starts from a fresh matcher() built here.
 */
package com.peltevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuranMatcherTest {

    // Pairwise dissimilar words; the next verse starts "فيض غيظ لمس".
    private static QuranMatcher matcher() {
        QuranMatcher m = new QuranMatcher();
        m.setExpectedVerse("2:2", new String[] {"كتاب", "شمس", "نور", "جبل", "بحر"},
            new String[] {"فيض", "غيظ", "لمس"});
        return m;
    }

    private static String statuses(QuranMatcher.Result r) {
        // Joins every word status in verse order, so one assertion covers the whole verse.
        return String.join(",", r.wordStatus);
    }

    private static QuranMatcher.Result repeat(QuranMatcher m, String text, int times) {
        QuranMatcher.Result r = null;
        for (int i = 0; i < times; i++) r = m.process(text);
        return r;
    }

    @Test
    public void lookaheadOfTwoMarksSkippedWordsCorrect() {
        QuranMatcher m = matcher();
        QuranMatcher.Result r = m.process("نور"); // two ahead of word 0
        // The skipped words 0 and 1 are marked correct along with the matched word, and word 3,
        // the next expected one, shows as heard.
        assertEquals("correct,correct,correct,heard,pending", statuses(r));
        assertEquals(2, r.currentWordIdx);
        // The matched count is now 3, so جبل matches word 3 and the count becomes 4.
        assertEquals(4, m.process("جبل").matchedCount); // resumes after the matched prefix

        // جبل is index 3, beyond the two-word lookahead from index 0.
        r = matcher().process("جبل"); // three ahead: out of reach
        assertEquals(0, r.matchedCount);
        assertEquals("heard,pending,pending,pending,pending", statuses(r));
    }

    @Test
    public void oneLetterFragmentsAreSkipped() {
        QuranMatcher m = new QuranMatcher();
        m.setExpectedVerse("68:1", new String[] {"ن", "والقلم"}, null);
        QuranMatcher.Result r = m.process("ن"); // would score 1.0 if compared
        assertEquals(0, r.matchedCount);
        // A skipped one-letter token counts as a miss, like silence.
        assertEquals(1, r.misses);
    }

    @Test
    public void missesCountSilenceAndNonMatchesAndResetOnMatch() {
        QuranMatcher m = matcher();
        assertEquals(0, m.process("كتاب").misses);
        assertEquals(1, m.process("كتاب").misses); // no new word matched
        assertEquals(2, m.process("").misses);
        QuranMatcher.Result r = m.process("hello 123"); // normalizes to silence
        assertEquals(3, r.misses);
        assertEquals("correct,heard,pending,pending,pending", statuses(r));
        // Any new match resets the streak, even after three misses.
        assertEquals(0, m.process("شمس").misses);
    }

    @Test
    public void needsRerouteAtThresholdClampedTo3To24() {
        QuranMatcher m = matcher();
        // Each silent call adds a miss, and the flag turns on when misses reach the threshold,
        // here on the sixth call.
        assertFalse(repeat(m, "", 5).needsReroute);
        assertTrue(m.process("").needsReroute); // default 6

        m.setRerouteThreshold(1); // clamped to 3
        m.resetMatch();
        // فيض is only in the next verse, so every call misses and the third reaches the clamped
        // threshold of 3.
        assertFalse(repeat(m, "فيض", 2).needsReroute);
        assertTrue(m.process("فيض").needsReroute);

        m.setRerouteThreshold(100); // clamped to 24
        m.resetMatch();
        assertFalse(repeat(m, "", 23).needsReroute);
        assertTrue(m.process("").needsReroute);
    }

    @Test
    public void resetMatchKeepsVerseButClearsProgress() {
        QuranMatcher m = matcher();
        m.process("كتاب شمس");
        m.process("");
        m.resetMatch();
        QuranMatcher.Result r = m.process("");
        assertEquals("2:2", r.verseKey);
        assertEquals(0, r.matchedCount);
        assertEquals(-1, r.currentWordIdx);
        assertEquals(1, r.misses);
        assertEquals("heard,pending,pending,pending,pending", statuses(r));
    }

    @Test
    public void nextHeadSimUsesTailTokensAndNextVersesFirstTwoWords() {
        QuranMatcher m = matcher();
        // كتاب فيض scores 1.0 from its one exact hit on the next verse's first two words, فيض غيظ.
        assertEquals(1.0, m.process("كتاب فيض").nextHeadSim, 0);
        assertEquals(1.0, m.process("غيظ").nextHeadSim, 0);
        assertEquals(0.0, m.process("لمس").nextHeadSim, 0); // only the first two are compared
        assertEquals(0.0, m.process("فيض شمس نور جبل").nextHeadSim, 0); // only the last 3 tokens
    }
}
