/*
 * A falling triangular obstacle. While airborne it speeds up under gravity. Once landOn pins it to
 * a resting height, it counts down its lifetime and then turns inactive. update and draw do
 * nothing after that.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.velvirio.pangrenovado.game.core.GameConfig

class TriangleBlocker(
    var centerX: Float,
    var topY: Float,
    var width: Float,
    var height: Float,
    var remainingLifetime: Float
) {
    var velocityY = 0f
    var grounded = false
    var active = true

    val left: Float
        get() = centerX - width * 0.5f

    val right: Float
        get() = centerX + width * 0.5f

    val bottom: Float
        get() = topY + height

    fun update(deltaTime: Float) {
        if (!active) {
            return
        }

        // Lifetime only counts down after landing, so a blocker still falling never expires.
        if (!grounded) {
            velocityY += GameConfig.TRIANGLE_BLOCKER_GRAVITY * deltaTime
            topY += velocityY * deltaTime
        } else {
            remainingLifetime -= deltaTime
            if (remainingLifetime <= 0f) {
                active = false
            }
        }
    }

    /**
     * Snaps the top edge to restTopY and stops the fall, so later updates switch to the lifetime
     * countdown.
     */
    fun landOn(restTopY: Float) {
        topY = restTopY
        velocityY = 0f
        grounded = true
    }

    fun draw(canvas: Canvas, fillPaint: Paint, strokePaint: Paint) {
        if (!active) {
            return
        }

        // Apex at the top centre and base along the bottom edge. The path is rebuilt on every draw
        // from the current position.
        val path = Path().apply {
            moveTo(centerX, topY)
            lineTo(right, bottom)
            lineTo(left, bottom)
            close()
        }
        // Fill first, then stroke, so the outline stays visible over the fill.
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)
    }
}
