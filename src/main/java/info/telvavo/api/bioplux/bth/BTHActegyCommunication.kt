/*
 * Adds Actegy sensor settings on top of the classic Bluetooth transport. Each setting goes through
 * setParameter to port 1 for the right side or port 2 for the left, with its own parameter number.
 * Currents are packed as two 16-bit values with the low byte first, and filter and gain are packed
 * as enum ordinals. It also appends one extra source to each source configuration and accepts 32
 * as a resolution.
 */
package info.telvavo.api.bioplux.bth

import android.content.Context
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bioplux.enums.ActegyCap
import info.telvavo.api.bioplux.enums.ActegyGain
import info.telvavo.api.bioplux.enums.ActegyRes
import info.telvavo.api.bioplux.objects.DeviceSourceInfo
import info.telvavo.api.bioplux.objects.Source
import info.telvavo.api.interfaces.ActegyCommands
import info.telvavo.api.interfaces.OnDataAvailable
import java.nio.ByteBuffer

class BTHActegyCommunication(
    activityContext: Context, callBack: OnDataAvailable?,
    onErrorCallback: OnBiopluxError?
) : BTHCommunication(activityContext, callBack, onErrorCallback), ActegyCommands {
    /**
     * The port number selects the side of the sensor being configured.
     */
    private val PORT_R = 1
    private val PORT_L = 2
    private val PARAM_ADD_CURRENT = 0x3
    private val PARAM_ADD_FILTER = 0x04
    private val PARAM_ADD_AMP_GAIN = 0x05


    @Throws(PLUXException::class)
    override fun changeCurrent(isRightSide: Boolean, red: Int, iRed: Int) {
        val port = if (isRightSide) PORT_R else PORT_L
        // putInt writes big-endian, so index 3 is the lowest byte: red = 0x0102 gives [0,0,1,2]
        // and sends 0x02, 0x01. Bits above 16 are dropped.
        val redBytes: ByteArray = ByteBuffer.allocate(4).putInt(red).array()
        val iRedBytes: ByteArray = ByteBuffer.allocate(4).putInt(iRed).array()

        setParameter(
            port, PARAM_ADD_CURRENT, byteArrayOf(redBytes[3], redBytes[2], iRedBytes[3], iRedBytes[2])
        )
    }

    @Throws(PLUXException::class)
    override fun changeFilter(isRightSide: Boolean, resistance: ActegyRes?, capacitor: ActegyCap?) {
        val port = if (isRightSide) PORT_R else PORT_L
        // If either value is null, nothing is sent and no error is raised.
        if (resistance != null && capacitor != null) {
            setParameter(
                port, PARAM_ADD_FILTER, byteArrayOf(
                    resistance.ordinal.toByte(),
                    capacitor.ordinal.toByte()
                )
            )
        }
    }

    @Throws(PLUXException::class)
    override fun changeGain(isRightSide: Boolean, value: ActegyGain?) {
        val port = if (isRightSide) PORT_R else PORT_L
        // A null gain sends nothing; otherwise the ActegyGain ordinal is the single byte sent.
        if (value != null) {
            setParameter(
                port, PARAM_ADD_AMP_GAIN,
                byteArrayOf(value.ordinal.toByte())
            )
        }
    }

    override fun checkSources(sources: List<Source>): Int {
        var numberOfChannels = super.checkSources(sources)
        // One extra DeviceSourceInfo is appended after the parent's handling, and the returned
        // count is the parent's plus one.
        deviceSourceInfo.add(DeviceSourceInfo(5, 8, 1))
        numberOfChannels++
        return numberOfChannels
    }

    override fun isResolutionSupported(resolution: Int): Boolean {
        // A resolution of 32 is accepted in addition to every resolution the parent accepts.
        return super.isResolutionSupported(resolution) || resolution == 32
    }
}
