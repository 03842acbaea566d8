package com.zenladex.care.domain

import java.time.LocalDate

/**
 * Parses the text recognised from scanned contract form pages into contract
 * fields. Parsing is best-effort by design: each field yields *all* candidates
 * found, and fields with competing or fuzzy reads are marked uncertain.
 */
object FormParser {

    const val TARGET_TAG = ""

    private val ID_CARD = Regex("", RegexOption.IGNORE_CASE)

    private val NAME_LABEL = Regex("")
    private val HANGUL_NAME = Regex("")
    private val PAREN = Regex("")

    /** Words that match the name pattern but are not customer names. */
    private val NOT_NAMES = setOf(
        "", "", "",
        "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
    )

    private val PHONE = Regex("")
    private val PHONE_HINT = Regex("")
    /** Phones preceded by a match here belong to someone other than the customer. */
    private val NOT_CUSTOMER = Regex("", RegexOption.IGNORE_CASE)
    private val PHONE_LABEL = Regex("")
    private val DIGITISH = Regex("")

    private val RRN_FRONT = Regex("")
    private val BIRTH_LABEL = Regex("")
    private val FULL_DATE = Regex("")
    private val BIRTH_CHUNK = Regex("")
    private val ACTIVATION_LABEL = Regex("")
    private val DATE = Regex("")
    private val SHORT_DATE = Regex("")
    private val GUIDE = Regex("")

    private val CHANGE_SECTION = Regex("")

    private val GUIDE_HEADER = Regex("")
    private val PLAN_LABEL = Regex("")
    /** Text after a plan label that is not a plan name. */
    private val NOT_PLAN = Regex("")

    private val TARGET_PLAN = Regex("")
    private val GUIDE_SUBSIDY = Regex("")
    private val SUBSIDY = Regex("")
    private val SUBSIDY_DIFF = Regex("")
    private val EXTRA = Regex("")
    private val SELECTIVE_MONTHS = Regex("")
    private val CARRIER_WORDS = mapOf(
        Carrier.SKT to Regex("", RegexOption.IGNORE_CASE),
        Carrier.KT to Regex("", RegexOption.IGNORE_CASE),
        Carrier.LGU to Regex("", RegexOption.IGNORE_CASE),
    )
    private val SUPPORT_WORDS = mapOf(
        SupportType.SELECTIVE to Regex(""),
        SupportType.SUBSIDY to Regex(""),
    )

