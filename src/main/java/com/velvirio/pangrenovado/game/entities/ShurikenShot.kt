/*
 * A shuriken moving in a straight line; update never changes its bounce or hit counters or its
 * active flag.
 */
package com.velvirio.pangrenovado.game.entities

class ShurikenShot(
    var x: Float,
    var y: Float,
    var velocityX: Float,
    var velocityY: Float,
    val radius: Float,
    var remainingBounces: Int,
    var remainingHits: Int,
    var active: Boolean = true
) {
    fun update(deltaTime: Float) {
        x += velocityX * deltaTime
        y += velocityY * deltaTime
    }
}
