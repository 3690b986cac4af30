/*
 * Holds shared string keys, each prefixed with the package name: four action names, four extra
 * keys for their payloads, and keys for a device, three event kinds and an identifier.
 */
package info.telvavo.api.interfaces

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this interface, so the companion's constants
 * stay reachable.
 */
@Keep
interface Constants {
    companion object {
        const val ACTION_STATE_CHANGED = "info.telvavo.api.ACTION_STATE_CHANGED"
        /**
         * The value ends in ACTION_DEVICE, not ACTION_DEVICE_READY, and matching compares the
         * value.
         */
        const val ACTION_DEVICE_READY = "info.telvavo.api.ACTION_DEVICE"
        const val ACTION_EVENT_AVAILABLE = "info.telvavo.api.ACTION_EVENT_AVAILABLE"
        const val ACTION_COMMAND_REPLY = "info.telvavo.api.ACTION_COMMAND_REPLY"
        const val EXTRA_STATE_CHANGED = "info.telvavo.api.EXTRA_STATE_CHANGED"
        const val EXTRA_EVENT = "info.telvavo.api.EXTRA_EVENT"
        const val EXTRA_EVENT_DATA = "info.telvavo.api.EXTRA_EVENT_DATA"
        const val EXTRA_COMMAND_REPLY = "info.telvavo.api.EXTRA_COMMAND_REPLY"
        const val PLUX_DEVICE = "info.telvavo.api.PLUX_DEVICE"
        const val BATTERY_EVENT = "info.telvavo.api.BATTERY_EVENT"
        const val ON_BODY_EVENT = "info.telvavo.api.ON_BODY_EVENT"
        const val DISCONNECT_EVENT = "info.telvavo.api.DISCONNECT_EVENT"
        const val IDENTIFIER = "info.telvavo.api.IDENTIFIER"
    }
}
