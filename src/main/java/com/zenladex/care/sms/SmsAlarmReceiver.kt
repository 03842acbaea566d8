package com.zenladex.care.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 발송 시간의 알람. 하루치 발송을 작업으로 맡긴다(보내는 일은 오래 걸려 여기서 하지 않는다). */
class SmsAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SmsScheduler.startDaily(context)
    }
}
