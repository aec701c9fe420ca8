/*
 * Shows the status of the two phone settings the listener depends on, lets the user save and test
 * a webhook URL and secret key, and displays a short live log. onCreate binds the views, fills the
 * fields from AppConfig, paints the status, registers a receiver for new-transaction broadcasts
 * and starts KeepAliveService when AppConfig reports the service as enabled. Every log line,
 * whether from the receiver, a save or a webhook test, goes through appendLog, which keeps only
 * the newest five. The test webhook posts a fixed JSON sample on a background coroutine and
 * reports the HTTP result back on the main thread.
 */
package com.payment.shopeelistener

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var tvNotificationPermission: TextView
    private lateinit var tvBatteryOptimization: TextView
    private lateinit var dotNotificationPermission: View
    private lateinit var dotBatteryOptimization: View
    private lateinit var etWebhookUrl: EditText
    private lateinit var etSecretKey: EditText
    private lateinit var btnGrantPermission: View
    private lateinit var btnIgnoreBattery: View
    private lateinit var layoutWebhookHeader: View
    private lateinit var layoutWebhookBody: View
    private lateinit var ivWebhookChevron: ImageView
    private lateinit var btnSave: Button
    private lateinit var btnTestWebhook: Button
    private lateinit var tvLogs: TextView
    /**
     * Tracks whether the webhook body is showing. toggleWebhookCollapse flips it and sets
     * visibility and chevron rotation to match, so this flag and the body's visibility must change
     * together.
     */
    private var isWebhookExpanded = false

    /**
     * Entries are appended only when the action matches and the JSON extra is non-null and
     * non-empty. Registered without a handler, onReceive runs on the main thread, so appendLog can
     * touch tvLogs directly.
     */
    private val transactionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ShopeeNotificationListenerService.ACTION_NEW_TRANSACTION) {
                val jsonString = intent.getStringExtra(ShopeeNotificationListenerService.EXTRA_TRANSACTION_JSON)
                if (!jsonString.isNullOrEmpty()) {
                    appendLog("MUTASI BARU DITERIMA:\n$jsonString")
                }
            }
        }
    }

    // Simpan history log UI untuk layar agar ringan
    private val logEntries = LinkedList<String>()
    /**
     * With a cap of 5, adding a sixth entry drops the oldest, so the screen never shows more than
     * five.
     */
    private val MAX_LOG_ENTRIES = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must come before loadConfig and checkStatus, because both read lateinit view fields that
        // would throw if not yet assigned.
        initViews()
        loadConfig()
        checkStatus()

        // Daftarkan receiver log real-time
        val filter = IntentFilter(ShopeeNotificationListenerService.ACTION_NEW_TRANSACTION)
        // From API 33 a non-system broadcast receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(transactionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(transactionReceiver, filter)
        }

        if (AppConfig.isServiceEnabled(this)) {
            KeepAliveService.start(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecks on every return, because the grant and battery buttons send the user to system
        // settings and the result is only visible once this screen resumes.
        checkStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; both happen once per activity instance.
        unregisterReceiver(transactionReceiver)
    }

    private fun initViews() {
        tvNotificationPermission = findViewById(R.id.tvNotificationPermission)
        tvBatteryOptimization = findViewById(R.id.tvBatteryOptimization)
        dotNotificationPermission = findViewById(R.id.dotNotificationPermission)
        dotBatteryOptimization = findViewById(R.id.dotBatteryOptimization)
        etWebhookUrl = findViewById(R.id.etWebhookUrl)
        etSecretKey = findViewById(R.id.etSecretKey)
        btnGrantPermission = findViewById(R.id.btnGrantPermission)
        btnIgnoreBattery = findViewById(R.id.btnIgnoreBattery)
        layoutWebhookHeader = findViewById(R.id.layoutWebhookHeader)
        layoutWebhookBody = findViewById(R.id.layoutWebhookBody)
        ivWebhookChevron = findViewById(R.id.ivWebhookChevron)
        btnSave = findViewById(R.id.btnSave)
        btnTestWebhook = findViewById(R.id.btnTestWebhook)
        tvLogs = findViewById(R.id.tvLogs)

        // Klick header untuk animasi expand/collapse bagian webhook
        layoutWebhookHeader.setOnClickListener {
            toggleWebhookCollapse()
        }

        // Pintasan ke Settings Akses so HP
        btnGrantPermission.setOnClickListener {
            val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            startActivity(intent)
        }

        // Pintasan menonaktifkan optimasi baterai
        btnIgnoreBattery.setOnClickListener {
            requestIgnoreBatteryOptimization()
        }

        // Simpan konfigurasi Webhook
        btnSave.setOnClickListener {
            // Both values are trimmed, so surrounding spaces are never saved.
            val url = etWebhookUrl.text.toString().trim()
            val secret = etSecretKey.text.toString().trim()

            // Only the URL is required; an empty secret is still saved.
            if (url.isEmpty()) {
                Toast.makeText(this, "URL Webhook tidak boleh kosong", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            AppConfig.setWebhookUrl(this, url)
            AppConfig.setSecretKey(this, secret)
            
            Toast.makeText(this, "Konfigurasi Berhasil Disimpan!", Toast.LENGTH_SHORT).show()
            appendLog("Konfigurasi disimpan. Webhook URL: $url")
            
            // Tutup kembali seksi konfigurasi
            if (isWebhookExpanded) {
                toggleWebhookCollapse()
            }
        }

        // Kirim test webhook dummy
        btnTestWebhook.setOnClickListener {
            sendTestWebhook()
        }
    }

    private fun toggleWebhookCollapse() {
        // Each call animates over 200 ms to 180° when opening or back to 0° when closing.
        isWebhookExpanded = !isWebhookExpanded
        if (isWebhookExpanded) {
            layoutWebhookBody.visibility = View.VISIBLE
            ivWebhookChevron.animate().rotation(180f).setDuration(200).start()
        } else {
            layoutWebhookBody.visibility = View.GONE
            ivWebhookChevron.animate().rotation(0f).setDuration(200).start()
        }
    }

    private fun loadConfig() {
        etWebhookUrl.setText(AppConfig.getWebhookUrl(this))
        etSecretKey.setText(AppConfig.getSecretKey(this))
    }

    private fun checkStatus() {
        // Cek Notification Listener access
        val isNotificationPermissionGranted = NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)
        if (isNotificationPermissionGranted) {
            tvNotificationPermission.text = "Aktif"
            tvNotificationPermission.setTextColor(0xFF10B981.toInt()) // Success Green
            dotNotificationPermission.setBackgroundColor(0xFF10B981.toInt())
            // setOnClickListener in initViews makes a view clickable, so this reset only holds
            // because checkStatus runs after initViews; onResume makes the button tappable again
            // if access is later revoked.
            btnGrantPermission.isClickable = false
        } else {
            tvNotificationPermission.text = "Perlu Izin"
            tvNotificationPermission.setTextColor(0xFFEF4444.toInt()) // Error Red
            dotNotificationPermission.setBackgroundColor(0xFFEF4444.toInt())
            btnGrantPermission.isClickable = true
        }

        // Cek Optimasi Baterai
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // True once the user has exempted this package, which disables the battery button in the
        // same way.
        val isIgnoringBattery = pm.isIgnoringBatteryOptimizations(packageName)
        if (isIgnoringBattery) {
            tvBatteryOptimization.text = "Diizinkan"
            tvBatteryOptimization.setTextColor(0xFF10B981.toInt()) // Success Green
            dotBatteryOptimization.setBackgroundColor(0xFF10B981.toInt())
            btnIgnoreBattery.isClickable = false
        } else {
            tvBatteryOptimization.text = "Optimasi Aktif"
            tvBatteryOptimization.setTextColor(0xFFF59E0B.toInt()) // Warning Yellow
            dotBatteryOptimization.setBackgroundColor(0xFFF59E0B.toInt())
            btnIgnoreBattery.isClickable = true
        }
    }

    private fun requestIgnoreBatteryOptimization() {
        // If no activity handles the request intent, startActivity throws and the Toast asks the
        // user to change the setting by hand.
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Silakan nonaktifkan hemat baterai di Pengaturan HP", Toast.LENGTH_LONG).show()
        }
    }

    private fun sendTestWebhook() {
        // Reads the saved values, not the text fields, so unsaved edits are not used by the test.
        val url = AppConfig.getWebhookUrl(this)
        val secret = AppConfig.getSecretKey(this)

        appendLog("Mengirim test webhook ke: $url ...")

        // execute() blocks, so the request runs on the IO dispatcher; every UI update below
        // switches back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val testPayload = JSONObject()
                testPayload.put("source", "shopee_partner")
                testPayload.put("package_name", "com.shopee.partner")
                testPayload.put("amount", 50124)
                testPayload.put("raw_title", "Pembayaran QRIS Berhasil (Simulasi)")
                testPayload.put("raw_text", "Pembayaran QRIS Rp 50.124 dari Customer berhasil diterima")
                testPayload.put("timestamp", System.currentTimeMillis())
                // The secret travels twice, in the body and in the X-Shopee-Listener-Key header.
                testPayload.put("secret_key", secret)
                // is_test lets the receiving end tell this sample apart from a real transaction.
                testPayload.put("is_test", true)

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = testPayload.toString().toRequestBody(mediaType)

                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Shopee-Listener-Key", secret)
                    .build()

                val client = OkHttpClient()
                val response = client.newCall(request).execute()
                // A missing body is logged as an empty string.
                val resBody = response.body?.string() ?: ""

                // Any HTTP status counts as a reply; isSuccessful (200–299) only decides between
                // the success and failure messages.
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        appendLog("SUKSES kirim test webhook (HTTP ${response.code}):\n$resBody")
                        Toast.makeText(this@MainActivity, "Test Webhook Sukses!", Toast.LENGTH_SHORT).show()
                    } else {
                        appendLog("GAGAL kirim test webhook (HTTP ${response.code}):\n$resBody")
                        Toast.makeText(this@MainActivity, "Gagal (HTTP ${response.code})", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Reached for connection failures and also for a malformed or empty saved URL,
                // since Request.Builder.url throws for those.
                withContext(Dispatchers.Main) {
                    appendLog("ERROR koneksi test webhook: ${e.message}")
                    Toast.makeText(this@MainActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun appendLog(msg: String) {
        // Only the time of day is shown, in the device locale, so entries from different days look
        // alike.
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val newEntry = "[$time] $msg"
        // Newest first; removeLast trims from the old end, so the loop runs at most once per call.
        logEntries.addFirst(newEntry)
        while (logEntries.size > MAX_LOG_ENTRIES) {
            logEntries.removeLast()
        }
        // Rebuilds the whole text each time, with a dashed line between entries.
        tvLogs.text = logEntries.joinToString("\n--------------------------------\n")
    }
}
