package com.zenladex.care.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * 배터리 최적화 예외. 예외가 아니면 절전 중에 발송 알람과 작업이 늦어질 수 있다.
 */
object Battery {

    fun isExempt(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

    /** 시스템의 "배터리 최적화 예외" 허용 창을 연다. 돌아오면 화면이 [isExempt]로 다시 확인한다. */
    fun requestExempt(context: Context) {
        // 이 창이 없는 폰도 있어 열지 못하면 아무것도 하지 않는다.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")),
            )
        }
    }

    /** 이 앱의 앱 정보 화면. */
    fun openAppSettings(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
            )
        }
    }
}
