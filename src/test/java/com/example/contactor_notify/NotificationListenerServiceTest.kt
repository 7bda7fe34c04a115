/*
 * Posts notifications to a connected NotificationListenerService and checks which of them it
 * forwards as ACTION_NEW_NOTIFICATION broadcasts, and with what type, title and text. Other tests
 * check the repeat window on the fake clock and the rebind requests made by the listener's
 * NotifyPing thread while it is disconnected.
 */
package com.example.contactor_notify

import android.app.Notification
import android.app.Person
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNotificationListenerService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationListenerServiceTest {
    private val host = Host().apply { userSetup(); launch(); connectListener() }

    /**
     * Counts every forward sent since the test started, read from the broadcasts Robolectric has
     * recorded.
     */
    private fun forwarded(): List<Intent> =
        shadowOf(host.app).broadcastIntents.filter { it.action == NotificationListenerService.ACTION_NEW_NOTIFICATION }

    private fun post(pkg: String, title: String, text: String, sender: String? = null, extras: (Notification.Builder) -> Unit = {}) =
        host.post(host.notification(pkg, title, text, sender, extras))

    private fun assertForwarded(type: Int, title: String, text: String) {
        val intent = forwarded().last()
        assertEquals(type, intent.getIntExtra("type", -1))
        assertEquals(title, intent.getStringExtra("title"))
        assertEquals(text, intent.getStringExtra("text"))
    }

    @Test
    fun mappedNotificationIsForwardedWithItsSender() {
        post("com.google.android.apps.messaging", "Mom", "Dinner at 7")

        assertEquals(1, forwarded().size)
        // A message from this package is forwarded as type 3, with the notification title as the
        // sender.
        assertForwarded(3, "Mom", "Dinner at 7")
    }

    @Test
    fun messagingStyleSenderIsTheMessageAuthor() {
        post("org.telegram.messenger", "Family", "See you at 6", sender = "Alice")

        // The forwarded sender is the message author, not the conversation title "Family".
        assertForwarded(4, "Alice", "See you at 6")
    }

    @Test
    fun ownUnmappedAndEmptyNotificationsAreDropped() {
        post(host.app.packageName, "Contactor Notify", "Waiting for watch...")
        post("com.example.game", "Lives", "Your lives are full")
        post("com.whatsapp", "", "")

        // The app's own notifications, unmapped packages and empty notifications produce no
        // forward.
        assertEquals(0, forwarded().size)
    }

    @Test
    fun statusNoiseAndCountSummariesAreDropped() {
        post("com.whatsapp", "WhatsApp", "Checking for new messages")
        post("org.telegram.messenger", "Telegram", "5 messages from 2 chats")
        post("com.google.android.dialer", "Missed calls", "Dad")

        assertEquals(0, forwarded().size)
    }

    @Test
    fun messengerCallsAreSentAsCalls() {
        // The call is recognised from the text alone, and is then forwarded as type 1.
        post("com.whatsapp", "Bob", "Incoming voice call")
        assertForwarded(1, "Bob", "Incoming voice call")

        // In this case the call is recognised from the video_call extra, not from the text.
        post("org.telegram.messenger", "Carol", "Tap to join") { it.addExtras(Bundle().apply { putBoolean("video_call", true) }) }
        assertForwarded(1, "Carol", "Tap to join")
    }

    @Test
    fun dialerSenderComesFromTheCallPersonThenThePeopleListSkippingSelfNames() {
        post("com.google.android.dialer", "Incoming call", "Mobile") {
            it.addExtras(Bundle().apply { putParcelable(Notification.EXTRA_CALL_PERSON, Person.Builder().setName("Dad").build()) })
        }
        assertForwarded(1, "Dad", "Mobile")

        // With no call person present, the self name "You" in the people list is skipped in favour
        // of "Dana".
        post("com.android.incallui", "Incoming call", "Work") {
            it.addPerson(Person.Builder().setName("You").build()).addPerson(Person.Builder().setName("Dana").build())
        }
        assertForwarded(1, "Dana", "Work")
    }

    /**
     * Instrumenting the app's package routes its clock reads to Robolectric's fake time, which
     * idleFor advances.
     */
    @Test
    @Config(instrumentedPackages = ["com.example.contactor_notify"])
    fun aRepeatWithinSixtySecondsIsDroppedAndOneAfterItForwarded() {
        // Posted straight to the listener, so that only the clock moves between the posts.
        fun postHi() = host.listener!!.get().onNotificationPosted(host.notification("com.whatsapp", "Bob", "Hi"))
        postHi()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        postHi()
        assertEquals(1, forwarded().size)

        // The repeat window is 60 seconds: a repeat 59 seconds after the first post is dropped,
        // while one at 59 + 1 = 60 seconds is forwarded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        postHi()
        assertEquals(2, forwarded().size)
    }

    @Test
    fun rebindIsRequestedEveryThirtySecondsWhileNeverConnectedAndAtOnceOnDisconnectUntilDestroyed() {
        fun pings() = Thread.getAllStackTraces().keys.filter { it.name == "NotifyPing" }.toSet()
        // Host has already started one NotifyPing thread, so the set difference isolates the
        // thread of this listener.
        val others = pings()
        val controller = Robolectric.buildService(NotificationListenerService::class.java).create()
        val listener = controller.get()
        val ping = (pings() - others).single()
        val before = ShadowNotificationListenerService.getRebindRequestCount()
        fun thirtySeconds() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            // The ping looper must be run by hand, since only the main looper moves with idleFor.
            ShadowLooper.getAllLoopers().filter { it.thread.name == "NotifyPing" && it.thread.isAlive }.forEach { shadowOf(it).idle() }
        }

        thirtySeconds()
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount())
        listener.onListenerConnected()
        thirtySeconds()
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount())
        listener.onListenerDisconnected()
        // A disconnect requests a rebind at once, without waiting for the 30-second tick.
        assertEquals(before + 2, ShadowNotificationListenerService.getRebindRequestCount())

        controller.destroy()
        // Destroying the listener ends its ping thread; the join waits up to 10 seconds of real
        // time.
        ping.join(10_000L)
        assertFalse(ping.isAlive)
    }
}
