/*
 * Floating score text that rises 36 units per second until its timeLeft, 0.8 seconds by default,
 * runs out.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint

data class ScorePopup(
    var x: Float,
    var y: Float,
    val text: String,
    var timeLeft: Float = 0.8f
) {
    fun update(deltaTime: Float) {
        y -= 36f * deltaTime
        timeLeft -= deltaTime
    }

    fun draw(canvas: Canvas, paint: Paint) {
        canvas.drawText(text, x, y, paint)
    }

    val isAlive: Boolean
        get() = timeLeft > 0f
}
