package com.example.contactor_notify

import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils

import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

//
// NativeBridge.kt - Flutter <-> Kotlin communication layer
//
// This class registers two platform channels with the Flutter engine:
//   - MethodChannel (com.example.contactor_notify/native) - Dart -> Kotlin calls.
//     Dart sends commands like sendServerUrl, openNotificationListenerSettings,
//     stopService, etc., and NativeBridge executes the corresponding Android APIs.
//   - EventChannel  (com.example.contactor_notify/status) - Kotlin -> Dart events.
//     Notification and status broadcasts are pushed to Dart as a Map.
//
// Internally it also registers a BroadcastReceiver (statusReceiver) that listens
// for UPDATE_UI broadcasts and forwards them to the EventChannel sink.
//

class NativeBridge(
    private val context: Context,
    engine: FlutterEngine
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    companion object {
        const val CHANNEL = "com.example.contactor_notify/native"
        const val EVENT_CHANNEL = "com.example.contactor_notify/status"
    }

    // MethodChannel: Dart calls methods on this channel to trigger Kotlin actions
    // (e.g. checking BLE state, starting the service, opening system settings).
    private val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
    // EventChannel: Kotlin pushes status events to Dart through this channel.
    private val eventChannel = EventChannel(engine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
    // The Flutter event sink - set in onListen(), cleared in onCancel().
    // Status updates from the broadcast receiver are forwarded here.
    private var eventSink: EventChannel.EventSink? = null

    // Receives broadcast status updates, then pushes them to Dart via the EventSink.
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            android.util.Log.d("NativeBridge", "Received broadcast: ${intent.action} event=${intent.getStringExtra("event")}")
            // Notification and status events share one broadcast action, and the "event" extra
            // selects the branch. An intent that is neither a notification nor carries a "status"
            // extra is ignored.
            if (intent.getStringExtra("event") == "notification") {
                // The sink is read once into a local so the null check and the send see the same
                // value even if onCancel clears the field.
                val sink = eventSink
                if (sink == null) {
                    android.util.Log.w("NativeBridge", "No event sink, dropping notification event")
                    return
                }
                // Missing extras become 0, 0xFF, empty strings or false, so Dart always receives
                // every key with a non-null value.
                val data = mapOf(
                    "event" to "notification",
                    "timestamp" to intent.getLongExtra("timestamp", 0L),
                    "type" to intent.getIntExtra("type", 0xFF),
                    "package" to (intent.getStringExtra("package") ?: ""),
                    "title" to (intent.getStringExtra("title") ?: ""),
                    "text" to (intent.getStringExtra("text") ?: ""),
                    "sent" to intent.getBooleanExtra("sent", false),
                )
                android.util.Log.d("NativeBridge", "Sending to eventSink: $data")
                sink.success(data)
                return
            }
            // Without a "status" string the intent is dropped, and no empty status reaches Dart.
            val status = intent.getStringExtra("status") ?: return
            val sink = eventSink
            if (sink == null) {
                android.util.Log.w("NativeBridge", "No event sink, dropping status event")
                return
            }
            android.util.Log.d("NativeBridge", "Sending status to eventSink: $status")
            sink.success(mapOf("event" to "status", "status" to status))
        }
    }

    init {
        // Register this class as the handler for both platform channels.
        channel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    // Dispatches method calls from Dart to the appropriate Android API.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startService" -> {
                // Manually start the foreground BLE service from Dart.
                startForegroundService()
                result.success(true)
            }
            "stopService" -> {
                // Stop the BLE foreground service.
                context.stopService(Intent(context, BleSenderService::class.java))
                result.success(true)
            }
            "sendServerUrl" -> {
                // Forward the server URL to the BLE service.
                val url = call.argument<String>("url")
                // A null or blank URL answers false and neither starts the service nor sends a
                // broadcast.
                if (url.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                // The service is started before the URL broadcast is sent.
                startForegroundService()
                val intent = Intent("com.example.contactor_notify.SEND_SERVER_URL").apply {
                    // Setting the package limits delivery to receivers inside this app.
                    `package` = context.packageName
                    putExtra("url", url.trim())
                }
                context.sendBroadcast(intent)
                result.success(true)
            }
            "isNotificationListenerEnabled" -> {
                // Check whether the OS has granted us notification listener access.
                result.success(isNotificationListenerEnabled())
            }
            "openNotificationListenerSettings" -> {
                // Opens the system Settings screen where the user can enable
                // our NotificationListenerService.  Launched with NEW_TASK
                // because we're starting from outside an Activity context.
                openNotificationListenerSettings()
                result.success(true)
            }
            "rebindNotificationListener" -> {
                // Ask the system to re-bind our NotificationListenerService.
                rebindNotificationListener()
                if (isNotificationListenerEnabled()) {
                    requestRebindFromContext()
                }
                result.success(true)
            }
            "isIgnoringBatteryOptimizations" -> {
                // Check if the user has already exempted us from Doze / App Standby.
                result.success(isIgnoringBatteryOptimizations())
            }
            "requestIgnoreBatteryOptimizations" -> {
                // Launches a system dialog asking the user to allow unrestricted
                // battery usage for our app.
                requestIgnoreBatteryOptimizations()
                result.success(true)
            }
            "sendTestNotification" -> {
                // Inject a fake notification to test the sending pipeline
                // without a real notification from another app.
                android.util.Log.i("NativeBridge", "sendTestNotification called")
                // Missing arguments default to type 0x02 and a fixed text.
                val type = call.argument<Int>("type") ?: 0x02
                val text = call.argument<String>("text") ?: "Test from Flutter"
                // Seconds since the epoch, e.g. 1,234,567 ms becomes 1,234.
                val timestamp = System.currentTimeMillis() / 1000L
                startForegroundService()
                val broadcast = Intent("com.example.contactor_notify.SEND_NOTIFICATION").apply {
                    `package` = context.packageName
                    putExtra("type", type)
                    putExtra("package", "Test")
                    putExtra("text", text)
                    putExtra("timestamp", timestamp)
                }
                context.sendBroadcast(broadcast)
                result.success(true)
            }
            "sendTestBatch" -> {
                // Inject a batch of 1 to 5 test notifications.
                val count = (call.argument<Int>("count") ?: 5).coerceIn(1, 5)
                val type = call.argument<Int>("type") ?: 0x02
                val baseText = call.argument<String>("text") ?: "Test batch"
                val timestamp = System.currentTimeMillis() / 1000L
                for (i in 0 until count) {
                    val broadcast = Intent("com.example.contactor_notify.SEND_NOTIFICATION").apply {
                        `package` = context.packageName
                        putExtra("type", type)
                        putExtra("package", "Test $i")
                        putExtra("text", "$baseText #$i")
                        // Each entry gets its index as a suffix and one extra second, so count 3
                        // with base T gives T, T+1 and T+2 with "#0" to "#2".
                        putExtra("timestamp", timestamp + i)
                    }
                    context.sendBroadcast(broadcast)
                }
                result.success(true)
            }
            "isBluetoothEnabled" -> {
                // Check whether the Bluetooth adapter is available and turned on.
                val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adapter = manager.adapter
                // A null adapter means the device has no Bluetooth, which is reported as false.
                result.success(adapter != null && adapter.isEnabled)
            }
            "addKnownMacAddress" -> {
                // Add a MAC address (upper-cased) to the in-memory known device list.
                val mac = call.argument<String>("mac")
                if (mac != null) {
                    // Addresses are upper-cased so the same address sent in either case is stored
                    // in one form. A null address answers false.
                    BleSenderService.s_knownMacAddresses.add(mac.uppercase())
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    // Called when the Dart side starts listening on the EventChannel.
    // We store the sink so Kotlin can push status updates to Flutter.
    // We also register the broadcast receiver to bridge Android intents
    // to the Dart sink.
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        android.util.Log.i("NativeBridge", "EventChannel onListen")
        // The sink is stored before the receiver is registered so the first broadcast already has
        // a destination.
        eventSink = events
        val intentFilter = IntentFilter("com.example.contactor_notify.UPDATE_UI")
        // From API 33 on, RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver;
        // older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(statusReceiver, intentFilter)
        }
    }

    // Called when the Dart side cancels the EventChannel subscription.
    // We unregister the broadcast receiver and clear the sink.
    override fun onCancel(arguments: Any?) {
        android.util.Log.i("NativeBridge", "EventChannel onCancel")
        // unregisterReceiver throws if the receiver is not registered, e.g. on a cancel without a
        // prior listen. The exception is swallowed so the sink is still cleared.
        try {
            context.unregisterReceiver(statusReceiver)
        } catch (_: Exception) {}
        eventSink = null
    }

    private fun startForegroundService() {
        val intent = Intent(context, BleSenderService::class.java)
        // ContextCompat uses startForegroundService on API 26 and later and startService on older
        // versions.
        ContextCompat.startForegroundService(context, intent)
    }

    private fun isNotificationListenerEnabled(): Boolean {
        val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            ?: return false
        if (flat.isBlank()) return false
        // The same parsing applies as in MainActivity: an entry counts only if it parses and its
        // package matches this app.
        return flat.split(":").any {
            val component = ComponentName.unflattenFromString(it)
            component != null && TextUtils.equals(component.packageName, context.packageName)
        }
    }

    private fun openNotificationListenerSettings() {
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    private fun rebindNotificationListener() {
        android.service.notification.NotificationListenerService.requestRebind(
            ComponentName(context, NotificationListenerService::class.java)
        )
    }

    private fun requestRebindFromContext() {
        android.service.notification.NotificationListenerService.requestRebind(
            ComponentName(context, NotificationListenerService::class.java)
        )
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun requestIgnoreBatteryOptimizations() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        // The "package:" URI names this app as the one the exemption dialog asks about.
        intent.data = Uri.parse("package:${context.packageName}")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}
