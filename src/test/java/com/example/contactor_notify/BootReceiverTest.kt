/*
 * Checks that boot and package replacement each lead to one listener rebind request and one start
 * of BleSenderService, and that a locked boot leads to neither.
 */
package com.example.contactor_notify

import android.content.Intent
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @Test
    fun bootAndReplacementRebindTheListenerAndStartTheServiceAndNothingElseDoes() {
        val host = Host().apply { userSetup() }
        host.broadcast(Intent.ACTION_BOOT_COMPLETED)
        host.broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        // Handed straight to the receiver; the totals of two below show that this call adds
        // nothing.
        BootReceiver().onReceive(host.app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        host.runUntilIdle()

        assertEquals(2, ShadowNotificationListenerService.getRebindRequestCount())
        assertEquals(listOf(BleSenderService::class.java.name, BleSenderService::class.java.name), host.started.map { it.component?.className })
    }
}
