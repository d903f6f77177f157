/*
 * A spray pellet moving in a straight line that turns itself inactive once its path length reaches
 * maxTravelDistance.
 */
package com.velvirio.pangrenovado.game.entities

import kotlin.math.sqrt

class SprayShot(
    var x: Float,
    var y: Float,
    var velocityX: Float,
    var velocityY: Float,
    val radius: Float,
    val maxTravelDistance: Float,
    var active: Boolean = true
) {
    private var traveledDistance = 0f

    fun update(deltaTime: Float) {
        val deltaX = velocityX * deltaTime
        val deltaY = velocityY * deltaTime
        x += deltaX
        y += deltaY
        // Adds the length of each step; velocity (30, 40) over 0.1 s adds 5.
        traveledDistance += sqrt(deltaX * deltaX + deltaY * deltaY)
        if (traveledDistance >= maxTravelDistance) {
            active = false
        }
    }
}
