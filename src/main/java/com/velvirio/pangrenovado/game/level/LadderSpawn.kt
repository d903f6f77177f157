/*
 * Immutable data record placing a ladder by normalized position and height only.
 */
package com.velvirio.pangrenovado.game.level

data class LadderSpawn(
    val normalizedX: Float,
    val normalizedY: Float,
    val normalizedHeight: Float
)
