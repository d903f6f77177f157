package com.velvirio.pangrenovado.game.core

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import com.velvirio.pangrenovado.game.collision.CollisionSystem
import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BonusBall
import com.velvirio.pangrenovado.game.entities.Cannon
import com.velvirio.pangrenovado.game.entities.FloorSwitch
import com.velvirio.pangrenovado.game.entities.GroundEffect
import com.velvirio.pangrenovado.game.entities.Harpoon
import com.velvirio.pangrenovado.game.entities.Ladder
import com.velvirio.pangrenovado.game.entities.Obstacle
import com.velvirio.pangrenovado.game.entities.Pickup
import com.velvirio.pangrenovado.game.entities.Platform
import com.velvirio.pangrenovado.game.entities.Player
import com.velvirio.pangrenovado.game.entities.SceneDecoration
import com.velvirio.pangrenovado.game.entities.ScorePopup
import com.velvirio.pangrenovado.game.entities.ShurikenShot
import com.velvirio.pangrenovado.game.entities.SprayShot
import com.velvirio.pangrenovado.game.entities.TriangleBlocker
import com.velvirio.pangrenovado.game.entities.WeaponType
import com.velvirio.pangrenovado.game.input.InputState
import com.velvirio.pangrenovado.game.level.LevelManager
import com.velvirio.pangrenovado.game.progress.CheckpointMode
import com.velvirio.pangrenovado.game.render.EntityRenderer
import com.velvirio.pangrenovado.game.render.EnvironmentRenderer
import kotlin.math.abs
import kotlin.math.pow

class GameWorld {
    private val environmentRenderer = EnvironmentRenderer()
    private lateinit var entityRenderer: EntityRenderer

    private var state: GameState = GameState.START
    private var score: Int = 0
    /**
     * Null means the level has no time limit, and the countdown is skipped entirely.
     */
    private var levelTimeRemainingSeconds: Float? = null
    private var awaitingMilestoneHeart: Boolean = false
    private var ballsFrozenTimer: Float = 0f
    private var antiGravityAllBallsTimer: Float = 0f
    private var ladderRelatchCooldown: Float = 0f

    private var worldWidth: Int = 0
    private var worldHeight: Int = 0
    private var checkpointLevelIndex: Int = 0
    private lateinit var checkpointMode: CheckpointMode

    private lateinit var inputState: InputState
    private lateinit var player: Player
    private lateinit var balls: MutableList<Ball>
    private lateinit var harpoons: MutableList<Harpoon>
    private lateinit var sprayShots: MutableList<SprayShot>
    private lateinit var shurikenShots: MutableList<ShurikenShot>
    private lateinit var levelManager: LevelManager
    private lateinit var platforms: MutableList<Platform>
    private lateinit var ladders: MutableList<Ladder>
    private lateinit var cannons: MutableList<Cannon>
    private lateinit var floorSwitches: MutableList<FloorSwitch>
    private lateinit var obstacles: MutableList<Obstacle>
    private lateinit var decorations: MutableList<SceneDecoration>
    private lateinit var scorePopups: MutableList<ScorePopup>
    private lateinit var pickups: MutableList<Pickup>
    private lateinit var bonusBalls: MutableList<BonusBall>
    private lateinit var triangleBlockers: List<TriangleBlocker>
    private lateinit var groundEffects: MutableList<GroundEffect>

    private val movementControlRect = RectF()
    private val ladderControlRect = RectF()
    private val pauseControlRect = RectF()
    private val weaponControlRect = RectF()
    private val fireControlRect = RectF()
    private val movementKnobRect = RectF()

    private var movementStickVisible: Boolean = true

    fun startGame() {
        // Balls must already be initialised. The level is loaded only when none exist, so a world
        // that already holds balls keeps them.
        if (balls.isEmpty()) {
            loadCurrentLevel()
        }
        state = GameState.RUNNING
    }

    fun pauseGame() {
        if (state == GameState.RUNNING) state = GameState.PAUSED
    }

