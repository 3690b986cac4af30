package info.telvavo.api.bioplux.enums;

import info.telvavo.api.CommandArguments;
import info.telvavo.api.CommandProperties;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.interfaces.DeviceCommands;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Each constant builds the raw bytes of one device command. Multi-byte fields are taken from
 * big-endian ByteBuffer arrays and written low byte first, so only the low 4 bytes of a long and
 * the low 2 bytes of an int are sent. For example, 0x01020304 as a 2-byte field sends 0x04, 0x03.
 */
public enum Bioplux implements DeviceCommands<CommandProperties> {

    START {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {

            // Source blocks start right after the 21 header bytes, so this value must track the
            // length of cmd.
            int position = 21;

            // The float's bit pattern is written low byte first by reading indices 3 down to 0.
            byte[] baseFreq = ByteBuffer.allocate(4).putFloat(arguments.getBaseFreq()).array();

            List<Source> sources = arguments.getSources();
            // The source count must stay at or below 127. Above that, the byte cast makes the
            // array size below negative or too small for the copies.
            byte nSensors = (byte) sources.size();
            // Same layout as ADD_SCHEDULE, with start time, repeat count and repeat period zero
            // and the duration field all 0xFF.
            byte[] cmd = new byte[]{0x07, 0x01, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, baseFreq[3], baseFreq[2], baseFreq[1], baseFreq[0],
                    nSensors};
            // 21 header bytes, 8 bytes per source and 1 closing byte. Two sources give 38 bytes.
            byte[] command = new byte[cmd.length + nSensors * 8 + 1];

            System.arraycopy(cmd, 0, command, 0, cmd.length);
            for (Source source : sources) {
                byte[] freqDivisor = ByteBuffer.allocate(4).putInt(source.getFreqDivisor()).array();
                // Bit 7 is set only for 16-bit resolution, and the low 7 bits hold the port.
                // 16-bit on port 3 gives 0x83, while port 0x85 loses its top bit and becomes 0x05.
                // Next come the divisor's low 16 bits, the channel mask and four zero bytes.
                byte[] sourceByteArray = new byte[]{(byte) (((getResolutionBit(source.getnBits()) << 7) & 0x80) | (source.getPort() & 0x7F)), freqDivisor[3], freqDivisor[2],
                        source.getChannelMask(), 0x00, 0x00, 0x00, 0x00};

                System.arraycopy(sourceByteArray, 0, command, position, sourceByteArray.length);
                position = position + sourceByteArray.length;
            }

            // The byte after the last source block is always zero.
            command[command.length - 1] = 0x00;

            return new CommandProperties(command);

        }
    },

    ADD_SCHEDULE {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {

            int position = 21;
            byte[] startTime = ByteBuffer.allocate(8).putLong(arguments.getStartTime()).array();
            byte[] duration = ByteBuffer.allocate(8).putLong(arguments.getDuration()).array();
            byte[] nRepeats = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();
            byte[] repeatPeriod = ByteBuffer.allocate(8).putLong(arguments.getRepeatPeriod()).array();
            byte[] baseFreq = ByteBuffer.allocate(4).putFloat(arguments.getBaseFreq()).array();

            List<Source> sources = arguments.getSources();
            byte nSensors = (byte) sources.size();
            // Start time, duration and repeat period send their low 32 bits, and the repeat count
            // its low 16 bits.
            byte[] cmd = new byte[]{0x07, 0x01, startTime[7], startTime[6], startTime[5], startTime[4], duration[7],
                    duration[6], duration[5], duration[4], nRepeats[3], nRepeats[2], repeatPeriod[7], repeatPeriod[6],
                    repeatPeriod[5], repeatPeriod[4], baseFreq[3], baseFreq[2], baseFreq[1], baseFreq[0], nSensors};
            // Sized the same way as START: header, 8 bytes per source, one closing byte.
            byte[] command = new byte[cmd.length + nSensors * 8 + 1];

            System.arraycopy(cmd, 0, command, 0, cmd.length);
            for (Source source : sources) {
                byte[] freqDivisor = ByteBuffer.allocate(4).putInt(source.getFreqDivisor()).array();
                byte[] sourceByteArray = new byte[]{(byte) (((getResolutionBit(source.getnBits()) << 7) & 0x80) | (source.getPort() & 0x7F)), freqDivisor[3], freqDivisor[2],
                        source.getChannelMask(), 0x00, 0x00, 0x00, 0x00};

                System.arraycopy(sourceByteArray, 0, command, position, sourceByteArray.length);
                position = position + sourceByteArray.length;
            }

            command[command.length - 1] = 0x00;

            return new CommandProperties(command);


        }
    },

