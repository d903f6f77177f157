/*
 * Enumerates two render modes, SHAPES and SPRITES, with no attached behaviour.
 */
package com.velvirio.pangrenovado.game.render

enum class RenderMode {
    SHAPES,
    SPRITES
}
