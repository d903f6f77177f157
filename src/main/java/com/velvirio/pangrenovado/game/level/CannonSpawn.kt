/*
 * Holds the fixed settings for one cannon in a level: its placement, size, trigger, payload and
 * direction are required, while timing and limits have defaults.
 */
package com.velvirio.pangrenovado.game.level

import com.velvirio.pangrenovado.game.entities.CannonPayloadType

/**
 * If maxShots is left out, it takes the largest Int value.
 */
data class CannonSpawn(
    val normalizedX: Float,
    val normalizedY: Float,
    val normalizedWidth: Float,
    val normalizedHeight: Float,
    val triggerId: String,
    val payloadType: CannonPayloadType,
    val directionX: Float,
    val directionY: Float,
    val activationDelaySeconds: Float = 0f,
    val activeDurationSeconds: Float? = null,
    val maxShots: Int = Int.MAX_VALUE,
    val activationEventId: String? = null,
    val sequenceIndex: Int = 0,
    val effectDurationSeconds: Float? = null,
)