    fun resumeGame() {
        if (state == GameState.PAUSED) state = GameState.RUNNING
    }

    fun update(deltaTime: Float) {
        // Only RUNNING advances the world, so all timers below stop while paused, on the start
        // screen or after game over.
        if (state != GameState.RUNNING) return

        // Every timer here is in seconds, like deltaTime, and is clamped at zero so "> 0f" checks
        // stay meaningful.
        if (ballsFrozenTimer > 0f) {
            ballsFrozenTimer -= deltaTime
            if (ballsFrozenTimer < 0f) ballsFrozenTimer = 0f
        }

        if (antiGravityAllBallsTimer > 0f) {
            antiGravityAllBallsTimer -= deltaTime
            if (antiGravityAllBallsTimer < 0f) antiGravityAllBallsTimer = 0f
        }

        if (ladderRelatchCooldown > 0f) {
            ladderRelatchCooldown -= deltaTime
            if (ladderRelatchCooldown < 0f) ladderRelatchCooldown = 0f
        }

        // — La cuenta atrás del nivel se pausa mientras se espera el corazón
        // de hito o mientras las bolas están congeladas.
        val levelTimer = levelTimeRemainingSeconds
        if (!awaitingMilestoneHeart && ballsFrozenTimer <= 0f && levelTimer != null) {
            // The timer is clamped at zero. Reaching zero ends the run, drops held input, and
            // returns before any entity moves this frame.
            val nextLevelTimer = (levelTimer - deltaTime).coerceAtLeast(0f)
            levelTimeRemainingSeconds = nextLevelTimer
            if (nextLevelTimer <= 0f) {
                state = GameState.GAME_OVER
                clearMovementInput()
                return
            }
        }

        player.nearLadder = ladders.any { ladder -> CollisionSystem.isPlayerNearLadder(player, ladder, groundTop) }
        player.moveDirection = inputState.horizontalDirection()
        player.verticalDirection = inputState.verticalDirection()

        updatePlatforms(deltaTime)
        updatePlayerClimbingState()
        player.update(deltaTime, worldWidth, 340f, currentGroundSpeedMultiplier())
        // Order matters: the platform carry is added after the player's own movement, blockers and
        // obstacles push the player out next, and the standing height is taken last from the
        // corrected position.
        applyMovingPlatformCarry()
        resolvePlayerBlockerCollision()
        resolvePlayerObstacleCollision()
        // While climbing, the ladder sets the player's height, so ground and platform support is
        // not applied.
        if (!player.isClimbing) {
            player.bottomY = resolvePlayerSupportY()
        }
        // This is recomputed after movement and support resolution, so input and drawing this
        // frame see the player's new position. The earlier value only feeds climbing-state
        // decisions made before moving.
        player.nearLadder = ladders.any { ladder -> CollisionSystem.isPlayerNearLadder(player, ladder, groundTop) }

        updateHarpoons(deltaTime)
        updateSprayShots(deltaTime)
        updateShurikenShots(deltaTime)
        updateObstacles(deltaTime)
        updateCannonsAndSwitches(deltaTime)
        updatePendingBallSpawns(deltaTime)
        updatePendingPickupSpawns(deltaTime)
        updateBalls(deltaTime)
        updateRandomPickupSpawns(deltaTime)
        updatePickups(deltaTime)
        updateBonusBalls(deltaTime)
        updateTriangleBlockers(deltaTime)
        updateGroundEffects(deltaTime)
        updateScorePopups(deltaTime)
        // Collisions and pickups are handled only after every entity has moved, so they test
        // end-of-frame positions.
        resolveHarpoonPlatformCollisions()
        resolveHarpoonPickupCollisions()
        resolveHarpoonBallCollisions()
        resolveSprayShotBallCollisions()
        handlePickupCollection()
        handleBonusBallCollection()
        handlePlatformReachRewards()
        handlePlayerObstacleCollision()
        handlePlayerTriangleBlockerCollision()
        handlePlayerBallCollision()
    }

