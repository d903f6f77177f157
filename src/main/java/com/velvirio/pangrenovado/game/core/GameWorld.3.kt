package com.velvirio.pangrenovado.game.core

import com.velvirio.pangrenovado.game.collision.CollisionSystem
import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BonusBall
import com.velvirio.pangrenovado.game.entities.Cannon
import com.velvirio.pangrenovado.game.entities.FloorSwitch
import com.velvirio.pangrenovado.game.entities.GroundEffect
import com.velvirio.pangrenovado.game.entities.Harpoon
import com.velvirio.pangrenovado.game.entities.Obstacle
import com.velvirio.pangrenovado.game.entities.Pickup
import com.velvirio.pangrenovado.game.entities.Platform
import com.velvirio.pangrenovado.game.entities.Player
import com.velvirio.pangrenovado.game.entities.ScorePopup
import com.velvirio.pangrenovado.game.entities.ShurikenShot
import com.velvirio.pangrenovado.game.entities.SprayShot
import com.velvirio.pangrenovado.game.entities.TriangleBlocker
import com.velvirio.pangrenovado.game.entities.WeaponType
import com.velvirio.pangrenovado.game.level.LevelManager
import kotlin.random.Random

class GameWorld {
    private val levelManager: LevelManager = LevelManager()

    private var worldWidth = 0
    private var worldHeight = 0
    private var ballsFrozenTimer = 0f
    private var antiGravityAllBallsTimer = 0f

    private val player: Player = Player()
    private val balls: MutableList<Ball> = mutableListOf()
    private val harpoons: MutableList<Harpoon> = mutableListOf()
    private val sprayShots: MutableList<SprayShot> = mutableListOf()
    private val shurikenShots: MutableList<ShurikenShot> = mutableListOf()
    private val platforms: MutableList<Platform> = mutableListOf()
    private val cannons: MutableList<Cannon> = mutableListOf()
    private val floorSwitches: MutableList<FloorSwitch> = mutableListOf()
    private val obstacles: MutableList<Obstacle> = mutableListOf()
    private val pendingBallSpawns: MutableList<PendingBallSpawn> = mutableListOf()
    private val pendingPickupSpawns: MutableList<PendingPickupSpawn> = mutableListOf()
    private val scorePopups: MutableList<ScorePopup> = mutableListOf()
    private val pickups: MutableList<Pickup> = mutableListOf()
    private val bonusBalls: MutableList<BonusBall> = mutableListOf()
    private val triangleBlockers: MutableList<TriangleBlocker> = mutableListOf()
    private val groundEffects: MutableList<GroundEffect> = mutableListOf()
    private val randomPickupStates: MutableList<ActiveRandomPickupRule> = mutableListOf()
    private fun updateBalls(deltaSeconds: Float) {
        val playerHalfHeight = player.height * 0.5f
        val verticalSpeedThreshold = 1500f

        balls.forEach { ball ->
            if (antiGravityAllBallsTimer > 0f && !ball.attachedToCeiling) {
                ball.activateTemporaryInvertedGravity(antiGravityAllBallsTimer)
            }
            if (ballsFrozenTimer > 0f && !ball.attachedToCeiling) {
                // A frozen ball skips its own update and every collision pass for this frame.
                return@forEach
            }
            ball.update(deltaSeconds, worldWidth, groundTop)
            platforms.forEach { platform ->
                CollisionSystem.resolveBallPlatformCollision(
                    ball = ball,
                    platform = platform,
                    playerHalfHeight = playerHalfHeight,
                    verticalSpeedThreshold = verticalSpeedThreshold,
                    superSpeedMultiplier = 1.1f
                )
            }
            obstacles.forEach { obstacle ->
                CollisionSystem.resolveBallObstacleCollision(
                    ball = ball,
                    obstacle = obstacle,
                    playerHalfHeight = playerHalfHeight,
                    verticalSpeedThreshold = verticalSpeedThreshold,
                    superSpeedMultiplier = 1.1f
                )
            }
            CollisionSystem.resolveBallWorldCollision(
                ball = ball,
                worldWidth = worldWidth,
                groundY = groundTop,
                playerHalfHeight = playerHalfHeight,
                verticalSpeedThreshold = verticalSpeedThreshold,
                superSpeedMultiplier = 1.1f
            )
        }

        // Iterates a copy so that handleBallChainEvent can add or remove balls without breaking
        // this loop.
        balls.toList().forEach { ball ->
            var chainEvent = ball.updateChainEvent(deltaSeconds)
            while (chainEvent != null) {
                handleBallChainEvent(chainEvent)
                // Polled again with zero time so every event due this frame is handled now,
                // without advancing the ball's clock a second time.
                chainEvent = ball.updateChainEvent(0f)
            }
        }
    }

