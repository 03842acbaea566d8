/*
 * Maps each emitted settings list to a StoreInfo of store name, phone and staff name, each empty
 * when its key is absent.
 */
package com.zenladex.care.data

import com.zenladex.care.domain.StoreInfo
import kotlinx.coroutines.flow.FlowCollector

class StoreInfoCollector(private val downstream: FlowCollector<StoreInfo>) :
    FlowCollector<List<SettingEntity>> {
    override suspend fun emit(value: List<SettingEntity>) {
        // For duplicate keys the last row wins.
        val m = value.associate { it.key to it.value }
        downstream.emit(
            StoreInfo(
                name = m["store_name"].orEmpty(),
                phone = m["store_phone"].orEmpty(),
                staff = m["staff_name"].orEmpty(),
            )
        )
    }
}
