// Stand-in for the "SmartWatch" BLE peripheral (a device is not rebuilt here). It lives in Robolectric's
// Bluetooth shadows: at one fixed address it answers the app's active LE scans with its name, accepts
// GATT connections, offers its service with the notification (...6da1) and server URL (...6da2)
// characteristics, and records and decodes every write the app makes to them (refusing one over 512 bytes).
package smartwatch

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.UUID

class SmartWatch(context: Context) {
    data class Item(val timestamp: Long, val type: Int, val sender: String, val text: String)

    companion object {
        const val NAME = "SmartWatch"
        const val ADDRESS = "5A:57:00:00:00:01"
        val SERVICE_UUID: UUID = UUID.fromString("595a08e3-7625-4d18-988d-4d27213c6da0")
        val NOTIFICATION_UUID: UUID = UUID.fromString("595a08e3-7625-4d18-988d-4d27213c6da1")
        val URL_UUID: UUID = UUID.fromString("595a08e3-7625-4d18-988d-4d27213c6da2")

        // Reads the batch payload: count byte, then per item a length byte, timestamp (4 bytes LE),
        // type byte, sender UTF-8 and 0, text UTF-8 and 0.
        fun decode(payload: ByteArray): List<Item> {
            val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
            return List(buffer.get().toInt() and 0xFF) {
                val end = buffer.position() + 1 + (buffer.get().toInt() and 0xFF)
                val timestamp = buffer.int.toLong() and 0xFFFFFFFFL
                val type = buffer.get().toInt() and 0xFF
                val strings = String(payload, buffer.position(), end - buffer.position(), Charsets.UTF_8).split('\u0000')
                buffer.position(end)
                Item(timestamp, type, strings[0], strings[1])
            }
        }
    }

    val batches: MutableList<List<Item>> = Collections.synchronizedList(mutableListOf())
    val urls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val answeredScans = mutableSetOf<ScanCallback>()
    val scansAnswered get() = answeredScans.size
    private var on = false
    // While false the watch offers Generic Access alone; each refusal drops one coming connection at once.
    var offersService = true
    var refusals = 0

    // Comes into range: from now on it answers scans and connections.
    fun switchOn() {
        on = true
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor { accept(it) }
    }

    // Hands each active scan of the app, once, a result that carries the watch's name.
    fun answerScans() {
        if (!on) return
        val scanner = adapter.bluetoothLeScanner ?: return
        for (scan in shadowOf(scanner).activeScans.toList()) {
            val callback = scan.scanCallback() ?: continue
            if (!answeredScans.add(callback)) continue
            val name = NAME.toByteArray()
            val advertisement = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name
            val result = ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        if (refusals > 0) {
            refusals--
            later(gatt) { app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        val service = if (offersService) SERVICE_UUID else UUID.fromString("00001800-0000-1000-8000-00805f9b34fb")
        shadow.addDiscoverableService(BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for (uuid in listOf(NOTIFICATION_UUID, URL_UUID)) {
                addCharacteristic(BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            }
        })
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val value = characteristic.value
                // An attribute value holds at most 512 bytes; a longer write is refused.
                if (value.size > 512) return app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
                when (characteristic.uuid) {
                    NOTIFICATION_UUID -> batches.add(decode(value))
                    URL_UUID -> urls.add(String(value, Charsets.UTF_8))
                }
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        // The link comes up a moment later, as a real peripheral's does.
        later(gatt) { shadow.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    // A connection the app has closed reports nothing more, as on a phone.
    private fun later(gatt: BluetoothGatt, report: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (!shadowOf(gatt).isClosed) report() }
    }
}