    /**
     * Parses [pages] and returns what was found. Text from an ID card page is
     * dropped up front so it can never leak into the name, phone, or date fields.
     */
    fun parse(pages: List<String>, knownPlans: List<String> = emptyList()): ScanResult {
        val lines = pages
            .filterNot { ID_CARD.containsMatchIn(it) }
            .flatMap { it.lines() }
            .map { fixDigits(it.trim()) }
            .filter { it.isNotEmpty() }
        val all = lines.joinToString("\n")

        val fields = mutableMapOf<ScanField, List<String>>()
        val uncertain = mutableSetOf<ScanField>() /* fields with >1 candidate, or a fuzzy read */

        fun put(field: ScanField, values: List<String>, fuzzy: Boolean = values.distinct().size > 1) {
            val v = values.distinct()
            if (v.isNotEmpty()) {
                fields[field] = v
                if (fuzzy) uncertain += field
            }
        }

        put(
            ScanField.NAME,
            names(lines),
        )
        val (phoneValues, phoneFuzzy) = phones(lines)
        put(ScanField.PHONE, phoneValues, fuzzy = phoneFuzzy || phoneValues.distinct().size > 1)
        val (birthValues, birthFuzzy) = births(lines)
        put(ScanField.BIRTH, birthValues, fuzzy = birthFuzzy || birthValues.distinct().size > 1)
        put(ScanField.ACTIVATION, activationDates(lines).map(LocalDate::toString))

        // A plan read as the target plan is not the plan under contract.
        val targetPlanValues = targetPlans(lines)
        put(ScanField.TARGET_PLAN, targetPlanValues)
        put(
            ScanField.PLAN,
            plans(lines, all, knownPlans).filterNot { it in targetPlanValues },
        )

        val subsidyValues = subsidies(all)
        put(ScanField.SUBSIDY, subsidyValues)

        // The target subsidy is the subsidy line minus the subsidy difference.
        val subsidyDiffValue = SUBSIDY_DIFF.find(all)?.groupValues?.get(1)
            ?.filter { it.isDigit() }?.toLongOrNull()
        val subsidyLineValue = subsidyValues.firstOrNull()?.toLongOrNull()
        if (subsidyDiffValue != null && subsidyLineValue != null && subsidyLineValue >= subsidyDiffValue) {
            put(ScanField.TARGET_SUBSIDY, listOf((subsidyLineValue - subsidyDiffValue).toString()))
        } else if (subsidyDiffValue == null && subsidyLineValue != null && targetPlanValues.isNotEmpty()) {
            // No difference printed but a target plan was found: offer the subsidy
            // line itself as the target subsidy.
            put(ScanField.TARGET_SUBSIDY, listOf(subsidyLineValue.toString()))
        }
        if (extraSupport(all)) put(ScanField.EXTRA_SUPPORT, listOf(TARGET_TAG))

        // No target plan, a guide document present and no change section:
        // the plan is not being changed.
        if (targetPlanValues.isEmpty() && GUIDE.containsMatchIn(all) && !CHANGE_SECTION.containsMatchIn(all)) {
            put(ScanField.NO_PLAN_CHANGE, listOf(TARGET_TAG))
        }

        val ranked = ranked(carrierCounts(all))
        put(ScanField.CARRIER, ranked.map { it.first.name }, fuzzy = isTie(ranked))

        val strongSupport = strongSupport(all)
        if (strongSupport != null) {
            put(ScanField.SUPPORT, listOf(strongSupport.name))
        } else {
            val supportRanked = ranked(supportCounts(all))
            put(ScanField.SUPPORT, supportRanked.map { it.first.name }, fuzzy = isTie(supportRanked))
        }

        return ScanResult(fields, uncertain)
    }

    /** Applies two fixed clean-up replacements to a recognised line. */
    private fun fixDigits(line: String): String {
        return line.replace(Regex(""), "").replace(Regex(""), "")
    }

    /** Customer names, one per line that carries a name label, in document order. */
    private fun names(lines: List<String>): List<String> {
        val out = mutableListOf<String>()
        lines.forEachIndexed { index, line ->
            NAME_LABEL.find(line)?.let { match ->
                val tail = line.substring(match.range.last + 1)
                    .replace(PAREN, " ")
                var name = firstName(
                    tail.split("  ")
                        .take(3) // at most the first three spaced-apart chunks after the label
                        .joinToString(" "),
                )
                if (name == null) { // value on the next line
                    name = lines.getOrNull(index + 1)
                        ?.replace(PAREN, " ")
                        ?.split("  ")
                        ?.firstOrNull()
                        ?.let(::firstName)
                }
                name?.let(out::add)
            }
        }
        return out
    }

    /** Joins consecutive single-syllable words into one word. */
    private fun joinSyllables(words: List<String>): List<String> {
        val out = mutableListOf<String>()
        var run = ""
        for (word in words) {
            if (Regex("").matches(word)) {
                run += word
            } else {
                if (run.isNotEmpty()) out += run
                out += word
                run = ""
            }
        }
        if (run.isNotEmpty()) out += run
        return out
    }

    /**
     * The first word that matches the name pattern and is not a known non-name.
     * A word that matches a non-name is skipped, unless it starts with one of the
     * stop prefixes, in which case there is no name at all.
     */
    private fun firstName(text: String): String? {
        for (word in joinSyllables(Regex("").split(text))) {
            val value = HANGUL_NAME.matchEntire(word.trim(*charArrayOf()))?.value ?: continue
            val notName = NOT_NAMES.firstOrNull { value.startsWith(it) || (it.startsWith(value) && value.length >= 3) }
            if (notName == null) return value
            if (value.startsWith("") || value.startsWith("") || value.startsWith("")) return null
        }
        return null
    }

