/*
 * Holds the game's tuning constants in one object, along with four helpers that derive values from
 * them. Two helpers draw random values from ranges bounded by constants. The other two turn a raw
 * difficulty factor into a capped speed multiplier for balls and for split balls.
 */
package com.velvirio.pangrenovado.game.core

import kotlin.random.Random

object GameConfig {
    const val TARGET_FPS = 60
    /**
     * Integer division: 1_000L / 60 gives 16, not 16.67.
     */
    const val TARGET_FRAME_TIME_MS = 1_000L / TARGET_FPS
    /**
     * One thirtieth, about 0.0333, which is twice the length of one frame at TARGET_FPS.
     */
    const val MAX_DELTA_TIME = 1f / 30f
    const val PLAYER_MAX_LIVES = 3
    const val PLAYER_DAMAGE_FREEZE_TIME = 0.30f
    const val PLAYER_INVULNERABILITY_TIME = 1.5f

    const val BALL_GRAVITY = 1500f
    const val BALL_HORIZONTAL_SPEED = 240f
    const val BALL_SPLIT_HORIZONTAL_SPEED = 280f
    const val BALL_MIN_BOUNCE_PLAYER_HEIGHT_FACTOR = 0.50f
    const val BALL_BOUNCE_BOOST_FACTOR = 1.1f
    const val CANNON_BALL_SPEED = 340f
    const val ULTRA_FAST_GRAVITY_MULTIPLIER = 1.32f
    const val ULTRA_FAST_BOUNCE_MULTIPLIER = 1.16f
    const val ULTRA_FAST_HORIZONTAL_MULTIPLIER = 2.04f
    const val ULTRA_FAST_DROP_SPEED = 1450f
    const val ULTRA_FAST_REBOUNDS_TO_TURBO = 2
    const val ULTRA_FAST_TRIANGLE_CHAIN_INTERVAL = 1.5f

    const val STAR_CHAOS_NORMAL_TIME = 3.5f
    const val STAR_CHAOS_DIRECTION_CHANGE_CHANCE = 0.22f
    const val STAR_CHAOS_REVERSE_BOUNCE_CHANCE = 0.28f
    const val STAR_CHAOS_SPEED_VARIATION_MIN = 0.80f
    const val STAR_CHAOS_SPEED_VARIATION_MAX = 1.45f

    const val GLOBAL_ANTI_GRAVITY_DURATION = 12f
    const val INVERTED_GRAVITY_DURATION = 14f
    const val AUTO_BALL_WAVE_DELAY_SECONDS = 35f
    const val TEMP_SHIELD_DURATION = 7f
    const val GUM_PUDDLE_DURATION = 9f
    const val WATER_PUDDLE_DURATION = 14f
    const val PLAYER_GUM_SLOW_MULTIPLIER = 0.35f
    const val PLAYER_WATER_SLIDE_MULTIPLIER = 1.9f
    const val BASE_BALL_RADIUS_RATIO = 0.033f
    const val BALL_SPLIT_OFFSET_EXTRA_LARGE = 0.62f
    const val BALL_SPLIT_OFFSET_GIANT = 0.52f
    const val BALL_SPLIT_OFFSET_LARGE = 0.42f
    const val BALL_SPLIT_OFFSET_MEDIUM = 0.35f
    /**
     * Scales are relative to LARGE at 1.0 and fall from 1.52 to 0.48 in BallSize's split order.
     */
    const val BALL_RADIUS_SCALE_EXTRA_LARGE = 1.52f
    const val BALL_RADIUS_SCALE_GIANT = 1.28f
    const val BALL_RADIUS_SCALE_LARGE = 1.0f
    const val BALL_RADIUS_SCALE_MEDIUM = 0.72f
    const val BALL_RADIUS_SCALE_SMALL = 0.48f

    /**
     * These are negative, opposite in sign to the positive BALL_GRAVITY, and their magnitudes
     * shrink with size.
     */
    const val BALL_BOUNCE_VELOCITY_EXTRA_LARGE = -1170f
    const val BALL_BOUNCE_VELOCITY_GIANT = -1090f
    const val BALL_BOUNCE_VELOCITY_LARGE = -980f
    const val BALL_BOUNCE_VELOCITY_MEDIUM = -860f
    const val BALL_BOUNCE_VELOCITY_SMALL = -740f

    /**
     * These private rates and caps are read only by the two effective multiplier functions below.
     */
    private const val BALL_SPEED_DIFFICULTY_SCALING = 0.08f
    private const val BALL_SPLIT_SPEED_DIFFICULTY_SCALING = 0.05f
    private const val MAX_BALL_SPEED_BONUS = 0.28f
    private const val MAX_BALL_SPLIT_SPEED_BONUS = 0.18f

    /**
     * Random.nextDouble draws from a half-open range, so the lifetime falls in [4, 8). The call
     * throws unless MAX is greater than MIN.
     */
    fun randomTriangleBlockerLifetime(): Float =
        Random.nextDouble(
            TRIANGLE_BLOCKER_MIN_LIFETIME.toDouble(),
            TRIANGLE_BLOCKER_MAX_LIFETIME.toDouble()
        ).toFloat()

