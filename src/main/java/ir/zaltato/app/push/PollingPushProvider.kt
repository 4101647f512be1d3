/*
 * Schedules a network-gated PushWakeWorker every 15 minutes under a unique name, so repeated start
 * calls keep the existing schedule; debug builds also queue a one-off run shortly after start.
 * stop cancels both unique works by name.
 */
package ir.zaltato.app.push

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import ir.zaltato.app.BuildConfig

import java.util.concurrent.TimeUnit

/** Push provider backed by periodic WorkManager polling. */
class PollingPushProvider : PushProvider {
    override val id: String = "polling"

    override fun start(context: Context) {
        val appContext = context.applicationContext
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Fifteen minutes is WorkManager's minimum periodic interval; failed runs retry with
        // exponential backoff starting at 30 seconds.
        val periodic = PeriodicWorkRequest.Builder(PushWakeWorker::class.java, 15L, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an already enqueued periodic chain untouched, so the call made on every
        // process start neither resets its timing nor duplicates it.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            periodic
        )
        if (BuildConfig.DEBUG) {
            // Debug builds: one extra run after ~20s.
            val oneTime = OneTimeWorkRequest.Builder(PushWakeWorker::class.java)
                .setConstraints(constraints)
                .setInitialDelay(20, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any pending debug run, so only the run from the newest start
            // remains.
            WorkManager.getInstance(appContext)
                .enqueueUniqueWork(UNIQUE_DEBUG, ExistingWorkPolicy.REPLACE, oneTime)
        }
    }

    override fun stop(context: Context) {
        val work = WorkManager.getInstance(context.applicationContext)
        work.cancelUniqueWork(UNIQUE_PERIODIC)
        work.cancelUniqueWork(UNIQUE_DEBUG)
    }

    companion object {
        const val UNIQUE_PERIODIC = "zaltato-push-wake"
        const val UNIQUE_DEBUG = "zaltato-push-wake-debug"
    }
}
