/*
 * Checks three entry points of the library under Robolectric with shadowed Bluetooth. DeviceScan
 * reports bonded and discovered devices through IDeviceFound. DeviceCommunicationFactory picks a
 * communication class from a device's name and transport, or refuses the device with a
 * PLUXException. BluetoothUtils removes bonds. Tests build devices with device(), which names and
 * types the adapter's remote device for an address, and check refusals with refused(), which
 * compares the exception message to the expected error's description.
 */
package info.telvavo.api

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import info.telvavo.api.bioplux.BiopluxCommunicationFactory
import info.telvavo.api.bioplux.ble.BLEBioBruxCommunication
import info.telvavo.api.bioplux.ble.BLECommunication
import info.telvavo.api.bioplux.bth.BTHBioBruxCommunication
import info.telvavo.api.bioplux.bth.BTHCommunication
import info.telvavo.api.bioplux.bth.BTHScoliosisCommunication
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.interfaces.IDeviceFound
import info.telvavo.api.utils.BluetoothUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Finding devices, choosing the communication, unpairing. */
@RunWith(RobolectricTestRunner::class)
class ScanAndFactoryTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun grant() {
        // Runs before each test, so the runtime Bluetooth permissions are already held when the
        // scan and unpair code is called.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    /**
     * Returns the adapter's remote device for the address after setting its shadowed name and
     * transport. The type defaults to classic, and a null name stays null, which some of the cases
     * below rely on.
     */
    private fun device(address: String, name: String?, type: Int = BluetoothDevice.DEVICE_TYPE_CLASSIC): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(type)
        }

    private fun refused(error: GenericErrorTypes, block: () -> Unit) {
        try {
            block()
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test. A PLUXException with another message fails on the
            // assertEquals.
            fail("expected $error")
        } catch (e: PLUXException) {
            assertEquals(error.description, e.message)
        }
    }

    @Test
    fun scanReportsOnlyPluxDevices() {
        val found = mutableListOf<String>()
        val scan = DeviceScan(context, object : IDeviceFound {
            override fun OnDeviceFound(bluetoothDevice: BluetoothDevice?) {
                found.add(bluetoothDevice!!.address)
            }
        })
        // The expected set below shows that the unnamed device at 98:D3:20 is reported while the
        // device named Headset is not.
        shadowOf(adapter).setBondedDevices(setOf(
            device("00:07:80:00:00:01", "BiosignalsPLUX"),
            device("98:D3:20:16:00:02", null),
            device("00:11:22:33:44:55", "Headset")))
        // Read only for its effect: getting the paired devices reports each accepted one through
        // OnDeviceFound.
        scan.pairedDevices
        assertEquals(setOf("00:07:80:00:00:01", "98:D3:20:16:00:02"), found.toSet())

        found.clear()
        scan.doDiscovery()
        assertTrue(adapter.isDiscovering)
        // Only the address ending in 03 is named muscleBAN plux; the other is named Phone and must
        // not be reported.
        for (address in listOf("00:07:80:00:00:03", "00:11:22:33:44:66")) {
            context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, if (address.endsWith("03")) "muscleBAN plux" else "Phone")))
        }
        // Broadcasts are delivered on the main looper, so idling it runs the scan's receiver
        // before found is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("00:07:80:00:00:03"), found)
        scan.stopScan()
        assertFalse(adapter.isDiscovering)

        // Once the receiver is closed, a further plux device broadcast must leave found at its
        // single entry.
        scan.closeScanReceiver()
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:07:80:00:00:04", "plux")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, found.size)
    }

    @Test
    fun factoryPicksTheCommunicationByNameAndTransport() {
        val le = BluetoothDevice.DEVICE_TYPE_LE
        fun of(device: BluetoothDevice) = DeviceCommunicationFactory.getDeviceCommunication(device, context, null, null)

        // The BITalino BTHCommunication is written out in full because the imported
        // BTHCommunication is the bioplux one.
        assertTrue(of(device("20:16:00:00:00:01", "BITalino-00-01")) is info.telvavo.api.bitalino.bth.BTHCommunication)
        assertTrue(of(device("00:07:80:00:00:02", "OpenBANPlux 00:02")) is BTHBioBruxCommunication)
        assertTrue(of(device("00:07:80:00:00:03", "OpenBANPlux 00:03", le)) is BLEBioBruxCommunication)
        assertTrue(of(device("00:07:80:00:00:04", "scoliosis 1")) is BTHScoliosisCommunication)
        // This name has no plux word in it, yet over LE the factory is expected to return a
        // BLECommunication flagged as BAN BLE.
        val banBle = of(device("00:07:80:00:00:05", "ABCD201800", le))
        assertTrue(banBle is BLECommunication && banBle.isBanBLE)
        // A dual-mode device with a plain name is expected to get the classic communication.
        // javaClass is compared exactly, so a subclass would fail.
        assertEquals(BTHCommunication::class.java, of(device("00:07:80:00:00:06", "biosignalsplux", BluetoothDevice.DEVICE_TYPE_DUAL)).javaClass)
        assertEquals(BLECommunication::class.java,
            DeviceCommunicationFactory.getDeviceCommunication(device("00:07:80:00:00:07", "biosignalsplux", le), context, null).javaClass)
        // Called only to give this address a name and classic type before the factory is asked by
        // address alone.
        device("00:07:80:00:00:08", "biosignalsplux")
        assertEquals(BTHCommunication::class.java,
            DeviceCommunicationFactory.getDeviceCommunication("00:07:80:00:00:08", context, null, null).javaClass)

        // Five octets instead of six, so the address is refused.
        refused(GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS) { DeviceCommunicationFactory.getDeviceCommunication("00:07:80:00:00", context, null, null) }
        // The five-argument overload with a null device is refused as an invalid device.
        refused(GenericErrorTypes.ERROR_INVALID_BLUETOOTH_DEVICE) { DeviceCommunicationFactory.getDeviceCommunication(null, null, context, null, null) }
        refused(GenericErrorTypes.ERROR_INVALID_BLUETOOTH_DEVICE) { of(device("00:07:80:00:00:09", null)) }
        refused(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE) { of(device("00:07:80:00:00:0A", "Headset")) }
        // A known name does not help when the transport is unknown.
        refused(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE) { of(device("00:07:80:00:00:0B", "biosignalsplux", BluetoothDevice.DEVICE_TYPE_UNKNOWN)) }
        refused(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE) {
            // The bioplux factory on its own refuses a BITalino name that
            // DeviceCommunicationFactory accepted above.
            BiopluxCommunicationFactory.getCommunication(device("20:16:00:00:00:0C", "bitalino"), context, null, null)
        }
    }

    @Test
    fun unpairsNonPluxDevicesOrAll() {
        val plux = device("00:07:80:00:01:01", "biosignalsplux")
        val other = device("00:11:22:33:01:02", "Headset")
        // Both devices start out bonded, and the adapter lists them as its bonded devices.
        for (d in listOf(plux, other)) {
            shadowOf(d).setCreatedBond(true)
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED)
        }
        shadowOf(adapter).setBondedDevices(setOf(plux, other))

        // Only the Headset loses its bond here; the biosignalsplux device keeps its bond until
        // unPairAllDevices is called.
        BluetoothUtils.unPairAllNonPLUXDevices(context)
        assertEquals(BluetoothDevice.BOND_BONDED, plux.bondState)
        assertEquals(BluetoothDevice.BOND_NONE, other.bondState)

        BluetoothUtils.unPairAllDevices(context)
        assertEquals(BluetoothDevice.BOND_NONE, plux.bondState)
    }
}