    private fun updatePendingBallSpawns(deltaSeconds: Float) {
        if (pendingBallSpawns.isEmpty()) return
        // Multipliers are read once per call, and only when something is pending.
        val effectiveBallSpeedMultiplier = GameConfig.effectiveBallSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        val effectiveBallSplitSpeedMultiplier = GameConfig.effectiveBallSplitSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        // Due spawns are collected first and removed afterwards, because removing from the list
        // inside its own forEach would throw ConcurrentModificationException.
        val readyToSpawn = mutableListOf<PendingBallSpawn>()
        pendingBallSpawns.forEach { pending ->
            pending.remainingTimeSeconds -= deltaSeconds
            // Any time left below zero is dropped, not carried into the new ball.
            if (pending.remainingTimeSeconds <= 0f) {
                readyToSpawn.add(pending)
            }
        }
        readyToSpawn.forEach { ready ->
            balls += createBallFromSpawn(
                spawn = ready.spawn,
                ballSpeedMultiplier = effectiveBallSpeedMultiplier,
                splitSpeedMultiplier = effectiveBallSplitSpeedMultiplier
            )
            pendingBallSpawns.remove(ready)
        }
    }

    private fun updatePendingPickupSpawns(deltaSeconds: Float) {
        if (pendingPickupSpawns.isEmpty()) return
        val readyToSpawn = mutableListOf<PendingPickupSpawn>()
        pendingPickupSpawns.forEach { pending ->
            pending.remainingTimeSeconds -= deltaSeconds
            if (pending.remainingTimeSeconds <= 0f) {
                readyToSpawn.add(pending)
            }
        }
        readyToSpawn.forEach { ready ->
            spawnRandomPickup(ready.pickupType)
            pendingPickupSpawns.remove(ready)
        }
    }

    private fun updatePlatforms(deltaSeconds: Float) {
        platforms.forEach { it.update(deltaSeconds) }
    }

    private fun updateObstacles(deltaSeconds: Float) {
        obstacles.forEach { it.update(deltaSeconds, groundTop, worldWidth) }
    }

    private fun updateCannonsAndSwitches(deltaSeconds: Float) {
        cannons.forEach { it.update(deltaSeconds) }

        floorSwitches.forEach { floorSwitch ->
            floorSwitch.update(deltaSeconds)
            if (!floorSwitch.isActive) {
                // An inactive switch is reset to unpressed, so standing on it when it becomes
                // active again counts as a new press.
                floorSwitch.isPressed = false
                return@forEach
            }

            // Edge trigger: cannons fire only on the frame the switch goes from unpressed to
            // pressed, so standing on it fires once.
            val previousPressed = floorSwitch.isPressed
            floorSwitch.isPressed = isPlayerPressingFloorSwitch(floorSwitch)
            if (!previousPressed && floorSwitch.isPressed) {
                triggerCannons(floorSwitch)
            }
        }
    }

    private fun updatePickups(deltaSeconds: Float) {
        pickups.forEach { pickup ->
            pickup.update(deltaSeconds)
            if (!pickup.active) return@forEach

            if (pickup.grounded) {
                // Support means horizontal overlap plus a bottom within half the pickup's height
                // of a platform top, e.g. height 20 with the top at 300 accepts bottoms from 290
                // to 310.
                val hasSupport = platforms.any { platform ->
                    pickup.x + pickup.width > platform.x &&
                        pickup.x < platform.x + platform.width &&
                        kotlin.math.abs((pickup.y + pickup.height) - platform.y) <= pickup.height * 0.5f
                }
                // A pickup within 1 unit of the ground, or on a supported platform, stays
                // grounded; otherwise it falls again.
                if (!hasSupport && pickup.y + pickup.height < groundTop - 1f) {
                    pickup.grounded = false
                } else {
                    return@forEach
                }
            }

            // The window reaches one pickup height below the platform's underside, so a fall that
            // passes the top within one frame still lands on it. Platforms win over the ground,
            // and the first match in list order is used.
            val landingSurface = platforms.firstOrNull { platform ->
                pickup.x + pickup.width > platform.x &&
                    pickup.x < platform.x + platform.width &&
                    pickup.y + pickup.height >= platform.y &&
                    pickup.y + pickup.height <= platform.y + platform.height + pickup.height
            }

            if (landingSurface != null) {
                pickup.setGrounded(landingSurface.y - pickup.height)
            } else if (pickup.y + pickup.height >= groundTop) {
                pickup.setGrounded(groundTop - pickup.height)
            }
        }

        pickups.removeAll { !it.active }
    }

