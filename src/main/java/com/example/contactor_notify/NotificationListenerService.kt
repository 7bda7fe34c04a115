/*
 * Listens to every posted status-bar notification and turns those from a fixed set of messenger,
 * SMS and dialer packages into a sender, text and numeric type. It then starts BleSenderService
 * and broadcasts the result within the app. onNotificationPosted drives the path: it reads title
 * and text, picks a sender through the extract helpers and maps the package to a type. It then
 * upgrades call-like messenger notifications to type 1, drops count summaries and status noise,
 * and suppresses repeats seen within 60 seconds. A ping loop started in onCreate reads the
 * listenerConnected flag set by the connection callbacks and requests a rebind while that flag is
 * false.
 */
package com.example.contactor_notify

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.service.notification.StatusBarNotification
import android.util.Log

/**
 * The connection callbacks can arrive after onCreate, so the ping loop relies on listenerConnected
 * rather than assuming the listener is live.
 */
class NotificationListenerService : android.service.notification.NotificationListenerService() {
    companion object {
        const val TAG = "NotifyService"
        /**
         * Action of the broadcast sent for each notification that passes all filters; setPackage
         * below limits delivery to this app's own package.
         */
        const val ACTION_NEW_NOTIFICATION = "com.example.contactor_notify.NEW_NOTIFICATION"
        const val EXTRA_PACKAGE = "package"
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_TIMESTAMP = "timestamp"
        const val EXTRA_TYPE = "type"

        /**
         * Delay between ping checks; the first check also waits this long, so a listener that
         * never connects gets its first rebind request about 30 seconds after creation.
         */
        const val PING_INTERVAL_MS = 30_000L

        /**
         * Maps an exact package name to the type put in EXTRA_TYPE; a package absent here gets
         * 0xFF in onNotificationPosted and is dropped, so supporting a new app starts with an
         * entry here. Messenger entries can later be overridden to 1 when the notification looks
         * like a call.
         */
        private val packageTypeMap = mapOf(
            "com.whatsapp" to 2,
            "com.whatsapp.w4b" to 2,  // WhatsApp Business
            "org.telegram.messenger" to 4,
            "org.telegram.messenger.web" to 4,
            "com.telegram.messenger" to 4,
            "org.thundercloud.challegram" to 4,  // Telegram X
            "org.telegram.plus" to 4,
            "com.google.android.apps.messaging" to 3,
            "com.android.mms" to 3,
            "com.samsung.android.messaging" to 3,
            "com.android.incallui" to 1,
            "com.google.android.dialer" to 1,
            "com.samsung.android.incallui" to 1,
            "com.miui.dialer" to 1,
            "com.android.dialer" to 1,
            "com.huawei.android.dialer" to 1,
            "com.oneplus.dialer" to 1,
            "com.android.server.telecom" to 1
        )

        private val packageNameMap = mapOf(
            "com.whatsapp" to "WhatsApp",
            "com.whatsapp.w4b" to "WhatsApp Business",
            "org.telegram.messenger" to "Telegram",
            "org.telegram.messenger.web" to "Telegram Web",
            "com.telegram.messenger" to "Telegram",
            "org.thundercloud.challegram" to "Telegram X",
            "org.telegram.plus" to "Telegram Plus",
            "com.google.android.apps.messaging" to "SMS",
            "com.android.mms" to "SMS",
            "com.samsung.android.messaging" to "SMS",
            "com.android.incallui" to "Call",
            "com.google.android.dialer" to "Call",
            "com.samsung.android.incallui" to "Call",
            "com.miui.dialer" to "Call",
            "com.android.dialer" to "Call",
            "com.huawei.android.dialer" to "Call",
            "com.oneplus.dialer" to "Call",
            "com.android.server.telecom" to "Call"
        )

        /**
         * Lowercase substrings; if any appears in a messenger notification's lowercased text, that
         * notification is classed as a call. Matching is plain substring, so the entry call also
         * matches any longer word containing those letters.
         */
        private val callStatusWords = listOf(
            "соединение",
            "connecting",
            "calling",
            "ringing",
            "dialing",
            "waiting",
            "incoming",
            "incoming call",
            "входящий вызов",
            "входящий звонок",
            "вызов",
            "звонок",
            "звонит",
            "call"
        )

        /**
         * Lowercase substrings checked against sender plus text of non-call messenger and dialer
         * notifications; any hit drops the notification before dedup and broadcast.
         */
        private val statusNoiseWords = listOf(
            "новых сообщен",
            "new messages",
            "новых звонк",
            "new calls",
            "пропущенных",
            "missed calls",
            "missed messages",
            "пропущенные вызовы",
            "missed calls",
            "checking for new",
            "проверка наличия",
            "аудиозвонок",
            "audio call",
            "видеозвонок",
            "video call",
            "входящее сообщение",
            "incoming message",
            "звонок заверш",
            "call ended",
            "текущий звонок",
            "current call",
            "ongoing call"
        )

        /**
         * Matches a number or question mark followed by a message or call word, such as 2 calls.
         * IGNORE_CASE matters because this runs on the sender and text before lowercasing.
         */
        private val countSummaryPattern = Regex(
            "(\\d+|\\?)\\s*(новых\\s+сообщен|сообщения?|звонк[аи]?|calls?|messages?)",
            RegexOption.IGNORE_CASE
        )

        private fun isWhatsAppCallPackage(packageName: String): Boolean =
            packageName == "com.whatsapp" || packageName == "com.whatsapp.w4b"

        /**
         * Loose substring test, so any package name containing telegram or whatsapp counts, even
         * one absent from packageTypeMap; those are already dropped earlier by the type lookup.
         */
        private fun isMessengerPackage(packageName: String): Boolean =
            packageName.contains("telegram", ignoreCase = true) ||
                packageName.contains("whatsapp", ignoreCase = true)

        /**
         * Only decides whether the noise filter applies; substring matching also catches vendor
         * dialer package names.
         */
        private fun isDialerPackage(packageName: String): Boolean =
            packageName.contains("incallui", ignoreCase = true) ||
                packageName.contains("dialer", ignoreCase = true) ||
                packageName == "com.android.server.telecom" ||
                packageName.contains("telecom", ignoreCase = true)
    }

