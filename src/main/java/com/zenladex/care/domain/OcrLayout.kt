package com.zenladex.care.domain

/**
 * OCR 인식 문자를 단어 → 줄 → 행 → 텍스트 로 재조립하는 규칙들이다.
 *
 *  - 묶음 안의 줄·단어 순서를 신뢰하지 않고, 좌표 순으로 복원한다.
 *  - 라벨과 값이 떨어진 열을 같은 줄로 붙인다.
 */
object OcrLayout {

    // 문서 표의 "라벨" 로만 쓰이는 단어들이다. 값이 아니므로 값 후보에서 제외한다.
    private val LABEL_ONLY = Regex(
        "^(" +
            "고객\\s*명|가입자\\s*(성\\s*)?명|고객\\s*성\\s*명|명\\s*의\\s*자|성\\s*명|이\\s*름" +
            "|개\\s*통\\s*일\\s*(자|시)?|가\\s*입\\s*일\\s*자?|신\\s*청\\s*일\\s*자?" +
            "|(법\\s*정\\s*)?생\\s*년\\s*월\\s*일" +
            "|주\\s*민\\s*(등\\s*록\\s*)?번\\s*호|요\\s*금\\s*제\\s*(명)?|개\\s*통\\s*번\\s*호" +
            "|휴\\s*대\\s*(폰|전\\s*화)\\s*번\\s*호|연\\s*락\\s*처" +
            "|이\\s*동\\s*(할\\s*)?전\\s*화\\s*번\\s*호" +
            "|(가\\s*입\\s*\\S\\s*\\S\\s*/?\\s*)?확\\s*정\\s*번\\s*호" +
            "|공\\s*\\S\\s*지\\s*원\\s*(금|차\\s*[액약])?" +
            "|이\\s*\\S\\s*사\\s*지\\s*원\\s*(차\\s*[액약])?" +
            "|추\\s*가\\s*지\\s*원\\s*(금|차\\s*[액약])?" +
            "|유\\s*\\S\\s*망\\s*지\\s*원\\s*(차\\s*[액약])?" +
            ")\\s*[:：]?\$",
    )

    // '변경 시 청구' 열 머리글. 글자 사이에 공백이 끼어도 된다.
    private val CHANGE_HEADER = Regex("변\\s*경\\s*시\\s*청\\s*구")

    // "요금제" 칸. 그 오른쪽 칸이 변경 요금제 이름이다.
    private val PLAN_CELL = Regex("^요\\s*금\\s*제\\s*[:：]?\$")

    // 인물 정보 라벨들이다. 이 라벨은 오른쪽에 이어진 칸을 하나의 값으로 모은다.
    private val PERSON_LABEL = Regex(
        "성\\s*명|자\\s*명|객\\s*명|이\\s*름|생\\s*년|번\\s*호",
    )

    // 라벨에 붙는 장식 기호와 괄호 부기.
    private val LABEL_DECOR = Regex("^[*·•※\\s]+|\\([^)]*\\)")

    /**
     * 앞 단어가 줄바꿈이 아니고 간격이 단어 높이의 1.5배 미만이면 단어들을 하나의 줄로 합친다.
     */
    fun mergeWords(words: List<OcrWord>): List<OcrLine> {
        val lines = mutableListOf<OcrLine>()
        var cur: OcrLine? = null
        var afterBreak = true
        for (w in words) {
            val c = cur
            // Words join only when the previous word did not end a line and the gap is under 1.5
            // heights; height 20 gives 30, so a gap of 29 joins. Overlapping words join too.
            cur = if (c != null && !afterBreak && w.left - c.right < (w.bottom - w.top).coerceAtLeast(1) * 3 / 2) {
                OcrLine(
                    text = c.text + " " + w.text,
                    left = minOf(c.left, w.left),
                    top = minOf(c.top, w.top),
                    right = maxOf(c.right, w.right),
                    bottom = maxOf(c.bottom, w.bottom),
                )
            } else {
                c?.let(lines::add)
                OcrLine(w.text, w.left, w.top, w.right, w.bottom)
            }
            // This word's break flag decides whether the next word may join its line.
            afterBreak = w.lineBreak
        }
        cur?.let(lines::add)
        return lines
    }

