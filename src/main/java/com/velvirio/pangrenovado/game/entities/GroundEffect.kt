/*
 * Represents a rectangular ground effect that lasts for a set time. update counts its lifetime
 * down and clears active when the time runs out. contains tests whether a point such as a foot
 * position falls inside the rectangle. draw renders the rectangle with rounded ends.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class GroundEffect(
    val type: BallBreakEffect,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    var remainingLifetime: Float
) {
    /**
     * One RectF is reused so that draw does not allocate an object each frame.
     */
    private val rect = RectF()

    var active: Boolean = true

    fun update(deltaTime: Float) {
        if (!active) return
        remainingLifetime -= deltaTime
        if (remainingLifetime <= 0f) {
            active = false
        }
    }

    /**
     * Both ranges include their end points; the test ignores active, so an expired effect still
     * reports hits.
     */
    fun contains(horizontalX: Float, footY: Float): Boolean {
        return horizontalX in x..(x + width) && footY in y..(y + height)
    }

    fun draw(canvas: Canvas, fillPaint: Paint, strokePaint: Paint) {
        if (!active) return
        rect.set(x, y, x + width, y + height)
        // A corner radius of half the height gives the rectangle fully rounded, pill-shaped ends.
        canvas.drawRoundRect(rect, height * 0.5f, height * 0.5f, fillPaint)
        canvas.drawRoundRect(rect, height * 0.5f, height * 0.5f, strokePaint)
    }
}
