/*
 * Declares the Room queries for customers, their add-ons, plan and add-on rules, settings and the
 * SMS send log. List reads return Flow, so observers receive a new list when the queried table
 * changes, while writes are suspend functions. The @Transaction methods chain several
 * single-statement calls so that a customer and its add-on rows change together or not at all.
 * Send-log queries filter rows by testMode, and a key counts as sent once it has a successful or a
 * resolved row.
 */
package com.zenladex.care.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CareDao {
    @Query("SELECT * FROM customers ORDER BY name ASC")
    fun customers(): Flow<List<CustomerEntity>>

    @Insert
    suspend fun insertCustomer(customer: CustomerEntity): Long

    @Update
    suspend fun updateCustomer(customer: CustomerEntity)

    @Transaction
    suspend fun replaceCustomer(customer: CustomerEntity, addons: List<CustomerAddonEntity>) {
        // Every add-on of the customer is deleted and the given list is reinserted with customerId
        // forced to customer.id, so the passed add-ons need not carry the right owner; an empty
        // list leaves the customer with no add-ons.
        updateCustomer(customer)
        deleteAddonsOf(customer.id)
        insertAddons(addons.map { it.copy(customerId = customer.id) })
    }

    @Transaction
    suspend fun deleteCustomer(id: Long) {
        // Add-ons are removed before the customer row inside the same transaction, so no add-on is
        // left holding this customer's id.
        deleteAddonsOf(id)
        deleteCustomerRow(id)
    }

    @Insert
    suspend fun insertAddons(addons: List<CustomerAddonEntity>)

    @Transaction
    suspend fun insertCustomerWithAddons(customer: CustomerEntity, addons: List<CustomerAddonEntity>): Long {
        // The customer must be inserted first because its generated row id becomes each add-on's
        // customerId.
        val id = insertCustomer(customer)
        insertAddons(addons.map { it.copy(customerId = id) })
        return id
    }

    @Query("SELECT * FROM customer_addons")
    fun customerAddons(): Flow<List<CustomerAddonEntity>>

    @Query("DELETE FROM customer_addons WHERE customerId = :customerId")
    suspend fun deleteAddonsOf(customerId: Long)

    @Query("DELETE FROM customers WHERE id = :id")
    suspend fun deleteCustomerRow(id: Long)

    @Query("UPDATE customer_addons SET done = :done WHERE id = :id")
    suspend fun setAddonDone(id: Long, done: Boolean)

    @Query("SELECT DISTINCT openPlan FROM customers ORDER BY openPlan")
    fun planNames(): Flow<List<String>>

    /**
     * One row per carrier (the key), in carrier name order.
     */
    @Query("SELECT * FROM plan_rules ORDER BY carrier")
    fun planRules(): Flow<List<PlanRuleEntity>>

    @Query("UPDATE customers SET planChangeDone = :done WHERE id = :customerId")
    suspend fun setPlanDone(customerId: Long, done: Boolean)

    /**
     * REPLACE deletes and reinserts a row whose primary key already exists, so saving a rule under
     * an existing key overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPlanRule(rule: PlanRuleEntity)

    @Query("SELECT * FROM addon_rules ORDER BY carrier, name")
    fun addonRules(): Flow<List<AddonRuleEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAddonRule(rule: AddonRuleEntity)

    @Delete
    suspend fun deleteAddonRule(rule: AddonRuleEntity)

    // ── 문자 ──
    @Query("SELECT * FROM settings")
    fun settings(): Flow<List<SettingEntity>>

    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT value FROM settings WHERE `key` = :key")
    suspend fun setting(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSetting(setting: SettingEntity)

    @Query("SELECT * FROM sms_log ORDER BY sentAt DESC")
    fun smsLogs(): Flow<List<SmsLogEntity>>

    /**
     * Returns the keys already handled in the given mode, meaning sent successfully or a failure
     * marked resolved; unresolved failures are left out.
     */
    @Query("SELECT smsKey FROM sms_log WHERE testMode = :testMode AND (success = 1 OR resolved = 1)")
    suspend fun sentKeys(testMode: Boolean): List<String>

    @Insert
    suspend fun insertSmsLog(log: SmsLogEntity): Long

    /**
     * Marking a failure resolved makes its smsKey appear in sentKeys for that row's testMode.
     */
    @Query("UPDATE sms_log SET resolved = 1 WHERE id = :id")
    suspend fun dismissFailure(id: Long)

    // 같은 smsKey의 미해결 실패 로그를 해결 처리한다.
    @Query("UPDATE sms_log SET resolved = 1 WHERE smsKey = :smsKey AND success = 0 AND resolved = 0 AND testMode = :testMode")
    suspend fun resolveFailures(smsKey: String, testMode: Boolean)
}
