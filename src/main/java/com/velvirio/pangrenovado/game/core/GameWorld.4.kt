package com.velvirio.pangrenovado.game.core

import com.velvirio.pangrenovado.game.collision.CollisionSystem
import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BallBehavior
import com.velvirio.pangrenovado.game.entities.BallBreakEffect
import com.velvirio.pangrenovado.game.entities.BallCoreType
import com.velvirio.pangrenovado.game.entities.BallSize
import com.velvirio.pangrenovado.game.entities.Cannon
import com.velvirio.pangrenovado.game.entities.CannonPayloadType
import com.velvirio.pangrenovado.game.entities.FloorSwitch
import com.velvirio.pangrenovado.game.entities.Harpoon
import com.velvirio.pangrenovado.game.entities.Obstacle
import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.entities.Platform
import com.velvirio.pangrenovado.game.entities.PlatformType
import com.velvirio.pangrenovado.game.entities.Player
import com.velvirio.pangrenovado.game.entities.PlayerState
import com.velvirio.pangrenovado.game.entities.ScorePopup
import com.velvirio.pangrenovado.game.entities.TriangleBlocker
import com.velvirio.pangrenovado.game.level.LevelManager
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random

class GameWorld(
    private var worldWidth: Int = GameConfig.GAME_WIDTH,
    private var worldHeight: Int = GameConfig.GAME_HEIGHT,
) {
    private var score = 0
    private var checkpointLevelIndex = 0
    private var startingLives = GameConfig.START_LIVES
    private var restartLevelIndex = 0
    private val levelManager = LevelManager()

    private var state = GameState.PLAYING
    private val player = Player(worldWidth * 0.5f, 72f)
    private val balls = mutableListOf<com.velvirio.pangrenovado.game.entities.Ball>()
    private val harpoons = mutableListOf<Harpoon>()
    private val platforms = mutableListOf<Platform>()
    private val cannons = mutableListOf<Cannon>()
    private val floorSwitches = mutableListOf<FloorSwitch>()
    private val obstacles = mutableListOf<Obstacle>()
    private var ballsFrozenTimer = 0f
    private var antiGravityAllBallsTimer = 0f
    private val scorePopups = mutableListOf<ScorePopup>()
    private val triangleBlockers = mutableListOf<TriangleBlocker>()
    private fun triggerCannons(floorSwitch: FloorSwitch) {
        val allCannonsById = cannons.filter { it.triggerId == floorSwitch.triggerId }
        // Counts the distinct sequence steps among cannons sharing this trigger id, and never less
        // than 1. Example: cannons with sequence indexes 0, 0, 1, 2 give 3.
        val sequenceCount = allCannonsById
            .map { it.sequenceIndex }
            .distinct()
            .size
            .coerceAtLeast(1)
        // Only cannons on the switch's current sequence step that can still fire are fired. Each
        // fired cannon is marked so it cannot fire again until canFire allows it.
        allCannonsById
            .filter { it.sequenceIndex == floorSwitch.sequenceIndex && it.canFire() }
            .forEach { cannon ->
                fireCannon(cannon)
                cannon.markFired()
            }
        // The switch is marked even when no cannon fired, so a press still counts as a step.
        floorSwitch.markTriggered(sequenceCount)
    }

    private fun triggerStageEvent(eventId: String?) {
        // A null or blank event id matches nothing.
        if (eventId.isNullOrBlank()) return
        var revealedAny = false
        cannons
            .filter { it.activationEventId == eventId && !it.isRevealed }
            .forEach { cannon ->
                cannon.reveal()
                scorePopups += ScorePopup(cannon.centerX, cannon.y - 8f, "CANON")
                revealedAny = true
            }
        floorSwitches
            .filter { it.activationEventId == eventId && !it.isRevealed }
            .forEach { floorSwitch ->
                floorSwitch.reveal()
                scorePopups += ScorePopup((floorSwitch.left + floorSwitch.right) * 0.5f, floorSwitch.top - 8f, "PULSADOR")
                revealedAny = true
            }
        // The 75-point bonus is paid once per call, however many items were revealed. Repeating an
        // event whose items are already revealed pays nothing.
        if (revealedAny) {
            score += 75
        }
    }

    private fun fireCannon(cannon: Cannon) {
        when (cannon.payloadType) {
            CannonPayloadType.HEART_PICKUP -> spawnPickup(cannon.centerX, cannon.centerY, PickupType.HEART)
            CannonPayloadType.HEART_RANDOM_PICKUP -> spawnRandomPickup(PickupType.HEART)
            CannonPayloadType.TEMP_SHIELD_RANDOM_PICKUP -> spawnRandomPickup(PickupType.TEMP_SHIELD)
            CannonPayloadType.SHIELD_PICKUP -> spawnPickup(cannon.centerX, cannon.centerY, PickupType.SHIELD)
            CannonPayloadType.CLOCK_PICKUP -> spawnPickup(cannon.centerX, cannon.centerY, PickupType.CLOCK)
            CannonPayloadType.CLOCK_RANDOM_PICKUP -> spawnRandomPickup(PickupType.CLOCK)
            CannonPayloadType.ANTI_GRAVITY_ALL_BALLS -> activateGlobalAntiGravity(cannon.effectDurationSeconds)
            CannonPayloadType.ULTRA_FAST_BALL -> spawnCannonBall(cannon, BallBehavior.ULTRA_FAST, BallCoreType.NONE)
            CannonPayloadType.TRIANGLE_BALL -> spawnCannonBall(cannon, BallBehavior.CLASSIC, BallCoreType.TRIANGLE)
            CannonPayloadType.ULTRA_FAST_OR_TRIANGLE -> {
                // 28% of shots spawn a triangle blocker; the other 72% spawn an ultra-fast ball.
                if (Random.nextFloat() < 0.28f) {
                    spawnCannonTriangleBlocker(cannon)
                } else {
                    spawnCannonBall(cannon, BallBehavior.ULTRA_FAST, BallCoreType.NONE)
                }
            }
        }
    }

    private fun activateGlobalAntiGravity(durationOverrideSeconds: Float? = null) {
        val duration = durationOverrideSeconds ?: 12f
        // max keeps a longer running timer, so a shorter activation never cuts it short.
        antiGravityAllBallsTimer = max(antiGravityAllBallsTimer, duration)
        // Balls attached to the ceiling are left alone. Each other ball gets this call's duration,
        // not the max.
        balls.forEach { ball ->
            if (!ball.attachedToCeiling) {
                ball.activateTemporaryInvertedGravity(duration)
            }
        }
        scorePopups += ScorePopup(worldWidth * 0.5f, worldHeight * 0.58f, "ANTIGRAVITY ACTIVADO")
    }

    private fun spawnCannonBall(cannon: Cannon, behavior: BallBehavior, coreType: BallCoreType) {
        val size = BallSize.MEDIUM
        val radius = radiusForSize(size)
        // A zero direction vector falls back to a norm of 1 to avoid dividing by zero. The ball
        // then starts at the cannon centre with zero velocity. Example: direction (3, 4) gives
        // norm 5 and unit (0.6, 0.8), so vx = 204 and vy = 272 at speed 340.
        val norm = sqrt((cannon.directionX * cannon.directionX) + (cannon.directionY * cannon.directionY)).takeIf { it > 0f } ?: 1f
        val dirX = cannon.directionX / norm
        val dirY = cannon.directionY / norm
        // The offset is 0.6 of the cannon's size along the aim, which is past its half-extent, so
        // the ball starts out at the muzzle.
        val startX = cannon.centerX + (cannon.width * 0.6f * dirX)
        val startY = cannon.centerY + (cannon.height * 0.6f * dirY)
        val speed = 340f
        val splitSpeedMultiplier = GameConfig.effectiveBallSplitSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        balls += Ball(
            x = startX,
            y = startY,
            radius = radius,
            vx = dirX * speed,
            vy = dirY * speed,
            size = size,
            behavior = behavior,
            coreType = coreType,
            breakEffect = BallBreakEffect.NONE,
            attachedToCeiling = false,
            ceilingAnchorY = null,
            splitSpeedMultiplier = splitSpeedMultiplier,
        )
    }

    private fun spawnCannonTriangleBlocker(cannon: Cannon) {
        val norm = sqrt((cannon.directionX * cannon.directionX) + (cannon.directionY * cannon.directionY)).takeIf { it > 0f } ?: 1f
        val dirX = cannon.directionX / norm
        val dirY = cannon.directionY / norm
        val originX = cannon.centerX + dirX * (cannon.width * 0.6f)
        val originY = cannon.centerY + dirY * (cannon.height * 0.6f)
        spawnTriangleBlocker(originX, originY)
    }

    private fun handlePlayerBallCollision() {
        // Frozen balls do no damage.
        if (ballsFrozenTimer > 0f) return
        if (player.isInvulnerable) return
        // Only the first intersecting ball is handled per call.
        val ball = balls.firstOrNull { CollisionSystem.intersects(player, it, groundTop) } ?: return
        applyDamageToPlayer(ball)
    }

    private fun destroyBallByShield(ball: Ball) {
        // A ball on the ceiling is only released, not destroyed, and scores nothing.
        if (ball.attachedToCeiling) {
            ball.releaseFromCeiling()
            scorePopups += ScorePopup(ball.x, ball.y, "SHIELD!")
            return
        }
        // If registerHit returns false, the ball survives the shield hit.
        if (!ball.registerHit()) {
            scorePopups += ScorePopup(ball.x, ball.y, "SHIELD!")
            return
        }
        resolveBallDestroyed(ball, "SHIELD!")
    }

    private fun handlePlayerTriangleBlockerCollision() {
        if (player.isInvulnerable) return
        val halfWidth = player.collisionHalfWidth()
        val left = player.centerX - halfWidth
        val right = player.centerX + halfWidth
        val top = player.bottomY - player.collisionHeight()
        val bottom = player.bottomY
        // The comparisons are strict, so edges that only touch do not count. Only active, grounded
        // blockers can hurt the player.
        val hit = triangleBlockers.any { blocker ->
            blocker.active &&
                blocker.grounded &&
                right > blocker.left &&
                left < blocker.right &&
                bottom > blocker.topY &&
                top < blocker.bottom
        }
        if (hit) {
            // No ball is passed here, so a shield absorbs the hit without destroying anything.
            applyDamageToPlayer()
        }
    }

    private fun handlePlayerObstacleCollision() {
        if (player.isInvulnerable) return
        val hit = obstacles.firstOrNull { it.type.harmfulToPlayer && CollisionSystem.intersects(player, it, groundTop) }
        if (hit != null) {
            // The player is pushed away before damage is applied, so the next frame does not hit
            // again at once.
            pushPlayerAwayFromObstacle(hit)
            applyDamageToPlayer()
        }
    }

    private fun applyDamageToPlayer(sourceBall: Ball? = null) {
        // A temporary shield is checked first and uses up no shield layers.
        if (player.temporaryShieldTimer > 0f) {
            sourceBall?.let(::destroyBallByShield)
            player.isInvulnerable = true
            player.invulnerabilityTimer = 0.45f
            player.shieldImpactTimer = 0.45f
            scorePopups += ScorePopup(player.centerX, player.bottomY - player.height, "ESCUDO")
            return
        }
        if (player.shieldLayers > 0) {
            player.shieldLayers -= 1
            sourceBall?.let(::destroyBallByShield)
            player.isInvulnerable = true
            player.invulnerabilityTimer = 0.55f
            player.shieldImpactTimer = 0.55f
            scorePopups += ScorePopup(player.centerX, player.bottomY - player.height, "SHIELD")
            return
        }
        // Lives are only lost when there is neither a temporary shield nor a shield layer.
        player.lives -= 1
        if (player.lives <= 0) {
            player.lives = 0
            player.state = PlayerState.DEAD
            // On game over, the restart goes back to the checkpoint level with 3 lives.
            levelManager.currentLevelIndex = checkpointLevelIndex
            restartLevelIndex = checkpointLevelIndex
            startingLives = 3
            state = GameState.GAME_OVER
            clearMovementInput()
        } else {
            player.isInvulnerable = true
            player.invulnerabilityTimer = 1.5f
            player.freezeTimer = 0.3f
            player.state = PlayerState.HIT
        }
    }

    private fun resolveHarpoonPlatformCollisions() {
        // Cable-trap harpoons are resolved first. A cable that found a platform returns early and
        // skips the normal harpoon pass.
        val hitCable = harpoons.firstOrNull { h ->
            h.active &&
                !h.anchoredToCeiling &&
                h.isCableTrap &&
                platforms.any { p ->
                h.x >= p.x && h.x <= p.x + p.width && h.y <= p.y + p.height
            }
        }
        if (hitCable != null) {
            // A breakable platform wins over a blocking one when the cable overlaps both.
            val hitCablePlatform = platforms.firstOrNull { p ->
                p.type == PlatformType.BREAKABLE &&
                    hitCable.x >= p.x &&
                    hitCable.x <= p.x + p.width &&
                    hitCable.y <= p.y + p.height
            }
            if (hitCablePlatform != null) {
                hitCable.active = false
                // This removes every inactive harpoon, not only this one.
                harpoons.removeAll { !it.active }
                platforms.remove(hitCablePlatform)
                triggerStageEvent(hitCablePlatform.triggerEventOnDestroy)
                hitCablePlatform.rewardPickup?.let { reward ->
                    spawnPickup(hitCablePlatform.x + (hitCablePlatform.width * 0.5f), hitCablePlatform.y, reward)
                }
                score += 150
                scorePopups += ScorePopup(
                    hitCablePlatform.x + (hitCablePlatform.width * 0.5f),
                    hitCablePlatform.y - 8f,
                    "+150",
                )
                // At most one platform is broken per call.
                return
            }

            val blockerPlatform = platforms.firstOrNull { p ->
                p.type != PlatformType.BREAKABLE &&
                    hitCable.x >= p.x &&
                    hitCable.x <= p.x + p.width &&
                    hitCable.y <= p.y + p.height
            }
            if (blockerPlatform != null) {
                // On a non-breakable platform, the cable is anchored at the platform's bottom
                // edge.
                hitCable.anchorAt(blockerPlatform.y + blockerPlatform.height)
                return
            }
        }

        // Normal harpoons only break breakable or summoner platforms.
        val harpoon = harpoons.firstOrNull { h ->
            h.active &&
                platforms.any { p ->
                    !h.isCableTrap &&
                        (p.type == PlatformType.BREAKABLE || p.type == PlatformType.SUMMONER) &&
                        h.x >= p.x &&
                        h.x <= p.x + p.width &&
                        h.y <= p.y + p.height &&
                        groundTop >= p.y
                }
        } ?: return
        val platform = platforms.firstOrNull { p ->
            (p.type == PlatformType.BREAKABLE || p.type == PlatformType.SUMMONER) &&
                harpoon.x >= p.x &&
                harpoon.x <= p.x + p.width &&
                harpoon.y <= p.y + p.height
        } ?: return
        harpoon.active = false
        // The platform is removed before its destroy event fires, so the event runs against the
        // updated list.
        harpoons.removeAll { !it.active }
        platforms.remove(platform)
        triggerStageEvent(platform.triggerEventOnDestroy)
        // Summoner platforms also trigger their summon effects when destroyed.
        if (platform.type == PlatformType.SUMMONER) {
            spawnSummonerPlatformEffects(platform)
        }
        platform.rewardPickup?.let { reward ->
            spawnPickup(platform.x + (platform.width * 0.5f), platform.y, reward)
        }
        score += 150
        scorePopups += ScorePopup(
            platform.x + (platform.width * 0.5f),
            platform.y - 8f,
            "+150",
        )
    }
}
