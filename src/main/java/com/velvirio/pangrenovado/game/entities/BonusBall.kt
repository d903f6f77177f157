/*
 * Models a pickup ball that counts down its lifetime, falls under gravity, bounces off the side
 * walls, the ceiling and the ground, and draws itself as a colored circle with an icon for its
 * pickup type. Call update once per frame with the elapsed seconds. When the lifetime runs out,
 * update marks the ball inactive and moves it no further. draw does not check active, so the
 * caller decides whether to render an expired ball.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.velvirio.pangrenovado.game.core.GameConfig
import kotlin.math.abs

class BonusBall(
    val pickupType: PickupType,
    var x: Float,
    var y: Float,
    var radius: Float,
    var velocityX: Float,
    var velocityY: Float,
    var remainingLifetime: Float = GameConfig.BONUS_BALL_LIFETIME
) {
    /**
     * Becomes false only when the lifetime runs out; after that, update returns at once.
     */
    var active: Boolean = true

    fun update(deltaTime: Float, worldWidth: Int, groundTop: Float) {
        if (!active) return
        // Expiry is checked before any movement, so the ball does not move on the frame it
        // expires; for example, 0.01 s left minus a 0.016 s frame gives -0.006 and the ball stops.
        remainingLifetime -= deltaTime
        if (remainingLifetime <= 0f) {
            active = false
            return
        }

        // Velocity is updated before position, so this frame's gravity already affects this
        // frame's movement.
        velocityY += GameConfig.BONUS_BALL_GRAVITY * deltaTime
        x += velocityX * deltaTime
        y += velocityY * deltaTime

        // After clamping, the ball's speed is forced to point away from the wall, so a ball still
        // touching a wall on the next frame cannot flip direction back and forth.
        when {
            x - radius < 0f -> {
                x = radius
                velocityX = abs(velocityX)
            }
            x + radius > worldWidth -> {
                x = worldWidth - radius
                velocityX = -abs(velocityX)
            }
        }

        // Any ground hit sets the same upward speed whatever the impact speed, so with constant
        // gravity every bounce peaks at the same height.
        if (y + radius > groundTop) {
            y = groundTop - radius
            velocityY = -GameConfig.BONUS_BALL_BOUNCE_SPEED
        }
        if (y - radius < 0f) {
            y = radius
            velocityY = abs(velocityY)
        }
    }

    /**
     * Overwrites the color of the caller's fillPaint and allocates two new Paint copies on every
     * call; detailPaint is used unchanged for the weapon label.
     */
    fun draw(canvas: Canvas, fillPaint: Paint, strokePaint: Paint, detailPaint: Paint) {
        fillPaint.color = pickupType.color
        val detailFillPaint = Paint(fillPaint).apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }
        val detailStrokePaint = Paint(strokePaint).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = radius * 0.12f
        }

        canvas.drawCircle(x, y, radius, fillPaint)
        canvas.drawCircle(x, y, radius, strokePaint)

        when (pickupType) {
            PickupType.HEART -> drawHeart(canvas, detailFillPaint, detailStrokePaint)
            PickupType.CLOCK, PickupType.TIME_PLUS -> drawClock(canvas, detailFillPaint, detailStrokePaint)
            PickupType.SHIELD, PickupType.TEMP_SHIELD -> drawShield(canvas, detailFillPaint, detailStrokePaint)
            PickupType.WEAPON_TWIN,
            PickupType.WEAPON_CABLE_TRAP,
            PickupType.WEAPON_TRIDENT,
            PickupType.WEAPON_SPRAY,
            PickupType.WEAPON_SHURIKEN -> {
                // Shifting the baseline down by about a third of the text size roughly centers the
                // label vertically on the ball.
                canvas.drawText(pickupType.shortLabel, x, y + detailPaint.textSize * 0.32f, detailPaint)
            }
        }
    }

    /**
     * The heart is wider than the ball; with radius 10 it spans x±14.5, its lobe controls sit at
     * y-7.56, the notch at y-0.675 and the tip at y+8.91.
     */
    private fun drawHeart(canvas: Canvas, fillPaint: Paint, strokePaint: Paint) {
        val halfWide = radius * 1.45f
        val heartHeight = radius * 1.35f
        val topY = y - heartHeight * 0.56f
        val bottomY = y + heartHeight * 0.66f
        val path = Path().apply {
            moveTo(x, bottomY)
            cubicTo(x - halfWide, y + heartHeight * 0.05f, x - halfWide * 0.6f, topY, x, y - heartHeight * 0.05f)
            cubicTo(x + halfWide * 0.6f, topY, x + halfWide, y + heartHeight * 0.05f, x, bottomY)
            close()
        }
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)
    }

    /**
     * The face is 0.62 of the ball radius, with a vertical hand 0.55 of the face and a horizontal
     * hand 0.42 of the face; a small ring at 0.78 radius above center forms the top knob.
     */
    private fun drawClock(canvas: Canvas, fillPaint: Paint, strokePaint: Paint) {
        val clockRadius = radius * 0.62f
        canvas.drawCircle(x, y, clockRadius, fillPaint)
        canvas.drawCircle(x, y, clockRadius, strokePaint)
        canvas.drawLine(x, y, x, y - clockRadius * 0.55f, strokePaint)
        canvas.drawLine(x, y, x + clockRadius * 0.42f, y, strokePaint)
        canvas.drawCircle(x, y - radius * 0.78f, radius * 0.12f, strokePaint)
    }

    /**
     * The sides are straight and the bottom is a quadratic curve that dips to y+radius, giving a
     * shield outline that stays inside the ball.
     */
    private fun drawShield(canvas: Canvas, fillPaint: Paint, strokePaint: Paint) {
        val path = Path().apply {
            moveTo(x, y - radius * 0.84f)
            lineTo(x + radius * 0.68f, y - radius * 0.38f)
            lineTo(x + radius * 0.55f, y + radius * 0.5f)
            quadTo(x, y + radius * 1.0f, x - radius * 0.55f, y + radius * 0.5f)
            lineTo(x - radius * 0.68f, y - radius * 0.38f)
            close()
        }
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)
    }
}
