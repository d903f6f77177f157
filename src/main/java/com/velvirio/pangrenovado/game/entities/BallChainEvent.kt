/*
 * Pairs a chain event type with an x, y position, compared by value.
 */
package com.velvirio.pangrenovado.game.entities

data class BallChainEvent(
    val type: BallChainEventType,
    val x: Float,
    val y: Float
)
