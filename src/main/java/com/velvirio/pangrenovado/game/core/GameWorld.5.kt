package com.velvirio.pangrenovado.game.core

import android.graphics.Canvas
import android.graphics.RectF
import com.velvirio.pangrenovado.game.collision.CollisionSystem
import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BallBehavior
import com.velvirio.pangrenovado.game.entities.BallBreakEffect
import com.velvirio.pangrenovado.game.entities.BallChainEvent
import com.velvirio.pangrenovado.game.entities.BallChainEventType
import com.velvirio.pangrenovado.game.entities.BallCoreType
import com.velvirio.pangrenovado.game.entities.BallSize
import com.velvirio.pangrenovado.game.entities.Harpoon
import com.velvirio.pangrenovado.game.entities.Obstacle
import com.velvirio.pangrenovado.game.entities.ObstacleMotion
import com.velvirio.pangrenovado.game.entities.ObstacleType
import com.velvirio.pangrenovado.game.entities.Pickup
import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.entities.Platform
import com.velvirio.pangrenovado.game.entities.Player
import com.velvirio.pangrenovado.game.entities.ScorePopup
import com.velvirio.pangrenovado.game.entities.ShurikenShot
import com.velvirio.pangrenovado.game.entities.SprayShot
import com.velvirio.pangrenovado.game.entities.WeaponType
import com.velvirio.pangrenovado.game.level.LevelManager
import kotlin.random.Random

class GameWorld {

    private var awaitingMilestoneHeart = false
    private var score = 0
    private var worldWidth = 0
    private var worldHeight = 0
    private val movementControlRect = RectF()
    private val ladderControlRect = RectF()
    private val pauseControlRect = RectF()
    private val weaponControlRect = RectF()
    private val fireControlRect = RectF()
    private val movementKnobRect = RectF()

    private val levelManager: LevelManager
    private val player: Player
    private var state: GameState

    private val balls = mutableListOf<Ball>()
    private val harpoons = mutableListOf<Harpoon>()
    private val sprayShots = mutableListOf<SprayShot>()
    private val shurikenShots = mutableListOf<ShurikenShot>()
    private val obstacles = mutableListOf<Obstacle>()
    private val scorePopups = mutableListOf<ScorePopup>()
    private val pickups = mutableListOf<Pickup>()

    private fun resolveHarpoonPickupCollisions() {
        // Only one harpoon and pickup pair is handled per call; further overlaps wait for later
        // calls.
        val harpoon = harpoons.firstOrNull { it.active && pickups.any { pickup -> pickup.active && CollisionSystem.intersects(it, pickup, groundTop) } } ?: return
        val pickup = pickups.firstOrNull { it.active && CollisionSystem.intersects(harpoon, it, groundTop) } ?: return

        harpoon.active = false
        harpoons.removeAll { !it.active }
        pickup.active = false
        // Read before applyPickup runs, so the completion check uses the flag the pickup had on
        // contact.
        val completesLevelOnCollect = pickup.completesLevelOnCollect
        applyPickup(pickup.type)
        pickups.removeAll { !it.active }
        scorePopups.add(ScorePopup(pickup.x + pickup.width * 0.5f, pickup.y - 6f, pickup.type.displayName))
        if (completesLevelOnCollect) {
            // Cleared so a level-completing pickup does not leave a milestone heart pending.
            awaitingMilestoneHeart = false
            completeCurrentLevel()
        }
    }

    private fun spawnSummonerPlatformEffects(platform: Platform) {
        val effectiveBallSplitSpeedMultiplier = GameConfig.effectiveBallSplitSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        val radius = radiusForSize(BallSize.LARGE)
        // A random sign sends the summoned ball left or right at 240.
        val direction = if (Random.nextBoolean()) 1f else -1f
        balls += Ball(
            x = (platform.x + platform.width * 0.5f).coerceIn(radius, worldWidth - radius),
            y = (platform.y - radius * 1.2f).coerceAtLeast(8f + radius),
            radius = radius,
            velocityX = 240f * direction,
            velocityY = 0f,
            size = BallSize.LARGE,
            behavior = BallBehavior.CLASSIC,
            coreType = BallCoreType.NONE,
            breakEffect = BallBreakEffect.NONE,
            splitOnSpawn = false,
            triggerEventOnDestroy = null,
            effectiveBallSplitSpeedMultiplier = effectiveBallSplitSpeedMultiplier
        )
        spawnRandomPopupTrap()
        scorePopups += ScorePopup(
            platform.x + platform.width * 0.5f,
            platform.y - player.height * 0.35f,
            "SUMMON"
        )
    }

