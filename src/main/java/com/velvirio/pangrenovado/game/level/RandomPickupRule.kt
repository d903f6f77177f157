/*
 * Holds settings for recurring pickups of one type: interval bounds in seconds and an active cap
 * that defaults to one.
 */
package com.velvirio.pangrenovado.game.level

import com.velvirio.pangrenovado.game.entities.PickupType

data class RandomPickupRule(
    val pickupType: PickupType,
    val minIntervalSeconds: Float,
    val maxIntervalSeconds: Float,
    val maxActiveSimultaneous: Int = 1
)
