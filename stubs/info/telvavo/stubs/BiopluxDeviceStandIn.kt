// Device stand-in for tests and runs: a bioplux device, not a real one. It speaks the protocol that this
// library's own command builders (Bioplux, CommandProperties) and decoders (DataSplitter, CommandDecoder,
// BiopluxFrameDecoder and the objects' parse functions) define, and computes every answer from its own
// state and from what it was sent. It is transport-independent: a transport hands it the bytes the library
// wrote (receive) and carries what it hands to sink.
package info.telvavo.stubs

import info.telvavo.api.enums.PluxDevicesPID
import java.io.ByteArrayOutputStream

open class BiopluxDeviceStandIn(var product: PluxDevicesPID) {
    var firmwareVersion = 0x0307
    var hardwareVersion = 0x0100
    var description = "bioplux stand-in"
    /** null: a device without one, which refuses GET_UID. */
    var uid: ByteArray? = byteArrayOf(0x00, 0x07, 0x80.toByte(), 0x0F, 0x10, 0x01)
    var batteryLevel = 87
    var nPorts = 8
    /** SD card capacity in 512-byte blocks (GET_SD_SIZE reports it in blocks, then the blocks in use). */
    var sdCardBlocks = 4096
    /** The block at this address goes out once with a wrong CRC, as a read that the link garbled. */
    @Volatile var damagedBlock = -1
    /** Receives every answer, event and frame, in the order the device sends them. */
    var sink: (ByteArray) -> Unit = {}

    var framesPaused = false
        private set
    private var electrodeConnected = false
    private var leadsOn = false
    private var inCalibration = false
    private var calibrationGood = false

    private var clockBase = 0L
    private var clockSetAt = System.currentTimeMillis()
    private val defaultParameters = HashMap<Pair<Int, Int>, ByteArray>()
    private val parameters = HashMap<Pair<Int, Int>, ByteArray>()
    private val sensors = HashMap<Int, ByteArray>()
    private val schedules = ArrayList<Schedule>()
    private val card = HashMap<Int, ByteArray>()
    private var acquisition: Acquisition? = null
    private var received = ByteArray(0)
    @Volatile private var running = true

    private class Source(val port: Int, val nBits: Int, val divisor: Int, val mask: Int) {
        val nChannels = Integer.bitCount(mask and 0xFF)
    }

    private class Schedule(var startTime: Long, val duration: Long, var nRepeats: Int, val repeatPeriod: Long,
                           val baseFreq: Float, val sourceBytes: ByteArray, val sources: List<Source>, val text: ByteArray)

    private inner class Acquisition(val baseFreq: Float, val sources: List<Source>, val live: Boolean,
                                    val schedule: Schedule?, val text: ByteArray) {
        val startNanos = System.nanoTime()
        val startClock = clock()
        var tick = 0L
        val counts = IntArray(sources.size)
        val stream = ByteArrayOutputStream()
        var nFrames = 0
        val recording = hasSdCard()
    }

    init {
        if (product == PluxDevicesPID.ACT) for (port in 1..2) {
            defineParameter(port, 0x03, ByteArray(4))
            defineParameter(port, 0x04, ByteArray(2))
            defineParameter(port, 0x05, ByteArray(1))
        }
        Thread({ while (running) { synchronized(this) { step() }; Thread.sleep(1) } }, "bioplux-stand-in-clock")
            .apply { isDaemon = true }.start()
    }

    /** A parameter the device holds at (port, address), with its initial value; RESET restores it. */
    @Synchronized
    fun defineParameter(port: Int, address: Int, value: ByteArray) {
        defaultParameters[port to address] = value.copyOf()
        parameters[port to address] = value.copyOf()
    }

    @Synchronized
    fun parameter(port: Int, address: Int): ByteArray? = parameters[port to address]?.copyOf()