    private fun spawnRandomPopupTrap() {
        // The trap is 6% of the width by 12% of the height and stands on groundTop; with
        // worldWidth 1000 its x lies from 80 to 860.
        val width = worldWidth * 0.06f
        val height = worldHeight * 0.12f
        val marginX = worldWidth * 0.08f
        val trapX = Random.nextDouble(
            marginX.toDouble(),
            (worldWidth - width - marginX).coerceAtLeast(marginX).toDouble()
        ).toFloat()
        obstacles += Obstacle(
            trapX,
            groundTop - height,
            width,
            height,
            ObstacleType.POPUP_PILLAR,
            ObstacleMotion.POPUP,
            worldHeight * 0.08f,
            250f
        )
    }

    private fun resolveHarpoonBallCollisions() {
        // Resolves at most one harpoon and one ball per call: the first active harpoon touching
        // any ball, then the first ball it touches.
        val harpoon = harpoons.firstOrNull { it.active && balls.any { ball -> CollisionSystem.intersects(it, ball, groundTop) } } ?: return
        val ball = balls.firstOrNull { CollisionSystem.intersects(harpoon, it, groundTop) } ?: return

        harpoon.active = false
        harpoons.removeAll { !it.active }

        // A ceiling-attached ball is only released; the harpoon is still used up, but nothing is
        // scored or split.
        if (ball.attachedToCeiling) {
            ball.releaseFromCeiling()
            return
        }

        // A false result means the ball survived this hit, so it stays in the list with no reward
        // or score.
        if (!ball.registerHit()) {
            scorePopups.add(ScorePopup(ball.x, ball.y, "CRACK"))
            return
        }

        // Children are added before the empty check, so the level ends only when the destroyed
        // ball leaves no children.
        val children = ball.createSplitChildren()
        balls.remove(ball)
        balls += children
        triggerStageEvent(ball.triggerEventOnDestroy)
        val effectiveRewardPickup = effectiveBallRewardPickup(ball)
        if (effectiveRewardPickup != null) {
            // Triangle-core rewards sit 9% of the width to the right, capped at 5.8% from the
            // right edge; with worldWidth 1000 and ball.x 950, 1040 is capped to 942.
            val rewardX = if (ball.coreType == BallCoreType.TRIANGLE) {
                (ball.x + worldWidth * 0.09f).coerceAtMost(worldWidth - worldWidth * 0.058f)
            } else {
                ball.x
            }
            spawnPickup(rewardX, ball.y, effectiveRewardPickup)
        }
        if (ball.coreType == BallCoreType.TRIANGLE) {
            // The blocker uses the ball's own x, while the reward above may be shifted away from
            // it.
            spawnTriangleBlocker(ball.x, ball.y)
        }
        if (ball.breakEffect != BallBreakEffect.NONE) {
            spawnGroundEffect(ball.x, ball.breakEffect, ball.breakEffectDurationSeconds)
        }
        scorePopups.add(ScorePopup(ball.x, ball.y, "+${ball.size.scoreValue}"))
        score += ball.size.scoreValue

        if (balls.isEmpty()) {
            if (shouldSpawnMilestoneHeart()) {
                spawnMilestoneHeart()
            } else {
                completeCurrentLevel()
            }
        }
    }

    private fun resolveSprayShotBallCollisions() {
        // Circle overlap on squared distances avoids a square root, and touching counts: radii 10
        // and 20 with dx 18, dy 24 give 900 <= 900, a hit.
        val shot = sprayShots.firstOrNull { sprayShot ->
            sprayShot.active && balls.any { ball ->
                val dx = sprayShot.x - ball.x
                val dy = sprayShot.y - ball.y
                val radiusSum = sprayShot.radius + ball.radius
                dx * dx + dy * dy <= radiusSum * radiusSum
            }
        } ?: return
        val ball = balls.firstOrNull { candidate ->
            val dx = shot.x - candidate.x
            val dy = shot.y - candidate.y
            val radiusSum = shot.radius + candidate.radius
            dx * dx + dy * dy <= radiusSum * radiusSum
        } ?: return

        shot.active = false
        sprayShots.removeAll { !it.active }

        if (ball.attachedToCeiling) {
            ball.releaseFromCeiling()
            return
        }

        if (!ball.registerHit()) {
            scorePopups.add(ScorePopup(ball.x, ball.y, "CRACK"))
            return
        }

        resolveBallDestroyed(ball, "+${ball.size.scoreValue}")
    }

