package info.telvavo.api.bioplux.enums;

/**
 * Error codes read from a command reply byte.
 */
public enum CommandError {
    CRC_INVALID((byte) 0x00),
    EBADCOMMAND((byte) 0x01),
    ENOSENSOR((byte) 0x02),
    EREAD((byte) 0x03),
    ENUM_MAX_SCHEDULES((byte) 0x04),
    EBAD_START((byte) 0x05),
    EBAD_DURATION((byte) 0x06),
    EBAD_NREPEATS((byte) 0x07),
    EBAD_REPEAT((byte) 0x08),
    EBAD_CMD_OVERLAP((byte) 0x09),
    EBAD_BASEFREQ((byte) 0x0A),
    EBAD_NSENSORS((byte) 0x0B),
    EBAD_DIVISOR((byte) 0x0C),
    EBAD_CHMASK((byte) 0x0D),
    ESESSION_RUNNING((byte) 0x0E),
    EBAD_PORT((byte) 0x0F),
    EBAD_PARAMINDEX((byte) 0x10),
    EBAD_PARAMVAL((byte) 0x11),
    EBAD_NBLOCKS((byte) 0x12),
    EBAD_CLASS((byte) 0x13),
    EBAD_SERIALNUM((byte) 0x14),
    EBAD_STARTADDR((byte) 0x15),
    EBAD_ENDADDR((byte) 0x16),
    EBAD_TEXTSIZE((byte) 0x17),
    ESESSION_NOT_RUNNING((byte) 0x18),
    EBAD_TIME((byte) 0x19),
    /**
     * 0x80 and 0xFF are negative as Java bytes. The casts keep the bit pattern, so raw reply bytes
     * still compare equal.
     */
    EINT_MEMORY((byte) 0x80),
    OTHER_ERROR((byte) 0xff);

    private byte answerByte;

    CommandError(byte answerByte) {
        this.answerByte = answerByte;
    }

    /**
     * Linear scan. A byte with no match gives OTHER_ERROR, and so does 0xFF itself.
     */
    public static CommandError getByCommandAnswer(byte answerByte) {
        for(CommandError item : CommandError.values()){
            if(Byte.compare(item.answerByte, answerByte)==0){
                return item;
            }
        }
        return OTHER_ERROR;
    }
}
