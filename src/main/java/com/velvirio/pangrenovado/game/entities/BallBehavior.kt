/*
 * Lists the six behavior variants a ball can be given.
 */
package com.velvirio.pangrenovado.game.entities

enum class BallBehavior {
    CLASSIC,
    GHOST,
    ULTRA_FAST,
    STAR_CHAOS,
    INVERTED_GRAVITY,
    ORTHOGONAL
}
