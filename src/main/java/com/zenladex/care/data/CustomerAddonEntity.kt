/*
 * Room table of add-ons assigned to customers, where each row references a CustomerEntity id.
 * Deleting a customer cascades to its add-on rows, and customerId is indexed to serve that link.
 */
package com.zenladex.care.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDate

/** A customer's assigned add-on service. */
@Entity(
    tableName = "customer_addons",
    foreignKeys = [ForeignKey(
        entity = CustomerEntity::class, parentColumns = ["id"], childColumns = ["customerId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("customerId")],
)
data class CustomerAddonEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long,
    val name: String,
    val dueDate: LocalDate,
    val done: Boolean = false
)
