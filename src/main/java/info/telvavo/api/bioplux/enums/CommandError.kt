/*
 * Maps the error byte of a device command answer to a named error. The values 0x80 and 0xFF
 * overflow a signed byte, so toByte() stores them as negative values.
 */
package info.telvavo.api.bioplux.enums

enum class CommandError(private val answerByte: Byte) {
    CRC_INVALID(0),
    EBADCOMMAND(1),
    ENOSENSOR(2),
    EREAD(3),
    ENUM_MAX_SCHEDULES(4),
    EBAD_START(5),
    EBAD_DURATION(6),
    EBAD_NREPEATS(7),
    EBAD_REPEAT(8),
    EBAD_CMD_OVERLAP(9),
    EBAD_BASEFREQ(10),
    EBAD_NSENSORS(11),
    EBAD_DIVISOR(12),
    EBAD_CHMASK(13),
    ESESSION_RUNNING(14),
    EBAD_PORT(15),
    EBAD_PARAMINDEX(16),
    EBAD_PARAMVAL(17),
    EBAD_NBLOCKS(18),
    EBAD_CLASS(19),
    EBAD_SERIALNUM(20),
    EBAD_STARTADDR(21),
    EBAD_ENDADDR(22),
    EBAD_TEXTSIZE(23),
    ESESSION_NOT_RUNNING(24),
    EBAD_TIME(25),
    EINT_MEMORY(0x80.toByte()),
    OTHER_ERROR(0xFF.toByte());


    companion object {
        /**
         * Scans values() in declaration order and returns the first entry whose byte equals
         * answerByte. Any byte without an entry, such as 30, falls back to OTHER_ERROR, and so
         * does 0xFF itself.
         */
        fun getByCommandAnswer(answerByte: Byte): CommandError {
            CommandError.values().forEach {
                if (it.answerByte == answerByte) {
                    return it
                }
            }
            return OTHER_ERROR
        }

    }
}
