/*
 * Pins down ArabicNormalizer's two static functions: normalize, which reduces text to bare Arabic
 * letters with unified spellings and single spaces, and wordSimilarity, an edit-distance score in
 * which letters of one sound group swap at no cost.
 */
package com.peltevel.app;

import static com.peltevel.app.ArabicNormalizer.normalize;
import static com.peltevel.app.ArabicNormalizer.wordSimilarity;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArabicNormalizerTest {

    @Test
    public void normalizeStripsMarksAndUnifiesLetters() {
        assertEquals("بسم", normalize("بِسْمِ"));
        assertEquals("الرحمن", normalize("الرَّحْمَٰنِ")); // shadda, sukun, superscript alef
        assertEquals("كتاب", normalize("كـتـاب")); // tatweel
        assertEquals("اااا", normalize("أإآٱ"));
        // Ta marbuta becomes ha and alef maqsura becomes ya, so "رحمة" and "رحمه" compare equal.
        assertEquals("رحمه هدي", normalize("رحمة هدى"));
    }

    @Test
    public void normalizeDropsNonArabicAndCollapsesWhitespace() {
        assertEquals("سلام عليكم", normalize("abc سلام 12 ، عليكم!"));
        assertEquals("اب ج", normalize(" \t اب \n\n ج  "));
        // Null input gives an empty string rather than throwing.
        assertEquals("", normalize(null));
    }

    @Test
    public void sameGroupLettersSubstituteFree() {
        assertEquals(1.0, wordSimilarity("كتب", "قتب"), 0); // ك ق
        assertEquals(1.0, wordSimilarity("تاب", "طاب"), 0); // ت ط
        assertEquals(1.0, wordSimilarity("صبر", "ثبر"), 0); // ص ث (س)
        // Two free swaps in one word still score 1.0.
        assertEquals(1.0, wordSimilarity("حمد", "همض"), 0); // ح ه, د ض
        assertEquals(1.0, wordSimilarity("ذكر", "ظكر"), 0); // ذ ظ (ز)
    }

    @Test
    public void similarityIsZeroForEmptyInputsOrFarApartLengths() {
        assertEquals(0.0, wordSimilarity("", ""), 0);
        assertEquals(0.0, wordSimilarity(null, null), 0);
        assertEquals(0.0, wordSimilarity("", "كتب"), 0);
        // A pair is scored only while the longer word is at most twice the shorter; empty words
        // always score zero.
        assertEquals(0.0, wordSimilarity("اب", "ابجده"), 0); // 5 > 2*2
        assertEquals(0.5, wordSimilarity("اب", "ابجد"), 0); // 4 = 2*2 is still scored: 1 - 2/4
    }

    @Test
    public void similarityIsOneMinusDistanceOverLongerLength() {
        assertEquals(1.0, wordSimilarity("كتاب", "كتاب"), 0);
        assertEquals(0.75, wordSimilarity("كتب", "كتاب"), 0); // one insertion / 4
        // One paid substitution over length 3 gives 1 - 1/3.
        assertEquals(2.0 / 3, wordSimilarity("كتب", "كتم"), 1e-9); // ب→م crosses groups: 1 / 3
    }
}