    /** True when [token] looks like part of a number: mostly digits and no Hangul syllables. */
    private fun digitish(token: String): Boolean {
        if (DIGITISH.matches(token)) return true
        return token.count { it.isDigit() } * 2 >= token.length &&
            token.any { it.isDigit() } &&
            token.none { it in '\uac00'..'\ud7a3' }
    }

    /**
     * Phone numbers read after a phone label, each paired with whether the read
     * had to be reconstructed from a short or unusual digit run (uncertain).
     */
    private fun labeledPhones(lines: List<String>): List<Pair<String, Boolean>> {
        val out = mutableListOf<Pair<String, Boolean>>()
        for (line in lines) {
            var reconstructed: Pair<String, Boolean>? = null
            // Digits may be spaced apart: read the whole run after the label,
            // not just its first token.
            PHONE_LABEL.find(line)?.let { m ->
                val region = line.substring(m.range.last + 1)
                    .split(Regex(""))
                    .take(8) // the number sits immediately after the label
                    .filter { digitish(it) }
                    .joinToString("") { it.replace(Regex(""), "") }
                val filtered = region.filter { it.isDigit() }.take(11)
                when {
                    filtered.length == 11 && filtered.startsWith("") -> reconstructed = Phone.format(filtered) to false

                    filtered.length == 10 && filtered.startsWith("") -> reconstructed = Phone.format(filtered) to true

                    (filtered.length in 8..10 && !filtered.startsWith("")) ||
                        (filtered.length == 9 && filtered.startsWith("")) -> reconstructed = Phone.format("" + filtered.takeLast(8)) to true

                    filtered.length == 9 && filtered.startsWith("") -> reconstructed = ("" + filtered.substring(3, 5) + "" + filtered.takeLast(4)) to true
                }
            }
            reconstructed?.let(out::add)
        }
        return out
    }

    /**
     * Customer phone candidates. Certain reads after a phone label come first,
     * then every other valid number not preceded by a non-customer marker, with
     * hinted numbers ahead of bare ones. When none are found, the uncertain
     * labelled reads are returned and flagged.
     */
    private fun phones(lines: List<String>): Pair<List<String>, Boolean> {
        val labeled = labeledPhones(lines)
        val hintedAndBare = mutableListOf<Pair<String, Int>>() /* (phone, 1-if-hinted) */
        lines.forEachIndexed { i, line ->
            PHONE.findAll(line).forEach { m ->
                val phone = Phone.format(m.value)
                if (Phone.isValid(phone)) {
                    // The owner label may sit before the number on the same line
                    // or on the line above.
                    val before = line.substring(0, m.range.first)
                        .replace(PAREN, " ")
                        .takeLast(25)
                    if (NOT_CUSTOMER.containsMatchIn(before)) return@forEach // not the customer's → exclude
                    val above = lines.getOrNull(i - 1).orEmpty() // label just above
                    val region = "$before $above"
                    // Rank, don't hard-filter: hinted numbers come first, bare
                    // numbers are still returned.
                    hintedAndBare += phone to (if (PHONE_HINT.containsMatchIn(region)) 1 else 0)
                }
            }
        }
        val all = labeled.filterNot { it.second }.map { it.first } +
            hintedAndBare.sortedByDescending { it.second }.map { it.first }
        return if (all.isNotEmpty()) {
            all to false
        } else {
            labeled.map { it.first } to labeled.isNotEmpty()
        }
    }

    /** A 6-digit YYMMDD value whose month and day pass [validMonthDay]. */
    private fun handwrittenBirthValid(s: String): Boolean =
        s.length == 6 && validMonthDay(s.substring(2, 4), s.substring(4, 6))