    private fun resolveShurikenShotBallCollisions() {
        val shot = shurikenShots.firstOrNull { shurikenShot ->
            shurikenShot.active && balls.any { ball ->
                val dx = shurikenShot.x - ball.x
                val dy = shurikenShot.y - ball.y
                val radiusSum = shurikenShot.radius + ball.radius
                dx * dx + dy * dy <= radiusSum * radiusSum
            }
        } ?: return
        val ball = balls.firstOrNull { candidate ->
            val dx = shot.x - candidate.x
            val dy = shot.y - candidate.y
            val radiusSum = shot.radius + candidate.radius
            dx * dx + dy * dy <= radiusSum * radiusSum
        } ?: return

        // Every contact costs one hit, including a ceiling release or a crack, so a shot with
        // remainingHits above 1 passes through and can strike further balls on later calls.
        shot.remainingHits -= 1

        if (ball.attachedToCeiling) {
            ball.releaseFromCeiling()
            if (shot.remainingHits <= 0) {
                shot.active = false
            }
            return
        }

        if (!ball.registerHit()) {
            scorePopups.add(ScorePopup(ball.x, ball.y, "CRACK"))
            if (shot.remainingHits <= 0) {
                shot.active = false
            }
            return
        }

        resolveBallDestroyed(ball, "+${ball.size.scoreValue}")
        // The shot is only marked inactive here; unlike the spray and harpoon paths, this method
        // does not prune shurikenShots.
        if (shot.remainingHits <= 0) {
            shot.active = false
        }
    }

    private fun resolveBallDestroyed(ball: Ball, popupText: String) {
        val children = ball.createSplitChildren()
        balls.remove(ball)
        balls += children
        triggerStageEvent(ball.triggerEventOnDestroy)
        val effectiveRewardPickup = effectiveBallRewardPickup(ball)
        if (effectiveRewardPickup != null) {
            val rewardX = if (ball.coreType == BallCoreType.TRIANGLE) {
                (ball.x + worldWidth * 0.09f).coerceAtMost(worldWidth - worldWidth * 0.058f)
            } else {
                ball.x
            }
            spawnPickup(rewardX, ball.y, effectiveRewardPickup)
        }
        if (ball.coreType == BallCoreType.TRIANGLE) {
            spawnTriangleBlocker(ball.x, ball.y)
        }
        if (ball.breakEffect != BallBreakEffect.NONE) {
            spawnGroundEffect(ball.x, ball.breakEffect, ball.breakEffectDurationSeconds)
        }
        score += ball.size.scoreValue
        scorePopups.add(ScorePopup(ball.x, ball.y, popupText))

        if (balls.isEmpty()) {
            if (shouldSpawnMilestoneHeart()) {
                spawnMilestoneHeart()
            } else {
                completeCurrentLevel()
            }
        }
    }

    private fun effectiveBallRewardPickup(ball: Ball): PickupType? {
        // An explicit rewardPickup always wins; only when it is null does a BLACK_RHOMBUS core
        // fall back to WEAPON_TWIN.
        val effectiveRewardPickup = ball.rewardPickup ?: when (ball.coreType) {
            BallCoreType.BLACK_RHOMBUS -> return PickupType.WEAPON_TWIN
            else -> null
        }
        return effectiveRewardPickup
    }

