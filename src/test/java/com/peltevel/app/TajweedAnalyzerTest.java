/*
 * Checks TajweedAnalyzer.analyze, which compares expected verse text with a heard transcript and
 * returns JSON with the applied tajweed rules, per-word feedback, tips, a rating and an accuracy
 * percent. Rule cases pass an empty transcript and spell each word with explicit diacritic
 * constants. The rules helper flattens the rule list into rule@location pairs, so one string
 * checks both order and locations.
 */
package com.peltevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TajweedAnalyzerTest {

    private static final String FA = "\u064e", DA = "\u064f", KA = "\u0650"; // fatha damma kasra
    private static final String SK = "\u0652", SH = "\u0651", TN = "\u064c"; // sukun shadda dammatan

    private static JSONObject analyze(String expected, String heard) throws Exception {
        return TajweedAnalyzer.analyze(expected, heard);
    }

    /** "rule@location" per tajweed_rules_applied entry. */
    private static String rules(JSONObject out) throws Exception {
        JSONArray a = out.getJSONArray("tajweed_rules_applied");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.getJSONObject(i);
            sb.append(i == 0 ? "" : " ").append(r.getString("rule")).append('@').append(r.getString("location"));
        }
        return sb.toString();
    }

    private static String rules(String text) throws Exception {
        return rules(analyze(text, ""));
    }

    private static String statuses(JSONObject out) throws Exception {
        JSONArray w = out.getJSONArray("word_feedback");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < w.length(); i++) sb.append(i == 0 ? "" : ",").append(w.getJSONObject(i).getString("status"));
        return sb.toString();
    }

    @Test
    public void qalqalahGhunnaAndMadd() throws Exception {
        assertEquals("Qalqalah@د", rules("ق" + FA + "د" + SK)); // قَدْ
        // The Ghunna location is the mark before the doubled letter plus the letter and its
        // shadda. At a word start no mark precedes it.
        assertEquals("Ghunna@" + KA + "ن" + SH, rules("إ" + KA + "ن" + SH + FA)); // إِنَّ
        assertEquals("Ghunna@م" + SH, rules("م" + SH + FA)); // clipped at the word start
        // The Madd location is the short vowel plus the long letter, and only the first madd of
        // قَالُوا is listed.
        assertEquals("Madd@" + FA + "ا", rules("ق" + FA + "ا" + "ل" + DA + "و" + "ا")); // قَالُوا: first madd
        assertEquals("Madd@" + DA + "و", rules("ن" + DA + "و" + "ر")); // نُور
        assertEquals("Madd@" + KA + "ي", rules("ف" + KA + "ي")); // فِي
    }

    @Test
    public void noonSakinahTakesRuleFromFollowingLetter() throws Exception {
        // The letter after the sakin noon gives both the rule and its location. ي gives Idgham,
        // and the fatha-alif pair adds a separate Madd.
        assertEquals("Idgham@ي Madd@" + FA + "ا", rules("د" + DA + "ن" + SK + "ي" + FA + "ا")); // دُنْيَا
        assertEquals("Iqlab@ب", rules("ي" + DA + "ن" + SK + "ب" + KA + "ت" + DA)); // يُنْبِتُ
        assertEquals("Izhar@ع", rules("أ" + FA + "ن" + SK + "ع" + FA + "م" + SK + "ت" + FA)); // أَنْعَمْتَ
        assertEquals("Ikhfa@ت", rules("أ" + FA + "ن" + SK + "ت" + DA + "م" + SK)); // أَنْتُمْ
        assertEquals("Ikhfa@ت", rules("أ" + FA + "ن" + SK + SH + "ت")); // marks skipped
    }

    @Test
    public void tanweenTakesRuleFromFollowingLetterInTheWord() throws Exception {
        assertEquals("Ikhfa@ك", rules("م" + TN + "ك"));
        assertEquals("Ikhfa@ك", rules("م" + TN + SH + FA + "ك")); // marks skipped
        // Lookups stay inside one word: neither the sakin noon before the space nor the final
        // tanween has a following letter, so no rule is reported.
        assertEquals("", rules("م" + KA + "ن" + SK + " ق" + FA + "و" + SK + "م" + TN)); // at word end: none
    }

    @Test
    public void oneEntryPerRuleAndAtMostThreeTips() throws Exception {
        // قَدْ قَطْ إِنَّ قَالَ يُنْبِتُ: Qalqalah twice (first location kept), Ghunna, Madd, Iqlab
        JSONObject out = analyze("ق" + FA + "د" + SK + " ق" + FA + "ط" + SK + " إ" + KA + "ن" + SH + FA
            + " ق" + FA + "ا" + "ل" + FA + " ي" + DA + "ن" + SK + "ب" + KA + "ت" + DA, "");
        // Qalqalah keeps its first location, د, and the entries follow the order in which each
        // rule first occurs.
        assertEquals("Qalqalah@د Ghunna@" + KA + "ن" + SH + " Madd@" + FA + "ا Iqlab@ب", rules(out));
        JSONArray tips = out.getJSONArray("improvement_tips");
        // There are four rules but only three tips, and tip i is rule i's explanation.
        assertEquals(3, tips.length());
        assertEquals(out.getJSONArray("tajweed_rules_applied").getJSONObject(2).getString("explanation"),
            tips.getString(2));
    }

    @Test
    public void fallbackTipsWhenNoRule() throws Exception {
        JSONArray tips = analyze("كتاب", "").getJSONArray("improvement_tips");
        // When no rule is found, two fixed fallback tips are given.
        assertEquals(2, tips.length());
        assertTrue(tips.getString(0).startsWith("Slow your recitation"));
        assertTrue(tips.getString(1).startsWith("Reconnect to WiFi"));
    }

    /**
     * A token that scores below 0.7 is still used up, which is why نور finds no token left.
     */
    @Test
    public void wordStatusesAlignTranscriptInOrder() throws Exception {
        // "و" is skipped; كتب~كتاب 0.75 >= 0.7; شمر~شمس 2/3 < 0.7; no token left for نور
        assertEquals("correct,incorrect,missing", statuses(analyze("كتاب شمس نور", "و كتب شمر")));
    }

    @Test
    public void ratingBandsFollowWholeTextSimilarity() throws Exception {
        // Replacing the first k letters with م changes exactly k of 20, so similarity moves in
        // steps of 0.05 and accuracy in steps of 5 points.
        String text = "ابتثجحخدذرزسشصضطظعغف"; // 20 letters, none is م
        String[] bands = {"excellent", "good", "good", "needs_work", "needs_work", "poor"};
        int[] wrong = {2, 3, 5, 6, 10, 11}; // similarity 1 - k/20: .9 .85 .75 .7 .5 .45
        for (int i = 0; i < wrong.length; i++) {
            int k = wrong[i];
            JSONObject out = analyze(text, "م".repeat(k) + text.substring(k));
            // The band edges fall in the gaps: 0.9 is excellent, 0.75 to 0.85 good, 0.5 to 0.7
            // needs_work, and 0.45 poor.
            assertEquals(bands[i], out.getString("overall_rating"));
            assertEquals(100 - 5 * k, out.getInt("accuracy_percent"));
        }
        // Accuracy is 100 times similarity, rounded: 66.67 becomes 67.
        assertEquals(67, analyze("ابت", "ابم").getInt("accuracy_percent")); // 2/3 rounds up
    }

    @Test
    public void emptyTranscriptIsGoodWithOfflineGuide() throws Exception {
        JSONObject out = analyze("كتاب شمس", "");
        // An empty transcript rates good at 0 percent rather than poor, and every word stays
        // pending.
        assertEquals("good", out.getString("overall_rating"));
        assertEquals(0, out.getInt("accuracy_percent"));
        assertTrue(out.getString("feedback_summary").startsWith("Offline tajweed guide"));
        assertEquals("pending,pending", statuses(out));
    }
}
