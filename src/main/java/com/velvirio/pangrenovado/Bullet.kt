/*
 * Bullet state: mutable position, active and sticky flags with a timer, fixed speed 1500.
 */
package com.velvirio.pangrenovado

import androidx.compose.ui.geometry.Offset

data class Bullet(
    var position: Offset,
    var isActive: Boolean = false,
    var isSticky: Boolean = false,
    var stickyTimer: Float = 0f,
    val speed: Float = 1500f
)
