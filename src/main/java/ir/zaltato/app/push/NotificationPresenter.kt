/*
 * Builds and posts alert notifications from wake payloads on one high-importance channel. show
 * checks canPost, recreates the channel, resolves the title and tap target, then posts; tapping
 * opens MainActivity with the target URL as an extra. The payload fingerprint is hashed into both
 * the PendingIntent request code and the notification id, so an identical payload replaces its
 * earlier notification instead of stacking.
 */
package ir.zaltato.app.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import ir.zaltato.app.MainActivity
import ir.zaltato.app.R
import ir.zaltato.app.url.UrlPolicy

object NotificationPresenter {

    const val CHANNEL_ID = "zaltato_alerts"

    /** Create the alerts channel (idempotent). No-op below API 26. */
    fun ensureChannel(context: Context) {
        // Channels exist only from API 26; older versions take priority and category from the
        // builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Creating a channel whose id already exists only updates its name and description, so
        // calling this on every show is harmless.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = context.getString(R.string.notification_channel_desc)
        channel.enableVibration(true)
        manager.createNotificationChannel(channel)
    }

    /** Master gate: app-level notifications enabled AND (API 33+) POST_NOTIFICATIONS granted. */
    fun canPost(context: Context): Boolean {
        val compat = NotificationManagerCompat.from(context)
        // Covers the app-wide switch in system settings; per-channel blocking is not checked here.
        if (!compat.areNotificationsEnabled()) return false
        // The runtime POST_NOTIFICATIONS permission exists only from API 33; below that, the
        // enabled check alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return true
    }

    /**
     * Post one notification. Silently skips if posting isn't allowed.
     */
    fun show(context: Context, payload: WakePayload) {
        if (!canPost(context)) return
        ensureChannel(context)

        // A blank title falls back to a per-type string, e.g. type "message" maps to
        // notification_title_message.
        val title = payload.title.ifBlank { defaultTitle(context, payload.type) }
        val body = payload.body
        // Click URLs that UrlPolicy rejects (null) fall back to the home URL, so the tap still
        // opens a page.
        val targetUrl = UrlPolicy.notificationUrlOrNull(payload.clickUrl)
            ?: UrlPolicy.HOME_URL
        val fingerprint = NotificationDeduper.fingerprint(payload.type, payload.ids, payload.body)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which gets the extra
            // through onNewIntent; NEW_TASK is needed because the context may not be an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_URL, targetUrl)
        }
        // Distinct request codes keep PendingIntents for different payloads apart;
        // FLAG_UPDATE_CURRENT refreshes the extra when a code repeats.
        val pending = PendingIntent.getActivity(
            context,
            fingerprint.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Incoming calls: top priority, call category, public on the lock screen.
        val isCall = payload.type == "incoming_call" ||
            payload.type == "voip_incoming"
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_zaltato)
            .setContentTitle(title)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(context, R.color.zaltato_gold))
            .setPriority(if (isCall) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (isCall) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(if (isCall) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_PRIVATE)
        // An empty body skips the text and the expanded style, so only the title shows.
        if (body.isNotBlank()) {
            builder.setContentText(body)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }

        NotificationManagerCompat.from(context).notify(fingerprint.hashCode(), builder.build())
    }

    private fun defaultTitle(context: Context, type: String): String =
        context.getString(
            when (type) {
                "incoming_call", "voip_incoming" -> R.string.notification_title_call
                "message" -> R.string.notification_title_message
                "card_mention" -> R.string.notification_title_mention
                "calendar" -> R.string.notification_title_calendar
                else -> R.string.notification_title_generic
            }
        )
}
