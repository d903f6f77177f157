package com.velvirio.pangrenovado.game.core

import com.velvirio.pangrenovado.game.collision.CollisionSystem
import com.velvirio.pangrenovado.game.entities.BallBreakEffect
import com.velvirio.pangrenovado.game.entities.BonusBall
import com.velvirio.pangrenovado.game.entities.GroundEffect
import com.velvirio.pangrenovado.game.entities.Ladder
import com.velvirio.pangrenovado.game.entities.Obstacle
import com.velvirio.pangrenovado.game.entities.Pickup
import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.entities.Platform
import com.velvirio.pangrenovado.game.entities.Player
import com.velvirio.pangrenovado.game.entities.TriangleBlocker
import com.velvirio.pangrenovado.game.entities.WeaponType
import com.velvirio.pangrenovado.game.level.RandomPickupRule
import kotlin.math.abs
import kotlin.random.Random

class GameWorld {
    private val player = Player()

    private var worldWidth = 1920
    private var worldHeight = 1080

    private val platforms = mutableListOf<Platform>()
    private val obstacles = mutableListOf<Obstacle>()
    private val pickups = mutableListOf<Pickup>()
    private val bonusBalls = mutableListOf<BonusBall>()
    private val triangleBlockers = mutableListOf<TriangleBlocker>()
    private val groundEffects = mutableListOf<GroundEffect>()

    private var awaitingMilestoneHeart: Boolean = false

    private fun findNearbySupportY(referenceBottomY: Float, tolerance: Float): Float? {
        // Only the inner 72% of the collision half-width counts as footing, so overlapping a
        // surface with the outer part gives no support.
        val halfWidth = player.collisionHalfWidth() * 0.72f
        val left = player.centerX - halfWidth
        val right = player.centerX + halfWidth
        val platformSupport = platforms
            .asSequence()
            .filter { right > it.x && left < it.x + it.width }
            .filter { abs(it.y - referenceBottomY) <= tolerance }
            .minByOrNull { it.y }
            ?.y
        val obstacleSupport = obstacles
            .asSequence()
            .filter { !it.type.harmfulToPlayer && right > it.left && left < it.right }
            .filter { abs(it.top - referenceBottomY) <= tolerance }
            .minByOrNull { it.top }
            ?.top
        // Unlike the other support lookups, this returns null when no surface, the ground
        // included, lies within tolerance of referenceBottomY.
        return listOfNotNull(
            platformSupport,
            obstacleSupport,
            if (abs(groundTop - referenceBottomY) <= tolerance) groundTop else null
        ).minOrNull()
    }

    private fun resolveTopLadderExitSupportY(ladder: Ladder): Float {
        val exitCenterX = ladder.x + ladder.width * 0.5f
        val exitHalfWidth = player.width * 0.7f
        val supportTolerance = player.height * 1.2f
        val platformSupport = platforms
            .asSequence()
            .filter { exitCenterX + exitHalfWidth > it.x && exitCenterX - exitHalfWidth < it.x + it.width }
            .filter { abs(it.y - ladder.y) <= supportTolerance }
            .minByOrNull { it.y }
            ?.y
        val obstacleSupport = obstacles
            .asSequence()
            .filter { !it.type.harmfulToPlayer && exitCenterX + exitHalfWidth > it.left && exitCenterX - exitHalfWidth < it.right }
            .filter { abs(it.top - ladder.y) <= supportTolerance }
            .minByOrNull { it.top }
            ?.top
        // Smaller y is higher on screen, so minOf picks the topmost surface near the ladder top. A
        // missing platform or obstacle falls back to groundTop, so the result is never above a
        // found surface and never below the ground.
        return minOf(platformSupport ?: groundTop, obstacleSupport ?: groundTop)
    }

    private fun resolvePlayerSupportY(): Float {
        val halfWidth = player.collisionHalfWidth() * 0.72f
        val left = player.centerX - halfWidth
        val right = player.centerX + halfWidth
        val supportTolerance = player.height * 0.9f
        val platformSupport = platforms
            .asSequence()
            .filter { right > it.x && left < it.x + it.width }
            .filter { abs(it.y - player.bottomY) <= supportTolerance }
            .minByOrNull { it.y }
            ?.y
        val obstacleSupport = obstacles
            .asSequence()
            .filter { !it.type.harmfulToPlayer && right > it.left && left < it.right }
            .filter { abs(it.top - player.bottomY) <= supportTolerance }
            .minByOrNull { it.top }
            ?.top
        // A platform at y 600 and ground at 1000 gives 600. With nothing within 0.9 player heights
        // of the feet, the player lands on groundTop.
        return minOf(platformSupport ?: groundTop, obstacleSupport ?: groundTop)
    }

    private fun applyMovingPlatformCarry() {
        if (player.isClimbing) return
        val supportingPlatform = currentSupportingPlatform() ?: return
        if (supportingPlatform.deltaX == 0f) return

        val halfWidth = player.width * 0.5f
        // Carrying never pushes the player out of the world. With worldWidth 1920 and width 100,
        // centerX stays within [50, 1870].
        player.centerX = (player.centerX + supportingPlatform.deltaX).coerceIn(
            halfWidth,
            worldWidth - halfWidth
        )
    }

