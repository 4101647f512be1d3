package ir.zaltato.app.push

object PushProviders {
    /** The provider to run: polling. */
    fun current(): PushProvider = PollingPushProvider()
}
