/*
 * Immutable holder of a source's port, resolution and channel count, exposing resolution as a JVM
 * field and nChannels through a getnChannels getter.
 */
package info.telvavo.api.bioplux.objects

import kotlin.jvm.JvmField

@Suppress("unused") class DeviceSourceInfo (val port: Int,
                                            @JvmField val resolution: Int,
                                            @get:JvmName("getnChannels") val nChannels: Int )
{
    override fun toString() : String {
        return "DeviceSourceInfo{" +
                "port=" + port +
                ", resolution=" + resolution +
                ", nChannels=" + nChannels +
                '}'
    }

}
