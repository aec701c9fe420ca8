/*
 * Robolectric tests of MainActivity, the notification listener and KeepAliveService, with webhook
 * traffic sent to a MockWebServer. Before each test, setUp points AppConfig's webhook URL at that
 * server, sets the secret and clears listener access. Every request then gets the current reply,
 * which a test may swap before it acts. Broadcasts and notifications are handled synchronously
 * once the main looper idles. Webhook results arrive from other threads, so awaitLog polls for
 * them.
 */
package com.payment.shopeelistener

import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Read by the dispatcher at each request rather than captured once, so reassigning it before a
     * click changes what the app receives.
     */
    private var reply = MockResponse().setBody("{\"status\":\"ok\"}")

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Every path and method gets the same reply; the tests check the request itself
            // through takeRequest.
            override fun dispatch(request: RecordedRequest) = reply
        }
        AppConfig.setWebhookUrl(app, server.url("/api/webhook/shopeepay").toString())
        AppConfig.setSecretKey(app, "rahasia")
        // androidx caches the listener packages in a static that outlives a test: start with none.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * setup() takes the activity through create, start and resume, so views are populated and
     * onResume has already run once.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun grantAccess() {
        val listener = ComponentName(app, ShopeeNotificationListenerService::class.java)
        // Listing the listener's flattened component name in this setting is what makes the app
        // count as holding listener access. Also marking battery optimisation as ignored flips
        // both status cards in one call.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener.flattenToString())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    private fun awaitLog(activity: MainActivity, text: String) {
        // The wait is capped at 5 seconds. Each pass sleeps 20 ms and idles the main looper, so UI
        // updates posted from webhook threads get applied.
        val end = System.currentTimeMillis() + 5000
        while (text !in activity.text(R.id.tvLogs) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        // The failure message is the whole log, so a failed wait shows what was logged instead.
        assertTrue(activity.text(R.id.tvLogs), text in activity.text(R.id.tvLogs))
    }

    private fun listener() = Robolectric.buildService(ShopeeNotificationListenerService::class.java).create().get()

    @Test
    fun launchShowsStatusAndUpdatesOnResume() {
        val controller = launch()
        val activity = controller.get()
        assertNotNull(activity.supportActionBar)
        assertEquals("Perlu Izin", activity.text(R.id.tvNotificationPermission))
        assertEquals("Optimasi Aktif", activity.text(R.id.tvBatteryOptimization))
        grantAccess()
        // Pausing then resuming makes the activity re-read both permissions, which is how the
        // granted state reaches the views.
        controller.pause().resume()
        assertEquals("Aktif", activity.text(R.id.tvNotificationPermission))
        assertEquals("Diizinkan", activity.text(R.id.tvBatteryOptimization))
        val dot = activity.findViewById<View>(R.id.dotBatteryOptimization).background as ColorDrawable
        // 0xFF10B981 is an opaque ARGB value; toInt gives the signed int that ColorDrawable.color
        // reports.
        assertEquals(0xFF10B981.toInt(), dot.color)
    }

    @Test
    fun grantButtonOpensListenerSettingsUntilGranted() {
        val controller = launch()
        val activity = controller.get()
        activity.click(R.id.btnGrantPermission)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        grantAccess()
        controller.pause().resume()
        // Once access is granted, the button stops being clickable instead of opening settings
        // again.
        assertFalse(activity.findViewById<View>(R.id.btnGrantPermission).isClickable)
    }

    @Test
    fun batteryButtonAsksToIgnoreOptimisationElseToasts() {
        val activity = launch().get()
        activity.click(R.id.btnIgnoreBattery)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", intent.action)
        assertEquals("package:com.payment.shopeelistener", intent.dataString)

        // After this, startActivity throws ActivityNotFoundException for intents no activity
        // resolves. Nothing here resolves the battery request, so the second click must take the
        // toast path.
        shadowOf(app).checkActivities(true)
        activity.click(R.id.btnIgnoreBattery)
        assertEquals("Silakan nonaktifkan hemat baterai di Pengaturan HP", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun headerShowsThenHidesWebhookBody() {
        val activity = launch().get()
        val body = activity.findViewById<View>(R.id.layoutWebhookBody)
        assertEquals(View.GONE, body.visibility)
        activity.click(R.id.layoutWebhookHeader)
        assertEquals(View.VISIBLE, body.visibility)
        activity.click(R.id.layoutWebhookHeader)
        assertEquals(View.GONE, body.visibility)
    }

    @Test
    fun saveStoresSettingsForNextLaunchAndRefusesEmptyUrl() {
        val activity = launch().get()
        activity.click(R.id.layoutWebhookHeader)
        // The surrounding spaces must be trimmed before storing, as the next launch expects the
        // bare URL.
        activity.findViewById<EditText>(R.id.etWebhookUrl).setText(" http://127.0.0.1:9/hook ")
        activity.findViewById<EditText>(R.id.etSecretKey).setText("kunci")
        activity.click(R.id.btnSave)
        assertTrue("Konfigurasi disimpan" in activity.text(R.id.tvLogs))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutWebhookBody).visibility)
        // A fresh activity gets its fields from AppConfig, which shows the save reached storage
        // and not just the views.
        val next = launch().get()
        assertEquals("http://127.0.0.1:9/hook", next.text(R.id.etWebhookUrl))
        assertEquals("kunci", next.text(R.id.etSecretKey))

        next.findViewById<EditText>(R.id.etWebhookUrl).setText(" ")
        next.findViewById<EditText>(R.id.etSecretKey).setText("lain")
        next.click(R.id.btnSave)
        assertEquals("URL Webhook tidak boleh kosong", ShadowToast.getTextOfLatestToast())
        // A blank URL rejects the whole save, so the new secret "lain" is not stored either.
        assertEquals("kunci", AppConfig.getSecretKey(app))
    }

    @Test
    fun testWebhookPostsTestJsonAndLogsReply() {
        reply = MockResponse().setBody("{\"diterima\":50124}")
        val activity = launch().get()
        activity.click(R.id.btnTestWebhook)
        // takeRequest gives null after 5 seconds, and !! turns a request that never came into a
        // failure.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("rahasia", request.getHeader("X-Shopee-Listener-Key"))
        val json = JSONObject(request.body.readUtf8())
        assertTrue(json.getBoolean("is_test"))
        // The test payload carries 50124 as its amount, and the reply body set above is logged
        // verbatim after the status line.
        assertEquals(50124, json.getInt("amount"))
        awaitLog(activity, "SUKSES kirim test webhook (HTTP 200):\n{\"diterima\":50124}")
    }

    @Test
    fun testWebhookLogsRefusalAndConnectionError() {
        reply = MockResponse().setResponseCode(500)
        val activity = launch().get()
        activity.click(R.id.btnTestWebhook)
        awaitLog(activity, "GAGAL kirim test webhook (HTTP 500)")
        // Port 1 on localhost is expected to have no listener, so the request fails to connect and
        // takes the error branch instead of the HTTP one.
        AppConfig.setWebhookUrl(app, "http://127.0.0.1:1/api/webhook/shopeepay")
        activity.click(R.id.btnTestWebhook)
        awaitLog(activity, "ERROR koneksi test webhook")
    }

    private fun broadcast(json: String) {
        // setPackage makes the broadcast explicit to this app so the activity's receiver gets it;
        // idle then delivers it.
        app.sendBroadcast(Intent(ShopeeNotificationListenerService.ACTION_NEW_TRANSACTION)
            .setPackage(app.packageName).putExtra(ShopeeNotificationListenerService.EXTRA_TRANSACTION_JSON, json))
        idle()
    }

    @Test
    fun transactionBroadcastIsLogged() {
        val activity = launch().get()
        broadcast("{\"amount\":1}")
        assertTrue("MUTASI BARU DITERIMA:\n{\"amount\":1}" in activity.text(R.id.tvLogs))
    }

    @Test
    fun logKeepsFiveNewestAndSkipsEmptyExtra() {
        val activity = launch().get()
        // Seven broadcasts go out: six numbered entries, then one with an empty extra that must
        // add nothing.
        for (n in 1..6) broadcast("{\"n\":$n}")
        broadcast("")
        // Entries are joined by the dashed line, newest first. substringAfter drops each entry's
        // header line, leaving the JSON. Only n = 6 down to 2 remain, so the oldest entry, n = 1,
        // was dropped to keep five.
        val entries = activity.text(R.id.tvLogs).split("\n--------------------------------\n")
        assertEquals((6 downTo 2).map { "{\"n\":$it}" }, entries.map { it.substringAfter("\n") })
    }

    @Test
    fun paymentNotificationReachesLogAndWebhook() {
        val activity = launch().get()
        // listener() builds a new service each time; any instance handles the post on its own.
        postNotification(listener(), "com.shopee.pay", "Pembayaran Diterima", "Pembayaran QRIS Rp 50.124 berhasil")
        idle()
        // "Rp 50.124" is read with the dot as a thousands separator, giving 50124.
        assertTrue("\"amount\":50124" in activity.text(R.id.tvLogs))
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("rahasia", request.getHeader("X-Shopee-Listener-Key"))
        assertEquals("ShopeePay-Android-Listener/1.0", request.getHeader("User-Agent"))
        assertEquals(50124L, JSONObject(request.body.readUtf8()).getLong("amount"))
    }

    @Test
    fun otherAppsAndDisabledServiceAreIgnored() {
        val activity = launch().get()
        val listener = listener()
        postNotification(listener, "com.example.chat", "Budi", "Transfer Rp 10.000")
        // The first post is skipped for its package. This second one would match Shopee, but the
        // service is now switched off.
        AppConfig.setServiceEnabled(app, false)
        postNotification(listener, "com.shopee.pay", "Pembayaran", "Pembayaran Rp 10.000 berhasil")
        idle()
        assertFalse("MUTASI" in activity.text(R.id.tvLogs))
        // Waiting a second and getting null shows no webhook request was made for either post.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun amountIsTakenFromRupiahIdrSebesarTerimaMasukElseZero() {
        // linkedMapOf keeps insertion order, so expected amounts line up with broadcasts in order.
        // "50.124,00" drops the comma part, "IDR 10,000" takes the comma as a thousands separator,
        // and text with no marker gives 0.
        val cases = linkedMapOf(
            "Pembayaran QRIS Rp 50.124 berhasil" to 50124L,
            "Pembayaran QRIS Rp 50.124,00 berhasil" to 50124L,
            "Saldo IDR 10,000 ditambahkan" to 10000L,
            "Transfer sebesar 25.000 dari Budi" to 25000L,
            "Kamu terima 15000" to 15000L,
            "Dana masuk 7.500" to 7500L,
            "Pembayaran berhasil" to 0L,
        )
        val listener = listener()
        cases.keys.forEach { postNotification(listener, "com.shopee.pay", "", it) }
        // One broadcast is expected per notification, including the 0 case; an unmatched
        // notification would shift every later amount.
        val amounts = shadowOf(app).broadcastIntents.map {
            JSONObject(it.getStringExtra(ShopeeNotificationListenerService.EXTRA_TRANSACTION_JSON)!!).getLong("amount")
        }
        assertEquals(cases.values.toList(), amounts)
    }

    @Test
    fun launchStartsStickyForegroundKeepAliveService() {
        launch()
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().get()
        // onStartCommand is called directly so its return value can be checked.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
        val notification = shadowOf(service).lastForegroundNotification
        // setOngoing(true) in the service is what sets this flag.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // The earlier nextStartedService call consumed the first recorded start. So null here
        // means this second launch requested none.
        AppConfig.setServiceEnabled(app, false)
        launch()
        assertNull(shadowOf(app).nextStartedService)
    }
}
