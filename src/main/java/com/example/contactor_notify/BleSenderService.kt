/*
 * Runs as a foreground service that forwards phone notifications and server URLs to a BLE watch
 * over GATT. Notifications arrive by broadcast or start intent, are cleaned by
 * filterUnsupportedChars and kept newest-first in pendingMessages. A timer driven by SendState
 * then hands the five oldest to sendBatch, which connects to a remembered MAC or scans, and
 * connectAndWriteBatch writes them as one packed payload. Server URLs use a separate FIFO queue,
 * written one per connection with a 5-second gap between them. Both paths claim isConnecting with
 * compareAndSet before connecting, and both remember the watch MAC in the companion and in shared
 * preferences.
 */
package com.example.contactor_notify

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.ParcelUuid
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class BleSenderService : Service() {
    /**
     * Data-class equality includes the id from sequenceId, so removeAll in onBatchSent drops only
     * the batched items, even when two notifications share text, sender and time.
     */
    data class PendingNotification(val id: Int, val timestamp: Long, val type: Int, val sender: String, val text: String, val attempts: Int = 0)
    private val isBusy = AtomicBoolean(false)
    /**
     * Taken with compareAndSet before a direct connect or a scan-triggered connect, by both the
     * batch and URL paths. It is cleared on write completion, disconnect, timeouts and errors, so
     * one path does not start a connection while the other holds it.
     */
    val isConnecting = AtomicBoolean(false)
    /**
     * incrementAndGet makes the first id 1.
     */
    private val sequenceId = AtomicInteger(0)
    /**
     * Guarded by its own monitor, kept sorted by descending timestamp and capped at
     * MAX_PENDING_COUNT, so the oldest items sit at the end.
     */
    private val pendingMessages = mutableListOf<PendingNotification>()
    /**
     * Guarded by synchronized(this). IDLE means no timer or send is active, the ACCUMULATING
     * states mean a timer is posted, and SENDING holds off new cycles until onBatchSent or
     * onBatchFailed runs.
     */
    private var sendState = SendState.IDLE
    private var serviceStarted = false
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Wall-clock ms of the last successful batch write, or 0 before any success and after each
     * failure; a nonzero value selects ACCUMULATING_SYNCED and a computed delay.
     */
    private var lastSuccessfulSendTime: Long = 0
    /**
     * Set by onBatchFailed and cleared by onBatchSent; while set, sendBatch skips the direct
     * connect and scans instead.
     */
    private var lastSendFailed = false
    /**
     * Not reference counted, so a later acquire replaces the earlier timeout and a single release
     * ends the hold.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var workerThread: HandlerThread? = null
    /**
     * Looper for GATT follow-up work, timers and queue processing; callers fall back to the main
     * looper when it is null.
     */
    private var workerHandler: Handler? = null
    private var accumulateHandler: Handler? = null
    /**
     * Kept together with accumulateHandler so cancelAccumulateTimer can remove exactly the posted
     * runnable.
     */
    private var accumulateRunnable: Runnable? = null
    /**
     * FIFO of trimmed server URLs, guarded by its own monitor.
     */
    private val urlQueue = LinkedList<String>()
    /**
     * True while a URL processing chain runs, so only one chain exists at a time.
     */
    private val isUrlBusy = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        // Restores the remembered watch MAC so a direct connect is possible right after a restart.
        loadLastMac(this)
        createNotificationChannel()
        val filter = IntentFilter().apply {
            addAction(NotificationListenerService.ACTION_NEW_NOTIFICATION)
            addAction(ACTION_SEND_NOTIFICATION)
            addAction(ACTION_SEND_SERVER_URL)
        }
        // Not exported, so other apps cannot deliver these three actions to the receiver.
        registerReceiver(notificationReceiver, filter, RECEIVER_NOT_EXPORTED)
        Log.i(TAG, "BleSenderService created")
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "BleSenderService::WakeLock",
        ).apply { setReferenceCounted(false) }
        // Its looper backs workerHandler; the thread is quit in onDestroy.
        workerThread = HandlerThread("BleSenderWorker").apply { start() }.also {
            workerHandler = Handler(it.looper)
        }
    }

    private fun queueServerUrl(url: String) {
        val trimmed = url.trim()
        // Blank input is dropped after trimming.
        if (trimmed.isBlank()) return
        synchronized(urlQueue) {
            urlQueue.addLast(trimmed)
            Log.i(TAG, "Queued server URL: $trimmed")
        }
        // A chain already running picks this URL up from the queue, so only the caller that flips
        // the flag posts processUrlQueue.
        if (!isUrlBusy.compareAndSet(false, true)) return
        // The 30-second hold covers the chain; the URL path releases it once the queue is empty.
        wakeLock?.acquire(30_000L)
        val handler = workerHandler ?: Handler(mainLooper)
        handler.post { processUrlQueue() }
    }

    private fun processUrlQueue() {
        // Takes one URL per call; finishUrlQueue calls back here until the queue is empty.
        val url = synchronized(urlQueue) { urlQueue.pollFirst() }
        // Queue drained: clearing the flag lets the next queueServerUrl start a new chain.
        if (url == null) {
            isUrlBusy.set(false)
            wakeLock?.let { if (it.isHeld) it.release() }
            return
        }
        updateForegroundNotification("Scanning for SmartWatch (server URL)...")
        broadcastStatus(STATUS_SCANNING)
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // Without an enabled adapter this URL is dropped, and the next one is tried after
        // finishUrlQueue's delay.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Log.e(TAG, "Bluetooth disabled for server URL")
            finishUrlQueue()
            return
        }
        // Prefers the MAC of the last successful write, then the first MAC a scan found since
        // start.
        val targetMac = s_lastConnectedMac ?: s_knownMacAddresses.firstOrNull()
        // Connects directly only when no connection is claimed and getRemoteDevice accepts the
        // address. Otherwise it scans, and a scan that finds the watch while the claim is held
        // reports failure, which drops this URL.
        if (targetMac != null && isConnecting.compareAndSet(false, true)) {
            try {
                val device = bluetoothAdapter.getRemoteDevice(targetMac)
                connectAndWriteUrl(device, url)
                return
            } catch (e: Exception) {
                isConnecting.set(false)
                Log.w(TAG, "Direct connect for URL failed: ${e.message}")
            }
        }
        scanAndSendBatchForUrl(bluetoothAdapter, url)
    }

    fun finishUrlQueue() {
        val handler = workerHandler ?: Handler(mainLooper)
        // Runs after every URL outcome: 5 seconds later it takes the next URL, or clears the busy
        // flag, releases the wake lock and restores the idle text.
        handler.postDelayed({
            if (synchronized(urlQueue) { urlQueue.isNotEmpty() }) {
                processUrlQueue()
            } else {
                isUrlBusy.set(false)
                wakeLock?.let { if (it.isHeld) it.release() }
                updateForegroundNotification("Waiting for watch...")
            }
        }, 5_000L)
    }

    private fun connectAndWriteUrl(device: BluetoothDevice, url: String) {
        // Without BLUETOOTH_CONNECT, gives back the claim the caller took and skips this URL.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "Missing BLUETOOTH_CONNECT for server URL")
            isConnecting.set(false)
            finishUrlQueue()
            return
        }
        updateForegroundNotification("Connecting to watch...")
        broadcastStatus(STATUS_CONNECTING, device.address)
        val callback = object : BluetoothGattCallback() {
            private var writePending = false
            private var writeFinished = false
            private var mtuNegotiated = false
            // Main-looper handler used only for the connect timeout of this attempt.
            private val timeoutHandler: Handler = Handler(mainLooper)
            init {
                // After CONNECT_TIMEOUT_MS (30 s) this gives up on the URL. A successful connect
                // removes the post, and the flag check skips it once the MTU exchange or a write
                // has happened.
                timeoutHandler.postDelayed({
                    if (!writePending && !mtuNegotiated) {
                        Log.w(TAG, "GATT URL connect timeout")
                        isConnecting.set(false)
                        disconnect()
                        finishUrlQueue()
                    }
                }, CONNECT_TIMEOUT_MS)
            }
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                val handler = workerHandler ?: Handler(mainLooper)
                // Connection events run on the worker looper, in the same queue as the rest of the
                // URL work.
                handler.post {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            Log.i(TAG, "Server URL connected to ${device.address}")
                            timeoutHandler.removeCallbacksAndMessages(null)
                            // Asks for a 512-byte MTU; discovery then continues from onMtuChanged,
                            // or right away if the request throws.
                            try { gatt.requestMtu(512) } catch (_: Exception) { gatt.discoverServices() }
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            Log.i(TAG, "Server URL disconnected")
                            timeoutHandler.removeCallbacksAndMessages(null)
                            isConnecting.set(false)
                            // A drop before any write ends this URL; while a write is pending,
                            // onCharacteristicWrite finishes it instead.
                            if (!writePending) finishUrlQueue()
                        }
                    }
                }
            }
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                Log.i(TAG, "Server URL MTU changed to $mtu")
                // Runs whatever the status; marking the MTU done keeps the connect timeout from
                // acting.
                mtuNegotiated = true
                gatt.discoverServices()
            }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // Each failure branch below gives back the claim, closes the GATT and moves the
                // queue on.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "Server URL service discovery failed: $status")
                    isConnecting.set(false); disconnect(); finishUrlQueue(); return
                }
                val service = gatt.getService(SERVICE_UUID)
                if (service == null) {
                    Log.e(TAG, "Server URL service not found")
                    isConnecting.set(false); disconnect(); finishUrlQueue(); return
                }
                val characteristic = service.getCharacteristic(URL_CHAR_UUID)
                if (characteristic == null) {
                    Log.e(TAG, "Server URL characteristic not found")
                    isConnecting.set(false); disconnect(); finishUrlQueue(); return
                }
                // The URL goes out as raw UTF-8 in one write, with no length prefix or terminator.
                val payload = url.toByteArray(Charsets.UTF_8)
                Log.i(TAG, "Writing server URL payload: $url (${payload.size} bytes)")
                characteristic.value = payload
                // Write with response, so onCharacteristicWrite carries the watch's result.
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                // Set before the write call so a disconnect during it does not also advance the
                // queue.
                writePending = true
                updateForegroundNotification("Sending server URL...")
                broadcastStatus(STATUS_SENDING, device.address)
                if (!gatt.writeCharacteristic(characteristic)) {
                    Log.e(TAG, "Server URL writeCharacteristic returned false")
                    writePending = false; isConnecting.set(false); disconnect(); finishUrlQueue()
                }
            }
            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                // A duplicate callback is ignored so the queue advances only once per URL.
                if (writeFinished) {
                    Log.w(TAG, "Server URL onCharacteristicWrite already handled, ignoring duplicate")
                    return
                }
                writeFinished = true
                writePending = false
                isConnecting.set(false)
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "Server URL write successful")
                    updateForegroundNotification("Server URL sent to watch")
                    broadcastStatus(STATUS_SENT, "Server URL")
                    // A successful write makes this device the target for later direct connects,
                    // in memory and in preferences.
                    s_lastConnectedMac = device.address
                    saveLastMac(this@BleSenderService, device.address)
                } else {
                    Log.e(TAG, "Server URL write failed: $status")
                    broadcastStatus(STATUS_FAILED, "Server URL")
                }
                disconnect(); finishUrlQueue()
            }
        }
        // bluetoothGatt holds one handle, so any earlier connection is closed before opening a new
        // one.
        disconnect()
        // autoConnect false makes a direct attempt; TRANSPORT_LE forces BLE.
        bluetoothGatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-promotes to foreground on every start with the idle text.
        startForeground(NOTIFICATION_ID, buildForegroundNotification("Waiting for watch..."))
        if (!serviceStarted) { serviceStarted = true; Log.i(TAG, "Foreground service started") }
        intent?.let {
            val type = it.getIntExtra(EXTRA_TYPE, -1)
            val text = it.getStringExtra(EXTRA_TEXT)
            val sender = it.getStringExtra(EXTRA_PACKAGE) ?: ""
            // A missing timestamp defaults to the current time in seconds, matching the 32-bit
            // seconds field of the payload.
            val timestamp = it.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis() / 1000L)
            // Type -1 marks a missing extra; such intents, or ones without text, only start the
            // service.
            if (type >= 0 && text != null) queueNotification(timestamp, type, sender, text)
        }
        // Sticky, so the system may restart the service with a null intent, which the let above
        // skips.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // unregisterReceiver throws when the receiver is not registered; the error is only logged.
        try { unregisterReceiver(notificationReceiver) } catch (e: Exception) { Log.w(TAG, "Unregister receiver error: ${e.message}") }
        disconnect()
        wakeLock?.let { if (it.isHeld) it.release() }
        // quitSafely still runs messages already due but drops delayed ones, such as accumulate
        // timers and finishUrlQueue posts.
        workerThread?.quitSafely()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "BLE Notification Sender", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    private fun buildForegroundNotification(text: String): Notification {
        // Tapping opens the app's launch activity.
        val pendingIntent = PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("Contactor Notify").setContentText(text).setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setContentIntent(pendingIntent).setOngoing(true).build()
    }

    fun updateForegroundNotification(text: String) {
        // Builds the same notification as buildForegroundNotification with new text and reposts it
        // under NOTIFICATION_ID, replacing the foreground notification in place.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("Contactor Notify").setContentText(text).setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setContentIntent(PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE)).setOngoing(true).build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
    }

    fun broadcastStatus(status: String, device: String? = null) {
        Log.d(TAG, "broadcastStatus: $status")
        // Delivered only within this app's package; the device extra is set only when given, and
        // STATUS_SENT and STATUS_FAILED pass a summary or reason through it.
        val intent = Intent(ACTION_UPDATE_UI).apply { putExtra(EXTRA_STATUS, status); device?.let { putExtra(EXTRA_DEVICE, it) }; setPackage(packageName) }
        sendBroadcast(intent)
    }

    private fun sendNotificationToUi(timestamp: Long, type: Int, package_: String, sender: String, text: String, sent: Boolean) {
        Log.d(TAG, "sendNotificationToUi: package=$package_ sender=$sender text=$text")
        // sent is false when an item is queued and true after its batch is written; every caller
        // here passes an empty package.
        val intent = Intent(ACTION_UPDATE_UI).apply { putExtra("event", "notification"); putExtra(EXTRA_TIMESTAMP, timestamp); putExtra(EXTRA_TYPE, type); putExtra(EXTRA_PACKAGE, package_); putExtra(EXTRA_TITLE, sender); putExtra(EXTRA_TEXT, text); putExtra("sent", sent); setPackage(packageName) }
        sendBroadcast(intent)
    }

    private fun queueNotification(timestamp: Long, type: Int, sender: String, text: String) {
        var trimmedText = text.trim()
        var trimmedSender = sender.trim()
        // Filtering runs only on non-blank values and can leave them blank, for example when they
        // held only joiners or variation selectors.
        if (trimmedText.isNotBlank()) trimmedText = filterUnsupportedChars(trimmedText)
        if (trimmedSender.isNotBlank()) trimmedSender = filterUnsupportedChars(trimmedSender)
        // Blank text gets a fixed placeholder so the item is still sent: types 1 and 4 get one
        // string, all other types another.
        if (trimmedText.isBlank()) trimmedText = when (type) { 1, 4 -> "входящий звонок"; else -> ":)(:" }
        if (trimmedText.isBlank()) { Log.d(TAG, "Empty text, skip"); return }
        // Type 1 with no sender gets a fixed sender label.
        if (trimmedSender.isBlank() && type == 1) trimmedSender = "Звонок"
        val item = PendingNotification(id = sequenceId.incrementAndGet(), timestamp = timestamp, type = type, sender = trimmedSender, text = trimmedText)
        // Inserts, re-sorts newest first and drops from the end beyond 50. Example: with 50
        // pending, a 51st item is placed by its time and whichever item is oldest is removed,
        // which can be the new one.
        synchronized(pendingMessages) { pendingMessages.add(item); if (pendingMessages.size > 1) pendingMessages.sortByDescending { it.timestamp }; while (pendingMessages.size > MAX_PENDING_COUNT) pendingMessages.removeAt(pendingMessages.lastIndex); Log.i(TAG, "Accumulated notification id=${item.id} sender=$trimmedSender (pending=${pendingMessages.size})") }
        sendNotificationToUi(timestamp, type, "", trimmedSender, trimmedText, false)
        broadcastStatus(STATUS_QUEUED)
        // Only an idle service starts a cycle. During accumulation or sending the item waits, and
        // the next cycle starts when the current one completes with items left.
        synchronized(this) { if (sendState == SendState.IDLE) startCycle() }
    }

    /**
     * Callers hold the this monitor. With no prior success the delay is 0, so the first batch goes
     * out at once.
     */
    private fun startCycle() { sendState = if (lastSuccessfulSendTime != 0L) SendState.ACCUMULATING_SYNCED else SendState.ACCUMULATING_UNSYNCED; scheduleAccumulateTimer(calculateAccumulateDelayMs()) }

    // After a successful send, wait until shortly before the watch's deep-sleep timeout; otherwise send right away.
    private fun calculateAccumulateDelayMs(): Long {
        // Also 0 after any failure, because onBatchFailed clears the time.
        if (lastSuccessfulSendTime == 0L) return 0L
        val elapsed = System.currentTimeMillis() - lastSuccessfulSendTime
        // Example: a last send 60 s ago gives 180000 - 60000 - 5000 = 115000 ms; at 175 s or more
        // the result is 0.
        val remaining = DEEP_SLEEP_TIMEOUT_MS - elapsed - SYNC_GUARD_MS
        return if (remaining < 0) 0L else remaining
    }

    /**
     * Cancels first, so only the latest accumulate runnable stays posted.
     */
    private fun scheduleAccumulateTimer(delayMs: Long) { cancelAccumulateTimer(); accumulateHandler = workerHandler ?: Handler(mainLooper); accumulateRunnable = Runnable { onAccumulateTimeout() }; accumulateHandler?.postDelayed(accumulateRunnable!!, delayMs); Log.i(TAG, "Accumulate scheduled in $delayMs ms (state=$sendState)") }

    private fun cancelAccumulateTimer() { accumulateRunnable?.let { accumulateHandler?.removeCallbacks(it) }; accumulateRunnable = null }

    private fun onAccumulateTimeout() {
        val batch: List<PendingNotification>
        synchronized(pendingMessages) {
            // An empty queue ends the cycle.
            if (pendingMessages.isEmpty()) { synchronized(this) { sendState = SendState.IDLE }; return }
            // The list is newest first, so takeLast picks up to five oldest and re-sorts them
            // newest first. Example: timestamps 1..7 held as [7..1] give the batch [5,4,3,2,1].
            batch = pendingMessages.takeLast(BATCH_SIZE).sortedByDescending { it.timestamp }
        }
        // Only an accumulating state may send. IDLE starts a fresh cycle instead, and a tick
        // during SENDING is ignored.
        synchronized(this) { if (sendState != SendState.ACCUMULATING_SYNCED && sendState != SendState.ACCUMULATING_UNSYNCED) { if (sendState == SendState.IDLE) startCycle(); return }; sendState = SendState.SENDING }
        Log.i(TAG, "Adv window: sending batch of ${batch.size} (oldest pending)")
        batch.forEach { Log.d(TAG, "  batch item id=${it.id} ts=${it.timestamp} type=${it.type} sender=${it.sender} text=${it.text}") }
        // A 15-second hold for scan and connect; with no reference counting it ends early on any
        // release from the URL path.
        wakeLock?.acquire(15_000L)
        // Posted so the timer callback returns before the scan or connect starts.
        workerHandler?.post { sendBatch(batch) }
    }

    private fun sendBatch(batch: List<PendingNotification>) {
        updateForegroundNotification("Scanning for SmartWatch...")
        broadcastStatus(STATUS_SCANNING)
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // A missing or disabled adapter counts as a failure, so the batch stays pending and
        // retries after ADV_WINDOW_MS.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) { Log.e(TAG, "Bluetooth disabled"); onBatchFailed(batch, "Bluetooth disabled"); return }
        val targetMac = s_lastConnectedMac ?: s_knownMacAddresses.firstOrNull()
        // After a failure the remembered MAC is skipped and the watch is found by scan, which also
        // refreshes the MAC.
        if (targetMac != null && !lastSendFailed && isConnecting.compareAndSet(false, true)) {
            try { val device = bluetoothAdapter.getRemoteDevice(targetMac); Log.i(TAG, "Trying direct connect to known MAC: $targetMac"); connectAndWriteBatch(device, batch); return } catch (e: Exception) { isConnecting.set(false); Log.w(TAG, "Direct connect failed: ${e.message}") }
        }
        scanAndSendBatch(bluetoothAdapter, batch)
    }

    fun onBatchSent(batch: List<PendingNotification>) {
        // Removes by data-class equality; items dropped in the meantime by the 50-item cap are
        // simply not found.
        synchronized(pendingMessages) { pendingMessages.removeAll(batch) }
        batch.forEach { sendNotificationToUi(it.timestamp, it.type, "", it.sender, it.text, true) }
        Log.i(TAG, "Batch sent (${batch.size} notifications)")
        updateForegroundNotification("${batch.size} notification(s) sent to watch")
        broadcastStatus(STATUS_SENT, "${batch.size} notifications")
        // Recording the time makes the next cycle SYNCED. With items still pending it starts at
        // once with a delay of 180000 - 0 - 5000 = 175000 ms.
        synchronized(this) { lastSuccessfulSendTime = System.currentTimeMillis(); lastSendFailed = false; sendState = SendState.IDLE; if (pendingMessages.isNotEmpty()) startCycle() }
    }

    fun onBatchFailed(batch: List<PendingNotification>, reason: String) {
        Log.w(TAG, "Batch failed: $reason; ${batch.size} notifications remain pending")
        updateForegroundNotification("Failed to send, will retry next window")
        broadcastStatus(STATUS_FAILED, reason)
        // Clearing the time makes later cycles UNSYNCED. Items still pending retry after
        // ADV_WINDOW_MS (10 s) rather than the zero delay startCycle would give.
        synchronized(this) { lastSuccessfulSendTime = 0L; lastSendFailed = true; sendState = SendState.IDLE; if (pendingMessages.isNotEmpty()) { sendState = SendState.ACCUMULATING_UNSYNCED; scheduleAccumulateTimer(ADV_WINDOW_MS) } }
    }

    private fun scanAndSendBatch(bluetoothAdapter: BluetoothAdapter, batch: List<PendingNotification>) {
        // A found device already carries the claim the scan took; scan errors go to onBatchFailed
        // so the batch stays pending.
        scanForSmartWatch(bluetoothAdapter, { device -> if (batch.isNotEmpty()) connectAndWriteBatch(device, batch) else { Log.w(TAG, "Found watch but no batch to send"); isConnecting.set(false) } }, { error -> if (batch.isNotEmpty()) onBatchFailed(batch, error) else isConnecting.set(false) })
    }

    private fun scanAndSendBatchForUrl(bluetoothAdapter: BluetoothAdapter, url: String) {
        // On any scan failure the already polled URL is dropped and the queue moves on.
        scanForSmartWatch(bluetoothAdapter, { device -> connectAndWriteUrl(device, url) }, { error -> Log.w(TAG, "URL scan failed: $error"); finishUrlQueue() })
    }

    private fun scanForSmartWatch(bluetoothAdapter: BluetoothAdapter, onFound: (BluetoothDevice) -> Unit, onFailed: (String) -> Unit) {
        val scanner = bluetoothAdapter.bluetoothLeScanner
        if (scanner == null) { Log.e(TAG, "No BLE scanner"); onFailed("No BLE scanner"); return }
        // Low-latency legacy scan that reports each match at once (report delay 0).
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT).setReportDelay(0).setLegacy(true).build()
        // No scan filters; onScanResult matches by name or service UUID itself.
        val filters = emptyList<ScanFilter>()
        // Shared by the callback and the timeout, so only the first of match, failure or timeout
        // acts.
        var finished = false
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                if (finished) return
                val device = result.device
                val scanRecord = result.scanRecord
                val name = scanRecord?.deviceName
                val uuids = scanRecord?.serviceUuids
                // Matches any name containing DEVICE_NAME regardless of case, for example
                // "MySmartwatch 2".
                val nameMatches = name?.let { it.isNotBlank() && (it == DEVICE_NAME || it.contains(DEVICE_NAME, ignoreCase = true)) } ?: false
                // Or the advertised service UUIDs include SERVICE_UUID.
                val uuidMatches = uuids?.contains(ParcelUuid(SERVICE_UUID)) ?: false
                Log.d(TAG, "Scanned device: address=${device.address} name=$name rssi=${result.rssi} matchesName=$nameMatches matchesUuid=$uuidMatches")
                if (!nameMatches && !uuidMatches) return
                Log.i(TAG, "Found SmartWatch (modern scan): ${device.address} rssi=${result.rssi}")
                finished = true
                try { scanner.stopScan(this) } catch (e: Exception) { Log.w(TAG, "Stop scan error: ${e.message}") }
                // Takes the claim for the caller's connect, remembers the MAC and adds it
                // uppercase to the known set; onFound runs 300 ms later on the worker looper.
                if (isConnecting.compareAndSet(false, true)) {
                    s_lastConnectedMac = device.address; saveLastMac(this@BleSenderService, device.address); s_knownMacAddresses.add(device.address.uppercase())
                    val handler = workerHandler ?: Handler(mainLooper); handler.postDelayed({ onFound(device) }, 300L)
                } else {
                    Log.d(TAG, "Another connection already active, device found by scan stays pending")
                    // A found watch is not used while another connection holds the claim; the
                    // caller treats this as a failure.
                    onFailed("Another connection already active")
                }
            }
            // Batched results go through the single-result path, so the finished flag still
            // applies.
            override fun onBatchScanResults(results: MutableList<ScanResult>?) { results?.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) } }
            override fun onScanFailed(errorCode: Int) { Log.e(TAG, "Scan failed: $errorCode"); finished = true; isConnecting.set(false); onFailed("Scan failed: $errorCode") }
        }
        // A missing permission fails before startScan and leaves isConnecting untouched.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) { Log.e(TAG, "Missing BLUETOOTH_SCAN permission"); onFailed("Missing BLUETOOTH_SCAN permission"); return }
        try { Log.i(TAG, "Scanning for SmartWatch (no filters)..."); scanner.startScan(filters, settings, scanCallback) } catch (e: Exception) { Log.e(TAG, "Start scan error: ${e.message}"); onFailed("Start scan error: ${e.message}"); return }
        // After SCAN_TIMEOUT_MS (30 s) with no match, stops the scan, clears the claim and fails.
        Handler(mainLooper).postDelayed({ if (!finished) { finished = true; Log.w(TAG, "Scan timeout"); try { scanner.stopScan(scanCallback) } catch (e: Exception) { Log.w(TAG, "Stop scan timeout error: ${e.message}") }; isConnecting.set(false); onFailed("Scan timeout") } }, SCAN_TIMEOUT_MS)
    }

    private fun connectAndWriteBatch(device: BluetoothDevice, batch: List<PendingNotification>) {
        // Without BLUETOOTH_CONNECT, gives back the claim and leaves the batch pending.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { Log.e(TAG, "Missing BLUETOOTH_CONNECT permission"); isConnecting.set(false); onBatchFailed(batch, "Missing BLUETOOTH_CONNECT permission"); return }
        updateForegroundNotification("Connecting to watch...")
        broadcastStatus(STATUS_CONNECTING, device.address)
        val callback = object : BluetoothGattCallback() {
            private var writePending = false
            private var writeFinished = false
            private var mtuNegotiated = false
            private val timeoutHandler: Handler = Handler(mainLooper)
            // A fixed 10-second connect timeout, shorter than the URL path's; it is removed on
            // connect and skipped once MTU or a write has happened.
            init { timeoutHandler.postDelayed({ if (!writePending && !mtuNegotiated) { Log.w(TAG, "GATT connect timeout"); isConnecting.set(false); disconnect(); onBatchFailed(batch, "GATT connect timeout") } }, 10_000L) }
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                val handler = workerHandler ?: Handler(mainLooper)
                // A disconnect before the write is issued fails the batch; with a write pending,
                // onCharacteristicWrite decides the outcome.
                handler.post { when (newState) { BluetoothProfile.STATE_CONNECTED -> { Log.i(TAG, "Connected to ${device.address}"); timeoutHandler.removeCallbacksAndMessages(null); try { gatt.requestMtu(512) } catch (e: Exception) { Log.w(TAG, "requestMtu failed: ${e.message}"); gatt.discoverServices() } }; BluetoothProfile.STATE_DISCONNECTED -> { Log.i(TAG, "Disconnected"); timeoutHandler.removeCallbacksAndMessages(null); isConnecting.set(false); if (!writePending) onBatchFailed(batch, "Disconnected before write") } } }
            }
            // The hidden refresh is called before discovery so services are read again from the
            // watch.
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) { Log.i(TAG, "MTU changed to $mtu (status=$status)"); mtuNegotiated = true; refreshDeviceCache(gatt); gatt.discoverServices() }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) { Log.e(TAG, "Service discovery failed: $status"); isConnecting.set(false); disconnect(); onBatchFailed(batch, "Service discovery failed: $status"); return }
                // Lists every service only when DEBUG logging is enabled for TAG.
                if (Log.isLoggable(TAG, Log.DEBUG)) { Log.d(TAG, "Discovered services on ${device.address}:"); gatt.services.forEach { service -> Log.d(TAG, "  service=${service.uuid} characteristics=[${service.characteristics.joinToString(", ") { it.uuid.toString() }}]") } }
                val service = gatt.getService(SERVICE_UUID); if (service == null) { Log.e(TAG, "Service $SERVICE_UUID not found on ${device.address}"); isConnecting.set(false); disconnect(); onBatchFailed(batch, "Service not found"); return }
                val characteristic = service.getCharacteristic(CHAR_UUID); if (characteristic == null) { Log.e(TAG, "Characteristic $CHAR_UUID not found in service $SERVICE_UUID"); isConnecting.set(false); disconnect(); onBatchFailed(batch, "Characteristic not found"); return }
                // Write with response; writePending is set before the write so a disconnect during
                // it does not also fail the batch.
                val payload = buildBatchPayload(batch); Log.i(TAG, "Writing batch payload: ${toHex(payload)} (${payload.size} bytes)"); characteristic.value = payload; characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; writePending = true; updateForegroundNotification("Sending ${batch.size} notification(s)...")
                broadcastStatus(STATUS_SENDING, device.address); if (!gatt.writeCharacteristic(characteristic)) { Log.e(TAG, "writeCharacteristic returned false"); writePending = false; isConnecting.set(false); disconnect(); onBatchFailed(batch, "writeCharacteristic returned false") }
            }
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // A duplicate callback is ignored, so onBatchSent or onBatchFailed runs only once
                // for this batch.
                if (writeFinished) { Log.w(TAG, "onCharacteristicWrite already handled, ignoring duplicate"); return }
                writeFinished = true; writePending = false; isConnecting.set(false)
                // Success remembers the MAC and removes the batch; a failing status leaves it
                // pending for the retry window.
                if (status == BluetoothGatt.GATT_SUCCESS) { s_lastConnectedMac = device.address; saveLastMac(this@BleSenderService, device.address); onBatchSent(batch) } else { Log.e(TAG, "Write failed: $status"); onBatchFailed(batch, "Write failed: $status") }
                disconnect()
            }
        }
        // Closes any earlier handle, since bluetoothGatt holds only one.
        disconnect()
        bluetoothGatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    // Payload: count byte, then per item a length byte followed by
    // timestamp (4 bytes LE), type byte, sender UTF-8 + 0, text UTF-8 + 0.
    // At the byte limits a batch of five stays within the 512-byte attribute limit.
    fun buildBatchPayload(batch: List<PendingNotification>): ByteArray {
        val payload = mutableListOf<Byte>()
        // Count byte; batches are capped at BATCH_SIZE, so it always fits.
        payload.add(batch.size.toByte())
        batch.forEach { item ->
            val timestampLe = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((item.timestamp and 0xFFFFFFFFL).toInt()).array()
            val type = byteArrayOf((item.type and 0xFF).toByte())
            // Characters are cut first, then bytes. Thirty two-byte Cyrillic letters make 60
            // bytes, exactly MAX_TEXT_BYTES, while a sender longer than 16 such letters is cut by
            // bytes.
            val trimmedSender = truncateUnicode(item.sender, MAX_SENDER_CHARS)
            val trimmedText = truncateUnicode(item.text, MAX_TEXT_CHARS)
            val senderBytes = truncateUtf8Bytes(trimmedSender.toByteArray(Charsets.UTF_8), MAX_SENDER_BYTES)
            val textBytes = truncateUtf8Bytes(trimmedText.toByteArray(Charsets.UTF_8), MAX_TEXT_BYTES)
            // Both strings end in a zero byte, so the reader can split them.
            val notifPayload = timestampLe + type + senderBytes + byteArrayOf(0) + textBytes + byteArrayOf(0)
            // The item length does not count the length byte itself; at the limits it is
            // 4+1+32+1+60+1 = 99.
            payload.add(notifPayload.size.toByte())
            payload.addAll(notifPayload.asList())
        }
        return payload.toByteArray()
    }

    /**
     * Counts UTF-16 units; filtered input holds only code points below 0x10000, so each kept
     * character is one unit.
     */
    private fun truncateUnicode(text: String, maxChars: Int): String = if (text.length <= maxChars) text else text.substring(0, maxChars)

    // Cuts at maxBytes, stepping back so a multi-byte UTF-8 sequence is not split.
    private fun truncateUtf8Bytes(bytes: ByteArray, maxBytes: Int): ByteArray {
        if (bytes.size <= maxBytes) return bytes
        var pos = maxBytes
        // Bytes of the form 10xxxxxx are continuations, so the cut moves back to a lead byte and
        // drops the partial character. Example: one ASCII letter, then Cyrillic, with a limit of
        // 32: byte 32 is a continuation, so 31 bytes are kept.
        while (pos > 0 && (bytes[pos].toInt() and 0xC0) == 0x80) pos--
        return bytes.copyOf(pos)
    }

    /**
     * SYNCED and UNSYNCED only record whether a prior send succeeded; onAccumulateTimeout sends
     * from either.
     */
    private enum class SendState { IDLE, ACCUMULATING_SYNCED, ACCUMULATING_UNSYNCED, SENDING }

    // Keeps only characters the watch can render; joiners and variation selectors are dropped, others become '?'.
    private fun filterUnsupportedChars(input: String): String {
        // Works on code points, so an emoji outside the BMP becomes one '?' rather than two.
        val codePointArray = input.codePoints().toArray()
        val result = StringBuilder(input.length)
        for (cp in codePointArray) {
            when {
                cp in 0x20..0x7E -> result.appendCodePoint(cp)
                // Latin-1 letters and symbols plus Latin Extended-A.
                cp in 0xA1..0x17F -> result.appendCodePoint(cp)
                // Cyrillic, with Cyrillic Supplement on the next line.
                cp in 0x0400..0x04FF -> result.appendCodePoint(cp)
                cp in 0x0500..0x052F -> result.appendCodePoint(cp)
                cp == 0x09 || cp == 0x0A || cp == 0x0D -> result.appendCodePoint(cp)
                cp == 0xA0 -> result.appendCodePoint(cp)
                // Zero-width joiners are removed, so a joined emoji sequence leaves one '?' per
                // emoji and none for the joiners.
                cp == 0x200D -> {}
                cp == 0xFE0E || cp == 0xFE0F -> {}
                else -> result.append('?')
            }
        }
        // Whitespace runs, including the kept tabs and newlines, collapse to one space. Example:
        // "Hi\n👍🏻" gives "Hi ??", because the emoji and its skin-tone modifier are separate code
        // points.
        return result.toString().replace(Regex("\\s+"), " ").trim()
    }

    @SuppressLint("PrivateApi") fun refreshDeviceCache(gatt: BluetoothGatt): Boolean {
        // Calls the hidden refresh method by reflection; a non-Boolean result counts as true and
        // any exception as false.
        return try { val result = BluetoothGatt::class.java.getMethod("refresh").invoke(gatt) as? Boolean ?: true; Log.i(TAG, "GATT cache refresh invoked: $result"); result } catch (e: Exception) { Log.w(TAG, "Failed to refresh GATT cache: ${e.message}"); false }
    }

    fun disconnect() {
        // Close is skipped without BLUETOOTH_CONNECT, but the field is cleared either way, so the
        // next connect starts from null.
        try { if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) bluetoothGatt?.close() } catch (e: Exception) { Log.w(TAG, "Close GATT error: ${e.message}") }
        bluetoothGatt = null
    }

    /**
     * Each byte becomes two lowercase hex digits, with negatives shown unsigned, so -1 prints as
     * ff.
     */
    fun toHex(bytes: ByteArray): String = bytes.joinToString(" ") { "%02x".format(it) }

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // A missing type defaults to 0xFF, unlike the -1 in onStartCommand, so these
                // broadcasts are queued even without a type.
                NotificationListenerService.ACTION_NEW_NOTIFICATION -> { val ts = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis() / 1000L); val type = intent.getIntExtra(EXTRA_TYPE, 0xFF); val title = intent.getStringExtra(EXTRA_TITLE) ?: ""; val text = intent.getStringExtra(EXTRA_TEXT) ?: ""; Log.i(TAG, "Notification type=$type sender=$title text=$text"); queueNotification(ts, type, title, text) }
                // Test requests default the sender to the literal "Test".
                ACTION_SEND_NOTIFICATION -> { val type = intent.getIntExtra(EXTRA_TYPE, 0xFF); val text = intent.getStringExtra(EXTRA_TEXT) ?: ""; val sender = intent.getStringExtra(EXTRA_PACKAGE) ?: "Test"; val ts = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis() / 1000L); Log.i(TAG, "Test send request type=$type sender=$sender"); queueNotification(ts, type, sender, text) }
                // Blank URLs are ignored; queueServerUrl trims again.
                ACTION_SEND_SERVER_URL -> { val url = intent.getStringExtra(EXTRA_URL) ?: ""; if (url.isNotBlank()) { Log.i(TAG, "Server URL send request: $url"); queueServerUrl(url.trim()) } }
            }
        }
    }

    companion object {
        /**
         * Written from scan and GATT callbacks and read by sendBatch and processUrlQueue; volatile
         * makes each write visible across those threads.
         */
        @Volatile
        var s_lastConnectedMac: String? = null
        private const val PREFS_NAME = "BleSenderPrefs"
        private const val PREF_LAST_MAC = "last_connected_mac"
        @JvmStatic
        fun loadLastMac(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key leaves null, so the first send after install scans for the watch.
            s_lastConnectedMac = prefs.getString(PREF_LAST_MAC, null)
            Log.i(TAG, "Loaded last known MAC: $s_lastConnectedMac")
        }

        @JvmStatic
        fun saveLastMac(context: Context, mac: String?) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit {
                // A null MAC removes the key instead of storing it.
                if (mac != null) putString(PREF_LAST_MAC, mac) else remove(PREF_LAST_MAC)
            }
            Log.i(TAG, "Saved last known MAC: $mac")
        }
        /**
         * Filled only by successful scans, in uppercase and insertion order, so firstOrNull gives
         * the first watch found since start; it is not saved.
         */
        val s_knownMacAddresses = mutableSetOf<String>()

        const val TAG = "BleSenderService"
        const val CHANNEL_ID = "ble_sender_channel"
        const val NOTIFICATION_ID = 1
        const val DEVICE_NAME = "SmartWatch"
        /**
         * The GATT service; the two characteristics below carry batches and server URLs.
         */
        val SERVICE_UUID: UUID = UUID.fromString("595a08e3-7625-4d18-988d-4d27213c6da0")
        val CHAR_UUID: UUID = UUID.fromString("595a08e3-7625-4d18-988d-4d27213c6da1")
        val URL_CHAR_UUID: UUID = UUID.fromString("595a08e3-7625-4d18-988d-4d27213c6da2")
        const val EXTRA_TIMESTAMP = "timestamp"
        const val EXTRA_TYPE = "type"
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_PACKAGE = "package"
        const val EXTRA_URL = "url"
        const val EXTRA_STATUS = "status"
        const val EXTRA_DEVICE = "device"
        const val ACTION_UPDATE_UI = "com.example.contactor_notify.UPDATE_UI"
        const val ACTION_SEND_NOTIFICATION = "com.example.contactor_notify.SEND_NOTIFICATION"
        const val ACTION_SEND_SERVER_URL = "com.example.contactor_notify.SEND_SERVER_URL"
        const val STATUS_QUEUED = "queued"
        const val STATUS_SCANNING = "scanning"
        const val STATUS_CONNECTING = "connecting"
        const val STATUS_SENDING = "sending"
        const val STATUS_SENT = "sent"
        const val STATUS_FAILED = "failed"
        /**
         * Per-item limits for buildBatchPayload; characters are cut before bytes.
         */
        const val MAX_TEXT_CHARS = 30
        const val MAX_TEXT_BYTES = 60
        const val MAX_SENDER_CHARS = 32
        const val MAX_SENDER_BYTES = 32
        /**
         * Upper bound on items per write and on the count byte's value.
         */
        const val BATCH_SIZE = 5
        /**
         * Retry delay after a failed batch.
         */
        const val ADV_WINDOW_MS = 10_000L
        /**
         * Works with DEEP_SLEEP_TIMEOUT_MS in calculateAccumulateDelayMs: a synced send is timed
         * this long before that timeout, counted from the last success.
         */
        const val SYNC_GUARD_MS = 5_000L
        const val DEEP_SLEEP_TIMEOUT_MS = 180_000L
        /**
         * Connect timeout for the URL path only; the batch path uses a fixed 10 s.
         */
        const val CONNECT_TIMEOUT_MS = 30_000L
        const val SCAN_TIMEOUT_MS = 30_000L
        /**
         * Cap on pendingMessages; the oldest items are dropped beyond it.
         */
        const val MAX_PENDING_COUNT = 50
    }
}
