/*
 * Reads the current text of three editor states and saves it to the repository as one StoreInfo.
 */
package com.zenladex.care.ui.settings

import androidx.compose.runtime.MutableState

import com.zenladex.care.data.CareRepository
import com.zenladex.care.domain.StoreInfo

suspend fun saveStoreInfoFromEditor(
    repository: CareRepository,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    staffState: MutableState<String>,
) {
    // Each value is read once here and passed by position as name, phone, then staff, so this
    // order must match StoreInfo's constructor.
    val info = StoreInfo(
        nameState.value,
        phoneState.value,
        staffState.value,
    )
    repository.saveStoreInfo(info)
}
