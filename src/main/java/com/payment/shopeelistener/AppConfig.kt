package com.payment.shopeelistener

import android.content.Context
import android.content.SharedPreferences

object AppConfig {
    private const val PREF_NAME = "shopeepay_listener_prefs"
    private const val KEY_WEBHOOK_URL = "webhook_url"
    private const val KEY_SECRET_KEY = "secret_key"
    private const val KEY_SERVICE_ENABLED = "service_enabled"
    private const val KEY_KEEP_ALIVE_ENABLED = "keep_alive_enabled"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun getWebhookUrl(context: Context): String {
        return getPrefs(context).getString(KEY_WEBHOOK_URL, DEFAULT_WEBHOOK_URL) ?: DEFAULT_WEBHOOK_URL
    }

    fun setWebhookUrl(context: Context, url: String) {
        getPrefs(context).edit().putString(KEY_WEBHOOK_URL, url.trim()).apply()
    }

    fun getSecretKey(context: Context): String {
        return getPrefs(context).getString(KEY_SECRET_KEY, DEFAULT_SECRET_KEY) ?: DEFAULT_SECRET_KEY
    }

    fun setSecretKey(context: Context, key: String) {
        getPrefs(context).edit().putString(KEY_SECRET_KEY, key.trim()).apply()
    }

    fun isServiceEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_SERVICE_ENABLED, true)
    }

    fun setServiceEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_SERVICE_ENABLED, enabled).apply()
    }

    const val DEFAULT_WEBHOOK_URL = "http://192.168.1.100:3005/api/webhook/shopeepay"
    const val DEFAULT_SECRET_KEY = "YOUR_SECRET_KEY"
}
