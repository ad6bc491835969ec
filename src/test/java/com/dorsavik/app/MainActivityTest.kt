/*
 * Robolectric tests that drive MainActivity's WebView by calling the clients it installs directly,
 * then read the results back from the WebView and activity shadows. Each test gets a fresh
 * activity from the property initializers, so shadow counters such as reload and goBack
 * invocations start at zero. Requests, errors and picker parameters are built by hand rather than
 * by loading real pages. Activities the code starts are read from the activity shadow's queue, in
 * order.
 */
package com.dorsavik.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Base address that every expected page URL is built from; UpdateCheckTest also builds its apk URL
 * from it.
 */
const val SITE = "https://www.tripcompass.example/"

/** Test stand-in for the WebView provider's parsing of a picker's result; Robolectric has no provider. */
@Implements(FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * Returns a one-element array holding the intent's data URI only when the result code is
         * RESULT_OK. A cancel, a null intent or an intent with no data gives null, which the
         * file-chooser test expects the page callback to receive.
         */
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built in an initializer, so setup() runs create, start and resume before each test method;
     * the views below come from this instance.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.findViewById<WebView>(R.id.webview)
    /**
     * Getters rather than stored values, so the client is read from the shadow at each use and
     * reflects whatever the activity has set on the WebView.
     */
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient
    private val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)

    /**
     * Builds a WebResourceRequest through a dynamic proxy: getUrl returns the parsed URL and every
     * other method returns mainFrame. That covers callers that ask only for the URL and
     * isForMainFrame.
     */
    private fun request(url: String, mainFrame: Boolean = true) = Proxy.newProxyInstance(
        WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else mainFrame } as WebResourceRequest

    /**
     * Parameters allow multiple files of any type. The same createIntent result is later passed to
     * receiveResult, which matches it against the intent the activity started for a result.
     */
    private val picker = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Launch must load index.php with the splash still visible, JavaScript and DOM storage on,
     * file and content access off, and the user agent ending in the app token.
     */
    @Test fun launchLoadsHomeWithSettingsUnderSplash() {
        assertEquals(SITE + "index.php", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash).visibility)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
            assertTrue(userAgentString, userAgentString.endsWith(" TripCompassApp/1.0"))
        }
    }

    /**
     * Clicks the tabs in map order with home last, so each click must change lastLoadedUrl;
     * flights is the only tab on another host.
     */
    @Test fun bottomTabsLoadTheirPages() {
        mapOf(
            R.id.tabHoliday to SITE + "holiday.php",
            R.id.tabFlights to "https://book.tripcompass.example/flight-booking",
            R.id.tabContact to SITE + "contact.php",
            R.id.tabHome to SITE + "index.php",
        ).forEach { (tab, url) ->
            activity.findViewById<View>(tab).performClick()
            assertEquals(url, shadowOf(web).lastLoadedUrl)
        }
    }

    /**
     * Reopens the account menu for each entry because choosing an item dismisses the dialog; index
     * i picks the i-th of the three pages.
     */
    @Test fun accountMenuLoadsEachEntry() {
        listOf("login.php", "partner-login.php", "partner/dashboard.php").forEachIndexed { i, page ->
            activity.findViewById<View>(R.id.tabAccount).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Account", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            assertEquals(3, dialog.listView.adapter.count)
            dialog.listView.performItemClick(null, i, i.toLong())
            // Lets any work queued by the item click run before lastLoadedUrl is read.
            ShadowLooper.idleMainLooper()
            assertEquals(SITE + page, shadowOf(web).lastLoadedUrl)
        }
    }

    /**
     * Alternates onPageStarted (even index) and onPageFinished (odd index), so both callbacks must
     * update the highlight. The cases map a booking-host login path to flights, a mixed-case
     * my-ACCOUNT path to account, a tour path to holiday, and an unmatched page to home.
     */
    @Test fun highlightFollowsPageAddress() {
        mapOf(
            "https://book.tripcompass.example/login" to R.id.tabFlights,
            SITE + "partner-login.php" to R.id.tabAccount,
            SITE + "my-ACCOUNT" to R.id.tabAccount,
            SITE + "contact.php" to R.id.tabContact,
            SITE + "tour/destination" to R.id.tabHoliday,
            SITE + "about.php" to R.id.tabHome,
        ).entries.forEachIndexed { i, (url, active) ->
            if (i % 2 == 0) client.onPageStarted(web, url, null) else client.onPageFinished(web, url)
            // Every tab is checked each round: only the expected tab has the first colour and all
            // others have the second, with the URL as the assertion message.
            for (tab in listOf(R.id.tabHome, R.id.tabHoliday, R.id.tabFlights, R.id.tabAccount, R.id.tabContact)) {
                val gold = tab == active
                assertEquals(url, if (gold) 0xFFF2B705.toInt() else 0xFFB8C2D6.toInt(),
                    activity.findViewById<TextView>(tab).currentTextColor)
            }
        }
    }

    /**
     * Site and facebook links stay in the WebView (false). The whatsapp, instagram, tel and mailto
     * links are sent out as ACTION_VIEW carrying the exact URL.
     */
    @Test fun linksStayInAppOrLeaveThroughActionView() {
        assertFalse(client.shouldOverrideUrlLoading(web, request(SITE + "holiday.php")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.facebook.com/tripcompass")))
        for (url in listOf("https://wa.me/100", "https://www.instagram.com/trip", "tel:+100", "mailto:a@b.example")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(url, sent.dataString)
        }
        // With checkActivities on, no activity resolves the tel: intent. The client must still
        // return true, and nothing is recorded as started.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+100")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Finishing a page on the booking host must stop the refresh spinner without injecting script,
     * and the splash hides only once time is advanced.
     */
    @Test fun pageFinishedStopsSpinnerHidesSplashAndFooterOnSiteHosts() {
        swipe.isRefreshing = true
        client.onPageFinished(web, "https://book.tripcompass.example/flight-booking")
        assertFalse(swipe.isRefreshing)
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        // Advances the looper clock by one second so that a delayed splash hide runs.
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        for (host in listOf("www.tripcompass.example", "tripcompass.example")) {
            // Evaluating an empty script resets lastEvaluatedJavascript, so the check sees only
            // what this onPageFinished injected, for both the www and the bare host.
            web.evaluateJavascript("", null)
            client.onPageFinished(web, "https://$host/holiday.php")
            val script = shadowOf(web).lastEvaluatedJavascript
            // The injected script must guard against being inserted twice and must carry a footer
            // rule.
            assertTrue(script.contains("if(document.getElementById('tp-app-css'))return;") && script.contains("footer{"))
        }
    }

    /**
     * A subresource error (mainFrame false) must leave the page alone. Only a main-frame error
     * loads the offline HTML, whose retry link points at index.php.
     */
    @Test fun mainFrameErrorShowsOfflinePageOnly() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(web, request(SITE + "logo.png", mainFrame = false), error)
        assertNull(shadowOf(web).lastLoadData)
        client.onReceivedError(web, request(SITE + "holiday.php"), error)
        val page = shadowOf(web).lastLoadData.data
        assertTrue(page.contains("No internet connection") && page.contains("location.href='${SITE}index.php'"))
    }

    /**
     * Progress 0 and 100 hide the bar while 1 and 99 show it, and the bar's value follows each
     * reported percentage.
     */
    @Test fun progressBarShowsOnlyWhileLoading() {
        val bar = activity.findViewById<ProgressBar>(R.id.progress)
        mapOf(0 to View.GONE, 1 to View.VISIBLE, 99 to View.VISIBLE, 100 to View.GONE).forEach { (p, shown) ->
            chrome.onProgressChanged(web, p)
            assertEquals(p, bar.progress)
            assertEquals(shown, bar.visibility)
        }
    }

    /**
     * Reads the private mListener field by reflection to fire the registered refresh listener
     * directly; one call must cause exactly one reload.
     */
    @Test fun pullToRefreshReloadsAndStartsOnlyAtTop() {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // canChildScrollUp must be false at scroll 0 and true after scrolling 200 px, so a pull
        // can only begin at the top.
        assertFalse(swipe.canChildScrollUp())
        web.scrollTo(0, 200)
        assertTrue(swipe.canChildScrollUp())
    }

    /**
     * Installs the parseResult override for this test only.
     */
    @Config(shadows = [ShadowFileChooserParams::class])
    @Test fun fileChooserAnswersEachRequestOnce() {
        val answers = mutableListOf<List<Uri>?>()
        val page = ValueCallback<Array<Uri>?> { answers += it?.toList() }
        // The second request arrives while the first is pending, so the expected answers list
        // begins with null. The pending callback is answered with null when a new request replaces
        // it. The picked file then goes to the second request, and the cancel gives null to the
        // third.
        assertTrue(chrome.onShowFileChooser(web, page, picker))
        assertTrue(chrome.onShowFileChooser(web, page, picker))
        val picked = Uri.parse("content://docs/passport.pdf")
        shadowOf(activity).receiveResult(picker.createIntent(), Activity.RESULT_OK, Intent().setData(picked))
        assertTrue(chrome.onShowFileChooser(web, page, picker))
        shadowOf(activity).receiveResult(picker.createIntent(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(picked), null), answers)
        // With resolution checking on and no picker app to resolve, onShowFileChooser must return
        // false.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(web, page, picker))
    }

    /**
     * With history present, back calls goBack once and keeps the activity open; without history,
     * back finishes the activity.
     */
    @Test fun backGoesBackInHistoryElseCloses() {
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
