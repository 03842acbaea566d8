package com.zenladex.care.sms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zenladex.care.CareApp
import com.zenladex.care.account.License
import com.zenladex.care.data.SmsLogEntity
import com.zenladex.care.domain.OutgoingSms
import com.zenladex.care.domain.QuietHours
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.SmsPlanner
import com.zenladex.care.domain.SmsSettings
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * 매일 발송 시간의 자동 문자.
 *
 * 발송 시간에 정확한 알람이 [SmsAlarmReceiver]를 깨우고, 받은 쪽이 [SmsWorker]를 맡긴다. 작업은
 * 오늘 보낼 문자와 놓친 문자를 모아 [run]에서 보낸다. 모든 발송 작업은 한 줄로 이어져 같은 문자가
 * 겹쳐 나가지 않는다.
 */
object SmsScheduler {

    /** 지금 시각의 출처. 테스트가 정해 둔 시각으로 바꾼다. */
    internal var clock: Clock = Clock.systemDefaultZone()

    internal const val ID_NOTICE = 31
    internal const val KEY_KEYS = "keys"
    private const val WORK = "sms_send"

    /**
     * 다음 발송 시간에 알람을 건다. 오늘 이미 울렸거나 시간이 지났으면 내일로.
     * 같은 PendingIntent라 앞서 건 알람은 새 알람으로 바뀐다.
     */
    fun scheduleDaily(context: Context, sendTime: LocalTime, alreadyFiredToday: Boolean) {
        val now = LocalDateTime.now(clock)
        var next = now.toLocalDate().atTime(sendTime)
        if (alreadyFiredToday || !next.isAfter(now)) next = next.plusDays(1)
        val at = next.atZone(clock.zone).toInstant().toEpochMilli()
        val alarm = PendingIntent.getBroadcast(
            context, 0, Intent(context, SmsAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // 정확한 알람이 허용되지 않으면 시스템이 조금 늦출 수 있는 알람으로 건다.
        if (SmsAlarm.canScheduleExact(context)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm)
    }

    /** [keys]의 문자를 지금 바로 뒤에서 보낸다. 진행과 결과는 알림으로 보인다. */
    fun sendNow(context: Context, keys: List<String>) =
        enqueue(context, workDataOf(KEY_KEYS to keys.toTypedArray()))

    /** 발송 시간의 하루치 작업을 맡긴다. */
    internal fun startDaily(context: Context) = enqueue(context, Data.EMPTY)

    private fun enqueue(context: Context, input: Data) {
        val req = OneTimeWorkRequestBuilder<SmsWorker>().setInputData(input).build()
        // 앞선 발송이 끝난 뒤에 이어서 돈다. 보낸 문자는 기록되어 다음 작업의 후보에서 빠진다.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
    }

    /** 보낼 문자 한 건: 받는 번호와 본문은 테스트 모드를 적용한 뒤의 것이다. */
    private data class Send(val sms: OutgoingSms, val to: String, val text: String, val testMode: Boolean)

    /**
     * [keys]가 null이면 발송 시간의 하루치(놓친 문자 + 오늘 문자), 아니면 그 키의 문자만 보낸다.
     * 실패 기록에만 남은 키(며칠 지나 후보에서 빠진 것)는 그때의 번호와 본문으로 다시 보낸다.
     */
    internal suspend fun run(context: Context, keys: List<String>?) {
        val repo = (context.applicationContext as CareApp).repository
        val settings = repo.smsSettings.first()
        val daily = keys == null
        // 다음 날 알람부터 다시 건다. 이번 발송이 도중에 멈춰도 내일 알람은 남는다.
        if (daily) scheduleDaily(context, settings.sendTime, alreadyFiredToday = true)

        val today = LocalDateTime.now(clock).toLocalDate()
        val targets = repo.smsTargets.first()
        val store = repo.storeInfo.first()
        val sentKeys = repo.sentKeys(settings.testMode)
        val due = SmsPlanner.missed(targets, today, settings, store, sentKeys) +
            SmsPlanner.today(targets, today, settings, store, sentKeys)
        val list = if (keys == null) due.map { planned(it, settings) } else {
            val logs = repo.smsLogs.first()
            keys.mapNotNull { key ->
                due.firstOrNull { it.key == key }?.let { planned(it, settings) }
                    ?: logs.firstOrNull { it.smsKey == key && !it.success && !it.resolved }?.let { again(it, today) }
            }
        }
        if (list.isEmpty()) return

        // 자동 발송이 없는 판은 알림만 띄운다. 누르면 앱이 열려 오늘 화면에서 한 명씩 보낸다.
        if (!Edition.autoSms) {
            Notifier.show(context, ID_NOTICE, "오늘 보낼 문자 ${list.size}건", "눌러서 [순서대로 보내기]를 누르면 문자 앱이 한 명씩 열려요.")
            return
        }
        // 이용할 수 없는 동안(License.smsAllowed가 false)은 한 통도 보내지 않고 까닭을 알린다.
        License.blockReason()?.let {
            Notifier.show(context, ID_NOTICE, "문자를 보내지 못했어요", it)
            return
        }
        if (!settings.ready) {
            Notifier.show(context, ID_NOTICE, "문자를 보내지 못했어요", "설정 → 문자 발송에서 테스트용 내 번호를 입력해 주세요")
            return
        }
        // 확인 모드의 발송 시간에는 알림만 띄운다. 누르면 앱이 열려 목록을 보고 [전체 보내기]로 보낸다.
        if (daily && settings.confirmMode) {
            Notifier.show(context, ID_NOTICE, "오늘 보낼 문자 ${list.size}건", "눌러서 목록을 확인하고 [전체 보내기]를 눌러 주세요.")
            return
        }

        var done = 0
        var failed = 0
        for (s in list) {
            if (done > 0) delay(settings.intervalSec * 1000L)
            // 밤 9시 ~ 아침 8시에는 보내지 않는다. 남은 문자는 다음 발송 시간에 놓친 문자로 나간다.
            if (QuietHours.isQuiet(LocalTime.now(clock))) break
            Notifier.progress(context, ID_NOTICE, "문자 보내는 중", done, list.size)
            val error = SmsSender.send(context, s.to, s.text)
            // 실패도 기록한다. 오늘 화면의 실패 카드가 이 기록으로 다시 보내기를 띄운다.
            repo.logSms(s.sms, s.to, s.text, s.testMode, error)
            done++
            if (error != null) failed++
        }
        val left = list.size - done
        Notifier.show(
            context, ID_NOTICE,
            when {
                failed > 0 -> "문자 ${done}건 중 ${failed}건을 보내지 못했어요"
                done > 0 -> "문자 ${done}건을 보냈어요"
                else -> "밤 9시 ~ 아침 8시에는 보내지 않습니다"
            },
            listOfNotNull(
                if (failed > 0) "오늘 화면에서 까닭을 보고 다시 보낼 수 있어요." else null,
                if (left > 0) "남은 ${left}건은 다음 발송 시간에 보냅니다." else null,
            ).joinToString(" "),
        )
    }

    private fun planned(sms: OutgoingSms, settings: SmsSettings): Send {
        val (to, text) = SmsPlanner.applyTestMode(sms, settings)
        return Send(sms, to, text, settings.testMode)
    }

    /** 실패 기록 그대로(같은 번호, 같은 본문, 같은 모드) 다시 보낸다. 키는 "고객:종류:항목"이다. */
    private fun again(log: SmsLogEntity, today: LocalDate): Send {
        val sms = OutgoingSms(
            customerId = log.customerId,
            customerName = log.customerName,
            customerPhone = log.toPhone,
            type = ScheduleItem.Type.valueOf(log.type),
            refId = log.smsKey.substringAfterLast(':').toLong(),
            date = today,
            text = log.text,
        )
        return Send(sms, log.toPhone, log.text, log.testMode)
    }
}
