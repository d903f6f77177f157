/*
 * Names three surfaces: the ceiling and the left and right walls.
 */
package com.velvirio.pangrenovado.game.entities

internal enum class AnchorSurface {

    CEILING,
    LEFT_WALL,
    RIGHT_WALL
}