    private fun currentSupportingPlatform(): Platform? {
        val left = player.centerX - player.width * 0.35f
        val right = player.centerX + player.width * 0.35f
        val supportTolerance = player.height * 0.9f
        // This returns the first match in list order, not the highest. It uses a narrower
        // footprint (±0.35 width) than the support lookups.
        return platforms.firstOrNull {
            right > it.x &&
                left < it.x + it.width &&
                abs(it.y - player.bottomY) <= supportTolerance
        }
    }

    private fun handlePlatformReachRewards() {
        val supportingPlatform = currentSupportingPlatform() ?: return
        val reward = supportingPlatform.rewardPickupOnReach ?: return
        // The reward is cleared before spawning, so each platform gives its reward at most once.
        supportingPlatform.rewardPickupOnReach = null
        spawnPickup(
            x = supportingPlatform.x + supportingPlatform.width * 0.5f,
            y = supportingPlatform.y - player.height * 0.25f,
            pickupType = reward
        )
    }

    private fun resolvePlayerBlockerCollision() {
        if (player.isClimbing) return
        val halfWidth = player.width * 0.5f
        val playerLeft = player.centerX - halfWidth
        val playerRight = player.centerX + halfWidth
        val playerTop = player.bottomY - player.height
        val playerBottom = player.bottomY

        // Only grounded, active blockers push the player; others are passed through.
        val supportingBlockers = triangleBlockers.filter { it.grounded && it.active }
        for (blocker in supportingBlockers) {
            val overlaps = playerRight > blocker.left &&
                playerLeft < blocker.right &&
                playerBottom > blocker.topY &&
                playerTop < blocker.bottom
            if (!overlaps) continue

            // A moving player is pushed back against their direction. A still player is pushed out
            // through the nearer edge.
            when {
                player.moveDirection > 0 -> player.centerX = blocker.left - halfWidth
                player.moveDirection < 0 -> player.centerX = blocker.right + halfWidth
                abs(playerRight - blocker.left) < abs(blocker.right - playerLeft) ->
                    player.centerX = blocker.left - halfWidth
                else -> player.centerX = blocker.right + halfWidth
            }
        }
    }

    private fun resolvePlayerObstacleCollision() {
        if (player.isClimbing) return
        val halfWidth = player.width * 0.5f
        obstacles.filter { !it.type.harmfulToPlayer }.forEach { obstacle ->
            if (!CollisionSystem.intersects(player, obstacle, groundTop)) return@forEach
            val playerLeft = player.centerX - halfWidth
            val playerRight = player.centerX + halfWidth
            if (abs(playerRight - obstacle.left) < abs(obstacle.right - playerLeft)) {
                player.centerX = obstacle.left - halfWidth
            } else {
                player.centerX = obstacle.right + halfWidth
            }
        }
    }

    private fun pushPlayerAwayFromObstacle(obstacle: Obstacle) {
        val halfWidth = player.width * 0.5f
        val obstacleCenterX = (obstacle.left + obstacle.right) * 0.5f
        val targetCenterX = if (player.centerX <= obstacleCenterX) {
            // An extra gap of 0.2 player widths keeps the player from still touching the obstacle
            // right after the push.
            obstacle.left - halfWidth - player.width * 0.2f
        } else {
            obstacle.right + halfWidth + player.width * 0.2f
        }
        player.centerX = targetCenterX.coerceIn(halfWidth, worldWidth - halfWidth)
        // After the horizontal shove the player may stand over a different surface, so the feet
        // are snapped to it.
        player.bottomY = resolvePlayerSupportY()
    }

    private fun weaponLabel(): String = when (player.currentWeapon) {
        WeaponType.BASIC -> "W1"
        WeaponType.TWIN -> "W2"
        WeaponType.CABLE_TRAP -> "W3"
        WeaponType.TRIDENT -> "W4"
        WeaponType.SPRAY -> "W5"
        WeaponType.SHURIKEN -> "W6"
    }

    private fun weaponName(): String = when (player.currentWeapon) {
        WeaponType.BASIC -> "BASICA"
        WeaponType.TWIN -> "DOBLE"
        WeaponType.CABLE_TRAP -> "TRAMPA"
        WeaponType.TRIDENT -> "TRIDENTE"
        WeaponType.SPRAY -> "SPRAY ${player.weaponInventory.sprayRemainingAmmo()}"
        WeaponType.SHURIKEN -> "SHURIKEN"
    }

    private fun weaponShortName(weaponType: WeaponType): String = when (weaponType) {
        WeaponType.BASIC -> "BAS"
        WeaponType.TWIN -> "DBL"
        WeaponType.CABLE_TRAP -> "TRP"
        WeaponType.TRIDENT -> "TRI"
        WeaponType.SPRAY -> "SPY"
        WeaponType.SHURIKEN -> "SHU"
    }

