/*
 * Builds an offline tajweed feedback JSON for one verse. analyze splits the diacritized expected
 * text into words and runs detectRulesInWord on each; that method passes noon and tanween cases on
 * to addNoonRule. It then aligns transcript tokens to expected words with
 * ArabicNormalizer.wordSimilarity, scores the whole normalized strings with ratio/levenshtein, and
 * assembles the rating, per-word feedback, deduplicated rules and tips. Every member is static,
 * the constructor is private, and nothing is kept between calls.
 */
package com.peltevel.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline tajweed analysis.
 *
 * accuracy_percent is a letter-level Levenshtein comparison between the
 * normalized expected verse text and the normalized transcript; each
 * expected word is compared in order against the next transcript word.
 */
public final class TajweedAnalyzer {

    // Arabic tashkeel / diacritic code points
    private static final char FATHATAN = '\u064b';
    private static final char DAMMATAN = '\u064c';
    private static final char KASRATAN = '\u064d';
    private static final char FATHA = '\u064e';
    private static final char DAMMA = '\u064f';
    private static final char KASRA = '\u0650';
    private static final char SHADDA = '\u0651';
    private static final char SUKUN = '\u0652';
    private static final char ALIF = '\u0627';
    private static final char WAW = '\u0648';
    private static final char YAA = '\u064a';
    private static final char NOON = '\u0646';
    private static final char MEEM = '\u0645';
    private static final char BAA = '\u0628';

    /**
     * The five letters that get a Qalqalah hit when directly followed by SUKUN.
     */
    private static final Set<Character> QALQALA_LETTERS =
        new HashSet<>(Arrays.asList('\u0642', '\u0637', '\u0628', '\u062c', '\u062f'));
    /**
     * addNoonRule tests the sets in the order Idgham, Iqlab, Izhar, Ikhfa, so a letter is
     * classified by the first set that contains it.
     */
    private static final Set<Character> IDGHAM_LETTERS = new HashSet<>(
        Arrays.asList('\u064a', '\u0631', '\u0645', '\u0644', '\u0648', '\u0646'));
    private static final Set<Character> IZHAR_LETTERS = new HashSet<>(
        Arrays.asList('\u0621', '\u0647', '\u0639', '\u062d', '\u063a', '\u062e'));
    private static final Set<Character> IKHFA_LETTERS = new HashSet<>(
        Arrays.asList('\u062a', '\u062b', '\u062c', '\u062f', '\u0630', '\u0632', '\u0633', '\u0634',
            '\u0635', '\u0636', '\u0637', '\u0638', '\u0641', '\u0642', '\u0643'));

    private TajweedAnalyzer() {}

