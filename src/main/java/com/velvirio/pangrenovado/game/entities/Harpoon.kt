/*
 * Moves a harpoon shot in a straight line by its velocity until anchorAt pins it in place, then
 * lets it sit for a countdown (cut short by recall taps) before pulling it back to its origin and
 * deactivating it. update branches on anchoredToCeiling and retracting, and registerRecallTap only
 * sets retracting, leaving the actual pull-back to later update calls. draw renders the cable from
 * the origin to the current tip and an arrowhead aligned with the cable.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.velvirio.pangrenovado.game.core.GameConfig
import kotlin.math.sqrt

/**
 * originX defaults to the spawn x and originY to 0, while velocityY defaults to moving toward
 * smaller y at HARPOON_SPEED with no sideways drift.
 */
class Harpoon(
    var x: Float,
    var y: Float,
    var active: Boolean = false,
    val weaponType: WeaponType = WeaponType.BASIC,
    var originX: Float = x,
    var anchoredToCeiling: Boolean = false,
    var remainingActiveTime: Float = 0f,
    var retracting: Boolean = false,
    var originY: Float = 0f,
    var recallTapCount: Int = 0,
    var velocityX: Float = 0f,
    var velocityY: Float = -GameConfig.HARPOON_SPEED
) {
    fun update(deltaTime: Float) {
        if (anchoredToCeiling) {
            // Once anchored, velocity is ignored: the harpoon first spends remainingActiveTime,
            // then moves back to its origin.
            if (retracting) {
                // Pull the harpoon back toward its origin at a fixed speed
                val dx = originX - x
                val dy = originY - y
                val distance = sqrt(dx * dx + dy * dy)
                val speed = GameConfig.HARPOON_SPEED * GameConfig.HARPOON_TRAP_RETRACT_SPEED_MULTIPLIER * deltaTime
                // Snaps to the origin when this frame's step would reach or pass it, so it never
                // overshoots, and the zero check stops the division below from running on a zero
                // distance; for example, 10 left with a 25 step ends the shot here.
                if (distance <= speed || distance == 0f) {
                    x = originX
                    y = originY
                    active = false
                } else {
                    // Unit direction times the step: dx 30, dy 40 gives a distance of 50, so a
                    // step of 10 moves it by 6 and 8.
                    x += dx / distance * speed
                    y += dy / distance * speed
                }
            } else {
                remainingActiveTime -= deltaTime
                if (remainingActiveTime <= 0f) {
                    retracting = true
                }
            }
            // Returning here keeps an anchored harpoon from also applying its velocity.
            return
        }
        x += velocityX * deltaTime
        y += velocityY * deltaTime
    }

    val isCableTrap: Boolean get() = weaponType == WeaponType.CABLE_TRAP

    /**
     * Puts the tip straight above the origin at anchorY, restarts the anchored countdown and
     * recall count, and zeroes velocity.
     */
    fun anchorAt(anchorY: Float) {
        y = anchorY
        x = originX
        anchoredToCeiling = true
        remainingActiveTime = GameConfig.HARPOON_TRAP_DURATION
        retracting = false
        recallTapCount = 0
        velocityX = 0f
        velocityY = 0f
    }

    /**
     * Counts a tap only while active, anchored and not yet retracting, and returns true just on
     * the tap that reaches requiredTaps; with requiredTaps 3, the third valid tap starts the
     * retraction.
     */
    fun registerRecallTap(requiredTaps: Int): Boolean {
        if (!active || !anchoredToCeiling || retracting) {
            return false
        }
        recallTapCount += 1
        if (recallTapCount >= requiredTaps) {
            retracting = true
            return true
        }
        return false
    }

    fun draw(canvas: Canvas, paint: Paint, groundTop: Float) {
        paint.strokeWidth = GameConfig.HARPOON_WIDTH
        canvas.drawLine(originX, originY, x, y, paint)

        val tip = Path()
        val dx = x - originX
        val dy = y - originY
        // The floor on length keeps a tip sitting at the origin from dividing by zero; nx and ny
        // are then zero and the arrowhead collapses onto the tip.
        val length = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001f)
        val nx = dx / length
        val ny = dy / length
        val arrow = 14f
        val wing = 9f
        // The point lies 14 ahead of the tip along the cable; the two base corners sit 12 behind
        // it and 9 to either side along the perpendicular (-ny, nx).
        tip.moveTo(x + nx * arrow, y + ny * arrow)
        tip.lineTo(x - nx * (arrow - 2f) + -ny * wing, y - ny * (arrow - 2f) + nx * wing)
        tip.lineTo(x - nx * (arrow - 2f) - -ny * wing, y - ny * (arrow - 2f) - nx * wing)
        tip.close()
        canvas.drawPath(tip, paint)
    }
}
