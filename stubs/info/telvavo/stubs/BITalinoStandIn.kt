// Device stand-in for tests and runs: a BITalino, not a real one, behind Robolectric's shadow RFCOMM
// socket as the remote Bluetooth classic device with the given address. First or second generation,
// firmware version and name are set by the run, and the run can have the link lose frames. It
// answers the BITalino commands from its own state: the version line, frames at the set rate for
// the started channels (each channel a sawtooth, channel c at sample k giving (k + 100 c) mod 1024,
// cut to 6 bits in the fifth and sixth place of a frame; digital value i is output i) with sequence
// and its own CRC-4, and state answers (second generation) that show its outputs, PWM value and
// battery threshold as last set. One long-lived thread reads what the library writes and writes the
// answers, so the piped streams always see the same live threads.
package info.telvavo.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.UUID

class BITalinoStandIn(address: String, val secondGeneration: Boolean, val firmwareVersion: String,
                      name: String = if (secondGeneration) "BITalino-10-20" else "bitalino") {
    val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    /** The battery value that state answers report. */
    var battery = 812
    /** The next frames the link loses, counted down as they are made. */
    @Volatile var framesToDrop = 0
    private var outputs = 0
    private var pwm = 0
    private var batteryThreshold = 0
    private var sampleRate = 1000
    private var channels = IntArray(0)
    private var live = false
    private var liveStart = 0L
    private var sample = 0L
    private var awaitingPwmValue = false
    @Volatile private var running = true
    private val thread: Thread

    init {
        shadowOf(bluetoothDevice).setName(name)
        shadowOf(bluetoothDevice).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        thread = Thread(::serve, "bitalino-stand-in").apply { isDaemon = true; start() }
    }

    fun close() {
        running = false
        thread.join(1000)
    }

    private fun serve() {
        // ShadowBluetoothDevice hands this same socket to the library.
        val shadow = shadowOf(bluetoothDevice.createRfcommSocketToServiceRecord(SPP))
        while (running) {
            try {
                var idle = true
                while (shadow.outputStreamSink.available() > 0) {
                    val answer = receive(shadow.outputStreamSink.read())
                    if (answer != null) shadow.inputStreamFeeder.write(answer)
                    idle = false
                }
                if (live) {
                    val due = (System.nanoTime() - liveStart) / 1_000_000 * sampleRate / 1000
                    while (sample < due && running) frame().let { if (framesToDrop > 0) framesToDrop-- else shadow.inputStreamFeeder.write(it) }
                }
                // flush wakes the library's read at once (else a piped read waits up to a second)
                shadow.inputStreamFeeder.flush()
                if (idle) Thread.sleep(1)
            } catch (e: IOException) {
                // the library closed its end of the link
                live = false
                Thread.sleep(1)
            }
        }
    }

    /** Acts on one command byte and returns the answer, if the command has one. */
    private fun receive(byte: Int): ByteArray? {
        if (awaitingPwmValue) {
            awaitingPwmValue = false
            pwm = byte
            return null
        }
        when {
            byte == 0x00 -> live = false
            secondGeneration && byte == 0xA3 -> awaitingPwmValue = true
            secondGeneration && byte and 0xF3 == 0xB3 -> outputs = byte shr 2 and 0x03
            // In live mode the first generation reads 0xC3 | (outputs << 2) as its outputs.
            !secondGeneration && live && byte and 0xC3 == 0xC3 -> outputs = byte shr 2 and 0x0F
            live -> {}
            byte and 0x03 == 0x00 -> batteryThreshold = byte shr 2
            byte and 0x03 == 0x01 -> {
                channels = (0..5).filter { byte shr (2 + it) and 1 == 1 }.toIntArray()
                sample = 0
                liveStart = System.nanoTime()
                live = true
            }
            byte == 0x07 -> return "BITalino_v$firmwareVersion\n".toByteArray()
            secondGeneration && byte == 0x0B -> return state()
            byte and 0x3F == 0x03 -> sampleRate = intArrayOf(1, 10, 100, 1000)[byte shr 6]
        }
        return null
    }

    private fun value(channel: Int, k: Long) = ((k + 100 * channel) % 1024).toInt()

    private fun frame(): ByteArray {
        val n = channels.size
        val size = ((if (n <= 4) 12 + 10 * n else 52 + 6 * (n - 4)) + 7) / 8
        // a[i]: the value of the i-th started channel; the frame packs them from its last byte back.
        val a = IntArray(6) { if (it < n) value(channels[it], sample) and (if (it < 4) 0x3FF else 0x3F) else 0 }
        val digital = (0..3).fold(0) { d, i -> d or ((outputs shr i and 1) shl (7 - i)) }
        val fields = intArrayOf((sample % 16).toInt() shl 4, digital or (a[0] shr 6), (a[0] and 0x3F shl 2) or (a[1] shr 8),
            a[1] and 0xFF, a[2] shr 2, (a[2] and 0x03 shl 6) or (a[3] shr 4), (a[3] and 0x0F shl 4) or (a[4] shr 2),
            (a[4] and 0x03 shl 6) or a[5])
        val frame = ByteArray(size) { (fields.getOrElse(size - 1 - it) { 0 }).toByte() }
        sample++
        return withCrc(frame)
    }

    /** A0..A5 (sawtooth values now), battery (little-endian), threshold, PWM (from 5.2), outputs + CRC. */
    private fun state(): ByteArray {
        val withPwm = firmwareVersion.toFloat() >= 5.2f
        val answer = ByteArray(if (withPwm) 17 else 16)
        for (c in 0..5) {
            val v = value(c, sample)
            answer[10 - 2 * c] = v.toByte()
            answer[11 - 2 * c] = (v shr 8).toByte()
        }
        answer[12] = battery.toByte()
        answer[13] = (battery shr 8).toByte()
        answer[14] = batteryThreshold.toByte()
        if (withPwm) answer[15] = pwm.toByte()
        answer[answer.size - 1] = (0..1).fold(0) { d, i -> d or ((outputs shr i and 1) shl (7 - i)) }.toByte()
        return withCrc(answer)
    }

    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** CRC-4, x^4 + x + 1, initial 0, over all bits before the CRC nibble, which it fills. */
        fun withCrc(bytes: ByteArray): ByteArray {
            var crc = 0
            for (bit in 0 until bytes.size * 8 - 4) {
                val feedback = (crc shr 3) xor (bytes[bit / 8].toInt() shr (7 - bit % 8)) and 1
                crc = crc shl 1 and 0x0F
                if (feedback == 1) crc = crc xor 0x03
            }
            bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() and 0xF0 or crc).toByte()
            return bytes
        }
    }
}