    /**
     * Build a tajweed feedback result for the expected verse text compared
     * with what the speech recognizer heard.
     *
     * expectedText: the verse's expected text. transcript: the recognized
     * words, space-separated.
     */
    public static JSONObject analyze(String expectedText, String transcript) throws Exception {
        String expected = expectedText == null ? "" : expectedText;
        String heard = transcript == null ? "" : transcript;
        // Splits the raw text, not the normalized text, so each word keeps the diacritics that
        // rule detection depends on.
        String[] expectedWords = expected.isEmpty() ? new String[0] : expected.trim().split("\\s+");

        // Detect tajweed rules once, up front, so word_feedback can report
        // which rule (if any) applies to each word.
        List<Hit> allHits = new ArrayList<>();
        List<JSONObject> wordFeedback = new ArrayList<>();
        for (int i = 0; i < expectedWords.length; i++) {
            String word = expectedWords[i];
            List<Hit> wordHits = detectRulesInWord(word);
            allHits.addAll(wordHits);
            JSONObject entry = new JSONObject();
            entry.put("word", word); // verbatim expected word
            entry.put("status", "pending");
            // Only the first rule found in a word is shown on that word. All of its hits still go
            // into allHits for the rules list.
            entry.put("tajweed_rule", wordHits.isEmpty() ? JSONObject.NULL : wordHits.get(0).rule);
            entry.put("tip", wordHits.isEmpty() ? "" : wordHits.get(0).tip);
            wordFeedback.add(entry);
        }

        // Word alignment: walk the transcript words in order, skipping
        // one-letter fragments; expected words left without a transcript
        // word are "missing".
        double similarity = 0.0;
        // When either side is empty, no alignment runs: every word stays "pending" and similarity
        // stays 0.
        if (!heard.isEmpty() && !expected.isEmpty()) {
            String expectedNorm = ArabicNormalizer.normalize(expected);
            String heardNorm = ArabicNormalizer.normalize(heard);
            // Compares whole verses at letter level. For a 20-character verse with 2 edits,
            // similarity = 1 - 2/20 = 0.9, giving accuracy_percent 90 and "excellent".
            similarity = ratio(expectedNorm, heardNorm);
            // Splitting on single spaces can produce empty tokens; these are dropped by the length
            // check below.
            String[] tokens = heardNorm.split(" ");
            String[] expectedNormWords = new String[expectedWords.length];
            for (int i = 0; i < expectedWords.length; i++) {
                expectedNormWords[i] = ArabicNormalizer.normalize(expectedWords[i]);
            }
            int t = 0;
            for (int i = 0; i < expectedWords.length; i++) {
                String status = "missing";
                // Each expected word takes the next usable token, even a poorly matching one. Once
                // tokens run out, every remaining expected word is "missing". Extra tokens are
                // never reported.
                while (t < tokens.length) {
                    String token = tokens[t++];
                    if (token.length() < 2) continue;
                    status = ArabicNormalizer.wordSimilarity(expectedNormWords[i], token) >= 0.7
                        ? "correct" : "incorrect";
                    break;
                }
                wordFeedback.get(i).put("status", status);
            }
        }

        // Rounded to the nearest whole percent, for example 0.746 becomes 75.
        int accuracyPercent = (int) Math.round(100.0 * similarity);
        String rating;
        String feedback;
        if (similarity >= 0.9) {
            rating = "excellent";
            feedback = "Excellent — your recitation is very close to the expected text. "
                + "Keep refining your tajweed.";
        } else if (similarity >= 0.75) {
            rating = "good";
            feedback = "Good recitation. Review the words marked incorrect and the "
                + "tajweed rules below.";
        } else if (similarity >= 0.5) {
            rating = "needs_work";
            feedback = "Needs practice. Slow down and focus on the words flagged in red "
                + "before continuing.";
        } else {
            // Without a transcript, show the offline rule guide instead of a failure rating.
            rating = heard.isEmpty() ? "good" : "poor";
            feedback = heard.isEmpty()
                ? "Offline tajweed guide: the rules below apply in this verse. "
                    + "Practice each one before connecting for the full AI analysis."
                : "Try again more slowly — the transcript differed significantly from "
                    + "the expected text.";
        }

        // Keep at most one entry per rule, regardless of how many words use
        // the same rule.
        Set<String> seenRules = new HashSet<>();
        JSONArray rules = new JSONArray();
        List<String> tips = new ArrayList<>();
        // Hits arrive in word order, so each rule keeps its first location in the verse.
        for (Hit h : allHits) {
            if (seenRules.contains(h.rule)) continue;
            seenRules.add(h.rule);
            JSONObject r = new JSONObject();
            r.put("rule", h.rule);
            r.put("location", h.location);
            // Set to true for every entry; the transcript is not consulted for this field.
            r.put("applied_correctly", true);
            r.put("explanation", h.tip);
            rules.put(r);
            // At most three tips, each from a different rule, taken in verse order.
            if (tips.size() < 3) tips.add(h.tip);
        }
        // Fallback tips are used only when the verse yields no detected rule.
        if (tips.isEmpty()) {
            tips.add("Slow your recitation so every letter gets its full right "
                + "(haqq al-harf).");
            tips.add("Reconnect to WiFi for detailed AI tajweed feedback once "
                + "the verse is practiced.");
        }

        JSONObject out = new JSONObject();
        out.put("overall_rating", rating);
        out.put("accuracy_percent", accuracyPercent);
        out.put("feedback_summary", feedback);
        JSONArray wordArr = new JSONArray();
        for (JSONObject w : wordFeedback) wordArr.put(w);
        out.put("word_feedback", wordArr);
        out.put("tajweed_rules_applied", rules);
        JSONArray tipsArr = new JSONArray();
        for (String t : tips) tipsArr.put(t);
        out.put("improvement_tips", tipsArr);
        // Marks the result as produced locally rather than by the AI analysis mentioned in the
        // tips.
        out.put("offline", true);
        return out;
    }

