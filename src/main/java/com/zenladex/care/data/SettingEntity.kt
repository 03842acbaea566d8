package com.zenladex.care.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 설정 한 줄: 키와 문자열 값. */
@Entity(tableName = "settings")
data class SettingEntity(
    @PrimaryKey val key: String,
    val value: String,
)