    private fun updateBonusBalls(deltaSeconds: Float) {
        bonusBalls.forEach { it.update(deltaSeconds, worldWidth, groundTop) }
        bonusBalls.removeAll { !it.active }
    }

    private fun updateRandomPickupSpawns(deltaSeconds: Float) {
        randomPickupStates.forEach { state ->
            state.nextSpawnInSeconds -= deltaSeconds
            if (state.nextSpawnInSeconds > 0f) return@forEach

            val activeSimilarPickups = pickups.count { it.active && it.type == state.rule.pickupType } +
                bonusBalls.count { it.active && it.pickupType == state.rule.pickupType }

            // The cap counts loose pickups and bonus balls carrying the same type together.
            if (activeSimilarPickups < state.rule.maxActiveSimultaneous) {
                spawnRandomPickup(state.rule.pickupType)
            }

            // The timer restarts even when the cap blocked the spawn, so a skipped spawn waits a
            // full new interval.
            state.nextSpawnInSeconds = randomPickupInterval(state.rule)
        }
    }

    private fun updateTriangleBlockers(deltaSeconds: Float) {
        triangleBlockers.forEach { blocker ->
            blocker.update(deltaSeconds)
            if (!blocker.active) return@forEach

            if (blocker.grounded) {
                val hasSupport = platforms.any { platform ->
                    blocker.right > platform.x &&
                        blocker.left < platform.x + platform.width &&
                        kotlin.math.abs(blocker.bottom - platform.y) <= blocker.height * 0.28f
                }
                // Blockers use a tighter support tolerance of 28% of their height, e.g. 14 units
                // for a height of 50.
                if (!hasSupport && blocker.bottom < groundTop - 1f) {
                    blocker.grounded = false
                } else {
                    return@forEach
                }
            }

            val landingSurface = platforms.firstOrNull { platform ->
                blocker.right > platform.x &&
                    blocker.left < platform.x + platform.width &&
                    blocker.bottom >= platform.y &&
                    blocker.bottom <= platform.y + platform.height + blocker.height
            }

            if (landingSurface != null) {
                blocker.landOn(landingSurface.y - blocker.height)
            } else if (blocker.bottom >= groundTop) {
                blocker.landOn(groundTop - blocker.height)
            }
        }

        // The first grounded blocker touched by a ball is used up and turns that ball ultra fast.
        val teleportedBall = triangleBlockers.firstNotNullOfOrNull { blocker ->
            if (!blocker.active || !blocker.grounded) return@firstNotNullOfOrNull null
            // Bounding-box test of the ball's circle against the blocker; only the first
            // overlapping ball in list order is affected.
            val ball = balls.firstOrNull { candidate ->
                candidate.x + candidate.radius > blocker.left &&
                    candidate.x - candidate.radius < blocker.right &&
                    candidate.y + candidate.radius > blocker.topY &&
                    candidate.y - candidate.radius < blocker.bottom
            }
            if (ball != null) blocker to ball else null
        }
        if (teleportedBall != null) {
            val (blocker, ball) = teleportedBall
            blocker.active = false
            ball.convertToUltraFast()
            scorePopups.add(ScorePopup(blocker.centerX, blocker.topY, "TURBO"))
        }

        triangleBlockers.removeAll { !it.active }
    }

    private fun updateGroundEffects(deltaSeconds: Float) {
        groundEffects.forEach { it.update(deltaSeconds) }
        groundEffects.removeAll { !it.active }
    }

