/*
 * Plain enum constants with no fields; ordinals follow declaration order, so reordering renumbers
 * them.
 */
package info.telvavo.api.bioplux.enums

enum class ActegyCap {
    pF5, pF10, pF20, pF25, pF30, pF35, pF45, pF50,
    pF55, pF60, pF70, pF75, pF80, pF85, pF95, pF100,
    pF155, pF160, pF170, pF175, pF180, pF185, pF195,
    pF200,
    pF205, pF210, pF220, pF225, pF280, pF285, pF295,
    pF300
}
