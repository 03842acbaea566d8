/*
 * Defines the Room database at schema version 5 over six entity tables and opens it from the file
 * care.db. create() registers four migrations that chain 1→2→3→4→5, so an older install is
 * upgraded step by step. The sales and ledger tables added at version 4 are dropped again at
 * version 5, which is why no entity maps them. Converters is registered for column types that need
 * conversion before Room can store them.
 */
package com.zenladex.care.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [CustomerEntity::class, CustomerAddonEntity::class,
        PlanRuleEntity::class, SettingEntity::class, AddonRuleEntity::class, SmsLogEntity::class],
    version = 5,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class CareDatabase : RoomDatabase() {
    abstract fun dao(): CareDao

    companion object {
        /**
         * No destructive fallback is configured, so opening a file whose version has no migration
         * path throws instead of wiping data. Each call builds a separate instance.
         */
        fun create(context: Context): CareDatabase =
            Room.databaseBuilder(context, CareDatabase::class.java, "care.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build()

        // 1→2: 고객에 생년월일 컬럼 추가(기존 데이터 보존).
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only allows adding a NOT NULL column to a table that has rows when a
                // DEFAULT is given, and every existing customer receives that default.
                db.execSQL("ALTER TABLE customers ADD COLUMN birthDate TEXT NOT NULL DEFAULT ''")
            }
        }

        // 2→3: 발송 기록 테이블 추가.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This table and the smsKey index must match what Room derives from SmsLogEntity,
                // or Room's schema check fails when the database opens after migrating.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `sms_log` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`smsKey` TEXT NOT NULL, `customerId` INTEGER NOT NULL, " +
                        "`customerName` TEXT NOT NULL, `toPhone` TEXT NOT NULL, " +
                        "`type` TEXT NOT NULL, `text` TEXT NOT NULL, " +
                        "`success` INTEGER NOT NULL, `error` TEXT NOT NULL, " +
                        "`testMode` INTEGER NOT NULL, `resolved` INTEGER NOT NULL, " +
                        "`sentAt` INTEGER NOT NULL)",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_log_smsKey` ON `sms_log` (`smsKey`)")
            }
        }

        // 3→4: 판매(sales)·장부(ledger) 테이블 추가.
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val textColumns = listOf(
                    "sellStore", "openStore", "name", "model", "serial",
                    "dealer", "phone", "joinType", "joinFee", "installment", "plan", "deductNote", "usimType",
                    "penaltyNote", "proxyNote", "note", "openTime", "birth", "seller",
                )
                val intColumns = listOf(
                    "rebate", "principal", "prepay", "planAdd", "verbal",
                    "addonAdd", "addonDeduct", "deduct", "usim", "penalty", "proxy", "cashTax", "cashInOut",
                    "unpaid", "receipt",
                )
                // Each name becomes a fragment that starts with its own comma, so the joined text
                // appends directly after createdAt. For example, the text list starts ",
                // `sellStore` TEXT NOT NULL, `openStore` TEXT NOT NULL".
                val columns = textColumns.joinToString("") { ", `$it` TEXT NOT NULL" } +
                    intColumns.joinToString("") { ", `$it` INTEGER NOT NULL" }
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `sales` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`customerId` INTEGER, `date` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL" +
                        columns + ")",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_date` ON `sales` (`date`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_customerId` ON `sales` (`customerId`)")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `ledger` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`date` INTEGER NOT NULL, `kind` TEXT NOT NULL, " +
                        "`text` TEXT NOT NULL, `amount` INTEGER NOT NULL)",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_ledger_date` ON `ledger` (`date`)")
            }
        }

        // 4→5: 판매·장부 테이블과 판매 규칙 설정 삭제.
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF EXISTS keeps this step from failing on a database where the tables are
                // already gone.
                db.execSQL("DROP TABLE IF EXISTS `sales`")
                db.execSQL("DROP TABLE IF EXISTS `ledger`")
                // Removes the stored sales rules setting along with the tables it applied to.
                db.execSQL("DELETE FROM `settings` WHERE `key` = 'sales_rules'")
            }
        }
    }
}
