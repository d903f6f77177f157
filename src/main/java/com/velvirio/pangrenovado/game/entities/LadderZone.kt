/*
 * Four ladder positions: none, bottom, middle and top.
 */
package com.velvirio.pangrenovado.game.entities

enum class LadderZone {
    NONE,
    BOTTOM,
    MIDDLE,
    TOP
}
