/*
 * Defines and checks the SQLite schema behind CareDatabase for Room, and supplies the database's
 * single CareDao. The open delegate creates six tables (customers, customer_addons, addon_rules,
 * plan_rules, settings, sms_log) plus Room's bookkeeping table, turns on foreign keys each time a
 * connection opens, and compares every live table against the expected columns, foreign keys and
 * indices. The same six table names are listed for creation, dropping, validation, invalidation
 * tracking and clearing, so a new table has to appear in each of those lists. The DAO is built
 * lazily on the first dao() call and then reused. No auto-migrations or auto-migration specs are
 * declared, and the required type converters are whatever CareDao_Impl reports.
 */
package com.zenladex.care.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class CareDatabase_Impl : CareDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to dao() still construct only
   * one CareDao_Impl, and it is bound to this database instance for its whole life.
   */
  private val _careDao: Lazy<CareDao> = lazy {
    CareDao_Impl(this)
  }

  /**
   * The delegate carries schema version 5 and the identity hash that createAllTables also writes
   * into room_master_table; Room compares the stored hash with this one when opening a file, so
   * both strings must stay equal to each other.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "87b087e641260e8b1a70f149df1e2a42", "286d9923647bcebf0237267d307da7e5") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // birthDate is the only column with a default, and onValidateSchema expects that exact
        // default text; openSubsidy, targetSubsidy and subsidyDiff are the only nullable columns,
        // and every other column rejects null inserts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `birthDate` TEXT NOT NULL DEFAULT '', `carrier` TEXT NOT NULL, `activationDate` INTEGER NOT NULL, `supportType` TEXT NOT NULL, `extraSupport` INTEGER NOT NULL, `openPlan` TEXT NOT NULL, `targetPlan` TEXT NOT NULL, `openSubsidy` INTEGER, `targetSubsidy` INTEGER, `smsConsent` INTEGER NOT NULL, `memo` TEXT NOT NULL, `planChangeDate` INTEGER NOT NULL, `selectiveDate` INTEGER NOT NULL, `planChangeKind` TEXT NOT NULL, `subsidyDiff` INTEGER, `planChangeDone` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customer_addons` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `customerId` INTEGER NOT NULL, `name` TEXT NOT NULL, `dueDate` INTEGER NOT NULL, `done` INTEGER NOT NULL, FOREIGN KEY(`customerId`) REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The index name and its single customerId column must match the Index expected in
        // onValidateSchema, or validation fails on the next open.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_customer_addons_customerId` ON `customer_addons` (`customerId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `addon_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `carrier` TEXT NOT NULL, `name` TEXT NOT NULL, `periodType` TEXT NOT NULL, `periodValue` INTEGER NOT NULL)")
        // carrier is the whole primary key, so plan_rules holds at most one row per carrier, and a
        // second plain insert for the same carrier fails on the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plan_rules` (`carrier` TEXT NOT NULL, `subsidyType` TEXT NOT NULL, `subsidyValue` INTEGER NOT NULL, `selectiveType` TEXT NOT NULL, `selectiveValue` INTEGER NOT NULL, `extraType` TEXT NOT NULL, `extraValue` INTEGER NOT NULL, PRIMARY KEY(`carrier`))")
        // Key-value store keyed on key: each key appears at most once, and value can never be
        // null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        // customerId here has no foreign key, so log rows stay in place after their customer is
        // deleted; the name and phone are stored on each row rather than looked up from customers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sms_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `smsKey` TEXT NOT NULL, `customerId` INTEGER NOT NULL, `customerName` TEXT NOT NULL, `toPhone` TEXT NOT NULL, `type` TEXT NOT NULL, `text` TEXT NOT NULL, `success` INTEGER NOT NULL, `error` TEXT NOT NULL, `testMode` INTEGER NOT NULL, `resolved` INTEGER NOT NULL, `sentAt` INTEGER NOT NULL)")
        // The index is not unique, so several log rows may share one smsKey.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_log_smsKey` ON `sms_log` (`smsKey`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row id 42 holds the identity hash; INSERT OR REPLACE overwrites any earlier hash instead
        // of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '87b087e641260e8b1a70f149df1e2a42')")
      }

      // Drops only the six entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `customers`")
        connection.execSQL("DROP TABLE IF EXISTS `customer_addons`")
        connection.execSQL("DROP TABLE IF EXISTS `addon_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `plan_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `settings`")
        connection.execSQL("DROP TABLE IF EXISTS `sms_log`")
      }

      // Nothing is seeded when the database file is first created, so all tables start empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Initializes change tracking for this connection so observers of the six tables are told
        // about writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // This schema declares no FTS tables, but the call still clears any FTS sync triggers
        // before migrations run.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in a fixed order, builds the expected TableInfo, reads the live one from
      // the connection and compares them; the first mismatch returns a failed result whose message
      // shows the expected and the found layouts, so only one bad table is reported per open.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCustomers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position (1 for the
        // first key column, 0 when not in the key), default value text and origin; here id is not
        // null and first in the key.
        _columnsCustomers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The expected default is the SQL text '' and has to match the DEFAULT clause in
        // createAllTables exactly; changing one without the other makes validation fail.
        _columnsCustomers.put("birthDate", TableInfo.Column("birthDate", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("carrier", TableInfo.Column("carrier", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("activationDate", TableInfo.Column("activationDate", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("supportType", TableInfo.Column("supportType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("extraSupport", TableInfo.Column("extraSupport", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("openPlan", TableInfo.Column("openPlan", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("targetPlan", TableInfo.Column("targetPlan", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Passing false as the not-null flag matches the nullable openSubsidy column in the CREATE
        // statement.
        _columnsCustomers.put("openSubsidy", TableInfo.Column("openSubsidy", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("targetSubsidy", TableInfo.Column("targetSubsidy", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("smsConsent", TableInfo.Column("smsConsent", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("memo", TableInfo.Column("memo", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("planChangeDate", TableInfo.Column("planChangeDate", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("selectiveDate", TableInfo.Column("selectiveDate", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("planChangeKind", TableInfo.Column("planChangeKind", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("subsidyDiff", TableInfo.Column("subsidyDiff", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("planChangeDone", TableInfo.Column("planChangeDone", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // customers declares no foreign keys and no indices, so both expected sets stay empty.
        val _foreignKeysCustomers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomers: TableInfo = TableInfo("customers", _columnsCustomers,
            _foreignKeysCustomers, _indicesCustomers)
        val _existingCustomers: TableInfo = read(connection, "customers")
        // Comparison covers the table name, columns, foreign keys and indices; any difference,
        // such as a column whose nullability changed, makes the open fail here.
        if (!_infoCustomers.equals(_existingCustomers)) {
          return ValidationResult(false, """
              |customers(com.zenladex.care.data.CustomerEntity).
              | Expected:
              |""".trimMargin() + _infoCustomers + """
              |
              | Found:
              |""".trimMargin() + _existingCustomers)
        }
        val _columnsCustomerAddons: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomerAddons.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerAddons.put("customerId", TableInfo.Column("customerId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerAddons.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerAddons.put("dueDate", TableInfo.Column("dueDate", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerAddons.put("done", TableInfo.Column("done", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomerAddons: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are referenced table, on-delete action, on-update action, local columns and
        // referenced columns, mirroring the REFERENCES clause of customer_addons.
        _foreignKeysCustomerAddons.add(TableInfo.ForeignKey("customers", "CASCADE", "NO ACTION",
            listOf("customerId"), listOf("id")))
        val _indicesCustomerAddons: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders; false matches the
        // non-unique CREATE INDEX on customerId.
        _indicesCustomerAddons.add(TableInfo.Index("index_customer_addons_customerId", false,
            listOf("customerId"), listOf("ASC")))
        val _infoCustomerAddons: TableInfo = TableInfo("customer_addons", _columnsCustomerAddons,
            _foreignKeysCustomerAddons, _indicesCustomerAddons)
        val _existingCustomerAddons: TableInfo = read(connection, "customer_addons")
        if (!_infoCustomerAddons.equals(_existingCustomerAddons)) {
          return ValidationResult(false, """
              |customer_addons(com.zenladex.care.data.CustomerAddonEntity).
              | Expected:
              |""".trimMargin() + _infoCustomerAddons + """
              |
              | Found:
              |""".trimMargin() + _existingCustomerAddons)
        }
        val _columnsAddonRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAddonRules.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonRules.put("carrier", TableInfo.Column("carrier", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonRules.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonRules.put("periodType", TableInfo.Column("periodType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonRules.put("periodValue", TableInfo.Column("periodValue", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAddonRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAddonRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAddonRules: TableInfo = TableInfo("addon_rules", _columnsAddonRules,
            _foreignKeysAddonRules, _indicesAddonRules)
        val _existingAddonRules: TableInfo = read(connection, "addon_rules")
        if (!_infoAddonRules.equals(_existingAddonRules)) {
          return ValidationResult(false, """
              |addon_rules(com.zenladex.care.data.AddonRuleEntity).
              | Expected:
              |""".trimMargin() + _infoAddonRules + """
              |
              | Found:
              |""".trimMargin() + _existingAddonRules)
        }
        val _columnsPlanRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // carrier is at key position 1 and is the only key column, matching PRIMARY
        // KEY(`carrier`).
        _columnsPlanRules.put("carrier", TableInfo.Column("carrier", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanRules.put("subsidyType", TableInfo.Column("subsidyType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanRules.put("subsidyValue", TableInfo.Column("subsidyValue", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanRules.put("selectiveType", TableInfo.Column("selectiveType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanRules.put("selectiveValue", TableInfo.Column("selectiveValue", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanRules.put("extraType", TableInfo.Column("extraType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanRules.put("extraValue", TableInfo.Column("extraValue", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlanRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlanRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlanRules: TableInfo = TableInfo("plan_rules", _columnsPlanRules,
            _foreignKeysPlanRules, _indicesPlanRules)
        val _existingPlanRules: TableInfo = read(connection, "plan_rules")
        if (!_infoPlanRules.equals(_existingPlanRules)) {
          return ValidationResult(false, """
              |plan_rules(com.zenladex.care.data.PlanRuleEntity).
              | Expected:
              |""".trimMargin() + _infoPlanRules + """
              |
              | Found:
              |""".trimMargin() + _existingPlanRules)
        }
        val _columnsSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // key is the sole primary-key column of settings, and value is a not-null text column.
        _columnsSettings.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("value", TableInfo.Column("value", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSettings: TableInfo = TableInfo("settings", _columnsSettings, _foreignKeysSettings,
            _indicesSettings)
        val _existingSettings: TableInfo = read(connection, "settings")
        if (!_infoSettings.equals(_existingSettings)) {
          return ValidationResult(false, """
              |settings(com.zenladex.care.data.SettingEntity).
              | Expected:
              |""".trimMargin() + _infoSettings + """
              |
              | Found:
              |""".trimMargin() + _existingSettings)
        }
        val _columnsSmsLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSmsLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("smsKey", TableInfo.Column("smsKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("customerId", TableInfo.Column("customerId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("customerName", TableInfo.Column("customerName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("toPhone", TableInfo.Column("toPhone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("success", TableInfo.Column("success", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("error", TableInfo.Column("error", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("testMode", TableInfo.Column("testMode", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("resolved", TableInfo.Column("resolved", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLog.put("sentAt", TableInfo.Column("sentAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSmsLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSmsLog: MutableSet<TableInfo.Index> = mutableSetOf()
        // A non-unique ascending index on smsKey, matching the CREATE INDEX in createAllTables.
        _indicesSmsLog.add(TableInfo.Index("index_sms_log_smsKey", false, listOf("smsKey"),
            listOf("ASC")))
        val _infoSmsLog: TableInfo = TableInfo("sms_log", _columnsSmsLog, _foreignKeysSmsLog,
            _indicesSmsLog)
        val _existingSmsLog: TableInfo = read(connection, "sms_log")
        if (!_infoSmsLog.equals(_existingSmsLog)) {
          return ValidationResult(false, """
              |sms_log(com.zenladex.care.data.SmsLogEntity).
              | Expected:
              |""".trimMargin() + _infoSmsLog + """
              |
              | Found:
              |""".trimMargin() + _existingSmsLog)
        }
        // Reached only when all six tables matched their expected layouts.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps stay empty because the schema has no FTS tables or views; only
   * the six named tables are watched for changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "customers", "customer_addons",
        "addon_rules", "plan_rules", "settings", "sms_log")
  }

  public override fun clearAllTables() {
    // The true flag tells Room the schema has foreign keys (customer_addons references customers),
    // which it takes into account while deleting every row from the listed tables.
    super.performClear(true, "customers", "customer_addons", "addon_rules", "plan_rules",
        "settings", "sms_log")
  }

  /**
   * Maps CareDao to the converter classes its implementation reports, so Room can check that each
   * one is supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CareDao::class, CareDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so the returned set is always empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns no migrations, so moving a file from another schema version to version 5 depends
       * on Migration objects supplied when the database is built.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same CareDao_Impl, creating it on the first call.
   */
  public override fun dao(): CareDao = _careDao.value
}
