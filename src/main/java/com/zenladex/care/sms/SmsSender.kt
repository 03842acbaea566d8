/*
 * Sends one text through the phone's SmsManager and suspends until the sent broadcast for every
 * part has come back. Each call registers its own receiver for a freshly numbered action and gives
 * each part a one-shot PendingIntent carrying that action. The receiver pushes each result code
 * into a channel that send then drains. send returns null on success or a Korean reason, and the
 * receiver is unregistered on every way out of the try, including the early returns inside it.
 */
package com.zenladex.care.sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 문자 한 통을 폰의 SmsManager로 보낸다.
 *
 * 보낸 결과는 SmsManager가 조각마다 보내 주는 "보냄" 방송(sentIntent)의 결과 코드로만 알 수 있다.
 * 모든 조각이 RESULT_OK로 돌아와야 성공이고, [TIMEOUT] 안에 돌아오지 않으면 실패로 본다.
 */
object SmsSender {

    private const val ACTION_SENT = "com.zenladex.care.SMS_SENT"
    private const val TIMEOUT = 60_000L
    /**
     * Shared by all calls, so two sends in one process never get the same action.
     */
    private val seq = AtomicInteger()

    fun hasPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    /** 보내고 결과를 기다린다. 성공이면 null, 실패면 그 까닭. */
    suspend fun send(context: Context, phone: String, text: String): String? {
        if (!hasPermission(context)) return "문자 보내기 권한이 없어요"
        val app = context.applicationContext
        @Suppress("DEPRECATION")
        val sms = app.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
        // 보낼 때마다 새 action이라 앞선 발송의 늦은 방송이 섞이지 않는다.
        val action = "$ACTION_SENT.${seq.incrementAndGet()}"
        // Unlimited, so trySend in the receiver never drops a code that arrives before receive()
        // is called.
        val results = Channel<Int>(Channel.UNLIMITED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                results.trySend(resultCode)
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(receiver, IntentFilter(action))
        }
        try {
            val parts = sms.divideMessage(text)
            // The part index is the request code, so each part gets its own PendingIntent instead
            // of all parts sharing one.
            val sent = parts.indices.map {
                PendingIntent.getBroadcast(
                    app, it, Intent(action).setPackage(app.packageName),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT,
                )
            }
            // 긴 문자는 여러 조각으로 나눠 한 번에(멀티파트로) 보낸다.
            if (parts.size == 1) sms.sendTextMessage(phone, null, text, sent[0], null)
            else sms.sendMultipartTextMessage(phone, null, parts, ArrayList(sent), null)
            // Waits for exactly one code per part; e.g. three parts need three codes, and if only
            // two arrive within 60 seconds the result is null.
            val codes = withTimeoutOrNull(TIMEOUT) { List(parts.size) { results.receive() } }
                ?: return "전송 결과를 ${TIMEOUT / 1000}초 안에 받지 못했어요"
            // Null when every code is RESULT_OK; otherwise the reason for the first code that is
            // not.
            return codes.firstOrNull { it != Activity.RESULT_OK }?.let(::reason)
        } catch (e: Exception) {
            // 번호가 비었거나 잘못됐으면 SmsManager가 IllegalArgumentException을 던진다.
            return "문자를 보내지 못했어요 (${e.message ?: e.javaClass.simpleName})"
        } finally {
            app.unregisterReceiver(receiver)
        }
    }

    private fun reason(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_RADIO_OFF -> "전화 기능이 꺼져 있어요 (비행기 모드)"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "통신 서비스가 안 되는 곳이에요"
        SmsManager.RESULT_ERROR_NULL_PDU -> "문자 내용을 만들지 못했어요"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "보낼 수 있는 문자 수를 넘었어요"
        SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED, SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED ->
            "이 번호로는 문자를 보낼 수 없어요"
        else -> "문자를 보내지 못했어요 (오류 $code)"
    }
}
