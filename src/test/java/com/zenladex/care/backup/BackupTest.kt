/*
 * Tests the backup features end to end under Robolectric against a local CareServer: making a
 * backup file from the settings card, rejecting files that are not backups, and the Drive upload
 * run by DriveBackupWorker. setUp installs a test WorkManager that runs work on the calling
 * thread, waits for the app scope's running coroutines, gives each test its own account through
 * the care.account property, then starts the server. Restores go through Backup.inspect and
 * Backup.restore, and a fresh CareDatabase then reads the customers back. The Drive tests hold the
 * one-time work until driveRun releases it, and they check the daily periodic work by the same
 * tag.
 */
package com.zenladex.care.backup

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import carestub.CareServer
import com.zenladex.care.CareApp
import com.zenladex.care.data.CareDatabase
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.data.saveCustomerDueToday
import com.zenladex.care.data.SettingEntity
import com.zenladex.care.ui.settings.pickBackup
import com.zenladex.care.ui.settings.runBackup
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.TimeZone
import kotlin.Pair
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The backup file (the settings card's make-file and pick-file paths) and the Drive backup through its worker. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * The context is cast to CareApp, so the repository, the database and appScope used below are
     * the app's own.
     */
    private val app: CareApp = ApplicationProvider.getApplicationContext()
    private val repo get() = app.repository
    /**
     * Read once per test instance; the saved customers' dates and the lastBackup check both use
     * this same value.
     */
    private val today = LocalDate.now()
    private lateinit var server: CareServer
    /**
     * Kept so tearDown can undo the Asia/Seoul default that the Drive test sets.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() = runBlocking {
        // SynchronousExecutor runs tasks right away on the calling thread, so enqueued work needs
        // no background thread; this must be installed before any WorkManager.getInstance call.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build(),
        )
        // Joins every child coroutine of appScope's job, so the tests start only after the app's
        // own launched work has finished.
        app.appScope.coroutineContext.job.children.toList().joinAll()
        // An account of its own, so the stand-in's Drive folder holds only this run's files.
        System.setProperty("care.account", "backup-${System.nanoTime()}@localhost")
        server = CareServer.start(CareServer.DEFAULT_PORT, File(CareServer.DEFAULT_DIR))
    }

    @After
    fun tearDown() {
        // Stopping the server first means the property is still set while the server shuts down.
        server.stop()
        System.clearProperty("care.account")
        TimeZone.setDefault(zone)
    }

    /**
     * saveCustomerDueToday returns the saved id, which deleteCustomer takes below; the memo makes
     * restored rows carry a non-empty text field.
     */
    private suspend fun customer(name: String, phone: String) = repo.saveCustomerDueToday(name, phone, today, memo = "메모")

    /** Restores [file] as the restore dialog does (without the process restart) and reads the customers back. */
    private suspend fun restoreAndReopen(file: File): List<CustomerEntity> {
        // inspect returns the database to restore and its metadata; only the first part is needed
        // here.
        val (db, _) = Backup.inspect(app, Uri.fromFile(file)).getOrThrow()
        Backup.restore(app, db)
        // The restart cannot happen here: the app would open the restored file anew.
        val reopened = CareDatabase.create(app)
        // The finally closes the second database even when reading fails; first() takes one
        // emission of the customers flow.
        return try { reopened.dao().customers().first() } finally { reopened.close() }
    }

    /** Lets the one-time Drive run start and waits until it has run once. */
    private fun driveRun(): WorkInfo {
        // single() throws unless exactly one one-time run exists under the worker's tag; the daily
        // run is the one with periodicityInfo set.
        val wm = WorkManager.getInstance(app)
        val id = wm.getWorkInfosByTag(DriveBackupWorker::class.java.name).get().single { it.periodicityInfo == null }.id
        // The run stays enqueued until its constraints count as met, so nothing happens before
        // this call.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // Polls for up to 20 seconds, idling the main looper every 5 ms so callbacks posted there
        // can complete.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = wm.getWorkInfoById(id).get()!!
            // A retry puts the work back to ENQUEUED with runAttemptCount at 1 or more, so that
            // counts as having run once, just as a finished state does.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            Thread.sleep(5)
        }
        // fail never returns a value, but its declared type is Unit, so the throw after it lets
        // the function end without a WorkInfo.
        fail("the Drive backup work did not run")
        throw AssertionError()
    }

    @Test
    fun backupFileFromTheCardRestoresTheCustomers() = runBlocking {
        customer("김철수", "010-1111-2222")
        val lee = customer("이영희", "010-3333-4444")
        val before = repo.customers.first()
        // busy starts true so the check below shows that runBackup cleared it when done.
        val made = mutableStateOf<File?>(null)
        val busy = mutableStateOf(true)
        runBackup(app, made, busy)
        val file = made.value!!
        assertTrue(file.name.endsWith(".${Backup.EXT}"))
        assertFalse(busy.value)
        // The copy in Downloads/생존노트 went through Robolectric's content resolver without an error.
        assertEquals(
            "다운로드/생존노트 폴더에 저장했습니다. 아래 [보내기]로 다른 곳에도 보관하세요.",
            ShadowToast.getTextOfLatestToast(),
        )
        // single() also asserts that exactly one MediaStore insert happened.
        val saved = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("Download/생존노트", saved.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals(today, repo.lastBackup.first())
        // Removing one customer after the backup means the restore must bring that row back to
        // match the earlier list.
        repo.deleteCustomer(lee)
        assertEquals(before, restoreAndReopen(file))
    }

    @Test
    fun aFileThatIsNotABackupShowsTheErrorAndOpensNoRestore() = runBlocking {
        val pending = mutableStateOf<Pair<File, Backup.Meta>?>(null)
        val text = File(app.cacheDir, "memo.txt").apply { writeText("고객 명단 아님") }
        pickBackup(app, Uri.fromFile(text), pending)
        assertEquals("생존노트 백업 파일이 아닙니다", ShadowToast.getTextOfLatestToast())
        // A real backup cut short fails its decryption.
        val (whole, _) = Backup.create(app)
        // copyOf(200) keeps only the first 200 bytes of a valid backup, giving a file that starts
        // right but is cut short.
        val cut = File(app.cacheDir, "cut.ccbak").apply { writeBytes(whole.readBytes().copyOf(200)) }
        pickBackup(app, Uri.fromFile(cut), pending)
        assertEquals("생존노트 백업 파일이 아니거나 손상되었습니다", ShadowToast.getTextOfLatestToast())
        // Neither failed pick may open the restore dialog, so pending stays null.
        assertNull(pending.value)
    }

    @Test
    fun driveConnectUploadsOnceAndTheDownloadRestores() = runBlocking {
        // A zone other than UTC makes the comparison at the end fail if the Drive time were shown
        // without converting it to the phone's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
        customer("김철수", "010-1111-2222")
        val lee = customer("이영희", "010-3333-4444")
        val before = repo.customers.first()
        // What the Drive card's connect does.
        DriveBackup.setEnabled(app, true)
        // runNow enqueues the one-time run; driveRun then releases and waits for it.
        DriveBackup.runNow(app)
        assertTrue(DriveBackup.isEnabled(app))
        assertEquals(WorkInfo.State.SUCCEEDED, driveRun().state)
        val last = repo.driveLastBackup.first()!!
        // The stored Drive time must be within the last minute, so a value left from an earlier
        // run would not pass.
        assertTrue(last.isAfter(LocalDateTime.now().minusMinutes(1)))
        // After connecting, exactly one periodic run must exist under the worker's tag and be
        // waiting.
        val daily = WorkManager.getInstance(app).getWorkInfosByTag(DriveBackupWorker::class.java.name).get()
            .single { it.periodicityInfo != null }
        assertEquals(WorkInfo.State.ENQUEUED, daily.state)

        val token = DriveBackup.authorize(app).accessToken!!
        // single() holds because this run's account is fresh, so only the upload just made is
        // listed.
        val remote = DriveBackup.list(token).single()
        assertTrue(remote.name.endsWith(".${Backup.EXT}"))
        // Drive's UTC time is shown in the phone's zone.
        assertTrue(Duration.between(last, remote.modified).abs() < Duration.ofMinutes(1))
        repo.deleteCustomer(lee)
        // download returns a local file, which is restored just like the card's backup file.
        assertEquals(before, restoreAndReopen(DriveBackup.download(app, token, remote)))
    }

    @Test
    fun aFailedUploadRetriesAndKeepsTheLastDriveBackup() = runBlocking {
        val earlier = LocalDateTime.of(2024, 3, 1, 9, 30)
        // Seeds the last Drive time straight into settings as LocalDateTime.toString() text, so
        // the check below can see whether a failed run overwrites it.
        app.database.dao().putSetting(SettingEntity("drive_last_backup", earlier.toString()))
        // With the server down the upload cannot reach Drive, so the worker's run fails.
        server.stop()
        DriveBackup.runNow(app)
        val info = driveRun()
        // ENQUEUED with one attempt is the retry state; the earlier time staying in place shows a
        // failure records nothing.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertEquals(earlier, repo.driveLastBackup.first())
        // Turning it off cancels the daily work.
        DriveBackup.setEnabled(app, true)
        DriveBackup.setEnabled(app, false)
        assertFalse(DriveBackup.isEnabled(app))
        val daily = WorkManager.getInstance(app).getWorkInfosByTag(DriveBackupWorker::class.java.name).get()
            .single { it.periodicityInfo != null }
        assertEquals(WorkInfo.State.CANCELLED, daily.state)
    }
}
