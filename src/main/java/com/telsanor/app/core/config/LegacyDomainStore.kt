/*
 * Keeps the base and web URLs in private shared preferences with an expiry time, and load returns
 * them only while that time is still ahead.
 */
package com.telsanor.app.core.config

import android.content.Context

object LegacyDomainStore {
    private const val PREFS = "legacy_domain"

    fun load(context: Context): Pair<String?, String?> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing expiry reads as 0, so with nothing saved, or after a save with a TTL of 0,
        // load gives null to null.
        if (System.currentTimeMillis() >= prefs.getLong("expires_at", 0)) return null to null
        return prefs.getString("base_url", null) to prefs.getString("web_url", null)
    }

    fun save(context: Context, baseUrl: String, webUrl: String, ttlSeconds: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("base_url", baseUrl)
            .putString("web_url", webUrl)
            .putLong("expires_at", System.currentTimeMillis() + ttlSeconds * 1000)
            .apply()
    }
}
