/*
 * Defines five ball sizes from largest to smallest, each with a GameConfig radius scale and bounce
 * velocity, a score and a color. Scores rise as sizes shrink, and splitting steps one size down
 * until SMALL ends the chain.
 */
package com.velvirio.pangrenovado.game.entities

import com.velvirio.pangrenovado.game.core.GameConfig

enum class BallSize(
    val radiusScale: Float,
    val bounceVelocity: Float,
    val scoreValue: Int,
    val colorRgb: Int
) {

    /**
     * Each ARGB literal is a Long because it exceeds the Int range, so toInt keeps its 32 bits as
     * a negative Int.
     */
    EXTRA_LARGE(
        radiusScale = GameConfig.BALL_RADIUS_SCALE_EXTRA_LARGE,
        bounceVelocity = GameConfig.BALL_BOUNCE_VELOCITY_EXTRA_LARGE,
        scoreValue = 45,
        colorRgb = 0xFFC62828.toInt()
    ),

    GIANT(
        radiusScale = GameConfig.BALL_RADIUS_SCALE_GIANT,
        bounceVelocity = GameConfig.BALL_BOUNCE_VELOCITY_GIANT,
        scoreValue = 75,
        colorRgb = 0xFFD32F2F.toInt()
    ),

    LARGE(
        radiusScale = GameConfig.BALL_RADIUS_SCALE_LARGE,
        bounceVelocity = GameConfig.BALL_BOUNCE_VELOCITY_LARGE,
        scoreValue = 120,
        colorRgb = 0xFFF57C00.toInt()
    ),

    MEDIUM(
        radiusScale = GameConfig.BALL_RADIUS_SCALE_MEDIUM,
        bounceVelocity = GameConfig.BALL_BOUNCE_VELOCITY_MEDIUM,
        scoreValue = 220,
        colorRgb = 0xFFFBC02D.toInt()
    ),

    SMALL(
        radiusScale = GameConfig.BALL_RADIUS_SCALE_SMALL,
        bounceVelocity = GameConfig.BALL_BOUNCE_VELOCITY_SMALL,
        scoreValue = 350,
        colorRgb = 0xFF43A047.toInt()
    );

    /**
     * The when is exhaustive, so a new size won't compile without a branch here. EXTRA_LARGE
     * reaches null after five steps.
     */
    fun nextSplitSize(): BallSize? =
        when (this) {
            EXTRA_LARGE -> GIANT
            GIANT -> LARGE
            LARGE -> MEDIUM
            MEDIUM -> SMALL
            SMALL -> null
        }

    /**
     * This must agree with nextSplitSize, which returns null only for SMALL.
     */
    fun canSplit(): Boolean = this != SMALL
}