    /**
     * Detects the tajweed rules that apply inside a single diacritized word.
     * Madd and the noon/tanween rules are reported at most once per word.
     */
    private static List<Hit> detectRulesInWord(String correctText) {
        List<Hit> out = new ArrayList<>();
        // Also covers the empty entry that splitting whitespace-only text produces.
        if (correctText == null || correctText.isEmpty()) return out;
        char[] chars = correctText.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // 0 marks positions past the end of the word. Later checks treat it as "no following
            // letter".
            char next = i + 1 < chars.length ? chars[i + 1] : 0;
            char nnext = i + 2 < chars.length ? chars[i + 2] : 0;

            // Qalqala (echo) — qalqala letter carrying sukun
            if (QALQALA_LETTERS.contains(c) && next == SUKUN) {
                out.add(new Hit("Qalqalah", String.valueOf(c),
                    "Give this letter a light bouncing echo — do not pronounce it with a vowel."));
            }

            // Ghunna — noon/meem with shadda (nasalized)
            if ((c == NOON || c == MEEM) && next == SHADDA) {
                // The location is the letter before, the noon/meem and the shadda, for example the
                // three characters at i-1..i+1, trimmed at the word's start.
                out.add(new Hit("Ghunna",
                    correctText.substring(Math.max(0, i - 1),
                        Math.min(chars.length, i + 2)),
                    "Hold the nasal sound for ~2 counts (produced from the nose)."));
            }

            // Madd — alif/waw/yaa preceded by its matching short vowel
            if (i - 1 >= 0) {
                char prev = chars[i - 1];
                boolean vowelBeforeLetter = (c == ALIF && prev == FATHA)
                    || (c == WAW && prev == DAMMA)
                    || (c == YAA && prev == KASRA);
                // Only the first madd in a word is recorded; its location is the vowel mark plus
                // the long letter.
                if (vowelBeforeLetter && !contains(out, "Madd")) {
                    out.add(new Hit("Madd",
                        correctText.substring(Math.max(0, i - 1),
                            Math.min(chars.length, i + 1)),
                        "Hold this elongation for 2 counts — naturally, without strain."));
                }
            }

            // Noon sakinah + Tanween — Idgham / Iqlab / Izhar / Ikhfa
            boolean noonSakin = c == NOON && next == SUKUN;
            boolean tanween = c == FATHATAN || c == KASRATAN || c == DAMMATAN;
            if (noonSakin || tanween) {
                // For noon + SUKUN the following letter sits at i+2; for a tanween mark it sits at
                // i+1.
                char follow = noonSakin ? nnext : next;
                // Skip diacritics to reach the letter that actually follows.
                if (follow == SUKUN || follow == FATHA
                    || follow == KASRA || follow == DAMMA
                    || follow == SHADDA || follow == 0) {
                    // Continues past any further diacritics to reach a base letter. If none
                    // remains, follow stays a mark or 0.
                    int j = noonSakin ? i + 3 : i + 2;
                    while (j < chars.length && isTashkeel(chars[j])) j++;
                    if (j < chars.length) follow = chars[j];
                }
                // A tanween at the end of a word leaves follow at 0 (the scan starts at i+2, past
                // the end), so rules across word boundaries are never detected.
                if (follow != 0) {
                    addNoonRule(out, follow);
                }
            }
        }
        return out;
    }

    /**
     * Maps the letter after noon sakinah or tanween to one rule. A letter in none of the sets adds
     * nothing.
     */
    private static void addNoonRule(List<Hit> out, char follow) {
        String r = null;
        String tip = null;
        if (IDGHAM_LETTERS.contains(follow)) {
            r = "Idgham";
            tip = "Merge the noon/tanween into the next letter (with ghunna unless followed by \u0644 or \u0631).";
        } else if (follow == BAA) {
            r = "Iqlab";
            tip = "Convert the noon/tanween into a meem sound before \u0628.";
        } else if (IZHAR_LETTERS.contains(follow)) {
            r = "Izhar";
            tip = "Pronounce the noon/tanween clearly — no merging, no hiding.";
        } else if (IKHFA_LETTERS.contains(follow)) {
            r = "Ikhfa";
            tip = "Hide the noon/tanween with a light nasal ghunna for ~2 counts.";
        }
        // Each rule name is added at most once per word, but different noon rules can appear in
        // the same word. The location is the following letter.
        if (r != null && !contains(out, r)) out.add(new Hit(r, String.valueOf(follow), tip));
    }

    private static boolean contains(List<Hit> hits, String rule) {
        for (Hit h : hits) if (rule.equals(h.rule)) return true;
        return false;
    }

    /** Levenshtein similarity 0..1 between two strings. */
    private static double ratio(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        if (a.isEmpty() && b.isEmpty()) return 1.0;
        if (a.isEmpty() || b.isEmpty()) return 0.0;
        // Distance is scaled by the longer string. For "ab" against "ac", the distance is 1 and
        // the result is 1 - 1/2 = 0.5.
        int longest = Math.max(a.length(), b.length());
        return 1.0 - (double) levenshtein(a, b) / longest;
    }

    private static int levenshtein(String a, String b) {
        int lenA = a.length();
        int lenB = b.length();
        if (lenA == 0) return lenB;
        if (lenB == 0) return lenA;
        // Two-row dynamic programming: O(lenA·lenB) time and O(lenB) memory, where prev holds row
        // i-1.
        int[] prev = new int[lenB + 1];
        int[] curr = new int[lenB + 1];
        for (int j = 0; j <= lenB; j++) prev[j] = j;
        for (int i = 1; i <= lenA; i++) {
            curr[0] = i;
            char ca = a.charAt(i - 1);
            for (int j = 1; j <= lenB; j++) {
                int cost = ca == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] tmp = prev;
            prev = curr;
            curr = tmp;
        }
        // After the final swap, the last computed row is in prev, so prev[lenB] holds the
        // distance.
        return prev[lenB];
    }

    /**
     * The eight marks skipped while looking for the letter after noon sakinah or tanween.
     */
    private static boolean isTashkeel(char c) {
        return c == FATHA || c == KASRA || c == DAMMA || c == SUKUN
            || c == SHADDA || c == FATHATAN || c == KASRATAN || c == DAMMATAN;
    }

    /**
     * One detected rule: its name, the text snippet where it occurs, and the tip shown to the
     * user.
     */
    private static final class Hit {
        final String rule;
        final String location;
        final String tip;
        Hit(String rule, String location, String tip) {
            this.rule = rule;
            this.location = location;
            this.tip = tip;
        }
    }
}
