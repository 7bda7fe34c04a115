// The start: runs the app in its host (see Host) with the watch stand-in switched on nearby, and
// drives it with the user actions of a file, one a line (see README and actions.txt):
//   mvn -q test -Dtest=Start -Dactions=example/actions.txt
package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class Start {
    private val host = Host()
    private var items = 0
    private var urls = 0
    private var starts = 0
    private var stops = 0
    private var rebinds = 0

    @Test
    fun run() {
        // Robolectric traces every broadcast it delivers on stderr; the report below says what counts.
        val err = System.err
        System.setErr(object : PrintStream(err, true) {
            override fun format(format: String, vararg args: Any?): PrintStream = if (format.startsWith("Intent = ")) this else super.format(format, *args)
        })
        host.userSetup()
        host.watch.switchOn()
        host.launch()
        host.connectListener()
        host.listen { println("  event: $it") }
        report()
        for (line in File(System.getProperty("actions", "example/actions.txt")).readLines()) {
            val action = line.trim()
            if (action.isEmpty() || action.startsWith("#")) continue
            println("> $action")
            val verb = action.substringBefore(' ')
            val rest = action.substringAfter(' ', "")
            when (verb) {
                "call" -> {
                    val arguments = Regex("(\\w+)=(.*?)(?=\\s+\\w+=|$)").findAll(rest.substringAfter(' ', ""))
                        .associate { it.groupValues[1] to (it.groupValues[2].toIntOrNull() ?: it.groupValues[2]) }
                    println("  result: ${host.call(rest.substringBefore(' '), arguments.ifEmpty { null })}")
                }
                "notify" -> {
                    val fields = rest.split('|').map { it.trim() }
                    host.post(host.notification(fields[0], fields[1], fields[2], fields.getOrNull(3)))
                }
                "broadcast" -> host.broadcast(rest)
                else -> println("  unknown action: $verb")
            }
            report()
        }
    }

    // Prints what happened since the last report: what the watch received, screens opened,
    // services started and stopped, rebind requests.
    private fun report() {
        host.watch.batches.flatten().drop(items).forEach { println("  watch received: $it"); items++ }
        host.watch.urls.drop(urls).forEach { println("  watch received URL: $it"); urls++ }
        while (true) {
            val screen = shadowOf(host.app).nextStartedActivity ?: break
            println("  opened: ${screen.action} ${screen.data ?: ""}".trimEnd())
        }
        host.started.drop(starts).forEach { println("  service started: ${it.component?.shortClassName}"); starts++ }
        host.stopped.drop(stops).forEach { println("  service stopped: ${it.component?.shortClassName}"); stops++ }
        val now = ShadowNotificationListenerService.getRebindRequestCount()
        if (now > rebinds) println("  listener rebind requested: ${now - rebinds}")
        rebinds = now
    }
}
