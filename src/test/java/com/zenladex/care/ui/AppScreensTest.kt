/*
 * Drives the whole app through MainActivity under Robolectric, tapping and reading screen texts as
 * a user would and checking the stored results through app.repository. Each test first writes the
 * state it needs (licence preferences, onboarding flag, customers, SMS logs or store info), then
 * calls start, which launches the activity and waits for its first screen. The helpers tap, see,
 * type and waitFor all poll through reach, which advances the main looper and scrolls lazy lists
 * so that a text not yet composed can be found. Tests that need the server start CareServer on its
 * default port themselves and stop it in finally, because no @After does it.
 */
package com.zenladex.care.ui

import android.Manifest
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import org.robolectric.shadows.ShadowAlarmManager
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import carestub.CareServer
import com.zenladex.care.CareApp
import com.zenladex.care.MainActivity
import com.zenladex.care.account.License
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.domain.MonthMode
import com.zenladex.care.domain.OutgoingSms
import com.zenladex.care.domain.PlanChangeResult
import com.zenladex.care.domain.Period
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.ui.theme.FontSize
import com.zenladex.care.ui.today.TodayScreen
import androidx.activity.compose.setContent
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The app from its start: MainActivity over CareApp, as a person uses it. */
@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    /**
     * An empty rule owns no activity; the tests launch MainActivity with ActivityScenario, and the
     * rule finds the compose content that activity sets.
     */
    @get:Rule
    val ui = createEmptyComposeRule()

    private val app: CareApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use reads app.repository afresh instead of keeping the value from
     * construction.
     */
    private val repo get() = app.repository
    /**
     * Set only by start, so any test that touches scenario must call start first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() = runBlocking {
        // Synchronous executors make work the app enqueues run on the calling thread; this has to
        // happen before any activity launches.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build(),
        )
        // Joins a snapshot of appScope's child jobs, so work launched at app creation ends before
        // the test writes its own state; coroutines launched after this point are not awaited.
        app.appScope.coroutineContext.job.children.toList().joinAll()
    }

    /** What a successful licence check leaves behind, written by the test itself. */
    private fun licensed() {
        val now = System.currentTimeMillis()
        // commit rather than apply, so the values are in place before License.init runs. paidUntil
        // is 30 days ahead: 30L × 86,400,000 ms = 2,592,000,000 ms, which exceeds Int range, hence
        // the Long literal.
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
            .putBoolean("signedIn", true).putString("email", "owner@localhost").putString("status", "PAID")
            .putLong("paidUntil", now + 30L * 86_400_000).putLong("lastCheck", now).commit()
        License.init(app)
    }

    /**
     * Launches MainActivity over the state the test wrote and waits for [first], a text of its
     * first screen, or without one for the tabs with 오늘 chosen.
     */
    private fun start(onboarded: Boolean = true, first: String? = null) {
        // Saving the onboarding flag before launch makes the app skip the setup wizard; the wizard
        // and update tests pass false.
        if (onboarded) runBlocking { repo.setOnboarded() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits either for the given text through see or for the selected 오늘 tab; both throw on
        // timeout, which the check below catches.
        val up = { if (first != null) see(first) else waitFor(isSelected() and hasText("오늘")) }
        // Under Robolectric a first launch now and then keeps a stale part of the Scaffold; one
        // recreate composes it afresh.
        if (runCatching { up() }.isFailure) {
            // There is only one retry: a second failure propagates out of start and fails the
            // test.
            scenario.recreate()
            up()
        }
    }

    /**
     * Each poll first calls reach("", true). An empty substring matches every text node, so reach
     * returns right after idling the looper and never scrolls.
     */
    private fun waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 5_000) =
        ui.waitUntil(timeoutMillis) { reach("", true); ui.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Brings a node of a lazy list into composition; other screens compose whole. */
    private fun reach(text: String, substring: Boolean) {
        // Room answers on its own threads; the main looper's clock moves on so their results and the frames after them are handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Returns early when the text is already composed, so scrolling happens only when it is
        // needed.
        if (ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()) return
        // Tries each scrollable container by index and re-queries every time, because a scroll can
        // recompose the tree. Containers without the text throw from performScrollToNode, and
        // runCatching drops the error.
        ui.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
            runCatching { ui.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring)) }
        }
    }

    private fun tap(text: String, substring: Boolean = false) {
        ui.waitUntil(5_000) { reach(text, substring); ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo throws for a node that has no scrollable parent, hence the runCatching.
        // The click always goes to the first match in tree order, so with substring = true the
        // first node containing the text wins.
        ui.onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Throws when the 5 s pass, which is why start and the change-request test wrap it in
     * runCatching.
     */
    private fun see(text: String) = ui.waitUntil(5_000) {
        reach(text, substring = true)
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks at once, with no wait and no scroll, so a text in a part of a lazy list that was
     * never reached also counts as gone.
     */
    private fun gone(text: String) =
        assertTrue(ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty())

    /** The register form's input fields, in screen order: 이름, 전화번호, 생년월일, 개통일, 개통 요금제, 바꿀 요금제, 메모. */
    private fun type(field: Int, text: String) {
        waitFor(hasSetTextAction())
        // Index n needs n + 1 fields; for example, type(5, …) waits until at least six are
        // composed.
        ui.waitUntil(5_000) { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > field }
        // performTextReplacement replaces the field's whole content rather than appending to it.
        ui.onAllNodes(hasSetTextAction())[field].apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }

    /**
     * The add-on is picked by a text prefix, such as "보험 (", matched with substring. The phone
     * goes in as typed: "010 9876 5432" is later seen as 010-9876-5432.
     */
    private fun register(name: String, phone: String, carrier: String, addon: String? = null) {
        tap("등록")
        type(0, name)
        type(1, phone)
        tap(carrier)
        tap("선택약정")
        type(5, "5G 슬림")
        addon?.let { tap(it, substring = true) }
        tap("등록하기")
        // A new customer lands on the Customers tab once saved.
        waitFor(isSelected() and hasText("고객"))
    }

    @Test
    fun firstStartWalksTheSetupWizardAndStopsAtTheLogin() {
        val server = CareServer.start(CareServer.DEFAULT_PORT, File(CareServer.DEFAULT_DIR))
        try {
            start(onboarded = false, first = "환영해요")
            tap("다음")
            see("구글 계정으로 로그인")
            tap("구글 계정으로 로그인")
            // The server refuses this sign-in, and the wizard shows the refusal while 다음 stays
            // disabled and no sign-in is recorded.
            see("서버 응답 403")
            ui.onNodeWithText("다음").assertIsNotEnabled()
            see("로그인해야 다음으로 넘어갈 수 있어요")
            assertFalse(License.state.value.signedIn)
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun withoutALicenceTheOnboardedAppIsLocked() {
        // No licensed() call here, so the app starts with no licence preferences written.
        start(first = "지금은 쓸 수 없어요")
        see("구글로 로그인해야 쓸 수 있어요.")
        see("구글 계정으로 로그인")
        see("고객 정보 백업")
        gone("오늘 연락할 고객")
        // Today's own notice tells the same reason and leads to the account.
        var opened = false
        // Shows TodayScreen alone, with a last callback that records the tap, so the test can
        // check which callback the notice calls.
        scenario.onActivity { it.setContent { TodayScreen(repo, {}, {}, { opened = true }) } }
        tap("⛔ 구글로 로그인해야 쓸 수 있어요. 눌러서 확인하세요.")
        assertTrue(opened)
    }

    @Test
    fun aVersionBelowTheServersMinimumAsksForTheUpdateEvenDuringSetup() {
        // Written before License.init and before launch. With onboarded = false, the test shows
        // that the update screen comes ahead of the setup wizard.
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putInt("minVersionCode", 33).commit()
        License.init(app)
        start(onboarded = false, first = "새 버전으로 업데이트해 주세요")
        gone("환영해요")
    }

    @Test
    fun paymentCardAsksForADepositShowsItPendingAndCancelsIt() {
        val server = CareServer.start(CareServer.DEFAULT_PORT, File(CareServer.DEFAULT_DIR))
        // A fresh account per run, read through care.account, keeps earlier requests on the server
        // out of view; it is cleared in finally.
        System.setProperty("care.account", "payer-${System.nanoTime()}@localhost")
        try {
            licensed()
            start()
            tap("설정"); tap("결제하기")
            tap("1개월 이용권", substring = true)
            tap("입금 신청")
            // The refusal of an empty depositor name shows as a toast, and ShadowToast reads the
            // latest one.
            assertEquals("입금자명을 넣어 주세요", ShadowToast.getTextOfLatestToast())
            type(0, "홍길동")
            tap("입금 신청")
            see("입금 확인 기다리는 중")
            see("입금자명 \"홍길동\"")
            tap("결제 요청 취소")
            see("1. 요금제 고르기")
            gone("입금 확인 기다리는 중")
        } finally {
            System.clearProperty("care.account")
            server.stop()
        }
    }

    @Test
    fun todaysPermissionNoticeLeadsToTheCardsThatAskForThem() {
        licensed()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // The SMS permission and exact alarms are granted, so the battery exemption is the only
        // setting still off, as the notice text says.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        start()
        tap("⚠️ 자동 문자에 필요한 설정이 꺼져 있어요 (배터리). 눌러서 켜 주세요.")
        see("권한 점검")
        see("✔ 문자 보내기 권한 허용됨")
        tap("배터리 예외 켜기")
        // Robolectric records the started Intent instead of opening system settings.
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:com.zenladex.care", asked.dataString)
        // After the app is marked exempt, returning to 오늘 no longer shows the notice.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        tap("← 설정"); tap("오늘")
        gone("자동 문자에 필요한 설정")
    }

    @Test
    fun eachTabOpens() {
        licensed()
        start()
        see("오늘 연락할 고객")
        tap("달력"); see("연락할 고객"); see("요금제 변경")
        tap("등록"); see("새 고객 등록")
        tap("고객"); see("고객 0명")
        tap("설정"); see("매장 정보"); see("앱 정보")
        tap("오늘"); see("다가오는 7일")
    }

    @Test
    fun registeredCustomersAreListedSearchedEditedAndDeleted() {
        licensed()
        start()
        register("김민수", "01023456789", "SKT", addon = "보험 (")
        register("이영희", "010 9876 5432", "KT")
        see("고객 2명"); see("010-2345-6789"); see("010-9876-5432")
        // On the 고객 tab, field 0 is the search box; "9876" matches only 이영희's phone.
        type(0, "9876")
        see("고객 1명"); gone("김민수")
        tap("지우기")
        see("김민수")
        val kim = runBlocking { repo.customers.first() }.single { it.name == "김민수" }
        // The add-on picked in the form is stored as exactly one customerAddons row for 김민수.
        assertEquals(1, runBlocking { repo.customerAddons.first() }.count { it.customerId == kim.id })

        // Edit: the detail's 수정 opens the register form with the customer's values.
        tap("이영희"); see("관리 일정"); tap("✏️ 수정")
        see("고객 정보 수정")
        type(0, "이영미")
        tap("수정 저장")
        // Waits on the repository rather than the screen; the list order is the order
        // repo.customers emits.
        ui.waitUntil(5_000) { runBlocking { repo.customers.first() }.map { it.name } == listOf("김민수", "이영미") }
        see("관리 일정")

        // Delete asks first.
        tap("이영미"); tap("🗑 삭제")
        see("고객을 삭제할까요?")
        tap("삭제")
        see("고객 1명")
        assertEquals(listOf("김민수"), runBlocking { repo.customers.first() }.map { it.name })
    }

    @Test
    fun theChangeRequestFormWithSavedStoreInfoShowsItsPreviewAndNoError() {
        licensed()
        // Saved before launch, so the change-request form is built with this store info.
        runBlocking { repo.saveStoreInfo(StoreInfo("행복폰", "02-123-4567", "박민수")) }
        start()
        register("이영희", "01098765432", "KT")
        tap("이영희"); tap("📄 변경신청서 만들기")
        waitFor(hasContentDescription("신청서 미리보기"), timeoutMillis = 10_000)
        // The build that the saved store info replaced runs to its end off the main thread, in real
        // time, and may end after the preview shows: the error text must not show in that time.
        assertTrue(runCatching { see("신청서를 만들지 못했습니다") }.isFailure)
    }

    @Test
    fun aSaveWithAnEmptyNameAndABadPhoneShowsTheErrorsAndSavesNothing() {
        licensed()
        start()
        tap("등록")
        // Only a seven-digit phone is typed, and name and carrier stay empty, so the three field
        // errors and the summary line show together.
        type(1, "0101234")
        tap("등록하기")
        see("이름을 넣어 주세요")
        see("010으로 시작하는 11자리 번호를 넣어 주세요")
        see("통신사를 골라 주세요")
        see("빨간 칸을 채워 주세요")
        assertTrue(runBlocking { repo.customers.first() }.isEmpty())
    }

    @Test
    fun todayAndCalendarShowTheTasksAndADoneMarkSticks() {
        licensed()
        val today = LocalDate.now()
        runBlocking {
            // planChangeDate and selectiveDate are today, so this customer's plan-change task
            // falls on today.
            val c = CustomerEntity(
                name = "박지훈", phone = "010-1111-2222", carrier = "LGU", activationDate = today.minusDays(96),
                supportType = "SELECTIVE", extraSupport = false, openPlan = "", targetPlan = "5G 라이트",
                openSubsidy = null, targetSubsidy = null, smsConsent = true, memo = "",
                planChangeDate = today, selectiveDate = today, planChangeKind = "SELECTIVE", subsidyDiff = null,
            )
            // Adding the LGU 보험 rule gives a second task (보험 해지), so today's count is 2건.
            val rule = repo.addonRules.first().first { it.carrier.name == "LGU" && it.name == "보험" }
            repo.saveCustomer(c, PlanChangeResult(today, PlanChangeResult.Kind.SELECTIVE, today, null), listOf(rule), MonthMode.AFTER_MONTH_END)
            val sms = OutgoingSms(1, "박지훈", "010-1111-2222", ScheduleItem.Type.PLAN_CHANGE, 1, today, "안내")
            // Logged with an error, so the today screen shows a failed-text card for 박지훈.
            repo.logSms(sms, sms.customerPhone, sms.text, testMode = false, error = "통신 서비스가 안 되는 곳이에요")
        }
        start()
        // A failed text's 확인함 marks it resolved, and its card goes away.
        see("❌ 문자 발송 실패 · 박지훈")
        tap("확인함")
        ui.waitUntil(5_000) { reach("", true); ui.onAllNodesWithText("❌ 문자 발송 실패", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { repo.smsLogs.first() }.single().resolved)
        see("오늘 연락할 고객 2건")
        see("요금제 변경 → 5G 라이트")
        see("보험 해지")
        // The first toggleable node is the first task's done mark; checking it leaves 1건.
        ui.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
        see("오늘 연락할 고객 1건")
        assertEquals(1, runBlocking { repo.tasks.first() }.count { it.done })

        tap("달력")
        see("박지훈")
        // On 달력, 취소 clears the done mark and 완료 sets it again, each checked in repo.tasks.
        tap("취소")
        ui.waitUntil(5_000) { runBlocking { repo.tasks.first() }.none { it.done } }
        tap("완료")
        ui.waitUntil(5_000) { runBlocking { repo.tasks.first() }.count { it.done } == 1 }
    }

    @Test
    fun settingsSectionsSave() {
        licensed()
        start()
        tap("설정")
        tap("매장 정보")
        see("담당 직원 이름")
        type(0, "행복모바일"); type(1, "02-123-4567"); type(2, "김직원")
        tap("매장 정보 저장")
        ui.waitUntil(5_000) { runBlocking { repo.storeInfo.first() }.name == "행복모바일" }
        tap("← 설정")

        tap("문자 발송")
        see("발송 시간")
        // A single tap on the first node containing "＋" is expected to leave sendTime at 10:30.
        tap("＋", substring = true)
        ui.waitUntil(5_000) { runBlocking { repo.smsSettings.first() }.sendTime.toString() == "10:30" }
        tap("← 설정")

        tap("문자 문구")
        see("개통 감사")
        type(0, "{고객명}님 감사합니다")
        tap("이 문구로 저장")
        ui.waitUntil(5_000) { runBlocking { repo.smsSettings.first() }.thanksTemplate == "{고객명}님 감사합니다" }
        tap("← 설정")

        tap("계산 규칙")
        tap("+ KT 부가서비스 추가")
        // The period typed as "2" is expected to be stored as Period.Days(2).
        type(0, "안심팩"); type(1, "2")
        tap("저장")
        ui.waitUntil(5_000) {
            runBlocking { repo.addonRules.first() }.any { it.name == "안심팩" && it.period == Period.Days(2) }
        }
        tap("← 설정")

        tap("화면")
        tap("크게")
        ui.waitUntil(5_000) { runBlocking { repo.fontSize.first() } == FontSize.LARGE }
    }
}