    private fun handleBallChainEvent(event: BallChainEvent) {
        when (event.type) {
            BallChainEventType.EXTRA_SMALL_BALL -> spawnExtraBall(event.x, event.y, BallBehavior.CLASSIC, BallSize.SMALL)
            // Both fast variants map to the same ULTRA_FAST small ball.
            BallChainEventType.EXTRA_FAST_SMALL_BALL,
            BallChainEventType.EXTRA_ULTRA_FAST_SMALL_BALL ->
                spawnExtraBall(event.x, event.y, BallBehavior.ULTRA_FAST, BallSize.SMALL)
            // Despite the name, this spawns a SMALL ball as well.
            BallChainEventType.EXTRA_ULTRA_FAST_BALL -> spawnExtraBall(event.x, event.y, BallBehavior.ULTRA_FAST, BallSize.SMALL)
            BallChainEventType.EXTRA_SMALL_PAIR -> {
                // The pair is offset 0.9 radius each side, so the centres start 1.8 radii apart.
                spawnExtraBall(event.x - radiusForSize(BallSize.SMALL) * 0.9f, event.y, BallBehavior.CLASSIC, BallSize.SMALL)
                spawnExtraBall(event.x + radiusForSize(BallSize.SMALL) * 0.9f, event.y, BallBehavior.CLASSIC, BallSize.SMALL)
            }
            BallChainEventType.WATER_PUDDLE -> spawnGroundEffect(event.x, BallBreakEffect.WATER_PUDDLE)
            BallChainEventType.GUM_PUDDLE -> spawnGroundEffect(event.x, BallBreakEffect.GUM_PUDDLE)
            BallChainEventType.HEART_PICKUP -> spawnPickup(event.x, event.y, PickupType.HEART)
            BallChainEventType.CLOCK_PICKUP -> spawnPickup(event.x, event.y, PickupType.CLOCK)
        }
    }

    private fun spawnExtraBall(x: Float, y: Float, behavior: BallBehavior, size: BallSize) {
        val radius = radiusForSize(size)
        val direction = if (Random.nextBoolean()) 1f else -1f
        balls += Ball(
            x = x.coerceIn(radius, worldWidth - radius),
            y = (y - radius * 0.4f).coerceAtLeast(6f + radius),
            radius = radius,
            velocityX = direction * 257.6f,
            velocityY = size.bounceVelocity,
            size = size,
            behavior = behavior,
            coreType = BallCoreType.NONE,
            breakEffect = BallBreakEffect.NONE,
            splitOnSpawn = false,
            triggerEventOnDestroy = null,
            chainEvent = null,
            effectiveBallSplitSpeedMultiplier = GameConfig.effectiveBallSplitSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        )
    }

    private fun drawControls(canvas: Canvas) {
        // Rects are recomputed on every draw so the buttons track the current world size.
        updateControlRects()
        drawMovementControl(canvas)
        drawControlButton(canvas, pauseControlRect, if (state == GameState.PAUSED) "PLAY" else "PAUSE")
        drawControlButton(canvas, weaponControlRect, weaponLabel())
        drawControlButton(canvas, fireControlRect, "FIRE")
        if (player.currentWeapon == WeaponType.SPRAY) {
            drawSprayAmmoBadge(canvas)
        }
    }

    private fun updateControlRects() {
        // All button sizes scale with worldWidth; with 1000 by 600 the margin is 40, bottom is 560
        // and the fire button spans x 856 to 960.
        val margin = worldWidth * 0.04f
        val ladderSize = worldWidth * 0.16f
        val fireWidth = worldWidth * 0.08f
        val weaponWidth = worldWidth * 0.053f
        val pauseSize = worldWidth * 0.085f
        val bottom = worldHeight - margin

        ladderControlRect.set(margin, bottom - ladderSize, margin + ladderSize * 1.05f, bottom)
        fireControlRect.set(worldWidth - margin - fireWidth * 1.3f, bottom - fireWidth, worldWidth - margin, bottom)
        pauseControlRect.set(worldWidth - margin - pauseSize * 1.5f, margin, worldWidth - margin, margin + pauseSize)
        weaponControlRect.set(
            fireControlRect.left - weaponWidth - margin * 0.35f,
            bottom - weaponWidth,
            fireControlRect.left - margin * 0.4f,
            bottom
        )
        ensureMovementStickInitialized()
    }

    private fun ensureMovementStickInitialized() {
        // The stick is laid out once, after the world has a size; later calls leave it unchanged
        // even if the size changes.
        if (!movementControlRect.isEmpty || worldWidth == 0 || worldHeight == 0) return
        val radius = worldWidth * 0.075f
        // With 1000 by 600 the radius is 75, the centre is (165, 485) and the knob radius is 25.5.
        val centerX = worldWidth * 0.09f + radius
        val centerY = worldHeight - radius - worldWidth * 0.04f
        movementControlRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        val knobRadius = radius * 0.34f
        movementKnobRect.set(centerX - knobRadius, centerY - knobRadius, centerX + knobRadius, centerY + knobRadius)
    }

}
