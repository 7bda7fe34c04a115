package com.example.contactor_notify

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import smartwatch.SmartWatch
import smartwatch.SmartWatch.Item

@RunWith(RobolectricTestRunner::class)
class BleSenderServiceTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh Host, whose
     * constructor also empties the service's static addresses.
     */
    private val host = Host().apply { userSetup() }

    /**
     * Items queued within one test are told apart by their timestamp.
     */
    private fun queue(type: Int, sender: String, text: String, timestamp: Long = 1_700_000_000L) {
        host.app.sendBroadcast(Intent(BleSenderService.ACTION_SEND_NOTIFICATION).setPackage(host.app.packageName)
            .putExtra("type", type).putExtra("package", sender).putExtra("text", text).putExtra("timestamp", timestamp))
    }

    @Test
    fun aCapturedNotificationIsWrittenToTheWatchFoundByScan() {
        host.watch.switchOn()
        host.launch()
        host.listen()
        host.app.sendBroadcast(Intent(NotificationListenerService.ACTION_NEW_NOTIFICATION).setPackage(host.app.packageName)
            .putExtra("type", 2).putExtra("title", "Bob").putExtra("text", "Hi there").putExtra("timestamp", 1_700_000_000L))
        host.runUntilIdle()

        assertEquals(listOf(listOf(Item(1_700_000_000L, 2, "Bob", "Hi there"))), host.watch.batches)
        assertEquals(1, host.watch.scansAnswered)
        assertEquals(SmartWatch.ADDRESS, host.app.getSharedPreferences("BleSenderPrefs", Context.MODE_PRIVATE).getString("last_connected_mac", null))
        val events = host.events.map { it as Map<*, *> }
        // distinct keeps first appearances, so this fixes the order in which the statuses first
        // occur; the notification event is reported unsent before it is reported sent.
        assertEquals(listOf("queued", "scanning", "connecting", "sending", "sent"), events.mapNotNull { it["status"] }.distinct())
        assertEquals(listOf(false, true), events.filter { it["event"] == "notification" }.map { it["sent"] }.distinct())
    }

    @Test
    fun payloadHoldsEachItemWithItsLengthAndTruncatesTextByCharsThenWholeUtf8Sequences() {
        host.launch()
        // launch has already started the service through Host, so the payload builder can be
        // called directly, without Bluetooth.
        val service = host.bleService!!.get()
        val payload = service.buildBatchPayload(listOf(BleSenderService.PendingNotification(1, 0x01020304L, 3, "Al", "Hi")))
        assertArrayEquals(byteArrayOf(1, 11, 4, 3, 2, 1, 3, 'A'.code.toByte(), 'l'.code.toByte(), 0, 'H'.code.toByte(), 'i'.code.toByte(), 0), payload)

        val long = SmartWatch.decode(service.buildBatchPayload(listOf(
            BleSenderService.PendingNotification(2, 5L, 2, "€".repeat(30), "x".repeat(40)))))
        // Thirty euro signs are 90 UTF-8 bytes and come back as 10, which is 30 bytes; an 11th
        // would make 33. The 40-letter text comes back as 30 characters.
        assertEquals(Item(5L, 2, "€".repeat(10), "x".repeat(30)), long.single())
    }

    @Test
    fun fiveLongCyrillicNotificationsFitOneWrite() {
        host.watch.switchOn()
        host.launch()
        for (timestamp in 1L..5L) queue(2, "Ж".repeat(40), "Щ".repeat(40), timestamp)
        host.runUntilIdle()

        assertEquals(listOf(5), host.watch.batches.map { it.size })
        // Each Ж is two UTF-8 bytes, so the sender keeps 32 bytes, while the text keeps 30
        // letters, which is 60 bytes.
        assertEquals(Item(5L, 2, "Ж".repeat(16), "Щ".repeat(30)), host.watch.batches.single().first())
    }

    @Test
    fun textIsCleanedAndBlankTextAndCallSenderGetDefaults() {
        host.watch.switchOn()
        host.launch()
        queue(2, "Ann\u200D", "  Hi \uD83D\uDE00\uFE0F\n there ", 3)
        queue(2, "Ben", " ", 2)
        queue(1, "", "", 1)
        host.runUntilIdle()

        // Sorting keeps the check independent of how the items were split into batches. The
        // expected values show the trailing invisible character dropped, the emoji becoming one
        // "?", the line break and spaces collapsed and trimmed, blank text replaced, and an empty
        // call given defaults.
        assertEquals(listOf(Item(3, 2, "Ann", "Hi ? there"), Item(2, 2, "Ben", ":)(:"), Item(1, 1, "Звонок", "входящий звонок")),
            host.watch.batches.flatten().sortedByDescending { it.timestamp })
    }

    private fun failures() = host.events.count { (it as Map<*, *>)["status"] == "failed" }

    @Test(timeout = 60_000L)
    fun withBluetoothOffAFailedBatchWaitsForTheNextWindow() {
        val adapter = shadowOf((host.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter)
        adapter.setEnabled(false)
        host.watch.switchOn()
        host.launch()
        host.listen()
        queue(2, "Ann", "Hi")
        host.runUntilIdle(limitMs = 60_000L)
        // With Bluetooth off, seven attempts fail within 60 seconds of fake time.
        assertEquals(7, failures())

        adapter.setEnabled(true)
        host.runUntilIdle()
        assertEquals(listOf(listOf(Item(1_700_000_000L, 2, "Ann", "Hi"))), host.watch.batches)
    }

    @Test
    fun aRefusedConnectionFailsOnceAndTheBatchIsSentOnceInTheNextWindow() {
        // A single refused connection yields one failure and exactly one delivery, so the retry
        // neither duplicates nor loses the item.
        host.watch.refusals = 1
        host.watch.switchOn()
        host.launch()
        host.listen()
        queue(2, "Ann", "Hi")
        host.runUntilIdle()

        assertEquals(1, failures())
        assertEquals(listOf(listOf(Item(1_700_000_000L, 2, "Ann", "Hi"))), host.watch.batches)
    }

    @Test
    fun aWatchLackingItsServiceGetsTheBatchOnceItOffersIt() {
        host.watch.offersService = false
        host.watch.switchOn()
        host.launch()
        queue(2, "Ann", "Hi")
        host.runUntilIdle(limitMs = 5_000L)
        assertEquals(0, host.watch.batches.size)

        host.watch.offersService = true
        host.runUntilIdle()
        assertEquals(listOf(listOf(Item(1_700_000_000L, 2, "Ann", "Hi"))), host.watch.batches)
    }

    @Test
    fun aWatchAtANewAddressIsFoundByScanOnceTheRememberedOneFails() {
        val prefs = host.app.getSharedPreferences("BleSenderPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("last_connected_mac", "5A:57:00:00:00:99").commit()
        host.watch.switchOn()
        host.launch()
        queue(2, "Ann", "Hi")
        host.runUntilIdle()

        assertEquals(listOf(listOf(Item(1_700_000_000L, 2, "Ann", "Hi"))), host.watch.batches)
        assertEquals(SmartWatch.ADDRESS, prefs.getString("last_connected_mac", null))
    }

    @Test
    fun atMostFiftyStayPendingAndAFailedBatchIsTriedAgainOldestFirst() {
        host.launch()
        for (timestamp in 1L..52L) queue(2, "S$timestamp", "T$timestamp", timestamp)
        // Of the 52 queued items, only 50 stay pending, so timestamps 1 and 2 are lost. Those 50
        // later go out as 10 batches of 5, and the first batch holds 3 to 7, newest first.
        host.runUntilIdle(limitMs = 60_000L)
        assertEquals(0, host.watch.batches.size)

        host.watch.switchOn()
        host.runUntilIdle(limitMs = 3_600_000L)
        assertEquals((7L downTo 3L).toList(), host.watch.batches.first().map { it.timestamp })
        assertEquals((3L..52L).toList(), host.watch.batches.flatten().map { it.timestamp }.sorted())
        assertEquals(10, host.watch.batches.size)
    }
}
