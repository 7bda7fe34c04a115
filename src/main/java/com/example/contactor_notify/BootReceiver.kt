package com.example.contactor_notify

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("BootReceiver", "Received ${intent.action}")
        // Only boot completion or a reinstall of this package continues; any other action returns
        // before the rebind is requested and before the BLE service is started.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }

        // requestRebind asks Android to re-bind our NotificationListenerService.
        android.service.notification.NotificationListenerService.requestRebind(
            ComponentName(context, NotificationListenerService::class.java)
        )

        // Start the BLE foreground service so it runs before the app is opened.
        context.startForegroundService(
            Intent(context, BleSenderService::class.java)
        )
    }
}