    /** Plugs a sensor on a port (1 to 10): class byte as SensorClass reads it, serial number, 6-byte uid, 8 characteristics bytes. */
    @Synchronized
    fun addSensor(port: Int, sensorClass: Int, serialNumber: Int, sensorUid: ByteArray, characteristics: ByteArray = ByteArray(8)) {
        val d = ByteArray(48)
        d[0] = 1
        sensorUid.copyInto(d, 1, 0, 6)
        d[8] = 1
        d[9] = sensorClass.toByte()
        le(serialNumber.toLong(), 3).copyInto(d, 10)
        d[13] = 1
        d[14] = 0x05
        le(clock(), 4).copyInto(d, 16)
        d[20] = port.toByte()
        characteristics.copyInto(d, 24)
        sensors[port] = d
    }

    fun close() {
        running = false
        stopAcquisition()
    }

    // ---- what a run makes the device do ----

    @Synchronized
    fun sendDigitalInputChange(id: Int, state: Int) =
        emitEvent(0x03, byteArrayOf(id.toByte()) + le(clock(), 4) + byteArrayOf(state.toByte()))

    @Synchronized
    fun sendDisconnect(reason: Int) = emitEvent(0x08, byteArrayOf(reason.toByte()))

    @Synchronized
    fun sendBatteryEvent() = emitEvent(0x0A, le(batteryLevel.toLong(), 2))

    /** A BioBrux state change (BioBruxStateEvent's state byte): the flags GET_BIOBRUX_STATE reports follow it. */
    @Synchronized
    fun changeBioBruxState(state: Int) {
        when (state) {
            0x01 -> { electrodeConnected = false; leadsOn = false }
            0x02 -> electrodeConnected = true
            0x03 -> leadsOn = true
            0x04 -> inCalibration = true
            0x08 -> inCalibration = false
        }
        emitEvent(0x0D, byteArrayOf(state.toByte()))
    }

    @Synchronized
    fun sendBioBruxCalibration(value: Int) {
        calibrationGood = value > 0
        emitEvent(0x0E, le(value.toLong(), 2))
    }

    /** A DATA_FRAMES event, unless PAUSE_FRAME_EVENTS paused them; returns whether it was sent. */
    @Synchronized
    fun sendDataFrameEvent(analog: Int, accX: Int, accY: Int, accZ: Int): Boolean {
        if (framesPaused) return false
        emitEvent(0x0C, le(clock(), 4) + be16(analog) + be16(accX) + be16(accY) + be16(accZ))
        return true
    }

    /** The link went down: the device stops what it streams (a recording is kept). */
    @Synchronized
    fun linkLost() {
        if (acquisition?.live == true) stopAcquisition()
        received = ByteArray(0)
    }

    // ---- the bytes the library writes ----

    @Synchronized
    fun receive(bytes: ByteArray) {
        received += bytes
        while (received.isNotEmpty()) {
            if (received[0] != 0xAA.toByte()) { received = received.copyOfRange(1, received.size); continue }
            if (received.size < 2) return
            val n = received[1].toInt() and 0xFF
            if (received.size < n + 3) return
            val payload = received.copyOfRange(2, 2 + n)
            val crc = received[2 + n]
            received = received.copyOfRange(n + 3, received.size)
            if (crc8(payload) != crc) refuse(CRC_INVALID) else handle(payload)
        }
    }

