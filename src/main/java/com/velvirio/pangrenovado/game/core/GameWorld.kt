/*
 * Holds and advances the whole state of a ball-popping platform game and draws it onto an Android
 * Canvas. The host sets the surface size through onSurfaceChanged, passes touches through the
 * control hit tests and InputState, then calls update with each frame's elapsed seconds and render
 * afterwards. A run moves through START, RUNNING, PAUSED and GAME_OVER. loadCurrentLevel turns a
 * level's normalized spawn lists into pixel-sized entities. update moves each entity list in a
 * fixed order, then resolves hits in a second fixed pass. Level clears, lost lives and the level
 * timer feed back into LevelManager and the checkpoint fields, which decide where the next run
 * starts.
 */
package com.velvirio.pangrenovado.game.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.velvirio.pangrenovado.game.collision.CollisionSystem
import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BallBehavior
import com.velvirio.pangrenovado.game.entities.BallBreakEffect
import com.velvirio.pangrenovado.game.entities.BallChainEvent
import com.velvirio.pangrenovado.game.entities.BallChainEventType
import com.velvirio.pangrenovado.game.entities.BallCoreType
import com.velvirio.pangrenovado.game.entities.BallSize
import com.velvirio.pangrenovado.game.entities.BonusBall
import com.velvirio.pangrenovado.game.entities.Cannon
import com.velvirio.pangrenovado.game.entities.CannonPayloadType
import com.velvirio.pangrenovado.game.entities.FloorSwitch
import com.velvirio.pangrenovado.game.entities.GroundEffect
import com.velvirio.pangrenovado.game.entities.Harpoon
import com.velvirio.pangrenovado.game.entities.Ladder
import com.velvirio.pangrenovado.game.entities.LadderZone
import com.velvirio.pangrenovado.game.entities.Obstacle
import com.velvirio.pangrenovado.game.entities.ObstacleMotion
import com.velvirio.pangrenovado.game.entities.ObstacleType
import com.velvirio.pangrenovado.game.entities.Pickup
import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.entities.Platform
import com.velvirio.pangrenovado.game.entities.PlatformType
import com.velvirio.pangrenovado.game.entities.Player
import com.velvirio.pangrenovado.game.entities.PlayerState
import com.velvirio.pangrenovado.game.entities.SceneDecoration
import com.velvirio.pangrenovado.game.entities.ScorePopup
import com.velvirio.pangrenovado.game.entities.ShurikenShot
import com.velvirio.pangrenovado.game.entities.SprayShot
import com.velvirio.pangrenovado.game.entities.TriangleBlocker
import com.velvirio.pangrenovado.game.entities.WeaponType
import com.velvirio.pangrenovado.game.input.InputState
import com.velvirio.pangrenovado.game.level.BallSpawn
import com.velvirio.pangrenovado.game.level.LevelManager
import com.velvirio.pangrenovado.game.level.RandomPickupRule
import com.velvirio.pangrenovado.game.progress.CheckpointMode
import com.velvirio.pangrenovado.game.render.EntityRenderer
import com.velvirio.pangrenovado.game.render.EnvironmentRenderer
import com.velvirio.pangrenovado.game.render.GameAssets
import com.velvirio.pangrenovado.game.render.RenderMode
import com.velvirio.pangrenovado.game.render.ThemeRepository
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Holds the game world and its drawing in one object. The context may be null and is only passed
 * on to EntityRenderer.
 */
class GameWorld(context: Context? = null) {
    private companion object {
        /**
         * HUD panel sizes are fixed pixel values, unlike most of the layout in this class, which
         * scales with worldWidth and worldHeight.
         */
        const val HUD_LEFT_PANEL_WIDTH = 256f
        const val HUD_RIGHT_PANEL_WIDTH = 256f
        const val HUD_PANEL_HEIGHT = 126f
        const val HUD_PANEL_CORNER_RADIUS = 20f
    }

