package com.zenladex.care.sms

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zenladex.care.BuildConfig

/**
 * 이 빌드가 어느 판인가. 자동 판은 발송 시간에 문자를 스스로 보내고, 다른 판은 문자 앱을 한 명씩 연다.
 * 빌드 속성 care.autoSms(기본 true)가 BuildConfig.AUTO_SMS로 들어온다.
 */
object Edition {

    val autoSms: Boolean get() = BuildConfig.AUTO_SMS

    /** 받는 번호와 본문을 채워 문자 앱을 연다. 열 앱이 없으면 false. */
    fun openSmsApp(context: Context, to: String, text: String): Boolean {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(to)))
            .putExtra("sms_body", text)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