    /**
     * Handler bound to a dedicated NotifyPing thread; onDestroy quits that thread's looper, which
     * discards the pending ping.
     */
    private var pingHandler: android.os.Handler? = null
    private var pingRunnable: Runnable? = null
    /**
     * Set by onListenerConnected and cleared by onListenerDisconnected; the ping runnable reads it
     * from the NotifyPing thread.
     */
    private var listenerConnected = false
    /**
     * Dedup cache from key to last-seen epoch millis; entries older than DEDUP_WINDOW_MS are
     * purged each time a notification reaches the dedup step.
     */
    private val recentNotifications = LinkedHashMap<String, Long>()

    private val DEDUP_WINDOW_MS = 60_000L // 60 seconds
    private val MAX_CACHE_SIZE = 100

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Notification listener created")
        // Started here rather than in onListenerConnected, so the loop can detect a binding that
        // never connects.
        startPingLoop()
    }

    /**
     * Each run re-posts itself, so the loop lasts until the looper quits; while the flag is false,
     * every run asks the system to rebind this listener component.
     */
    private fun startPingLoop() {
        val ht = android.os.HandlerThread("NotifyPing")
        ht.start()
        pingHandler = android.os.Handler(ht.looper)
        pingRunnable = object : Runnable {
            override fun run() {
                if (!listenerConnected) {
                    Log.w(TAG, "Listener never connected, requesting rebind")
                    android.service.notification.NotificationListenerService.requestRebind(
                        ComponentName(this@NotificationListenerService, NotificationListenerService::class.java)
                    )
                } else {
                    Log.d(TAG, "Ping: listener alive, listenerConnected=$listenerConnected")
                }
                pingHandler?.postDelayed(this, PING_INTERVAL_MS)
            }
        }
        pingHandler?.postDelayed(pingRunnable!!, PING_INTERVAL_MS)
    }

    override fun onDestroy() {
        // quitSafely still delivers messages already due but discards the delayed ping, which ends
        // the loop and lets the thread exit.
        pingHandler?.looper?.quitSafely()
        super.onDestroy()
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        listenerConnected = true
        Log.i(TAG, "Notification listener connected")
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Log.w(TAG, "Notification listener disconnected")
        listenerConnected = false
        // Requests a rebind immediately; if the flag stays false, the ping loop keeps requesting
        // again every interval.
        android.service.notification.NotificationListenerService.requestRebind(
            ComponentName(this, NotificationListenerService::class.java)
        )
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Skips notifications posted by this app itself so they cannot loop back into the
        // broadcast.
        if (sbn.packageName == packageName) return

        val extras = sbn.notification.extras
        val rawTitle = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        // The first non-null of main text, big text and summary text wins. An empty string means
        // none was found, and the notification then passes only if a sender was found.
        val rawText = (extras.getCharSequence(Notification.EXTRA_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))
            ?.toString() ?: ""

        // Dumps every extra key and value of messenger notifications, with each value cut to 120
        // characters.
        if (sbn.packageName.contains("telegram", ignoreCase = true) ||
            sbn.packageName.contains("whatsapp", ignoreCase = true)
        ) {
            Log.d(TAG, "${sbn.packageName} extras keys=${extras.keySet().joinToString(",")}")
            extras.keySet().forEach { key ->
                Log.d(TAG, "${sbn.packageName} extra $key=${extras.get(key)?.toString()?.take(120)}")
            }
        }

        // Call markers are the platform call-style keys or the boolean extras isGroupCall and
        // video_call; those booleans read as false when absent.
        val hasCallExtra = extras.containsKey(Notification.EXTRA_CALL_TYPE) ||
                extras.containsKey(Notification.EXTRA_CALL_PERSON) ||
                extras.getBoolean("isGroupCall", false) ||
                extras.getBoolean("video_call", false)

        // For a messenger call, the chain is messenger call sender, then call person, then message
        // sender, then title. A plain messenger message prefers the message sender, and other apps
        // use the call person or the title. Each step runs only when the previous one returned a
        // blank string.
        val sender = when {
            (sbn.packageName.contains("telegram", ignoreCase = true) ||
                sbn.packageName.contains("whatsapp", ignoreCase = true)) && hasCallExtra -> {
                val caller = extractMessengerCallSender(extras, rawTitle, rawText)
                caller.ifBlank {
                    extractCallerName(extras).ifBlank {
                        extractSenderFromMessages(extras).ifBlank { rawTitle }
                    }
                }
            }
            sbn.packageName.contains("telegram", ignoreCase = true) ||
                sbn.packageName.contains("whatsapp", ignoreCase = true) -> {
                val fromMessages = extractSenderFromMessages(extras)
                fromMessages.ifBlank {
                    extractCallerName(extras).ifBlank { rawTitle }
                }
            }
            else -> {
                extractCallerName(extras).ifBlank { rawTitle }
            }
        }

        Log.d(TAG, "pkg=${sbn.packageName} rawTitle=$rawTitle resolvedSender=$sender text=$rawText type=${packageTypeMap[sbn.packageName] ?: "unknown"} textHex=${rawText.toByteArray(Charsets.UTF_8).joinToString(" ") { "%02x".format(it) }}")

        // Returns before any type lookup when there is neither a sender nor text to show.
        if (sender.isBlank() && rawText.isBlank()) return

        // 0xFF marks a package absent from packageTypeMap; such notifications are logged and
        // dropped.
        var notifType = packageTypeMap[sbn.packageName] ?: 0xFF
        if (notifType == 0xFF) {
            Log.d(TAG, "Unknown package ${sbn.packageName}, skipping")
            return
        }

        // A messenger notification counts as a call if it has call extras or call status words in its text
        val textLower = rawText.lowercase()
        Log.d(TAG, "About to classify: sender=$sender text=$rawText isMessenger=${isMessengerPackage(sbn.packageName)} hasCallExtra=$hasCallExtra")
        // Example: a WhatsApp notification with text Incoming call and no call extras contains
        // incoming, so its mapped type 2 becomes 1.
        val looksLikeCall = isMessengerPackage(sbn.packageName) &&
                (hasCallExtra || callStatusWords.any { textLower.contains(it) })
        if (looksLikeCall) {
            notifType = 1
        }

        // Call-like notifications skip noise filtering, so a messenger call is delivered even if
        // its text reads like a summary. SMS packages match neither test and also bypass this
        // check.
        if (isMessengerPackage(sbn.packageName) || isDialerPackage(sbn.packageName)) {
            if (!looksLikeCall) {
                val combinedLower = "$sender $rawText".lowercase()
                Log.d(TAG, "Noise check combinedLower=$combinedLower")
                // Example: text 2 calls matches the count pattern, and text 5 new messages hits
                // the noise word new messages; both are dropped.
                if (statusNoiseWords.any { combinedLower.contains(it) } || countSummaryPattern.containsMatchIn("$sender $rawText")) {
                    Log.d(TAG, "Dropped status noise: $sender / $rawText")
                    return
                }
            }
        }

        // Dedup: skip if same content within the window
        val now = System.currentTimeMillis()
        // The key joins type, sender and normalized text. Whitespace runs in the text are
        // collapsed and case is folded, so Hi  there and hi there from one sender match. Equal
        // text still yields different keys for different types or senders.
        val dedupKey = "$notifType:$sender:${rawText.replace(Regex("\\s+"), " ").trim().lowercase()}"

        // Locks the map during the purge and lookup; expired entries are removed first, so the map
        // keeps only keys seen within the last window.
        synchronized(recentNotifications) {
            val iter = recentNotifications.entries.iterator()
            while (iter.hasNext()) {
                val entry = iter.next()
                if (now - entry.value > DEDUP_WINDOW_MS) {
                    iter.remove()
                }
            }

            val lastSeen = recentNotifications[dedupKey]
            // Example: the same key at t=0 and t=45000 ms gives 45000 < 60000, so the second is
            // ignored and the stored time stays 0. At t=61000, the purge has removed the entry and
            // it passes again.
            if (lastSeen != null && now - lastSeen < DEDUP_WINDOW_MS) {
                Log.d(TAG, "Duplicate notification ignored: $dedupKey")
                return
            }
            recentNotifications[dedupKey] = now
        }
        Log.d(TAG, "Dedup passed key=$dedupKey")

        // Starts BleSenderService as a foreground service for every notification that passes,
        // before the broadcast is sent.
        startBleSenderService()

        val intent = Intent(ACTION_NEW_NOTIFICATION).apply {
            setPackage(packageName)
            putExtra(EXTRA_PACKAGE, "")
            putExtra(EXTRA_TITLE, sender)
            putExtra(EXTRA_TEXT, rawText)
            // postTime is in epoch millis; integer division gives whole seconds, e.g. 12345678
            // becomes 12345.
            putExtra(EXTRA_TIMESTAMP, sbn.postTime / 1000)
            putExtra(EXTRA_TYPE, notifType)
        }
        sendBroadcast(intent)
        Log.i(TAG, "Broadcast sent type=$notifType sender=$sender text=$rawText")
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
    }

    private fun startBleSenderService() {
        startForegroundService(Intent(this, BleSenderService::class.java))
    }

    /**
     * Matches English or Russian words for the device owner after trimming and lowercasing; null
     * or blank is not a self name, so callers check blank separately.
     */
    private fun isSelfName(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val normalized = name.trim().lowercase()
        return normalized == "вы" || normalized == "you" || normalized == "me" || normalized == "я"
    }

    /**
     * Tries the call-style person first, then the first non-self name in the people list. An empty
     * result means not found to the ifBlank chains. A failure reading the call person is logged
     * and falls through to the people list.
     */
    private fun extractCallerName(extras: android.os.Bundle): String {
        try {
            val callPerson = extras.getParcelable<android.app.Person>(Notification.EXTRA_CALL_PERSON)
            val name = callPerson?.name?.toString()
            if (!name.isNullOrBlank() && !isSelfName(name)) {
                Log.d(TAG, "Resolved caller from android.callPerson: $name")
                return name
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read android.callPerson: ${e.message}")
        }

        val people = extras.getParcelableArrayList<android.app.Person>(Notification.EXTRA_PEOPLE_LIST)
        if (!people.isNullOrEmpty()) {
            for (person in people) {
                val name = person.name?.toString()
                if (!name.isNullOrBlank() && !isSelfName(name)) {
                    Log.d(TAG, "Resolved caller from android.people.list: $name")
                    return name
                }
            }
        }

        return ""
    }

    /**
     * Returns the first non-blank, non-self name from three sources in order: the people list,
     * then each message's sender, then sub, big, summary and conversation-title text. Returns an
     * empty string if none fits.
     */
    private fun extractMessengerCallSender(extras: android.os.Bundle, rawTitle: String, rawText: String): String {
        val people = extras.getParcelableArrayList<android.app.Person>(Notification.EXTRA_PEOPLE_LIST)
        if (!people.isNullOrEmpty()) {
            for (person in people) {
                val name = person.name?.toString()
                if (!name.isNullOrBlank() && !isSelfName(name)) {
                    Log.d(TAG, "Resolved Telegram caller from people.list: $name")
                    return name
                }
            }
        }

        // EXTRA_MESSAGES can be read as a parcelable list, a plain ArrayList or a parcelable
        // array, so each form is tried in turn.
        val rawMessages = extras.getParcelableArrayList<android.os.Parcelable>(Notification.EXTRA_MESSAGES)
            ?: extras.get(Notification.EXTRA_MESSAGES) as? ArrayList<*>
            ?: extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.asList()
        if (!rawMessages.isNullOrEmpty()) {
            for (messageObj in rawMessages) {
                if (messageObj is android.os.Bundle) {
                    // A bundled message may hold its sender as a Person, as a nested bundle with a
                    // name, or as a sender char sequence.
                    val senderPerson = messageObj.get("sender_person") ?: messageObj.get("sender")
                    val name = when (senderPerson) {
                        is android.app.Person -> senderPerson.name?.toString()
                        is android.os.Bundle -> senderPerson.getCharSequence("name")?.toString()
                        else -> messageObj.getCharSequence("sender")?.toString()
                    }
                    if (!name.isNullOrBlank() && !isSelfName(name)) {
                        Log.d(TAG, "Resolved Telegram caller from message bundle: $name")
                        return name
                    }
                    // A bundle without a usable name moves on to the next message and skips the
                    // MessagingStyle check.
                    continue
                }

                if (messageObj is Notification.MessagingStyle.Message) {
                    val name = messageObj.senderPerson?.name?.toString()
                    if (!name.isNullOrBlank() && !isSelfName(name)) {
                        Log.d(TAG, "Resolved Telegram caller from MessagingStyle.Message: $name")
                        return name
                    }
                }
            }
        }

        val extraTextCandidates = listOf(
            extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()
        )
        // Extra text counts as a name only if it differs from the main text and has no call-status
        // phrase, so a sub text Ongoing call is skipped.
        for (candidate in extraTextCandidates) {
            if (!candidate.isNullOrBlank() &&
                !isSelfName(candidate) &&
                candidate != rawText &&
                !isSystemCallText(candidate)
            ) {
                Log.d(TAG, "Resolved Telegram caller from extra text: $candidate")
                return candidate
            }
        }

        return ""
    }

    /**
     * Narrower than callStatusWords; it only filters extra-text name candidates in
     * extractMessengerCallSender.
     */
    private fun isSystemCallText(text: String): Boolean {
        val lower = text.lowercase()
        return lower.contains("текущий звонок") ||
                lower.contains("звонок заверш") ||
                lower.contains("вызов") ||
                lower.contains("calling") ||
                lower.contains("current call") ||
                lower.contains("ongoing call") ||
                lower.contains("call ended")
    }

    /**
     * Returns the first usable sender. A bundled message counts only if its text is non-blank, and
     * unlike the call path, self names are not filtered here.
     */
    private fun extractSenderFromMessages(extras: android.os.Bundle): String {
        val rawMessages = extras.getParcelableArrayList<android.os.Parcelable>(Notification.EXTRA_MESSAGES)
            ?: extras.get(Notification.EXTRA_MESSAGES) as? ArrayList<*>
            ?: extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.asList()
        if (rawMessages.isNullOrEmpty()) return ""

        for (messageObj in rawMessages) {
            if (messageObj is android.os.Bundle) {
                val text = messageObj.getCharSequence("text")?.toString().orEmpty()
                if (text.isNotBlank()) {
                    val senderPerson = messageObj.get("sender_person") ?: messageObj.get("sender")
                    when (senderPerson) {
                        is android.app.Person -> {
                            val name = senderPerson.name?.toString()
                            if (!name.isNullOrBlank()) {
                                Log.d(TAG, "Resolved sender from message bundle person: $name")
                                return name
                            }
                        }
                        is android.os.Bundle -> {
                            val name = senderPerson.getCharSequence("name")?.toString()
                            if (!name.isNullOrBlank()) {
                                Log.d(TAG, "Resolved sender from message bundle person.name: $name")
                                return name
                            }
                        }
                    }
                    // Falls back to the sender string when the sender object gave no name.
                    val senderString = messageObj.getCharSequence("sender")?.toString()
                    if (!senderString.isNullOrBlank()) {
                        Log.d(TAG, "Resolved sender from message bundle sender string: $senderString")
                        return senderString
                    }
                }
            } else if (messageObj is Notification.MessagingStyle.Message) {
                val name = messageObj.senderPerson?.name?.toString()
                if (!name.isNullOrBlank()) {
                    Log.d(TAG, "Resolved sender from MessagingStyle.Message.senderPerson: $name")
                    return name
                }
            } else {
                try {
                    // Other message objects are probed by reflection for a getSenderPerson method;
                    // any exception is caught and the loop moves on to the next message.
                    val senderPerson = messageObj?.javaClass?.getMethod("getSenderPerson")?.invoke(messageObj) as? android.app.Person
                    val name = senderPerson?.name?.toString()
                    if (!name.isNullOrBlank()) {
                        Log.d(TAG, "Resolved sender via reflection: $name")
                        return name
                    }
                } catch (e: Exception) {
                }
            }
        }

        return ""
    }

}
