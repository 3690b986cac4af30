/*
 * Maps each product to a major and a minor product-id byte and converts between that pair and the
 * combined 16-bit id, falling back to BIOSIGNALSPLUX8CH for unknown pairs.
 */
package info.telvavo.api.enums

enum class PluxDevicesPID(val majorPID:Int, val minorPID:Int) {
    BIOPLUX1(0x01, 0x01),
    BIOSIGNALSPLUX8CH(0x02, 0x01),
    BIOSIGNALSPLUX4CH(0x02, 0x02),
    BIOSIGNALSPLUXPRO(0x02, 0x05),
    MOTIONPLUX(0x02, 0x0A),
    OPENBANPLUX(0x02, 0x14),
    OPENBANPLUX2(0x02, 0x15),
    FNIRS(0x02, 0x1E),
    STIMPLUX(0x03, 0x01),
    USB_DATA_CABLE(0x04, 0x01),
    GESTUREWATCH(0x05, 0x01),
    MUSCLEBAN(0x05, 0x02),
    BITALINO1(0x06, 0x01),
    BITALINO2(0x06, 0x02),
    SCOLIOSIS(0x07, 0x01),
    MUSCLEBAN2(0x08, 0x01),
    CARDIOBAN(0x08, 0x02),
    RESPIBAN(0x08, 0x03),
    HSAT(0x07,0x02),
    ACT(0x07, 0x03),
    RESPIBANBLE(0x08, 0x06),
    CARDIOBANBLE(0x08, 0x04),
    MUSCLEBANBLE(0x08, 0x05);

    fun getPID(): Int{
        // Infix calls bind left to right, so this is ((minor and 0xFF) or (major shl 8)) and
        // 0xFFFF; CARDIOBAN gives 0x0802.
        return minorPID and 0xFF or (majorPID shl 8) and 0xFFFF
    }

    companion object{

        @JvmStatic
        @Throws(Exception::class)
        fun getByPID(majorPID: Int, minorPID:Int): PluxDevicesPID{

            for (item in values()){
                if (item.majorPID == majorPID && item.minorPID == minorPID){
                    return item
                }
            }
            // An unmatched pair yields this default rather than null or an exception.
            return BIOSIGNALSPLUX8CH //if we don't have the device, we return this
        }

        @JvmStatic
        fun getByProductID(productID: Int): PluxDevicesPID{
            return try {
                // The high byte becomes major and the low byte minor, so 0x0802 maps back to
                // CARDIOBAN; bits above 16 are ignored.
                val major = productID shr 8 and 0xff
                val minor = productID and 0xff
                getByPID(major, minor)
            } catch (e: Exception){
                e.printStackTrace()
                BIOSIGNALSPLUX8CH
            }
        }
    }
}
