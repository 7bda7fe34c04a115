// The host's part, played on Robolectric: it sets up the phone as a user has it, launches the app,
// creates and destroys the services the app asks for, connects the notification listener, speaks for
// the Dart UI on the two channels, and runs the loopers on the fake clock until the app is idle.
package example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.Person
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.example.contactor_notify.BleSenderService
import com.example.contactor_notify.MainActivity
import com.example.contactor_notify.NativeBridge
import com.example.contactor_notify.NotificationListenerService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import smartwatch.SmartWatch
import java.util.concurrent.TimeUnit

class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val watch = SmartWatch(app)
    lateinit var activity: MainActivity
    var bleService: ServiceController<BleSenderService>? = null
    var listener: ServiceController<NotificationListenerService>? = null
    val started = mutableListOf<Intent>()
    val stopped = mutableListOf<Intent>()
    val events = mutableListOf<Any?>()
    private var startId = 0

    init {
        // The sandbox keeps the service's statics from one run to the next; a new phone has none.
        BleSenderService.s_lastConnectedMac = null
        BleSenderService.s_knownMacAddresses.clear()
    }

    // What a user has done: Bluetooth on, its permissions granted, notification access granted.
    fun userSetup(notificationAccess: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        if (notificationAccess) {
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, NotificationListenerService::class.java).flattenToString())
        }
    }

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runUntilIdle()
        return activity
    }

    // The system binds the listener once access is granted, and reports the connection.
    fun connectListener() {
        listener = Robolectric.buildService(NotificationListenerService::class.java).create()
        listener!!.get().onListenerConnected()
    }

    private val messenger get() = activity.flutterEngine.dartExecutor.binaryMessenger

    // The Dart UI's method call; answers the result, "error: ..." or "notImplemented".
    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        var answer: Any? = null
        messenger.invokeMethod(NativeBridge.CHANNEL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { answer = "error: $errorMessage" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        runUntilIdle()
        return answer
    }

    // The Dart UI opens the status stream; every event lands in events and goes to onEvent.
    fun listen(onEvent: (Any?) -> Unit = {}) {
        messenger.listen(NativeBridge.EVENT_CHANNEL, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event); onEvent(event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
    }

    fun cancel() = messenger.cancel(NativeBridge.EVENT_CHANNEL, null)

    // A notification as the app PACKAGE posts it; with a sender, a MessagingStyle message from them.
    fun notification(pkg: String, title: String, text: String, sender: String? = null, extras: (Notification.Builder) -> Unit = {}): StatusBarNotification {
        val builder = Notification.Builder(app, "messages").setContentTitle(title).setContentText(text)
        if (sender != null) {
            builder.setStyle(Notification.MessagingStyle(Person.Builder().setName("You").build())
                .setConversationTitle(title)
                .addMessage(text, System.currentTimeMillis(), Person.Builder().setName(sender).build()))
        }
        extras(builder)
        return StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, builder.build(), Process.myUserHandle(), null, System.currentTimeMillis())
    }

    fun post(sbn: StatusBarNotification) {
        listener!!.get().onNotificationPosted(sbn)
        runUntilIdle()
    }

    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        runUntilIdle()
    }

    // Creates each service the app started from the very intent it sent, destroys each it stopped.
    private fun serveStarts() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            started.add(intent)
            if (intent.component?.className != BleSenderService::class.java.name) continue
            val service = bleService ?: Robolectric.buildService(BleSenderService::class.java, intent).create().also {
                // Its worker thread then runs only when runUntilIdle turns to it, so that each run takes one course.
                ShadowLooper.getAllLoopers().filter { it.thread.name == "BleSenderWorker" && it.thread.isAlive }.forEach { shadowOf(it).pause() }
            }
            bleService = service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            stopped.add(intent)
            if (intent.component?.className == BleSenderService::class.java.name) bleService?.destroy()
            bleService = null
        }
    }

    // Runs every looper, moving the clock from one timer to the next, until nothing but the
    // listener's everlasting ping is due, or until limitMs of fake time have passed.
    fun runUntilIdle(limitMs: Long = 600_000L) {
        val end = SystemClock.uptimeMillis() + limitMs
        while (true) {
            serveStarts()
            shadowOf(Looper.getMainLooper()).idle()
            for (looper in ShadowLooper.getAllLoopers()) if (looper.thread.isAlive) shadowOf(looper).idle()
            watch.answerScans()
            serveStarts()
            shadowOf(Looper.getMainLooper()).idle()
            val next = ShadowLooper.getAllLoopers()
                .filter { it.thread.isAlive && it.thread.name != "NotifyPing" }
                .map { shadowOf(it).nextScheduledTaskTime.toMillis() }
                .filter { it > 0 }
                .minOrNull() ?: return
            if (next > end) return
            shadowOf(Looper.getMainLooper()).idleFor(maxOf(next - SystemClock.uptimeMillis(), 0L), TimeUnit.MILLISECONDS)
        }
    }
}
