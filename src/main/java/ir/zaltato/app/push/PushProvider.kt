package ir.zaltato.app.push

import android.content.Context

/**
 * Starts and stops the background mechanism that delivers wake events.
 */
interface PushProvider {
    /**
     * Short name of the mechanism, such as "polling".
     */
    val id: String
    /**
     * ZaltatoApp.onCreate calls this on every process start, so repeated calls happen.
     */
    fun start(context: Context)
    fun stop(context: Context)
}
