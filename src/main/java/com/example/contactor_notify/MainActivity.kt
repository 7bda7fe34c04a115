package com.example.contactor_notify

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

//
// MainActivity.kt - Flutter host activity
//
// Responsibilities:
//   1. Installs the NativeBridge (MethodChannel + EventChannel) so the Flutter
//      Dart UI can call Kotlin methods and receive real-time status updates.
//   2. Requests a rebind of the NotificationListenerService when the activity
//      starts, if notification access is granted.
//   3. Starts the BleSenderService foreground service.
//

class MainActivity: FlutterActivity() {
    // Called by Android when the activity is first created.  After the super
    // implementation, we request a rebind on the notification listener and
    // start the BLE foreground service.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ensureNotificationListenerEnabled()
        startBleSenderService()
    }

    private fun startBleSenderService() {
        startForegroundService(Intent(this, BleSenderService::class.java))
        Log.i("MainActivity", "BleSenderService started from activity")
    }

    // Called once the Dart engine is attached.
    // We create our NativeBridge here, which registers the
    // MethodChannel and EventChannel so Dart can communicate with Kotlin.
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Log.i("MainActivity", "Configuring NativeBridge")
        // The instance is not kept in a field; it stays reachable as the handler registered on
        // both channels.
        NativeBridge(this, flutterEngine)
    }

    private fun ensureNotificationListenerEnabled() {
        // The rebind is requested only after access is granted; without access there is nothing
        // for the system to bind.
        if (!isNotificationListenerEnabled()) return
        Log.i("MainActivity", "Requesting rebind for notification listener")
        android.service.notification.NotificationListenerService.requestRebind(
            ComponentName(this, NotificationListenerService::class.java)
        )
    }

    private fun isNotificationListenerEnabled(): Boolean {
        // The setting is a ':'-separated list of flattened component names; a missing or blank
        // value means no listener is enabled.
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
            ?: return false
        if (flat.isBlank()) return false
        // Access counts as granted if any entry that parses as a component belongs to this
        // package; entries that fail to parse are skipped.
        return flat.split(":").any { entry ->
            val component = ComponentName.unflattenFromString(entry)
            component != null && TextUtils.equals(component.packageName, packageName)
        }
    }
}