    GET_SCHEDULES {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x07, 0x03};
            return new CommandProperties(command);
        }
    },

    DEL_SCHEDULE {
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] startTime = ByteBuffer.allocate(8).putLong(arguments.getStartTime()).array();
            // Six bytes: the opcode, then the low 32 bits of the start time.
            byte[] command = new byte[]{0x07, 0x04, startTime[7], startTime[6], startTime[5], startTime[4]};
            return new CommandProperties(command);
        }
    },

    DEL_ALL_SCHEDULES{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x07, 0x05};
            return new CommandProperties(command);
        }
    },

    END{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x09, 0x00};
            return new CommandProperties(command);
        }
    },

    DESCRIPTION{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x03, 0x01};
            return new CommandProperties(command);
        }
    },

    BATTERY{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x04, 0x00};
            return new CommandProperties(command);
        }
    },

    VERSION{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x03, 0x00};
            return new CommandProperties(command);
        }
    },

    GET_UID{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x03, 0x03};
            return new CommandProperties(command);
        }
    },

    RESET{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            // The only command made of a single byte.
            byte[] command = new byte[]{0x0A};
            return new CommandProperties(command);
        }
    },

    GET_TIME{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x02, 0x00};
            return new CommandProperties(command);
        }
    },

    SET_TIME{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] time = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            // Only the low 32 bits of the time are sent.
            byte[] command = new byte[]{0x02, 0x04, time[7], time[6], time[5], time[4]};
            return new CommandProperties(command);
        }
    },

    READ_MEMORY{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] startTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] firstFrameTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] lastFrameTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] chMask = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();
            // 16 bytes: two opcode bytes, three 32-bit fields low byte first, then a 16-bit
            // channel mask.
            byte[] command = new byte[]{0x0A, 0x0E, startTime[7], startTime[6], startTime[5], startTime[4], firstFrameTime[7], firstFrameTime[6],
                    firstFrameTime[5], firstFrameTime[4], lastFrameTime[7], lastFrameTime[6], lastFrameTime[5], lastFrameTime[4],
                    chMask[3], chMask[2]};
            return new CommandProperties(command);
        }
    },

    GET_SD_SIZE{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] startTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] firstFrameTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] lastFrameTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] chMask = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();
            byte[] command = new byte[]{0x0A, 0x0E, startTime[7], startTime[6], startTime[5], startTime[4], firstFrameTime[7], firstFrameTime[6],
                    firstFrameTime[5], firstFrameTime[4], lastFrameTime[7], lastFrameTime[6], lastFrameTime[5], lastFrameTime[4],
                    chMask[3], chMask[2]};
            return new CommandProperties(command);
        }
    },

    READ_BLOCKS{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] blockAddress = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] numBlocks = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();
            // Block address sends its low 32 bits, and block count its low 16 bits.
            byte[] command = new byte[]{0x0A, 0x0E, blockAddress[7], blockAddress[6], blockAddress[5], blockAddress[4], numBlocks[3], numBlocks[2]};
            return new CommandProperties(command);
        }
    },

    ERASE_BLOCKS{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] startBlockAddress = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] stopBlockAddress = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            // Ten bytes: the opcode, then the low 32 bits of each of the two block addresses.
            byte[] command = new byte[]{0x0A, 0x0E, startBlockAddress[7], startBlockAddress[6], startBlockAddress[5], startBlockAddress[4],
                    stopBlockAddress[7], stopBlockAddress[6], stopBlockAddress[5], stopBlockAddress[4]};
            return new CommandProperties(command);
        }
    },
    
    READ_SD_CARD{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] startTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] firstFrameTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] lastFrameTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] chMask = ByteBuffer.allocate(4).putInt(arguments.getNRepeats()).array();
            byte[] command = new byte[]{0x0A, 0x0E, startTime[7], startTime[6], startTime[5], startTime[4], firstFrameTime[7], firstFrameTime[6],
                    firstFrameTime[5], firstFrameTime[4], lastFrameTime[7], lastFrameTime[6], lastFrameTime[5], lastFrameTime[4],
                    chMask[3], chMask[2]};
            return new CommandProperties(command);
        }
    },

    GET_SD_CARD_SESSIONS{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x0D, 0x00};
            return new CommandProperties(command);
        }
    },

    DEL_SD_CARD_SESSION{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] startTime = ByteBuffer.allocate(8).putLong(arguments.getTime()).array();
            byte[] command = new byte[]{0x0D, 0x04, startTime[7], startTime[6], startTime[5], startTime[4]};
            return new CommandProperties(command);
        }
    },

    SET_PARAMETER{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] port = ByteBuffer.allocate(4).putInt(arguments.getPort()).array();
            byte[] paramAdd = ByteBuffer.allocate(4).putInt(arguments.getParamAdd()).array();
            byte[] paramArray = arguments.getParamArray();
            // Only the low byte of the port and of the parameter address is sent.
            byte[] cmd = new byte[]{0x01, 0x05, port[3], paramAdd[3]};
            byte[] command;

            // An empty array sends the 4-byte header alone. A null array throws
            // NullPointerException at this check.
            if(paramArray.length>0) {
                command = new byte[cmd.length+paramArray.length];

                System.arraycopy(cmd, 0, command, 0, cmd.length);
                System.arraycopy(paramArray, 0, command, cmd.length, paramArray.length);
            }
            else{
                command = cmd;
            }

            return new CommandProperties(command);
        }
    },

    UPDATE{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            byte[] command = new byte[]{0x05, 0x00};
            return new CommandProperties(command);
        }
    },

    PROPERTIES{
        @Override
        public CommandProperties getCommand(CommandArguments arguments) {
            // PROPERTIES yields a zero-length command.
            byte[] command = new byte[0];
            return new CommandProperties(command);
        }
    };

    /**
     * Only exactly 16 returns 1. 12, 8 or any other resolution returns 0.
     */
    private static int getResolutionBit(int resolution) {
        if (resolution == 16)
            return 1;
        return 0;
    }
}