    protected open fun handle(p: ByteArray) {
        val a = p.getOrElse(0) { 0 }.toInt() and 0xFF
        val b = p.getOrElse(1) { 0 }.toInt() and 0xFF
        when {
            p.size == 1 && a == 0x0A -> reset()
            a == 0x03 && b == 0x00 -> reply(versionBytes())
            a == 0x03 && b == 0x01 -> reply(description.toByteArray())
            a == 0x03 && b == 0x03 -> uid?.let { reply(it) } ?: refuse(EBADCOMMAND)
            a == 0x04 && b == 0x00 -> reply(le(batteryLevel.toLong(), 2))
            a == 0x02 && b == 0x00 -> reply(le(clock(), 4))
            a == 0x02 && b == 0x04 && p.size == 6 -> { clockBase = u32(p, 2); clockSetAt = System.currentTimeMillis(); reply() }
            a == 0x07 && b == 0x01 -> startOrSchedule(p)
            a == 0x07 && b == 0x03 -> reply(schedulesBytes())
            a == 0x07 && b == 0x04 -> if (schedules.removeIf { it.startTime == u32(p, 2) && it !== acquisition?.schedule }) reply() else refuse(EBAD_START)
            a == 0x07 && b == 0x05 -> { schedules.removeIf { it !== acquisition?.schedule }; reply() }
            a == 0x09 -> end(b == 0x01)
            a == 0x01 && b == 0x00 && sensorsSupported() -> reply(sensorsBytes())
            a == 0x01 && b == 0x05 && p.size >= 4 -> setParameter(p[2].toInt() and 0xFF, p[3].toInt() and 0xFF, p.copyOfRange(4, p.size))
            a == 0x01 && b == 0x06 && p.size == 4 -> getParameter(p[2].toInt() and 0xFF, p[3].toInt() and 0xFF)
            a == 0x10 && b == 0x01 && product == PluxDevicesPID.OPENBANPLUX2 -> reply(bioBruxBytes())
            a == 0x00 && b == 0x00 && p.size == 3 && product == PluxDevicesPID.SCOLIOSIS -> { framesPaused = p[2].toInt() == 1; reply() }
            a == 0x0D && b == 0x00 && hasSdCard() -> reply(le(sdCardBlocks.toLong(), 4) + le(freeAddress().toLong(), 4))
            a == 0x0D && b == 0x01 && p.size == 8 && hasSdCard() -> readBlocks(u32(p, 2).toInt(), u16(p, 6))
            a == 0x0D && b == 0x02 && p.size == 10 && hasSdCard() -> erase(u32(p, 2), u32(p, 6))
            else -> refuse(EBADCOMMAND)
        }
    }

    // ---- answers ----

    private fun versionBytes() = byteArrayOf(product.majorPID.toByte(), product.minorPID.toByte(),
        (firmwareVersion shr 8).toByte(), firmwareVersion.toByte(), (hardwareVersion shr 8).toByte(), hardwareVersion.toByte())

    private fun reset() {
        stopAcquisition()
        parameters.clear()
        defaultParameters.forEach { (k, v) -> parameters[k] = v.copyOf() }
        framesPaused = false
        reply()
    }

    private fun clock(): Long = (clockBase + System.currentTimeMillis() - clockSetAt) and 0xFFFFFFFFL

    private fun hasSdCard() = product in listOf(PluxDevicesPID.BIOSIGNALSPLUX4CH, PluxDevicesPID.BIOSIGNALSPLUX8CH,
        PluxDevicesPID.FNIRS, PluxDevicesPID.BIOSIGNALSPLUXPRO, PluxDevicesPID.OPENBANPLUX2, PluxDevicesPID.SCOLIOSIS,
        PluxDevicesPID.HSAT, PluxDevicesPID.CARDIOBANBLE, PluxDevicesPID.MUSCLEBANBLE, PluxDevicesPID.RESPIBANBLE)

    private fun sensorsSupported() = firmwareVersion >= 0x0307 && product in listOf(PluxDevicesPID.BIOSIGNALSPLUX4CH,
        PluxDevicesPID.BIOSIGNALSPLUX8CH, PluxDevicesPID.BIOSIGNALSPLUXPRO)

    /** Ten 48-byte sensor descriptions, interleaved: byte j of slot n at n + 10 * j; an empty slot is zeros. */
    private fun sensorsBytes(): ByteArray {
        val out = ByteArray(480)
        for (n in 0 until 10) sensors[n + 1]?.forEachIndexed { j, v -> out[n + 10 * j] = v }
        return out
    }

    private fun bioBruxBytes() = listOf(electrodeConnected, leadsOn, inCalibration, calibrationGood, acquisition != null)
        .map { (if (it) 1 else 0).toByte() }.toByteArray()

    private fun getParameter(port: Int, address: Int) {
        val value = parameters[port to address]
        when {
            port > nPorts -> refuse(EBAD_PORT)
            value == null -> refuse(EBAD_PARAMINDEX)
            else -> reply(value)
        }
    }

    private fun setParameter(port: Int, address: Int, value: ByteArray) {
        val old = parameters[port to address]
        when {
            port > nPorts -> refuse(EBAD_PORT)
            old == null -> refuse(EBAD_PARAMINDEX)
            old.size != value.size -> refuse(EBAD_PARAMVAL)
            else -> { parameters[port to address] = value; reply() }
        }
    }

    // ---- acquisitions and schedules ----

