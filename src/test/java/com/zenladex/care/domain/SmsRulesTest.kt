/*
 * Tests the SMS rules: SmsPlanner picks today's and missed messages, applies test mode, and skips
 * already-sent keys; Templates fills placeholders with fallbacks; QuietHours wraps past midnight;
 * and Phone formats and checks numbers. Targets are built with the helper below, so the customer
 * id drives the name, phone and key of each message.
 */
package com.zenladex.care.domain

import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** SmsPlanner, Templates, QuietHours and Phone: what goes out, to whom, and when. */
class SmsRulesTest {
    private val store = StoreInfo("행복모바일", "02-123-4567", "김직원")
    private val today = LocalDate.of(2025, 3, 10)

    /**
     * Every target has its plan change 30 days away and not done, so plan-change messages stay out
     * of these tests.
     */
    private fun target(id: Long, activation: LocalDate, consent: Boolean = true, addons: List<SmsTarget.Addon> = emptyList()) =
        SmsTarget(id, "고객$id", "010-1111-000$id", consent, activation, "5G 슬림", today.plusDays(30), false, addons)

    @Test
    fun todayTakesTodaysConsentedUnsentMessages() {
        val addon = SmsTarget.Addon(7, "보험", today, done = false)
        val targets = listOf(
            target(1, today, addons = listOf(addon)),
            target(2, today, consent = false),
            target(3, today.minusDays(1)),
        )
        val s = SmsSettings(contractEndOn = false)
        val all = SmsPlanner.today(targets, today, s, store, emptySet())
        // Keys take the form customer id, type and ref; the ref is 0 for a thanks message and the
        // add-on id for a cancel notice.
        assertEquals(listOf("1:THANKS:0", "1:ADDON_CANCEL:7"), all.map { it.key })
        assertEquals(
            "고객1 고객님, 행복모바일입니다. 개통 시 가입하신 보험 유지기간이 끝나 오늘부터 해지하실 수 있습니다. 연락 주시면 바로 도와드리겠습니다. 02-123-4567",
            all[1].text,
        )
        // A key in the sent set is left out, so only the add-on notice remains.
        assertEquals(listOf("1:ADDON_CANCEL:7"), SmsPlanner.today(targets, today, s, store, setOf("1:THANKS:0")).map { it.key })
        // A done add-on and a switched-off type send nothing.
        val done = listOf(target(1, today, addons = listOf(addon.copy(done = true))))
        assertTrue(SmsPlanner.today(done, today, s.copy(thanksOn = false), store, emptySet()).isEmpty())
    }

    @Test
    fun missedCatchesUpSevenDaysBackFromTheStartDateOldestFirst() {
        // Customer n was activated n days ago, so their thanks message is n days old.
        val targets = (1L..9L).map { target(it, today.minusDays(it)) }
        val s = SmsSettings(planChangeOn = false, addonCancelOn = false, contractEndOn = false)
        // Without a start date nothing is caught up.
        assertTrue(SmsPlanner.missed(targets, today, s, store, emptySet()).isEmpty())
        val started = s.copy(startDate = today.minusDays(5))
        val missed = SmsPlanner.missed(targets, today, started, store, setOf("2:THANKS:0"))
        // A start five days back covers customers 5 to 1; 2 is already sent, and the oldest comes
        // first.
        assertEquals(listOf(5L, 4L, 3L, 1L), missed.map { it.customerId })
        val wide = SmsPlanner.missed(targets, today, s.copy(startDate = today.minusYears(1)), store, emptySet())
        // A start a year back is still capped at seven days, so customers 9 and 8 are left out.
        assertEquals((7L downTo 1L).toList(), wide.map { it.customerId })
    }

    @Test
    fun testModeSendsToTheTestPhoneWithTheRealRecipientInTheBody() {
        val sms = OutgoingSms(1, "홍길동", "010-1234-5678", ScheduleItem.Type.THANKS, 0, today, "안녕하세요")
        // Outside test mode the message goes unchanged to the customer.
        assertEquals("010-1234-5678" to "안녕하세요", SmsPlanner.applyTestMode(sms, SmsSettings()))
        assertEquals(
            "010-9999-8888" to "[테스트→홍길동 010-1234-5678]\n안녕하세요",
            SmsPlanner.applyTestMode(sms, SmsSettings(testMode = true, testPhone = "01099998888")),
        )
        // A seven-digit test phone is not a valid number, so the settings are not ready.
        assertFalse(SmsSettings(testMode = true, testPhone = "0109999").ready)
    }

    @Test
    fun templatesFillEveryPlaceholderWithFallbacks() {
        // The template ends in a space, which the filled text no longer has.
        val t = "{고객명}/{매장명}/{요금제}/{부가서비스}/{매장번호} "
        assertEquals("홍길동/행복모바일/5G/보험/02-123-4567", Templates.fill(t, "홍길동", store, "5G", "보험"))
        // A blank store name gives a default word, a missing plan gives a default phrase, and a
        // missing add-on or phone gives an empty string.
        assertEquals("홍길동/매장/원하시는 요금제//", Templates.fill(t, "홍길동", StoreInfo(" ", "", "")))
    }

    @Test
    fun quietHoursWrapMidnight() {
        // Quiet time runs from 21:00 up to, but not including, 08:00.
        assertTrue(QuietHours.isQuiet(LocalTime.of(21, 0)))
        assertTrue(QuietHours.isQuiet(LocalTime.of(7, 59)))
        assertFalse(QuietHours.isQuiet(LocalTime.of(8, 0)))
        assertFalse(QuietHours.isQuiet(LocalTime.of(20, 59)))
    }

    @Test
    fun phoneDigitsFormatAndValidity() {
        // Digits past eleven are dropped; a partial number is formatted as far as it goes.
        assertEquals("010-1234-5678", Phone.format("010 1234 5678 9"))
        assertEquals("010-1", Phone.format("0101"))
        assertTrue(Phone.isValid("010-1234-5678"))
        // Only 010 numbers with a four-digit middle part are valid.
        assertFalse(Phone.isValid("011-1234-5678"))
        assertFalse(Phone.isValid("010-123-4567"))
    }
}
