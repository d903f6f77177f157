/*
 * Holds the fixed settings for one ball placed in a level. Only position, horizontal direction and
 * size are required, and every other field has a default, so a plain ball needs three arguments.
 */
package com.velvirio.pangrenovado.game.level

import com.velvirio.pangrenovado.game.entities.BallBehavior
import com.velvirio.pangrenovado.game.entities.BallBreakEffect
import com.velvirio.pangrenovado.game.entities.BallCoreType
import com.velvirio.pangrenovado.game.entities.BallSize
import com.velvirio.pangrenovado.game.entities.PickupType

/**
 * As a data class it gets value equality and copy(), so variants can change single fields. The
 * optional nullable fields default to null rather than to a number.
 */
data class BallSpawn(
    val normalizedX: Float,
    val horizontalDirection: Int,
    val size: BallSize,
    val startsAttachedToCeiling: Boolean = true,
    val behavior: BallBehavior = BallBehavior.CLASSIC,
    val coreType: BallCoreType = BallCoreType.NONE,
    val broodSpawnCount: Int = 1,
    val broodSpawnBehavior: BallBehavior = BallBehavior.CLASSIC,
    val breakEffect: BallBreakEffect = BallBreakEffect.NONE,
    val breakEffectDurationSeconds: Float? = null,
    val rewardPickup: PickupType? = null,
    val triggerEventOnDestroy: String? = null,
    val activationDelaySeconds: Float = 0f,
)
