/*
 * Immutable data record placing one decoration by normalized position and size, plus its type.
 */
package com.velvirio.pangrenovado.game.level

import com.velvirio.pangrenovado.game.entities.DecorationType

data class DecorationSpawn(
    val normalizedX: Float,
    val normalizedY: Float,
    val normalizedWidth: Float,
    val normalizedHeight: Float,
    val type: DecorationType
)