    private val gameAssets = GameAssets()
    private val environmentRenderer = EnvironmentRenderer()
    /**
     * Starts in SHAPES mode. setRenderMode swaps in a new EntityRenderer whenever the mode
     * changes.
     */
    private var renderMode: RenderMode = RenderMode.SHAPES
    private var entityRenderer = EntityRenderer(gameAssets, renderMode, context)
    /**
     * Kept so that setRenderMode can build a fresh EntityRenderer with the same context.
     */
    private val renderContext = context
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(16, 24, 32) }
    private val groundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(58, 78, 50) }
    private val hudTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 48f
    }
    private val hudLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(190, 210, 230)
        textSize = 28f
    }
    private val gameOverTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 72f
    }
    private val overlayPaint = Paint().apply { color = Color.argb(170, 0, 0, 0) }
    private val controlFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 255, 255, 255) }
    private val controlStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val controlTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 42f
    }
    private val hudPanelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 8, 14, 20) }
    private val hudAmmoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 138, 101)
        style = Paint.Style.FILL
    }
    private val hudAmmoEmptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(90, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val sprayBadgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(215, 255, 112, 67)
        style = Paint.Style.FILL
    }
    private val sprayBadgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 34f
    }
    private val popupPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 30f
    }
    private val frozenHudPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(129, 212, 250)
        textAlign = Paint.Align.CENTER
        textSize = 34f
    }
    /**
     * A scratch Rect reused by every text measurement in the draw methods, so its bounds are only
     * meaningful right after a getTextBounds call.
     */
    private val textBounds = Rect()
    /**
     * The control rects are refilled by updateControlRects during render. Until the first render
     * they are empty, so the touch hit tests that read them can't match real buttons before then.
     */
    private val movementControlRect = RectF()
    private val ladderControlRect = RectF()
    private val pauseControlRect = RectF()
    private val weaponControlRect = RectF()
    private val fireControlRect = RectF()
    private val leftHudPanelRect = RectF()
    private val rightHudPanelRect = RectF()
    /**
     * Holds the knob's position inside the stick. The direction helpers read the offset between
     * this rect's centre and movementControlRect's centre, not the raw touch point.
     */
    private val movementKnobRect = RectF()
    /**
     * Gates every stick query. When it is false, the stick hit test and both direction helpers
     * report no input.
     */
    private var movementStickVisible = true

    /**
     * Only this class changes the state. Callers move it through startGame, pauseGame, resumeGame
     * and handlePrimaryAction.
     */
    var state: GameState = GameState.START
        private set

    /**
     * Stays zero until onSurfaceChanged. initializeWorld and render both treat a zero size as
     * nothing to build or draw yet.
     */
    var worldWidth: Int = 0
        private set
    var worldHeight: Int = 0
        private set

    /**
     * Filled by the host's touch handling. update reads its directions every frame and consumes
     * its fire tap.
     */
    val inputState = InputState()
    val player = Player()
    /**
     * These lists are public and mutable. render draws from copies of them, and loadCurrentLevel
     * clears and refills them on every level change.
     */
    val balls = mutableListOf<Ball>()
    val harpoons = mutableListOf<Harpoon>()
    val sprayShots = mutableListOf<SprayShot>()
    val shurikenShots = mutableListOf<ShurikenShot>()
    val platforms = mutableListOf<Platform>()
    val ladders = mutableListOf<Ladder>()
    val cannons = mutableListOf<Cannon>()
    val floorSwitches = mutableListOf<FloorSwitch>()
    val obstacles = mutableListOf<Obstacle>()
    val decorations = mutableListOf<SceneDecoration>()
    val scorePopups = mutableListOf<ScorePopup>()
    val pickups = mutableListOf<Pickup>()
    val bonusBalls = mutableListOf<BonusBall>()
    val triangleBlockers = mutableListOf<TriangleBlocker>()
    val groundEffects = mutableListOf<GroundEffect>()

    private val levelManager = LevelManager()
    /**
     * Holds the per-level timers for random pickup rules, rebuilt on every level load.
     */
    private val randomPickupStates = mutableListOf<ActiveRandomPickupRule>()
    /**
     * Ball spawns with an activation delay wait here until their countdown reaches zero.
     */
    private val pendingBallSpawns = mutableListOf<PendingBallSpawn>()
    private val pendingPickupSpawns = mutableListOf<PendingPickupSpawn>()
    /**
     * The ladder the player is latched onto. It is cleared whenever climbing stops, and a ladder
     * that leaves the ladders list can't keep holding the player.
     */
    private var activeClimbingLadder: Ladder? = null
    /**
     * Seconds during which updatePlayerClimbingState won't latch onto a nearby ladder after a
     * dismount, so the same held input doesn't grab it again at once.
     */
    private var ladderRelatchCooldown = 0f
    /**
     * True while the milestone heart waits to be collected after the last ball falls. It stops the
     * level timer and blocks a second heart.
     */
    private var awaitingMilestoneHeart = false
    /**
     * Seconds left of the clock pickup's freeze. While it is positive, non-ceiling balls stop,
     * balls can't hurt the player and the level timer holds.
     */
    private var ballsFrozenTimer = 0f
    private var antiGravityAllBallsTimer = 0f
    /**
     * Null means the current level has no time limit. The HUD only shows a timer when this is set.
     */
    private var levelTimeRemainingSeconds: Float? = null
    private var score = 0
    /**
     * Decides which level a game over sends the player back to. See checkpointForLevelIndex.
     */
    private var checkpointMode = CheckpointMode.EVERY_10
    private var startingLives = 3
    private var startingLevelIndex = 0
    /**
     * The level that initializeWorld loads. loadCurrentLevel keeps it equal to the level being
     * played, and endRunAtCheckpoint moves it back to the checkpoint.
     */
    private var restartLevelIndex = 0
    private var checkpointLevelIndex = 0
    /**
     * Called with the new level index each time a level is cleared and a next level exists.
     */
    private var onLevelUnlocked: ((Int) -> Unit)? = null

    /**
     * The y of the ground surface, used as the bottom for everything standing on the floor.
     * Example: with a ground ratio of 0.1, a surface 1000 pixels high has its ground top at 900.
     */
    val groundTop: Float
        get() = worldHeight - groundHeight

    val groundHeight: Float
        get() = worldHeight * GameConfig.GROUND_HEIGHT_RATIO

    /**
     * Any size change rebuilds the whole world, so the run restarts from restartLevelIndex with
     * starting lives and score 0. A surface that comes back at the same size keeps the run.
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        if (width == worldWidth && height == worldHeight) return
        worldWidth = width
        worldHeight = height
        initializeWorld()
    }

    /**
     * The render mode is a constructor argument of EntityRenderer, so changing it means building a
     * new renderer rather than mutating the old one. The new one gets the current level's theme.
     */
    fun setRenderMode(mode: RenderMode) {
        renderMode = mode
        entityRenderer = EntityRenderer(gameAssets, renderMode, renderContext)
        entityRenderer.setTheme(ThemeRepository.get(levelManager.currentLevel().themeId))
    }

    /**
     * Stores the level that the next initializeWorld starts from, with 3 lives. The checkpoint is
     * derived using whatever checkpointMode is set at the time of the call. Nothing is rebuilt
     * until initializeWorld or onSurfaceChanged runs.
     */
    fun setStartingLevelIndex(levelIndex: Int) {
        // Negative indices become 0.
        val resolvedLevelIndex = levelIndex.coerceAtLeast(0)
        startingLevelIndex = resolvedLevelIndex
        restartLevelIndex = resolvedLevelIndex
        checkpointLevelIndex = checkpointForLevelIndex(resolvedLevelIndex)
        startingLives = 3
    }

    /**
     * Restores a saved run. Unlike setStartingLevelIndex, it takes the checkpoint index as given
     * instead of deriving it, and raises lives to at least 1. Like that method, it only stores
     * values for the next initializeWorld.
     */
    fun setStartingRun(
        levelIndex: Int,
        lives: Int,
        checkpointIndex: Int,
        checkpointMode: CheckpointMode
    ) {
        startingLevelIndex = levelIndex.coerceAtLeast(0)
        restartLevelIndex = startingLevelIndex
        checkpointLevelIndex = checkpointIndex.coerceAtLeast(0)
        this.checkpointMode = checkpointMode
        startingLives = lives.coerceAtLeast(1)
    }

    fun setOnLevelUnlockedListener(listener: ((Int) -> Unit)?) {
        onLevelUnlocked = listener
    }

    /**
     * Starts a fresh run. It clears every entity and timer, resets the player to the centre of the
     * ground with startingLives and only the basic weapon, zeroes the score, and loads the level
     * at restartLevelIndex in START state. It does nothing while the surface size is unknown, so
     * the setters can safely run before onSurfaceChanged.
     */
    fun initializeWorld() {
        if (worldWidth == 0 || worldHeight == 0) {
            return
        }
        // Drops held directions and any queued fire tap, so input from the previous run doesn't
        // carry into the new one.
        clearMovementInput()

        balls.clear()
        harpoons.clear()
        sprayShots.clear()
        shurikenShots.clear()
        platforms.clear()
        ladders.clear()
        cannons.clear()
        floorSwitches.clear()
        obstacles.clear()
        decorations.clear()
        scorePopups.clear()
        pickups.clear()
        bonusBalls.clear()
        triangleBlockers.clear()
        groundEffects.clear()
        randomPickupStates.clear()
        pendingBallSpawns.clear()
        pendingPickupSpawns.clear()
        ladderRelatchCooldown = 0f
        awaitingMilestoneHeart = false

        // The player's size is proportional to the surface. Every collision tolerance below that
        // uses player.width or player.height therefore scales with the screen too.
        player.width = worldWidth * GameConfig.PLAYER_WIDTH_RATIO
        player.height = worldHeight * GameConfig.PLAYER_HEIGHT_RATIO
        player.centerX = worldWidth * 0.5f
        player.moveDirection = 0
        player.verticalDirection = 0
        player.lives = startingLives
        player.isInvulnerable = false
        player.invulnerabilityTimer = 0f
        player.freezeTimer = 0f
        player.shieldImpactTimer = 0f
        // Shield layers and the temporary shield are reset only here, not on level load, so they
        // carry across levels within a run.
        player.shieldLayers = 0
        player.temporaryShieldTimer = 0f
        player.state = PlayerState.IDLE
        player.bottomY = groundTop
        player.isClimbing = false
        player.nearLadder = false
        activeClimbingLadder = null
        player.weaponInventory.reset(WeaponType.BASIC)

        score = 0
        ballsFrozenTimer = 0f
        antiGravityAllBallsTimer = 0f
        levelTimeRemainingSeconds = null
        // restartLevelIndex is either the chosen starting level or the checkpoint set by
        // endRunAtCheckpoint.
        levelManager.currentLevelIndex = restartLevelIndex
        loadCurrentLevel()
        state = GameState.START
    }

    /**
     * Replaces all level content with the current level's spawns, converting normalized 0–1 values
     * into pixels through worldWidth and worldHeight. Lives, shields, weapons and score are kept,
     * so the same method serves both run start and level advance. It also resets the level timer
     * and moves restartLevelIndex and the checkpoint to this level.
     */
    private fun loadCurrentLevel() {
        balls.clear()
        harpoons.clear()
        sprayShots.clear()
        shurikenShots.clear()
        platforms.clear()
        ladders.clear()
        cannons.clear()
        floorSwitches.clear()
        obstacles.clear()
        decorations.clear()
        scorePopups.clear()
        pickups.clear()
        bonusBalls.clear()
        triangleBlockers.clear()
        groundEffects.clear()
        ballsFrozenTimer = 0f
        antiGravityAllBallsTimer = 0f
        randomPickupStates.clear()
        pendingBallSpawns.clear()
        pendingPickupSpawns.clear()
        // Any climb or held direction is dropped, and the player is put back on the ground for the
        // new layout.
        player.isClimbing = false
        player.nearLadder = false
        activeClimbingLadder = null
        player.moveDirection = 0
        player.verticalDirection = 0
        player.bottomY = groundTop

        val currentLevel = levelManager.currentLevel()
        levelTimeRemainingSeconds = currentLevel.timeLimitSeconds
        // From here on, a game over returns to this level's checkpoint.
        restartLevelIndex = levelManager.currentLevelIndex
        checkpointLevelIndex = checkpointForLevelIndex(levelManager.currentLevelIndex)
        val theme = ThemeRepository.get(currentLevel.themeId)
        environmentRenderer.setTheme(theme)
        entityRenderer.setTheme(theme)

        // Both multipliers come from the level's difficultyFactor. The speed multiplier scales
        // each ball's starting horizontal speed. The split multiplier is passed to each Ball as
        // its difficultyFactor.
        val ballSpeedMultiplier = GameConfig.effectiveBallSpeedMultiplier(currentLevel.difficultyFactor)
        val splitSpeedMultiplier = GameConfig.effectiveBallSplitSpeedMultiplier(currentLevel.difficultyFactor)
        // Spawns with a positive activation delay are queued and counted down in
        // updatePendingBallSpawns. All other spawns appear at once.
        currentLevel.ballSpawns.forEach { spawn ->
            if (spawn.activationDelaySeconds > 0f) {
                pendingBallSpawns += PendingBallSpawn(spawn, spawn.activationDelaySeconds)
            } else {
                balls += createBallFromSpawn(
                    spawn = spawn,
                    ballSpeedMultiplier = ballSpeedMultiplier,
                    splitSpeedMultiplier = splitSpeedMultiplier
                )
            }
        }
        // Horizontal values scale with worldWidth and vertical ones with worldHeight. For example,
        // normalizedX 0.5 on a surface 1920 wide lands at x 960.
        currentLevel.platformSpawns.forEach { spawn ->
            platforms += Platform(
                x = worldWidth * spawn.normalizedX,
                y = worldHeight * spawn.normalizedY,
                width = worldWidth * spawn.normalizedWidth,
                height = worldHeight * spawn.normalizedHeight,
                type = spawn.type,
                rewardPickup = spawn.rewardPickup,
                rewardPickupOnReach = spawn.rewardPickupOnReach,
                motion = spawn.motion,
                travelDistanceX = worldWidth * spawn.normalizedTravelDistanceX,
                travelDistanceY = worldHeight * spawn.normalizedTravelDistanceY,
                speed = spawn.speed,
                triggerEventOnDestroy = spawn.triggerEventOnDestroy
            )
        }
        // Ladder width and rung spacing ignore the spawn's size fields and use fixed fractions of
        // the surface instead.
        currentLevel.ladderSpawns.forEach { spawn ->
            val ladderLeft = worldWidth * spawn.normalizedX
            val ladderTop = worldHeight * spawn.normalizedY
            val requestedHeight = worldHeight * spawn.normalizedHeight
            // Keep the ladder's foot above the ground, but never shorter than a minimum climbable height.
            val maxAllowedHeight = (groundTop - player.height * GameConfig.LADDER_BOTTOM_GAP_FACTOR - ladderTop).coerceAtLeast(player.height * 0.8f)
            ladders += Ladder(
                x = ladderLeft,
                y = ladderTop,
                width = worldWidth * 0.05f,
                height = min(requestedHeight, maxAllowedHeight),
                rungSpacing = worldHeight * 0.025f
            )
        }
        // Cannons are built with positional arguments, so the order must match Cannon's
        // constructor. Every cannon gets the same cooldown from GameConfig.
        currentLevel.cannonSpawns.forEach { spawn ->
            cannons += Cannon(
                worldWidth * spawn.normalizedX,
                worldHeight * spawn.normalizedY,
                worldWidth * spawn.normalizedWidth,
                worldHeight * spawn.normalizedHeight,
                spawn.triggerId,
                spawn.payloadType,
                spawn.directionX,
                spawn.directionY,
                GameConfig.CANNON_COOLDOWN_SECONDS,
                spawn.activationDelaySeconds,
                spawn.activeDurationSeconds,
                spawn.maxShots,
                spawn.activationEventId,
                spawn.sequenceIndex,
                spawn.effectDurationSeconds
            )
        }
        // The switch is shrunk by FLOOR_SWITCH_SIZE_SCALE around the centre of its spawn box.
        // Example: worldWidth 1000, normalizedWidth 0.1 and a scale of 0.5 give a switch 50 wide,
        // shifted right by (100 − 50) / 2 = 25.
        currentLevel.floorSwitchSpawns.forEach { spawn ->
            val switchWidth = worldWidth * spawn.normalizedWidth * GameConfig.FLOOR_SWITCH_SIZE_SCALE
            val switchHeight = worldHeight * spawn.normalizedHeight * GameConfig.FLOOR_SWITCH_SIZE_SCALE
            val switchX = worldWidth * spawn.normalizedX + (worldWidth * spawn.normalizedWidth - switchWidth) * 0.5f
            // The top is pulled up when needed, so the switch's bottom never sits below groundTop.
            val switchTop = min(
                worldHeight * spawn.normalizedY,
                groundTop - switchHeight
            )
            floorSwitches += FloorSwitch(
                x = switchX,
                y = switchTop,
                width = switchWidth,
                height = switchHeight,
                triggerId = spawn.triggerId,
                activationDelaySeconds = spawn.activationDelaySeconds,
                activeDurationSeconds = spawn.activeDurationSeconds,
                activationEventId = spawn.activationEventId,
                retriggerCooldownSeconds = spawn.retriggerCooldownSeconds
            )
        }
        // An obstacle's travel distance scales with worldHeight only, whatever direction it moves
        // in.
        currentLevel.obstacleSpawns.forEach { spawn ->
            obstacles += Obstacle(
                x = worldWidth * spawn.normalizedX,
                y = worldHeight * spawn.normalizedY,
                width = worldWidth * spawn.normalizedWidth,
                height = worldHeight * spawn.normalizedHeight,
                type = spawn.type,
                motion = spawn.motion,
                travelDistance = worldHeight * spawn.normalizedTravelDistance,
                speed = spawn.speed,
                startsExtended = spawn.startsExtended
            )
        }
        currentLevel.decorationSpawns.forEach { spawn ->
            decorations += SceneDecoration(
                x = worldWidth * spawn.normalizedX,
                y = worldHeight * spawn.normalizedY,
                width = worldWidth * spawn.normalizedWidth,
                height = worldHeight * spawn.normalizedHeight,
                type = spawn.type
            )
        }
        // Each rule starts with a random first wait, drawn from its own interval range.
        randomPickupStates += currentLevel.randomPickupRules.map { rule ->
            ActiveRandomPickupRule(rule, randomPickupInterval(rule))
        }
        // Timed pickups count down in updatePendingPickupSpawns and are then created through
        // spawnRandomPickup.
        pendingPickupSpawns += currentLevel.timedPickupSpawns.map { spawn ->
            PendingPickupSpawn(spawn.pickupType, spawn.activationDelaySeconds)
        }
    }

    /**
     * Switches to RUNNING. The level is reloaded when no ball is on the field. A level whose balls
     * all have activation delays also has an empty list at this point, so it gets rebuilt, which
     * restarts its pending spawns and timers.
     */
    fun startGame() {
        if (balls.isEmpty()) {
            loadCurrentLevel()
        }
        state = GameState.RUNNING
    }

    /**
     * Only RUNNING can be paused and only PAUSED can be resumed. Other states ignore these calls.
     */
    fun pauseGame() {
        if (state == GameState.RUNNING) state = GameState.PAUSED
    }

    fun resumeGame() {
        if (state == GameState.PAUSED) state = GameState.RUNNING
    }

    /**
     * Advances one frame by deltaTime seconds, and only in RUNNING. The order matters: timers
     * first, then player movement and support, then each entity list, then the hit checks, so
     * collisions are tested against this frame's positions. Each hit check after the entity
     * updates acts on at most one pair per frame; only the shuriken pass runs several times.
     */
    fun update(deltaTime: Float) {
        if (state != GameState.RUNNING) return

        // Each timer is clamped at zero, so later checks for a positive value see exactly zero
        // once it runs out.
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
            val nextLevelTimer = (levelTimer - deltaTime).coerceAtLeast(0f)
            levelTimeRemainingSeconds = nextLevelTimer
            // Reaching zero ends the run the same way as losing the last life. The return skips
            // the rest of the frame.
            if (nextLevelTimer <= 0f) {
                endRunAtCheckpoint()
                return
            }
        }

        // Computed before movement, so climbing input uses the current position. It is computed
        // again afterwards, so the HUD and controls see where the player ended up.
        player.nearLadder = ladders.any { ladder -> CollisionSystem.isPlayerNearLadder(player, ladder, groundTop) }
        player.moveDirection = inputState.horizontalDirection()
        player.verticalDirection = inputState.verticalDirection()

        // Platforms move first, so the carry and support steps below use their updated positions
        // and deltaX.
        updatePlatforms(deltaTime)
        updatePlayerClimbingState()
        player.update(deltaTime, worldWidth, GameConfig.PLAYER_CLIMB_SPEED, currentGroundSpeedMultiplier())
        applyMovingPlatformCarry()
        resolvePlayerBlockerCollision()
        resolvePlayerObstacleCollision()
        // When not climbing, the player snaps straight onto the highest surface within reach
        // instead of falling. See resolvePlayerSupportY.
        if (!player.isClimbing) {
            player.bottomY = resolvePlayerSupportY()
        }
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
        // Harpoons are tested against platforms before balls. A harpoon that breaks a platform is
        // therefore gone before it can also hit a ball this frame.
        resolveHarpoonPlatformCollisions()
        resolveHarpoonPickupCollisions()
        resolveHarpoonBallCollisions()
        resolveSprayShotBallCollisions()
        handlePickupCollection()
        handleBonusBallCollection()
        handlePlatformReachRewards()
        handlePlayerObstacleCollision()
        handlePlayerTriangleBlockerCollision()
        // Ball damage is checked last, after harpoons and shots have already removed any ball they
        // hit this frame.
        handlePlayerBallCollision()
    }

    /**
     * Draws the frame back to front: background and level scenery, then the player and moving
     * entities, then the HUD and touch controls, and finally a full-screen overlay for every state
     * except RUNNING. Before the first size is known, it only clears the canvas to black.
     */
    fun render(canvas: Canvas) {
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

        // The player is drawn before the balls, so a ball overlapping the player covers it.
        entityRenderer.drawPlayer(canvas, player, groundTop)
        for (ball in immutableBalls) {
            entityRenderer.drawBall(canvas, ball, ballsFrozenTimer > 0f, ballsFrozenTimer)
        }
        entityRenderer.drawHarpoons(canvas, immutableHarpoons, groundTop)
        entityRenderer.drawSprayShots(canvas, immutableSprayShots)
        entityRenderer.drawShurikenShots(canvas, immutableShurikenShots)
        entityRenderer.drawPickups(canvas, immutablePickups)
        entityRenderer.drawBonusBalls(canvas, immutableBonusBalls)
        // Triangle blockers and ground effects use the environment renderer, but are drawn after
        // the entity layers.
        environmentRenderer.drawTriangleBlockers(canvas, immutableBlockers)
        environmentRenderer.drawGroundEffects(canvas, immutableGroundEffects)
        entityRenderer.drawPopups(canvas, immutablePopups)

        drawHud(canvas)
        // drawControls also recomputes the control rects used by the touch hit tests, so those
        // tests follow the layout of the last rendered frame.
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

    /**
     * Handles a tap outside the controls. From START it starts the level. After GAME_OVER it
     * rebuilds the world at the checkpoint and lands back in START, so playing again takes a
     * second tap.
     */
    fun handlePrimaryAction() {
        when (state) {
            GameState.START -> startGame()
            GameState.GAME_OVER -> initializeWorld()
            GameState.PAUSED, GameState.RUNNING -> Unit
        }
    }

    /**
     * Releases every held direction and any pending fire tap, and puts the knob back in the middle
     * of the stick. It is called on each state change that stops play.
     */
    fun clearMovementInput() {
        inputState.movingLeft = false
        inputState.movingRight = false
        inputState.climbingUp = false
        inputState.climbingDown = false
        inputState.clearFire()
        player.moveDirection = 0
        player.verticalDirection = 0
        movementStickVisible = true
        centerMovementKnob()
    }

    /**
     * Describes the run for saving. After a game over it points at the checkpoint with 3 lives,
     * which matches what the next initializeWorld will load. Otherwise it reports the current
     * level and the current lives, raised to at least 1.
     */
    fun currentRunSnapshot(): RunSnapshot {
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

    /**
     * The stick only starts from a touch in the left half of the screen and the lower 55 % of its
     * height.
     */
    fun isInsideMovementActivationArea(x: Float, y: Float): Boolean {
        return x <= worldWidth * 0.50f && y >= worldHeight * 0.45f
    }

    /**
     * A new touch shows the stick where it already is and snaps the knob toward the finger. If no
     * render has built the stick layout yet, it is created first.
     */
    fun startFloatingMovementStick(x: Float, y: Float) {
        movementStickVisible = true
        ensureMovementStickInitialized()
        snapMovementKnobToward(x, y)
    }

    /**
     * Moves the knob with a dragged finger, limited to maxDistance from the stick centre. Past 75
     * % of that limit, the stick itself creeps toward the finger. Example with a stick 200 wide:
     * the knob radius is 34, maxDistance is 100 − 34 − 6 = 60, and following begins at 45. A
     * finger 100 away moves the centre (100 − 45) × 0.18 = 9.9 toward it, and the knob then stops
     * 60 from the new centre, unless the clamps below hold the centre back.
     */
    fun updateFloatingMovementStick(x: Float, y: Float) {
        if (!movementStickVisible) return

        ensureMovementStickInitialized()

        val knobRadius = movementKnobRect.width() * 0.5f
        // The 6-pixel gap keeps the knob's edge inside the ring.
        val maxDistance = (movementControlRect.width() * 0.5f) - knobRadius - 6f
        val clampedCenterX = movementControlRect.centerX()
        var clampedCenterY = movementControlRect.centerY()

        // Cuando el dedo pasa del 75 % del recorrido máximo, el centro del stick
        // se desplaza una parte de ese exceso hacia el dedo, sin salir de la zona
        // de activación.

        val offsetFromStartX = x - clampedCenterX
        val offsetFromStartY = y - clampedCenterY
        val distanceFromStart = sqrt(
            offsetFromStartX * offsetFromStartX + offsetFromStartY * offsetFromStartY,
        )
        val followStartDistance = maxDistance * 0.75f
        if (distanceFromStart > followStartDistance && distanceFromStart > 0f) {

            val followStep = (distanceFromStart - followStartDistance) * 0.18f
            val followRatio = followStep / distanceFromStart
            // These bounds keep the whole ring inside the left half of the screen and below 45 %
            // of its height, which matches isInsideMovementActivationArea. Width is used for both
            // axes because the ring is square.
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
        val distance = sqrt(offsetX * offsetX + offsetY * offsetY)
        // Within reach, the knob stays under the finger. Farther touches are scaled back onto the
        // maxDistance circle along the finger's direction.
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

    /**
     * Tests the point against the ellipse that fills the stick's bounds: (dx/rx)² + (dy/ry)² ≤ 1.
     * Example with radius 100: a point 60 right and 80 down gives 0.36 + 0.64 = 1, which lies
     * exactly on the edge and counts as inside.
     */
    fun isInsideMovementControl(x: Float, y: Float): Boolean {
        if (!movementStickVisible) return false

        val radiusX = movementControlRect.width() * 0.5f
        val radiusY = movementControlRect.height() * 0.5f
        val dx = x - movementControlRect.centerX()
        val dy = y - movementControlRect.centerY()
        return (dx * dx) / radiusX.pow(2) + (dy * dy) / radiusY.pow(2) <= 1f
    }

    /**
     * The ladder control only accepts touches while the player can climb, either near a ladder or
     * already on one.
     */
    fun isInsideLadderControl(x: Float, y: Float): Boolean {
        return (player.nearLadder || player.isClimbing) && ladderControlRect.contains(x, y)
    }

    /**
     * Also accepts touches in a margin around the button: 22 % of its width on each side and 20 %
     * of its height above and below. For a 208 × 160 button, that adds about 46 and 32 pixels.
     */
    fun isInsideFireControl(x: Float, y: Float): Boolean {
        val horizontalPadding = fireControlRect.width() * 0.22f
        val verticalPadding = fireControlRect.height() * 0.20f
        return x >= fireControlRect.left - horizontalPadding &&
            x <= fireControlRect.right + horizontalPadding &&
            y >= fireControlRect.top - verticalPadding &&
            y <= fireControlRect.bottom + verticalPadding
    }

    fun isInsideWeaponControl(x: Float, y: Float): Boolean = weaponControlRect.contains(x, y)

    fun isInsidePauseControl(x: Float, y: Float): Boolean = pauseControlRect.contains(x, y)

    /**
     * Gives the horizontal direction from the knob's current offset, not from the x and y passed
     * in, so the stick methods must have placed the knob first. A dead zone of 2 % of the stick
     * width separates left, none and right. Near a ladder, a clearly vertical push returns 0, so
     * climbing doesn't also walk.
     */
    fun movementDirectionFor(x: Float, y: Float): Int {
        if (!movementStickVisible) return 0

        val offsetX = movementKnobRect.centerX() - movementControlRect.centerX()
        val offsetY = movementKnobRect.centerY() - movementControlRect.centerY()
        val deadZone = movementControlRect.width() * 0.02f
        val verticalDeadZone = movementControlRect.height() * 0.11f
        // A push counts as vertical when its vertical offset exceeds 11 % of the stick height and
        // 1.35 times the horizontal offset. Example with a stick 200 high: an offset of (10, −30)
        // beats both 22 and 13.5, so horizontal movement is 0.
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

    /**
     * Returns −1 for up and 1 for down, since screen y grows downward, and 0 away from ladders.
     * Its dead zone (4.5 %) and ratio (1.15) are looser than movementDirectionFor's. On a stick
     * 200 high, an offset of (10, −30) therefore gives −1 here while the horizontal result is 0.
     */
    fun movementVerticalDirectionFor(x: Float, y: Float): Int {
        if (!movementStickVisible) return 0
        if (!player.nearLadder && !player.isClimbing) return 0

        val verticalDeadZone = movementControlRect.height() * 0.045f
        val offsetX = movementKnobRect.centerX() - movementControlRect.centerX()
        val offsetY = movementKnobRect.centerY() - movementControlRect.centerY()

        if (abs(offsetY) <= verticalDeadZone) return 0
        if (abs(offsetY) > abs(offsetX) * 1.15f) {
            return when {
                offsetY < -verticalDeadZone -> -1
                offsetY > verticalDeadZone -> 1
                else -> 0
            }
        }
        return 0
    }

    /**
     * Delegates to the inventory, which decides which weapons can be selected.
     */
    fun cycleWeapon() {
        player.weaponInventory.cycleNext()
    }

    /**
     * unlock returns false for a weapon the player already owns. A duplicate weapon pickup is paid
     * out as 250 points instead.
     */
    fun unlockWeapon(weaponType: WeaponType) {
        val alreadyOwned = !player.weaponInventory.unlock(weaponType)
        if (alreadyOwned) {
            score += 250
        }
    }

    /**
     * Fires on a queued tap unless the player is frozen after a hit. While frozen, consumeFireTap
     * is not called, so the tap is not taken this frame. A harpoon that reaches the top of the
     * screen either anchors there, for the cable trap, or disappears.
     */
    private fun updateHarpoons(deltaTime: Float) {
        if (player.freezeTimer <= 0f && inputState.consumeFireTap()) {
            fireHarpoonIfPossible()
        }
        harpoons.forEach { harpoon ->
            if (!harpoon.active) return@forEach
            harpoon.update(deltaTime)
            if (!harpoon.anchoredToCeiling && harpoon.y <= 0f) {
                if (harpoon.isCableTrap) {
                    harpoon.anchorAt(0f)
                } else {
                    harpoon.active = false
                }
            }
        }
        // Removal happens after the loop, never inside forEach, so the list isn't changed while it
        // is being iterated.
        harpoons.removeAll { !it.active }
    }

    /**
     * Moves each spray shot and drops it once it fully leaves the screen on any side, with the
     * ground as the bottom edge. A shot is also dropped when it touches any platform, whatever the
     * platform's type.
     */
    private fun updateSprayShots(deltaTime: Float) {
        sprayShots.forEach { shot ->
            if (!shot.active) return@forEach
            shot.update(deltaTime)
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
                    // This return only ends the lambda for the current platform, so later
                    // platforms are still checked. The shot is already inactive and is removed
                    // below.
                    return@forEach
                }
            }
        }
        sprayShots.removeAll { !it.active }
    }

    /**
     * Moves shuriken shots and reflects them off the walls, ceiling and ground, spending one
     * bounce per reflection; hitting a corner can spend two in one frame. A shot dies when its
     * bounces fall below zero or its hits reach zero. With 2 bounces, a shot survives two
     * reflections and dies on the third.
     */
    private fun updateShurikenShots(deltaTime: Float) {
        shurikenShots.forEach { shot ->
            if (!shot.active) return@forEach
            shot.update(deltaTime)

            if (shot.x - shot.radius < 0f) {
                // The position is pushed back inside before the velocity flips, so the same
                // contact isn't counted again next frame.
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

            if (shot.remainingBounces < 0 || shot.remainingHits <= 0) {
                shot.active = false
            }
        }

        // Each call resolves at most one shot–ball pair. Three passes allow up to three hits per
        // frame, for example when several shots meet balls at once.
        repeat(3) {
            resolveShurikenShotBallCollisions()
        }
        shurikenShots.removeAll { !it.active }
    }

    /**
     * Moves every ball, then bounces it off platforms, obstacles and the world bounds in that
     * order, passing a minimum bounce height proportional to the player's height. During a freeze,
     * only balls stuck to the ceiling move. Chain events are handled after all balls have moved.
     */
    private fun updateBalls(deltaSeconds: Float) {
        val minimumBounceHeight = player.height * GameConfig.BALL_MIN_BOUNCE_PLAYER_HEIGHT_FACTOR

        balls.forEach { ball ->
            if (antiGravityAllBallsTimer > 0f && !ball.attachedToCeiling) {
                ball.activateTemporaryInvertedGravity(antiGravityAllBallsTimer)
            }
            if (ballsFrozenTimer > 0f && !ball.attachedToCeiling) {
                return@forEach
            }
            ball.update(deltaSeconds, worldWidth, groundTop)
            platforms.forEach { platform ->
                CollisionSystem.resolveBallPlatformCollision(
                    ball = ball,
                    platform = platform,
                    minimumBounceHeight = minimumBounceHeight,
                    gravity = GameConfig.BALL_GRAVITY,
                    bounceBoostFactor = GameConfig.BALL_BOUNCE_BOOST_FACTOR
                )
            }
            obstacles.forEach { obstacle ->
                CollisionSystem.resolveBallObstacleCollision(
                    ball = ball,
                    obstacle = obstacle,
                    minimumBounceHeight = minimumBounceHeight,
                    gravity = GameConfig.BALL_GRAVITY,
                    bounceBoostFactor = GameConfig.BALL_BOUNCE_BOOST_FACTOR
                )
            }
            CollisionSystem.resolveBallWorldCollision(
                ball = ball,
                worldWidth = worldWidth,
                groundTop = groundTop,
                minimumBounceHeight = minimumBounceHeight,
                gravity = GameConfig.BALL_GRAVITY,
                bounceBoostFactor = GameConfig.BALL_BOUNCE_BOOST_FACTOR
            )
        }

        // Iterates over a copy because chain events add balls. After the first call has used the
        // frame's time, updateChainEvent(0f) is called repeatedly until it returns null, so every
        // event due this frame is handled in the same frame.
        balls.toList().forEach { ball ->
            var chainEvent = ball.updateChainEvent(deltaSeconds)
            while (chainEvent != null) {
                handleBallChainEvent(chainEvent)
                chainEvent = ball.updateChainEvent(0f)
            }
        }
    }

    /**
     * Counts each delayed ball spawn down and creates the ball once its time runs out. Ready
     * entries are collected first and removed afterwards, so the pending list isn't changed while
     * it is being iterated. Speed multipliers are read from the current level at the moment of
     * spawning.
     */
    private fun updatePendingBallSpawns(deltaSeconds: Float) {
        if (pendingBallSpawns.isEmpty()) return
        val effectiveBallSpeedMultiplier = GameConfig.effectiveBallSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        val effectiveBallSplitSpeedMultiplier = GameConfig.effectiveBallSplitSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        val readyToSpawn = mutableListOf<PendingBallSpawn>()
        pendingBallSpawns.forEach { pending ->
            pending.remainingTimeSeconds -= deltaSeconds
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

    /**
     * Uses the same countdown as delayed ball spawns, but ready pickups go through
     * spawnRandomPickup. Heart, clock, time bonus, shield and temporary shield types therefore
     * arrive as bouncing bonus balls.
     */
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

    /**
     * Cannons tick their own timers. A switch fires its cannons only on the frame it goes from not
     * pressed to pressed. Standing on it fires once; the player must step off and back on for
     * another shot.
     */
    private fun updateCannonsAndSwitches(deltaSeconds: Float) {
        cannons.forEach { it.update(deltaSeconds) }

        floorSwitches.forEach { floorSwitch ->
            floorSwitch.update(deltaSeconds)
            // An inactive switch can't be held down, so its pressed state is cleared and a later
            // activation starts from released.
            if (!floorSwitch.isActive) {
                floorSwitch.isPressed = false
                return@forEach
            }

            val previousPressed = floorSwitch.isPressed
            floorSwitch.isPressed = isPlayerPressingFloorSwitch(floorSwitch)
            if (!previousPressed && floorSwitch.isPressed) {
                triggerCannons(floorSwitch)
            }
        }
    }

    /**
     * Drops pickups until they land and keeps landed ones in place. A grounded pickup starts
     * falling again only if no platform top is within half its height of its bottom and it is more
     * than 1 pixel above the ground. This happens, for example, when the platform carrying it is
     * destroyed.
     */
    private fun updatePickups(deltaSeconds: Float) {
        pickups.forEach { pickup ->
            pickup.update(deltaSeconds)
            if (!pickup.active) return@forEach

            if (pickup.grounded) {
                val hasSupport = platforms.any { platform ->
                    pickup.x + pickup.width > platform.x &&
                        pickup.x < platform.x + platform.width &&
                        abs((pickup.y + pickup.height) - platform.y) <= pickup.height * 0.5f
                }
                if (!hasSupport && pickup.y + pickup.height < groundTop - 1f) {
                    pickup.grounded = false
                } else {
                    return@forEach
                }
            }

            // A falling pickup lands on the first platform it overlaps horizontally whose top its
            // bottom has just passed. The allowed depth is the platform's thickness plus the
            // pickup's height, so a pickup that moved past the top in one frame still lands on it.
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

    /**
     * Counts down each random pickup rule. When a rule's time comes, a pickup is spawned only if
     * fewer than maxActiveSimultaneous of that type exist, counting both pickups and bonus balls.
     * The timer is reset either way, so a skipped spawn waits a whole new interval.
     */
    private fun updateRandomPickupSpawns(deltaSeconds: Float) {
        randomPickupStates.forEach { state ->
            state.nextSpawnInSeconds -= deltaSeconds
            if (state.nextSpawnInSeconds > 0f) return@forEach

            val activeSimilarPickups = pickups.count { it.active && it.type == state.rule.pickupType } +
                bonusBalls.count { it.active && it.pickupType == state.rule.pickupType }

            if (activeSimilarPickups < state.rule.maxActiveSimultaneous) {
                spawnRandomPickup(state.rule.pickupType)
            }

            state.nextSpawnInSeconds = randomPickupInterval(state.rule)
        }
    }

    /**
     * Blockers fall and land like pickups, but with a tighter support tolerance of 28 % of the
     * blocker's height. Only grounded blockers can catch balls below.
     */
    private fun updateTriangleBlockers(deltaSeconds: Float) {
        triangleBlockers.forEach { blocker ->
            blocker.update(deltaSeconds)
            if (!blocker.active) return@forEach

            if (blocker.grounded) {
                val hasSupport = platforms.any { platform ->
                    blocker.right > platform.x &&
                        blocker.left < platform.x + platform.width &&
                        abs(blocker.bottom - platform.y) <= blocker.height * 0.28f
                }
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

        // The first grounded blocker touched by a ball is used up and acts as that ball's triangle
        // catalyst: it turns the ball ultra fast, or starts its chain once it already is.
        val teleportedBall = triangleBlockers.firstNotNullOfOrNull { blocker ->
            if (!blocker.active || !blocker.grounded) return@firstNotNullOfOrNull null
            // The overlap test uses the ball's bounding square, not its circle, so a ball can
            // catch a blocker's corner slightly before actually touching it.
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
            ball.triggerTriangleCatalyst()
            scorePopups.add(ScorePopup(blocker.centerX, blocker.topY, "TURBO"))
        }

        triangleBlockers.removeAll { !it.active }
    }

    private fun updateGroundEffects(deltaSeconds: Float) {
        groundEffects.forEach { it.update(deltaSeconds) }
        groundEffects.removeAll { !it.active }
    }

    /**
     * Spawns the current weapon's projectiles just above the player's feet, and each weapon has
     * its own limit on how many may be in flight. The tap is already consumed, so when the limit
     * is reached it is spent without effect. The cable trap is the exception: a tap while its
     * harpoon is live is passed to that harpoon as a recall tap.
     */
    private fun fireHarpoonIfPossible() {
        val spawnX = player.centerX
        val spawnY = player.bottomY - player.height * 0.06f
        when (player.currentWeapon) {
            WeaponType.BASIC -> {
                // The basic weapon allows one harpoon at a time.
                if (harpoons.any { it.active }) return
                harpoons.add(
                    Harpoon(
                        x = spawnX,
                        y = spawnY,
                        active = true,
                        weaponType = WeaponType.BASIC,
                        originX = spawnX,
                        originY = spawnY
                    )
                )
            }

            WeaponType.TWIN -> {
                // The twin weapon allows up to two harpoons in flight.
                val activeHarpoons = harpoons.count { it.active }
                if (activeHarpoons >= 2) return
                harpoons.add(
                    Harpoon(
                        x = spawnX,
                        y = spawnY,
                        active = true,
                        weaponType = WeaponType.TWIN,
                        originX = spawnX,
                        originY = spawnY
                    )
                )
            }

            WeaponType.CABLE_TRAP -> {
                val activeHarpoon = harpoons.firstOrNull { it.active }
                if (activeHarpoon != null) {
                    activeHarpoon.registerRecallTap(5)
                    return
                }
                harpoons.add(
                    Harpoon(
                        x = spawnX,
                        y = spawnY,
                        active = true,
                        weaponType = WeaponType.CABLE_TRAP,
                        originX = spawnX,
                        originY = spawnY
                    )
                )
            }

            WeaponType.TRIDENT -> {
                if (harpoons.any { it.active }) return
                // The trident fires three harpoons from the same point: one straight up at
                // HARPOON_SPEED and two angled outward at horizontal speeds of ±462. A new volley
                // waits until all three are gone.
                harpoons.add(Harpoon(spawnX, spawnY, true, WeaponType.TRIDENT, spawnX, originY = spawnY, velocityX = 0f, velocityY = -GameConfig.HARPOON_SPEED))
                harpoons.add(Harpoon(spawnX, spawnY, true, WeaponType.TRIDENT, spawnX, originY = spawnY, velocityX = -462f, velocityY = -990f))
                harpoons.add(Harpoon(spawnX, spawnY, true, WeaponType.TRIDENT, spawnX, originY = spawnY, velocityX = 462f, velocityY = -990f))
            }

            WeaponType.SPRAY -> {
                // The cap counts active shots before the three new ones are added. Each volley
                // also consumes spray ammo through the inventory.
                if (sprayShots.count { it.active } >= GameConfig.SPRAY_MAX_ACTIVE_SHOTS) return
                val maxTravelDistance = worldHeight * 0.5f
                sprayShots.add(SprayShot(spawnX, spawnY, velocityX = 0f, velocityY = -GameConfig.SPRAY_SHOT_SPEED, maxTravelDistance = maxTravelDistance, radius = GameConfig.SPRAY_SHOT_RADIUS))
                sprayShots.add(SprayShot(spawnX, spawnY, velocityX = -GameConfig.SPRAY_SHOT_SPREAD_X, velocityY = -GameConfig.SPRAY_SHOT_SPEED, maxTravelDistance = maxTravelDistance, radius = GameConfig.SPRAY_SHOT_RADIUS))
                sprayShots.add(SprayShot(spawnX, spawnY, velocityX = GameConfig.SPRAY_SHOT_SPREAD_X, velocityY = -GameConfig.SPRAY_SHOT_SPEED, maxTravelDistance = maxTravelDistance, radius = GameConfig.SPRAY_SHOT_RADIUS))
                if (player.weaponInventory.consumeSprayAmmo()) {
                    scorePopups.add(ScorePopup(player.centerX, player.bottomY - player.height, "TRIDENTE"))
                }
            }

            WeaponType.SHURIKEN -> {
                // Two shots go steeply upward to either side. The third goes nearly flat toward a
                // random side, so it reaches a wall and starts bouncing early.
                if (shurikenShots.count { it.active } >= GameConfig.SHURIKEN_MAX_ACTIVE_SHOTS) return
                shurikenShots.add(ShurikenShot(spawnX, spawnY, -420f, -1980f, GameConfig.SHURIKEN_SHOT_RADIUS, GameConfig.SHURIKEN_MAX_BOUNCES, GameConfig.SHURIKEN_MAX_HITS))
                shurikenShots.add(ShurikenShot(spawnX, spawnY, 420f, -1980f, GameConfig.SHURIKEN_SHOT_RADIUS, GameConfig.SHURIKEN_MAX_BOUNCES, GameConfig.SHURIKEN_MAX_HITS))
                shurikenShots.add(ShurikenShot(spawnX, spawnY, (if (Random.nextBoolean()) -1820f else 1820f), -520f, GameConfig.SHURIKEN_SHOT_RADIUS, GameConfig.SHURIKEN_MAX_BOUNCES, GameConfig.SHURIKEN_MAX_HITS))
            }
        }
    }

    /**
     * Uses a foot span narrower than the player, ±24 % of the width. Feet count from 18 % of the
     * player's height above the switch top down to 22 % below its bottom, so a player standing on
     * the switch or right next to it presses it. Climbing players never press switches.
     */
    private fun isPlayerPressingFloorSwitch(floorSwitch: FloorSwitch): Boolean {
        val left = player.centerX - player.width * 0.24f
        val right = player.centerX + player.width * 0.24f
        val playerBottom = player.bottomY
        val overlapsHorizontally = right > floorSwitch.left && left < floorSwitch.right
        val touchesSwitchSurface = playerBottom >= floorSwitch.top - player.height * 0.18f &&
            playerBottom <= floorSwitch.bottom + player.height * 0.22f
        return overlapsHorizontally && touchesSwitchSurface && !player.isClimbing
    }

    /**
     * Fires the ready cannons that share the switch's trigger id and sequence index. It then tells
     * the switch how many distinct sequence indices exist for that id. Example: cannons with
     * indices 0, 0 and 1 give a count of 2, and no cannons at all give 1 because of the lower
     * bound.
     */
    private fun triggerCannons(floorSwitch: FloorSwitch) {
        val allCannonsById = cannons.filter { it.triggerId == floorSwitch.triggerId }
        val sequenceCount = allCannonsById
            .map { it.sequenceIndex }
            .distinct()
            .size
            .coerceAtLeast(1)
        allCannonsById
            .filter { it.sequenceIndex == floorSwitch.sequenceIndex && it.canFire() }
            .forEach { cannon ->
                fireCannon(cannon)
                cannon.markFired()
            }
        floorSwitch.markTriggered(sequenceCount)
    }

    /**
     * Reveals every hidden cannon and floor switch waiting on this event id, each with a popup.
     * The 75 points are paid once per call, however many objects were revealed, and not at all if
     * nothing hidden matched. Null or blank ids do nothing.
     */
    private fun triggerStageEvent(eventId: String?) {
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
        if (revealedAny) {
            score += 75
        }
    }

    /**
     * Turns a cannon's payload into its effect. Fixed pickups appear at the cannon's centre.
     * Random ones go through spawnRandomPickup, so heart, clock and temporary shield arrive as
     * bonus balls. Ball payloads leave from the cannon's mouth.
     */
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
                // About 28 % of these shots drop a triangle blocker; the rest fire an ultra-fast
                // ball.
                if (Random.nextFloat() < 0.28f) {
                    spawnCannonTriangleBlocker(cannon)
                } else {
                    spawnCannonBall(cannon, BallBehavior.ULTRA_FAST, BallCoreType.NONE)
                }
            }
        }
    }

    /**
     * Durations don't add up: the global timer keeps the longer of what remains and the new
     * duration. Balls stuck to the ceiling are left alone, both here and in updateBalls.
     */
    private fun activateGlobalAntiGravity(durationOverrideSeconds: Float? = null) {
        val duration = durationOverrideSeconds ?: GameConfig.GLOBAL_ANTI_GRAVITY_DURATION
        antiGravityAllBallsTimer = max(antiGravityAllBallsTimer, duration)
        balls.forEach { ball ->
            if (!ball.attachedToCeiling) {
                ball.activateTemporaryInvertedGravity(duration)
            }
        }
        scorePopups += ScorePopup(worldWidth * 0.5f, worldHeight * 0.58f, "ANTIGRAVITY ACTIVADO")
    }

    /**
     * Launches a medium ball from the cannon's mouth along its direction, at the fixed
     * CANNON_BALL_SPEED, not scaled by the level's ball speed multiplier. The direction is
     * normalized first: (3, 4) has norm 5 and becomes (0.6, 0.8). The start point lies 0.6 of the
     * cannon's width and height along that direction from its centre. A zero direction keeps norm
     * 1, so the ball starts at the centre with no speed.
     */
    private fun spawnCannonBall(cannon: Cannon, behavior: BallBehavior, coreType: BallCoreType) {
        val size = BallSize.MEDIUM
        val radius = radiusForSize(size)
        val norm = sqrt((cannon.directionX * cannon.directionX) + (cannon.directionY * cannon.directionY)).takeIf { it > 0f } ?: 1f
        val dirX = cannon.directionX / norm
        val dirY = cannon.directionY / norm
        val startX = cannon.centerX + (cannon.width * 0.6f * dirX)
        val startY = cannon.centerY + (cannon.height * 0.6f * dirY)
        val splitSpeedMultiplier = GameConfig.effectiveBallSplitSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        balls += Ball(
            x = startX,
            y = startY,
            radius = radius,
            velocityX = dirX * GameConfig.CANNON_BALL_SPEED,
            velocityY = dirY * GameConfig.CANNON_BALL_SPEED,
            size = size,
            behavior = behavior,
            coreType = coreType,
            breakEffect = BallBreakEffect.NONE,
            attachedToCeiling = false,
            difficultyFactor = splitSpeedMultiplier,
        )
    }

    /**
     * Uses the same normalized direction and mouth offset as spawnCannonBall.
     */
    private fun spawnCannonTriangleBlocker(cannon: Cannon) {
        val norm = sqrt((cannon.directionX * cannon.directionX) + (cannon.directionY * cannon.directionY)).takeIf { it > 0f } ?: 1f
        val dirX = cannon.directionX / norm
        val dirY = cannon.directionY / norm
        val originX = cannon.centerX + dirX * (cannon.width * 0.6f)
        val originY = cannon.centerY + dirY * (cannon.height * 0.6f)
        spawnTriangleBlocker(originX, originY)
    }

    /**
     * Only the first touching ball counts in a frame, and frozen balls can't hurt the player.
     */
    private fun handlePlayerBallCollision() {
        if (ballsFrozenTimer > 0f) return
        if (player.isInvulnerable) return
        val ball = balls.firstOrNull { CollisionSystem.intersects(player, it, groundTop) } ?: return
        applyDamageToPlayer(ball)
    }

    /**
     * A shield hit counts like a weapon hit. It frees a ball stuck to the ceiling; leaves a ball
     * whose registerHit returns false in play with only a popup; or destroys the ball with its
     * splits, rewards and score.
     */
    private fun destroyBallByShield(ball: Ball) {
        if (ball.attachedToCeiling) {
            ball.releaseFromCeiling()
            scorePopups += ScorePopup(ball.x, ball.y, "SHIELD!")
            return
        }
        if (!ball.registerHit()) {
            scorePopups += ScorePopup(ball.x, ball.y, "SHIELD!")
            return
        }
        resolveBallDestroyed(ball, "SHIELD!")
    }

    /**
     * Uses the player's collision box rather than the full sprite width. Only active, grounded
     * blockers hurt the player.
     */
    private fun handlePlayerTriangleBlockerCollision() {
        if (player.isInvulnerable) return
        val halfWidth = player.collisionHalfWidth()
        val left = player.centerX - halfWidth
        val right = player.centerX + halfWidth
        val top = player.bottomY - player.collisionHeight()
        val bottom = player.bottomY
        val hit = triangleBlockers.any { blocker ->
            blocker.active &&
                blocker.grounded &&
                right > blocker.left &&
                left < blocker.right &&
                bottom > blocker.topY &&
                top < blocker.bottom
        }
        if (hit) {
            applyDamageToPlayer()
        }
    }

    /**
     * A harmful obstacle pushes the player clear before the damage, so the next frame doesn't
     * start overlapped. Harmless obstacles are handled as walls in resolvePlayerObstacleCollision
     * instead.
     */
    private fun handlePlayerObstacleCollision() {
        if (player.isInvulnerable) return
        val hit = obstacles.firstOrNull { it.type.harmfulToPlayer && CollisionSystem.intersects(player, it, groundTop) }
        if (hit != null) {
            pushPlayerAwayFromObstacle(hit)
            applyDamageToPlayer()
        }
    }

    /**
     * Game over, by losing the last life or by the level timer: the restart goes back to the
     * checkpoint level with 3 lives.
     */
    private fun endRunAtCheckpoint() {
        levelManager.currentLevelIndex = checkpointLevelIndex
        restartLevelIndex = checkpointLevelIndex
        startingLives = 3
        state = GameState.GAME_OVER
        // Clearing input here stops a held direction from carrying into the next run.
        clearMovementInput()
    }

    /**
     * Damage goes to the first defence available. First the temporary shield, which this hit
     * doesn't use up, then one shield layer, then a life. A shielded hit also destroys the ball
     * that caused it, if any, and gives a short invulnerability of 0.45 or 0.55 seconds with no
     * freeze. A lost life gives the configured invulnerability and freeze, and losing the last
     * life ends the run.
     */
    private fun applyDamageToPlayer(sourceBall: Ball? = null) {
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
        player.lives -= 1
        if (player.lives <= 0) {
            player.lives = 0
            player.state = PlayerState.DEAD
            endRunAtCheckpoint()
        } else {
            player.isInvulnerable = true
            player.invulnerabilityTimer = GameConfig.PLAYER_INVULNERABILITY_TIME
            player.freezeTimer = GameConfig.PLAYER_DAMAGE_FREEZE_TIME
            player.state = PlayerState.HIT
        }
    }

    /**
     * Works in two passes and handles at most one platform per call. A cable trap harpoon touching
     * a platform destroys it if it is breakable, and otherwise anchors under it. Other harpoons
     * are only stopped here by BREAKABLE and SUMMONER platforms, which they destroy. A destroyed
     * platform fires its stage event, drops its reward and gives 150 points; a summoner also
     * releases a ball and a trap.
     */
    private fun resolveHarpoonPlatformCollisions() {
        // A cable harpoon counts as touching a platform when its tip is within the platform's x
        // span and at or above the platform's bottom edge.
        val hitCable = harpoons.firstOrNull { h ->
            h.active &&
                !h.anchoredToCeiling &&
                h.isCableTrap &&
                platforms.any { p ->
                h.x >= p.x && h.x <= p.x + p.width && h.y <= p.y + p.height
            }
        }
        if (hitCable != null) {
            val hitCablePlatform = platforms.firstOrNull { p ->
                p.type == PlatformType.BREAKABLE &&
                    hitCable.x >= p.x &&
                    hitCable.x <= p.x + p.width &&
                    hitCable.y <= p.y + p.height
            }
            if (hitCablePlatform != null) {
                hitCable.active = false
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
                return
            }

            val blockerPlatform = platforms.firstOrNull { p ->
                p.type != PlatformType.BREAKABLE &&
                    hitCable.x >= p.x &&
                    hitCable.x <= p.x + p.width &&
                    hitCable.y <= p.y + p.height
            }
            if (blockerPlatform != null) {
                // The cable then hangs from the platform's underside instead of from the ceiling.
                hitCable.anchorAt(blockerPlatform.y + blockerPlatform.height)
                return
            }
        }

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
        harpoons.removeAll { !it.active }
        // The platform is removed before its effects run, so new pickups and balls see the updated
        // layout.
        platforms.remove(platform)
        triggerStageEvent(platform.triggerEventOnDestroy)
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

    /**
     * A harpoon touching a pickup collects it as if the player had walked into it, and a milestone
     * heart collected this way still completes the level. Only one harpoon and one pickup are
     * handled per frame.
     */
    private fun resolveHarpoonPickupCollisions() {
        val harpoon = harpoons.firstOrNull { it.active && pickups.any { pickup -> pickup.active && CollisionSystem.intersects(it, pickup, groundTop) } } ?: return
        val pickup = pickups.firstOrNull { it.active && CollisionSystem.intersects(harpoon, it, groundTop) } ?: return

        harpoon.active = false
        harpoons.removeAll { !it.active }
        pickup.active = false
        // Read before applyPickup runs its effects. The pickup object itself is already inactive
        // at this point.
        val completesLevelOnCollect = pickup.completesLevelOnCollect
        applyPickup(pickup.type)
        pickups.removeAll { !it.active }
        scorePopups.add(ScorePopup(pickup.x + pickup.width * 0.5f, pickup.y - 6f, pickup.type.displayName))
        if (completesLevelOnCollect) {
            awaitingMilestoneHeart = false
            completeCurrentLevel()
        }
    }

    /**
     * A summoner platform drops a large classic ball just above its centre, moving left or right
     * at random. It also raises a popup pillar at a random spot on the ground.
     */
    private fun spawnSummonerPlatformEffects(platform: Platform) {
        val effectiveBallSplitSpeedMultiplier = GameConfig.effectiveBallSplitSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        val radius = radiusForSize(BallSize.LARGE)
        val direction = if (Random.nextBoolean()) 1f else -1f
        // The ball is kept inside the side walls and at least 8 pixels plus its radius below the
        // top.
        balls += Ball(
            x = (platform.x + platform.width * 0.5f).coerceIn(radius, worldWidth - radius),
            y = (platform.y - radius * 1.2f).coerceAtLeast(8f + radius),
            radius = radius,
            velocityX = GameConfig.BALL_HORIZONTAL_SPEED * direction,
            velocityY = 0f,
            size = BallSize.LARGE,
            behavior = BallBehavior.CLASSIC,
            coreType = BallCoreType.NONE,
            breakEffect = BallBreakEffect.NONE,
            triggerEventOnDestroy = null,
            difficultyFactor = effectiveBallSplitSpeedMultiplier
        )
        spawnRandomPopupTrap()
        scorePopups += ScorePopup(
            platform.x + platform.width * 0.5f,
            platform.y - player.height * 0.35f,
            "SUMMON"
        )
    }

    /**
     * Places a rising pillar on the ground, at least 8 % of the width away from either wall.
     */
    private fun spawnRandomPopupTrap() {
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

    /**
     * Follows the same steps as resolveBallDestroyed for the first harpoon–ball hit of the frame.
     * The harpoon is spent even when the ball is only cracked or freed from the ceiling. Those two
     * outcomes give no score and don't count toward clearing the level.
     */
    private fun resolveHarpoonBallCollisions() {
        val harpoon = harpoons.firstOrNull { it.active && balls.any { ball -> CollisionSystem.intersects(it, ball, groundTop) } } ?: return
        val ball = balls.firstOrNull { CollisionSystem.intersects(harpoon, it, groundTop) } ?: return

        harpoon.active = false
        harpoons.removeAll { !it.active }

        if (ball.attachedToCeiling) {
            ball.releaseFromCeiling()
            return
        }

        if (!ball.registerHit()) {
            scorePopups.add(ScorePopup(ball.x, ball.y, "CRACK"))
            return
        }

        // Children are added before the emptiness check below, so the level only ends when the
        // last ball has no children.
        val children = ball.createSplitChildren()
        balls.remove(ball)
        balls += children
        triggerStageEvent(ball.triggerEventOnDestroy)
        val effectiveRewardPickup = effectiveBallRewardPickup(ball)
        if (effectiveRewardPickup != null) {
            val rewardX = if (ball.coreType == BallCoreType.TRIANGLE) {
                (ball.x + worldWidth * 0.09f).coerceAtMost(worldWidth - worldWidth * GameConfig.PICKUP_SIZE_RATIO)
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

    /**
     * Uses a circle-against-circle test: the two touch when the distance between centres is at
     * most the sum of their radii. Both sides are squared to avoid a square root. Example: radii
     * 10 and 30 with centres 30 apart on both axes give 1800 against 1600, a miss.
     */
    private fun resolveSprayShotBallCollisions() {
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

    /**
     * Uses the same circle test as the spray shot, but the shot survives until its hit count runs
     * out. Every hit uses one, including freeing a ceiling ball or only cracking a ball.
     */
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
        if (shot.remainingHits <= 0) {
            shot.active = false
        }
    }

    /**
     * Splits the ball into its children, fires its stage event and drops its reward. It also
     * spawns a triangle blocker and a ground effect when the ball carries them, and adds the
     * ball's size score. If no ball is left, the level either offers the milestone heart or ends.
     */
    private fun resolveBallDestroyed(ball: Ball, popupText: String) {
        val children = ball.createSplitChildren()
        balls.remove(ball)
        balls += children
        triggerStageEvent(ball.triggerEventOnDestroy)
        val effectiveRewardPickup = effectiveBallRewardPickup(ball)
        if (effectiveRewardPickup != null) {
            // Balls with a triangle core drop their reward 9 % of the width to the right, away
            // from the blocker spawned at ball.x, and never so far that the pickup would pass the
            // right wall. Example: width 1000 and ball.x 950 give 1040, which is then capped at
            // 1000 minus the pickup size.
            val rewardX = if (ball.coreType == BallCoreType.TRIANGLE) {
                (ball.x + worldWidth * 0.09f).coerceAtMost(worldWidth - worldWidth * GameConfig.PICKUP_SIZE_RATIO)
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

        // Pending delayed spawns are not counted here. Only balls on the field decide the level
        // clear.
        if (balls.isEmpty()) {
            if (shouldSpawnMilestoneHeart()) {
                spawnMilestoneHeart()
            } else {
                completeCurrentLevel()
            }
        }
    }

    /**
     * A reward set on the ball wins. Without one, a black rhombus core drops the twin weapon and
     * other cores drop nothing.
     */
    private fun effectiveBallRewardPickup(ball: Ball): PickupType? {
        return ball.rewardPickup ?: when (ball.coreType) {
            BallCoreType.BLACK_RHOMBUS -> PickupType.WEAPON_TWIN
            else -> null
        }
    }

    /**
     * Maps each chain event to what it spawns. Both fast small events and the plain ultra-fast
     * event give the same small ultra-fast ball. The pair is placed 0.9 small-ball radii to either
     * side of the event point.
     */
    private fun handleBallChainEvent(event: BallChainEvent) {
        when (event.type) {
            BallChainEventType.EXTRA_SMALL_BALL -> spawnExtraBall(event.x, event.y, BallBehavior.CLASSIC, BallSize.SMALL)
            BallChainEventType.EXTRA_FAST_SMALL_BALL,
            BallChainEventType.EXTRA_ULTRA_FAST_SMALL_BALL ->
                spawnExtraBall(event.x, event.y, BallBehavior.ULTRA_FAST, BallSize.SMALL)
            BallChainEventType.EXTRA_ULTRA_FAST_BALL -> spawnExtraBall(event.x, event.y, BallBehavior.ULTRA_FAST, BallSize.SMALL)
            BallChainEventType.EXTRA_SMALL_PAIR -> {
                spawnExtraBall(event.x - radiusForSize(BallSize.SMALL) * 0.9f, event.y, BallBehavior.CLASSIC, BallSize.SMALL)
                spawnExtraBall(event.x + radiusForSize(BallSize.SMALL) * 0.9f, event.y, BallBehavior.CLASSIC, BallSize.SMALL)
            }
            BallChainEventType.WATER_PUDDLE -> spawnGroundEffect(event.x, BallBreakEffect.WATER_PUDDLE)
            BallChainEventType.GUM_PUDDLE -> spawnGroundEffect(event.x, BallBreakEffect.GUM_PUDDLE)
            BallChainEventType.HEART_PICKUP -> spawnPickup(event.x, event.y, PickupType.HEART)
            BallChainEventType.CLOCK_PICKUP -> spawnPickup(event.x, event.y, PickupType.CLOCK)
        }
    }

    /**
     * Each new ball is kept inside the side walls and raised 0.4 radii, but kept at least 6 pixels
     * plus its radius below the top. It starts with its size's bounce velocity and a horizontal
     * speed of 257.6 in a random direction.
     */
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
            triggerEventOnDestroy = null,
            difficultyFactor = GameConfig.effectiveBallSplitSpeedMultiplier(levelManager.currentLevel().difficultyFactor)
        )
    }

    /**
     * Draws the touch controls. The pause button reads PLAY while paused, and the spray ammo badge
     * only shows when the spray weapon is selected.
     */
    private fun drawControls(canvas: Canvas) {
        updateControlRects()
        drawMovementControl(canvas)
        drawControlButton(canvas, pauseControlRect, if (state == GameState.PAUSED) "PLAY" else "PAUSE")
        drawControlButton(canvas, weaponControlRect, weaponLabel())
        drawControlButton(canvas, fireControlRect, "FIRE")
        if (player.currentWeapon == WeaponType.SPRAY) {
            drawSprayAmmoBadge(canvas)
        }
    }

    /**
     * Lays out the buttons as fixed fractions of worldWidth, anchored at a 4 % margin from the
     * bottom and right edges. Example with a surface of 2000 × 1000: the margin is 80, and the
     * fire button is 208 × 160, ending at x 1920 and y 920. The weapon button is about 102 × 106,
     * just left of it.
     */
    private fun updateControlRects() {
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

    /**
     * Builds the default stick only once, while its rect is still empty. After that, the rect
     * keeps wherever updateFloatingMovementStick moved it. Example on 2000 × 1000: radius 150,
     * centre (330, 770) and knob radius 51.
     */
    private fun ensureMovementStickInitialized() {
        if (!movementControlRect.isEmpty || worldWidth == 0 || worldHeight == 0) return
        val radius = worldWidth * 0.075f
        val centerX = worldWidth * 0.09f + radius
        val centerY = worldHeight - radius - worldWidth * 0.04f
        movementControlRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        val knobRadius = radius * 0.34f
        movementKnobRect.set(centerX - knobRadius, centerY - knobRadius, centerX + knobRadius, centerY + knobRadius)
    }

    /**
     * The knob radius is 17 % of the stick width, the same as the 0.34 of the stick radius used at
     * creation.
     */
    private fun centerMovementKnob() {
        if (movementControlRect.isEmpty) return
        val centerX = movementControlRect.centerX()
        val centerY = movementControlRect.centerY()
        val knobRadius = movementControlRect.width() * 0.17f
        movementKnobRect.set(
            centerX - knobRadius,
            centerY - knobRadius,
            centerX + knobRadius,
            centerY + knobRadius
        )
    }

    /**
     * Places the knob for a fresh touch. A small push along the dominant axis is raised to the
     * dead-zone distance, 38 % of the outer radius, so even a short tap reads as a direction. The
     * knob is then kept within the outer radius, minus its own radius and 6 pixels. Example with a
     * stick 200 wide: a touch at offset (10, 5) becomes (38, 5), within the limit of 60, and
     * movementDirectionFor reads that as right.
     */
    private fun snapMovementKnobToward(x: Float, y: Float) {
        if (movementControlRect.isEmpty) return
        val centerX = movementControlRect.centerX()
        val centerY = movementControlRect.centerY()
        val knobRadius = movementControlRect.width() * 0.17f
        val outerRadius = movementControlRect.width() * 0.5f
        val deadZone = outerRadius * 0.38f
        val padding = 6f
        val maxRadius = outerRadius - knobRadius - padding

        var dx = x - centerX
        var dy = y - centerY

        val absX = abs(dx)
        val absY = abs(dy)
        if (absX > absY) {
            if (abs(dx) < deadZone) {
                dx = deadZone * sign(dx.takeIf { it != 0f } ?: 1f)
            }
        } else {
            // A touch exactly on the centre has both offsets at zero, so the knob stays centred
            // and no direction is picked.
            if (abs(dy) < deadZone && abs(dy) > 0f) {
                dy = deadZone * sign(dy)
            }
        }

        val distance = sqrt((dx * dx) + (dy * dy))
        val scale = if (distance > maxRadius && distance > 0f) maxRadius / distance else 1f
        val finalX = centerX + (dx * scale)
        val finalY = centerY + (dy * scale)

        movementKnobRect.set(
            finalX - knobRadius,
            finalY - knobRadius,
            finalX + knobRadius,
            finalY + knobRadius
        )
    }

    /**
     * The up and down marks and the vertical guide line only appear while a ladder is in reach or
     * being climbed, which is also when vertical stick input is read.
     */
    private fun drawMovementControl(canvas: Canvas) {
        canvas.drawOval(movementControlRect, controlFillPaint)
        canvas.drawOval(movementControlRect, controlStrokePaint)
        canvas.drawOval(movementKnobRect, controlStrokePaint)

        drawMovementLabel(canvas, "<", movementControlRect.left + movementControlRect.width() * 0.24f, movementControlRect.centerY())
        drawMovementLabel(canvas, ">", movementControlRect.left + movementControlRect.width() * 0.76f, movementControlRect.centerY())

        if (player.nearLadder || player.isClimbing) {
            drawMovementLabel(
                canvas,
                "^",
                movementControlRect.centerX(),
                movementControlRect.top + movementControlRect.height() * 0.22f
            )
            drawMovementLabel(
                canvas,
                "v",
                movementControlRect.centerX(),
                movementControlRect.top + movementControlRect.height() * 0.86f
            )
            canvas.drawLine(
                movementControlRect.centerX(),
                movementControlRect.top + movementControlRect.height() * 0.24f,
                movementControlRect.centerX(),
                movementControlRect.bottom - movementControlRect.height() * 0.24f,
                controlStrokePaint
            )
        }

        drawMovementLabel(canvas, "STICK", movementControlRect.centerX(), movementControlRect.top - 12f)
    }

    private fun drawLadderControl(canvas: Canvas) {
        canvas.drawRoundRect(ladderControlRect, 24f, 24f, controlFillPaint)
        canvas.drawRoundRect(ladderControlRect, 24f, 24f, controlStrokePaint)

        val midY = ladderControlRect.centerY()
        canvas.drawLine(
            ladderControlRect.left + 10f,
            midY,
            ladderControlRect.right - 10f,
            midY,
            controlStrokePaint
        )
        drawMovementLabel(canvas, "^", ladderControlRect.centerX(), ladderControlRect.top + ladderControlRect.height() * 0.30f)
        drawMovementLabel(canvas, "v", ladderControlRect.centerX(), ladderControlRect.top + ladderControlRect.height() * 0.78f)
    }

    /**
     * Shifts the baseline down by about a third of the text's height, so the label sits roughly
     * centred on y.
     */
    private fun drawMovementLabel(canvas: Canvas, label: String, x: Float, y: Float) {
        controlTextPaint.getTextBounds(label, 0, label.length, textBounds)
        canvas.drawText(label, x, y + textBounds.height() * 0.35f, controlTextPaint)
    }

    private fun drawControlButton(canvas: Canvas, rect: RectF, label: String) {
        canvas.drawRoundRect(rect, 24f, 24f, controlFillPaint)
        canvas.drawRoundRect(rect, 24f, 24f, controlStrokePaint)
        controlTextPaint.getTextBounds(label, 0, label.length, textBounds)
        canvas.drawText(label, rect.centerX(), rect.centerY() + textBounds.height() * 0.35f, controlTextPaint)
    }

    /**
     * Draws the lives and score panels; the centred level name, state and timer; the weapon and
     * inventory text; and any running freeze or anti-gravity timers. Paint alignment is changed
     * along the way and set back to LEFT wherever later code expects it. The HUD paints are shared
     * with drawCenteredOverlay.
     */
    private fun drawHud(canvas: Canvas) {
        leftHudPanelRect.set(24f, 24f, 24f + HUD_LEFT_PANEL_WIDTH, 24f + HUD_PANEL_HEIGHT)
        rightHudPanelRect.set(
            worldWidth - 24f - HUD_RIGHT_PANEL_WIDTH,
            24f,
            worldWidth - 24f,
            24f + HUD_PANEL_HEIGHT
        )

        canvas.drawRoundRect(leftHudPanelRect, HUD_PANEL_CORNER_RADIUS, HUD_PANEL_CORNER_RADIUS, hudPanelPaint)
        canvas.drawRoundRect(rightHudPanelRect, HUD_PANEL_CORNER_RADIUS, HUD_PANEL_CORNER_RADIUS, hudPanelPaint)

        hudLabelPaint.textAlign = Paint.Align.LEFT
        hudTextPaint.textAlign = Paint.Align.LEFT

        canvas.drawText("VIDAS", leftHudPanelRect.left + 20f, leftHudPanelRect.top + 38f, hudLabelPaint)
        canvas.drawText(player.lives.toString(), leftHudPanelRect.left + 20f, leftHudPanelRect.top + 94f, hudTextPaint)
        canvas.drawText(
            "ESCUDOS ${player.shieldLayers}",
            leftHudPanelRect.left + 20f,
            leftHudPanelRect.top + 128f,
            hudLabelPaint
        )
        if (player.temporaryShieldTimer > 0f) {
            canvas.drawText(
                "TMP ${"%.1f".format(player.temporaryShieldTimer)}s",
                leftHudPanelRect.left + 140f,
                leftHudPanelRect.top + 128f,
                hudLabelPaint
            )
        }

        canvas.drawText("PUNTOS", rightHudPanelRect.left + 20f, rightHudPanelRect.top + 38f, hudLabelPaint)
        canvas.drawText(score.toString(), rightHudPanelRect.left + 20f, rightHudPanelRect.top + 94f, hudTextPaint)

        // The timer line is drawn only for levels with a time limit.
        levelTimeRemainingSeconds?.let { remaining ->
            hudTextPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(formatLevelTime(remaining), worldWidth * 0.5f, 104f, hudTextPaint)
            hudLabelPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("TIEMPO", worldWidth * 0.5f, 68f, hudLabelPaint)
            hudTextPaint.textAlign = Paint.Align.LEFT
        }

        val levelLabel = levelManager.currentLevel().name
        val stateLabel = when (state) {
            GameState.START -> "START"
            GameState.RUNNING -> "RUNNING"
            GameState.PAUSED -> "PAUSED"
            GameState.GAME_OVER -> "GAME OVER"
        }
        hudLabelPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("$levelLabel · $stateLabel", worldWidth * 0.5f, 44f, hudLabelPaint)
        if (player.nearLadder) {
            hudLabelPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("ESCALERA", worldWidth * 0.5f, 76f, hudLabelPaint)
        }
        hudLabelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText("ARMA: ${weaponName()}", worldWidth - 24f, 76f, hudLabelPaint)
        hudLabelPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(
            "INV: ${player.weaponInventory.availableWeapons().joinToString(separator = " | ") { weaponShortName(it) }}",
            24f,
            184f,
            hudLabelPaint
        )

        if (pickups.isNotEmpty()) {
            canvas.drawText("PICKUPS: ${pickups.size}", 24f, 218f, hudLabelPaint)
        }

        if (ballsFrozenTimer > 0f) {
            canvas.drawText(
                "RELOJ ${"%.1f".format(ballsFrozenTimer)}s",
                worldWidth * 0.5f,
                110f,
                frozenHudPaint
            )
        }

        // Moves down to 144 when the freeze line already uses 110.
        if (antiGravityAllBallsTimer > 0f) {
            canvas.drawText(
                "ANTIG ${"%.1f".format(antiGravityAllBallsTimer)}s",
                worldWidth * 0.5f,
                if (ballsFrozenTimer > 0f) 144f else 110f,
                frozenHudPaint
            )
        }
    }

    private fun drawSprayAmmoHud(canvas: Canvas, rightX: Float, centerY: Float) {
        hudLabelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(
            "MUN ${player.weaponInventory.sprayRemainingAmmo()}",
            rightX,
            centerY + 10f,
            hudLabelPaint
        )
    }

    /**
     * Sits just above the fire button, 14 pixels clear of it, and shows only the remaining spray
     * ammo.
     */
    private fun drawSprayAmmoBadge(canvas: Canvas) {
        val badgeWidth = fireControlRect.width() * 1.1f
        val badgeHeight = fireControlRect.height() * 0.48f
        val badgeLeft = fireControlRect.left + fireControlRect.width() * 0.1f
        val badgeTop = fireControlRect.top - badgeHeight - 14f
        val badgeRect = RectF(
            badgeLeft,
            badgeTop,
            badgeLeft + badgeWidth,
            fireControlRect.top - 14f
        )
        canvas.drawRoundRect(badgeRect, 18f, 18f, sprayBadgePaint)
        canvas.drawRoundRect(badgeRect, 18f, 18f, controlStrokePaint)
        val sprayText = player.weaponInventory.sprayRemainingAmmo().toString()
        sprayBadgeTextPaint.getTextBounds(sprayText, 0, sprayText.length, textBounds)
        canvas.drawText(
            sprayText,
            badgeRect.centerX(),
            badgeRect.centerY() + textBounds.height() * 0.35f,
            sprayBadgeTextPaint
        )
    }

    /**
     * Dims the whole screen and centres the message. The hint goes below it, and the shared text
     * paint is set back to LEFT afterwards.
     */
    private fun drawCenteredOverlay(canvas: Canvas, message: String, hint: String?) {
        canvas.drawRect(0f, 0f, worldWidth.toFloat(), worldHeight.toFloat(), overlayPaint)
        gameOverTextPaint.getTextBounds(message, 0, message.length, textBounds)
        canvas.drawText(
            message,
            worldWidth * 0.5f,
            worldHeight * 0.5f + textBounds.height() * 0.5f,
            gameOverTextPaint
        )
        hint?.let {
            hudTextPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(
                it,
                worldWidth * 0.5f,
                worldHeight * 0.5f + textBounds.height() + 64f,
                hudTextPaint
            )
            hudTextPaint.textAlign = Paint.Align.LEFT
        }
    }

    /**
     * Shows whole minutes and seconds, dropping fractions: 125.7 seconds becomes "2:05". Negative
     * input shows as 0:00.
     */
    private fun formatLevelTime(totalSeconds: Float): String {
        val clamped = totalSeconds.coerceAtLeast(0f).toInt()
        val minutes = clamped / 60
        val seconds = clamped % 60
        return "%d:%02d".format(minutes, seconds)
    }

    /**
     * Rounds the level number down to the last completed block of 5 or 10 and returns the index of
     * that block's last level, or level 0 before the first block. Example with EVERY_5: index 7
     * gives (8 / 5 × 5) − 1 = 4, index 4 gives 4, and index 2 gives max(0, 1) − 1 = 0. With
     * EVERY_10, index 25 gives 19.
     */
    private fun checkpointForLevelIndex(levelIndex: Int): Int {
        return when (checkpointMode) {
            CheckpointMode.RESET_LEVEL_1 -> 0
            CheckpointMode.EVERY_5 -> ((levelIndex + 1) / 5 * 5).coerceAtLeast(1) - 1
            CheckpointMode.EVERY_10 -> ((levelIndex + 1) / 10 * 10).coerceAtLeast(1) - 1
        }
    }

    /**
     * Ball size depends on surface width only, so the same ball is smaller on a narrower screen.
     */
    private fun radiusForSize(size: BallSize): Float {
        return worldWidth * GameConfig.BASE_BALL_RADIUS_RATIO * size.radiusScale
    }

    /**
     * Level balls start 8 pixels plus their radius below the top, with no vertical speed. They
     * move right unless the spawn's horizontal direction is negative.
     */
    private fun createBallFromSpawn(
        spawn: BallSpawn,
        ballSpeedMultiplier: Float,
        splitSpeedMultiplier: Float
    ): Ball {
        val radius = radiusForSize(spawn.size)
        val velocityX = if (spawn.horizontalDirection >= 0) GameConfig.BALL_HORIZONTAL_SPEED else -GameConfig.BALL_HORIZONTAL_SPEED
        return Ball(
            x = worldWidth * spawn.normalizedX,
            y = radius + 8f,
            radius = radius,
            velocityX = velocityX * ballSpeedMultiplier,
            velocityY = 0f,
            size = spawn.size,
            behavior = spawn.behavior,
            coreType = spawn.coreType,
            broodSpawnCount = spawn.broodSpawnCount,
            broodSpawnBehavior = spawn.broodSpawnBehavior,
            difficultyFactor = splitSpeedMultiplier,
            breakEffect = spawn.breakEffect,
            breakEffectDurationSeconds = spawn.breakEffectDurationSeconds,
            attachedToCeiling = spawn.startsAttachedToCeiling,
            rewardPickup = spawn.rewardPickup,
            triggerEventOnDestroy = spawn.triggerEventOnDestroy
        )
    }

    /**
     * Each popup is removed when its own lifetime ends.
     */
    private fun updateScorePopups(deltaTime: Float) {
        scorePopups.forEach { it.update(deltaTime) }
        scorePopups.removeAll { !it.isAlive }
    }

    /**
     * Decides each frame whether the player latches onto, stays on or leaves a ladder. A climbing
     * player keeps the ladder they are on; otherwise the first ladder in reach is used, unless the
     * relatch cooldown is still running. Vertical input latches on. Horizontal input with no
     * vertical input leaves the ladder at the top, at the bottom or beside a floor. Reaching the
     * bottom zone without pushing up dismounts.
     */
    private fun updatePlayerClimbingState() {
        val currentLadder = if (player.isClimbing) {
            // A ladder removed from the list no longer counts, which ends the climb further down.
            activeClimbingLadder?.takeIf { it in ladders }
        } else {
            if (ladderRelatchCooldown > 0f) {
                null
            } else {
                ladders.firstOrNull { ladder -> CollisionSystem.isPlayerNearLadder(player, ladder, groundTop) }
            }
        }
        val zone = currentLadder?.let { CollisionSystem.ladderZoneForPlayer(player, it, groundTop) } ?: LadderZone.NONE
        // Any platform, harmless obstacle or ground top within 1.15 player heights of the feet
        // lets the player step off sideways partway up the ladder.
        val nearbySupportY = findNearbySupportY(player.bottomY, player.height * 1.15f)

        if (
            currentLadder != null &&
            player.verticalDirection != 0 &&
            (zone != LadderZone.NONE || (!player.isClimbing && canLatchOntoLadder(currentLadder)))
        ) {
            player.isClimbing = true
            activeClimbingLadder = currentLadder
            // Latching snaps the player onto the ladder's centre line.
            player.centerX = currentLadder.x + currentLadder.width * 0.5f
        }

        if (!player.isClimbing) {
            activeClimbingLadder = null
            return
        }

        // The ladder has left the list, so the climb ends and the player drops onto the nearest
        // support.
        if (currentLadder == null) {
            player.isClimbing = false
            activeClimbingLadder = null
            player.bottomY = resolvePlayerSupportY()
            return
        }

        val minBottom = currentLadder.y
        val maxBottom = currentLadder.y + currentLadder.height
        // While climbing, the feet stay between the ladder's top and bottom.
        player.bottomY = player.bottomY.coerceIn(minBottom, maxBottom)

        if (
            player.moveDirection != 0 &&
            player.verticalDirection == 0 &&
            (zone == LadderZone.TOP || zone == LadderZone.BOTTOM || nearbySupportY != null)
        ) {
            player.isClimbing = false
            activeClimbingLadder = null
            ladderRelatchCooldown = 0.22f

            player.bottomY = when {
                zone == LadderZone.TOP -> {
                    val halfWidth = player.width * 0.5f
                    // Moves the player off the ladder in the pushed direction by the larger of 28
                    // % of the player's width and 45 % of the ladder's width, so the exit lands
                    // beside the ladder and not over it.
                    val directionalNudge = maxOf(
                        player.width * 0.28f,
                        currentLadder.width * 0.45f
                    ) * player.moveDirection
                    player.centerX = (player.centerX + directionalNudge).coerceIn(
                        halfWidth,
                        worldWidth - halfWidth
                    )
                    resolveTopLadderExitSupportY(currentLadder)
                }
                nearbySupportY != null -> nearbySupportY
                else -> resolvePlayerSupportY()
            }
            return
        }

        // At this point verticalDirection is 0 or positive, meaning no vertical input or a push
        // down.
        if (zone == LadderZone.BOTTOM && player.verticalDirection >= 0) {
            player.isClimbing = false
            activeClimbingLadder = null
            ladderRelatchCooldown = 0.18f
            player.bottomY = resolvePlayerSupportY()
        }
    }

    /**
     * Allows latching from slightly off the ladder: within 42 % of the player's width from its
     * centre line, with the feet anywhere from 35 % of the player's height above its top to 32 %
     * below its bottom.
     */
    private fun canLatchOntoLadder(ladder: Ladder): Boolean {
        val ladderCenterX = ladder.x + ladder.width * 0.5f
        val horizontalReach = player.width * 0.42f
        val nearCenterX = abs(player.centerX - ladderCenterX) <= horizontalReach
        val verticalReach = player.height * 0.32f
        val verticallyNear =
            player.bottomY >= ladder.y - player.height * 0.35f &&
                player.bottomY <= ladder.y + ladder.height + verticalReach
        return nearCenterX && verticallyNear
    }

    /**
     * Returns the highest support, meaning the smallest y, among platforms, harmless obstacles and
     * the ground within tolerance of the given bottom, or null if none is near. The player's
     * footprint reaches 72 % of the collision half-width on each side.
     */
    private fun findNearbySupportY(referenceBottomY: Float, tolerance: Float): Float? {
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
        return listOfNotNull(
            platformSupport,
            obstacleSupport,
            if (abs(groundTop - referenceBottomY) <= tolerance) groundTop else null
        ).minOrNull()
    }

    /**
     * Looks for a landing near the ladder's top within 70 % of the player's width on either side
     * of the ladder's centre. It allows a height difference of up to 1.2 player heights and falls
     * back to the ground.
     */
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
        return minOf(platformSupport ?: groundTop, obstacleSupport ?: groundTop)
    }

    /**
     * Places the player on a support instead of simulating a fall: the highest platform or
     * harmless obstacle top within 0.9 player heights of the current feet, otherwise the ground.
     * Example: with the feet at 500 and a height of 100, platforms at 450 and 560 under the player
     * are both within 90, so the player moves up to 450. With none in range, the feet go straight
     * to groundTop.
     */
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
        return minOf(platformSupport ?: groundTop, obstacleSupport ?: groundTop)
    }

    /**
     * Moves the player by the horizontal movement of the platform under them this frame, kept
     * inside the screen. Only horizontal motion is carried; the vertical position comes from
     * resolvePlayerSupportY.
     */
    private fun applyMovingPlatformCarry() {
        if (player.isClimbing) return
        val supportingPlatform = currentSupportingPlatform() ?: return
        if (supportingPlatform.deltaX == 0f) return

        val halfWidth = player.width * 0.5f
        player.centerX = (player.centerX + supportingPlatform.deltaX).coerceIn(
            halfWidth,
            worldWidth - halfWidth
        )
    }

    /**
     * Uses a footprint of ±35 % of the player's width and the same 0.9-height tolerance as
     * resolvePlayerSupportY. The first matching platform in list order is returned.
     */
    private fun currentSupportingPlatform(): Platform? {
        val left = player.centerX - player.width * 0.35f
        val right = player.centerX + player.width * 0.35f
        val supportTolerance = player.height * 0.9f
        return platforms.firstOrNull {
            right > it.x &&
                left < it.x + it.width &&
                abs(it.y - player.bottomY) <= supportTolerance
        }
    }

    /**
     * Grants a platform's reach reward once; because the field is cleared, later visits give
     * nothing.
     */
    private fun handlePlatformReachRewards() {
        val supportingPlatform = currentSupportingPlatform() ?: return
        val reward = supportingPlatform.rewardPickupOnReach ?: return
        supportingPlatform.rewardPickupOnReach = null
        spawnPickup(
            x = supportingPlatform.x + supportingPlatform.width * 0.5f,
            y = supportingPlatform.y - player.height * 0.25f,
            pickupType = reward
        )
    }

    /**
     * Grounded blockers act as walls. A walking player is pushed back against their walking
     * direction; a standing player is pushed to the nearer side. Example: walking right into a
     * blocker whose left edge is at 400, with a half-width of 30, puts the player's centre at 370.
     */
    private fun resolvePlayerBlockerCollision() {
        if (player.isClimbing) return
        val halfWidth = player.width * 0.5f
        val playerLeft = player.centerX - halfWidth
        val playerRight = player.centerX + halfWidth
        val playerTop = player.bottomY - player.height
        val playerBottom = player.bottomY

        val supportingBlockers = triangleBlockers.filter { it.grounded && it.active }
        for (blocker in supportingBlockers) {
            val overlaps = playerRight > blocker.left &&
                playerLeft < blocker.right &&
                playerBottom > blocker.topY &&
                playerTop < blocker.bottom
            if (!overlaps) continue

            when {
                player.moveDirection > 0 -> player.centerX = blocker.left - halfWidth
                player.moveDirection < 0 -> player.centerX = blocker.right + halfWidth
                abs(playerRight - blocker.left) < abs(blocker.right - playerLeft) ->
                    player.centerX = blocker.left - halfWidth
                else -> player.centerX = blocker.right + halfWidth
            }
        }
    }

    /**
     * Harmless obstacles are solid walls. An overlapping player is moved to whichever side needs
     * the smaller move.
     */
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

    /**
     * Places the player on the side of the obstacle they are already on, with an extra gap of 20 %
     * of their width, keeps them on screen, then finds the ground or platform under the new spot.
     */
    private fun pushPlayerAwayFromObstacle(obstacle: Obstacle) {
        val halfWidth = player.width * 0.5f
        val obstacleCenterX = (obstacle.left + obstacle.right) * 0.5f
        val targetCenterX = if (player.centerX <= obstacleCenterX) {
            obstacle.left - halfWidth - player.width * 0.2f
        } else {
            obstacle.right + halfWidth + player.width * 0.2f
        }
        player.centerX = targetCenterX.coerceIn(halfWidth, worldWidth - halfWidth)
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

    /**
     * x and y are the pickup's centre. Pickup itself stores its top-left corner, hence the
     * half-size offsets.
     */
    private fun spawnPickup(
        x: Float,
        y: Float,
        pickupType: PickupType,
        completesLevelOnCollect: Boolean = false
    ) {
        val size = worldWidth * GameConfig.PICKUP_SIZE_RATIO
        pickups += Pickup(
            type = pickupType,
            x = x - size * 0.5f,
            y = y - size * 0.5f,
            width = size,
            height = size,
            completesLevelOnCollect = completesLevelOnCollect
        )
    }

    /**
     * Heart, clock, time bonus, shield and temporary shield pickups arrive as bouncing bonus
     * balls. Every other type falls from 8 % of the screen height, at a random x between 15 % and
     * 85 % of the width.
     */
    private fun spawnRandomPickup(pickupType: PickupType) {
        if (pickupType == PickupType.HEART ||
            pickupType == PickupType.CLOCK ||
            pickupType == PickupType.TIME_PLUS ||
            pickupType == PickupType.SHIELD ||
            pickupType == PickupType.TEMP_SHIELD
        ) {
            spawnBonusBall(pickupType)
            return
        }
        val x = Random.nextFloat() * worldWidth * 0.7f + worldWidth * 0.15f
        val y = worldHeight * 0.08f
        spawnPickup(
            x = x,
            y = y,
            pickupType = pickupType,
            completesLevelOnCollect = false
        )
    }

    /**
     * Bonus balls start near the top, at any x that keeps them a radius away from each wall,
     * moving up and sideways in a random direction.
     */
    private fun spawnBonusBall(pickupType: PickupType) {
        val size = worldWidth * GameConfig.BONUS_BALL_RADIUS_RATIO
        val spawnX = Random.nextFloat() * (worldWidth - 2f * size) + size
        val direction = if (Random.nextBoolean()) 1f else -1f
        bonusBalls += BonusBall(
            pickupType = pickupType,
            x = spawnX,
            y = size + 8f,
            radius = size,
            velocityX = direction * 139.2f,
            velocityY = -279f
        )
    }

    /**
     * Random.nextDouble requires maxIntervalSeconds to be above minIntervalSeconds; otherwise it
     * throws.
     */
    private fun randomPickupInterval(rule: RandomPickupRule): Float {
        return Random.nextDouble(
            from = rule.minIntervalSeconds.toDouble(),
            until = rule.maxIntervalSeconds.toDouble()
        ).toFloat()
    }

    /**
     * y is the blocker's centre height. Each blocker gets its own random lifetime.
     */
    private fun spawnTriangleBlocker(x: Float, y: Float) {
        val size = worldWidth * GameConfig.TRIANGLE_BLOCKER_SIZE_RATIO
        triangleBlockers += TriangleBlocker(
            centerX = x,
            topY = y - size * 0.5f,
            width = size,
            height = size,
            remainingLifetime = GameConfig.randomTriangleBlockerLifetime()
        )
    }

    /**
     * Lays a puddle on the ground centred on x and kept inside the screen. The duration comes from
     * the caller or from the effect type. A NONE effect with no duration given adds nothing.
     */
    private fun spawnGroundEffect(
        x: Float,
        effectType: BallBreakEffect,
        durationOverrideSeconds: Float? = null
    ) {
        val width = worldWidth * GameConfig.GROUND_EFFECT_WIDTH_RATIO
        val top = resolveGroundEffectSupportY(x) - GameConfig.GROUND_EFFECT_HEIGHT
        val left = (x - width * 0.5f).coerceIn(0f, worldWidth - width)
        val duration = durationOverrideSeconds ?: when (effectType) {
            BallBreakEffect.WATER_PUDDLE -> GameConfig.WATER_PUDDLE_DURATION
            BallBreakEffect.GUM_PUDDLE -> GameConfig.GUM_PUDDLE_DURATION
            BallBreakEffect.NONE -> return
        }

        groundEffects += GroundEffect(
            type = effectType,
            x = left,
            y = top,
            width = width,
            height = GameConfig.GROUND_EFFECT_HEIGHT,
            remainingLifetime = duration
        )
    }

    /**
     * Ground effects always rest on the ground top, whatever the horizontal position.
     */
    private fun resolveGroundEffectSupportY(centerX: Float): Float = groundTop

    /**
     * The first active effect under the player's feet changes walking speed, with water and gum
     * each using their own multiplier. Elsewhere the speed is unchanged.
     */
    private fun currentGroundSpeedMultiplier(): Float {
        val activeEffect = groundEffects.firstOrNull { it.active && it.contains(player.centerX, player.bottomY) }
            ?: return 1f
        return when (activeEffect.type) {
            BallBreakEffect.WATER_PUDDLE -> GameConfig.PLAYER_WATER_SLIDE_MULTIPLIER
            BallBreakEffect.GUM_PUDDLE -> GameConfig.PLAYER_GUM_SLOW_MULTIPLIER
            BallBreakEffect.NONE -> 1f
        }
    }

    /**
     * The player collects at most one pickup per frame. Collecting a milestone heart also ends the
     * level.
     */
    private fun handlePickupCollection() {
        val collected = pickups.firstOrNull {
            it.active && CollisionSystem.intersects(player, it, groundTop)
        } ?: return

        collected.active = false
        val completesLevel = collected.completesLevelOnCollect
        applyPickup(collected.type)
        pickups.removeAll { !it.active }

        if (completesLevel) {
            awaitingMilestoneHeart = false
            completeCurrentLevel()
        }
    }

    /**
     * Touching a bonus ball gives its pickup type's effect, one ball per frame.
     */
    private fun handleBonusBallCollection() {
        val collected = bonusBalls.firstOrNull {
            it.active && CollisionSystem.intersects(player, it, groundTop)
        } ?: return

        collected.active = false
        applyPickup(collected.pickupType)
        bonusBalls.removeAll { !it.active }
    }

    /**
     * Applies one pickup's effect and score and shows the pickup's name above the player. Clock
     * freezes add up, while the temporary shield only refreshes to its full duration. A time bonus
     * extends the timer only when the level has one; otherwise it just scores.
     */
    private fun applyPickup(pickupType: PickupType) {
        when (pickupType) {
            PickupType.WEAPON_TWIN -> unlockWeapon(WeaponType.TWIN)
            PickupType.WEAPON_CABLE_TRAP -> unlockWeapon(WeaponType.CABLE_TRAP)
            PickupType.WEAPON_TRIDENT -> unlockWeapon(WeaponType.TRIDENT)
            PickupType.WEAPON_SPRAY -> unlockWeapon(WeaponType.SPRAY)
            PickupType.WEAPON_SHURIKEN -> unlockWeapon(WeaponType.SHURIKEN)
            PickupType.CLOCK -> {
                ballsFrozenTimer += GameConfig.CLOCK_FREEZE_DURATION
                score += 180
            }
            PickupType.TIME_PLUS -> {
                val remaining = levelTimeRemainingSeconds
                if (remaining != null) {
                    levelTimeRemainingSeconds = remaining + GameConfig.TIME_BONUS_SECONDS
                    score += 140
                } else {
                    score += 120
                }
            }
            PickupType.TEMP_SHIELD -> {
                player.temporaryShieldTimer = max(player.temporaryShieldTimer, GameConfig.TEMP_SHIELD_DURATION)
                score += 150
            }
            PickupType.SHIELD -> {
                player.shieldLayers += 1
                score += 120
            }
            PickupType.HEART -> {
                player.lives += 1
                score += 200
            }
        }
        scorePopups += ScorePopup(
            x = player.centerX,
            y = player.bottomY - player.height,
            text = pickupType.displayName,
        )
    }

    // Levels whose id is a multiple of 5 award an extra heart once.
    private fun shouldSpawnMilestoneHeart(): Boolean =
        !awaitingMilestoneHeart && levelManager.currentLevel().id % 5 == 0

    /**
     * The heart appears just above the player's head and completes the level when collected, by
     * touch or by harpoon. The flag stops the level timer and blocks another heart in the
     * meantime.
     */
    private fun spawnMilestoneHeart() {
        awaitingMilestoneHeart = true
        spawnPickup(player.centerX, player.bottomY - player.height * 1.15f, PickupType.HEART, true)
        scorePopups += ScorePopup(
            x = player.centerX,
            y = player.bottomY - player.height * 1.35f,
            text = "VIDA EXTRA",
        )
    }

    /**
     * Carries the current lives into startingLives, then loads the next level in START, so the
     * player taps to begin it. After the last level the run wraps to the first level, keeping
     * score, lives and weapons, and no unlock is reported.
     */
    private fun completeCurrentLevel() {
        startingLives = player.lives.coerceAtLeast(1)
        if (levelManager.advanceToNextLevel()) {
            onLevelUnlocked?.invoke(levelManager.currentLevelIndex)
            loadCurrentLevel()
            state = GameState.START
            clearMovementInput()
        } else {
            state = GameState.START
            levelManager.resetToFirstLevel()
            loadCurrentLevel()
            clearMovementInput()
        }
    }

    /**
     * Countdown state for one random pickup rule of the current level.
     */
    private data class ActiveRandomPickupRule(
        val rule: RandomPickupRule,
        var nextSpawnInSeconds: Float,
    )

    private data class PendingBallSpawn(
        val spawn: BallSpawn,
        var remainingTimeSeconds: Float,
    )

    private data class PendingPickupSpawn(
        val pickupType: PickupType,
        var remainingTimeSeconds: Float,
    )

    /**
     * The value currentRunSnapshot returns for saving. Its fields match setStartingRun's
     * parameters, in the same order.
     */
    data class RunSnapshot(
        val levelIndex: Int,
        val lives: Int,
        val checkpointLevelIndex: Int,
        val checkpointMode: CheckpointMode,
    )
}
