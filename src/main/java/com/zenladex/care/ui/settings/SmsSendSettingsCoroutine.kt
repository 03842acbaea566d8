package com.zenladex.care.ui.settings

import android.content.Context
import android.widget.Toast

import com.zenladex.care.sms.SmsSender

/**
 * 테스트 문자를 보내고 결과를 토스트로 알린다.
 * 실패하면 SmsSender가 돌려준 오류 문구를 보여 준다.
 */
suspend fun sendSmsSettingsTest(context: Context, phone: String, text: String) {
    // A null result counts as success; any non-null string is shown as the failure message.
    val error = SmsSender.send(context, phone, text)
    Toast.makeText(
        context,
        error ?: ("테스트 문자를 보냈습니다. 내 폰을 확인하세요."),
        Toast.LENGTH_LONG,
    ).show()
}
