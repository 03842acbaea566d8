/*
 * Implements CareDao on top of a RoomDatabase by preparing SQLite statements and binding entity
 * fields by position. Each write goes through performSuspending as a non-read-only call inside a
 * transaction, and the two point reads run read-only outside one. Each list query is a Flow from
 * createFlow that reruns its SELECT whenever one of the named tables changes. The insert, update
 * and delete adapters are built once in init and reused on every call, and customer binding lives
 * in one helper so insert and update cannot drift apart. LocalDate fields pass through Converters
 * as Long values, and booleans are stored as 1 or 0.
 */
package com.zenladex.care.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import java.time.LocalDate
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Written by hand in the shape Room's processor gives a DAO, because the processor is not run (it
 * would also write CareDatabase_Impl). Every statement's SQL, column order and bindings must
 * follow CareDao's queries and the entities, or rows come back shifted.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class CareDao_Impl(
  __db: RoomDatabase,
) : CareDao {
  /**
   * The database every statement and Flow runs against. It is assigned in init from the
   * constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Reused by insertCustomer and, through the interface's transactional defaults, by any body that
   * calls it.
   */
  private val __insertAdapterOfCustomerEntity: EntityInsertAdapter<CustomerEntity>

  /**
   * Turns LocalDate into a nullable Long and back. It is created here, so the database builder
   * does not have to supply it.
   */
  private val __converters: Converters = Converters()

  private val __insertAdapterOfCustomerAddonEntity: EntityInsertAdapter<CustomerAddonEntity>

  private val __insertAdapterOfPlanRuleEntity: EntityInsertAdapter<PlanRuleEntity>

  private val __insertAdapterOfAddonRuleEntity: EntityInsertAdapter<AddonRuleEntity>

  private val __insertAdapterOfSettingEntity: EntityInsertAdapter<SettingEntity>

  private val __insertAdapterOfSmsLogEntity: EntityInsertAdapter<SmsLogEntity>

  /**
   * Deletes by primary key alone. Every field of the entity except id is ignored.
   */
  private val __deleteAdapterOfAddonRuleEntity: EntityDeleteOrUpdateAdapter<AddonRuleEntity>

  /**
   * Rewrites every column of a customer row, chosen by the entity's id.
   */
  private val __updateAdapterOfCustomerEntity: EntityDeleteOrUpdateAdapter<CustomerEntity>
  /**
   * Every adapter pairs a fixed SQL string with a bind that fills its parameters in the SQL's
   * column order, starting at 1.
   */
  init {
    this.__db = __db
    // An id of 0 binds through nullif(?, 0) as NULL, so SQLite assigns the next rowid.
    this.__insertAdapterOfCustomerEntity = object : EntityInsertAdapter<CustomerEntity>() {
      // OR ABORT makes a constraint conflict, such as an explicit id that already exists, throw
      // and undo this statement instead of replacing the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `customers` (`id`,`name`,`phone`,`birthDate`,`carrier`,`activationDate`,`supportType`,`extraSupport`,`openPlan`,`targetPlan`,`openSubsidy`,`targetSubsidy`,`smsConsent`,`memo`,`planChangeDate`,`selectiveDate`,`planChangeKind`,`subsidyDiff`,`planChangeDone`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Shares the bind with the update adapter, so a column added to one is added to both.
      protected override fun bind(statement: SQLiteStatement, entity: CustomerEntity) {
        __bindCustomerEntity(statement, entity)
      }
    }
    this.__insertAdapterOfCustomerAddonEntity = object : EntityInsertAdapter<CustomerAddonEntity>() {
      // Uses the same nullif trick as customers: an addon built with id 0 gets a fresh rowid.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `customer_addons` (`id`,`customerId`,`name`,`dueDate`,`done`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CustomerAddonEntity) {
        // Parameter numbers follow the column list: id 1, customerId 2, name 3, dueDate 4, done 5.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.customerId)
        statement.bindText(3, entity.name)
        // A null from the converter is written as SQL NULL. Reading it back through __readDate
        // would then throw.
        val _tmp: Long? = __converters.fromDate(entity.dueDate)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp)
        }
        // Stored as 1 or 0, which is what the integer comparisons in the UPDATE and SELECT queries
        // below rely on.
        val _tmp_1: Int = if (entity.done) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfPlanRuleEntity = object : EntityInsertAdapter<PlanRuleEntity>() {
      // This list has no id column. OR REPLACE turns a constraint conflict into deleting the old
      // row and inserting this one, which is how upsertPlanRule updates instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `plan_rules` (`carrier`,`subsidyType`,`subsidyValue`,`selectiveType`,`selectiveValue`,`extraType`,`extraValue`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlanRuleEntity) {
        statement.bindText(1, entity.carrier)
        statement.bindText(2, entity.subsidyType)
        // The Int values are widened for bindLong. planRules narrows them back with toInt.
        statement.bindLong(3, entity.subsidyValue.toLong())
        statement.bindText(4, entity.selectiveType)
        statement.bindLong(5, entity.selectiveValue.toLong())
        statement.bindText(6, entity.extraType)
        statement.bindLong(7, entity.extraValue.toLong())
      }
    }
    this.__insertAdapterOfAddonRuleEntity = object : EntityInsertAdapter<AddonRuleEntity>() {
      // With nullif on id, a rule with id 0 is inserted as a new row. A rule with an existing id,
      // say 7, replaces row 7 through OR REPLACE.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `addon_rules` (`id`,`carrier`,`name`,`periodType`,`periodValue`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AddonRuleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.carrier)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.periodType)
        statement.bindLong(5, entity.periodValue.toLong())
      }
    }
    this.__insertAdapterOfSettingEntity = object : EntityInsertAdapter<SettingEntity>() {
      // OR REPLACE here means a write that clashes with a stored row's constraint overwrites it
      // rather than throwing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `settings` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SettingEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
    this.__insertAdapterOfSmsLogEntity = object : EntityInsertAdapter<SmsLogEntity>() {
      // OR ABORT with a nullif id: each log normally becomes a new row, and insertSmsLog returns
      // its rowid.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sms_log` (`id`,`smsKey`,`customerId`,`customerName`,`toPhone`,`type`,`text`,`success`,`error`,`testMode`,`resolved`,`sentAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SmsLogEntity) {
        statement.bindLong(1, entity.id)
        // smsKey is the value that sentKeys returns and that resolveFailures matches on.
        statement.bindText(2, entity.smsKey)
        statement.bindLong(3, entity.customerId)
        statement.bindText(4, entity.customerName)
        statement.bindText(5, entity.toPhone)
        statement.bindText(6, entity.type)
        statement.bindText(7, entity.text)
        // success, testMode and resolved are stored as 1 or 0. sentKeys and resolveFailures
        // compare against exactly these integers.
        val _tmp: Int = if (entity.success) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, entity.error)
        val _tmp_1: Int = if (entity.testMode) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.resolved) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
        // sentAt is stored as given. smsLogs sorts on it, newest first.
        statement.bindLong(12, entity.sentAt)
      }
    }
    this.__deleteAdapterOfAddonRuleEntity = object : EntityDeleteOrUpdateAdapter<AddonRuleEntity>() {
      // Only the id of the passed rule matters, so a stale copy still deletes the row.
      protected override fun createQuery(): String = "DELETE FROM `addon_rules` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AddonRuleEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // The twenty SET columns bind as in the insert; the 21st parameter is the WHERE id.
    this.__updateAdapterOfCustomerEntity = object : EntityDeleteOrUpdateAdapter<CustomerEntity>() {
      // The SET list includes id, bound from the same entity as the WHERE, so the key stays the
      // same. If no row has that id, nothing changes and no error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `customers` SET `id` = ?,`name` = ?,`phone` = ?,`birthDate` = ?,`carrier` = ?,`activationDate` = ?,`supportType` = ?,`extraSupport` = ?,`openPlan` = ?,`targetPlan` = ?,`openSubsidy` = ?,`targetSubsidy` = ?,`smsConsent` = ?,`memo` = ?,`planChangeDate` = ?,`selectiveDate` = ?,`planChangeKind` = ?,`subsidyDiff` = ?,`planChangeDone` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CustomerEntity) {
        __bindCustomerEntity(statement, entity)
        // Parameters 1 to 20 come from the shared helper, so the WHERE id must be parameter 21.
        statement.bindLong(21, entity.id)
      }
    }
  }

  /**
   * Binds the customers columns 1..20 in table order, shared by the insert and update adapters.
   */
  private fun __bindCustomerEntity(statement: SQLiteStatement, entity: CustomerEntity) {
    // The indexes must match the customers column list in both adapters. Swapping two, for example
    // name at 3 and phone at 2, would store each value in the other's column.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.phone)
    statement.bindText(4, entity.birthDate)
    statement.bindText(5, entity.carrier)
    // Each date goes through __bindDate, so all three date columns use the same Long form.
    __bindDate(statement, 6, entity.activationDate)
    statement.bindText(7, entity.supportType)
    // extraSupport, smsConsent and planChangeDone are stored as 1 or 0 and read back as != 0.
    val _tmp: Int = if (entity.extraSupport) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    statement.bindText(9, entity.openPlan)
    statement.bindText(10, entity.targetPlan)
    // openSubsidy, targetSubsidy and subsidyDiff may be null, and then they are stored as SQL
    // NULL.
    __bindNullableLong(statement, 11, entity.openSubsidy)
    __bindNullableLong(statement, 12, entity.targetSubsidy)
    val _tmp_1: Int = if (entity.smsConsent) 1 else 0
    statement.bindLong(13, _tmp_1.toLong())
    statement.bindText(14, entity.memo)
    __bindDate(statement, 15, entity.planChangeDate)
    __bindDate(statement, 16, entity.selectiveDate)
    statement.bindText(17, entity.planChangeKind)
    __bindNullableLong(statement, 18, entity.subsidyDiff)
    val _tmp_2: Int = if (entity.planChangeDone) 1 else 0
    statement.bindLong(19, _tmp_2.toLong())
    // createdAt is bound as a raw Long with no conversion.
    statement.bindLong(20, entity.createdAt)
  }

  /**
   * The date parameter is non-null, but the converter's result is nullable, so a null result is
   * still written as NULL rather than failing here.
   */
  private fun __bindDate(statement: SQLiteStatement, index: Int, date: LocalDate) {
    val _tmp: Long? = __converters.fromDate(date)
    if (_tmp == null) {
      statement.bindNull(index)
    } else {
      statement.bindLong(index, _tmp)
    }
  }

  /**
   * Keeps a null Long as SQL NULL instead of binding it as 0.
   */
  private fun __bindNullableLong(statement: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) {
      statement.bindNull(index)
    } else {
      statement.bindLong(index, value)
    }
  }

  /**
   * Reads an epoch-day column through Converters. The schema makes every date column NOT NULL.
   */
  private fun __readDate(statement: SQLiteStatement, index: Int): LocalDate {
    // The raw column is read as nullable first, so the converter sees null for a NULL cell.
    val _tmp: Long?
    if (statement.isNull(index)) {
      _tmp = null
    } else {
      _tmp = statement.getLong(index)
    }
    // When the converter yields no date, the read fails with an IllegalStateException. The whole
    // Flow or query run then throws instead of emitting a row with a missing date.
    val _tmp_1: LocalDate? = __converters.toDate(_tmp)
    if (_tmp_1 == null) {
      error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
    }
    return _tmp_1
  }

  /**
   * Mirrors __bindNullableLong, so a stored NULL comes back as null rather than 0.
   */
  private fun __readNullableLong(statement: SQLiteStatement, index: Int): Long? =
      if (statement.isNull(index)) null else statement.getLong(index)

  /**
   * The arguments false and true mean a writable connection and a transaction, so a failed insert
   * leaves nothing behind.
   */
  public override suspend fun insertCustomer(customer: CustomerEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCustomerEntity.insertAndReturnId(_connection, customer)
    // insertAndReturnId gives the new row's rowid. With id 0 that is the value SQLite just
    // assigned.
    _result
  }

  /**
   * The whole list is inserted in one transaction, so one aborted row throws and none of the list
   * stays. An empty list writes nothing.
   */
  public override suspend fun insertAddons(addons: List<CustomerAddonEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomerAddonEntity.insert(_connection, addons)
  }

  /**
   * Goes through the OR REPLACE statement, so calling it twice with the same rule leaves one row.
   */
  public override suspend fun upsertPlanRule(rule: PlanRuleEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlanRuleEntity.insert(_connection, rule)
  }

  /**
   * An id of 0 adds a rule, and a stored id overwrites that rule.
   */
  public override suspend fun upsertAddonRule(rule: AddonRuleEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAddonRuleEntity.insert(_connection, rule)
  }

  /**
   * Writes through OR REPLACE. Callers use it both to create and to change a setting.
   */
  public override suspend fun putSetting(setting: SettingEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSettingEntity.insert(_connection, setting)
  }

  /**
   * The returned id is what dismissFailure takes later.
   */
  public override suspend fun insertSmsLog(log: SmsLogEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSmsLogEntity.insertAndReturnId(_connection, log)
    _result
  }

  /**
   * The number of deleted rows that handle reports is dropped, so deleting a missing rule is
   * silent.
   */
  public override suspend fun deleteAddonRule(rule: AddonRuleEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfAddonRuleEntity.handle(_connection, rule)
  }

  /**
   * Updates only the row whose id equals customer.id. An entity with id 0 matches no row.
   */
  public override suspend fun updateCustomer(customer: CustomerEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCustomerEntity.handle(_connection, customer)
  }

  // The interface's @Transaction bodies run inside one transaction, so a failure part way leaves
  // neither the customer nor its add-ons half written.
  public override suspend fun replaceCustomer(customer: CustomerEntity,
      addons: List<CustomerAddonEntity>): Unit = performInTransactionSuspending(__db) {
    super@CareDao_Impl.replaceCustomer(customer, addons)
  }

  /**
   * The default body runs inside the same transaction, so whatever it deletes is removed all at
   * once or not at all.
   */
  public override suspend fun deleteCustomer(id: Long): Unit =
      performInTransactionSuspending(__db) {
    super@CareDao_Impl.deleteCustomer(id)
  }

  /**
   * Returns whatever Long the interface's default body returns, computed inside the transaction.
   */
  public override suspend fun insertCustomerWithAddons(customer: CustomerEntity,
      addons: List<CustomerAddonEntity>): Long = performInTransactionSuspending(__db) {
    super@CareDao_Impl.insertCustomerWithAddons(customer, addons)
  }

  /**
   * createFlow watches only the customers table. Any write to it reruns this query and emits a
   * fresh list ordered by name, and an empty table emits an empty list.
   */
  public override fun customers(): Flow<List<CustomerEntity>> {
    val _sql: String = "SELECT * FROM customers ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so the order SELECT * returns does not matter, but a missing
        // column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
        val _columnIndexOfActivationDate: Int = getColumnIndexOrThrow(_stmt, "activationDate")
        val _columnIndexOfSupportType: Int = getColumnIndexOrThrow(_stmt, "supportType")
        val _columnIndexOfExtraSupport: Int = getColumnIndexOrThrow(_stmt, "extraSupport")
        val _columnIndexOfOpenPlan: Int = getColumnIndexOrThrow(_stmt, "openPlan")
        val _columnIndexOfTargetPlan: Int = getColumnIndexOrThrow(_stmt, "targetPlan")
        val _columnIndexOfOpenSubsidy: Int = getColumnIndexOrThrow(_stmt, "openSubsidy")
        val _columnIndexOfTargetSubsidy: Int = getColumnIndexOrThrow(_stmt, "targetSubsidy")
        val _columnIndexOfSmsConsent: Int = getColumnIndexOrThrow(_stmt, "smsConsent")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfPlanChangeDate: Int = getColumnIndexOrThrow(_stmt, "planChangeDate")
        val _columnIndexOfSelectiveDate: Int = getColumnIndexOrThrow(_stmt, "selectiveDate")
        val _columnIndexOfPlanChangeKind: Int = getColumnIndexOrThrow(_stmt, "planChangeKind")
        val _columnIndexOfSubsidyDiff: Int = getColumnIndexOrThrow(_stmt, "subsidyDiff")
        val _columnIndexOfPlanChangeDone: Int = getColumnIndexOrThrow(_stmt, "planChangeDone")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<CustomerEntity> = mutableListOf()
        // step advances one row at a time and returns false after the last, which ends the loop.
        while (_stmt.step()) {
          val _item: CustomerEntity = CustomerEntity(
            id = _stmt.getLong(_columnIndexOfId),
            name = _stmt.getText(_columnIndexOfName),
            phone = _stmt.getText(_columnIndexOfPhone),
            birthDate = _stmt.getText(_columnIndexOfBirthDate),
            carrier = _stmt.getText(_columnIndexOfCarrier),
            activationDate = __readDate(_stmt, _columnIndexOfActivationDate),
            supportType = _stmt.getText(_columnIndexOfSupportType),
            extraSupport = _stmt.getLong(_columnIndexOfExtraSupport).toInt() != 0,
            openPlan = _stmt.getText(_columnIndexOfOpenPlan),
            targetPlan = _stmt.getText(_columnIndexOfTargetPlan),
            openSubsidy = __readNullableLong(_stmt, _columnIndexOfOpenSubsidy),
            targetSubsidy = __readNullableLong(_stmt, _columnIndexOfTargetSubsidy),
            smsConsent = _stmt.getLong(_columnIndexOfSmsConsent).toInt() != 0,
            memo = _stmt.getText(_columnIndexOfMemo),
            planChangeDate = __readDate(_stmt, _columnIndexOfPlanChangeDate),
            selectiveDate = __readDate(_stmt, _columnIndexOfSelectiveDate),
            planChangeKind = _stmt.getText(_columnIndexOfPlanChangeKind),
            subsidyDiff = __readNullableLong(_stmt, _columnIndexOfSubsidyDiff),
            planChangeDone = _stmt.getLong(_columnIndexOfPlanChangeDone).toInt() != 0,
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
          )
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a row fails to read, for example on a
        // NULL date.
        _stmt.close()
      }
    }
  }

  /**
   * There is no ORDER BY, so the list comes in whatever order SQLite returns. Callers needing an
   * order must sort.
   */
  public override fun customerAddons(): Flow<List<CustomerAddonEntity>> {
    val _sql: String = "SELECT * FROM customer_addons"
    return createFlow(__db, false, arrayOf("customer_addons")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfDone: Int = getColumnIndexOrThrow(_stmt, "done")
        val _result: MutableList<CustomerAddonEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomerAddonEntity = CustomerAddonEntity(
            id = _stmt.getLong(_columnIndexOfId),
            customerId = _stmt.getLong(_columnIndexOfCustomerId),
            name = _stmt.getText(_columnIndexOfName),
            dueDate = __readDate(_stmt, _columnIndexOfDueDate),
            done = _stmt.getLong(_columnIndexOfDone).toInt() != 0,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every addon of one customer. Zero matching rows is not an error.
   */
  public override suspend fun deleteAddonsOf(customerId: Long) {
    val _sql: String = "DELETE FROM customer_addons WHERE customerId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, customerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the customers row. Addon rows with this customerId are left unless deleteAddonsOf
   * is called too.
   */
  public override suspend fun deleteCustomerRow(id: Long) {
    val _sql: String = "DELETE FROM customers WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds done as 1 or 0 first, then the id, matching the two placeholders in order.
   */
  public override suspend fun setAddonDone(id: Long, done: Boolean) {
    val _sql: String = "UPDATE customer_addons SET done = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (done) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT yields one entry per openPlan value. Ten customers on two plans give a two-item list,
   * sorted. The Flow reruns on any change to customers.
   */
  public override fun planNames(): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT openPlan FROM customers ORDER BY openPlan"
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // The query selects one column, so its index is 0.
          val _item: String = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows come out ordered by carrier.
   */
  public override fun planRules(): Flow<List<PlanRuleEntity>> {
    val _sql: String = "SELECT * FROM plan_rules ORDER BY carrier"
    return createFlow(__db, false, arrayOf("plan_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
        val _columnIndexOfSubsidyType: Int = getColumnIndexOrThrow(_stmt, "subsidyType")
        val _columnIndexOfSubsidyValue: Int = getColumnIndexOrThrow(_stmt, "subsidyValue")
        val _columnIndexOfSelectiveType: Int = getColumnIndexOrThrow(_stmt, "selectiveType")
        val _columnIndexOfSelectiveValue: Int = getColumnIndexOrThrow(_stmt, "selectiveValue")
        val _columnIndexOfExtraType: Int = getColumnIndexOrThrow(_stmt, "extraType")
        val _columnIndexOfExtraValue: Int = getColumnIndexOrThrow(_stmt, "extraValue")
        // The Int fields are read as Long and narrowed with toInt.
        val _result: MutableList<PlanRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlanRuleEntity = PlanRuleEntity(
            carrier = _stmt.getText(_columnIndexOfCarrier),
            subsidyType = _stmt.getText(_columnIndexOfSubsidyType),
            subsidyValue = _stmt.getLong(_columnIndexOfSubsidyValue).toInt(),
            selectiveType = _stmt.getText(_columnIndexOfSelectiveType),
            selectiveValue = _stmt.getLong(_columnIndexOfSelectiveValue).toInt(),
            extraType = _stmt.getText(_columnIndexOfExtraType),
            extraValue = _stmt.getLong(_columnIndexOfExtraValue).toInt(),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only planChangeDone, leaving every other customer column as it was.
   */
  public override suspend fun setPlanDone(customerId: Long, done: Boolean) {
    val _sql: String = "UPDATE customers SET planChangeDone = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (done) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, customerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sorted by carrier, then by name within each carrier.
   */
  public override fun addonRules(): Flow<List<AddonRuleEntity>> {
    val _sql: String = "SELECT * FROM addon_rules ORDER BY carrier, name"
    return createFlow(__db, false, arrayOf("addon_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPeriodType: Int = getColumnIndexOrThrow(_stmt, "periodType")
        val _columnIndexOfPeriodValue: Int = getColumnIndexOrThrow(_stmt, "periodValue")
        val _result: MutableList<AddonRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AddonRuleEntity = AddonRuleEntity(
            id = _stmt.getLong(_columnIndexOfId),
            carrier = _stmt.getText(_columnIndexOfCarrier),
            name = _stmt.getText(_columnIndexOfName),
            periodType = _stmt.getText(_columnIndexOfPeriodType),
            periodValue = _stmt.getLong(_columnIndexOfPeriodValue).toInt(),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every stored key and value pair, unsorted, and reruns on any write to settings.
   */
  public override fun settings(): Flow<List<SettingEntity>> {
    val _sql: String = "SELECT * FROM settings"
    return createFlow(__db, false, arrayOf("settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<SettingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SettingEntity = SettingEntity(
            key = _stmt.getText(_columnIndexOfKey),
            value = _stmt.getText(_columnIndexOfValue),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a single read-only read, not a Flow. It returns null both when no row has the key and
   * when the stored value is NULL, so callers cannot tell these apart.
   */
  public override suspend fun setting(key: String): String? {
    val _sql: String = "SELECT value FROM settings WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The newest log comes first, because rows are sorted by sentAt in descending order.
   */
  public override fun smsLogs(): Flow<List<SmsLogEntity>> {
    val _sql: String = "SELECT * FROM sms_log ORDER BY sentAt DESC"
    return createFlow(__db, false, arrayOf("sms_log")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSmsKey: Int = getColumnIndexOrThrow(_stmt, "smsKey")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfToPhone: Int = getColumnIndexOrThrow(_stmt, "toPhone")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSuccess: Int = getColumnIndexOrThrow(_stmt, "success")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfTestMode: Int = getColumnIndexOrThrow(_stmt, "testMode")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _result: MutableList<SmsLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmsLogEntity = SmsLogEntity(
            id = _stmt.getLong(_columnIndexOfId),
            smsKey = _stmt.getText(_columnIndexOfSmsKey),
            customerId = _stmt.getLong(_columnIndexOfCustomerId),
            customerName = _stmt.getText(_columnIndexOfCustomerName),
            toPhone = _stmt.getText(_columnIndexOfToPhone),
            type = _stmt.getText(_columnIndexOfType),
            text = _stmt.getText(_columnIndexOfText),
            success = _stmt.getLong(_columnIndexOfSuccess).toInt() != 0,
            error = _stmt.getText(_columnIndexOfError),
            testMode = _stmt.getLong(_columnIndexOfTestMode).toInt() != 0,
            resolved = _stmt.getLong(_columnIndexOfResolved).toInt() != 0,
            sentAt = _stmt.getLong(_columnIndexOfSentAt),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the smsKey of every log in the given mode that either succeeded or was marked
   * resolved. There is no DISTINCT, so a key sent successfully twice appears twice.
   */
  public override suspend fun sentKeys(testMode: Boolean): List<String> {
    val _sql: String =
        "SELECT smsKey FROM sms_log WHERE testMode = ? AND (success = 1 OR resolved = 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // testMode is bound as 1 or 0 to match the stored integers. Test and live logs therefore
        // never mix in the result.
        val _tmp: Int = if (testMode) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one log as resolved. From then on sentKeys counts its smsKey as handled even though the
   * send failed.
   */
  public override suspend fun dismissFailure(id: Long) {
    val _sql: String = "UPDATE sms_log SET resolved = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only failed, still unresolved logs with this key and mode are changed. For a key with one
   * success and two failures in live mode, the two failures become resolved and the success is
   * untouched.
   */
  public override suspend fun resolveFailures(smsKey: String, testMode: Boolean) {
    val _sql: String =
        "UPDATE sms_log SET resolved = 1 WHERE smsKey = ? AND success = 0 AND resolved = 0 AND testMode = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, smsKey)
        _argIndex = 2
        val _tmp: Int = if (testMode) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Converters carries no @ProvidedTypeConverter, so it is built here and none has to be
     * supplied to the database builder; the list stays empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
