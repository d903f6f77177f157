/*
 * Models one bouncing ball: its physics step, the behaviours that change its speed or gravity, the
 * children it spawns when split, the chain events it emits, and the symbol drawn at its centre.
 * update moves the ball by velocity times deltaTime. topBounceVelocity and bottomBounceVelocity
 * compute rebound speeds, and they also advance turbo and brood state. updateChainEvent hands out
 * at most one queued or timed event per call as a BallChainEvent and never adds balls itself.
 * createSplitChildren picks a spawn pattern from coreType and returns new Ball instances. The
 * private timers and flags carry state between these calls, so the bounce methods are not pure
 * queries.
 */
package com.velvirio.pangrenovado.game.entities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.velvirio.pangrenovado.game.core.GameConfig
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Positions and velocities are in the same units that update advances per second. Positive
 * velocityY moves down, because gravity is added to it with a positive sign, so the rebound
 * methods return negative values for upward launches.
 */
class Ball(
    var x: Float,
    var y: Float,
    var radius: Float,
    var velocityX: Float,
    var velocityY: Float,
    var size: BallSize,
    var behavior: BallBehavior = BallBehavior.CLASSIC,
    var coreType: BallCoreType = BallCoreType.NONE,
    var broodSpawnCount: Int = 1,
    var broodSpawnBehavior: BallBehavior = BallBehavior.CLASSIC,
    var breakEffect: BallBreakEffect = BallBreakEffect.NONE,
    var breakEffectDurationSeconds: Float? = null,
    var attachedToCeiling: Boolean = false,
    var rewardPickup: PickupType? = null,
    var triggerEventOnDestroy: String? = null,
    var difficultyFactor: Float = 1f
) {
    /**
     * Captured once, from the starting velocityX. Turbo, restore and star-chaos speed changes all
     * scale this value rather than the current speed. A ball built with velocityX 0 therefore
     * keeps 0 horizontal speed through all of those paths.
     */
    private val baseHorizontalSpeed = abs(velocityX)
    /**
     * Set from the core type at construction only, so changing coreType later does not reset the
     * hit budget.
     */
    var remainingHits: Int = coreType.requiredHits
    private var chaosTimer = 0f
    /**
     * Moves forward by one STAR_CHAOS_NORMAL_TIME each time updateStarChaos fires, so rolls stay
     * on a fixed schedule even if a frame overshoots.
     */
    private var nextChaosRollTime = GameConfig.STAR_CHAOS_NORMAL_TIME
    /**
     * Counts only while behavior is INVERTED_GRAVITY and is never reset, so the reversion to
     * CLASSIC happens at most once.
     */
    private var invertedGravityTimer = 0f
    /**
     * True from an ULTRA_FAST release from the ceiling until the next rebound. It drives
     * isUltraFastVisualState and makes that rebound a plain one.
     */
    private var releaseDropActive = false
    private var periodicTurboActive = false
    /**
     * Plain rebounds counted toward the next ULTRA_FAST turbo bounce.
     */
    private var reboundsSinceTurbo = 0
    /**
     * One event queued for the next updateChainEvent call. It is cleared when returned, so only
     * the latest queued type survives if several are set before a poll.
     */
    private var pendingChainEventType: BallChainEventType? = null
    private var triangleChainActive = false
    private var triangleChainStep = 0
    /**
     * Shared by the brood burst and the triangle chain. The brood burst resets it to 0 after each
     * event, while the triangle chain subtracts the interval and keeps any overshoot.
     */
    private var triangleChainTimer = 0f
    /**
     * Number of brood burst events still to emit, one per 0.16 seconds.
     */
    private var broodBurstRemaining = 0
    /**
     * Counts down in update only while the ball is not attached to the ceiling. It inverts gravity
     * on top of whatever behaviour the ball has.
     */
    private var temporaryInvertedGravityTimer = 0f

    fun canSplit(): Boolean = size.canSplit()

    fun bounceVelocityForCurrentSize(): Float = size.bounceVelocity

    fun ignoresPlatformCollision(): Boolean = behavior == BallBehavior.GHOST

    fun usesInvertedGravity(): Boolean =
        behavior == BallBehavior.INVERTED_GRAVITY || temporaryInvertedGravityTimer > 0f

    fun usesOrthogonalMovement(): Boolean = behavior == BallBehavior.ORTHOGONAL

    /**
     * True once a SHIELDED ball has taken at least one hit but may still have hits left.
     */
    val isShieldBroken: Boolean
        get() = coreType == BallCoreType.SHIELDED && remainingHits < coreType.requiredHits

    /**
     * Returns an empty list when the size has no smaller step or cannot split. The caller gets new
     * balls and the parent is left unchanged. NONE, TRIANGLE, BROOD and SHIELDED share the default
     * two-way split.
     */
    fun createSplitChildren(): List<Ball> {
        val childSize = size.nextSplitSize() ?: return emptyList()
        if (!canSplit()) return emptyList()

        return when (coreType) {
            BallCoreType.NONE -> createDefaultChildren(childSize)
            BallCoreType.TRIANGLE -> createDefaultChildren(childSize)
            BallCoreType.BINARY -> createBinaryChildren(childSize)
            BallCoreType.RHOMBUS -> createRhombusChildren(childSize)
            BallCoreType.SUPREME_RHOMBUS -> createSupremeRhombusChildren(childSize)
            BallCoreType.BLACK_RHOMBUS -> createBlackRhombusChildren(childSize)
            BallCoreType.BROOD -> createDefaultChildren(childSize)
            BallCoreType.MUTATOR -> createMutatorChildren(childSize)
            BallCoreType.SHIELDED -> createDefaultChildren(childSize)
        }
    }

    private fun createDefaultChildren(childSize: BallSize): List<Ball> {
        // Child radius keeps the ratio of the size scales. For example, if the child's radiusScale
        // is half the parent's, a parent of radius 40 gives children of radius 20.
        val childRadius = radius * childSize.radiusScale / size.radiusScale
        // Spawns slightly above the parent's centre. The coerce keeps each child's top edge at or
        // below y = 0.
        val spawnY = (y - radius * 0.15f).coerceAtLeast(childRadius)
        val spawnSpeed = GameConfig.BALL_SPLIT_HORIZONTAL_SPEED * difficultyFactor
        // The gap between the twins is measured in child radii and depends on the parent's size,
        // not the child's. MEDIUM and SMALL share one offset.
        val splitSpacing = childRadius * when (size) {
            BallSize.EXTRA_LARGE -> GameConfig.BALL_SPLIT_OFFSET_EXTRA_LARGE
            BallSize.GIANT -> GameConfig.BALL_SPLIT_OFFSET_GIANT
            BallSize.LARGE -> GameConfig.BALL_SPLIT_OFFSET_LARGE
            BallSize.MEDIUM, BallSize.SMALL -> GameConfig.BALL_SPLIT_OFFSET_MEDIUM
        }
        // Two mirrored children with equal and opposite horizontal speed. Each inherits the
        // parent's behaviour, so a STAR_CHAOS parent yields STAR_CHAOS children.
        val splitChildren = arrayOf(
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x - splitSpacing,
                childY = spawnY,
                childVelocityX = -spawnSpeed,
                childVelocityY = childSize.bounceVelocity,
                childBehavior = behavior
            ),
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x + splitSpacing,
                childY = spawnY,
                childVelocityX = spawnSpeed,
                childVelocityY = childSize.bounceVelocity,
                childBehavior = behavior
            )
        ).toMutableList()
        // A STAR_CHAOS parent also sheds two extra CLASSIC balls of SMALL size, whatever childSize
        // is, giving four children in total.
        if (behavior == BallBehavior.STAR_CHAOS) {
            // Scaled from SMALL rather than from childSize, so these extras stay small even when
            // the parent is large.
            val starChaosRadius = radius * BallSize.SMALL.radiusScale / size.radiusScale
            val starChaosY = (y - radius * 0.1f).coerceAtLeast(starChaosRadius)
            val starChaosSpeed = GameConfig.BALL_SPLIT_HORIZONTAL_SPEED * difficultyFactor * 1.08f
            splitChildren += buildChildBall(
                childSize = BallSize.SMALL,
                childRadius = starChaosRadius,
                childX = x - starChaosRadius * 1.4f,
                childY = starChaosY,
                childVelocityX = -starChaosSpeed,
                childVelocityY = BallSize.SMALL.bounceVelocity,
                childBehavior = BallBehavior.CLASSIC
            )
            splitChildren += buildChildBall(
                childSize = BallSize.SMALL,
                childRadius = starChaosRadius,
                childX = x + starChaosRadius * 1.4f,
                childY = starChaosY,
                childVelocityX = starChaosSpeed,
                childVelocityY = BallSize.SMALL.bounceVelocity,
                childBehavior = BallBehavior.CLASSIC
            )
        }
        return splitChildren
    }

    /**
     * Three CLASSIC children are fanned left, straight up and right. Their rebound speed is
     * boosted by 5 percent, and the middle child by a further 8 percent.
     */
    private fun createRhombusChildren(childSize: BallSize): List<Ball> {
        val childRadius = radius * childSize.radiusScale / size.radiusScale
        val spawnY = (y - radius * 0.18f).coerceAtLeast(childRadius)
        val spawnSpeed = GameConfig.BALL_SPLIT_HORIZONTAL_SPEED * difficultyFactor
        val childBounceVelocity = childSize.bounceVelocity * 1.05f
        val splitSpacing = childRadius * 1.15f
        return listOf(
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x - splitSpacing,
                childY = spawnY,
                childVelocityX = -spawnSpeed,
                childVelocityY = childBounceVelocity,
                childBehavior = BallBehavior.CLASSIC
            ),
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x,
                childY = spawnY - childRadius * 0.4f,
                childVelocityX = 0f,
                childVelocityY = childBounceVelocity * 1.08f,
                childBehavior = BallBehavior.CLASSIC
            ),
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x + splitSpacing,
                childY = spawnY,
                childVelocityX = spawnSpeed,
                childVelocityY = childBounceVelocity,
                childBehavior = BallBehavior.CLASSIC
            )
        )
    }

    /**
     * Returns one RHOMBUS-cored CLASSIC child going left and one coreless STAR_CHAOS child going
     * right.
     */
    private fun createSupremeRhombusChildren(childSize: BallSize): List<Ball> {
        val childRadius = radius * childSize.radiusScale / size.radiusScale
        val spawnY = (y - radius * 0.16f).coerceAtLeast(childRadius)
        val spawnSpeed = GameConfig.BALL_SPLIT_HORIZONTAL_SPEED * difficultyFactor
        val splitSpacing = childRadius * 1.12f
        return listOf(
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x - splitSpacing,
                childY = spawnY,
                childVelocityX = -spawnSpeed,
                childVelocityY = childSize.bounceVelocity,
                childBehavior = BallBehavior.CLASSIC,
                childCoreType = BallCoreType.RHOMBUS
            ),
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x + splitSpacing,
                childY = spawnY,
                childVelocityX = spawnSpeed,
                childVelocityY = childSize.bounceVelocity,
                childBehavior = BallBehavior.STAR_CHAOS
            )
        )
    }

    /**
     * Returns five children: three RHOMBUS-cored CLASSIC balls laid out like the rhombus split,
     * plus two ULTRA_FAST balls launched with turbo horizontal speed and the ULTRA_FAST bounce
     * multiplier.
     */
    private fun createBlackRhombusChildren(childSize: BallSize): List<Ball> {
        val childRadius = radius * childSize.radiusScale / size.radiusScale
        val spawnY = (y - radius * 0.18f).coerceAtLeast(childRadius)
        val spawnSpeed = GameConfig.BALL_SPLIT_HORIZONTAL_SPEED * difficultyFactor
        val turboSpeed = spawnSpeed * 1.26f
        val splitSpacing = childRadius * 1.12f
        // The fifth child is one size smaller than the others, or the same size when childSize has
        // no further split.
        val bonusSize = childSize.nextSplitSize() ?: childSize
        val pickupRadius = radius * bonusSize.radiusScale / size.radiusScale
        return mutableListOf(
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x - splitSpacing,
                childY = spawnY,
                childVelocityX = -spawnSpeed,
                childVelocityY = childSize.bounceVelocity,
                childBehavior = BallBehavior.CLASSIC,
                childCoreType = BallCoreType.RHOMBUS
            ),
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x + splitSpacing,
                childY = spawnY,
                childVelocityX = spawnSpeed,
                childVelocityY = childSize.bounceVelocity,
                childBehavior = BallBehavior.CLASSIC,
                childCoreType = BallCoreType.RHOMBUS
            ),
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x,
                childY = spawnY - childRadius * 0.4f,
                childVelocityX = 0f,
                childVelocityY = childSize.bounceVelocity * 1.08f,
                childBehavior = BallBehavior.CLASSIC,
                childCoreType = BallCoreType.RHOMBUS
            ),
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x,
                childY = spawnY - childRadius * 0.22f,
                childVelocityX = -turboSpeed,
                childVelocityY = childSize.bounceVelocity * GameConfig.ULTRA_FAST_BOUNCE_MULTIPLIER,
                childBehavior = BallBehavior.ULTRA_FAST
            ),
            buildChildBall(
                childSize = bonusSize,
                childRadius = pickupRadius,
                childX = x + pickupRadius * 1.45f,
                childY = spawnY - pickupRadius * 0.42f,
                childVelocityX = turboSpeed * 0.95f,
                childVelocityY = bonusSize.bounceVelocity * GameConfig.ULTRA_FAST_BOUNCE_MULTIPLIER,
                childBehavior = BallBehavior.ULTRA_FAST
            )
        )
    }

    /**
     * Both children use ORTHOGONAL movement with velocityY 0. update skips gravity for them, so
     * they travel purely sideways until other code changes their velocity.
     */
    private fun createBinaryChildren(childSize: BallSize): List<Ball> {
        val childRadius = radius * childSize.radiusScale / size.radiusScale
        val spawnY = (y - radius * 0.12f).coerceAtLeast(childRadius)
        // Horizontal launch speed is 5 percent above the standard split speed.
        val spawnSpeed = GameConfig.BALL_SPLIT_HORIZONTAL_SPEED * difficultyFactor * 1.05f
        val splitSpacing = childRadius * 1.1f
        return listOf(
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x - splitSpacing,
                childY = spawnY,
                childVelocityX = -spawnSpeed,
                childVelocityY = 0f,
                childBehavior = BallBehavior.ORTHOGONAL
            ),
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x + splitSpacing,
                childY = spawnY,
                childVelocityX = spawnSpeed,
                childVelocityY = 0f,
                childBehavior = BallBehavior.ORTHOGONAL
            )
        )
    }

    /**
     * The left child is always CLASSIC. The right child is drawn at random by randomMutatedChild.
     */
    private fun createMutatorChildren(childSize: BallSize): List<Ball> {
        val childRadius = radius * childSize.radiusScale / size.radiusScale
        val spawnY = (y - radius * 0.15f).coerceAtLeast(childRadius)
        val spawnSpeed = GameConfig.BALL_SPLIT_HORIZONTAL_SPEED * difficultyFactor
        val splitSpacing = childRadius * 1.18f
        return listOf(
            buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = x - splitSpacing,
                childY = spawnY,
                childVelocityX = -spawnSpeed,
                childVelocityY = childSize.bounceVelocity,
                childBehavior = BallBehavior.CLASSIC
            ),
            randomMutatedChild(
                childSize = childSize,
                childRadius = childRadius,
                childX = x + splitSpacing,
                childY = spawnY,
                childVelocityX = spawnSpeed,
                childVelocityY = childSize.bounceVelocity
            )
        )
    }

    private fun randomMutatedChild(
        childSize: BallSize,
        childRadius: Float,
        childX: Float,
        childY: Float,
        childVelocityX: Float,
        childVelocityY: Float
    ): Ball {
        // Each of the five outcomes has probability 1/5: ULTRA_FAST, TRIANGLE core, RHOMBUS core,
        // BLACK_RHOMBUS core, or STAR_CHAOS behaviour.
        return when (Random.nextInt(5)) {
            0 -> buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = childX,
                childY = childY,
                childVelocityX = childVelocityX,
                childVelocityY = childVelocityY,
                childBehavior = BallBehavior.ULTRA_FAST
            )
            1 -> buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = childX,
                childY = childY,
                childVelocityX = childVelocityX,
                childVelocityY = childVelocityY,
                childBehavior = BallBehavior.CLASSIC,
                childCoreType = BallCoreType.TRIANGLE
            )
            2 -> buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = childX,
                childY = childY,
                childVelocityX = childVelocityX,
                childVelocityY = childVelocityY,
                childBehavior = BallBehavior.CLASSIC,
                childCoreType = BallCoreType.RHOMBUS
            )
            3 -> buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = childX,
                childY = childY,
                childVelocityX = childVelocityX,
                childVelocityY = childVelocityY,
                childBehavior = BallBehavior.CLASSIC,
                childCoreType = BallCoreType.BLACK_RHOMBUS
            )
            else -> buildChildBall(
                childSize = childSize,
                childRadius = childRadius,
                childX = childX,
                childY = childY,
                childVelocityX = childVelocityX,
                childVelocityY = childVelocityY,
                childBehavior = BallBehavior.STAR_CHAOS
            )
        }
    }

    /**
     * Children copy broodSpawnCount and difficultyFactor from this ball. Reward, destroy event,
     * break effect, ceiling attachment and brood spawn behaviour are reset, and the core is NONE
     * unless a caller passes one.
     */
    private fun buildChildBall(
        childSize: BallSize,
        childRadius: Float,
        childX: Float,
        childY: Float,
        childVelocityX: Float,
        childVelocityY: Float,
        childBehavior: BallBehavior,
        childCoreType: BallCoreType = BallCoreType.NONE
    ): Ball {
        return Ball(
            x = childX,
            y = childY,
            radius = childRadius,
            velocityX = childVelocityX,
            velocityY = childVelocityY,
            size = childSize,
            behavior = childBehavior,
            coreType = childCoreType,
            broodSpawnCount = broodSpawnCount,
            broodSpawnBehavior = BallBehavior.CLASSIC,
            breakEffect = BallBreakEffect.NONE,
            breakEffectDurationSeconds = null,
            attachedToCeiling = false,
            rewardPickup = null,
            triggerEventOnDestroy = null,
            difficultyFactor = difficultyFactor
        )
    }

    /**
     * Velocity is zeroed so the ball falls from rest under gravity. An ULTRA_FAST ball instead
     * starts with the fixed drop speed and flags its first rebound as plain.
     */
    fun releaseFromCeiling() {
        attachedToCeiling = false
        velocityY = 0f
        if (behavior == BallBehavior.ULTRA_FAST) {
            releaseDropActive = true
            velocityY = GameConfig.ULTRA_FAST_DROP_SPEED
        }
    }

    /**
     * Returns the upward (negative) launch speed, taking the larger of the size's bounce scaled by
     * bounceBoostFactor and the speed sqrt(2·g·h) needed to rise minimumBounceHeight. For example,
     * g = 1000 and h = 200 give a minimum of about 632. Each call also advances state, so call it
     * once per contact.
     */
    fun topBounceVelocity(minimumBounceHeight: Float, gravity: Float, bounceBoostFactor: Float): Float {
        val targetBounce = sqrt(2f * gravity * minimumBounceHeight)
        val scaledBounce = abs(bounceVelocityForCurrentSize()) * bounceBoostFactor
        // STAR_CHAOS returns early, so a STAR_CHAOS ball skips both the brood event and the
        // ULTRA_FAST turbo cycle.
        if (behavior == BallBehavior.STAR_CHAOS) {
            return maybeChaosBounce(-max(scaledBounce, targetBounce))
        }
        // A BROOD core queues a spawn event on every rebound. Two or more spawns queue a pair;
        // otherwise the event type depends on the brood spawn behaviour.
        if (coreType == BallCoreType.BROOD) {
            pendingChainEventType = if (broodSpawnCount >= 2) {
                BallChainEventType.EXTRA_SMALL_PAIR
            } else if (broodSpawnBehavior == BallBehavior.ULTRA_FAST) {
                BallChainEventType.EXTRA_FAST_SMALL_BALL
            } else {
                BallChainEventType.EXTRA_SMALL_BALL
            }
        }
        if (behavior != BallBehavior.ULTRA_FAST) {
            return -max(scaledBounce, targetBounce)
        }

        // The first rebound after an ULTRA_FAST release from the ceiling is plain and restarts the
        // turbo count.
        if (releaseDropActive) {
            releaseDropActive = false
            reboundsSinceTurbo = 0
            return -max(scaledBounce, targetBounce)
        }

        // The rebound after a turbo bounce ends turbo and restores base horizontal speed without
        // counting toward the next turbo.
        if (periodicTurboActive) {
            periodicTurboActive = false
            restoreNormalHorizontalSpeed()
            return -max(scaledBounce, targetBounce)
        }

        // If the threshold were 3, rebounds 1 and 2 would be plain, 3 would be turbo, 4 would
        // restore, and counting would restart at 5.
        reboundsSinceTurbo += 1
        return if (reboundsSinceTurbo >= GameConfig.ULTRA_FAST_REBOUNDS_TO_TURBO) {
            reboundsSinceTurbo = 0
            periodicTurboActive = true
            applyTurboHorizontalSpeed()
            -max(scaledBounce * GameConfig.ULTRA_FAST_BOUNCE_MULTIPLIER, targetBounce)
        } else {
            -max(scaledBounce, targetBounce)
        }
    }

    /**
     * Same magnitude as topBounceVelocity, pointed downward for a ball that rebounds off a
     * ceiling. It runs the same side effects as a top bounce, including brood events and the turbo
     * count.
     */
    fun bottomBounceVelocity(minimumBounceHeight: Float, gravity: Float, bounceBoostFactor: Float): Float {
        return abs(topBounceVelocity(minimumBounceHeight, gravity, bounceBoostFactor))
    }

    fun isUltraFastVisualState(): Boolean {
        return behavior == BallBehavior.ULTRA_FAST && (releaseDropActive || periodicTurboActive)
    }

    fun isUltraFastBaseType(): Boolean {
        return behavior == BallBehavior.ULTRA_FAST
    }

    /**
     * Enters the turbo phase at once. The next top or bottom rebound therefore restores normal
     * speed instead of counting toward a turbo. Does nothing if the ball is already ULTRA_FAST.
     */
    fun convertToUltraFast() {
        if (behavior == BallBehavior.ULTRA_FAST) return
        behavior = BallBehavior.ULTRA_FAST
        releaseDropActive = false
        periodicTurboActive = true
        reboundsSinceTurbo = 0
        applyTurboHorizontalSpeed()
        // The sign comes from the size's bounceVelocity, and abs is not applied here.
        velocityY = bounceVelocityForCurrentSize() * GameConfig.ULTRA_FAST_BOUNCE_MULTIPLIER
    }

    /**
     * The result depends on the ball. A BROOD core queues one event and starts an eight-event
     * burst. A non-ULTRA_FAST ball is only converted to ULTRA_FAST. An ULTRA_FAST ball starts the
     * timed triangle chain.
     */
    fun triggerTriangleCatalyst() {
        if (coreType == BallCoreType.BROOD) {
            broodBurstRemaining = 8
            pendingChainEventType = BallChainEventType.EXTRA_ULTRA_FAST_SMALL_BALL
            return
        }
        if (behavior != BallBehavior.ULTRA_FAST) {
            convertToUltraFast()
            return
        }
        // Ignored while a chain is already running or an event is still queued, so repeated
        // triggers never restart a chain partway.
        if (triangleChainActive || pendingChainEventType != null) return
        triangleChainActive = true
        triangleChainTimer = 0f
        triangleChainStep = 0
        pendingChainEventType = BallChainEventType.EXTRA_ULTRA_FAST_BALL
    }

    /**
     * Events come out in priority order: the queued event first, then the brood burst, then the
     * triangle chain. At most one event is returned per call, and null means nothing is due yet.
     */
    fun updateChainEvent(deltaTime: Float): BallChainEvent? {
        pendingChainEventType?.let {
            pendingChainEventType = null
            return BallChainEvent(it, x, y)
        }
        // Unlike the triangle chain, the brood burst is not paused while the ball is attached to
        // the ceiling.
        if (broodBurstRemaining > 0) {
            triangleChainTimer += deltaTime
            if (triangleChainTimer < 0.16f) return null
            triangleChainTimer = 0f
            broodBurstRemaining -= 1
            return BallChainEvent(BallChainEventType.EXTRA_ULTRA_FAST_SMALL_BALL, x, y)
        }
        if (!triangleChainActive || attachedToCeiling) return null

        triangleChainTimer += deltaTime
        if (triangleChainTimer < GameConfig.ULTRA_FAST_TRIANGLE_CHAIN_INTERVAL) return null
        // Subtracting instead of zeroing keeps overshoot. With an interval of 0.5 and an
        // accumulated 0.62, the next step needs only 0.38 more.
        triangleChainTimer -= GameConfig.ULTRA_FAST_TRIANGLE_CHAIN_INTERVAL
        triangleChainStep += 1

        // Each step of the triangle chain emits a different event; the chain ends after the fourth.
        return when (triangleChainStep) {
            1 -> BallChainEvent(BallChainEventType.WATER_PUDDLE, x, y)
            2 -> BallChainEvent(BallChainEventType.GUM_PUDDLE, x, y)
            3 -> BallChainEvent(BallChainEventType.HEART_PICKUP, x, y)
            4 -> {
                triangleChainActive = false
                BallChainEvent(BallChainEventType.CLOCK_PICKUP, x, y)
            }
            else -> {
                triangleChainActive = false
                null
            }
        }
    }

    /**
     * An attached ball is frozen: no movement, and neither the temporary inversion nor the
     * INVERTED_GRAVITY timer advances.
     */
    fun update(deltaTime: Float, worldWidth: Int, groundTop: Float) {
        if (attachedToCeiling) return
        if (temporaryInvertedGravityTimer > 0f) {
            temporaryInvertedGravityTimer = (temporaryInvertedGravityTimer - deltaTime).coerceAtLeast(0f)
        }
        // ORTHOGONAL balls move in a straight line with no gravity and return before the
        // star-chaos and inverted-gravity handling.
        if (usesOrthogonalMovement()) {
            x += velocityX * deltaTime
            y += velocityY * deltaTime
            return
        }
        if (behavior == BallBehavior.STAR_CHAOS) {
            updateStarChaos(deltaTime)
        }
        if (behavior == BallBehavior.INVERTED_GRAVITY) {
            invertedGravityTimer += deltaTime
            if (invertedGravityTimer >= GameConfig.INVERTED_GRAVITY_DURATION) {
                behavior = BallBehavior.CLASSIC
                // A ball still rising when inversion ends is turned downward at 65 percent of its
                // speed. For example, -400 becomes 260.
                if (velocityY < 0f) {
                    velocityY = abs(velocityY) * 0.65f
                }
            }
        }
        // Evaluated after any reversion above, so normal gravity already applies in the frame the
        // reversion happens, unless the temporary inversion is still active.
        val gravityDirection = if (usesInvertedGravity()) -1f else 1f
        val turboMultiplier = if (behavior == BallBehavior.ULTRA_FAST && periodicTurboActive) GameConfig.ULTRA_FAST_GRAVITY_MULTIPLIER else 1f
        velocityY += GameConfig.BALL_GRAVITY * turboMultiplier * gravityDirection * deltaTime
        x += velocityX * deltaTime
        y += velocityY * deltaTime
    }

    /**
     * Takes the longer of the remaining and requested durations, so a shorter call never cuts an
     * active inversion short.
     */
    fun activateTemporaryInvertedGravity(durationSeconds: Float) {
        temporaryInvertedGravityTimer = max(temporaryInvertedGravityTimer, durationSeconds)
    }

    fun draw(canvas: Canvas, paint: Paint) {
        canvas.drawCircle(x, y, radius, paint)
    }

    fun drawCore(canvas: Canvas, fillPaint: Paint, strokePaint: Paint) {
        // A STAR_CHAOS ball always draws a five-pointed star and returns, whatever its coreType.
        // Ten vertices 36 degrees apart start at the top and alternate between the outer and inner
        // radius.
        if (behavior == BallBehavior.STAR_CHAOS) {
            val outerRadius = radius * 0.46f
            val innerRadius = outerRadius * 0.46f
            val path = Path()
            repeat(10) { index ->
                val angle = Math.toRadians(-90.0 + index * 36.0)
                val localRadius = if (index % 2 == 0) outerRadius else innerRadius
                val pointX = x + (cos(angle) * localRadius).toFloat()
                val pointY = y + (sin(angle) * localRadius).toFloat()
                if (index == 0) path.moveTo(pointX, pointY) else path.lineTo(pointX, pointY)
            }
            path.close()
            canvas.drawPath(path, fillPaint)
            canvas.drawPath(path, strokePaint)
            return
        }
        when (coreType) {
            BallCoreType.NONE -> Unit
            BallCoreType.TRIANGLE -> {
                val coreSize = radius * 0.42f
                val path = Path().apply {
                    moveTo(x, y - coreSize)
                    lineTo(x + coreSize * 0.92f, y + coreSize * 0.72f)
                    lineTo(x - coreSize * 0.92f, y + coreSize * 0.72f)
                    close()
                }
                canvas.drawPath(path, fillPaint)
                canvas.drawPath(path, strokePaint)
            }
            // Left half filled and right half stroked, both squares of side radius·0.34 beside the
            // centre.
            BallCoreType.BINARY -> {
                val half = radius * 0.34f
                canvas.drawRect(x - half, y - half, x, y + half, fillPaint)
                canvas.drawRect(x, y - half, x + half, y + half, strokePaint)
            }
            BallCoreType.RHOMBUS -> {
                val coreSize = radius * 0.44f
                val path = Path().apply {
                    moveTo(x, y - coreSize)
                    lineTo(x + coreSize * 0.88f, y)
                    lineTo(x, y + coreSize)
                    lineTo(x - coreSize * 0.88f, y)
                    close()
                }
                canvas.drawPath(path, fillPaint)
                canvas.drawPath(path, strokePaint)
            }
            // The same ten-vertex star as STAR_CHAOS, with a slightly smaller inner radius ratio
            // of 0.44 instead of 0.46.
            BallCoreType.BROOD -> {
                val outerRadius = radius * 0.46f
                val innerRadius = outerRadius * 0.44f
                val path = Path()
                repeat(10) { index ->
                    val angle = Math.toRadians(-90.0 + index * 36.0)
                    val localRadius = if (index % 2 == 0) outerRadius else innerRadius
                    val pointX = x + (cos(angle) * localRadius).toFloat()
                    val pointY = y + (sin(angle) * localRadius).toFloat()
                    if (index == 0) path.moveTo(pointX, pointY) else path.lineTo(pointX, pointY)
                }
                path.close()
                canvas.drawPath(path, fillPaint)
                canvas.drawPath(path, strokePaint)
            }
            BallCoreType.MUTATOR -> {
                val coreSize = radius * 0.44f
                val path = Path().apply {
                    moveTo(x, y - coreSize)
                    lineTo(x + coreSize * 0.55f, y - coreSize * 0.10f)
                    lineTo(x + coreSize, y + coreSize * 0.18f)
                    lineTo(x, y + coreSize)
                    lineTo(x - coreSize, y + coreSize * 0.18f)
                    lineTo(x - coreSize * 0.55f, y - coreSize * 0.10f)
                    close()
                }
                canvas.drawPath(path, fillPaint)
                canvas.drawPath(path, strokePaint)
            }
            // An outer ring drawn with the stroke paint around a filled disc at 62 percent of the
            // ring radius.
            BallCoreType.SHIELDED -> {
                val armorRadius = radius * 0.46f
                canvas.drawCircle(x, y, armorRadius, strokePaint)
                canvas.drawCircle(x, y, armorRadius * 0.62f, fillPaint)
            }
            // SUPREME_RHOMBUS and BLACK_RHOMBUS use the same diamond geometry as RHOMBUS, so any
            // visual difference comes only from the paints passed in.
            BallCoreType.SUPREME_RHOMBUS -> {
                val coreSize = radius * 0.44f
                val path = Path().apply {
                    moveTo(x, y - coreSize)
                    lineTo(x + coreSize * 0.88f, y)
                    lineTo(x, y + coreSize)
                    lineTo(x - coreSize * 0.88f, y)
                    close()
                }
                canvas.drawPath(path, fillPaint)
                canvas.drawPath(path, strokePaint)
            }
            BallCoreType.BLACK_RHOMBUS -> {
                val coreSize = radius * 0.44f
                val path = Path().apply {
                    moveTo(x, y - coreSize)
                    lineTo(x + coreSize * 0.88f, y)
                    lineTo(x, y + coreSize)
                    lineTo(x - coreSize * 0.88f, y)
                    close()
                }
                canvas.drawPath(path, fillPaint)
                canvas.drawPath(path, strokePaint)
            }
        }
    }

    /**
     * Returns true once the hit budget is used up. For example, a core needing 2 hits returns
     * false on the first call and true on the second. Further calls keep decrementing and keep
     * returning true.
     */
    fun registerHit(): Boolean {
        remainingHits -= 1
        return remainingHits <= 0
    }

    /**
     * Always scales baseHorizontalSpeed, so repeated calls do not compound. A velocityX of 0
     * counts as moving right.
     */
    private fun applyTurboHorizontalSpeed() {
        val direction = if (velocityX < 0f) -1f else 1f
        velocityX = baseHorizontalSpeed * GameConfig.ULTRA_FAST_HORIZONTAL_MULTIPLIER * direction
    }

    /**
     * Undoes applyTurboHorizontalSpeed by returning to baseHorizontalSpeed while keeping the
     * current direction.
     */
    private fun restoreNormalHorizontalSpeed() {
        val direction = if (velocityX < 0f) -1f else 1f
        velocityX = baseHorizontalSpeed * direction
    }

    /**
     * Once chaosTimer reaches 3.5s, it rolls again every 3.5s. The reversal branch scales the
     * current speed, not the base speed, so repeated reversals multiply together. The other branch
     * restores the base speed times a fresh factor.
     */
    private fun updateStarChaos(deltaTime: Float) {
        chaosTimer += deltaTime
        if (chaosTimer < nextChaosRollTime) return
        nextChaosRollTime += GameConfig.STAR_CHAOS_NORMAL_TIME
        if (Random.nextFloat() < GameConfig.STAR_CHAOS_DIRECTION_CHANGE_CHANCE) {
            velocityX = -velocityX * GameConfig.randomStarChaosSpeedFactor()
        } else {
            val direction = if (velocityX < 0f) -1f else 1f
            velocityX = baseHorizontalSpeed * GameConfig.randomStarChaosSpeedFactor() * direction
        }
    }

    /**
     * chaosTimer is never reset, so once it passes the threshold every rebound rolls. A reverse
     * roll returns a positive value of 55 percent magnitude, which is opposite in sign to the
     * normal upward launch. Otherwise the normal bounce is scaled by a random factor.
     */
    private fun maybeChaosBounce(normalBounce: Float): Float {
        if (chaosTimer < GameConfig.STAR_CHAOS_NORMAL_TIME) return normalBounce
        return if (Random.nextFloat() < GameConfig.STAR_CHAOS_REVERSE_BOUNCE_CHANCE) {
            abs(normalBounce) * 0.55f
        } else {
            normalBounce * GameConfig.randomStarChaosSpeedFactor()
        }
    }
}
