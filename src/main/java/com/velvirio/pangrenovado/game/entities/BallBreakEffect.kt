/*
 * Lists what a ball's break can leave: nothing, water or gum.
 */
package com.velvirio.pangrenovado.game.entities

enum class BallBreakEffect {
    NONE,
    WATER_PUDDLE,
    GUM_PUDDLE
}