    fun render(canvas: Canvas) {
        // Until a size is known nothing else is drawn, and the entity lists are not read.
        if (worldWidth == 0 || worldHeight == 0) {
            canvas.drawColor(Color.BLACK)
            return
        }

        // — Copia de cada lista mutable antes de dibujar, para no iterar
        // directamente las listas que la lógica del juego modifica. Las capas
        // del fondo del mapa van primero; los overlays, al final.
        val immutableDecorations = decorations.toList()
        val immutablePlatforms = platforms.toList()
        val immutableLadders = ladders.toList()
        val immutableCannons = cannons.toList()
        val immutableFloorSwitches = floorSwitches.toList()
        val immutableObstacles = obstacles.toList()
        val immutableBalls = balls.toList()
        val immutableHarpoons = harpoons.toList()
        val immutableSprayShots = sprayShots.toList()
        val immutableShurikenShots = shurikenShots.toList()
        val immutablePickups = pickups.toList()
        val immutableBonusBalls = bonusBalls.toList()
        val immutableBlockers = triangleBlockers.toList()
        val immutableGroundEffects = groundEffects.toList()
        val immutablePopups = scorePopups.toList()

        environmentRenderer.drawBackground(canvas, worldWidth, worldHeight, groundTop)
        environmentRenderer.drawDecorations(canvas, immutableDecorations)
        environmentRenderer.drawPlatforms(canvas, immutablePlatforms)
        environmentRenderer.drawLadders(canvas, immutableLadders)
        environmentRenderer.drawCannons(canvas, immutableCannons)
        environmentRenderer.drawFloorSwitches(canvas, immutableFloorSwitches)
        environmentRenderer.drawObstacles(canvas, immutableObstacles)

        entityRenderer.drawPlayer(canvas, player, groundTop)
        for (ball in immutableBalls) {
            // Balls receive both the frozen flag and the remaining freeze time.
            entityRenderer.drawBall(canvas, ball, ballsFrozenTimer > 0f, ballsFrozenTimer)
        }
        entityRenderer.drawHarpoons(canvas, immutableHarpoons, groundTop)
        entityRenderer.drawSprayShots(canvas, immutableSprayShots)
        entityRenderer.drawShurikenShots(canvas, immutableShurikenShots)
        entityRenderer.drawPickups(canvas, immutablePickups)
        entityRenderer.drawBonusBalls(canvas, immutableBonusBalls)
        environmentRenderer.drawTriangleBlockers(canvas, immutableBlockers)
        environmentRenderer.drawGroundEffects(canvas, immutableGroundEffects)
        entityRenderer.drawPopups(canvas, immutablePopups)

        drawHud(canvas)
        drawControls(canvas)

        when (state) {
            GameState.START -> {
                drawCenteredOverlay(
                    canvas = canvas,
                    message = "TAP PARA EMPEZAR",
                    hint = "Pulsa para jugar",
                )
            }

            GameState.PAUSED -> {
                drawCenteredOverlay(
                    canvas = canvas,
                    message = "PAUSA",
                    hint = null,
                )
            }

            GameState.GAME_OVER -> {
                drawCenteredOverlay(
                    canvas = canvas,
                    message = "GAME OVER",
                    hint = "Pulsa para reiniciar",
                )
            }

            GameState.RUNNING -> Unit
        }
    }

    fun handlePrimaryAction() {
        when (state) {
            GameState.START -> startGame()
            // A tap after game over rebuilds the world rather than continuing the current one.
            GameState.GAME_OVER -> initializeWorld()
            GameState.PAUSED, GameState.RUNNING -> Unit
        }
    }

    fun clearMovementInput() {
        inputState.movingLeft = false
        inputState.movingRight = false
        inputState.climbingUp = false
        inputState.climbingDown = false
        inputState.clearFire()
        player.moveDirection = 0
        player.verticalDirection = 0
        // Clearing input also leaves the stick shown and recentres the knob, so a stale offset
        // cannot keep producing a direction.
        movementStickVisible = true
        centerMovementKnob()
    }

