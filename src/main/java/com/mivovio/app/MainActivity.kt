/*
 * Hosts the app's website in one WebView and routes incoming links, login callbacks and SMS
 * consent results into it. onCreate installs the splash and pads the content for the system bars.
 * It stops early with an error panel or an offline layout when there is no WebView or no network.
 * Otherwise it asks for permissions, registers the SMS receiver and builds the WebView, and it
 * holds the splash for two seconds or until an error shows. Later intents go through onNewIntent
 * to the login manager or loadWebView, or recreate the activity when no browser is left; the
 * browser field is nulled before each destroy so every callback and retry can test it.
 */
package com.mivovio.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivovio.app.auth.ExternalLoginManager
import com.mivovio.app.consts.RequestPermissionCodes
import com.mivovio.app.utilities.NetworkUtilities
import com.mivovio.app.utilities.PermissionUtilities
import com.mivovio.app.utilities.UrlUtilities
import com.mivovio.app.utilities.WebViewUtilities
import com.webengage.sdk.android.WebEngage
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import io.adtrace.sdk.AdTrace

/**
 * Receives CustomWebViewClient.Listener callbacks in onMainFrameStarted, onMainFrameError and
 * onRendererGone, each of which first compares the WebView it is given with the current browser's
 * own view.
 */
class MainActivity : AppCompatActivity(), CustomWebViewClient.Listener {
    /**
     * Null before initWebView, after the main renderer dies and once onDestroy starts; every use
     * goes through ?., so a null browser turns those calls into no-ops, and the retry and
     * new-intent paths take null as the cue to recreate the activity.
     */
    private var browser: CustomWebView? = null
    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is true
     * finishes the activity.
     */
    private var backPressed = false
    /**
     * Read by the pre-draw listener: while false, drawing is held so the splash stays up; it
     * becomes true through the delayed post in onCreate or through showWebViewError.
     */
    private var isReady = false
    /**
     * Kept so onDestroy can unregister the receiver created in initSmsRetriever.
     */
    private var smsVerificationReceiver: BroadcastReceiver? = null
    /**
     * Assigned during construction, so it exists before any broadcast could need it to launch a
     * consent intent.
     */
    private var smsRetrieverActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Built on first access, which is restoreState in onCreate; its state is written back in
     * onSaveInstanceState.
     */
    val externalLogin by lazy { ExternalLoginManager(this) }

    init {
        // registerForActivityResult must run before the activity reaches STARTED, and registering
        // during construction meets that rule.
        registerSmsRetrieverActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // requires.
        installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        externalLogin.restoreState(savedInstanceState)
        if (!externalLogin.isCallback(intent.data) && !ADTRACE_APP_TOKEN.startsWith("TODO_")) {
            intent.data?.let { AdTrace.appWillOpenUrl(it, applicationContext) }
        }
        initAppMetrica(savedInstanceState)
        // Pads the root content view by the system-bar insets so the edge-to-edge layout stays
        // clear of the bars, and fills the padded strip with the primary colour. It then consumes
        // the insets so child views do not pad again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.primary))
            WindowInsetsCompat.CONSUMED
        }
        setContentView(R.layout.activity_main)

        // Without a WebView provider, the error panel of activity_main is shown and permissions,
        // SMS and browser setup are skipped; showWebViewError also releases the splash.
        if (!WebViewUtilities.isAvailable(this)) {
            Log.e("WebView", "WebView Not Available")
            FirebaseCrashlytics.getInstance().log("Action: Application: Created. WebView Not Available")
            showWebViewError(R.string.webview_unavailable)
            return
        }

        // An offline start swaps in a separate layout whose retry button recreates the activity;
        // the pre-draw listener below is never added on this path.
        if (!NetworkUtilities.isNetworkAvailable(this)) {
            showNoInternetPage()
            FirebaseCrashlytics.getInstance().log("Action: Application: Created. Call no internet page")
            return
        }

