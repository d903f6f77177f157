/*
 * Lists the nine event types a BallChainEvent can carry: extra balls, puddles or pickups.
 */
package com.velvirio.pangrenovado.game.entities

enum class BallChainEventType {

    EXTRA_ULTRA_FAST_BALL,

    EXTRA_SMALL_BALL,

    EXTRA_FAST_SMALL_BALL,

    EXTRA_SMALL_PAIR,

    EXTRA_ULTRA_FAST_SMALL_BALL,

    WATER_PUDDLE,

    GUM_PUDDLE,

    HEART_PICKUP,

    CLOCK_PICKUP
}
