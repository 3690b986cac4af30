/*
 * Each constant builds the raw byte frame for one device command from a CommandArguments and wraps
 * it in CommandProperties. Multi-byte numbers are written through a big-endian ByteBuffer and then
 * picked out in reverse index order, so they go out little-endian, often cut to their low two or
 * four bytes. Builders that read arguments dereference them with !!, so a null there throws, while
 * fixed frames ignore arguments. START and ADD_SCHEDULE share a 21-byte header followed by 8 bytes
 * per source, and getResolutionBits in the companion supplies each source's resolution code.
 */
package info.telvavo.api.bioplux.enums

import info.telvavo.api.CommandArguments
import info.telvavo.api.CommandProperties
import info.telvavo.api.interfaces.DeviceCommands
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

enum class Bioplux: DeviceCommands<CommandProperties> {

    START{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {

            // ByteBuffer writes big-endian, so taking indices 3, 2, 1, 0 below sends the float's
            // IEEE bits little-endian; 1000f (0x447A0000) goes out as 00 00 7A 44.
            val baseFreq = ByteBuffer.allocate(4).putFloat(arguments!!.baseFreq).array()
            // Only the low 8 bits of the source count are kept, and the same byte sizes the
            // per-source area below.
            val nSensors = arguments.sources.size.toByte()

            // 21-byte header in the same layout as ADD_SCHEDULE: start time zero, duration bytes
            // all 0xFF, repeat count and period zero, then base frequency and source count.
            val cmd = byteArrayOf(0x07, 0x01, 0x00, 0x00, 0x00, 0x00,
                0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x00,0x00,0x00,0x00,0x00,
                0x00, baseFreq[3],baseFreq[2],
                baseFreq[1],baseFreq[0],
                nSensors)

            // Header, then 8 bytes per source, then one trailing byte; with one source that is 21
            // + 8 + 1 = 30 bytes.
            var command = ByteArray(cmd.size + nSensors * 8 + 1)
            //Adds cmd to command
            System.arraycopy(cmd, 0, command, 0, cmd.size)
            var position=cmd.size
            for(source in arguments.sources){
                val freqDivisor = ByteBuffer.allocate(4).putInt(source.freqDivisor).array()
                // The first byte packs the resolution code into the top two bits and the port into
                // the low six, so 16 bits on port 3 gives 0x80 | 0x03 = 0x83, and ports above 63
                // keep only their low six bits. Next come the low two bytes of the divisor
                // little-endian, the channel mask and four zero bytes.
                var cmdSource = byteArrayOf((getResolutionBits(source.getnBits()).toInt()).shl(6).or(source.port.and(0x3F)).toByte()
                    ,freqDivisor[3],//Sampling Freq
                    freqDivisor[2],//Sampling Freq
                    source.channelMask,0x00,0x00,0x00,0x00)
                //Adds cmdSource to command
                System.arraycopy(cmdSource, 0, command, position, cmdSource.size)
                position += cmdSource.size
            }
            // The last byte sits where ADD_SCHEDULE puts the session text length, so here it reads
            // as no text.
            command[command.size-1]= 0x00

            return CommandProperties(command)
        }
    },

    /**
     * Same frame as START but with caller-supplied schedule fields and an optional length-prefixed
     * session text after the sources.
     */
    ADD_SCHEDULE{

        override fun getCommand(arguments: CommandArguments?): CommandProperties {

            // Times and period are longs, but only the low four bytes of each are sent,
            // little-endian; nRepeats keeps only its low two bytes.
            val startTime = ByteBuffer.allocate(8).putLong(arguments!!.startTime).array()
            val duration = ByteBuffer.allocate(8).putLong(arguments.duration).array()
            val nRepeats = ByteBuffer.allocate(4).putInt(arguments.nRepeats).array()
            val repeatPeriod = ByteBuffer.allocate(8).putLong(arguments.repeatPeriod).array()
            val baseFreq = ByteBuffer.allocate(4).putFloat(arguments.baseFreq).array()
            val nSensors = arguments.sources.size.toByte()

            val cmd = byteArrayOf(0x07, 0x01,
                startTime[7],
                startTime[6],
                startTime[5],
                startTime[4],
                duration[7],
                duration[6],
                duration[5],
                duration[4],
                nRepeats[3],
                nRepeats[2],
                repeatPeriod[7],
                repeatPeriod[6],
                repeatPeriod[5],
                repeatPeriod[4],
                baseFreq[3],
                baseFreq[2],
                baseFreq[1],
                baseFreq[0],
                nSensors)

            var textLength = 0
            if(arguments.sessionText != null){
                // Kotlin's toByteArray defaults to UTF-8, the encoding used for the copy below, so
                // the length counts bytes, not characters: "é" counts 2.
                textLength = arguments.sessionText!!.toByteArray().size
            }

            // With one source and the text "abc" this is 21 + 8 + 3 + 1 = 33 bytes.
            var command = ByteArray(cmd.size + nSensors * 8 + textLength + 1)
            //Adds cmd to command
            System.arraycopy(cmd, 0, command, 0, cmd.size)
            var position=cmd.size
            for(source in arguments.sources){
                val freqDivisor = ByteBuffer.allocate(4).putInt(source.freqDivisor).array()
                var cmdSource = byteArrayOf((getResolutionBits(source.getnBits()).toInt()).shl(6).or(source.port.and(0x3F)).toByte()
                    ,freqDivisor[3],//Sampling Freq
                    freqDivisor[2],//Sampling Freq
                    source.channelMask,0x00,0x00,0x00,0x00)
                //Adds cmdSource to command
                System.arraycopy(cmdSource, 0, command, position, cmdSource.size)
                position += cmdSource.size
            }
            if(textLength != 0) {
                // In that example the one-byte length prefix lands at index 29 and the text at
                // 30..32; lengths over 255 keep only their low 8 bits in this byte.
                command[position] = textLength.toByte()
                System.arraycopy(
                    arguments.sessionText!!.toByteArray(StandardCharsets.UTF_8),
                    0,
                    command,
                    position + 1,
                    textLength
                )
            }
            else{
                // Null or empty text leaves only a zero length byte at the end.
                command[command.size - 1 ] = 0x00
            }

            return CommandProperties(command)
        }

    },

