/*
 * Holds the app's base URL, web URL and minimum required app version in memory, and refreshes them
 * from a remote JSON config. init must run first: it stores the application context and seeds the
 * atomic references from LegacyDomainStore. refreshBlocking fetches the endpoint through
 * httpGetFollowingRedirects, checks an HMAC signature when a secret is set, and validates the
 * fields; on success it updates memory and persists the values through LegacyDomainStore. Getters
 * can be called from any thread, since AtomicReference and @Volatile publish the latest write. Any
 * failure leaves the previous values in place.
 */
package com.telsanor.app.core.config

import android.content.Context
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object LegacyDomainManager {
    /**
     * Must be set by init before refreshBlocking reaches LegacyDomainStore.save.
     */
    private lateinit var appCtx: Context

    // Ganti dengan URL Anda yang baru (server menerima GET di path ini)
    private const val CONFIG_ENDPOINT = "https://config.example/api/mobile/pandora88/config"

    /**
     * While this is null, refreshBlocking skips signature verification entirely.
     */
    private val SIGNING_SECRET: String? = null

    /**
     * After a refresh, the base URL always ends with '/' and the web URL never does.
     */
    private val baseUrlRef = AtomicReference("https://placeholder.invalid/")
    private val webUrlRef  = AtomicReference("https://placeholder.invalid")
    /**
     * Starts at 1 and is overwritten by any parsed response that has both URL fields, even if
     * those URLs are then rejected.
     */
    @Volatile private var minRequired: Int = 1
    fun init(context: Context) {
        appCtx = context.applicationContext
        val (b, w) = LegacyDomainStore.load(appCtx)
        // A blank or missing stored value keeps the default.
        if (!b.isNullOrBlank()) baseUrlRef.set(b)
        if (!w.isNullOrBlank()) webUrlRef.set(w)
        // tidak memaksa refresh; biarkan refreshBlocking() dipanggil eksplisit oleh caller
    }

    // Fungsi untuk menghasilkan signature yang lebih aman
    private fun generateSecureSignature(input: String): String {
        // Returns the signature as Base64 without line breaks; on any failure it returns an empty
        // string, which is still sent as the header.
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec("YOUR_SIGNING_SECRET".toByteArray(Charsets.UTF_8), "HmacSHA256")
            mac.init(secretKey)
            val signature = mac.doFinal(input.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(signature, Base64.NO_WRAP)
        } catch (_: Exception) { "" }
    }

    // HMAC-SHA256 base64
    private fun verifyHmac(payload: String, signatureB64: String, secret: String): Boolean {
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val calc = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
            // Compares the raw bytes; malformed Base64 throws and so yields false.
            Base64.decode(signatureB64, Base64.DEFAULT).contentEquals(calc)
        } catch (_: Throwable) { false }
    }

    // Utility: GET request dengan follow redirect (max beberapa kali)
    private fun httpGetFollowingRedirects(urlStr: String, maxRedirects: Int = 5): String? {
        var currentUrl = urlStr
        var redirects = 0
        // Makes at most maxRedirects + 1 requests: with 5, a sixth redirect response ends the loop
        // with null.
        while (redirects <= maxRedirects) {
            val u = URL(currentUrl)
            val conn = (u.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false // kita kontrol sendiri untuk 3xx agar tahu Location
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                useCaches = false

                // Headers standar untuk konfigurasi
                setRequestProperty("Accept", "application/json")

                // Generate timestamp dan signature untuk keamanan tambahan
                val timestamp = (System.currentTimeMillis() / 1000).toString()
                // The timestamp is Unix seconds and is recomputed on every hop, so each redirected
                // request carries a fresh timestamp and signature.
                val signature = generateSecureSignature("pandora88:1.0:$timestamp")

                // App identification untuk config endpoint
                setRequestProperty("User-Agent", "ClientApk pandora88/1.0")
                setRequestProperty("X-App-Version", "1.0")
                setRequestProperty("X-App-Name", "pandora88")
                setRequestProperty("X-API-Key", "YOUR_API_KEY")
                setRequestProperty("X-Timestamp", timestamp)
                setRequestProperty("X-Signature", signature)
            }
            // A connection failure maps to -1, which falls through to the else branch and returns
            // null.
            val code = try { conn.responseCode } catch (_: Exception) { -1 }
            when (code) {
                HttpURLConnection.HTTP_OK -> {
                    return try {
                        // Only a 200 yields a body; a failure while reading returns null.
                        conn.inputStream.bufferedReader().use { it.readText() }
                    } catch (e: Exception) { null }
                }
                HttpURLConnection.HTTP_MOVED_PERM,
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER,
                307, 308 -> {
                    val loc = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (loc.isNullOrBlank()) return null
                    // Dukung relative path
                    val next = URL(u, loc)
                    // A relative Location is resolved against the current URL, and only https on
                    // the same host is followed, so "/v2/config" stays on the current host.
                    if (next.protocol != "https" || next.host != u.host) return null
                    currentUrl = next.toString()
                    Log.d("Config", "Following redirect to: $currentUrl")
                    redirects++
                }
                else -> { conn.disconnect(); return null }
            }
        }
        // Reached only when the redirect limit is used up.
        return null
    }

    fun baseUrl(): String = baseUrlRef.get()
    fun webUrl(): String = webUrlRef.get()
    fun minAppVersionRequired(): Int = minRequired

    /** Panggil ini dari background thread */
    fun refreshBlocking() {
        // Performs network I/O on the calling thread; a thrown error or an empty body returns with
        // nothing changed.
        val body = try {
            httpGetFollowingRedirects(CONFIG_ENDPOINT)
        } catch (e: Exception) { null }

        if (body.isNullOrBlank()) return

        try {
            val json = JSONObject(body)

            // Kalau secret diisi, baru verifikasi signature. Kalau null, skip.
            if (SIGNING_SECRET != null) {
                val sig = json.optString("signature", "")
                // payload untuk diverifikasi: semua kolom kecuali "signature"
                val copy = JSONObject(json.toString())
                copy.remove("signature")
                val payload = copy.toString()
                if (!verifyHmac(payload, sig, SIGNING_SECRET)) return
            }

            // Without both keys nothing changes, not even minRequired.
            if (!json.has("base_url") || !json.has("web_url")) {
                Log.w("Config", "Server response missing required fields, using cached/fallback values")
                return
            }

            val newBase = json.optString("base_url", "").trimEnd('/') + "/"
            val newWeb  = json.optString("web_url", newBase).trimEnd('/')
            // Defaults to one day (86400 s) and is used only by the store.
            val ttl     = json.optLong("ttl_seconds", 86400)
            minRequired = json.optInt("min_app_version", 1)

            // A plain prefix check, which "https" also passes.
            if (newBase.startsWith("http") && newWeb.startsWith("http")) {
                // Update in-memory + persist
                baseUrlRef.set(newBase)
                webUrlRef.set(newWeb)
                // Persisted only after memory is updated, so the next init restores these values.
                LegacyDomainStore.save(appCtx, newBase, newWeb, ttl)
                Log.d("Config", "Config updated successfully: base=$newBase, web=$newWeb")
            } else {
                Log.w("Config", "Invalid URLs in server response, keeping current values")
            }

        } catch (_: Exception) {
            // Parsing gagal → biarkan nilai lama
        }
    }
}
