/*
 * Robolectric tests of the account card and the daily license work, run against a CareServer that
 * each test starts on its default port and stops afterwards. One test clicks sign-in in the
 * composed card and waits for a message containing a 403 server response, then checks that License
 * still reports signed out. The other writes a signed-in state into the license preferences,
 * schedules the daily work and runs it once, then checks that the failed check leads to a retry
 * while the account stays signed in.
 */
package com.zenladex.care.account

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import carestub.CareServer
import com.zenladex.care.ui.settings.AccountCard
import com.zenladex.care.ui.theme.CustomerCareTheme
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in through the stand-ins (Play services sign-in, the server that always refuses). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountCardTest {

    /**
     * The same application context serves License, the preferences and WorkManager.
     */
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: CareServer

    // ComponentActivity is not in the manifest: registered before the compose rule starts it.
    @get:Rule(order = 0)
    val register = object : ExternalResource() {
        // Runs at rule order 0, before the compose rule at order 1 launches ComponentActivity.
        override fun before() {
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() {
        // Stopped in tearDown so the port is free for the next test.
        server = CareServer.start(CareServer.DEFAULT_PORT, File(CareServer.DEFAULT_DIR))
        // Loads stored state before the card composes.
        License.init(ctx)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun signInEndsInTheServersRefusal() {
        compose.setContent { CustomerCareTheme { AccountCard() } }
        // Clicking by label assumes the card is in its not-signed-in state.
        compose.onNodeWithText("구글 계정으로 로그인").performClick()
        // Polls for up to 15 seconds and throws if no node ever contains the refusal text.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("서버 응답 403", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // After the refusal the heading still reads as not signed in.
        compose.onNodeWithText("아직 로그인하지 않았어요", substring = true).assertExists()
        assertFalse(License.state.value.signedIn)
    }

    @Test
    fun dailyWorkerRetriesWhenTheCheckFails() {
        // A phone signed in before; the stand-in now refuses the daily re-check.
        ctx.getSharedPreferences("license", 0).edit().putBoolean("signedIn", true)
            .putLong("trialEnds", System.currentTimeMillis() + 86_400_000).apply()
        // Initialized again after writing preferences so License reads the signed-in state.
        License.init(ctx)
        // Must come before schedule, which enqueues on the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        License.schedule(ctx)
        val wm = WorkManager.getInstance(ctx)
        // single() also asserts that exactly one work item is registered under that unique name.
        val id = wm.getWorkInfosForUniqueWork("license_daily").get().single().id
        // Marks the constraints as met so the test driver lets the periodic work run now.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        // CoroutineWorker runs on its own dispatcher: wait until the run is over.
        val info = generateSequence { Thread.sleep(50); wm.getWorkInfoById(id).get()!! }.take(300)
            .first { it.state != WorkInfo.State.RUNNING }
        // Failed → Result.retry(): the periodic work is enqueued again with one attempt counted.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // One attempt counted means the worker ran exactly once before being re-enqueued.
        assertEquals(1, info.runAttemptCount)
        // A failed re-check does not sign the account out.
        assertTrue(License.state.value.signedIn)
    }
}
