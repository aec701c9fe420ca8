/*
 * Drives one run of the app with Robolectric in place of a phone, in a fixed order. The webhook
 * settings are written first, then MainActivity is launched, then the service start it requested
 * is carried out, then the file's notifications reach the listener. Only after a pause and a
 * main-looper idle are the views read and printed. postNotification is shared with AppTest as the
 * way notifications get in.
 */
package com.payment.shopeelistener

import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric is the phone here. This does only the system's part (settings from the
 * environment, launching the screen, starting the service it asks for, posting notifications from
 * the file NOTIFICATIONS, one `package|title|text` a line) and prints the screen.
 * Run: mvn -q test -Dtest=AppStart (see README). Surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Never the default address in AppConfig: without WEBHOOK_URL the posts go to this machine.
        AppConfig.setWebhookUrl(app, System.getenv("WEBHOOK_URL") ?: "http://127.0.0.1:3005/api/webhook/shopeepay")
        System.getenv("WEBHOOK_SECRET")?.let { AppConfig.setSecretKey(app, it) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric only records the service start that MainActivity requests and runs nothing.
        // The value is null when no start was requested, as when the service is switched off in
        // AppConfig. Otherwise the service is built with that intent and given one start command.
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(KeepAliveService::class.java, it).create().startCommand(0, 1)
        }
        // A listener instance built directly, because no notification system exists here to bind
        // it.
        val listener = Robolectric.buildService(ShopeeNotificationListenerService::class.java).create().get()
        System.getenv("NOTIFICATIONS")?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }.forEach {
            // limit = 3 keeps any further bars inside the text, so "a|b|c|d" gives the text "c|d".
            // A line with fewer than two bars throws when destructured.
            val (pkg, title, text) = it.split("|", limit = 3)
            postNotification(listener, pkg, title, text)
        }

        // The webhook posts run on their own threads; give them a short while, then show the screen.
        Thread.sleep(2000)
        // Runs the main-looper work queued meanwhile, such as broadcasts and log updates posted
        // from other threads, so the views hold the results before they are printed.
        shadowOf(Looper.getMainLooper()).idle()
        for (id in listOf(R.id.tvNotificationPermission, R.id.tvBatteryOptimization, R.id.tvLogs)) {
            println(activity.findViewById<TextView>(id).text)
        }
    }
}

/** Posts a notification to the listener as Android does once listener access is granted. */
fun postNotification(listener: ShopeeNotificationListenerService, pkg: String, title: String, text: String) {
    // Only the title and text extras are filled in; the package comes from the
    // StatusBarNotification wrapper below.
    val notification = Notification().apply {
        extras.putString(Notification.EXTRA_TITLE, title)
        extras.putCharSequence(Notification.EXTRA_TEXT, text)
    }
    // Every post uses ID 1, no tag, uid 0 and the current user, with the package also given as the
    // op package.
    listener.onNotificationPosted(
        StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())
    )
}