    fun currentRunSnapshot(): RunSnapshot {
        // After game over the snapshot restarts at the checkpoint with 3 lives. During a run it
        // keeps the current level and at least 1 life.
        if (state == GameState.GAME_OVER) {
            return RunSnapshot(
                checkpointLevelIndex,
                3,
                checkpointLevelIndex,
                checkpointMode,
            )
        }

        return RunSnapshot(
            levelManager.currentLevelIndex,
            player.lives.coerceAtLeast(1),
            checkpointLevelIndex,
            checkpointMode,
        )
    }

    fun isInsideMovementActivationArea(x: Float, y: Float): Boolean {
        // Left half and lower 55 % of the screen. On 1080×1920 that is x ≤ 540 and y ≥ 864.
        return x <= worldWidth * 0.50f && y >= worldHeight * 0.45f
    }

    fun startFloatingMovementStick(x: Float, y: Float) {
        movementStickVisible = true
        ensureMovementStickInitialized()
        snapMovementKnobToward(x, y)
    }

    fun updateFloatingMovementStick(x: Float, y: Float) {
        if (!movementStickVisible) return

        ensureMovementStickInitialized()

        val knobRadius = movementKnobRect.width() * 0.5f
        // Knob travel is the control radius minus the knob radius minus a 6-pixel margin. For
        // example, a 200-wide control and an 80-wide knob give 100 - 40 - 6 = 54.
        val maxDistance = (movementControlRect.width() * 0.5f) - knobRadius - 6f
        val clampedCenterX = movementControlRect.centerX()
        var clampedCenterY = movementControlRect.centerY()

        // Cuando el dedo pasa del 75 % del recorrido máximo, el centro del stick
        // se desplaza una parte de ese exceso hacia el dedo, sin salir de la zona
        // de activación.

        val offsetFromStartX = x - clampedCenterX
        val offsetFromStartY = y - clampedCenterY
        val distanceFromStart = kotlin.math.sqrt(
            offsetFromStartX * offsetFromStartX + offsetFromStartY * offsetFromStartY,
        )
        val followStartDistance = maxDistance * 0.75f
        if (distanceFromStart > followStartDistance && distanceFromStart > 0f) {

            // Example: maxDistance 54 means following starts at 40.5. A finger at 100 moves the
            // centre (100 - 40.5) × 0.18 ≈ 10.7 toward it, and the clamps keep the control inside
            // the left half and below 45 % of the height.
            val followStep = (distanceFromStart - followStartDistance) * 0.18f
            val followRatio = followStep / distanceFromStart
            val followCenterX = (clampedCenterX + offsetFromStartX * followRatio).coerceIn(
                movementControlRect.width() * 0.5f + 12f,
                worldWidth * 0.5f - movementControlRect.width() * 0.5f - 12f,
            )
            val followCenterY = (clampedCenterY + offsetFromStartY * followRatio).coerceIn(
                worldHeight * 0.45f + movementControlRect.width() * 0.5f,
                worldHeight - movementControlRect.width() * 0.5f - 12f,
            )
            movementControlRect.set(
                followCenterX - movementControlRect.width() * 0.5f,
                followCenterY - movementControlRect.width() * 0.5f,
                followCenterX + movementControlRect.width() * 0.5f,
                followCenterY + movementControlRect.width() * 0.5f,
            )
            clampedCenterY = movementControlRect.centerY()
        }

        val offsetX = x - movementControlRect.centerX()
        val offsetY = y - clampedCenterY
        val distance = kotlin.math.sqrt(offsetX * offsetX + offsetY * offsetY)
        // Inside the travel radius the knob sits under the finger. Outside, it is scaled back onto
        // the circle: a distance of 108 with a max of 54 gives ratio 0.5.
        val ratio = if (distance <= maxDistance || distance == 0f) 1f else maxDistance / distance
        val knobCenterX = movementControlRect.centerX() + offsetX * ratio
        val knobCenterY = clampedCenterY + offsetY * ratio

        movementKnobRect.set(
            knobCenterX - knobRadius,
            knobCenterY - knobRadius,
            knobCenterX + knobRadius,
            knobCenterY + knobRadius,
        )
    }

