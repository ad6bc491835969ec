/*
 * Hosts a website inside one WebView screen and adds native navigation around it: a bottom tab
 * row, an account chooser dialog, pull-to-refresh, a splash fade and a progress bar. The WebView
 * client decides which links stay in-app and which go to other apps. The same client keeps the
 * highlighted tab in step with the loaded URL. File uploads from pages pass through an
 * activity-result launcher, with the pending callback kept in a field between request and result.
 * On a fresh start the activity also checks a remote version file on a background thread and may
 * offer an update.
 */
package com.dorsavik.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Used both for the first load and as the target of the Retry button on the offline error
     * page.
     */
    private val homeUrl = "https://www.tripcompass.example/index.php"

    // Hide the website's own footer in-app.
    private val hideSiteFooter = true

    /**
     * These three views are assigned in onCreate right after setContentView; touching them before
     * that throws.
     */
    private lateinit var web: WebView
    private lateinit var bar: ProgressBar
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Holds the page's upload callback from onShowFileChooser until filePicker delivers a result
     * or the request is dropped.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    private data class Tab(val id: Int, val url: String)

    private val tabs = listOf(
        Tab(R.id.tabHome,    "https://www.tripcompass.example/index.php"),
        Tab(R.id.tabHoliday, "https://www.tripcompass.example/holiday.php"),
        Tab(R.id.tabFlights, "https://book.tripcompass.example/flight-booking"),
        Tab(R.id.tabAccount, "https://www.tripcompass.example/login.php"),
        Tab(R.id.tabContact, "https://www.tripcompass.example/contact.php"),
    )

    // Hosts that should open in an external app (WhatsApp, social)
    private val externalHosts = listOf(
        "wa.me", "api.whatsapp.com",
        "facebook.com", "www.facebook.com",
        "instagram.com", "www.instagram.com",
        "youtube.com", "www.youtube.com", "youtu.be"
    )

    /**
     * parseResult yields null when the picker is cancelled, so the page still gets an answer;
     * clearing the field afterwards means a later chooser request finds nothing pending.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val uris = WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.webview)
        bar = findViewById(R.id.progress)
        swipe = findViewById(R.id.swipe)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // Appends the app token and version name to the default user agent, giving
            // "TripCompassApp/1" when the version name cannot be read.
            userAgentString = userAgentString + " TripCompassApp/" + currentVersionName()
        }

        // Bottom nav
        for (t in tabs) {
            // The Account tab's listener set here is replaced below by the popup listener, so only
            // the other tabs load their URL directly.
            findViewById<TextView>(t.id).setOnClickListener { web.loadUrl(t.url) }
        }
        // Account popup
        findViewById<TextView>(R.id.tabAccount).setOnClickListener {
            val items = arrayOf("Customer Login / Account", "Partner Login", "Partner Dashboard")
            val urls = arrayOf(
                "https://www.tripcompass.example/login.php",
                "https://www.tripcompass.example/partner-login.php",
                "https://www.tripcompass.example/partner/dashboard.php"
            )
            // The index i picks the same position in urls, so items and urls must stay the same
            // length and order.
            AlertDialog.Builder(this).setTitle("Account")
                .setItems(items) { _, i -> web.loadUrl(urls[i]) }.show()
        }

        // Pull to refresh
        swipe.setColorSchemeColors(0xFF14213D.toInt())
        swipe.setOnRefreshListener { web.reload() }
        // Returning true while the page is scrolled down stops the swipe gesture from refreshing
        // unless the WebView is at its top.
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val uri = req.url
                val scheme = uri.scheme ?: ""
                val host = uri.host ?: ""
                val internal = (scheme == "http" || scheme == "https") && host !in externalHosts
                if (internal) return false
                // If no app can open the link, the exception is swallowed and true is still
                // returned, so the tap does nothing.
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {}
                return true
            }

            override fun onPageStarted(v: WebView, url: String, f: Bitmap?) {
                // Highlighting on both start and finish makes redirects end with the tab for the
                // final URL.
                highlightTab(url)
            }

            override fun onPageFinished(v: WebView, url: String) {
                swipe.isRefreshing = false
                highlightTab(url)
                // Runs on every finished page; once the splash is GONE, later fades have no
                // visible effect.
                findViewById<View>(R.id.splash).animate().alpha(0f).setDuration(250)
                    .withEndAction { findViewById<View>(R.id.splash).visibility = View.GONE }
                    .start()
                // Hide this site's own footer in-app.
                val host = Uri.parse(url).host ?: ""
                // Only the two main hosts get the footer style; the booking subdomain is left as
                // served.
                if (hideSiteFooter && (host == "www.tripcompass.example" || host == "tripcompass.example")) {
                    // The id check makes the script idempotent, so repeated loads of the same
                    // document add only one style element.
                    v.evaluateJavascript(
                        "(function(){if(document.getElementById('tp-app-css'))return;" +
                        "var s=document.createElement('style');s.id='tp-app-css';" +
                        "s.textContent='footer{display:none!important}';" +
                        "document.head.appendChild(s);})();", null)
                }
            }
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Failed sub-resources such as images are ignored; only a failed page load
                // replaces the content with the offline page.
                if (req.isForMainFrame) {
                    swipe.isRefreshing = false
                    val html = "<html><body style='font-family:sans-serif;text-align:center;padding:40px'>" +
                        "<h2>No internet connection</h2><p>Check your connection and try again.</p>" +
                        "<button onclick=\"location.href='$homeUrl'\" style='padding:12px 20px'>Retry</button></body></html>"
                    v.loadData(html, "text/html", "UTF-8")
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                bar.progress = newProgress
                // The bar shows only between 1 and 99, so it is hidden both before progress starts
                // and at 100.
                bar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
            override fun onShowFileChooser(
                w: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // Any earlier pending callback is answered with null first, because WebView will
                // not open another chooser until each callback has been resolved.
                fileCallback?.onReceiveValue(null); fileCallback = cb
                // Returning false after clearing the field tells WebView that no chooser was
                // shown.
                return try { filePicker.launch(params.createIntent()); true }
                catch (_: ActivityNotFoundException) { fileCallback = null; false }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only when there is
                // nothing left to go back to.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // A recreated activity restores the saved WebView history instead of reloading home, so
        // the update check runs only on a fresh start.
        if (savedInstanceState == null) {
            web.loadUrl(homeUrl)
            checkForUpdate()
        } else web.restoreState(savedInstanceState)
    }

    @Suppress("DEPRECATION")
    private fun currentVersionCode(): Int {
        val pi = packageManager.getPackageInfo(packageName, 0)
        // From API 28 the long version code is read; older devices use the deprecated int field,
        // which is what the suppression covers.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
        else pi.versionCode
    }

    private fun currentVersionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "1"
    } catch (e: Exception) { "1" }

    // Fetches the server's version file in the background and offers an update if it is newer.
    private fun checkForUpdate() {
        // Network I/O runs off the main thread; the dialog is posted back with runOnUiThread and
        // skipped if the activity is finishing.
        Thread {
            try {
                val conn = URL("https://www.tripcompass.example/app/version.json").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val info = JSONObject(body)
                // getInt throws when the key is missing or not numeric, which lands in the silent
                // catch below; for example, a server value of 12 against an installed 11 shows the
                // dialog, while 11 does nothing.
                val latest = info.getInt("versionCode")
                if (latest > currentVersionCode()) {
                    val name = info.optString("versionName")
                    val notes = info.optString("notes")
                    val apk = info.optString("apkUrl")
                    runOnUiThread {
                        if (!isFinishing) showUpdateDialog(name, notes, apk)
                    }
                }
            } catch (_: Exception) { /* offline or no version file — skip silently */ }
        }.start()
    }

    private fun showUpdateDialog(versionName: String, notes: String, apkUrl: String) {
        val uri = Uri.parse(apkUrl)
        val scheme = uri.scheme ?: ""
        val host = uri.host ?: ""
        // Only https links on the two main hosts are offered; any other apkUrl, including an empty
        // one, returns without a dialog.
        val allowed = scheme == "https" && (host == "www.tripcompass.example" || host == "tripcompass.example")
        if (!allowed) return
        AlertDialog.Builder(this)
            .setTitle("Update available")
            .setMessage(
                "Trip Compass $versionName is ready." + (if (notes.isNotBlank()) "\n\n$notes" else "")
            )
            .setPositiveButton("Update now") { _, _ ->
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {}
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun highlightTab(url: String) {
        val u = url.lowercase()
        val active = when {
            u.contains("book.tripcompass.example") -> R.id.tabFlights
            u.contains("login") || u.contains("partner") || u.contains("signup") ||
                u.contains("dashboard") || u.contains("account") -> R.id.tabAccount
            u.contains("contact") -> R.id.tabContact
            u.contains("holiday") || u.contains("tour") || u.contains("destination") -> R.id.tabHoliday
            else -> R.id.tabHome
        }
        // Every tab is recoloured on each call, so exactly one tab shows the active colour.
        for (t in tabs) {
            findViewById<TextView>(t.id).setTextColor(
                if (t.id == active) 0xFFF2B705.toInt() else 0xFFB8C2D6.toInt()
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the WebView's back/forward list in the bundle that onCreate later passes to
        // restoreState.
        super.onSaveInstanceState(outState); web.saveState(outState)
    }
}