    /** START and ADD_SCHEDULE share one frame; a start time of 0 means now, streamed. */
    private fun startOrSchedule(p: ByteArray) {
        if (p.size < 22) return refuse(EBADCOMMAND)
        val startTime = u32(p, 2)
        val duration = u32(p, 6)
        val baseFreq = java.lang.Float.intBitsToFloat(u32(p, 16).toInt())
        val nSources = p[20].toInt() and 0xFF
        if (p.size < 22 + 8 * nSources) return refuse(EBADCOMMAND)
        val sources = (0 until nSources).map { i ->
            val at = 21 + 8 * i
            val nBits = when ((p[at].toInt() shr 6) and 0x03) { 1 -> 24; 2 -> 16; 3 -> 32; else -> 8 }
            Source(p[at].toInt() and 0x3F, nBits, u16(p, at + 1), p[at + 3].toInt() and 0xFF)
        }
        val textAt = 21 + 8 * nSources
        val text = p.copyOfRange(minOf(textAt + 1, p.size), minOf(textAt + 1 + (p[textAt].toInt() and 0xFF), p.size))
        when {
            baseFreq < 1f || baseFreq > 8000f -> refuse(EBAD_BASEFREQ)
            nSources == 0 || nSources > nPorts -> refuse(EBAD_NSENSORS)
            sources.any { it.port == 0 || it.port > nPorts } -> refuse(EBAD_PORT)
            sources.any { it.divisor == 0 } -> refuse(EBAD_DIVISOR)
            sources.any { it.nChannels == 0 } -> refuse(EBAD_CHMASK)
            sources.sumOf { it.nChannels * it.nBits / 8 } > 250 -> refuse(EBAD_NSENSORS)
            startTime == 0L -> if (acquisition != null) refuse(ESESSION_RUNNING) else {
                reply()
                acquisition = Acquisition(baseFreq, withExtraSources(sources), true, null, text)
            }
            startTime <= clock() -> refuse(EBAD_START)
            duration == 0L -> refuse(EBAD_DURATION)
            schedules.size >= MAX_SCHEDULES -> refuse(ENUM_MAX_SCHEDULES)
            else -> {
                schedules.add(Schedule(startTime, duration, u16(p, 10), u32(p, 12), baseFreq,
                    p.copyOfRange(21, textAt), sources, text))
                reply()
            }
        }
    }

    /** The Actegy device adds its own 8-bit source on port 5 to every frame. */
    private fun withExtraSources(sources: List<Source>) =
        if (product == PluxDevicesPID.ACT) sources + Source(5, 8, 1, 1) else sources

    private fun end(streamingStop: Boolean) {
        val acq = acquisition
        if (acq == null || streamingStop != (acq.schedule != null)) return refuse(ESESSION_NOT_RUNNING)
        reply()
        stopAcquisition()
    }

