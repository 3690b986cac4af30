/*
 * Maps optional CommandArguments to a command of the implementer's chosen type K.
 */
package info.telvavo.api.interfaces

import info.telvavo.api.CommandArguments

interface DeviceCommands<K> {
    fun getCommand(arguments: CommandArguments?): K
}
