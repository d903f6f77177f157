/*
 * Models an axis-aligned obstacle box whose update applies one of four motion rules: stay still,
 * pop up out of the ground and sink back on timers, fall under a fixed gravity until resting on
 * the ground, or leap between the floor and a random ceiling or wall anchor. Each moving rule is a
 * small timer-driven state machine kept in private fields set at construction. Collision code
 * reads the edge properties and isActiveForCollision, and draw picks a shape from type regardless
 * of motion. Coordinates grow downward, so rising means y decreases.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.velvirio.pangrenovado.game.core.GameConfig
import kotlin.math.hypot
import kotlin.random.Random

/**
 * For POPUP the constructor y is a reference line: the raised position is travelDistance above it
 * and the hidden one hiddenDepth below it. startsExtended only matters for POPUP.
 */
class Obstacle(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    val type: ObstacleType,
    val motion: ObstacleMotion = ObstacleMotion.STATIC,
    val travelDistance: Float = 0f,
    val speed: Float = 0f,
    startsExtended: Boolean = false
) {
    /**
     * Only FALLING reads this.
     */
    private var velocityY = 0f
    /**
     * Kept as fields and reset on each draw so no Path is created per frame.
     */
    private val spikePath = Path()
    private val diamondPath = Path()
    /**
     * Height 80 with a factor of 0.5 would put the hidden top 40 below the constructor y.
     */
    private val hiddenDepth = if (motion == ObstacleMotion.POPUP) height * GameConfig.POPUP_OBSTACLE_HIDDEN_DEPTH_FACTOR else 0f
    /**
     * Both rest positions are computed from the constructor y before init moves it, and stay fixed
     * afterwards.
     */
    private val extendedY = y - travelDistance
    private val retractedY = y + hiddenDepth
    private var popupPhase = when {
        motion != ObstacleMotion.POPUP -> PopupPhase.ACTIVE
        startsExtended -> PopupPhase.ACTIVE
        else -> PopupPhase.WAITING_HIDDEN
    }
    private var popupPhaseTimer = when {
        motion != ObstacleMotion.POPUP -> 0f
        startsExtended -> GameConfig.POPUP_OBSTACLE_ACTIVE_TIME
        else -> GameConfig.POPUP_OBSTACLE_HIDDEN_TIME
    }
    /**
     * Non-leaping obstacles get a parked phase and a zero timer that nothing reads, because
     * updateLeaping only runs for LEAPING.
     */
    private var leapPhase = if (motion == ObstacleMotion.LEAPING) LeapPhase.FLOOR_WAIT else LeapPhase.ANCHORED_WAIT
    private var leapPhaseTimer = if (motion == ObstacleMotion.LEAPING) GameConfig.LEAPING_OBSTACLE_FLOOR_WAIT_TIME else 0f
    private var targetX = x
    private var targetY = y
    private var anchorSurface = AnchorSurface.CEILING

    val left: Float get() = x
    val right: Float get() = x + width
    val top: Float get() = y
    val bottom: Float get() = y + height

    init {
        when (motion) {
            // Runs after the property initializers above, so the popup starts at a rest position
            // that has already been computed.
            ObstacleMotion.POPUP -> y = if (startsExtended) extendedY else retractedY
            ObstacleMotion.LEAPING -> {
                targetX = x
                targetY = y
            }

            else -> Unit
        }
    }

    fun update(deltaTime: Float, groundTop: Float, worldWidth: Int) {
        when (motion) {
            ObstacleMotion.POPUP -> updatePopup(deltaTime)
            ObstacleMotion.FALLING -> updateFalling(deltaTime, groundTop)
            ObstacleMotion.LEAPING -> updateLeaping(deltaTime, groundTop, worldWidth)
            ObstacleMotion.STATIC -> Unit
        }
    }

    // A popup obstacle only collides once enough of it has risen out of the ground
    fun isActiveForCollision(): Boolean {
        if (motion != ObstacleMotion.POPUP) {
            return true
        }
        // With retractedY 140 and y 100, 40 is exposed; for height 80 and a factor of 0.5 that
        // just meets the 40 needed.
        val visibleHeight = (retractedY - y).coerceAtLeast(0f)
        return visibleHeight >= height * GameConfig.POPUP_OBSTACLE_COLLISION_EXPOSURE_FACTOR
    }

    fun draw(canvas: Canvas, fillPaint: Paint, strokePaint: Paint) {
        when (type) {
            ObstacleType.SPIKE_TRAP -> drawSpike(canvas, fillPaint, strokePaint)
            ObstacleType.LEAPING_TRAP -> drawLeapingTrap(canvas, fillPaint, strokePaint)
            else -> {
                canvas.drawRect(left, top, right, bottom, fillPaint)
                canvas.drawRect(left, top, right, bottom, strokePaint)
            }
        }
    }

    private fun updatePopup(deltaTime: Float) {
        when (popupPhase) {
            PopupPhase.WAITING_HIDDEN -> {
                y = retractedY
                popupPhaseTimer -= deltaTime
                if (popupPhaseTimer <= 0f) {
                    popupPhase = PopupPhase.EMERGING
                }
            }

            PopupPhase.EMERGING -> {
                // Rises at speed per second and is clamped at extendedY: y 130, speed 200 and dt
                // 0.1 give 110. A speed of zero never finishes this phase.
                y = (y - speed * deltaTime).coerceAtLeast(extendedY)
                if (y <= extendedY) {
                    y = extendedY
                    popupPhase = PopupPhase.ACTIVE
                    popupPhaseTimer = GameConfig.POPUP_OBSTACLE_ACTIVE_TIME
                }
            }

            PopupPhase.ACTIVE -> {
                y = extendedY
                popupPhaseTimer -= deltaTime
                if (popupPhaseTimer <= 0f) {
                    popupPhase = PopupPhase.RETRACTING
                }
            }

            PopupPhase.RETRACTING -> {
                // The mirror of emerging: sinks until it reaches retractedY, then restarts the
                // hidden countdown.
                y = (y + speed * deltaTime).coerceAtMost(retractedY)
                if (y >= retractedY) {
                    y = retractedY
                    popupPhase = PopupPhase.WAITING_HIDDEN
                    popupPhaseTimer = GameConfig.POPUP_OBSTACLE_HIDDEN_TIME
                }
            }
        }
    }

    private fun updateFalling(deltaTime: Float, groundTop: Float) {
        // Velocity is updated before position: from rest, dt 0.1 gives a velocity of 150 and a
        // drop of 15. Once landed it snaps back to the ground each frame, so it rests there
        // without bouncing.
        velocityY += 1500f * deltaTime
        y += velocityY * deltaTime
        if (bottom >= groundTop) {
            y = groundTop - height
            velocityY = 0f
        }
    }

    private fun updateLeaping(deltaTime: Float, groundTop: Float, worldWidth: Int) {
        when (leapPhase) {
            LeapPhase.FLOOR_WAIT -> {
                // Re-pinned each frame to the current groundTop while waiting.
                y = groundTop - height
                leapPhaseTimer -= deltaTime
                if (leapPhaseTimer <= 0f) {
                    selectRandomAnchorTarget(groundTop, worldWidth)
                    leapPhase = LeapPhase.LEAPING_TO_ANCHOR
                }
            }

            LeapPhase.LEAPING_TO_ANCHOR -> {
                if (moveTowardTarget(deltaTime)) {
                    leapPhase = LeapPhase.ANCHORED_WAIT
                    leapPhaseTimer = GameConfig.LEAPING_OBSTACLE_ANCHOR_WAIT_TIME
                }
            }

            LeapPhase.ANCHORED_WAIT -> {
                x = targetX
                y = targetY
                leapPhaseTimer -= deltaTime
                if (leapPhaseTimer <= 0f) {
                    selectRandomFloorTarget(groundTop, worldWidth)
                    leapPhase = LeapPhase.LEAPING_TO_FLOOR
                }
            }

            LeapPhase.LEAPING_TO_FLOOR -> {
                if (moveTowardTarget(deltaTime)) {
                    leapPhase = LeapPhase.FLOOR_WAIT
                    leapPhaseTimer = GameConfig.LEAPING_OBSTACLE_FLOOR_WAIT_TIME
                }
            }
        }
    }

    /**
     * Moves in a straight line at speed and returns true only on the frame it snaps exactly onto
     * the target; a distance of 50 at speed 400 and 60 frames per second takes 8 frames.
     */
    private fun moveTowardTarget(deltaTime: Float): Boolean {
        val dx = targetX - x
        val dy = targetY - y
        val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat()

        // Catches an already-reached target before dividing by a near-zero distance.
        if (distance <= 0.001f) {
            x = targetX
            y = targetY
            return true
        }

        val step = speed * deltaTime
        if (step >= distance) {
            x = targetX
            y = targetY
            return true
        }

        x += dx / distance * step
        y += dy / distance * step
        return false
    }

    private fun selectRandomAnchorTarget(groundTop: Float, worldWidth: Int) {
        // Each surface has a one-in-three chance.
        anchorSurface = when (Random.nextInt(3)) {
            0 -> AnchorSurface.CEILING
            1 -> AnchorSurface.LEFT_WALL
            else -> AnchorSurface.RIGHT_WALL
        }

        val verticalMargin = height * 0.4f + GameConfig.LEAPING_OBSTACLE_CEILING_MARGIN
        // The top may go no lower than 1.4 heights above its floor rest: groundTop 1000 and height
        // 60 give 856.
        val maxTargetY = (groundTop - height - height * 1.4f).coerceAtLeast(verticalMargin)

        when (anchorSurface) {
            AnchorSurface.CEILING -> {
                // The left edge is drawn from width up to worldWidth minus two widths: 60 to 960
                // in a 1080 world with width 60.
                targetX = Random.nextDouble(
                    width.toDouble(),
                    (worldWidth - width * 2f).coerceAtLeast(width).toDouble()
                ).toFloat()
                targetY = GameConfig.LEAPING_OBSTACLE_CEILING_MARGIN
            }

            AnchorSurface.LEFT_WALL -> {
                targetX = GameConfig.LEAPING_OBSTACLE_WALL_SIDE_MARGIN
                targetY = Random.nextDouble(verticalMargin.toDouble(), maxTargetY.toDouble()).toFloat()
            }

            AnchorSurface.RIGHT_WALL -> {
                // Places the right edge the side margin in from the world's right side, never left
                // of x 0.
                targetX = (worldWidth - width - GameConfig.LEAPING_OBSTACLE_WALL_SIDE_MARGIN).coerceAtLeast(0f)
                targetY = Random.nextDouble(verticalMargin.toDouble(), maxTargetY.toDouble()).toFloat()
            }
        }
    }

    private fun selectRandomFloorTarget(groundTop: Float, worldWidth: Int) {
        // Landing x keeps a proportional margin from each side: worldWidth 1000 and a ratio of 0.1
        // give 100 up to 900 minus the width.
        val margin = worldWidth * GameConfig.LEAPING_OBSTACLE_FLOOR_SIDE_MARGIN_RATIO
        val minLandingX = margin
        val maxLandingX = (worldWidth - width - margin).coerceAtLeast(minLandingX)
        targetX = Random.nextDouble(minLandingX.toDouble(), maxLandingX.toDouble()).toFloat()
        targetY = groundTop - height
    }

    private fun drawSpike(canvas: Canvas, fillPaint: Paint, strokePaint: Paint) {
        spikePath.reset()
        // Four equal teeth span the width, each with its base on the bottom edge and its point at
        // the top centre of its quarter.
        val spikeWidth = width / 4f
        spikePath.moveTo(left, bottom)
        repeat(4) { index ->
            val startX = left + spikeWidth * index
            spikePath.lineTo(startX, bottom)
            spikePath.lineTo(startX + spikeWidth * 0.5f, top)
            spikePath.lineTo(startX + spikeWidth, bottom)
        }
        spikePath.close()
        canvas.drawPath(spikePath, fillPaint)
        canvas.drawPath(spikePath, strokePaint)
    }

    private fun drawLeapingTrap(canvas: Canvas, fillPaint: Paint, strokePaint: Paint) {
        diamondPath.reset()
        // The diamond's corners are the midpoints of the box edges.
        val centerX = left + width * 0.5f
        val centerY = top + height * 0.5f
        diamondPath.moveTo(centerX, top)
        diamondPath.lineTo(right, centerY)
        diamondPath.lineTo(centerX, bottom)
        diamondPath.lineTo(left, centerY)
        diamondPath.close()
        canvas.drawPath(diamondPath, fillPaint)
        canvas.drawPath(diamondPath, strokePaint)
    }
}
