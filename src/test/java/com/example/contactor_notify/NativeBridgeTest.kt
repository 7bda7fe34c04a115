/*
 * Calls each NativeBridge method the way the Dart UI would and checks the effects: what the watch
 * received, which services and screens were opened, and what the event sink got. Every test starts
 * from a launched app, so a BleSenderService controller already exists, and each host.call runs
 * the loopers until idle before it returns.
 */
package com.example.contactor_notify

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowNotificationListenerService
import smartwatch.SmartWatch

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val host = Host().apply { userSetup(); launch() }

    /**
     * Reduces everything the watch decoded to sender and text pairs, across all batches.
     */
    private fun sent() = host.watch.batches.flatten().map { it.sender to it.text }

    @Test
    fun serverUrlsAreWrittenTrimmedOneAfterAnother() {
        host.watch.switchOn()
        // Surrounding spaces are trimmed before the URL is written.
        assertEquals(true, host.call("sendServerUrl", mapOf("url" to " https://a.example/x ")))
        assertEquals(true, host.call("sendServerUrl", mapOf("url" to "https://b.example")))

        assertEquals(listOf("https://a.example/x", "https://b.example"), host.watch.urls)
    }

    @Test
    fun aUrlIsWrittenWhileANotificationBatchStartsBesideIt() {
        host.watch.switchOn()
        host.call("addKnownMacAddress", mapOf("mac" to SmartWatch.ADDRESS))
        // The URL and a notification are sent back to back; each must arrive exactly once. The
        // notification intent carries no sender, and the watch receives "Test" in its place.
        host.app.sendBroadcast(Intent(BleSenderService.ACTION_SEND_SERVER_URL).setPackage(host.app.packageName).putExtra("url", "https://a.example"))
        host.app.sendBroadcast(Intent(BleSenderService.ACTION_SEND_NOTIFICATION).setPackage(host.app.packageName)
            .putExtra("type", 2).putExtra("text", "Hi"))
        host.runUntilIdle()

        assertEquals(listOf("https://a.example"), host.watch.urls)
        assertEquals(listOf("Test" to "Hi"), sent())
    }

    @Test
    fun statusBroadcastsReachTheSinkAsMaps() {
        host.listen()
        // Sent without a target package, yet still delivered. A missing "package" extra appears as
        // "" in the map.
        host.app.sendBroadcast(Intent(BleSenderService.ACTION_UPDATE_UI).putExtra("status", "scanning"))
        host.app.sendBroadcast(Intent(BleSenderService.ACTION_UPDATE_UI).putExtra("event", "notification")
            .putExtra("timestamp", 7L).putExtra("type", 2).putExtra("title", "Bob").putExtra("text", "Hi").putExtra("sent", true))
        host.runUntilIdle()

        assertEquals(listOf(
            mapOf("event" to "status", "status" to "scanning"),
            mapOf("event" to "notification", "timestamp" to 7L, "type" to 2, "package" to "", "title" to "Bob", "text" to "Hi", "sent" to true),
        ), host.events)
    }

    @Test
    fun startAndStopServiceControlTheBleService() {
        assertEquals(true, host.call("stopService"))
        // Host sets bleService to null once it has destroyed a stopped service.
        assertNull(host.bleService)
        assertEquals(true, host.call("startService"))
        // The count of two includes the start made by launch.
        assertEquals(2, host.started.size)
        assertEquals(1, host.stopped.size)
    }

    @Test
    fun notificationAccessIsReportedOpenedAndRebound() {
        // Taken as a baseline, since launch has already requested one rebind.
        val rebinds = ShadowNotificationListenerService.getRebindRequestCount()
        assertEquals(true, host.call("isNotificationListenerEnabled"))
        assertEquals(true, host.call("openNotificationListenerSettings"))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
        assertEquals(true, host.call("rebindNotificationListener"))
        // The calls since the baseline add two rebind requests in total.
        assertEquals(rebinds + 2, ShadowNotificationListenerService.getRebindRequestCount())

        // Access granted to another component counts as not enabled.
        Settings.Secure.putString(host.app.contentResolver, "enabled_notification_listeners", "com.other/.Listener")
        assertEquals(false, host.call("isNotificationListenerEnabled"))
    }

    @Test
    fun batteryOptimisationIsReportedAndItsDialogOpenedForThisPackage() {
        assertEquals(false, host.call("isIgnoringBatteryOptimizations"))
        shadowOf(host.app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(host.app.packageName, true)
        assertEquals(true, host.call("isIgnoringBatteryOptimizations"))

        assertEquals(true, host.call("requestIgnoreBatteryOptimizations"))
        val dialog = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.action)
        // The dialog targets this app's own package, through a package: URI.
        assertEquals(Uri.parse("package:com.example.contactor_notify"), dialog.data)
    }

    @Test
    fun testNotificationsAreSentLikeRealOnes() {
        host.watch.switchOn()
        host.call("sendTestNotification", mapOf("type" to 3, "text" to "Hello"))
        host.call("sendTestBatch", mapOf("count" to 2, "type" to 2, "text" to "B"))

        // Compared as a set, because the order of arrival across batches is not fixed. Batch items
        // are numbered from 0 in both sender and text.
        assertEquals(setOf("Test" to "Hello", "Test 0" to "B #0", "Test 1" to "B #1"), sent().toSet())
    }

    @Test
    fun bluetoothStateIsFalseWhenOffOrMissing() {
        assertEquals(true, host.call("isBluetoothEnabled"))
        shadowOf((host.app.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter).setEnabled(false)
        assertEquals(false, host.call("isBluetoothEnabled"))
        // An adapter that is missing also answers false, not an error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(false, host.call("isBluetoothEnabled"))
    }

    @Test
    fun aKnownAddressIsConnectedDirectlyAndTheLastOneSurvivesARestart() {
        host.watch.switchOn()
        // A lowercase address is accepted. Zero scans show that the watch was connected directly.
        assertEquals(true, host.call("addKnownMacAddress", mapOf("mac" to SmartWatch.ADDRESS.lowercase())))
        host.call("sendTestNotification", mapOf("text" to "One"))
        assertEquals(0, host.watch.scansAnswered)

        host.call("stopService")
        // The statics are cleared as a new process would have them; the second send still needs no
        // scan, so the address outlives them.
        BleSenderService.s_lastConnectedMac = null
        BleSenderService.s_knownMacAddresses.clear()
        host.call("startService")
        host.call("sendTestNotification", mapOf("text" to "Two"))
        assertEquals(listOf("One", "Two"), sent().map { it.second })
        assertEquals(0, host.watch.scansAnswered)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        assertEquals("notImplemented", host.call("selfDestruct"))
    }

    @Test
    fun blankUrlAndNullMacAnswerFalseAndSendNothing() {
        host.watch.switchOn()
        assertEquals(false, host.call("sendServerUrl", mapOf("url" to "  ")))
        assertEquals(false, host.call("sendServerUrl"))
        // Each of these three calls answers false and stores nothing.
        assertEquals(false, host.call("addKnownMacAddress", mapOf("mac" to null)))

        assertEquals(emptyList<String>(), host.watch.urls)
        assertEquals(emptySet<String>(), BleSenderService.s_knownMacAddresses)
    }

    @Test
    fun testBatchCountIsClampedToOneToFive() {
        host.watch.switchOn()
        // A count of 9 is clamped to 5, and a count of 0 is raised to 1, giving the single item "Z
        // #0".
        host.call("sendTestBatch", mapOf("count" to 9))
        assertEquals(5, sent().size)
        host.call("sendTestBatch", mapOf("count" to 0, "text" to "Z"))
        assertEquals(listOf("Test 0" to "Z #0"), sent().filter { it.second.startsWith("Z") })
    }

    @Test
    fun statusReachesTheSinkOnlyBetweenListenAndCancel() {
        fun status(name: String) {
            host.app.sendBroadcast(Intent(BleSenderService.ACTION_UPDATE_UI).putExtra("status", name))
            host.runUntilIdle()
        }
        status("before")
        host.listen()
        status("during")
        host.cancel()
        status("after")

        // Only the status sent while the stream was open reaches events.
        assertEquals(listOf(mapOf("event" to "status", "status" to "during")), host.events)
    }
}
