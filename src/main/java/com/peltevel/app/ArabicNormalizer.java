package com.peltevel.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Peltevel Arabic Normalizer + Similarity.
 *
 * Char-level single-pass normalization (cached per input string), then a
 * phonetic-group-aware Levenshtein similarity.
 */
public final class ArabicNormalizer {

    private ArabicNormalizer() {}

    /**
     * The cache maps each raw input string to its normalized form. Null and empty input return
     * before the cache is read, so neither is ever stored.
     */
    private static final Map<String, String> CACHE = new HashMap<>();
    private static final int CACHE_CAP = 50000;

    /** Single char-level pass: strip diacritics/tatweel, unify alef, ة→ه, ى→ي, drop non-Arabic (keep whitespace). */
    public static String normalize(String s) {
        if (s == null || s.isEmpty()) return "";
        String hit = CACHE.get(s);
        if (hit != null) return hit;

        int n = s.length();
        StringBuilder out = new StringBuilder(n);
        boolean lastSpace = true;   // drops leading whitespace and collapses runs
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);

            // strip tatweel (ـ) + Arabic diacritics / harakat / Quranic annotation marks
            if (ch == 0x0640) continue;
            // Marks are stripped before alef unification and the keep test, so a mark never
            // survives as a kept letter.
            if (ch >= 0x06D6 && ch <= 0x06DC) continue;
            if (ch >= 0x06DF && ch <= 0x06E4) continue;
            if (ch == 0x06E7 || ch == 0x06E8) continue;
            if (ch >= 0x06EA && ch <= 0x06ED) continue;
            if (ch >= 0x0610 && ch <= 0x061A) continue;
            if (ch >= 0x064B && ch <= 0x065F) continue;
            if (ch == 0x0670) continue;
            if (ch >= 0x08D3 && ch <= 0x08E1) continue;
            if (ch >= 0x08E3 && ch <= 0x08FF) continue;

            // unify alef variants → ا ; ة → ه ; ى → ي
            if (ch == 0x0622 || ch == 0x0623 || ch == 0x0625 || ch == 0x0671) ch = 0x0627;
            else if (ch == 0x0649) ch = 0x064A;
            else if (ch == 0x0629) ch = 0x0647;

            // keep Arabic letters (any form) + whitespace; drop everything else
            boolean keep =
                    (ch >= 0x0621 && ch <= 0x063A) ||
                    (ch >= 0x0641 && ch <= 0x064A) ||
                    (ch >= 0x0671 && ch <= 0x06D3) ||
                    (ch >= 0x0750 && ch <= 0x077F) ||
                    (ch >= 0xFB50 && ch <= 0xFDFF) ||
                    (ch >= 0xFE70 && ch <= 0xFEFF);
            // Any whitespace char counts, so tabs and newlines also become one ' '. Example: "  اب
            // \n ج " becomes "اب ج".
            boolean ws = Character.isWhitespace(ch);
            if (keep || ws) {
                if (ws) {
                    if (!lastSpace) { out.append(' '); lastSpace = true; }
                } else {
                    out.append(ch); lastSpace = false;
                }
            }
        }
        // drop a single trailing space
        int len = out.length();
        // Runs of whitespace collapse to one space, so at most one trailing space can exist here.
        if (len > 0 && out.charAt(len - 1) == ' ') out.setLength(len - 1);

        String result = out.toString();
        // The whole cache is cleared only when it exceeds CACHE_CAP, and this happens before the
        // insert, so it holds at most CACHE_CAP + 1 entries.
        if (CACHE.size() > CACHE_CAP) CACHE.clear();
        CACHE.put(s, result);
        return result;
    }

    /** Warm the cache for a phrase's expected words (avoid first-utterance lag). */
    public static void prewarm(String[] words) {
        if (words == null) return;
        // The results are discarded. Only the cache side effect matters here.
        for (String w : words) if (w != null && !w.isEmpty()) normalize(w);
    }

    // ── Similarity ────────────────────────────────────────────────────

    /** wordSimilarity — 1 - levenshtein(a, b) / maxLen, phonetic-group-aware; 0 for empty or very different lengths. */
    public static double wordSimilarity(String a, String b) {
        String na = a == null ? "" : a;
        String nb = b == null ? "" : b;
        // Two empty or null inputs score 0, not 1, so a missing word never counts as a match.
        if (na.equals(nb)) return na.isEmpty() ? 0.0 : 1.0;
        if (na.isEmpty() || nb.isEmpty()) return 0.0;
        int la = na.length(), lb = nb.length();
        // If one length is more than twice the other, the DP is skipped. Example: lengths 2 and 5
        // give 0.0.
        if (la > lb * 2 || lb > la * 2) return 0.0;
        // Example: "كتب" vs "قتب" gives distance 0, because ك and ق share a group, so the score is
        // 1.0. "كتب" vs "كتاب" gives distance 1 with max length 4, so the score is 0.75.
        return 1.0 - (double) levenshtein(na, nb) / Math.max(la, lb);
    }

    /** DP Levenshtein over UTF-16 code units; letters in the same phonetic group substitute at no cost. */
    private static int levenshtein(String a, String b) {
        int al = a.length(), bl = b.length();
        if (al == 0) return bl;
        if (bl == 0) return al;
        int[] prev = new int[bl + 1];
        int[] cur = new int[bl + 1];
        // First row: building b's first j chars from an empty prefix costs j insertions.
        for (int j = 0; j <= bl; j++) prev[j] = j;
        for (int i = 1; i <= al; i++) {
            cur[0] = i;
            char ai = a.charAt(i - 1);
            int grpA = phoneticGroup(ai);
            for (int j = 1; j <= bl; j++) {
                char bj = b.charAt(j - 1);
                int grpB = phoneticGroup(bj);
                // Letters in the same group cost 0. For example, ه (which ة normalizes to) matches
                // ح.
                int cost = (ai == bj || grpA == grpB) ? 0 : 1;
                int ins = cur[j - 1] + 1;
                int del = prev[j] + 1;
                int sub = prev[j - 1] + cost;
                cur[j] = Math.min(Math.min(ins, del), sub);
            }
            // The rows are swapped, so after the last pass prev holds the final row and prev[bl]
            // is the distance.
            int[] tmp = prev; prev = cur; cur = tmp;
        }
        return prev[bl];
    }

    /** phoneticGroup — confusable letter classes share a group id; other chars return their own code. */
    private static int phoneticGroup(char c) {
        switch (c) {
            case 0x062A: case 0x0637: return 2;                                   // تط
            case 0x062B: case 0x0633: case 0x0635: return 1;                      // ثسص
            case 0x062D: case 0x0647: return 5;                                   // حه
            case 0x0630: case 0x0632: case 0x0638: return 3;                      // ذزظ
            case 0x062F: case 0x0636: return 4;                                   // دض
            case 0x0642: case 0x0643: return 6;                                   // قك
            // Arabic letters never have codes 1 to 6, so two different letters outside these
            // groups never substitute for free.
            default: return c;
        }
    }
}
