package ir.zaltato.app.push

/**
 * One poll outcome; the worker retries only on [TransientFailure].
 */
sealed class WakeFetch {
    data class Event(val payload: WakePayload) : WakeFetch()
    data object Empty : WakeFetch()

    /** Survivable upstream/IO trouble — worker retries. */
    data object TransientFailure : WakeFetch()

    /** The WebView's session is no longer valid — stop, don't retry. */
    data object LoggedOut : WakeFetch()
}
