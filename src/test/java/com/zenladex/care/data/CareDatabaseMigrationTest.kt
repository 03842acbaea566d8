/*
 * Checks that CareDatabase upgrades a version 1 file all the way to version 5. The test writes the
 * version 1 schema and a few rows straight through SQLiteDatabase, sets user_version to 1, then
 * opens the file with CareDatabase.create so that Room runs the migrations on first read. It then
 * checks that the rows survive with their new columns, that the sales_rules setting is gone, that
 * SMS logging works on the new table, that the version is 5 and that the sales and ledger tables
 * no longer exist.
 */
package com.zenladex.care.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.zenladex.care.domain.OutgoingSms
import com.zenladex.care.domain.ScheduleItem
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CareDatabaseMigrationTest {
    /**
     * A plain Application context; the database file is named care.db in its databases folder.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Version 1 is version 5 without what the migrations add: no customers.birthDate (1→2) and no
     * sms_log (2→3); 3→4 adds tables that 4→5 drops again.
     */
    private val version1 = listOf(
        "CREATE TABLE `customers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `carrier` TEXT NOT NULL, `activationDate` INTEGER NOT NULL, `supportType` TEXT NOT NULL, `extraSupport` INTEGER NOT NULL, `openPlan` TEXT NOT NULL, `targetPlan` TEXT NOT NULL, `openSubsidy` INTEGER, `targetSubsidy` INTEGER, `smsConsent` INTEGER NOT NULL, `memo` TEXT NOT NULL, `planChangeDate` INTEGER NOT NULL, `selectiveDate` INTEGER NOT NULL, `planChangeKind` TEXT NOT NULL, `subsidyDiff` INTEGER, `planChangeDone` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)",
        "CREATE TABLE `customer_addons` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `customerId` INTEGER NOT NULL, `name` TEXT NOT NULL, `dueDate` INTEGER NOT NULL, `done` INTEGER NOT NULL, FOREIGN KEY(`customerId`) REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX `index_customer_addons_customerId` ON `customer_addons` (`customerId`)",
        "CREATE TABLE `addon_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `carrier` TEXT NOT NULL, `name` TEXT NOT NULL, `periodType` TEXT NOT NULL, `periodValue` INTEGER NOT NULL)",
        "CREATE TABLE `plan_rules` (`carrier` TEXT NOT NULL, `subsidyType` TEXT NOT NULL, `subsidyValue` INTEGER NOT NULL, `selectiveType` TEXT NOT NULL, `selectiveValue` INTEGER NOT NULL, `extraType` TEXT NOT NULL, `extraValue` INTEGER NOT NULL, PRIMARY KEY(`carrier`))",
        "CREATE TABLE `settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))",
        "INSERT INTO customers VALUES (3, '김철수', '010-1234-5678', 'KT', 20000, 'SELECTIVE', 0, 'A', 'B', NULL, NULL, 1, '', 20180, 20180, 'SELECTIVE', NULL, 0, 1)",
        "INSERT INTO customer_addons VALUES (1, 3, '보험', 20100, 1)",
        "INSERT INTO settings VALUES ('sales_rules', '[]'), ('month_mode', 'MONTH_START')",
    )

    @Test
    fun version1DatabaseMigratesToVersion5() = runBlocking {
        // Deletes any care.db left by another test so the hand-built version 1 file is the one
        // Room opens.
        context.deleteDatabase("care.db")
        // The databases folder may not exist yet, and openOrCreateDatabase needs its parent
        // directory in place.
        context.getDatabasePath("care.db").parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("care.db"), null).use { old ->
            version1.forEach(old::execSQL)
            // Sets SQLite's user_version, which Room reads to pick the migrations starting from
            // version 1.
            old.version = 1
        }

        // create only builds the Room database; the file is opened and migrated on the first
        // query.
        val db = CareDatabase.create(context)
        try {
            val repo = CareRepository(db.dao())
            // Reading opens the file: Room migrates it and checks it against the version 5 schema.
            val customer = repo.customers.first().single()
            // Migrated customers get an empty birthDate, while activationDate keeps the stored
            // epoch day.
            assertEquals("" to LocalDate.ofEpochDay(20000), customer.birthDate to customer.activationDate)
            assertEquals(listOf(true), repo.customerAddons.first().map { it.done })
            // Only month_mode is left, so the migrations remove the sales_rules setting.
            assertEquals(listOf("month_mode"), db.dao().settings().first().map { it.key })

            // Customer id 3 matches the migrated row; the reference 0 is the value a THANKS
            // message uses.
            val sms = OutgoingSms(3, "김철수", "010-1234-5678", ScheduleItem.Type.THANKS, 0, LocalDate.now(), "감사")
            repo.logSms(sms, sms.customerPhone, sms.text, testMode = false, error = null)
            // The key being found shows that the sms_log table exists and records non-test sends.
            assertEquals(setOf(sms.key), repo.sentKeys(false))
            assertEquals(5, db.openHelper.readableDatabase.version)
            val tables = db.openHelper.readableDatabase
                .query("SELECT name FROM sqlite_master WHERE name IN ('sales', 'ledger')").use { it.count }
            assertEquals(0, tables)
        } finally {
            // Closed in finally so a failed assertion does not leave care.db open for the next
            // test.
            db.close()
        }
    }
}
