/*
 * Tests MainActivity's startup update check against a local HTTP server that serves
 * app/version.json from versionFile. A JVM-wide URL stream handler sends every https connection to
 * that server and counts the attempts, throwing ConnectException while versionFile is null. Each
 * launch sets the file, builds the activity, and joins the threads started during setup. It then
 * idles the main looper so any update dialog is visible to the assertions.
 */
package com.dorsavik.app

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A stand-in for the site serves app/version.json on 127.0.0.1; no file set means offline. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    companion object {
        /**
         * Volatile because the server and the check read these on other threads while the test
         * thread writes them.
         */
        @Volatile var versionFile: String? = null
        @Volatile var requests = 0
        /**
         * Port 0 lets the OS pick a free port, which is read back through site.address.port.
         */
        private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app/version.json") { exchange ->
                val body = versionFile!!.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

        init {
            // URL.setURLStreamHandlerFactory can be set only once per JVM, so it lives in the
            // companion init. Returning null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = run {
                        requests++
                        if (versionFile == null) throw ConnectException("offline")
                        // Keeps the path and query (u.file) but swaps scheme, host and port, so an
                        // https URL under SITE reaches the context above.
                        URL("http", "127.0.0.1", site.address.port, u.file).openConnection()
                    }
                }
            }
        }
    }

    /**
     * Resets to offline after each test so a later connection attempt fails instead of serving
     * leftover JSON.
     */
    @After fun offline() { versionFile = null }

    /**
     * Builds a version document with the given code; apk defaults to an https URL under SITE.
     */
    private fun json(code: Int, apk: String = SITE + "app/tc-1.1.apk") =
        """{"versionCode":$code,"versionName":"1.1","notes":"Faster search","apkUrl":"$apk"}"""

    /** Launches MainActivity with [file] served, and waits for its update check to end. */
    private fun launch(file: String?): ActivityController<MainActivity> {
        versionFile = file
        requests = 0
        val before = Thread.getAllStackTraces().keys
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        ShadowLooper.idleMainLooper()
        return controller
    }

    /**
     * Runs twice: accepting must start ACTION_VIEW on the apk URL and "later" must start nothing,
     * and both must dismiss the dialog. Title and message come from versionName and notes.
     */
    @Test fun newerVersionOffersUpdateOrLater() {
        for (update in listOf(true, false)) {
            val activity = launch(json(2)).get()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Update available", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            assertEquals("Trip Compass 1.1 is ready.\n\nFaster search",
                dialog.findViewById<TextView>(android.R.id.message)!!.text)
            dialog.getButton(if (update) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertFalse(dialog.isShowing)
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(if (update) Intent.ACTION_VIEW else null, sent?.action)
            assertEquals(if (update) SITE + "app/tc-1.1.apk" else null, sent?.dataString)
        }
    }

    /**
     * No dialog may appear for: offline, an unparseable body, a missing versionCode, versionCode
     * 1, an http apk URL, or an https apk URL on another host. The input is the assertion message.
     */
    @Test fun noDialogWhenOfflineBrokenOlderOrForeign() {
        listOf(
            null, "not json", """{"versionName":"9.0"}""", json(1),
            json(2, "http://www.tripcompass.example/app/tc.apk"), json(2, "https://files.example/tc.apk"),
        ).forEach {
            launch(it)
            assertNull(it, ShadowDialog.getLatestDialog())
        }
    }

    /**
     * The first launch makes one request. After recreate, the new WebView's url and last loaded
     * URL are both the pushed holiday.php entry, and the request count stays at 1.
     */
    @Test fun recreationRestoresPageWithoutReloadOrRecheck() {
        val controller = launch(null)
        assertEquals(1, requests)
        shadowOf(controller.get().findViewById<WebView>(R.id.webview)).pushEntryToHistory(SITE + "holiday.php")
        val web = controller.recreate().get().findViewById<WebView>(R.id.webview)
        assertEquals(SITE + "holiday.php", web.url)
        assertEquals(SITE + "holiday.php", shadowOf(web).lastLoadedUrl)
        assertEquals(1, requests)
    }
}