    /**
     * Reads a handwritten birth chunk as YYMMDD. A 5-digit read is repaired by
     * inserting a glyph at each gap (a fixed one, or a copy of the preceding
     * digit); up to three candidates that pass the month/day check are returned
     * and flagged uncertain.
     */
    private fun handwrittenBirth(chunk: String): Pair<List<String>, Boolean> {
        val spaced = chunk.replace(Regex(""), "").replace(Regex(""), "")
        val gapFree = spaced
            .replace(Regex(""), "")
            .filter { it.isDigit() }
        if (handwrittenBirthValid(gapFree)) return listOf(gapFree) to false
        val pure = spaced.replace(Regex(""), "").filter { it.isDigit() }
        if (handwrittenBirthValid(pure)) return listOf(pure) to false

        if (pure.length != 5) return emptyList<String>() to false
        return (5 downTo 0)
            .flatMap { i ->
                listOf(pure.substring(0, i) + "" + pure.substring(i)) +
                    if (i > 0) listOf(pure.substring(0, i) + pure[i - 1] + pure.substring(i)) else emptyList()
            }
            .filter(::handwrittenBirthValid)
            .distinct()
            .take(3)
            .let { it to it.isNotEmpty() }
    }

    /**
     * Birthdates as `YYMMDD` strings, in document order. All shapes are gated on
     * month 01–12 and day 01–31:
     *  - a resident-number front anywhere on a line;
     *  - a handwritten chunk after a birth label, on the same or the next line;
     *  - a printed date in a birth-label line joined with the next line.
     * Repaired handwritten reads are only returned, flagged, when nothing else
     * was found.
     */
    private fun births(lines: List<String>): Pair<List<String>, Boolean> {
        val found = mutableListOf<String>()
        val uncertain = mutableListOf<String>()
        lines.forEachIndexed { index, line ->
            RRN_FRONT.findAll(line).forEach { m ->
                val (yy, mm, dd) = m.groupValues.drop(1)
                if (validMonthDay(mm, dd)) found += yy + mm + dd
            }
            BIRTH_LABEL.find(line)?.let { anchor ->
                val after = line.substring(anchor.range.last + 1)
                    .replace(PAREN, " ")
                var chunk = BIRTH_CHUNK.find(after)
                if (chunk == null) {
                    chunk = lines.getOrNull(index + 1)
                        ?.replace(PAREN, " ")
                        ?.let { nextLine -> BIRTH_CHUNK.find(nextLine.split("  ").first()) }
                }
                chunk?.let { match ->
                    val (birthDates, isUncertain) = handwrittenBirth(match.value)
                    if (isUncertain) uncertain.addAll(birthDates) else found.addAll(birthDates)
                }
            }
            // A printed date may follow the label on the same line or on the next.
            if (BIRTH_LABEL.containsMatchIn(line)) {
                val pair = "$line ${lines.getOrNull(index + 1).orEmpty()}"
                FULL_DATE.find(pair)?.let { m ->
                    val yy = m.groupValues[2]
                    val mm = m.groupValues[3].padStart(2, '0')
                    val dd = m.groupValues[4].padStart(2, '0')
                    if (validMonthDay(mm, dd)) found += yy + mm + dd
                }
                Regex("").find(pair)?.let { m ->
                    val (front, mm, dd) = m.groupValues.drop(1)
                    if (validMonthDay(mm, dd)) found += front + mm + dd
                }
            }
        }
        return if (found.isNotEmpty()) {
            found to false
        } else {
            uncertain to uncertain.isNotEmpty()
        }
    }

    private fun validMonthDay(mm: String, dd: String): Boolean {
        return mm.toInt() in 1..12 && dd.toInt() in 1..31
    }

