/*
 * Hosts the app's WebView inside a Tauri activity and links it to native Rust code, Android
 * permissions and USB devices. In onCreate it loads the native library, starts JNI initialisation
 * on a background thread, creates the notification channel, asks for notification and Bluetooth
 * permissions and registers a receiver for USB permission broadcasts. Once the WebView exists,
 * onWebViewCreate exposes AndroidInterface to page scripts as Android and sends system bar insets
 * both to CSS variables and to the native updateInsets. Page scripts call requestUsbPermission
 * through the bridge, and the answer comes back either at once or through the receiver; both paths
 * end in notifyUsbPermissionResult, which calls window.__usbPermissionCallback. The WebView handle
 * wv is set only in onWebViewCreate, so the methods that touch it depend on that call having run
 * first.
 */
package cool.ceapa.fiscool

import F.OreoApi
import H.InsetsHolder
import H.NotificationExtender
import H.WebViewBridge
import I.IntentExtras
import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import w.NotificationSender
import w.PermissionRequester
import x.PermissionChecker
import z.InsetValues

/**
 * Overrides TauriActivity hooks; wv and usbReceiver are the only fields, and they are the only
 * state kept between calls.
 */
class MainActivity : TauriActivity() {

    /* ──────────────────────────  WebView handle  ────────────────────────── */
    private lateinit var wv: WebView

    /* ────────────────────────  JNI initialisation  ─────────────────────── */
    companion object {
        /**
         * Tag for every log line written from Kotlin here; messages forwarded from the page use
         * their own JS_ prefixed tags instead.
         */
        private const val TAG = "FisCool"
        /**
         * Read only in the Oreo branch of sendUsbPermissionNotification; it is not passed when the
         * channel is created in createNotificationChannel.
         */
        private const val NOTIFICATION_CHANNEL_ID = "fiscool_usb_permissions"
        /**
         * Shared by the PendingIntent given to UsbManager.requestPermission and by the receiver's
         * IntentFilter, so both must use the same string or results never arrive.
         */
        private const val ACTION_USB_PERMISSION = "cool.ceapa.fiscool.USB_PERMISSION"
        /**
         * Each prompt has its own request code so onRequestPermissionsResult can tell the
         * notification and Bluetooth answers apart.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
        private const val BLUETOOTH_PERMISSION_REQUEST_CODE = 1002

        /**
         * Runs when the companion object is first initialised, before initRustJni or updateInsets
         * can be reached; a missing library fails here with UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("fiscool")
        }

        /**
         * JvmStatic puts a static initRustJni on MainActivity itself, so the native symbol binds
         * to a static method of this class.
         */
        @JvmStatic
        external fun initRustJni(ctx: Context)
    }

    /* ─────────────────────  Native inset update  ───────────────────────── */
    external fun updateInsets(top: Double, bottom: Double, left: Double, right: Double)

    /* ────────────────────────  Window construction  ────────────────────── */
    override fun onCreate(savedInstanceState: Bundle?) {
        /* Apply the app theme before the activity is created */
        setTheme(R.style.Theme_Fiscool_NoActionBar)

        super.onCreate(savedInstanceState)

        /* Initialise the Rust JNI environment in the background */
        val appContext = applicationContext
        // The thread is never joined, so the rest of onCreate and the first inset callbacks may
        // run before initRustJni finishes; a failure is only logged.
        Thread {
            try {
                // If appContext were null, the !! throws inside the try and is logged like any
                // other initialisation failure.
                initRustJni(appContext!!)
                Log.i(TAG, "Rust JNI environment initialized successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize Rust JNI environment", e)
            }
        }.start()

        /* Create notification channel for USB permissions */
        createNotificationChannel()

        /* Request notification permission for Android 13+ */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both prompts may be requested in the same onCreate; each answer comes back in
            // onRequestPermissionsResult under its own request code.
            if (PermissionChecker.check(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.request(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
            }
        }

        /* Request Bluetooth permissions for Android 12+ */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val bluetoothPermissions = arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
            // Only the missing permissions are asked for, so when both are already granted no
            // prompt is shown.
            val permissionsToRequest = bluetoothPermissions.filter {
                PermissionChecker.check(this, it) != PackageManager.PERMISSION_GRANTED
            }
            if (permissionsToRequest.isNotEmpty()) {
                PermissionRequester.request(
                    this,
                    permissionsToRequest.toTypedArray(),
                    BLUETOOTH_PERMISSION_REQUEST_CODE
                )
            }
        }

        /* Set up USB permission broadcast receiver */
        setupUsbPermissionReceiver()
    }

