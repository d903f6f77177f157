/*
 * Immutable data record placing a floor switch by normalized bounds and naming its trigger id.
 */
package com.velvirio.pangrenovado.game.level

import com.velvirio.pangrenovado.game.core.GameConfig

/**
 * Delay defaults to 0, cooldown to the shared config value, and duration and event id to null.
 */
data class FloorSwitchSpawn(
    val normalizedX: Float,
    val normalizedY: Float,
    val normalizedWidth: Float,
    val normalizedHeight: Float,
    val triggerId: String,
    val activationDelaySeconds: Float = 0f,
    val activeDurationSeconds: Float? = null,
    val activationEventId: String? = null,
    val retriggerCooldownSeconds: Float = GameConfig.FLOOR_SWITCH_RETRIGGER_COOLDOWN
)
