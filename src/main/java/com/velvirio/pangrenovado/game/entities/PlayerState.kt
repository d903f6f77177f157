/*
 * States that Player.update derives each frame, keeping DEAD unchanged.
 */
package com.velvirio.pangrenovado.game.entities

enum class PlayerState {
    IDLE,
    MOVING,
    HIT,
    DEAD
}