    /** The running schedule first, then each schedule in the list with its own start time, duration, repeats and period. */
    private fun schedulesBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(if (acquisition?.schedule != null) 1 else 0)
        for (s in schedules) {
            out.write(le(s.startTime, 4) + le(s.duration, 4) + le(s.nRepeats.toLong(), 2) + le(s.repeatPeriod, 4) +
                    le(s.baseFreq.toRawBits().toLong(), 4) + byteArrayOf(s.sources.size.toByte()) + s.sourceBytes)
        }
        return out.toByteArray()
    }

    /** Runs on the device's clock thread: the frames due by now, a schedule's end, a schedule's start. */
    private fun step() {
        val acq = acquisition
        if (acq == null) {
            val due = schedules.firstOrNull { it.startTime <= clock() } ?: return
            acquisition = Acquisition(due.baseFreq, withExtraSources(due.sources), false, due, due.text)
            return
        }
        val elapsedNanos = System.nanoTime() - acq.startNanos
        val dueTick = (elapsedNanos / 1e9 * acq.baseFreq).toLong()
        while (acq.tick <= dueTick) emitTick(acq)
        val schedule = acq.schedule
        if (schedule != null && elapsedNanos / 1_000_000 >= schedule.duration) stopAcquisition()
    }

    /** One tick of the base frequency: each source due at this tick gives one sample per channel, its sample count plus 100 times the channel's index in the source. */
    private fun emitTick(acq: Acquisition) {
        val samples = ByteArrayOutputStream()
        acq.sources.forEachIndexed { i, s ->
            if (acq.tick % s.divisor == 0L) {
                for (c in 0 until s.nChannels) samples.write(le(acq.counts[i] + 100L * c, s.nBits / 8))
                acq.counts[i]++
            }
        }
        val seq = (acq.tick and 0x7FFF).toInt()
        acq.tick++
        if (samples.size() == 0) return
        val body = byteArrayOf((0x80 or (seq shr 8)).toByte(), seq.toByte(), samples.size().toByte()) + samples.toByteArray()
        if (acq.live) send(frame(body))
        if (acq.recording) { acq.stream.write(body); acq.nFrames++ }
    }

    @Synchronized
    private fun stopAcquisition() {
        val acq = acquisition ?: return
        acquisition = null
        if (acq.recording) writeSession(acq)
        val s = acq.schedule ?: return
        if (s.nRepeats == 0) schedules.remove(s)
        else { s.startTime += s.repeatPeriod; if (s.nRepeats != 0xFFFF) s.nRepeats-- }
    }

    // ---- SD card: a header block, then data blocks whose first 507 bytes carry the session's frames and events ----

    private fun block(address: Int) = card[address] ?: ByteArray(BLOCK) { 0xFF.toByte() }

    private fun freeAddress(): Int {
        var address = 0
        while (address < sdCardBlocks) {
            val header = card[address] ?: break
            if (header[0].toInt() != 1 && header[0].toInt() != 2) break
            address += 1 + u32(header, 32).toInt()
        }
        return address
    }

    private fun writeSession(acq: Acquisition) {
        val data = acq.stream.toByteArray()
        val nDataBlocks = data.size / BLOCK_DATA + 1
        val address = freeAddress()
        if (address + 1 + nDataBlocks > sdCardBlocks) return
        val h = ByteArrayOutputStream()
        h.write(byteArrayOf(1, 1) + versionBytes() + (uid ?: ByteArray(6)).copyOf(6) + ByteArray(2))
        h.write(le(acq.baseFreq.toRawBits().toLong(), 4) + le(acq.startClock, 4) + le(acq.nFrames.toLong(), 4))
        h.write(le(acq.schedule?.startTime ?: 0L, 4) + le(nDataBlocks.toLong(), 4))
        h.write(acq.text.size); h.write(acq.text)
        h.write(0)
        h.write(acq.sources.size)
        for (s in acq.sources) {
            val id = sensors[s.port]?.copyOfRange(1, 7) ?: ByteArray(0)
            h.write(byteArrayOf(s.port.toByte(), s.nBits.toByte()) + le(s.divisor.toLong(), 2) + byteArrayOf(s.mask.toByte(), id.size.toByte()) + id)
        }
        card[address] = h.toByteArray().copyOf(BLOCK)
        for (i in 0 until nDataBlocks) {
            card[address + 1 + i] = data.copyOfRange(i * BLOCK_DATA, minOf((i + 1) * BLOCK_DATA, data.size)).copyOf(BLOCK)
        }
    }

    /** An OK reply, then each block followed by its CRC-16, low byte first. */
    private fun readBlocks(address: Int, nBlocks: Int) {
        when {
            acquisition != null -> return refuse(ESESSION_RUNNING)
            nBlocks == 0 -> return refuse(EBAD_NBLOCKS)
            address < 0 || address >= sdCardBlocks -> return refuse(EBAD_STARTADDR)
            address + nBlocks > sdCardBlocks -> return refuse(EBAD_ENDADDR)
        }
        reply()
        for (i in 0 until nBlocks) {
            val data = block(address + i)
            var crc = crc16(data)
            if (address + i == damagedBlock) { damagedBlock = -1; crc = crc xor 1 }
            send(data + byteArrayOf(crc.toByte(), (crc shr 8).toByte()))
        }
    }

    /** From start to end inclusive; an end of 0xFFFFFFFF is the card's last block. */
    private fun erase(start: Long, end: Long) {
        val last = if (end == 0xFFFFFFFFL) sdCardBlocks - 1L else end
        when {
            acquisition != null -> refuse(ESESSION_RUNNING)
            start >= sdCardBlocks -> refuse(EBAD_STARTADDR)
            last < start || last >= sdCardBlocks -> refuse(EBAD_ENDADDR)
            else -> { card.keys.removeIf { it in start..last }; reply() }
        }
    }

    // ---- framing; BLE transports may override these forms ----

    protected fun send(bytes: ByteArray) = sink(bytes)

    /** [0x00, n, payload, CRC-8 of all bytes before]; from 255 bytes on [0x00, 0xFF, n low, n high, payload, CRC-8]. */
    protected open fun replyBytes(payload: ByteArray): ByteArray {
        val head = if (payload.size < 255) byteArrayOf(0x00, payload.size.toByte())
        else byteArrayOf(0x00, 0xFF.toByte(), payload.size.toByte(), ((payload.size shr 8) and 0x0F).toByte())
        return withCrc(head + payload)
    }

    protected open fun errorBytes(code: Int) = withCrc(byteArrayOf(0x01, 0x01, code.toByte()))

    protected open fun eventBytes(type: Int, payload: ByteArray) = withCrc(byteArrayOf(type.toByte(), payload.size.toByte()) + payload)

    /** body is [0x80 | sequence high bits, sequence low byte, n, samples]. */
    protected open fun frame(body: ByteArray) = withCrc(body)

    private fun reply(payload: ByteArray = ByteArray(0)) = send(replyBytes(payload))

    private fun refuse(code: Int) = send(errorBytes(code))

    /** Sent to the link, and kept with the frames of a session being recorded. */
    private fun emitEvent(type: Int, payload: ByteArray) {
        send(eventBytes(type, payload))
        acquisition?.takeIf { it.recording }?.stream?.write(byteArrayOf(type.toByte(), payload.size.toByte()) + payload)
    }

    companion object {
        private const val BLOCK = 512
        /** The decoders read the first 507 bytes of each data block. */
        private const val BLOCK_DATA = 507
        private const val MAX_SCHEDULES = 8
        private const val CRC_INVALID = 0x00
        private const val EBADCOMMAND = 0x01
        private const val ENUM_MAX_SCHEDULES = 0x04
        private const val EBAD_START = 0x05
        private const val EBAD_DURATION = 0x06
        private const val EBAD_BASEFREQ = 0x0A
        private const val EBAD_NSENSORS = 0x0B
        private const val EBAD_DIVISOR = 0x0C
        private const val EBAD_CHMASK = 0x0D
        private const val ESESSION_RUNNING = 0x0E
        private const val EBAD_PORT = 0x0F
        private const val EBAD_PARAMINDEX = 0x10
        private const val EBAD_PARAMVAL = 0x11
        private const val EBAD_NBLOCKS = 0x12
        private const val EBAD_STARTADDR = 0x15
        private const val EBAD_ENDADDR = 0x16
        private const val ESESSION_NOT_RUNNING = 0x18

        /** CRC-8, polynomial 0x07, initial value 0, no reflection. */
        fun crc8(data: ByteArray): Byte {
            var crc = 0
            for (b in data) {
                crc = crc xor (b.toInt() and 0xFF)
                for (i in 0 until 8) crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF
            }
            return crc.toByte()
        }

        /** CRC-16, polynomial 0x1021, initial value 0xFFFF, no reflection. */
        fun crc16(data: ByteArray): Int {
            var crc = 0xFFFF
            for (b in data) {
                crc = crc xor ((b.toInt() and 0xFF) shl 8)
                for (i in 0 until 8) crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) and 0xFFFF else (crc shl 1) and 0xFFFF
            }
            return crc
        }

        fun withCrc(bytes: ByteArray) = bytes + crc8(bytes)

        fun le(value: Long, n: Int) = ByteArray(n) { (value shr (8 * it)).toByte() }

        private fun be16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

        private fun u16(p: ByteArray, at: Int) = (p[at].toInt() and 0xFF) or ((p[at + 1].toInt() and 0xFF) shl 8)

        private fun u32(p: ByteArray, at: Int) = (0 until 4).fold(0L) { v, i -> v or ((p[at + i].toLong() and 0xFF) shl (8 * i)) }
    }
}
