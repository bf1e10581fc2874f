/*
 * Robolectric tests that drive LegacyDomainManager against a local HTTPS server that serves its
 * config endpoint. A full launch must follow a relative redirect to the config. Bad answers must
 * leave the last good values in place. Values saved by LegacyDomainStore must come back on init
 * only while their TTL lasts. The expected results show that base URLs gain a trailing slash and
 * web URLs lose one.
 */
package com.telsanor.app.core.config

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.telsanor.app.MainActivity
import configserver.ConfigServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegacyDomainManagerTest {
    private val endpoint = "/api/mobile/pandora88/config"
    private val server = ConfigServer(File("target/config.p12"), "changeit")
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.stop()

    private fun config(base: String, web: String, ttl: Int = 3600) =
        """{"base_url":"$base","web_url":"$web","ttl_seconds":$ttl,"min_app_version":7}"""

    private fun refreshWith(json: String) {
        server.answer(endpoint, json)
        LegacyDomainManager.refreshBlocking()
    }

    @Test
    fun launchShowsTheConfiguredWebUrl() {
        // The location ../v2/config.json resolves against /api/mobile/pandora88/config to
        // /api/mobile/v2/config.json, the path answered next.
        server.redirect(endpoint, "../v2/config.json")
        server.answer("/api/mobile/v2/config.json", config("https://api.test", "https://web.test/home/"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The refresh runs on MainActivity's worker thread, so this polls up to 200 times at 25 ms
        // each (about 5 s). Each pass idles the main looper so the posted loadUrl can run.
        repeat(200) {
            if (shadowOf(webView).lastLoadedUrl == null) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        }

        assertEquals("https://web.test/home", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://api.test/", LegacyDomainManager.baseUrl())
        assertEquals(7, LegacyDomainManager.minAppVersionRequired())
    }

    @Test
    fun badAnswersKeepTheCurrentValues() {
        LegacyDomainManager.init(context)
        refreshWith(config("https://good.test", "https://good.test/web"))

        // This answer has no web_url and no ttl_seconds.
        refreshWith("""{"base_url":"https://other.test"}""")
        refreshWith(config("ftp://other.test", "https://other.test/web"))
        // This redirect leads to a path the server answers with 404.
        server.redirect(endpoint, "/missing")
        LegacyDomainManager.refreshBlocking()
        // The endpoint redirects to itself.
        server.redirect(endpoint, endpoint)
        LegacyDomainManager.refreshBlocking()
        server.answer("/x", config("https://other.test", "https://other.test/web"))
        // A valid config waits at this absolute redirect target, yet the values must still stay
        // those from good.test.
        server.redirect(endpoint, "https://localhost/x")
        LegacyDomainManager.refreshBlocking()

        assertEquals("https://good.test/", LegacyDomainManager.baseUrl())
        assertEquals("https://good.test/web", LegacyDomainManager.webUrl())
    }

    @Test
    fun restartRestoresSavedValuesUntilTheirTtlRunsOut() {
        LegacyDomainManager.init(context)
        refreshWith(config("https://saved.test", "https://saved.test/web"))
        assertEquals("https://saved.test/" to "https://saved.test/web", LegacyDomainStore.load(context))

        // A 60 s TTL has not run out, so init takes these saved values over the ones in memory.
        LegacyDomainStore.save(context, "https://restored.test/", "https://restored.test/web", 60)
        LegacyDomainManager.init(context)
        assertEquals("https://restored.test/", LegacyDomainManager.baseUrl())

        refreshWith(config("https://expired.test", "https://expired.test/web", ttl = 0))
        // With a TTL of 0 the entry has already expired when init reads it, so the values from the
        // last refresh stay.
        LegacyDomainStore.save(context, "https://restored.test/", "https://restored.test/web", 0)
        LegacyDomainManager.init(context)
        assertEquals("https://expired.test/", LegacyDomainManager.baseUrl())
    }
}
