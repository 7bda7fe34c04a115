/*
 * Checks the state right after the activity launches: the BLE service is started once and shows
 * its waiting notification, the bridge answers calls, and a rebind is requested only when
 * notification access is granted.
 */
package com.example.contactor_notify

import android.app.Notification
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchRunsTheServiceInTheForegroundAndConfiguresTheBridge() {
        val host = Host().apply { userSetup() }
        host.launch()

        // single also fails if launch started any other service.
        assertEquals(BleSenderService::class.java.name, host.started.single().component?.className)
        val notification = shadowOf(host.bleService!!.get()).lastForegroundNotification
        assertEquals("Waiting for watch...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(true, host.call("isBluetoothEnabled"))
        // With access granted, the launch itself accounts for exactly one rebind request.
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
    }

    @Test
    fun launchWithoutNotificationAccessRequestsNoRebind() {
        Host().apply { userSetup(notificationAccess = false) }.launch()

        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount())
    }
}
