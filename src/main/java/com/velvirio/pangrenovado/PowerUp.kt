/*
 * Immutable power-up record: position, type, default radius 40 and vertical speed 300.
 */
package com.velvirio.pangrenovado

import androidx.compose.ui.geometry.Offset

data class PowerUp(
    val position: Offset,
    val type: PowerUpType,
    val radius: Float = 40f,
    val velocityY: Float = 300f
)
