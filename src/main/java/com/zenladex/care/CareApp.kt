package com.zenladex.care

import android.app.Application
import androidx.work.Configuration
import com.zenladex.care.account.License
import com.zenladex.care.backup.DriveBackup
import com.zenladex.care.data.CareDatabase
import com.zenladex.care.data.CareRepository
import com.zenladex.care.sms.Notifier
import com.zenladex.care.sms.SmsScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CareApp : Application(), Configuration.Provider {
    /**
     * WorkManager starts on demand with this configuration where the manifest's startup provider
     * has not run (Robolectric installs no content providers).
     */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failed startup task from cancelling the whole scope and any later
     * launches.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val database: CareDatabase by lazy { CareDatabase.create(this) }
    val repository: CareRepository by lazy { CareRepository(database.dao()) }

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannel(this)
        License.init(this)
        License.schedule(this)
        appScope.launch {
            // Defaults are written before smsSettings is read, so first() gets a stored value on a
            // fresh install.
            repository.ensureDefaults()
            repository.ensureSmsStartDate()
            // (Re)schedule the daily SMS alarm on every app start.
            // Every start schedules as if today's send has not happened yet.
            SmsScheduler.scheduleDaily(this@CareApp, repository.smsSettings.first().sendTime, alreadyFiredToday = false)
            if (DriveBackup.isEnabled(this@CareApp)) DriveBackup.schedule(this@CareApp)
            License.silentCheck(this@CareApp)
        }
    }
}
