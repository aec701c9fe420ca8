package com.payment.shopeelistener

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ShopeeNotificationListenerService : NotificationListenerService() {

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        sbn ?: return

        // Pastikan layanan listener aktif di pengaturan aplikasi
        if (!AppConfig.isServiceEnabled(this)) return

        val packageName = sbn.packageName ?: return
        
        // Filter notifikasi dari aplikasi ShopeePay: hanya nama paket yang ada di daftar built-in
        val isShopeeApp = TARGET_PACKAGES.contains(packageName)

        if (!isShopeeApp) return

        val extras = sbn.notification.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() ?: ""

        val fullContent = "$title $text $bigText".trim()
        
        Log.d(TAG, "Notifikasi Shopee Masuk [$packageName]: $title - $text - $bigText")

        // Deteksi jumlah uang (regex sangat fleksibel untuk Rp search)
        val extractedAmount = extractAmount(fullContent)

        // Susun objek JSON
        val jsonPayload = JSONObject().apply {
            put("source", packageName)
            put("package_name", packageName)
            put("amount", extractedAmount ?: 0L)
            put("raw_title", title)
            put("raw_text", if (bigText.isNotEmpty()) "$text | $bigText" else text)
            put("full_content", fullContent)
            put("timestamp", System.currentTimeMillis())
            put("secret_key", AppConfig.getSecretKey(this@ShopeeNotificationListenerService))
        }

        val jsonString = jsonPayload.toString()

        // 1. Broadcast ke UI aplikasi
        broadcastToUi(jsonString)

        // 2. Dispatch Webhook HTTP POST dalam Coroutine asinkron
        dispatchWebhook(jsonPayload)
    }

    private fun extractAmount(content: String): Long? {
        // Regex 1: Rp atau IDR diikuti angka format ribuan
        val p1 = Pattern.compile("""(?:rp|idr)\.?\s*([\d\.,]+)""", Pattern.CASE_INSENSITIVE)
        
        // Regex 2: Kata kunci sebesar/terima/masuk diikuti angka
        val p2 = Pattern.compile("""sebesar\s*([\d\.,]+)""", Pattern.CASE_INSENSITIVE)
        val p3 = Pattern.compile("""(?:terima|masuk)\s*([\d\.,]+)""", Pattern.CASE_INSENSITIVE)

        val patterns = listOf(p1, p2, p3)
        for (p in patterns) {
            val m = p.matcher(content)
            if (m.find()) {
                val rawNum = m.group(1) ?: continue
                // Buang bagian desimal (1-2 digit di akhir), lalu titik/koma ribuan
                val cleanStr = rawNum.trimEnd('.', ',').replace(Regex("""[.,]\d{1,2}$"""), "")
                    .replace(".", "").replace(",", "").trim()
                val parsed = cleanStr.toLongOrNull()
                if (parsed != null && parsed > 0L) {
                    return parsed
                }
            }
        }
        return null
    }

    private fun dispatchWebhook(payload: JSONObject) {
        val targetUrl = AppConfig.getWebhookUrl(this)
        val secretKey = AppConfig.getSecretKey(this)

        coroutineScope.launch {
            try {
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = payload.toString().toRequestBody(mediaType)

                val request = Request.Builder()
                    .url(targetUrl)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Shopee-Listener-Key", secretKey)
                    .addHeader("User-Agent", "ShopeePay-Android-Listener/1.0")
                    .build()

                val response = httpClient.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (response.isSuccessful) {
                    Log.i(TAG, "Webhook berhasil dikirim! Status: ${response.code} | Respon: $responseBody")
                } else {
                    Log.e(TAG, "Gagal mengirim webhook. HTTP Code: ${response.code} | Respon: $responseBody")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saat dispatch webhook ke $targetUrl: ${e.message}", e)
            }
        }
    }

    private fun broadcastToUi(jsonString: String) {
        val intent = Intent(ACTION_NEW_TRANSACTION).apply {
            putExtra(EXTRA_TRANSACTION_JSON, jsonString)
            setPackage(packageName) // Biar broadcast tidak menyebar ke app lain (secure)
        }
        sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "ShopeeListenerService"
        const val ACTION_NEW_TRANSACTION = "com.payment.shopeelistener.ACTION_NEW_TRANSACTION"
        const val EXTRA_TRANSACTION_JSON = "extra_transaction_json"

        // Daftar Package Name ShopeePay / penyedia terkait
        val TARGET_PACKAGES = setOf(
            "com.shopee.pay",
            "com.shopee.partner",
            "com.shopee.id",
            "com.airpay.id",
            "com.shopeepay.id"
        )
    }
}
