/*
 * Robolectric tests that start MainActivity from the launcher intent and drive it as the page and
 * the system would. launch grants permissions before setup; web and bridge reach the WebView and
 * the object it exposes as Android. plugIn puts a proxy in place of the USB service and collects
 * the permission requests it gets. answer plays the system's reply through a recorded
 * PendingIntent, and usbAnswer runs the main looper and reads what reached the page. Results are
 * read from shadows: started activities, posted notifications, evaluated JavaScript and the log.
 */
package cool.ceapa.fiscool

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.graphics.Insets
import android.hardware.usb.IUsbManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbManager.EXTRA_DEVICE
import android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName
    /**
     * Same id as OreoApi's CHANNEL_ID; the notification tests find the channel by it.
     */
    private val channel = "fiscool_usb_permissions"
    /**
     * Action of the permission PendingIntent; followsLifeCycle also sends it by hand after
     * destroy.
     */
    private val usbAction = "cool.ceapa.fiscool.USB_PERMISSION"
    /**
     * usbDevice gives every device these ids, so a request for pid + 1 matches nothing plugged in.
     */
    private val vid = 1027
    private val pid = 24577

    private fun launch(vararg granted: String): ActivityController<MainActivity> {
        // Grants go on the application's shadow before setup, because the activity asks for
        // missing permissions while it starts.
        shadowOf(app).grantPermissions(*granted)
        val intent = app.packageManager.getLaunchIntentForPackage(pkg)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Started with every runtime permission granted, so no permission request is pending. */
    private fun ready() = launch(POST_NOTIFICATIONS, BLUETOOTH_CONNECT, BLUETOOTH_SCAN).get()

    /**
     * Assumes the WebView is the first child of the content view; a wrapping layout would break
     * the cast.
     */
    private fun MainActivity.web() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * The object the activity registered under the name Android; tests call it straight from the
     * test thread in place of the page.
     */
    private fun MainActivity.bridge() = shadowOf(web()).getJavascriptInterface("Android") as MainActivity.AndroidInterface

    /**
     * Runs what was posted to the main looper, so answers the activity posts reach the WebView
     * before they are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Entries read as priority/message, where 4 is Log.INFO and 5 is Log.WARN.
     */
    private fun logs(tag: String = "FisCool") = ShadowLog.getLogsForTag(tag).map { "${it.type}/${it.msg}" }

    /** "granted vid pid" last handed to the page's __usbPermissionCallback, or null; then forgotten. */
    private fun MainActivity.usbAnswer(): String? {
        idle()
        val js = shadowOf(web()).lastEvaluatedJavascript.orEmpty()
        // Evaluating an empty script makes it the last one, so a later call finds no stale
        // callback to match.
        web().evaluateJavascript("", null)
        // A script containing __usbPermissionCallback({ granted: true, vid: 1027, pid: 24577 })
        // yields "true 1027 24577"; only the last evaluated script is searched.
        val call = Regex("""__usbPermissionCallback\(\{\s*granted: (\w+),\s*vid: (\d+),\s*pid: (\d+)\s*}\)""")
        return call.find(js)?.groupValues?.drop(1)?.joinToString(" ")
    }

    private fun usbDevice(serial: String) = UsbDevice.Builder(
        "/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "FTDI", "AMEF", "1.0",
        arrayOf<UsbConfiguration>(), serial, false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        // The reader answers every package with serial, so the app sees this serial and compares
        // it with the one the page passes.
        override fun getSerial(packageName: String?) = serial
    })

    /** Plugs [device] in and records the system permission requests as (device, package, PendingIntent). */
    private fun MainActivity.plugIn(device: UsbDevice, permitted: Boolean): List<Array<Any?>> {
        val manager = getSystemService(UsbManager::class.java)!!
        // permitted sets the answer the shadow gives when the app asks whether it may use the
        // device.
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted)
        val requests = mutableListOf<Array<Any?>>()
        // The proxy records the arguments of each requestDevicePermission call and returns null
        // for every call.
        val service = Proxy.newProxyInstance(IUsbManager::class.java.classLoader, arrayOf(IUsbManager::class.java)) { _, m, args ->
            if (m.name == "requestDevicePermission") requests += args
            null
        }
        // Swapping the manager's private service sends its binder calls to the proxy. The returned
        // list stays live, so later requests still show up in it.
        ReflectionHelpers.setField(manager, "mService", service)
        return requests
    }

    /** The system's answer: it fills the device and the verdict into the app's PendingIntent. */
    private fun answer(pi: Any?, device: UsbDevice?, granted: Boolean) =
        (pi as PendingIntent).send(app, 0, Intent().putExtra(EXTRA_DEVICE, device).putExtra(EXTRA_PERMISSION_GRANTED, granted))

    @Test
    fun startsFromLauncherIntent() {
        // Nothing granted, so both permission groups are missing when the activity starts.
        val activity = launch().get()
        assertTrue(activity.isResumed)
        // The channel exists even before the notification permission is granted.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(channel))
        assertTrue(shadowOf(activity.web()).getJavascriptInterface("Android") is MainActivity.AndroidInterface)
        // Nothing granted: the notification request (shown first) and the Bluetooth one.
        val dialog = shadowOf(activity).nextStartedActivityForResult
        // 1001 and 1002 are the codes logsPermissionAnswers feeds back to
        // onRequestPermissionsResult.
        assertEquals(1001, dialog.requestCode)
        assertEquals(listOf(POST_NOTIFICATIONS), dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        val bluetooth = shadowOf(activity).lastRequestedPermission
        assertEquals(1002, bluetooth.requestCode)
        assertEquals(listOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), bluetooth.requestedPermissions.toList())
        // Everything granted: nothing is asked for.
        val all = ready()
        assertTrue(all.isResumed)
        assertNull(shadowOf(all).lastRequestedPermission)
    }

    @Test
    fun asksOnlyForMissingBluetoothPermission() {
        // With notifications and connect granted, only the missing scan permission is asked for,
        // still under 1002.
        val request = shadowOf(launch(POST_NOTIFICATIONS, BLUETOOTH_CONNECT).get()).lastRequestedPermission
        assertEquals(1002, request.requestCode)
        assertEquals(listOf(BLUETOOTH_SCAN), request.requestedPermissions.toList())
    }

    @Test
    fun passesSystemBarInsetsToCssAndNative() {
        val web = ready().web()
        // Insets.of takes left, top, right, bottom, so the bars are left 8, top 96, right 16,
        // bottom 48; the 700-pixel IME inset must not leak into them.
        val insets = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(8, 96, 16, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700))
            .build()
        web.dispatchApplyWindowInsets(insets)
        val js = shadowOf(web).lastEvaluatedJavascript
        // The line const a = 96 / density; maps a to 96, and setProperty('--sysbar-top', a + 'px')
        // then maps top to 96. Raw pixel numbers are compared, not density-scaled values.
        val px = Regex("""const (\w) = (\d+) / density;""").findAll(js).associate { it.groupValues[1] to it.groupValues[2] }
        val css = Regex("""setProperty\('--sysbar-(\w+)', (\w) \+ 'px'\)""").findAll(js)
            .associate { it.groupValues[1] to px[it.groupValues[2]] }
        assertEquals(mapOf("top" to "96", "bottom" to "48", "left" to "8", "right" to "16"), css)
        // The native update must not have reported a failure.
        assertTrue(logs().none { "Failed to update insets via JNI" in it })
        assertEquals(Color.TRANSPARENT, shadowOf(web).backgroundColor)
    }

    @Test
    fun logsPageMessagesUnderJsTag() {
        ready().bridge().log("usb", "device attached")
        // log(tag, msg) writes msg at INFO under JS_ followed by the tag.
        assertEquals(listOf("4/device attached"), logs("JS_usb"))
    }

    @Test
    fun postsUsbPermissionNotificationOnlyWithPermission() {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // This activity lacks the notification permission, so nothing may be posted.
        launch().get().bridge().sendUsbPermissionNotification("Casa AMEF")
        assertTrue(manager.allNotifications.isEmpty())

        ready().bridge().sendUsbPermissionNotification("Casa AMEF")
        val n = manager.allNotifications.single()
        assertEquals(channel, n.channelId)
        // The device name sits in the text inside double quotes.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("\"Casa AMEF\""))
        assertEquals(2131165332, n.smallIcon.resId)
        assertEquals("ic_notification", app.resources.getResourceEntryName(n.smallIcon.resId))
        // Auto-cancel removes the notification on tap, and the tap opens MainActivity.
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
        val tap = shadowOf(n.contentIntent)
        assertTrue(tap.isActivity)
        assertEquals(ComponentName(app, MainActivity::class.java), tap.savedIntent.component)
    }

    @Test
    fun requestsUsbPermissionAndPassesAnswerToPage() {
        val activity = ready()
        val device = usbDevice("A1")
        // permitted = false makes the activity ask the system.
        val requests = activity.plugIn(device, permitted = false)
        activity.bridge().requestUsbPermission(vid, pid, "A1")
        // Each request is device, package, PendingIntent; exactly one is expected.
        val (asked, _, pi) = requests.single()
        assertSame(device, asked)
        // The reply must come back as a broadcast with the app's action, limited to the app's own
        // package.
        val broadcast = shadowOf(pi as PendingIntent)
        assertTrue(broadcast.isBroadcast)
        assertEquals(usbAction, broadcast.savedIntent.action)
        assertEquals(pkg, broadcast.savedIntent.`package`)
        answer(pi, device, granted = true)
        // A granted verdict reaches the page as true with the device's ids.
        assertEquals("true $vid $pid", activity.usbAnswer())
    }

    @Test
    fun usbPermissionBranches() {
        val activity = ready()
        val page = activity.bridge()
        val device = usbDevice("A1")
        val requests = activity.plugIn(device, permitted = false)
        // No device with these ids, or a serial that differs: nothing asked, the page is told they are denied.
        page.requestUsbPermission(vid, pid + 1, null)
        // For pid + 1 no device matches: the page hears false with the ids it asked for.
        assertEquals("false $vid ${pid + 1}", activity.usbAnswer())
        // The ids match, but serial B2 differs from A1, so this too is answered false.
        page.requestUsbPermission(vid, pid, "B2")
        assertEquals("false $vid $pid", activity.usbAnswer())
        // Neither mismatch reached the system.
        assertTrue(requests.isEmpty())
        // Without a serial the ids suffice; a denial reaches the page.
        page.requestUsbPermission(vid, pid, null)
        // Index 2 is the PendingIntent the system would answer through.
        val pi = requests.single()[2]
        answer(pi, device, granted = false)
        assertEquals("false $vid $pid", activity.usbAnswer())
        // An answer that names no device tells the page nothing.
        answer(pi, null, granted = true)
        // Null, because the empty script usbAnswer left last time is still the last one evaluated.
        assertNull(activity.usbAnswer())
        // A device the app may already use: granted at once, no system request.
        activity.plugIn(device, permitted = true)
        page.requestUsbPermission(vid, pid, "A1")
        assertEquals("true $vid $pid", activity.usbAnswer())
        // plugIn installed a fresh proxy with its own list, so requests staying at one shows the
        // permitted device never went to the system.
        assertEquals(1, requests.size)
    }

    @Test
    fun asksForBatteryExemptionOnlyWhileNotExempt() {
        val activity = ready()
        val page = activity.bridge()
        // Not exempt yet: the request opens the system's battery exemption screen for this
        // package.
        page.requestBatteryOptimization()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.action)
        assertEquals(Uri.parse("package:cool.ceapa.fiscool"), settings.data)
        assertFalse(page.isBatteryOptimizationDisabled())

        // Once the shadow reports the package exempt, the request starts nothing and the query
        // turns true.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(pkg, true)
        page.requestBatteryOptimization()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(page.isBatteryOptimizationDisabled())
    }

    @Test
    fun openChappaPosStartsNothingInThisFlavor() {
        val activity = ready()
        // In this flavor openChappaPOS must neither start an activity nor finish this one.
        activity.bridge().openChappaPOS()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(activity.isResumed && !activity.isFinishing)
    }

    @Test
    fun backAsksPageAndMovesTaskBackOnlyOnTrue() {
        val activity = ready()
        val web = shadowOf(activity.web())
        // The callback gets the script's result as JSON: false, the string "true" in quotes, and
        // the boolean true. Only the last moves the task back.
        for (result in listOf("false", "\"true\"", "true")) {
            // Checked at the start of each round, so the false and the quoted answers are shown to
            // leave the task in front.
            assertFalse(shadowOf(activity).isTaskMovedToBack)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            assertTrue(web.lastEvaluatedJavascript.contains("window.androidBackCallback()"))
            web.lastEvaluatedJavascriptCallback.onReceiveValue(result)
            // Back never finishes the activity; it only asks the page and at most moves the task.
            assertFalse(activity.isFinishing)
        }
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun logsPermissionAnswers() {
        val activity = ready()
        val bluetooth = arrayOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        // Answers under 1001 are logged as notification results and those under 1002 as Bluetooth
        // ones; a grant logs at INFO, anything else at WARN.
        activity.onRequestPermissionsResult(1001, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(1001, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
        // An empty result, as after a cancelled request, counts as denied.
        activity.onRequestPermissionsResult(1001, arrayOf(), intArrayOf())
        activity.onRequestPermissionsResult(1002, bluetooth, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        // One denial among the Bluetooth answers makes the whole group denied.
        activity.onRequestPermissionsResult(1002, bluetooth, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        activity.onRequestPermissionsResult(1002, arrayOf(), intArrayOf())
        val expected = listOf(
            "4/Notification permission granted", "5/Notification permission denied", "5/Notification permission denied",
            "4/Bluetooth permissions granted", "5/Bluetooth permissions denied", "5/Bluetooth permissions denied",
        )
        assertEquals(expected, logs().filter { "permission" in it })
    }

    @Test
    fun followsLifeCycle() {
        val controller = launch(POST_NOTIFICATIONS, BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        // setup passed start once, so initialize logged exactly once for MainActivity.
        assertEquals(listOf("4/Flavor initialized for MainActivity (ChappaPOS not included)"), logs("FlavorConfig"))
        controller.pause().stop()
        assertEquals("4/Flavor cleaned up for MainActivity", logs("FlavorConfig").drop(1).single())
        controller.destroy()
        // After destroy, a permission broadcast naming a device must not be acted on: nothing
        // about USB permission is logged.
        val late = Intent(usbAction).setPackage(pkg).putExtra(EXTRA_DEVICE, usbDevice("A1"))
        app.sendBroadcast(late.putExtra(EXTRA_PERMISSION_GRANTED, true))
        idle()
        assertTrue(logs().none { "USB permission" in it })
    }
}
