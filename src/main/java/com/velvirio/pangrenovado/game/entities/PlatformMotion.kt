/*
 * Selects which movement rule Platform.update applies each frame.
 */
package com.velvirio.pangrenovado.game.entities

enum class PlatformMotion {
    STATIC,
    HORIZONTAL,
    VERTICAL,
    SWAY,
    BOB,
    SEMICIRCLE,
    ORBIT
}
