/*
 * Obstacle kinds, each marked for whether touching it harms the player and whether balls treat it
 * as solid; every kind listed is solid for balls.
 */
package com.velvirio.pangrenovado.game.entities

enum class ObstacleType(val harmfulToPlayer: Boolean, val solidForBall: Boolean) {
    STONE_BLOCK(harmfulToPlayer = false, solidForBall = true),
    SPIKE_TRAP(harmfulToPlayer = true, solidForBall = true),
    POPUP_PILLAR(harmfulToPlayer = true, solidForBall = true),
    LEAPING_TRAP(harmfulToPlayer = true, solidForBall = true),
    FALLING_CRATE(harmfulToPlayer = false, solidForBall = true)
}