    /**
     * Activation dates from explicit labels; when none are found, the dates in
     * guide headers.
     */
    private fun activationDates(lines: List<String>): List<LocalDate> {
        val labeled = labeledActivationDates(lines)
        if (labeled.isNotEmpty()) return labeled
        return lines.mapNotNull { GUIDE_HEADER.find(it) }
            .mapNotNull { m -> runCatching { LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()) }.getOrNull() }
    }

    /** Candidates from explicit activation labels, on the line or the next. */
    private fun labeledActivationDates(lines: List<String>): List<LocalDate> {
        val out = mutableListOf<LocalDate>()
        lines.forEachIndexed { index, line ->
            ACTIVATION_LABEL.find(line)?.let { anchor ->
                val after = line.substring(anchor.range.first)
                val region = after + " " + (lines.getOrNull(index + 1).orEmpty()) // never NPE on last line
                val found = DATE.find(region) ?: SHORT_DATE.find(region)
                if (found != null) {
                    val (yy, mm, dd) = found.groupValues.drop(1)
                    val year = if (yy.length == 2) 2000 + yy.toInt() else yy.toInt()
                    runCatching { LocalDate.of(year, mm.toInt(), dd.toInt()) }.getOrNull()?.let(out::add)
                }
            }
        }
        return out
    }

    /**
     * Plan candidates: known catalog names found in the text first, longest
     * first, then plan names read just after a plan label. The catalog match is
     * done on a normalised form of both the text and the plan name, ignoring case.
     */
    private fun plans(lines: List<String>, all: String, knownPlans: List<String>): List<String> {
        val flat = all.replace(Regex(""), "")
        val catalog = knownPlans.filter { plan ->
            plan.isNotBlank() && flat.contains(plan.replace(Regex(""), ""), ignoreCase = true)
        }.sortedByDescending { it.length }
        val labeled = lines.mapNotNull { line ->
            if (line.startsWith("")) return@mapNotNull null
            PLAN_LABEL.find(line)?.let { m ->
                val raw = line.substring(m.range.last + 1)
                    .split("  ")
                    .first()
                    .replace(Regex(""), "")
                    .trim(*charArrayOf())
                    .take(30)
                raw.takeIf { it.length >= 2 && !NOT_PLAN.containsMatchIn(it) }
            }
        }
        return (catalog + labeled)
    }

    /** Plan names read by the target-plan pattern. */
    private fun targetPlans(lines: List<String>): List<String> = lines
        .mapNotNull { line ->
            TARGET_PLAN.find(line)?.groupValues?.get(1)
                ?.split("  ")
                ?.first()
                ?.trim()
                ?.take(30)
                ?.takeIf { it.length >= 2 }
        }

    private fun amounts(re: Regex, all: String): List<String> = re.findAll(all)
        .map { it.groupValues[1].filter(Char::isDigit) }
        .filter { (it.toLongOrNull() ?: 0L) > 0L } // never store a zero as a real support
        .toList()

    private fun subsidies(all: String): List<String> = amounts(GUIDE_SUBSIDY, all) + amounts(SUBSIDY, all)

    /**
     * A definite support-type marker, or null. Without one, keyword counts
     * decide the support type.
     */
    private fun strongSupport(all: String): SupportType? = when {
        amounts(GUIDE_SUBSIDY, all).isNotEmpty() -> SupportType.SUBSIDY
        SELECTIVE_MONTHS.containsMatchIn(all) -> SupportType.SELECTIVE

        else -> null
    }

    private fun extraSupport(all: String): Boolean = amounts(EXTRA, all).isNotEmpty()

    private fun carrierCounts(all: String): Map<Carrier, Int> = CARRIER_WORDS.mapValues { (_, re) -> re.findAll(all).count() }

    private fun supportCounts(all: String): Map<SupportType, Int> = SUPPORT_WORDS.mapValues { (_, re) -> re.findAll(all).count() }

    /** Nonzero entries ordered best-first. */
    private fun <T> ranked(counts: Map<T, Int>): List<Pair<T, Int>> = counts.filterValues { it > 0 }.toList().sortedByDescending { it.second }

    /** A tie between the top two candidates means the parser couldn't decide. */
    private fun <T> isTie(ranked: List<Pair<T, Int>>): Boolean = ranked.size > 1 && ranked[0].second == ranked[1].second
}
