/*
 * Keeps the app's process in the foreground while payments are watched. start asks Android to run
 * the service as a foreground service. onStartCommand then posts an ongoing, low-importance
 * notification on its own channel and promotes the service with startForeground, which Android
 * requires soon after startForegroundService. START_STICKY asks the system to recreate the service
 * after killing it.
 */
package com.payment.shopeelistener

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class KeepAliveService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Channel wajib sejak Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Listener Aktif", NotificationManager.IMPORTANCE_LOW)
            // Creating a channel whose ID already exists adds no second channel, so repeating this
            // on every start command is harmless.
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ShopeePay Listener aktif")
            .setContentText("Memantau notifikasi pembayaran masuk")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        // Minta sistem menjalankan ulang service bila dimatikan
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "keep_alive_channel"
        /**
         * A fixed ID means each start command replaces the same notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, KeepAliveService::class.java))
        }
    }
}
