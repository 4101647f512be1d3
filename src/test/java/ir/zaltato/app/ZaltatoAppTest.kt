/*
 * Checks what the application sets up at start: the Persian locale and right-to-left layout from
 * LocaleHelper, the notification channel, and both unique polling works. It also checks that
 * stopping the current push provider cancels both works.
 */
package ir.zaltato.app

import android.app.NotificationManager
import android.view.View

import androidx.work.WorkInfo
import androidx.work.WorkManager

import ir.zaltato.app.push.NotificationPresenter
import ir.zaltato.app.push.PollingPushProvider
import ir.zaltato.app.push.PushProviders

import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZaltatoAppTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Lists one state per work under the unique name, so an assert sees both that exactly one work
     * exists and what state it is in.
     */
    private fun states(name: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun startIsPersianWithChannelAndPolling() {
        assertTrue(app is ZaltatoApp)
        assertEquals(Locale.forLanguageTag("fa-IR"), Locale.getDefault())
        // Robolectric writes its device configuration over the application's resources after
        // attachBaseContext (and so over every context of that configuration that the wrap makes),
        // so the wrap is checked on a context of another configuration.
        RuntimeEnvironment.setQualifiers("+land")
        val config = LocaleHelper.wrap(app.createPackageContext(app.packageName, 0))
            .resources.configuration
        assertEquals(Locale.forLanguageTag("fa-IR"), config.locales[0])
        assertEquals(View.LAYOUT_DIRECTION_RTL, config.layoutDirection)
        val channel = app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(NotificationPresenter.CHANNEL_ID)
        assertEquals("اعلان‌ها", channel.name)
        // Both works are queued by the application alone, with no activity started.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states(PollingPushProvider.UNIQUE_PERIODIC))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states(PollingPushProvider.UNIQUE_DEBUG))
    }

    @Test
    fun stopCancelsBothWorks() {
        // Stopping cancels the works rather than removing them, so each name still reports one
        // CANCELLED entry.
        PushProviders.current().stop(app)
        assertEquals(listOf(WorkInfo.State.CANCELLED), states(PollingPushProvider.UNIQUE_PERIODIC))
        assertEquals(listOf(WorkInfo.State.CANCELLED), states(PollingPushProvider.UNIQUE_DEBUG))
    }
}
