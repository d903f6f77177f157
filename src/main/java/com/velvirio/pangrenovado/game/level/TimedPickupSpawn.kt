/*
 * Pairs one pickup type with its activation delay in seconds.
 */
package com.velvirio.pangrenovado.game.level

import com.velvirio.pangrenovado.game.entities.PickupType

data class TimedPickupSpawn(
    val pickupType: PickupType,
    val activationDelaySeconds: Float
)
