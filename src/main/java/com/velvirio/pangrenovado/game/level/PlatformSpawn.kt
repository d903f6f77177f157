/*
 * Describes one platform to place in a level: normalized position and size, its type, optional
 * reward pickups, motion settings and an optional destroy event name.
 */
package com.velvirio.pangrenovado.game.level

import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.entities.PlatformMotion
import com.velvirio.pangrenovado.game.entities.PlatformType

/**
 * Defaults leave the platform static, with no rewards, no travel, zero speed and no event, so only
 * position, size and type are required.
 */
data class PlatformSpawn(
    val normalizedX: Float,
    val normalizedY: Float,
    val normalizedWidth: Float,
    val normalizedHeight: Float,
    val type: PlatformType,
    val rewardPickup: PickupType? = null,
    val rewardPickupOnReach: PickupType? = null,
    val motion: PlatformMotion = PlatformMotion.STATIC,
    val normalizedTravelDistanceX: Float = 0f,
    val normalizedTravelDistanceY: Float = 0f,
    val speed: Float = 0f,
    val triggerEventOnDestroy: String? = null
)