    private fun spawnPickup(
        x: Float,
        y: Float,
        pickupType: PickupType,
        completesLevelOnCollect: Boolean = false
    ) {
        // At width 1920 the size is 111.36. x and y are the pickup centre, converted here to its
        // top-left corner.
        val size = worldWidth * 0.058f
        pickups += Pickup(
            type = pickupType,
            x = x - size * 0.5f,
            y = y - size * 0.5f,
            width = size,
            height = size,
            completesLevelOnCollect = completesLevelOnCollect
        )
    }

    private fun spawnRandomPickup(pickupType: PickupType) {
        // These types arrive as bouncing bonus balls instead of falling pickups.
        if (pickupType == PickupType.HEART ||
            pickupType == PickupType.CLOCK ||
            pickupType == PickupType.TIME_PLUS ||
            pickupType == PickupType.SHIELD ||
            pickupType == PickupType.TEMP_SHIELD
        ) {
            spawnBonusBall(pickupType)
            return
        }
        // x is in [15%, 85%) of the width, which is 288 to 1632 for 1920.
        val x = Random.nextFloat() * worldWidth * 0.7f + worldWidth * 0.15f
        val y = worldHeight * 0.08f
        spawnPickup(
            x = x,
            y = y,
            pickupType = pickupType,
            completesLevelOnCollect = false
        )
    }

    private fun spawnBonusBall(pickupType: PickupType) {
        val size = worldWidth * 0.032f
        // spawnX is kept at least one size from each wall, so it falls in [61.44, 1858.56) for
        // width 1920.
        val spawnX = Random.nextFloat() * (worldWidth - 2f * size) + size
        val direction = if (Random.nextBoolean()) 1f else -1f
        bonusBalls += BonusBall(
            pickupType = pickupType,
            x = spawnX,
            y = size + 8f,
            size = size,
            velocityX = direction * 139.2f,
            velocityY = -279f
        )
    }

    private fun randomPickupInterval(rule: RandomPickupRule): Float {
        // Random.nextDouble throws IllegalArgumentException unless minIntervalSeconds is strictly
        // less than maxIntervalSeconds, so a rule with equal bounds cannot be used here.
        return Random.nextDouble(
            from = rule.minIntervalSeconds.toDouble(),
            until = rule.maxIntervalSeconds.toDouble()
        ).toFloat()
    }

    private fun spawnTriangleBlocker(x: Float, y: Float) {
        val size = worldWidth * 0.085f
        triangleBlockers += TriangleBlocker(
            x = x,
            y = y - size * 0.5f,
            width = size,
            height = size,
            lifetimeRemaining = GameConfig.randomTriangleBlockerLifetime()
        )
    }

    private fun spawnGroundEffect(
        x: Float,
        effectType: BallBreakEffect,
        durationOverrideSeconds: Float? = null
    ) {
        val width = worldWidth * 0.16f
        val height = 18f
        // The effect is 18 tall and its top is 18 above the ground, so it lies flat on groundTop.
        val top = resolveGroundEffectSupportY(x) - 18f
        // This keeps the whole puddle inside the world horizontally.
        val left = (x - width * 0.5f).coerceIn(0f, worldWidth - width)
        // An override duration skips this lookup, so NONE adds nothing only when no override is
        // given.
        val duration = durationOverrideSeconds ?: when (effectType) {
            BallBreakEffect.WATER_PUDDLE -> 14f
            BallBreakEffect.GUM_PUDDLE -> 9f
            BallBreakEffect.NONE -> return
        }

        groundEffects += GroundEffect(
            type = effectType,
            x = left,
            y = top,
            width = width,
            height = height,
            lifetimeRemaining = duration
        )
    }

    /**
     * Ground effects always rest on the ground top, whatever the horizontal position.
     */
    private fun resolveGroundEffectSupportY(centerX: Float): Float = groundTop

    private fun currentGroundSpeedMultiplier(): Float {
        // If effects overlap, the first active one in the list under the feet decides. Water
        // speeds movement up 1.9x and gum slows it to 0.35x.
        val activeEffect = groundEffects.firstOrNull { it.active && it.contains(player.centerX, player.bottomY) }
            ?: return 1f
        return when (activeEffect.type) {
            BallBreakEffect.WATER_PUDDLE -> 1.9f
            BallBreakEffect.GUM_PUDDLE -> 0.35f
            BallBreakEffect.NONE -> 1f
        }
    }

    private fun handlePickupCollection() {
        // At most one pickup is collected per call.
        val collected = pickups.firstOrNull {
            it.active && CollisionSystem.intersects(player, it, groundTop)
        } ?: return

        collected.active = false
        val completesLevel = collected.completesLevelOnCollect
        applyPickup(collected.type)
        // Every inactive pickup is removed, not only the one just collected.
        pickups.removeAll { !it.active }

        if (completesLevel) {
            // The pickup is applied and removed before the level completes.
            awaitingMilestoneHeart = false
            completeCurrentLevel()
        }
    }

    private fun handleBonusBallCollection() {
        val collected = bonusBalls.firstOrNull {
            it.active && CollisionSystem.intersects(player, it, groundTop)
        } ?: return

        collected.active = false
        applyPickup(collected.pickupType)
        bonusBalls.removeAll { !it.active }
    }
}