    private fun fireHarpoonIfPossible() {
        val spawnX = player.centerX
        // Shots start 6% of the player's height above the feet.
        val spawnY = player.bottomY - player.height * 0.06f
        when (player.currentWeapon) {
            WeaponType.BASIC -> {
                // BASIC allows one active harpoon and TWIN allows two; a press at the limit does
                // nothing.
                if (harpoons.any { it.active }) return
                harpoons.add(
                    Harpoon(
                        x = spawnX,
                        bottomY = spawnY,
                        active = true,
                        type = WeaponType.BASIC,
                        originX = spawnX,
                        originY = spawnY
                    )
                )
            }

            WeaponType.TWIN -> {
                val activeHarpoons = harpoons.count { it.active }
                if (activeHarpoons >= 2) return
                harpoons.add(
                    Harpoon(
                        x = spawnX,
                        bottomY = spawnY,
                        active = true,
                        type = WeaponType.TWIN,
                        originX = spawnX,
                        originY = spawnY
                    )
                )
            }

            WeaponType.CABLE_TRAP -> {
                val activeHarpoon = harpoons.firstOrNull { it.active }
                if (activeHarpoon != null) {
                    // In CABLE_TRAP, a press while a harpoon is out goes to that harpoon as a
                    // recall tap instead of firing.
                    activeHarpoon.registerRecallTap(5)
                    return
                }
                harpoons.add(
                    Harpoon(
                        x = spawnX,
                        bottomY = spawnY,
                        active = true,
                        type = WeaponType.CABLE_TRAP,
                        originX = spawnX,
                        originY = spawnY
                    )
                )
            }

            WeaponType.TRIDENT -> {
                if (harpoons.any { it.active }) return
                // Side prongs move at about 1092 (sqrt(462² + 990²)), close to the centre's 1100,
                // and spread about 25 degrees from vertical.
                harpoons.add(Harpoon(spawnX, spawnY, true, WeaponType.TRIDENT, spawnX, originY = spawnY, horizontalVelocity = 0f, verticalVelocity = -1100f))
                harpoons.add(Harpoon(spawnX, spawnY, true, WeaponType.TRIDENT, spawnX, originY = spawnY, horizontalVelocity = -462f, verticalVelocity = -990f))
                harpoons.add(Harpoon(spawnX, spawnY, true, WeaponType.TRIDENT, spawnX, originY = spawnY, horizontalVelocity = 462f, verticalVelocity = -990f))
            }

            WeaponType.SPRAY -> {
                // The limit is checked before the volley, so three shots are added whenever fewer
                // than 12 are active.
                if (sprayShots.count { it.active } >= 12) return
                val swayAmplitude = worldHeight * 0.5f
                val swayFrequency = 8f
                sprayShots.add(SprayShot(spawnX, spawnY, sideVelocity = 0f, rise = -920f, amplitude = swayAmplitude, frequency = swayFrequency))
                sprayShots.add(SprayShot(spawnX, spawnY, sideVelocity = -220f, rise = -920f, amplitude = swayAmplitude, frequency = swayFrequency))
                sprayShots.add(SprayShot(spawnX, spawnY, sideVelocity = 220f, rise = -920f, amplitude = swayAmplitude, frequency = swayFrequency))
                if (player.weaponInventory.consumeSprayAmmo()) {
                    scorePopups.add(ScorePopup(player.centerX, player.bottomY - player.height, "TRIDENTE"))
                }
            }

            WeaponType.SHURIKEN -> {
                // Same check-then-add pattern as SPRAY, with a limit of 6 active shots.
                if (shurikenShots.count { it.active } >= 6) return
                shurikenShots.add(ShurikenShot(spawnX, spawnY, -420f, -1980f, 13f, 3, 3))
                shurikenShots.add(ShurikenShot(spawnX, spawnY, 420f, -1980f, 13f, 3, 3))
                // Two steep shots, plus a third that is nearly horizontal and flies in a random
                // direction.
                shurikenShots.add(ShurikenShot(spawnX, spawnY, (if (Random.nextBoolean()) -1820f else 1820f), -520f, 13f, 3, 3))
            }
        }
    }

    private fun isPlayerPressingFloorSwitch(floorSwitch: FloorSwitch): Boolean {
        // Only the central 48% of the player's width counts as a footprint, e.g. 48 units for a
        // width of 100.
        val left = player.centerX - player.width * 0.24f
        val right = player.centerX + player.width * 0.24f
        val playerBottom = player.bottomY
        val overlapsHorizontally = right > floorSwitch.left && left < floorSwitch.right
        // Feet count as pressing from 18% of the player's height above the switch top to 22% below
        // its bottom.
        val touchesSwitchSurface = playerBottom >= floorSwitch.top - player.height * 0.18f &&
            playerBottom <= floorSwitch.bottom + player.height * 0.22f
        // A climbing player never presses a switch.
        return overlapsHorizontally && touchesSwitchSurface && !player.isClimbing
    }
}
