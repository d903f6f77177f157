/*
 * Models a rectangle that update moves each frame by the rule in its PlatformMotion, always
 * measured from the construction position. Each update reports the displacement it just made
 * through deltaX and deltaY. Ping-pong motions share a direction flag, and periodic motions share
 * one phase accumulator, so only one motion's state is ever in use. type, the reward fields and
 * the destroy trigger are stored only, and are not read by this class.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint

class Platform(
    x: Float,
    y: Float,
    val width: Float,
    val height: Float,
    val type: PlatformType,
    val rewardPickup: PickupType? = null,
    var rewardPickupOnReach: PickupType? = null,
    val motion: PlatformMotion = PlatformMotion.STATIC,
    val travelDistanceX: Float = 0f,
    val travelDistanceY: Float = 0f,
    val speed: Float = 0f,
    val triggerEventOnDestroy: String? = null
) {
    /**
     * Starts at the constructor value and changes only inside update.
     */
    var x: Float = x
        private set
    var y: Float = y
        private set
    /**
     * Movement made by the latest update. It is zero for STATIC, when a motion's distance or speed
     * guard returns early, and before the first update.
     */
    var deltaX = 0f
        private set
    var deltaY = 0f
        private set

    /**
     * The anchor for every motion. Ping-pong motions range around it, while the periodic motions
     * start on it.
     */
    private val baseX = x
    private val baseY = y
    /**
     * Shared by HORIZONTAL and VERTICAL. It starts true, so the first movement is toward
     * increasing x or y.
     */
    private var movingForward = true
    /**
     * Phase in cycles for SWAY, BOB, SEMICIRCLE and ORBIT, advanced by speed per second. It is
     * never wrapped.
     */
    private var swayTime = 0f

    /**
     * Draws a plain rectangle in the caller's paint, whatever the type.
     */
    fun draw(canvas: Canvas, paint: Paint) {
        canvas.drawRect(x, y, x + width, y + height, paint)
    }

    fun update(deltaTime: Float) {
        // Clearing both deltas first means a motion that moves on one axis, or returns early,
        // reports zero for the untouched axis.
        deltaX = 0f
        deltaY = 0f
        when (motion) {
            PlatformMotion.STATIC -> Unit
            PlatformMotion.HORIZONTAL -> updateHorizontal(deltaTime)
            PlatformMotion.VERTICAL -> updateVertical(deltaTime)
            PlatformMotion.SWAY -> updateSway(deltaTime)
            PlatformMotion.BOB -> updateBob(deltaTime)
            PlatformMotion.SEMICIRCLE -> updateSemicircle(deltaTime)
            PlatformMotion.ORBIT -> updateOrbit(deltaTime)
        }
    }

    /**
     * Moves at constant speed between baseX − travel and baseX + travel, clamping at each end and
     * reversing. With base 100, travel 50, speed 200 and dt 0.1 from x 140, x overshoots to 160,
     * is clamped to 150, deltaX is 10, and the direction flips.
     */
    private fun updateHorizontal(deltaTime: Float) {
        if (travelDistanceX <= 0f || speed <= 0f) {
            return
        }

        val direction = if (movingForward) 1f else -1f
        val previousX = x
        x += direction * speed * deltaTime

        val minX = baseX - travelDistanceX
        val maxX = baseX + travelDistanceX
        if (x >= maxX) {
            x = maxX
            movingForward = false
        } else if (x <= minX) {
            x = minX
            movingForward = true
        }

        // Measured after clamping, so it reports the distance actually moved rather than the
        // overshoot.
        deltaX = x - previousX
    }

    /**
     * Same ping-pong rule as updateHorizontal, applied on y with travelDistanceY.
     */
    private fun updateVertical(deltaTime: Float) {
        if (travelDistanceY <= 0f || speed <= 0f) {
            return
        }

        val direction = if (movingForward) 1f else -1f
        val previousY = y
        y += direction * speed * deltaTime

        val minY = baseY - travelDistanceY
        val maxY = baseY + travelDistanceY
        if (y >= maxY) {
            y = maxY
            movingForward = false
        } else if (y <= minY) {
            y = minY
            movingForward = true
        }

        deltaY = y - previousY
    }

    /**
     * Uses a sine of the phase: the period is 1/speed seconds, the amplitude is travelDistanceX,
     * and motion starts at baseX heading toward larger x. At speed 0.5 and after 0.5 s, the phase
     * is 0.25, so x = baseX + travelDistanceX.
     */
    private fun updateSway(deltaTime: Float) {
        if (travelDistanceX <= 0f || speed <= 0f) {
            return
        }

        val previousX = x
        swayTime += deltaTime * speed
        x = baseX + (Math.sin(swayTime * 2.0 * Math.PI).toFloat() * travelDistanceX)
        deltaX = x - previousX
    }

    /**
     * Same sine rule as updateSway, on y with travelDistanceY.
     */
    private fun updateBob(deltaTime: Float) {
        if (travelDistanceY <= 0f || speed <= 0f) {
            return
        }

        val previousY = y
        swayTime += deltaTime * speed
        y = baseY + (Math.sin(swayTime * 2.0 * Math.PI).toFloat() * travelDistanceY)
        deltaY = y - previousY
    }

    private fun updateSemicircle(deltaTime: Float) {
        // Only one distance has to be positive. With travelDistanceX at 0, the platform just rises
        // and falls.
        if ((travelDistanceX <= 0f && travelDistanceY <= 0f) || speed <= 0f) {
            return
        }

        val previousX = x
        val previousY = y
        swayTime += deltaTime * speed
        // The angle advances by only π per unit of swayTime, so one sweep takes 1/speed seconds.
        // The arc starts at the construction position and first sweeps left by 2 × travelDistanceX.
        val angle = swayTime * Math.PI
        x = baseX + ((Math.cos(angle).toFloat() - 1f) * travelDistanceX)
        // The absolute value keeps y at or above baseY on screen, and the way back retraces the
        // same arc. At phase 0.5 the position is (baseX − travelDistanceX, baseY −
        // travelDistanceY).
        y = baseY - (Math.abs(Math.sin(angle).toFloat()) * travelDistanceY)
        deltaX = x - previousX
        deltaY = y - previousY
    }

    private fun updateOrbit(deltaTime: Float) {
        if ((travelDistanceX <= 0f && travelDistanceY <= 0f) || speed <= 0f) {
            return
        }

        val previousX = x
        val previousY = y
        swayTime += deltaTime * speed
        // This traces an ellipse with radii travelDistanceX and travelDistanceY, starting from its
        // rightmost point at the construction position. One lap takes 1/speed seconds.
        val angle = swayTime * 2.0 * Math.PI
        x = baseX + ((Math.cos(angle).toFloat() - 1f) * travelDistanceX)
        // At phase 0.25 the position is (baseX − travelDistanceX, baseY + travelDistanceY), so the
        // ellipse is centered at (baseX − travelDistanceX, baseY).
        y = baseY + (Math.sin(angle).toFloat() * travelDistanceY)
        deltaX = x - previousX
        deltaY = y - previousY
    }
}
