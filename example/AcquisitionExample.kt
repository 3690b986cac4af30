// The README's example, run with `mvn -q test -Dtest=AcquisitionExample`. It runs under Robolectric
// against the bioplux device stand-in of stubs/ (not a real device), prints what it does and asserts
// nothing.
package info.telvavo.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Parcelable
import info.telvavo.api.DeviceCommunicationFactory
import info.telvavo.api.DeviceProperties
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.stubs.BiopluxDeviceStandIn
import info.telvavo.stubs.BiopluxRfcommStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AcquisitionExample {
    @Test
    fun acquire() {
        val context: Context = RuntimeEnvironment.getApplication()
        val standIn = BiopluxRfcommStandIn(
            BiopluxDeviceStandIn(PluxDevicesPID.BIOSIGNALSPLUX4CH), "00:07:80:0F:10:01", "biosignalsplux"
        )
        val frames = ArrayList<Parcelable?>()
        var properties: DeviceProperties? = null
        // The receiver is registered before connect(), so the DeviceProperties reply is not
        // missed. It runs during idle() on the main looper, and idle(5000) polls the properties it
        // sets.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val reply = intent.getParcelableExtra<Parcelable>(Constants.EXTRA_COMMAND_REPLY)
                if (reply is DeviceProperties) properties = reply
            }
        }, IntentFilter(Constants.ACTION_COMMAND_REPLY), Context.RECEIVER_EXPORTED)

        val communication = DeviceCommunicationFactory.getDeviceCommunication(
            standIn.bluetoothDevice, context, object : OnDataAvailable {
                // Frames are added under a lock on the list, matching the locked read after
                // stop().
                override fun onDataAvailable(frame: Parcelable?) { synchronized(frames) { frames.add(frame) } }
                override fun onDataAvailable(identifier: String?, sequence: Int, data: IntArray?, digitalInput: Int) {}
                override fun onDataLost(identifier: String?, count: Int) = println("lost: $count")
            }, null
        )
        println("Connecting to ${standIn.bluetoothDevice.name} (${standIn.bluetoothDevice.address})")
        communication.connect(standIn.bluetoothDevice.address)
        // Returns as soon as the properties reply arrives. After 5 seconds without one, properties
        // stays null and "null" is printed.
        idle(5000) { properties != null }
        println("Device properties: $properties")

        communication.start(100, intArrayOf(1, 2))
        idle(1000)
        communication.stop()
        // The extra 500 ms lets frames and replies still queued after stop() be delivered before
        // the frames are counted.
        idle(500)
        synchronized(frames) {
            println("Frames received in about a second: ${frames.size}")
            frames.forEach { println(it) }
        }
        communication.disconnect()
        communication.unregisterReceivers()
        println("Disconnected")
        standIn.close()
    }

    /** Runs the main looper (broadcasts, delayed posts) for up to [ms] milliseconds, or until [done]. */
    private fun idle(ms: Long, done: () -> Boolean = { false }) {
        // done() is checked before each looper pass, so with the default it always runs the full
        // ms. The 10 ms sleep lets other threads post work between passes.
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