    /* ─────────────  Instantiate & bridge WebView  ───────────── */
    override fun onWebViewCreate(webView: WebView) {
        // wv is lateinit, so onBackPressed or notifyUsbPermissionResult running before this
        // assignment would throw UninitializedPropertyAccessException.
        wv = webView

        /* transparent background so bars show through */
        wv.setBackgroundColor(Color.TRANSPARENT)

        /* expose the JS → Kotlin bridge */
        wv.addJavascriptInterface(AndroidInterface(), "Android")

        /* pass system bar insets on to CSS and to the native side */
        WebViewBridge.bind(webView) { _, insets: InsetsHolder ->
            // 7 = system bars type mask
            val bars: InsetValues = insets.impl.getInsets(7)
            // The CSS update comes first, so an exception from the native call below cannot keep
            // the page from getting its inset values.
            setCssInsets(webView, bars.top, bars.bottom, bars.left, bars.right)
            // This may run before the background initRustJni has finished; any exception is logged
            // and the listener still returns normally.
            try {
                updateInsets(bars.top.toDouble(), bars.bottom.toDouble(), bars.left.toDouble(), bars.right.toDouble())
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update insets via JNI", e)
            }
            // The insets object is returned unmodified.
            insets
        }
    }

    /* ────────────── Kotlin → JS “apply CSS vars” helper  ──────────────── */
    private fun setCssInsets(wv: WebView, t: Int, b: Int, l: Int, r: Int) {
        // The values arrive in physical pixels and the script divides them by devicePixelRatio;
        // for example, top 84 at a ratio of 2.625 gives --sysbar-top: 32px.
        Log.i(TAG, "Setting CSS insets: top=$t, bottom=$b, left=$l, right=$r")

        // Convert physical pixels to CSS pixels by dividing by density
        wv.evaluateJavascript("""
            (function() {
              const density = window.devicePixelRatio || 1;
              const t = $t / density;
              const b = $b / density;
              const l = $l / density;
              const r = $r / density;
              console.log('Injecting system bar insets (physical->css): T=$t->' + t + ', B=$b->' + b);
              const root = document.documentElement;
              root.style.setProperty('--sysbar-top', t + 'px');
              root.style.setProperty('--sysbar-bottom', b + 'px');
              root.style.setProperty('--sysbar-left', l + 'px');
              root.style.setProperty('--sysbar-right', r + 'px');
            })();
        """.trimIndent(), null)
    }

