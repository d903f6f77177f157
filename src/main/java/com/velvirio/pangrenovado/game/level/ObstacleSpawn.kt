/*
 * Describes one obstacle placement by normalized position and size, with its type and optional
 * motion settings.
 */
package com.velvirio.pangrenovado.game.level

import com.velvirio.pangrenovado.game.entities.ObstacleMotion
import com.velvirio.pangrenovado.game.entities.ObstacleType

/**
 * By default the obstacle is STATIC, with zero travel distance and speed, and does not start
 * extended.
 */
data class ObstacleSpawn(
    val normalizedX: Float,
    val normalizedY: Float,
    val normalizedWidth: Float,
    val normalizedHeight: Float,
    val type: ObstacleType,
    val motion: ObstacleMotion = ObstacleMotion.STATIC,
    val normalizedTravelDistance: Float = 0f,
    val speed: Float = 0f,
    val startsExtended: Boolean = false,
)
