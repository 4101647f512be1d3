package ir.zaltato.app

import android.content.Intent

import androidx.work.WorkManager

import ir.zaltato.app.push.PollingPushProvider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric, its host here, as a launcher would: `mvn -q test -Plaunch`, with
 * `-Dlaunch.args=URL` to open a notification's URL. Prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(launcher.packageName, launcher.name)
        System.getProperty("launch.args").orEmpty().trim().takeIf { it.isNotEmpty() }
            ?.let { intent.putExtra(MainActivity.EXTRA_URL, it) }

        val webView = start(intent).get().webView()
        println("${launcher.name} loaded ${shadowOf(webView).lastLoadedUrl}")
        for (name in listOf(PollingPushProvider.UNIQUE_PERIODIC, PollingPushProvider.UNIQUE_DEBUG)) {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
                .forEach { println("scheduled work $name: ${it.state}") }
        }
    }
}
