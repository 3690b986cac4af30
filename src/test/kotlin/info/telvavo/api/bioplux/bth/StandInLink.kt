/*
 * Connects a communication object to BiopluxDeviceStandIn through BiopluxRfcommStandIn and records
 * everything the library hands back. Broadcast replies and events arrive through a runtime
 * BroadcastReceiver, and frames and losses through OnDataAvailable. Under Robolectric, broadcasts
 * are delivered only when the main looper runs, so await idles it in a loop until a condition
 * holds or 5 s pass; reply, event and until are all built on it. The link is used in order:
 * construct, connect, send commands, then close, which finishes the communication before
 * unregistering the receiver and closing the socket.
 */
package info.telvavo.api.bioplux.bth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Parcelable
import info.telvavo.api.DeviceProperties
import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.bioplux.objects.BiopluxFrame
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.stubs.BiopluxDeviceStandIn
import info.telvavo.stubs.BiopluxRfcommStandIn
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** A bioplux stand-in on the RFCOMM socket, and what the library hands the app: replies, events, frames. */
class StandInLink(product: PluxDevicesPID, name: String = "biosignalsplux") : OnDataAvailable {
    val context: Context = RuntimeEnvironment.getApplication()
    val device = BiopluxDeviceStandIn(product)
    val rfcomm = BiopluxRfcommStandIn(device, ADDRESS, name)
    /**
     * These are copy-on-write lists, so the test can scan them while callbacks append to them
     * without a ConcurrentModificationException.
     */
    val replies = CopyOnWriteArrayList<Any?>()
    val events = CopyOnWriteArrayList<Pair<Any?, Any?>>()
    val frames = CopyOnWriteArrayList<BiopluxFrame>()
    val lost = CopyOnWriteArrayList<Int>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An event is kept as a pair of its type and its data; any other broadcast is taken as
            // a command reply.
            if (intent.action == Constants.ACTION_EVENT_AVAILABLE) events.add(intent.getSerializableExtra(Constants.EXTRA_EVENT) to intent.extras?.get(Constants.EXTRA_EVENT_DATA))
            else replies.add(intent.getParcelableExtra<Parcelable>(Constants.EXTRA_COMMAND_REPLY))
        }
    }

    init {
        // One receiver serves both actions.
        context.registerReceiver(receiver, IntentFilter(Constants.ACTION_COMMAND_REPLY).apply { addAction(Constants.ACTION_EVENT_AVAILABLE) }, Context.RECEIVER_EXPORTED)
    }

    /**
     * The cast throws if a frame is not a BiopluxFrame.
     */
    override fun onDataAvailable(frame: Parcelable?) { frames.add(frame as BiopluxFrame) }
    override fun onDataAvailable(identifier: String?, sequence: Int, data: IntArray?, digitalInput: Int) {}
    /**
     * Each loss report adds its count, so an empty list means no loss was reported.
     */
    override fun onDataLost(identifier: String?, count: Int) { lost.add(count) }

    /** Runs the main looper until the condition gives a value (5 s at most). */
    fun <T> await(condition: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // Delivers queued broadcasts before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.let { return it }
            Thread.sleep(5)
        }
        // fail throws, but Kotlin sees it as returning Unit, so the explicit throw lets the
        // function type-check as returning T.
        fail("nothing came"); throw AssertionError()
    }

    /**
     * false becomes null, so await keeps waiting.
     */
    fun until(condition: () -> Boolean) = await { if (condition()) true else null }

    /** Sends a command and waits for its reply of type T (replies broadcast before it are dropped). */
    inline fun <reified T> reply(command: () -> Unit): T {
        // Idling first delivers broadcasts from earlier commands, so clearing drops them and an
        // old reply of type T cannot end the wait.
        shadowOf(Looper.getMainLooper()).idle()
        replies.clear()
        command()
        // The reified T lets the is-check test the real type; the first matching reply wins.
        return await { replies.firstOrNull { it is T } as T? }
    }

    /**
     * Events are never cleared, so this returns the earliest event of the type, even one that
     * arrived before the call.
     */
    fun event(type: Event): Any? = await { events.firstOrNull { it.first == type } }.second

    /**
     * The reply type is inferred from the return type, so connect waits for a DeviceProperties
     * reply.
     */
    fun connect(communication: BTHCommunication): DeviceProperties = reply { communication.connect(ADDRESS) }

    fun close(communication: BTHCommunication) {
        communication.finish()
        context.unregisterReceiver(receiver)
        rfcomm.close()
    }

    companion object {
        const val ADDRESS = "00:07:80:0F:10:01"
    }
}