        // بعد از آنکه سیستم توصیفگر محتوی یا view tree root با مقداری تست کرد که آیا آماده ی نمایش صفحه اصلی
        // هست یا خیر
        findViewById<View>(android.R.id.content)
            .viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                // Returning false cancels the current frame, which keeps the splash on screen;
                // once isReady is true, the listener removes itself so later frames are not
                // checked.
                override fun onPreDraw(): Boolean = if (isReady) {
                    // طول نمایش اسپلش بعد از آماده شدن صفحه اصلی
                    findViewById<View>(android.R.id.content)
                        .viewTreeObserver.removeOnPreDrawListener(this)

                    true
                } else {
                    // نمایش اسپلش در مرحله ی آماده شدن
                    false
                }
            })

        checkPermission()
        initSmsRetriever()
        initWebView(savedInstanceState)
        onBackButtonPressed()
        // The 2000 ms is a fixed splash time and does not depend on how far the page has loaded.
        Handler(Looper.getMainLooper()).postDelayed({
            // وقتی صفحه اصلی آماده شد متغیری برای ادامه ی فرآیند کار
            // برنامه تنظیم میشود
            isReady = true
        }, 2000)

        FirebaseCrashlytics.getInstance().log("Action: Application: Created")
    }

    override fun onResume() {
        super.onResume()
        FirebaseCrashlytics.getInstance().log("Action: Application: Brought to Foreground")
    }

    override fun onPause() {
        super.onPause()
        FirebaseCrashlytics.getInstance().log("Action: Application: Sent to Background")
    }

    override fun onStart() {
        super.onStart()
        // The WebEngage analytics session starts here and stops in onStop, so it follows the
        // activity's visibility.
        WebEngage.get().analytics().start(this)
        FirebaseCrashlytics.getInstance().log("Action: Application: Started")
    }

    override fun onStop() {
        super.onStop()
        WebEngage.get().analytics().stop(this)
        FirebaseCrashlytics.getInstance().log("Action: Application: Stopped")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only landscape and portrait are logged; any other orientation value writes nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FirebaseCrashlytics.getInstance()
                .log("Action: Application: Rotated to Landscape")
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            FirebaseCrashlytics.getInstance().log("Action: Application: Rotated to Portrait")
        }
        if (newConfig.screenLayout == Configuration.SCREENLAYOUT_SIZE_MASK) {
            FirebaseCrashlytics.getInstance().log("Action: Application: in Split-Screen Mode")
        }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        if (isInMultiWindowMode) {
            FirebaseCrashlytics.getInstance().log("Action: Application: Entered Split-Screen Mode")
        } else {
            FirebaseCrashlytics.getInstance().log("Action: Application: Exited Split-Screen Mode")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Browser and login state go into the bundle before super; with a null browser, only the
        // login state is saved.
        browser?.saveState(outState)
        externalLogin.saveState(outState)

        super.onSaveInstanceState(outState)
        FirebaseCrashlytics.getInstance().log("Action: Application: Save Instance State")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, including completeExternalLogin clearing its
        // data, refer to this new intent.
        setIntent(intent)
        // No browser exists after a renderer loss or an early return in onCreate, so the activity
        // is recreated and onCreate handles the new intent from the start.
        if (browser == null) {
            restartApp()
            return
        }

        // Login callbacks are consumed here and are not reported to AdTrace or AppMetrica.
        if (externalLogin.isCallback(intent.data)) {
            completeExternalLogin(intent.data!!)
            return
        }

        if (!ADTRACE_APP_TOKEN.startsWith("TODO_")) {
            intent.data?.let { AdTrace.appWillOpenUrl(it, applicationContext) }
        }

        YandexMetrica.reportAppOpen(intent)
        // The result is ignored: a link that cannot be shown in the app leaves the current page in
        // place.
        loadWebView(intent)
        FirebaseCrashlytics.getInstance().log("Action: Application: New Intent")
    }

    //region onBackButtonPressed
    private fun onBackButtonPressed() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // When CustomWebView.onBackPressed returns true it has handled the press
                    // itself, and the exit logic is skipped.
                    if (browser?.onBackPressed() == true) {
                        return
                    }

                    // Two presses within 2000 ms exit; a single press only shows the toast and
                    // sets backPressed.
                    if (backPressed) {
                        finish()
                        FirebaseCrashlytics.getInstance()
                            .log("Action: Application: Back Button Pressed")

                        return
                    }

                    backPressed = true

                    Toast.makeText(
                        applicationContext,
                        "برای خروج دوباره دکمه بازگشت را لمس کنید.",
                        Toast.LENGTH_SHORT
                    ).show()

                    Handler(Looper.getMainLooper()).postDelayed({
                        backPressed = false
                    }, 2000)
                }
            }
        )
    }
    //endregion

    //region showNoInternetPage
    private fun showNoInternetPage() {
        setContentView(R.layout.activity_no_internet)

        // Retry recreates the whole activity, so onCreate checks the WebView and the network
        // again.
        findViewById<LinearLayout>(R.id.retry_button).setOnClickListener { restartApp() }
    }
    //endregion

    //region restartApp
    private fun restartApp() {
        // From API 34 the open and close transitions are set separately; older versions use
        // overridePendingTransition. recreate then runs onCreate again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_in, R.anim.fade_out
            )
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.fade_in, R.anim.fade_out
            )
        } else {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        recreate()
    }
    //endregion

    //region checkPermission
    private fun checkPermission() {
        // The basic permissions are requested only when they are missing and the system does not
        // advise a rationale; when a rationale is advised, nothing is requested here.
        if (!PermissionUtilities.checkSelfPermission(
                this,
                RequestPermissionCodes.BASIC
            )
        ) {
            if (!PermissionUtilities.shouldShowRequestPermissionRationale(
                    this,
                    RequestPermissionCodes.BASIC
                )
            ) {
                PermissionUtilities.requestPermissions(
                    this,
                    RequestPermissionCodes.BASIC
                )
            }
        }

        // The WebEngage push opt-in is sent here only if notification permission is already held;
        // a grant that comes later is handled in onRequestPermissionsResult.
        if (PermissionUtilities.checkSelfPermission(
                this,
                RequestPermissionCodes.NOTIFICATION
            )
        ) {
            WebEngage.get().user().setDevicePushOptIn(true)
        }
    }
    //endregion

    //region initWebView
    private fun initWebView(savedInstanceState: Bundle?) {
        // The WebView is created in code and fills webview_container; CustomWebView wraps it, and
        // its init runs before any URL is loaded.
        val baseBrowser = WebView(this)
        findViewById<ViewGroup>(R.id.webview_container)
            .addView(baseBrowser, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))
        browser = CustomWebView(baseBrowser, this, this, this).also { it.init() }
        // Crash reports carry the WebView provider's package and version, or "unknown" when
        // WebViewUtilities returns null.
        FirebaseCrashlytics.getInstance().setCustomKey(
            "webview_package", WebViewUtilities.packageName(this) ?: "unknown"
        )
        FirebaseCrashlytics.getInstance().setCustomKey(
            "webview_version", WebViewUtilities.versionName(this) ?: "unknown"
        )

        // True only when a saved bundle exists and CustomWebView.restoreState reports success; a
        // failed restore counts as a fresh start.
        val stateRestored = savedInstanceState?.let { browser?.restoreState(it) } == true
        // Order: a login callback first, then a link from the launch intent, then the home page. A
        // callback that fails still falls through to the home page unless state was restored,
        // while a link is tried only when no state was restored.
        if (externalLogin.isCallback(intent.data)) {
            if (completeExternalLogin(intent.data!!)) {
                return
            }
        } else if (!stateRestored) {
            // loadWebView returns true only when it loaded a main-site URL; after handing a link
            // to another app it returns false, so the home page is still loaded below.
            if (loadWebView(intent)) {
                return
            }
        }
        // BuildConfig.IS_PROD chooses between the production and test hosts, and both URLs carry
        // the same query flags.
        if (!stateRestored) {
            baseBrowser.loadUrl(
                if (BuildConfig.IS_PROD) {
                    "https://careers.example?isMobileApp=true&utm_campaign=mobileapp&utm_source=application&utm_medium=appinstall"
                } else {
                    "https://testcandidate.careers.example?isMobileApp=true&utm_campaign=mobileapp&utm_source=application&utm_medium=appinstall"
                }
            )
        }
    }
    //endregion

    override fun onMainFrameStarted(view: WebView) {
        if (browser?.baseBrowser !== view) {
            return
        }

        // A new main-frame load hides any error panel that was showing.
        findViewById<View>(R.id.webview_error).visibility = View.GONE
        findViewById<View>(R.id.webview_container).visibility = View.VISIBLE
    }

    override fun onMainFrameError(view: WebView) {
        if (browser?.baseBrowser === view) {
            showWebViewError(R.string.webview_load_error)
        }
    }

    override fun onRendererGone(view: WebView) {
        // A WebView other than the current browser's view whose renderer died is detached from its
        // parent and destroyed at once.
        if (browser?.baseBrowser !== view) {
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()

            return
        }

        // browser is cleared before destroy so later callbacks and retries see null; the error
        // panel is skipped when the activity is already closing.
        val goneBrowser = browser
        browser = null
        goneBrowser?.destroy()
        if (!isFinishing && !isDestroyed) {
            showWebViewError(R.string.webview_renderer_error)
        }
    }

    private fun showWebViewError(messageId: Int) {
        // Setting isReady releases the splash, so the error is visible even within the first two
        // seconds.
        isReady = true
        findViewById<View>(R.id.webview_container).visibility = View.GONE
        findViewById<View>(R.id.webview_error).visibility = View.VISIBLE
        findViewById<TextView>(R.id.webview_error_message).setText(messageId)
        // Retry reloads the page when a browser still exists; otherwise it recreates the activity
        // to build a new one.
        findViewById<View>(R.id.webview_retry).setOnClickListener {
            val currentBrowser = browser
            if (currentBrowser == null) {
                restartApp()
            } else {
                currentBrowser.baseBrowser.reload()
            }
        }
    }

    //region loadWebView
    private fun completeExternalLogin(callback: Uri): Boolean {
        // The data is cleared first, so later reads of this intent do not take it for a callback
        // again, even when this call then returns false.
        intent.data = null

        val targetBrowser = browser?.baseBrowser ?: return false
        // consumeCallback gives the URL to open or null; null, like a missing browser, makes the
        // method return false without loading anything.
        val safeUrl = externalLogin.consumeCallback(callback) ?: return false
        targetBrowser.loadUrl(safeUrl)
        FirebaseCrashlytics.getInstance().log("Action: Application: Complete external login")

        return true
    }

    private fun loadWebView(intent: Intent): Boolean {
        // The intent's data URI wins over a "url" string extra; with neither, nothing is loaded.
        var url = intent.data?.toString() ?: intent.getStringExtra("url")
        if (url == null) {
            return false
        }

        // Non-http links carry the target address in their "url" query parameter
        if (!url.startsWith("http")) {
            url = Uri.parse(url).getQueryParameter("url") ?: return false
        }

        if (!UrlUtilities.isValid(url)) {
            return false
        }

        // Main-site URLs open inside the app; the method returns false when there is no browser to
        // load them into.
        if (UrlUtilities.isMainWebsite(url)) {
            browser?.baseBrowser?.loadUrl(url) ?: return false

            return true
        }

        // Any other valid URL goes to an external ACTION_VIEW handler with the URI grant flags
        // removed, and false is returned because the WebView loaded nothing.
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        })
        FirebaseCrashlytics.getInstance().log("Action: Application: Load WebView: $url")

        return false
    }
    //endregion

    //region AppMetrica
    private fun initAppMetrica(savedInstanceState: Bundle?) {
        // Activated on each onCreate with the key from the companion object, with automatic
        // activity tracking turned on.
        val appMetricaConfig = YandexMetricaConfig
            .newConfigBuilder(APP_METRICA_API_KEY)
            .build()
        YandexMetrica.activate(applicationContext, appMetricaConfig)
        YandexMetrica.enableActivityAutoTracking(application)

        // App opens are reported only on a fresh start, not on recreation from saved state;
        // onNewIntent reports its own.
        if (savedInstanceState == null) {
            YandexMetrica.reportAppOpen(this)
        }
    }
    //endregion

    //region initSmsRetriever
    private fun initSmsRetriever() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts are ignored once the activity is closing, and any action other than
                // SMS_RETRIEVED_ACTION is dropped.
                if (isFinishing || isDestroyed || SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) {
                    return
                }

                val extras = intent.extras
                // API 33 and later use the typed getParcelable overload; older versions use the
                // untyped one.
                val status =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        extras?.getParcelable(
                            SmsRetriever.EXTRA_STATUS,
                            Status::class.java
                        ) else
                        extras?.getParcelable<Status>(SmsRetriever.EXTRA_STATUS)
                when (status!!.statusCode) {
                    // Only SUCCESS is acted on; any other status code leaves the receiver doing
                    // nothing.
                    CommonStatusCodes.SUCCESS -> {
                        // Get the intent that contains the SMS message.
                        val intentExtra =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                extras?.getParcelable(
                                    SmsRetriever.EXTRA_CONSENT_INTENT,
                                    Intent::class.java
                                ) else
                                extras?.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)

                        // The consent intent shows the system prompt that asks the user to share
                        // the message; its result arrives in the launcher registered by
                        // registerSmsRetrieverActivity.
                        if (intentExtra != null) {
                            try {
                                smsRetrieverActivityResultLauncher!!.launch(intentExtra)
                            } catch (e: ActivityNotFoundException) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                    }
                }
            }
        }
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // SEND_PERMISSION limits delivery to senders that hold it; the overload that takes the
            // exported flag exists from API 33, and older versions use the four-argument form.
            registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
        }
        smsVerificationReceiver = receiver
    }
    //endregion

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The grant is checked again for the permission set tied to requestCode instead of being
        // read from grantResults, and the browser is told only when that check passes.
        if (PermissionUtilities.checkSelfPermission(this, requestCode)) {
            if (requestCode == RequestPermissionCodes.NOTIFICATION) {
                WebEngage.get().user().setDevicePushOptIn(true)
            }

            browser?.onRequestPermissionsResult(requestCode)
        }
    }

    override fun getAssets(): AssetManager {
        return super.getResources().assets
    }

    private fun registerSmsRetrieverActivity() {
        smsRetrieverActivityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                // Get SMS message contents.
                val message = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                // Hand the message to the web page.
                browser?.onSmsReceived(true, message)
            } else {
                // Consent denied or no message returned.
                browser?.onSmsReceived(false, null)
            }
        }
    }

    override fun onDestroy() {
        // browser is nulled before destroy, as in onRendererGone, and then the receiver from
        // initSmsRetriever is unregistered and its reference dropped.
        val targetBrowser = browser
        browser = null
        targetBrowser?.destroy()

        smsVerificationReceiver?.let { unregisterReceiver(it) }
        smsVerificationReceiver = null
        super.onDestroy()
        FirebaseCrashlytics.getInstance().log("Action: Application: Closed")
    }

    private companion object {
        const val ADTRACE_APP_TOKEN = "YOUR_ADTRACE_APP_TOKEN"
        /**
         * Passed to the AppMetrica config builder in initAppMetrica.
         */
        const val APP_METRICA_API_KEY = "YOUR_APPMETRICA_API_KEY"
    }
}
