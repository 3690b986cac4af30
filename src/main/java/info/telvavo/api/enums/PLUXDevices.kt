/*
 * Guesses a device family from a Bluetooth device name. getByName tries a fixed chain of tests,
 * and the first match decides. It starts with three name checks that share the suffix test in
 * validateName, then tries case-sensitive prefixes, then decodes names starting with four
 * uppercase letters, and last searches the constant names as substrings.
 */
package info.telvavo.api.enums

import java.util.Locale
import java.util.regex.Pattern

enum class PLUXDevices{
BIOPLUX, BIOSIGNALSPLUX, BITALINO, BITALINO2, MUSCLEBAN, GESTUREPLUX, OPENBANPLUX, OPENBANPLUX2, FNIRS, BIOSIGNALSPLUXPRO, SCOLIOSISPLUX, CARDIOBAN, RESPIBAN, HSAT, ACTEGY, MUSCLEBANBLE, CARDIOBANBLE, RESPIBANBLE;

    companion object {
        @JvmStatic
        fun getByName(name:String): PLUXDevices? {
            // Order matters: a name holding "OpenBANPlux" that ends in two hex pairs, such as
            // "OpenBANPlux AB:12", becomes OPENBANPLUX2 here, before the later substring search
            // could return OPENBANPLUX.
            if(isOpenBANV2(name)){
                return OPENBANPLUX2
            }
            else{
                if(isBiosignalspluxHybrid8(name)){
                    return BIOSIGNALSPLUXPRO
                }
                else{
                    if(isActegy(name)){
                        return ACTEGY
                    }
                    else
                        if(name.startsWith("BIT")){
                            return BITALINO2
                        } else {
                            if(name.startsWith("bit")){
                                return BITALINO
                            }
                            else
                                if(name.startsWith("scoliosis")){
                                    return SCOLIOSISPLUX
                                }
                                else {
                                    if (isBLEPLUXDevice(name)) {
                                        return getBLEDevice(name)
                                    } else {
                                        // Scans in declaration order and returns the first
                                        // constant whose lowercased name appears in the lowercased
                                        // input, so "cardiobanble" matches CARDIOBAN before
                                        // CARDIOBANBLE is reached; null if none appears.
                                        for (device in values()) {
                                            if (name.toLowerCase(Locale.getDefault())
                                                    .contains(device.name.toLowerCase(Locale.getDefault()))
                                            ) {
                                                return device
                                            }
                                        }
                                        return null
                                    }
                                }
                        }
                }
            }
        }

        private fun isBLEPLUXDevice(name: String): Boolean {
            // names shorter than four characters cannot carry the uppercase prefix
            if (name.length < 4)
                return false
            // Only the first four characters are tested; digits and lowercase letters fail, so
            // "ABCD20" passes and "AB12" does not.
            val s = name.substring(0,4)
            for(i in 0 until 4) {
                if(!Character.isUpperCase(s[i]))
                    return false
            }
            return true
        }

        private fun getBLEDevice(input: String) : PLUXDevices? {
            // Expects ten characters, with a version at indexes 4-5 that must be 20 and a device
            // id at indexes 6-7. For "ABCD201799" the version is 20 and the id is 17, giving
            // CARDIOBANBLE. Any other id gives null, and a wrong length, a wrong version or a
            // non-numeric field gives BIOSIGNALSPLUX.
            if(input.length != 10) {
                return BIOSIGNALSPLUX
            } else {
                try {
                    var productVersion = input.substring(4, 6).toInt()
                    if(productVersion != 20)
                        return BIOSIGNALSPLUX
                    var deviceID = input.substring(6, 8).toInt()
                    when(deviceID) {
                        17 -> return CARDIOBANBLE
                        18 -> return MUSCLEBANBLE
                        19 -> return RESPIBANBLE
                        else -> return null
                    }
                } catch (e : NumberFormatException) {
                    return BIOSIGNALSPLUX
                }
            }

        }

        private fun isActegy(name: String): Boolean {
            if (!name.toLowerCase(Locale.getDefault()).contains("actegy")) {
                return false
            }
            else {
                return validateName(name)
            }
        }

        private fun isOpenBANV2(name: String): Boolean {
            if (!name.contains("OpenBANPlux")) {
                return false
            }
            else {
                return validateName(name)
             }
        }

        private fun isBiosignalspluxHybrid8(name: String): Boolean {
                if (!name.contains("biosignalsplux")) {
                    return false
                }
                else {
                    return validateName(name)
                }
        }

        private fun validateName(name: String) : Boolean {
            // Matches names ending in two hex digits, a colon and two hex digits, e.g.
            // "...-ab:12"; anything after them, even a space, fails.
            val p = Pattern.compile(".*[a-fA-F0-9][a-fA-F0-9]:[a-fA-F0-9][a-fA-F0-9]$")
            val m = p.matcher(name)
            return m.find()
        }


    }
}