    fun hideFloatingMovementStick() {
        movementStickVisible = true
        centerMovementKnob()
    }

    fun isInsideMovementControl(x: Float, y: Float): Boolean {
        if (!movementStickVisible) return false

        val radiusX = movementControlRect.width() * 0.5f
        val radiusY = movementControlRect.height() * 0.5f
        val dx = x - movementControlRect.centerX()
        val dy = y - movementControlRect.centerY()
        // Ellipse test on the normalised offsets; with a square control this is a circle of the
        // control's radius.
        return (dx * dx) / radiusX.pow(2) + (dy * dy) / radiusY.pow(2) <= 1f
    }

    fun isInsideLadderControl(x: Float, y: Float): Boolean {
        return (player.nearLadder || player.isClimbing) && ladderControlRect.contains(x, y)
    }

    fun isInsideFireControl(x: Float, y: Float): Boolean {
        // The fire hit area extends 22 % of the width and 20 % of the height beyond each side, so
        // a 100×100 button accepts a 144×140 region.
        val horizontalPadding = fireControlRect.width() * 0.22f
        val verticalPadding = fireControlRect.height() * 0.20f
        return x >= fireControlRect.left - horizontalPadding &&
            x <= fireControlRect.right + horizontalPadding &&
            y >= fireControlRect.top - verticalPadding &&
            y <= fireControlRect.bottom + verticalPadding
    }

    fun isInsideWeaponControl(x: Float, y: Float): Boolean = weaponControlRect.contains(x, y)

    fun isInsidePauseControl(x: Float, y: Float): Boolean = pauseControlRect.contains(x, y)

    fun movementDirectionFor(x: Float, y: Float): Int {
        if (!movementStickVisible) return 0

        // Direction comes from the knob's offset from the control centre, so it follows whatever
        // updateFloatingMovementStick last placed.
        val offsetX = movementKnobRect.centerX() - movementControlRect.centerX()
        val offsetY = movementKnobRect.centerY() - movementControlRect.centerY()
        val deadZone = movementControlRect.width() * 0.02f
        val verticalDeadZone = movementControlRect.height() * 0.11f
        // Near a ladder, a push that is mostly vertical (over 11 % of the height and 1.35 times
        // the horizontal offset) cancels walking, so a slightly diagonal drag climbs instead of
        // sliding off.
        val likelyVerticalIntent =
            (player.nearLadder || player.isClimbing) &&
                abs(offsetY) > verticalDeadZone &&
                abs(offsetY) > abs(offsetX) * 1.35f

        if (likelyVerticalIntent) return 0

        return when {
            offsetX < -deadZone -> -1
            offsetX > deadZone -> 1
            else -> 0
        }
    }

    fun movementVerticalDirectionFor(x: Float, y: Float): Int {
        if (!movementStickVisible) return 0
        if (!player.nearLadder && !player.isClimbing) return 0

        val verticalDeadZone = movementControlRect.height() * 0.045f
        val offsetX = movementKnobRect.centerX() - movementControlRect.centerX()
        val offsetY = movementKnobRect.centerY() - movementControlRect.centerY()

        if (abs(offsetY) <= verticalDeadZone) return 0
        // Both direction checks can fire at once. With a 200-high control, a knob offset of (16,
        // 20) passes here (20 > 9 and 20 > 16 × 1.15 = 18.4), giving vertical 1. In
        // movementDirectionFor, 20 is under the 22 vertical dead zone, so horizontal is also 1.
        if (abs(offsetY) > abs(offsetX) * 1.15f) {
            return when {
                // Screen y grows downward, so a knob above the centre gives -1.
                offsetY < -verticalDeadZone -> -1
                offsetY > verticalDeadZone -> 1
                else -> 0
            }
        }
        return 0
    }

