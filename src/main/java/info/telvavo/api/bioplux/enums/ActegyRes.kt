/*
 * Plain enum constants without fields; declaration order sets the ordinals, with K1000 last at
 * ordinal 6.
 */
package info.telvavo.api.bioplux.enums

enum class ActegyRes {
        K500, K250, K100, K50, K25, K10, K1000
}
