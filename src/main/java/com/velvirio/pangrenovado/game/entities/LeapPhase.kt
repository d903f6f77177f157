/*
 * Cycle of a leaping obstacle: floor wait, leap up, anchored wait, leap down.
 */
package com.velvirio.pangrenovado.game.entities

internal enum class LeapPhase {
    FLOOR_WAIT,
    LEAPING_TO_ANCHOR,
    ANCHORED_WAIT,
    LEAPING_TO_FLOOR
}