    fun cycleWeapon() {
        player.weaponInventory.cycleNext()
    }

    fun unlockWeapon(weaponType: WeaponType) {
        // unlock returns false when the weapon is already owned, and a duplicate pickup then
        // scores 250 instead.
        val alreadyOwned = !player.weaponInventory.unlock(weaponType)
        if (alreadyOwned) {
            score += 250
        }
    }

    private fun updateHarpoons(deltaTime: Float) {
        // A fire tap is not consumed while the player is frozen.
        if (player.freezeTimer <= 0f && inputState.consumeFireTap()) {
            fireHarpoonIfPossible()
        }
        harpoons.forEach { harpoon ->
            if (!harpoon.active) return@forEach
            harpoon.update(deltaTime)
            // On reaching the top, a cable-trap harpoon anchors at y = 0 and stays active, while
            // any other harpoon is deactivated.
            if (!harpoon.anchoredToCeiling && harpoon.y <= 0f) {
                if (harpoon.isCableTrap) {
                    harpoon.anchorAt(0f)
                } else {
                    harpoon.active = false
                }
            }
        }
        // Inactive entries are removed after the loop, never inside forEach, which would fail
        // while iterating.
        harpoons.removeAll { !it.active }
    }

    private fun updateSprayShots(deltaTime: Float) {
        sprayShots.forEach { shot ->
            if (!shot.active) return@forEach
            shot.update(deltaTime)
            // Shots are dropped only once fully past an edge. The lower limit is the ground top,
            // not the world height.
            if (shot.y + shot.radius < 0f ||
                shot.x + shot.radius < 0f ||
                shot.x - shot.radius > worldWidth ||
                shot.y - shot.radius > groundTop
            ) {
                shot.active = false
                return@forEach
            }

            platforms.forEach { platform ->
                val horizontallyAligned =
                    shot.x + shot.radius >= platform.x && shot.x - shot.radius <= platform.x + platform.width
                val verticallyAligned =
                    shot.y + shot.radius >= platform.y && shot.y - shot.radius <= platform.y + platform.height
                if (horizontallyAligned && verticallyAligned) {
                    shot.active = false
                    return@forEach
                }
            }
        }
        sprayShots.removeAll { !it.active }
    }

    private fun updateShurikenShots(deltaTime: Float) {
        shurikenShots.forEach { shot ->
            if (!shot.active) return@forEach
            shot.update(deltaTime)

            // Each wall, ceiling or ground contact costs one bounce, and a corner hit costs two.
            // The shot is pushed back inside so the same contact is not counted again next frame.
            if (shot.x - shot.radius < 0f) {
                shot.x = shot.radius
                shot.velocityX = abs(shot.velocityX)
                shot.remainingBounces -= 1
            } else if (shot.x + shot.radius > worldWidth) {
                shot.x = worldWidth - shot.radius
                shot.velocityX = -abs(shot.velocityX)
                shot.remainingBounces -= 1
            }

            if (shot.y - shot.radius < 0f) {
                shot.y = shot.radius
                shot.velocityY = abs(shot.velocityY)
                shot.remainingBounces -= 1
            } else if (shot.y + shot.radius > groundTop) {
                shot.y = groundTop - shot.radius
                shot.velocityY = -abs(shot.velocityY)
                shot.remainingBounces -= 1
            }

            // A negative count means the allowed bounces are used up: with 2 left, the third
            // contact ends the shot.
            if (shot.remainingBounces < 0 || shot.remainingHits <= 0) {
                shot.active = false
            }
        }

        // Shot-ball collisions run three times per frame, all before inactive shots are removed.
        repeat(3) {
            resolveShurikenShotBallCollisions()
        }
        shurikenShots.removeAll { !it.active }
    }
}
