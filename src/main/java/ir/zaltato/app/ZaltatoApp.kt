package ir.zaltato.app

import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.work.Configuration

import ir.zaltato.app.push.NotificationPresenter
import ir.zaltato.app.push.PushProviders

class ZaltatoApp : Application(), Configuration.Provider {

    /** WorkManager initialises itself from this on first use, as onCreate's polling start needs. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun attachBaseContext(base: Context) {
        // Wrapping here makes application-level lookups, such as the channel name strings, resolve
        // in Persian before onCreate runs.
        super.attachBaseContext(LocaleHelper.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Force Persian locale at the AppCompat layer too.
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags("fa-IR")
        )
        // The channel is created before polling starts, so the first worker run can already post.
        NotificationPresenter.ensureChannel(this)
        PushProviders.current().start(this)
    }
}
