/*
 * The motion rule that Obstacle.update dispatches on; STATIC obstacles never move.
 */
package com.velvirio.pangrenovado.game.entities

enum class ObstacleMotion {
    STATIC,
    POPUP,
    FALLING,
    LEAPING
}
