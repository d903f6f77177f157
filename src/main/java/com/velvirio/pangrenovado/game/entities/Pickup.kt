/*
 * Models a collectible that falls under gravity until outside code calls setGrounded, then sits on
 * the ground for a limited time before deactivating itself. knockLoose puts it back into the
 * falling state with a new vertical velocity and a one-off sideways shift. bounds() rebuilds a
 * single shared rectangle from the current position, and draw reads that rectangle before choosing
 * a vector icon for the pickup's type. An inactive pickup is skipped by both update and draw.
 * Landing detection is not done here, because update never checks for a floor.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.velvirio.pangrenovado.game.core.GameConfig

class Pickup(
    val type: PickupType,
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    val completesLevelOnCollect: Boolean = false
) {
    /**
     * False while falling. setGrounded sets it and knockLoose clears it, and it decides which
     * branch of update runs.
     */
    var grounded = false
    var velocityY = 0f
    /**
     * This single RectF is reused by every bounds() call, so a caller holding the returned object
     * will see it change on the next call.
     */
    private val bounds = RectF()
    /**
     * Counts down only while grounded, and neither setGrounded nor knockLoose resets it. Time on
     * the ground therefore adds up across landings: after 3 s grounded, a knock and a new landing
     * leave the full lifetime minus 3 s.
     */
    var remainingGroundTime = GameConfig.PICKUP_GROUND_LIFETIME

    /**
     * Once false, update and draw return at once, and nothing in this class sets it back to true.
     */
    var active = true

    /**
     * Advances one frame: a falling pickup integrates gravity, and a grounded one spends its
     * lifetime. The early return means the ground timer never runs while airborne.
     */
    fun update(deltaTime: Float) {
        if (!active) {
            return
        }

        if (!grounded) {
            // Velocity is updated before position, so the new velocity moves y this frame. From
            // rest with dt 0.016, velocityY becomes 0.016·g and y moves by 0.000256·g.
            velocityY += GameConfig.PICKUP_GRAVITY * deltaTime
            y += velocityY * deltaTime
            return
        }

        remainingGroundTime -= deltaTime
        // Using <= rather than == lets a large frame step that overshoots past zero still
        // deactivate the pickup.
        if (remainingGroundTime <= 0f) {
            active = false
        }
    }

    /**
     * restY becomes the top edge, since bounds() spans y to y + height. Zeroing velocityY keeps
     * fall speed from being carried into a later knockLoose.
     */
    fun setGrounded(restY: Float) {
        y = restY
        velocityY = 0f
        grounded = true
    }

    /**
     * upwardVelocity is stored in velocityY as it is, so its sign follows the same convention
     * gravity uses in update. horizontalVelocity is added to x once as a displacement, because
     * Pickup keeps no horizontal velocity.
     */
    fun knockLoose(horizontalVelocity: Float, upwardVelocity: Float) {
        grounded = false
        velocityY = upwardVelocity
        x += horizontalVelocity
    }

    /**
     * Reads x, y, width and height at call time, so it reflects any movement made since the last
     * call.
     */
    fun bounds(): RectF {
        bounds.set(x, y, x + width, y + height)
        return bounds
    }

    /**
     * Writes the type's color into the caller's fillPaint, which stays set after the call. SHIELD
     * and TEMP_SHIELD share the shield icon, and CLOCK and TIME_PLUS share the clock.
     */
    fun draw(canvas: Canvas, fillPaint: Paint, strokePaint: Paint, textPaint: Paint) {
        if (!active) {
            return
        }

        fillPaint.color = type.color
        val rect = bounds()

        when (type) {
            PickupType.HEART -> drawHeart(canvas, rect, fillPaint, strokePaint)
            PickupType.SHIELD, PickupType.TEMP_SHIELD -> drawShield(canvas, rect, fillPaint, strokePaint)
            PickupType.WEAPON_TWIN -> drawTwinWeapon(canvas, rect, fillPaint, strokePaint)
            PickupType.WEAPON_CABLE_TRAP -> drawTrapWeapon(canvas, rect, fillPaint, strokePaint)
            PickupType.WEAPON_TRIDENT -> drawTridentWeapon(canvas, rect, fillPaint, strokePaint)
            PickupType.WEAPON_SPRAY -> drawSprayWeapon(canvas, rect, fillPaint, strokePaint)
            PickupType.WEAPON_SHURIKEN -> drawShurikenWeapon(canvas, rect, fillPaint, strokePaint)
            PickupType.CLOCK, PickupType.TIME_PLUS -> drawClock(canvas, rect, fillPaint, strokePaint)
        }
    }

    /**
     * Builds the heart from two mirrored cubic curves that run from the bottom point to a dip at
     * 34% of the height. Control points sit 2% of the width outside the rect, so the lobes bulge
     * to the edges. A new Path is allocated on every draw.
     */
    private fun drawHeart(canvas: Canvas, rect: RectF, fillPaint: Paint, strokePaint: Paint) {
        val width = rect.width()
        val height = rect.height()
        val centerX = rect.centerX()
        val topY = rect.top + height * 0.18f
        val bottomY = rect.bottom - height * 0.08f

        val heartPath = Path().apply {
            moveTo(centerX, bottomY)
            cubicTo(
                rect.left - width * 0.02f,
                rect.top + height * 0.56f,
                rect.left + width * 0.16f,
                topY,
                centerX,
                rect.top + height * 0.34f
            )
            cubicTo(
                rect.right - width * 0.16f,
                topY,
                rect.right + width * 0.02f,
                rect.top + height * 0.56f,
                centerX,
                bottomY
            )
            close()
        }

        // The fill is drawn before the stroke so the outline stays on top.
        canvas.drawPath(heartPath, fillPaint)
        canvas.drawPath(heartPath, strokePaint)
    }

    /**
     * The radius comes from the width alone, so for width 60 the face radius is 20.4, the vertical
     * hand is about 11.2 long and the horizontal hand about 9.2. A small stroked circle near the
     * top, at 14% of the height, sits above the face.
     */
    private fun drawClock(canvas: Canvas, rect: RectF, fillPaint: Paint, strokePaint: Paint) {
        val centerX = rect.centerX()
        val centerY = rect.centerY()
        val clockRadius = rect.width() * 0.34f

        canvas.drawCircle(centerX, centerY, clockRadius, fillPaint)
        canvas.drawCircle(centerX, centerY, clockRadius, strokePaint)
        canvas.drawLine(centerX, centerY, centerX, centerY - clockRadius * 0.55f, strokePaint)
        canvas.drawLine(centerX, centerY, centerX + clockRadius * 0.45f, centerY, strokePaint)
        canvas.drawCircle(centerX, rect.top + rect.height() * 0.14f, clockRadius * 0.18f, strokePaint)
    }

    /**
     * Outlines a five-sided shield with a curved base. The quadratic control point lies 2% of the
     * height below the rect, so the bottom bows slightly past it.
     */
    private fun drawShield(canvas: Canvas, rect: RectF, fillPaint: Paint, strokePaint: Paint) {
        val shieldPath = Path().apply {
            moveTo(rect.centerX(), rect.top + rect.height() * 0.10f)
            lineTo(rect.right - rect.width() * 0.18f, rect.top + rect.height() * 0.26f)
            lineTo(rect.right - rect.width() * 0.22f, rect.bottom - rect.height() * 0.10f)
            quadTo(
                rect.centerX(),
                rect.bottom + rect.height() * 0.02f,
                rect.left + rect.width() * 0.22f,
                rect.bottom - rect.height() * 0.10f
            )
            lineTo(rect.left + rect.width() * 0.18f, rect.top + rect.height() * 0.26f)
            close()
        }
        canvas.drawPath(shieldPath, fillPaint)
        canvas.drawPath(shieldPath, strokePaint)
    }

    /**
     * Every weapon icon starts with the same filled and stroked badge, whose corner radius is a
     * fixed 18 pixels at any pickup size. Here two upward arrows are inset 34% from each side,
     * with heads 6% of the width across and 10% of the height tall.
     */
    private fun drawTwinWeapon(canvas: Canvas, rect: RectF, fillPaint: Paint, strokePaint: Paint) {
        canvas.drawRoundRect(rect, 18f, 18f, fillPaint)
        canvas.drawRoundRect(rect, 18f, 18f, strokePaint)
        val leftX = rect.left + rect.width() * 0.34f
        val rightX = rect.right - rect.width() * 0.34f
        val topY = rect.top + rect.height() * 0.22f
        val bottomY = rect.bottom - rect.height() * 0.20f
        canvas.drawLine(leftX, bottomY, leftX, topY, strokePaint)
        canvas.drawLine(rightX, bottomY, rightX, topY, strokePaint)
        canvas.drawLine(leftX, topY, leftX - rect.width() * 0.06f, topY + rect.height() * 0.1f, strokePaint)
        canvas.drawLine(leftX, topY, leftX + rect.width() * 0.06f, topY + rect.height() * 0.1f, strokePaint)
        canvas.drawLine(rightX, topY, rightX - rect.width() * 0.06f, topY + rect.height() * 0.1f, strokePaint)
        canvas.drawLine(rightX, topY, rightX + rect.width() * 0.06f, topY + rect.height() * 0.1f, strokePaint)
    }

    /**
     * Draws a vertical stroke with a crossbar at the top and a ring at the bottom, all in the
     * stroke paint over the badge.
     */
    private fun drawTrapWeapon(canvas: Canvas, rect: RectF, fillPaint: Paint, strokePaint: Paint) {
        canvas.drawRoundRect(rect, 18f, 18f, fillPaint)
        canvas.drawRoundRect(rect, 18f, 18f, strokePaint)
        val centerX = rect.centerX()
        val topY = rect.top + rect.height() * 0.20f
        val bottomY = rect.bottom - rect.height() * 0.22f
        canvas.drawLine(centerX, bottomY, centerX, topY, strokePaint)
        canvas.drawLine(centerX - rect.width() * 0.16f, topY, centerX + rect.width() * 0.16f, topY, strokePaint)
        canvas.drawCircle(centerX, bottomY, rect.width() * 0.08f, strokePaint)
    }

    /**
     * The side prongs are offset 12% of the width from the center and start 10% of the height
     * lower than the middle prong. Each prong tip gets two short barbs.
     */
    private fun drawTridentWeapon(canvas: Canvas, rect: RectF, fillPaint: Paint, strokePaint: Paint) {
        canvas.drawRoundRect(rect, 18f, 18f, fillPaint)
        canvas.drawRoundRect(rect, 18f, 18f, strokePaint)
        val centerX = rect.centerX()
        val topY = rect.top + rect.height() * 0.20f
        val bottomY = rect.bottom - rect.height() * 0.18f
        val branchOffset = rect.width() * 0.12f

        canvas.drawLine(centerX, bottomY, centerX, topY, strokePaint)
        canvas.drawLine(centerX - branchOffset, bottomY, centerX - branchOffset, topY + rect.height() * 0.10f, strokePaint)
        canvas.drawLine(centerX + branchOffset, bottomY, centerX + branchOffset, topY + rect.height() * 0.10f, strokePaint)
        canvas.drawLine(centerX, topY, centerX - rect.width() * 0.05f, topY + rect.height() * 0.10f, strokePaint)
        canvas.drawLine(centerX, topY, centerX + rect.width() * 0.05f, topY + rect.height() * 0.10f, strokePaint)
        canvas.drawLine(centerX - branchOffset, topY + rect.height() * 0.10f, centerX - branchOffset - rect.width() * 0.05f, topY + rect.height() * 0.18f, strokePaint)
        canvas.drawLine(centerX - branchOffset, topY + rect.height() * 0.10f, centerX - branchOffset + rect.width() * 0.04f, topY + rect.height() * 0.18f, strokePaint)
        canvas.drawLine(centerX + branchOffset, topY + rect.height() * 0.10f, centerX + branchOffset - rect.width() * 0.04f, topY + rect.height() * 0.18f, strokePaint)
        canvas.drawLine(centerX + branchOffset, topY + rect.height() * 0.10f, centerX + branchOffset + rect.width() * 0.05f, topY + rect.height() * 0.18f, strokePaint)
    }

    /**
     * Draws a can body with a 10-pixel corner radius, a slanted handle below it and a nozzle to
     * the right, then three small circles fanned out past the nozzle tip.
     */
    private fun drawSprayWeapon(canvas: Canvas, rect: RectF, fillPaint: Paint, strokePaint: Paint) {
        canvas.drawRoundRect(rect, 18f, 18f, fillPaint)
        canvas.drawRoundRect(rect, 18f, 18f, strokePaint)
        val bodyLeft = rect.left + rect.width() * 0.26f
        val bodyTop = rect.top + rect.height() * 0.34f
        val bodyRight = rect.right - rect.width() * 0.24f
        val bodyBottom = rect.bottom - rect.height() * 0.30f
        val nozzleX = bodyRight + rect.width() * 0.08f
        val nozzleY = rect.top + rect.height() * 0.42f

        canvas.drawRoundRect(bodyLeft, bodyTop, bodyRight, bodyBottom, 10f, 10f, strokePaint)
        canvas.drawLine(bodyLeft + rect.width() * 0.12f, bodyBottom, bodyLeft + rect.width() * 0.02f, rect.bottom - rect.height() * 0.14f, strokePaint)
        canvas.drawLine(bodyRight, nozzleY, nozzleX, nozzleY, strokePaint)
        canvas.drawCircle(nozzleX + rect.width() * 0.05f, nozzleY - rect.height() * 0.08f, rect.width() * 0.025f, strokePaint)
        canvas.drawCircle(nozzleX + rect.width() * 0.08f, nozzleY, rect.width() * 0.03f, strokePaint)
        canvas.drawCircle(nozzleX + rect.width() * 0.05f, nozzleY + rect.height() * 0.08f, rect.width() * 0.025f, strokePaint)
    }

    /**
     * Alternates outer and inner vertices to form a four-pointed star. Inner vertices sit at
     * diagonal offsets, so at width 50 the outer points reach 14 from the center and the inner
     * ones about 5.7.
     */
    private fun drawShurikenWeapon(canvas: Canvas, rect: RectF, fillPaint: Paint, strokePaint: Paint) {
        canvas.drawRoundRect(rect, 18f, 18f, fillPaint)
        canvas.drawRoundRect(rect, 18f, 18f, strokePaint)
        val centerX = rect.centerX()
        val centerY = rect.centerY()
        val outerRadius = rect.width() * 0.28f
        val innerRadius = rect.width() * 0.08f

        val starPath = Path().apply {
            moveTo(centerX, centerY - outerRadius)
            lineTo(centerX + innerRadius, centerY - innerRadius)
            lineTo(centerX + outerRadius, centerY)
            lineTo(centerX + innerRadius, centerY + innerRadius)
            lineTo(centerX, centerY + outerRadius)
            lineTo(centerX - innerRadius, centerY + innerRadius)
            lineTo(centerX - outerRadius, centerY)
            lineTo(centerX - innerRadius, centerY - innerRadius)
            close()
        }

        canvas.drawPath(starPath, strokePaint)
        canvas.drawCircle(centerX, centerY, rect.width() * 0.05f, strokePaint)
    }
}
