/*
 * Tests how OcrLayout rebuilds text from recognised word boxes: mergeWords joins words into lines,
 * and toText pairs labels with the values to their right or below, then adds the raw rows.
 */
package com.zenladex.care.domain

import org.junit.Assert.assertEquals
import org.junit.Test

/** OcrLayout: recognised words back into lines and label-value text. */
class OcrLayoutTest {
    /**
     * Every test word is 20 high, so the gap between words is measured against that same height.
     */
    private fun w(text: String, left: Int, top: Int, right: Int, brk: Boolean = false) =
        OcrWord(text, left, top, right, top + 20, brk)

    @Test
    fun mergeWordsJoinsCloseWordsUntilALineBreak() {
        // The gap of 29 between 홍 and 길동 joins them; 길동 ends its line; the gap of 31 from 다음 to 먼
        // keeps them apart.
        val lines = OcrLayout.mergeWords(
            listOf(w("홍", 0, 0, 20), w("길동", 49, 0, 90, brk = true), w("다음", 100, 0, 140), w("먼", 171, 0, 200)),
        )
        assertEquals(listOf("홍 길동", "다음", "먼"), lines.map { it.text })
        // The merged line's box spans from the first word's left edge to the last word's right
        // edge.
        assertEquals(OcrLine("홍 길동", 0, 0, 90, 20), lines[0])
    }

    @Test
    fun toTextPairsLabelsWithValuesRightOrBelow() {
        val lines = listOf(
            OcrLine("성명", 0, 0, 40, 20),
            OcrLine("홍길동", 100, 2, 160, 22),
            OcrLine("연락처", 400, 0, 460, 20),
            OcrLine("010-1234-5678", 405, 40, 560, 60),
        )
        // The label-value pairs come first, then the rows as laid out, with words on one row
        // joined by two spaces.
        assertEquals(
            "성명 홍길동\n연락처 010-1234-5678\n성명  홍길동  연락처\n010-1234-5678",
            OcrLayout.toText(lines),
        )
    }

    @Test
    fun toTextAddsTheTargetPlanUnderTheChangeHeader() {
        val lines = listOf(
            OcrLine("변경 시 청구", 0, 0, 120, 20),
            OcrLine("요금제", 10, 40, 70, 60),
            OcrLine("5G 슬림", 200, 40, 300, 60),
        )
        // The row under the change header also yields a 변경요금제 line holding the plan name to its
        // right.
        assertEquals("변경 시 청구\n변경요금제 5G 슬림\n요금제 5G 슬림\n요금제  5G 슬림", OcrLayout.toText(lines))
    }
}