    GET_SCHEDULES{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x07, 0x03))
        }
    },
    DEL_SCHEDULE{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            // Sends the low four bytes of startTime in the same order ADD_SCHEDULE uses.
            val startTime = ByteBuffer.allocate(8).putLong(arguments!!.startTime).array()
            return CommandProperties(byteArrayOf(0x07, 0x04,
                startTime[7],
                startTime[6],
                startTime[5],
                startTime[4]))
        }
    },
    DEL_ALL_SCHEDULES{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x07, 0x05))
        }
    },

    END{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {

            // A streaming stop sends 0x09 0x01 and any other stop 0x09 0x00; arguments must not be
            // null here.
            val typeOfStop = (if(arguments!!.isStreamingStop) 0x01 else 0x00 ).toByte()
            return CommandProperties(byteArrayOf(0x09, typeOfStop))

        }
    },
    /**
     * Fixed-frame commands such as this one never read arguments, so null is accepted.
     */
    DESCRIPTION {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return  CommandProperties(byteArrayOf(0x03, 0x01))
        }

    },
    GET_SENSORS {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return  CommandProperties(byteArrayOf(0x01, 0x00))
        }
    },
    BATTERY {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return  CommandProperties(byteArrayOf(0x04, 0x00))
        }
    },


    VERSION {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return  CommandProperties(byteArrayOf(0x03, 0x00))
        }
    },
    GET_UID {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return  CommandProperties(byteArrayOf(0x03, 0x03))
        }
    },
    GET_BIOBRUX_STATE{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return  CommandProperties(byteArrayOf(0x10, 0x01))
        }

    },

    /**
     * Differs from RESUME_FRAME_EVENTS only in its last byte, 1 here and 0 there.
     */
    PAUSE_FRAME_EVENTS {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x00, 0x00, 0x01))
        }
    },

    RESUME_FRAME_EVENTS {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x00, 0x00, 0x00))
        }
    },

    RESET {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x0A))
        }
    },
    GET_TIME {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x02, 0x00))
        }
    },
    SET_TIME {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {

            // Only the low four bytes of time are sent, little-endian.
            val time = ByteBuffer.allocate(8).putLong(arguments!!.time).array()
            return CommandProperties(byteArrayOf(0x02, 0x04,
                time[7],
                time[6],
                time[5],
                time[4],
                ))
        }
    },

    READ_MEMORY{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            // The frame is 16 bytes: two command bytes, three 4-byte little-endian time fields and
            // a 2-byte field.
            val startTime = ByteBuffer.allocate(8).putLong(arguments!!.time).array()
            val firstFrameTime = ByteBuffer.allocate(8).putLong(arguments.time).array()
            val lastFrameTime = ByteBuffer.allocate(8).putLong(arguments.time).array()
            val chMask = ByteBuffer.allocate(4).putInt(arguments.nRepeats).array()
            return CommandProperties(byteArrayOf(0x0A, 0x0E,
                startTime[7], startTime[6], startTime[5], startTime[4],
                firstFrameTime[7], firstFrameTime[6], firstFrameTime[5], firstFrameTime[4],
                lastFrameTime[7], lastFrameTime[6], lastFrameTime[5], lastFrameTime[4],
                chMask[3], chMask[2]))
        }
    },

    GET_SD_SIZE{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x0D, 0x00))
        }
    },


    READ_BLOCKS{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            // The block address goes out as all four bytes little-endian and the block count as
            // its low two bytes; address 256 with 3 blocks gives 00 01 00 00 03 00.
            val blockAddress = ByteBuffer.allocate(4).putInt(arguments!!.startBlockAddress).array()
            val numBlocks = ByteBuffer.allocate(4).putInt(arguments.getnBlocksToRead()).array()
            return CommandProperties(byteArrayOf(0x0D, 0x01,
                blockAddress[3],
                blockAddress[2],
                blockAddress[1],
                blockAddress[0],
                numBlocks[3],
                numBlocks[2],))
        }
    },

    READ_HEADER_BLOCK{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {

            val blockAddress = ByteBuffer.allocate(4).putInt(arguments!!.startBlockAddress).array()
            // Same frame as READ_BLOCKS with the count fixed at one, sent as 01 00.
            val numBlocks = ByteBuffer.allocate(4).putInt(1).array()
            return CommandProperties(byteArrayOf(0x0D, 0x01,
                blockAddress[3],
                blockAddress[2],
                blockAddress[1],
                blockAddress[0],
                numBlocks[3],
                numBlocks[2]))
        }
    },
    ERASE_BLOCKS{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {

            // Ten bytes: the command pair, then the start and end addresses, each as four
            // little-endian bytes.
            val startBlockAddress = ByteBuffer.allocate(4).putInt(arguments!!.startBlockAddress).array()
            val stopBlockAddress = ByteBuffer.allocate(4).putInt(arguments.endBlockAddress).array()
            return CommandProperties(byteArrayOf(0x0D, 0x02,
                startBlockAddress[3],
                startBlockAddress[2],
                startBlockAddress[1],
                startBlockAddress[0],
                stopBlockAddress[3],
                stopBlockAddress[2],
                stopBlockAddress[1],
                stopBlockAddress[0]
            ))
        }
    },
    READ_SD_CARD{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            // Same bytes as READ_MEMORY.
            return READ_MEMORY.getCommand(arguments)
        }
    },
    GET_SD_CARD_SESSIONS{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            // Sends the same two bytes as GET_SD_SIZE.
            return CommandProperties(byteArrayOf(0x0D, 0x00))
        }
    },
    DEL_SD_CARD_SESSION{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            // Sends the low four bytes of time, little-endian.
            val startTime = ByteBuffer.allocate(8).putLong(arguments!!.time).array()
            return CommandProperties(byteArrayOf(0x0D, 0x04,
                startTime[7],
                startTime[6],
                startTime[5],
                startTime[4]))
        }
    },
    SET_PARAMETER{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            // The port and the parameter address each contribute only their lowest byte.
            val port = ByteBuffer.allocate(4).putInt(arguments!!.port).array()
            val paramAdd = ByteBuffer.allocate(4).putInt(arguments.paramAdd).array()
            val cmd = byteArrayOf(0x01, 0x05,
                port[3],
                paramAdd[3])
            val paramArray = arguments.paramArray
            var command = cmd
            // Elvis binds tighter than >, so a null or empty paramArray leaves the 4-byte frame as
            // it is, while a 2-byte array gives 6 bytes.
            if(paramArray?.size ?: 0 > 0 ) {

                command = ByteArray(cmd.size + (paramArray?.size ?: 0) )
                //Adds cmd to command
                System.arraycopy(cmd, 0, command, 0, cmd.size)
                System.arraycopy(paramArray, 0, command, cmd.size, paramArray!!.size)
            }
            return CommandProperties(command)
        }
    },

    GET_PARAMETER{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            // Same four-byte shape as SET_PARAMETER, but with 0x06 and no payload.
            val port = ByteBuffer.allocate(4).putInt(arguments!!.port).array()
            val paramAdd = ByteBuffer.allocate(4).putInt(arguments.paramAdd).array()
            return CommandProperties(byteArrayOf(0x01, 0x06,
                port[3],
                paramAdd[3]))
        }
    },



    UPDATE{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x05, 0x00))
        }
    },

    PROPERTIES{
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            // Returns a frame with no bytes.
            return CommandProperties(byteArrayOf())
        }
    };

    companion object {
        /**
         * Maps a sample width to the two-bit code placed in bits 6 and 7 of each source byte: 16
         * gives 2, 24 gives 1, 32 gives 3 and anything else gives 0, so 24 bits becomes 0x40
         * before the port is added.
         */
        private fun getResolutionBits(resolution: Int): Byte {
            when(resolution){
                16 -> return 0x02
                24 -> return 0x01
                32 -> return 0x03
                else -> {
                    return 0x00
                }
            }
        }
    }

}
