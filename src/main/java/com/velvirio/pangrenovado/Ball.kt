/*
 * Mutable position and velocity with fixed radius; level defaults to 3.
 */
package com.velvirio.pangrenovado

import androidx.compose.ui.geometry.Offset

data class Ball(

    var position: Offset,
    var velocity: Offset,
    val radius: Float,
    val level: Int = 3
)
