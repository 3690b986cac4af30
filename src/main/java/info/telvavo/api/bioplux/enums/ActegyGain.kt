/*
 * Plain enum constants without fields; ordinals follow declaration order, G1 through G4.
 */
package info.telvavo.api.bioplux.enums

enum class ActegyGain {
    G1, G1_5, G2, G3, G4
}