    /* ───────────────────────────  Notifications  ───────────────────────── */
    private fun createNotificationChannel() {
        // Below Android 8 no channel is created, and sendUsbPermissionNotification then builds
        // with the plain Notification.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OreoApi.init()

            val channel: NotificationChannel = OreoApi.newChannel()
            OreoApi.configure(channel)

            // onCreate calls this on every activity creation, so the same channel is submitted
            // again each time.
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            Log.i(TAG, "Notification channel created")
        }
    }

    /**
     * Builds and posts a high-priority notification whose tap reopens the app's launch activity;
     * it is reached only through the JS bridge.
     */
    private fun sendUsbPermissionNotification(deviceName: String) {
        /* Check notification permission on Android 13+ */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionChecker.check(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Cannot send notification - permission not granted")
                return
            }
        }

        // Without a launch intent for this package the method returns silently, with nothing
        // logged.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance to the front instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications,
        // and FLAG_IMMUTABLE stops whoever holds it from changing the wrapped intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = "FisCool - Acordați permisiunea"
        val message = "Dispozitivul \"$deviceName\" necesită permisiune USB. " +
                      "Deschideți aplicația pentru a acorda permisiunea."

        // Title and text are cut to at most 5120 characters
        var contentTitle: CharSequence = title
        // The fixed title is far below the limit; only the message can be cut, and only when
        // deviceName is long enough to push it past 5120 characters.
        if (title.length > 5120) {
            contentTitle = title.subSequence(0, 5120)
        }
        var contentText: CharSequence = message
        if (message.length > 5120) {
            contentText = message.subSequence(0, 5120)
        }

        // Defaults the builder is filled from
        val template = Notification()
        // Only when, icon and the auto-cancel flag are set on the template; the builder chain
        // below copies its other fields at their defaults for a new Notification.
        template.`when` = System.currentTimeMillis()
        template.audioStreamType = Notification.STREAM_DEFAULT
        template.icon = R.drawable.ic_notification
        template.flags = template.flags or Notification.FLAG_AUTO_CANCEL

        // Both branches must yield a Notification.Builder for the chained setters below to apply.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OreoApi.newBuilder(this)
        } else {
            Notification.Builder(this)
        }
        builder.setWhen(template.`when`)
            .setSmallIcon(template.icon, template.iconLevel)
            .setContent(template.contentView)
            .setTicker(template.tickerText, null)
            .setVibrate(template.vibrate)
            .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
            .setOngoing((template.flags and Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((template.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((template.flags and Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(template.defaults)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentInfo(null)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(template.deleteIntent)
            .setFullScreenIntent(null, (template.flags and Notification.FLAG_HIGH_PRIORITY) != 0)
            .setLargeIcon(null as Bitmap?)
            .setNumber(0)
            .setProgress(0, 0, false)
        // PRIORITY_HIGH takes effect only before Android 8; from then on, importance comes from
        // the channel.
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_HIGH)
        builder.setShowWhen(true)
        builder.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null)
        builder.setCategory(null).setColor(0).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(null)
            .setSound(template.sound, template.audioAttributes)
        builder.setExtras(null).setRemoteInputHistory(null as Array<CharSequence>?)
        // The Oreo-only setters are applied by nesting, each OreoApi call taking and returning the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OreoApi.setGroupAlertBehavior(
                OreoApi.setTimeoutAfter(
                    OreoApi.setShortcutId(
                        OreoApi.setSettingsText(
                            OreoApi.setBadgeIconType(builder)
                        )
                    )
                )
            )
            // Sound, lights and vibration come from the channel
            if (!TextUtils.isEmpty(NOTIFICATION_CHANNEL_ID)) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
            }
        }
        // Android 10 and later get two more builder settings through NotificationExtender.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationExtender.setAllowSystemGeneratedContextualActions(builder)
            NotificationExtender.setBubbleMetadata(builder)
        }
        val notification = builder.build()

        // A new NotificationSender is made for each call; only SecurityException is caught, so
        // other failures from send reach the bridge caller.
        try {
            val sender = NotificationSender(this)
            sender.send(notification)
            Log.i(TAG, "USB permission notification sent for device: $deviceName")
        } catch (e: SecurityException) {
            Log.e(TAG, "Failed to send notification - permission denied", e)
        }
    }

    /* ─────────────────────────  USB Permission Handling  ───────────────── */
    private fun notifyUsbPermissionResult(
        device: UsbDevice?, granted: Boolean, ids: Pair<Int, Int>? = device?.let { it.vendorId to it.productId }
    ) {
        // With neither a device nor its ids nothing is posted to the page, so a null result from
        // the system yields only the log line.
        ids?.let { (vid, pid) ->
            // Call JavaScript to handle the permission result
            val js = """
                if (window.__usbPermissionCallback) {
                  window.__usbPermissionCallback({
                    granted: $granted,
                    vid: $vid,
                    pid: $pid
                  });
                }
            """.trimIndent()
            // evaluateJavascript must run on the WebView's thread, and callers here include the
            // bridge thread and the receiver; the script does nothing if the page has not set
            // __usbPermissionCallback.
            wv.post { wv.evaluateJavascript(js, null) }
        }
    }

    /**
     * Kept so onDestroy can unregister it; it stays null until setupUsbPermissionReceiver runs.
     */
    private var usbReceiver: BroadcastReceiver? = null

    /**
     * Registered from onCreate and unregistered in onDestroy, so USB results arrive only while
     * this activity exists.
     */
    private fun setupUsbPermissionReceiver() {
        usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only the USB permission action is handled; any other intent is ignored.
                if (ACTION_USB_PERMISSION == intent.action) {
                    // The lock is the receiver object itself, which serialises concurrent
                    // onReceive calls on this one receiver.
                    synchronized(this) {
                        // On Android 13 and later the device is read through
                        // IntentExtras.getUsbDevice; older versions use the deprecated untyped
                        // getParcelableExtra.
                        val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            IntentExtras.getUsbDevice(intent)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                        }

                        // A grant that arrives without a device is treated as a denial; with a
                        // null device notifyUsbPermissionResult gets no ids, so the page hears
                        // nothing.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                            Log.i(TAG, "USB permission granted for device ${'$'}${device.vendorId}:${'$'}${device.productId}")
                            notifyUsbPermissionResult(device, true)
                        } else {
                            Log.w(TAG, "USB permission denied for device ${'$'}${device?.vendorId}:${'$'}${device?.productId}")
                            notifyUsbPermissionResult(device, false)
                        }
                    }
                }
            }
        }

        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later registration goes through OreoApi.registerUsbReceiver; older
            // versions use the two-argument registerReceiver.
            OreoApi.registerUsbReceiver(this, usbReceiver, filter)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(usbReceiver, filter)
        }
    }

    /**
     * Finds the device, answers at once if permission is already held, and otherwise shows the
     * system dialog, whose answer comes back through usbReceiver.
     */
    fun requestUsbPermission(vid: Int, pid: Int, serialNumber: String?) {
        Log.i(TAG, "requestUsbPermission: VID=$vid, PID=$pid, Serial=$serialNumber")

        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList

        /* find USB device (match VID/PID, serial optional) */
        val device = deviceList.values.firstOrNull { d ->
            d.vendorId == vid && d.productId == pid &&
                    (serialNumber == null || runCatching { d.serialNumber }.getOrNull() == serialNumber)
        }

        // The lookup takes the first match. With serialNumber null, the first device with equal
        // vid and pid wins. A device whose serial read throws counts as having a null serial, so
        // it never matches a non-null request.
        if (device == null) {
            Log.e(TAG, "USB device not found: $vid:$pid")
            // The page is told the requested ids are denied, so it does not wait for an answer.
            notifyUsbPermissionResult(null, false, vid to pid)
            return
        }

        // An already-permitted device skips the dialog and is reported granted directly, with no
        // broadcast involved.
        if (usbManager.hasPermission(device)) {
            Log.i(TAG, "USB permission already granted for $vid:$pid")
            notifyUsbPermissionResult(device, true)
            return
        }

        Log.i(TAG, "Requesting USB permission dialog for $vid:$pid")
        val intent = Intent(ACTION_USB_PERMISSION).apply {
            // Restrict the broadcast to this package
            setPackage(packageName)
        }

        // From Android 12 a PendingIntent must state its mutability; it is left mutable so
        // UsbManager can add the device and grant extras that the receiver reads.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means overlapping requests share one
        // PendingIntent; the receiver tells results apart only by the device extra.
        val pi = PendingIntent.getBroadcast(this, 0, intent, flags)
        usbManager.requestPermission(device, pi)
    }

    @SuppressLint("MissingSuperCall", "SetTextI18n")
    override fun onBackPressed() {
        // Let the web app handle back first; move to background if it reports true
        wv.evaluateJavascript(
            """
            try {
              window.androidBackCallback()
            } catch (_) {
              true
            }
            """.trimIndent()
        ) { result ->
            if (result == "true") {
                // The callback's result arrives as a JSON string, so only a boolean true matches.
                // A missing androidBackCallback hits the catch and yields true, which sends the
                // task back; false or undefined keeps the app in front.
                moveTaskToBack(true)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Permission results are only logged; nothing is retried or passed to the page.
        when (requestCode) {
            NOTIFICATION_PERMISSION_REQUEST_CODE -> {
                // An empty grantResults, as when the prompt is cancelled, is treated as a denial.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "Notification permission denied")
                } else {
                    Log.i(TAG, "Notification permission granted")
                }
            }
            BLUETOOTH_PERMISSION_REQUEST_CODE -> {
                // Bluetooth counts as granted only if every requested permission was granted; a
                // single denial logs the whole set as denied.
                if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                    Log.w(TAG, "Bluetooth permissions denied")
                } else {
                    Log.i(TAG, "Bluetooth permissions granted")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // usbReceiver is set once onCreate has run, so the null check matters only if onCreate
        // never reached setupUsbPermissionReceiver.
        usbReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * FlavorConfig.initialize is posted and runs after onStart returns, while cleanup in onStop
     * runs directly; each start is paired with one stop.
     */
    override fun onStart() {
        super.onStart()
        // Initialise the flavor config on the next main-loop iteration
        Handler(Looper.getMainLooper()).post { FlavorConfig.initialize(this) }
    }

    override fun onStop() {
        super.onStop()
        FlavorConfig.cleanup(this)
    }

    /* ──────────────────── minimal JS → Android bridge ────────────────── */
    inner class AndroidInterface {
        /**
         * Methods marked JavascriptInterface are called on a WebView background thread, not on the
         * main thread.
         */
        @JavascriptInterface
        fun log(tag: String, msg: String) {
            // The tag is JS_ plus the page's tag; for example, tag "usb" logs under JS_usb.
            Log.i("JS_$tag", msg)
        }

        @JavascriptInterface
        fun sendUsbPermissionNotification(deviceName: String) {
            // The qualified call reaches the activity's method rather than this same-named bridge
            // method.
            this@MainActivity.sendUsbPermissionNotification(deviceName)
        }

        @JavascriptInterface
        fun requestUsbPermission(vid: Int, pid: Int, serialNumber: String?) {
            this@MainActivity.requestUsbPermission(vid, pid, serialNumber)
        }

        @JavascriptInterface
        fun requestBatteryOptimization() {
            val ctx = this@MainActivity
            try {
                val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                val isIgnoring = powerManager.isIgnoringBatteryOptimizations(ctx.packageName)

                // The system exemption dialog opens only when the app is not yet exempt; any
                // failure, including from startActivity, is logged and not reported to the page.
                if (!isIgnoring) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:${ctx.packageName}")
                    }
                    ctx.startActivity(intent)
                    Log.i(TAG, "Battery optimization request started")
                } else {
                    Log.i(TAG, "Battery optimizations already disabled")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to request battery optimization exemption", e)
            }
        }

        @JavascriptInterface
        fun isBatteryOptimizationDisabled(): Boolean {
            val ctx = this@MainActivity
            // Any failure is reported as false, the same answer as not being exempt.
            return try {
                val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                powerManager.isIgnoringBatteryOptimizations(ctx.packageName)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to check battery optimization status", e)
                false
            }
        }

        @JavascriptInterface
        fun openChappaPOS() {
            val ctx = this@MainActivity
            try {
                // The class is looked up by name at run time, so this compiles whether or not it
                // exists; when it is absent the call only logs a warning.
                val chappaClass = Class.forName("cool.ceapa.fiscool.ChappaActivity")
                val intent = Intent(ctx, chappaClass)
                ctx.startActivity(intent)
                Log.i(TAG, "ChappaActivity launched")
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "ChappaActivity not available in this flavor")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to launch ChappaActivity", e)
            }
        }

    }
}
