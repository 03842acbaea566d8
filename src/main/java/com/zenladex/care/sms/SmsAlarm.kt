package com.zenladex.care.sms

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * 정확한 알람 권한(알람 및 리마인더). Android 12(API 31)부터 따로 허용받아야 하고, 그 전에는 늘 된다.
 */
object SmsAlarm {

    fun canScheduleExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    /** 이 앱의 "알람 및 리마인더" 설정 화면을 연다. 돌아오면 화면이 [canScheduleExact]로 다시 확인한다. */
    fun requestPermission(context: Context) {
        if (Build.VERSION.SDK_INT < 31) return
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")),
            )
        }
    }
}