    /**
     * 화면에 보이는 배치 그대로 텍스트를 만든다.
     *
     *  - 행 안의 줄은 공백 두 칸으로 잇는다.
     *  - 라벨이면 오른쪽 값, 같은 행 다음 칸, 아래 행 순으로 값을 찾아 "라벨 값" 줄을 행 앞에 덧붙인다.
     *  - '변경 시 청구' 머리글 아래에서 '요금제' 칸의 값을 찾아 "변경요금제 값" 줄을 덧붙인다.
     */
    fun toText(lines: List<OcrLine>): String {
        if (lines.isEmpty()) return ""
        val heights = lines.map { it.height }.sorted()
        // The median line height is the layout unit; for an even count the upper middle wins, so
        // heights 10, 12, 30, 40 give 30.
        val unit = heights[lines.size / 2]
        val rowsList = rows(lines, unit)
        val out = mutableListOf<String>()
        for ((r, row) in rowsList.withIndex()) {
            for ((i, ln) in row.withIndex()) {
                if (!isLabel(ln)) continue
                // Lookup order: same-height text to the right, then the next line in the row if it
                // is not a label, then the rows below.
                val value = rightOf(lines, ln) ?: row.getOrNull(i + 1)?.takeIf { !isLabel(it) } ?: below(rowsList, r, ln, unit)
                if (value != null) out.add("${ln.text.trim()} ${value.text.trim()}")
            }
            // Label-value pairs are emitted before the row's own text.
            out.add(row.joinToString("  ") { it.text.trim() })
            for (anchor in row.filter { CHANGE_HEADER.containsMatchIn(it.text) }) {
                val plan = targetPlan(rowsList, r, anchor, unit) ?: continue
                out.add("변경요금제 ${plan.text.trim()}")
            }
        }
        return out.joinToString("\n")
    }

    /**
     * 머리글 아래 네 행 안에서, 머리글과 x 가 가까운 '요금제' 칸의 오른쪽 칸을 돌려준다.
     */
    private fun targetPlan(
        rows: List<List<OcrLine>>,
        headerRow: Int,
        header: OcrLine,
        unit: Int,
    ): OcrLine? {
        for (row in rows.drop(headerRow + 1).take(4)) {
            val ci = row.indexOfFirst { PLAN_CELL.matches(it.text.trim()) && kotlin.math.abs(it.left - header.left) < unit * 4 }
            // The first row with a plan cell decides; if that cell ends its row, null is returned.
            if (ci >= 0) return row.getOrNull(ci + 1)
        }
        return null
    }

    private fun isLabel(line: OcrLine): Boolean = LABEL_ONLY.matches(line.text.replace(LABEL_DECOR, "").trim())

    // 행 첫 줄과 중심 y 의 차이가 기준 높이의 4/5 이하이면 같은 행이다.
    private fun rows(lines: List<OcrLine>, unit: Int): List<List<OcrLine>> {
        val out = mutableListOf<MutableList<OcrLine>>()
        var lastY = Int.MIN_VALUE
        for (l in lines.sortedBy { it.centerY }) {
            val last = out.lastOrNull()
            // Distance is measured from the row's first line, so a chain of close lines cannot
            // drift one row downward; unit 20 allows 16.
            if (last != null && l.centerY - lastY <= unit * 4 / 5) {
                last.add(l)
            } else {
                out.add(mutableListOf(l))
                lastY = l.centerY
            }
        }
        return out.map { it.sortedBy { w -> w.left } }
    }

    // 라벨 오른쪽, 같은 높이에 걸친 값.
    // 인물 라벨이면 다음 라벨이나 큰 간격을 만나기 전까지 이어진 칸을 하나로 모은다.
    private fun rightOf(lines: List<OcrLine>, label: OcrLine): OcrLine? {
        val sameRow =
            lines
                .filter { it.left > label.right && it.top < label.bottom && it.bottom > label.top }
                .sortedBy { it.left }
        if (!PERSON_LABEL.containsMatchIn(label.text)) {
            val first = sameRow.firstOrNull() ?: return null
            return if (isLabel(first)) null else first
        }
        val picked = mutableListOf<OcrLine>()
        for (l in sameRow) {
            if (isLabel(l)) break
            val gap = l.left - (picked.lastOrNull()?.right ?: label.right)
            // Stops once the gap from the label or the last picked cell exceeds ten label heights.
            if (gap > label.height * 10) break
            picked.add(l)
        }
        if (picked.isEmpty()) return null
        return OcrLine(
            picked.joinToString(" ") { it.text.trim() },
            picked.minOf { it.left },
            picked.minOf { it.top },
            picked.maxOf { it.right },
            picked.maxOf { it.bottom },
        )
    }

    // 라벨보다 아래에 적힌 값. 아래 두 행 안에서 라벨 열 범위에 있고 left 가 가장 가까운 칸을 고른다.
    private fun below(rows: List<List<OcrLine>>, r: Int, label: OcrLine, unit: Int): OcrLine? {
        val lo = label.left - 2 * unit
        val hi = label.right + 6 * unit
        // The first of the next two rows that holds a candidate wins, even if a later row is
        // closer.
        return rows.drop(r + 1).take(2).firstNotNullOfOrNull { row ->
            row.filter { it.centerX in lo..hi && !isLabel(it) }.minByOrNull { kotlin.math.abs(it.left - label.left) }
        }
    }
}
