package com.example.contactor_notify

import android.content.Context
import android.content.Intent
import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import smartwatch.SmartWatch
import smartwatch.SmartWatch.Item

@RunWith(RobolectricTestRunner::class)
class BleSenderServiceTest {
    private val host = Host().apply { userSetup() }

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
        assertEquals(listOf("queued", "scanning", "connecting", "sending", "sent"), events.mapNotNull { it["status"] }.distinct())
        assertEquals(listOf(false, true), events.filter { it["event"] == "notification" }.map { it["sent"] }.distinct())
    }

    @Test
    fun payloadHoldsEachItemWithItsLengthAndTruncatesTextByCharsThenWholeUtf8Sequences() {
        host.launch()
        val service = host.bleService!!.get()
        val payload = service.buildBatchPayload(listOf(BleSenderService.PendingNotification(1, 0x01020304L, 3, "Al", "Hi")))
        assertArrayEquals(byteArrayOf(1, 11, 4, 3, 2, 1, 3, 'A'.code.toByte(), 'l'.code.toByte(), 0, 'H'.code.toByte(), 'i'.code.toByte(), 0), payload)

        val long = SmartWatch.decode(service.buildBatchPayload(listOf(
            BleSenderService.PendingNotification(2, 5L, 2, "€".repeat(30), "x".repeat(40)))))
        assertEquals(Item(5L, 2, "€".repeat(21), "x".repeat(30)), long.single())
    }

    @Test
    fun textIsCleanedAndBlankTextAndCallSenderGetDefaults() {
        host.watch.switchOn()
        host.launch()
        queue(2, "Ann\u200D", "  Hi \uD83D\uDE00\uFE0F\n there ", 3)
        queue(2, "Ben", " ", 2)
        queue(1, "", "", 1)
        host.runUntilIdle()

        assertEquals(listOf(Item(3, 2, "Ann", "Hi ? there"), Item(2, 2, "Ben", ":)(:"), Item(1, 1, "Звонок", "входящий звонок")),
            host.watch.batches.flatten().sortedByDescending { it.timestamp })
    }

    @Test
    fun atMostFiftyStayPendingAndAFailedBatchIsTriedAgainOldestFirst() {
        host.launch()
        for (timestamp in 1L..52L) queue(2, "S$timestamp", "T$timestamp", timestamp)
        host.runUntilIdle(limitMs = 60_000L)
        assertEquals(0, host.watch.batches.size)

        host.watch.switchOn()
        host.runUntilIdle(limitMs = 3_600_000L)
        assertEquals((7L downTo 3L).toList(), host.watch.batches.first().map { it.timestamp })
        assertEquals((3L..52L).toList(), host.watch.batches.flatten().map { it.timestamp }.sorted())
        assertEquals(10, host.watch.batches.size)
    }
}