    /**
     * The same half-open draw gives a factor in [0.80, 1.45), and the bounds must keep MIN below
     * MAX.
     */
    fun randomStarChaosSpeedFactor(): Float =
        Random.nextDouble(
            STAR_CHAOS_SPEED_VARIATION_MIN.toDouble(),
            STAR_CHAOS_SPEED_VARIATION_MAX.toDouble()
        ).toFloat()

    /**
     * Each difficulty unit above 1 adds 0.08, clamped to [0, 0.28]. A factor of 2 gives 1.08, 4.5
     * or more gives 1.28, and 1 or less gives exactly 1.
     */
    fun effectiveBallSpeedMultiplier(rawDifficultyFactor: Float): Float {
        return 1f + (
            (rawDifficultyFactor - 1f) * BALL_SPEED_DIFFICULTY_SCALING
        ).coerceIn(0f, MAX_BALL_SPEED_BONUS)
    }

    /**
     * This has the same shape with a 0.05 rate and a 0.18 cap, so a factor of 3 gives 1.10 and the
     * cap is reached at 4.6.
     */
    fun effectiveBallSplitSpeedMultiplier(rawDifficultyFactor: Float): Float {
        return 1f + (
            (rawDifficultyFactor - 1f) * BALL_SPLIT_SPEED_DIFFICULTY_SCALING
        ).coerceIn(0f, MAX_BALL_SPLIT_SPEED_BONUS)
    }

/**
 * These constants still sit inside GameConfig, so the helpers above can name
 * TRIANGLE_BLOCKER_MIN_LIFETIME unqualified.
 */
const val PLAYER_WIDTH_RATIO = 0.055f

const val PLAYER_HEIGHT_RATIO = 0.075f

const val PLAYER_SPEED = 650f

const val PLAYER_HITBOX_WIDTH_FACTOR = 0.50f

const val PLAYER_HITBOX_HEIGHT_FACTOR = 0.74f

const val PLAYER_CLIMB_SPEED = 340f

const val GROUND_HEIGHT_RATIO = 0.14f

const val LADDER_BOTTOM_GAP_FACTOR = 0.24f

const val HARPOON_SPEED = 1100f

const val HARPOON_WIDTH = 6f

const val HARPOON_TWIN_OFFSET = 18f

const val HARPOON_TRAP_DURATION = 2.4f

const val HARPOON_TRAP_RETRACT_SPEED_MULTIPLIER = 1.75f

const val PICKUP_SIZE_RATIO = 0.058f

const val BONUS_BALL_RADIUS_RATIO = 0.032f

const val BONUS_BALL_GRAVITY = 1180f

const val BONUS_BALL_BOUNCE_SPEED = 620f

const val BONUS_BALL_LIFETIME = 16f

const val WEAPON_BONUS_SIZE_RATIO = 0.060f

const val WEAPON_BONUS_GRAVITY = 1100f

const val WEAPON_BONUS_GROUND_LIFETIME = 6.5f

const val CLOCK_BONUS_SIZE_RATIO = 0.055f

const val CLOCK_BONUS_GRAVITY = 1080f

const val CLOCK_BONUS_GROUND_LIFETIME = 6.5f

const val PICKUP_GRAVITY = 1090f

const val PICKUP_GROUND_LIFETIME = 6.5f

const val CLOCK_FREEZE_DURATION = 5.5f

const val FLOOR_SWITCH_SIZE_SCALE = 0.78f

const val FLOOR_SWITCH_RETRIGGER_COOLDOWN = 15f

const val POPUP_OBSTACLE_HIDDEN_DEPTH_FACTOR = 0.72f

const val POPUP_OBSTACLE_COLLISION_EXPOSURE_FACTOR = 0.35f

const val POPUP_OBSTACLE_HIDDEN_TIME = 2.1f

const val POPUP_OBSTACLE_ACTIVE_TIME = 0.8f

const val LEAPING_OBSTACLE_FLOOR_SIDE_MARGIN_RATIO = 0.08f

const val LEAPING_OBSTACLE_FLOOR_WAIT_TIME = 3f

const val LEAPING_OBSTACLE_WALL_SIDE_MARGIN = 12f

const val LEAPING_OBSTACLE_CEILING_MARGIN = 12f

const val LEAPING_OBSTACLE_ANCHOR_WAIT_TIME = 3f

const val TIME_BONUS_SECONDS = 5f

const val CANNON_COOLDOWN_SECONDS = 1.0f

const val TRIANGLE_BLOCKER_GRAVITY = 1300f

const val TRIANGLE_BLOCKER_SIZE_RATIO = 0.085f

const val TRIANGLE_BLOCKER_MIN_LIFETIME = 4f

const val TRIANGLE_BLOCKER_MAX_LIFETIME = 8f

const val SHURIKEN_MAX_ACTIVE_SHOTS = 6

const val SHURIKEN_SHOT_SPEED = 2100f

const val SHURIKEN_SHOT_RADIUS = 13f

const val SHURIKEN_MAX_BOUNCES = 3

const val SHURIKEN_MAX_HITS = 3

const val SPRAY_MAX_ACTIVE_SHOTS = 12

const val SPRAY_SHOT_SPEED = 920f

const val SPRAY_SHOT_SPREAD_X = 220f

const val SPRAY_SHOT_RADIUS = 8f

const val GROUND_EFFECT_WIDTH_RATIO = 0.16f

const val GROUND_EFFECT_HEIGHT = 18f

}
