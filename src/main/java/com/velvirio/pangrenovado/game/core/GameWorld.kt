package com.velvirio.pangrenovado.game.core

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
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
import com.velvirio.pangrenovado.game.entities.PlayerState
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
import com.velvirio.pangrenovado.game.render.GameAssets
import com.velvirio.pangrenovado.game.render.RenderMode
import com.velvirio.pangrenovado.game.render.ThemeRepository
import kotlin.math.min

/**
 * Owns the state of one run: entity lists, timers, score and lives. The context may be null; it is
 * passed straight to every EntityRenderer this class creates.
 */
class GameWorld(context: Context? = null) {
    private val gameAssets = GameAssets()
    private val environmentRenderer = EnvironmentRenderer()
    private var renderMode: RenderMode = RenderMode.SHAPES
    private var entityRenderer = EntityRenderer(gameAssets, renderMode, context)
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
    private val textBounds = Rect()
    private val movementControlRect = RectF()
    private val ladderControlRect = RectF()
    private val pauseControlRect = RectF()
    private val weaponControlRect = RectF()
    private val fireControlRect = RectF()
    private val leftHudPanelRect = RectF()
    private val rightHudPanelRect = RectF()
    private val movementKnobRect = RectF()
    private var movementStickVisible = true

    var state: GameState = GameState.START
        private set

    var worldWidth: Int = 0
        private set
    var worldHeight: Int = 0
        private set

    val inputState = InputState()
    val player = Player()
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
    private val randomPickupStates = mutableListOf<ActiveRandomPickupRule>()
    private val pendingBallSpawns = mutableListOf<PendingBallSpawn>()
    private val pendingPickupSpawns = mutableListOf<PendingPickupSpawn>()
    private var activeClimbingLadder: Ladder? = null
    private var ladderRelatchCooldown = 0f
    private var awaitingMilestoneHeart = false
    private var ballsFrozenTimer = 0f
    private var antiGravityAllBallsTimer = 0f
    private var levelTimeRemainingSeconds: Float? = null
    private var score = 0
    private var checkpointMode = CheckpointMode.EVERY_10
    private var startingLives = 3
    private var startingLevelIndex = 0
    private var restartLevelIndex = 0
    private var checkpointLevelIndex = 0
    private var onLevelUnlocked: ((Int) -> Unit)? = null

    /**
     * Derived from worldHeight on each read. For example, worldHeight 1000 gives groundHeight 140
     * and groundTop 860. It is 0 until the first onSurfaceChanged.
     */
    val groundTop: Float
        get() = worldHeight - groundHeight

    val groundHeight: Float
        get() = worldHeight * 0.14f

    /**
     * Any size change rebuilds the whole world, so the run restarts from restartLevelIndex with
     * starting lives and score 0.
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        worldWidth = width
        worldHeight = height
        initializeWorld()
    }

    /**
     * The render mode is a constructor argument of EntityRenderer, so changing it means building a
     * new renderer rather than mutating the old one.
     */
    fun setRenderMode(mode: RenderMode) {
        renderMode = mode
        entityRenderer = EntityRenderer(gameAssets, renderMode, renderContext)
    }

    /**
     * Negative indices become 0. Lives are always reset to 3 here. The checkpoint is derived from
     * the level, and checkpointMode is left unchanged. Nothing reloads until initializeWorld runs.
     */
    fun setStartingLevelIndex(levelIndex: Int) {
        val resolvedLevelIndex = levelIndex.coerceAtLeast(0)
        startingLevelIndex = resolvedLevelIndex
        restartLevelIndex = resolvedLevelIndex
        checkpointLevelIndex = checkpointForLevelIndex(resolvedLevelIndex)
        startingLives = 3
    }

    /**
     * Lives are clamped to at least 1, so a run never starts already lost. Both indices are
     * clamped to 0 or more.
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
     * Does nothing until the surface has a non-zero size, because every position below is a
     * fraction of worldWidth and worldHeight.
     */
    fun initializeWorld() {
        if (worldWidth == 0 || worldHeight == 0) {
            return
        }
        // Cleared first so a direction still held from the previous run does not carry into the
        // new one.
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

        // Player size scales with the screen. For example, 1080x1920 gives a 59.4 x 144 player.
        // This must happen before loadCurrentLevel, because ladder heights are computed from
        // player.height.
        player.width = worldWidth * 0.055f
        player.height = worldHeight * 0.075f
        player.centerX = worldWidth * 0.5f
        player.moveDirection = 0
        player.verticalDirection = 0
        player.lives = startingLives
        player.isInvulnerable = false
        player.invulnerabilityTimer = 0f
        player.freezeTimer = 0f
        player.shieldImpactTimer = 0f
        player.shieldLayers = 0
        player.temporaryShieldTimer = 0f
        player.state = PlayerState.IDLE
        player.bottomY = groundTop
        player.isClimbing = false
        player.isNearLadder = false
        activeClimbingLadder = null
        // Unlike a level change, a full restart also drops every weapon back to BASIC.
        player.weaponInventory.reset(WeaponType.BASIC)

        score = 0
        ballsFrozenTimer = 0f
        antiGravityAllBallsTimer = 0f
        levelTimeRemainingSeconds = null
        // loadCurrentLevel writes restartLevelIndex back and recomputes checkpointLevelIndex from
        // this level. A checkpoint index given to setStartingRun is therefore replaced once the
        // world initializes.
        levelManager.currentLevelIndex = restartLevelIndex
        loadCurrentLevel()
        // Set last, so the level is fully built before the state reports START.
        state = GameState.START
    }

    /**
     * Resets only per-level content. Score, lives, shields, weapon inventory and the player's
     * horizontal position carry over between levels.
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
        player.isClimbing = false
        player.isNearLadder = false
        activeClimbingLadder = null
        player.moveDirection = 0
        player.verticalDirection = 0
        // Per-level lists are rebuilt from scratch. Running this twice never duplicates entities.
        player.bottomY = groundTop

        val currentLevel = levelManager.currentLevel()
        // Copied as is, including null.
        levelTimeRemainingSeconds = currentLevel.timeLimitSeconds
        restartLevelIndex = levelManager.currentLevelIndex
        checkpointLevelIndex = checkpointForLevelIndex(levelManager.currentLevelIndex)
        val theme = ThemeRepository.get(currentLevel.themeId)
        environmentRenderer.theme = theme
        entityRenderer.theme = theme

        val ballSpeedMultiplier = GameConfig.effectiveBallSpeedMultiplier(currentLevel.difficultyFactor)
        val splitSpeedMultiplier = GameConfig.effectiveBallSplitSpeedMultiplier(currentLevel.difficultyFactor)
        // A spawn with a positive delay waits in pendingBallSpawns with that delay as its
        // countdown. A delay of zero or less spawns the ball immediately.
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
        // Level data is normalized. X, width and horizontal travel scale by worldWidth; Y, height
        // and vertical travel scale by worldHeight.
        currentLevel.platformSpawns.forEach { spawn ->
            platforms += Platform(
                left = worldWidth * spawn.normalizedX,
                top = worldHeight * spawn.normalizedY,
                width = worldWidth * spawn.normalizedWidth,
                height = worldHeight * spawn.normalizedHeight,
                type = spawn.type,
                rewardPickup = spawn.rewardPickup,
                rewardPickupOnReach = spawn.rewardPickupOnReach,
                motion = spawn.motion,
                travelDistance = worldWidth * spawn.normalizedTravelDistanceX,
                travelDistanceY = worldHeight * spawn.normalizedTravelDistanceY,
                speed = spawn.speed,
                triggerEventOnDestroy = spawn.triggerEventOnDestroy
            )
        }
        currentLevel.ladderSpawns.forEach { spawn ->
            val ladderLeft = worldWidth * spawn.normalizedX
            val ladderTop = worldHeight * spawn.normalizedY
            val requestedHeight = worldHeight * spawn.normalizedHeight
            // Keep the ladder's foot above the ground, but never shorter than a minimum climbable height.
            val maxAllowedHeight = (groundTop - player.height * 0.24f - ladderTop).coerceAtLeast(player.height * 0.8f)
            // For example, take groundTop 860, player.height 75 and ladderTop 500. The cap is 860
            // - 18 - 500 = 342, and it never drops below 60. Ladder width is always 5% of
            // worldWidth, whatever the spawn says.
            ladders += Ladder(
                left = ladderLeft,
                top = ladderTop,
                width = worldWidth * 0.05f,
                height = min(requestedHeight, maxAllowedHeight),
                climbSpeed = worldHeight * 0.025f
            )
        }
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
                1f,
                spawn.activationDelaySeconds,
                spawn.activeDurationSeconds,
                spawn.maxShots,
                spawn.activationEventId,
                spawn.sequenceIndex,
                spawn.effectDurationSeconds
            )
        }
        // The switch is 78% of its slot and centred in it. For example, a 100 px slot gives a 78
        // px switch starting 11 px in.
        currentLevel.floorSwitchSpawns.forEach { spawn ->
            val switchWidth = worldWidth * spawn.normalizedWidth * 0.78f
            val switchHeight = worldHeight * spawn.normalizedHeight * 0.78f
            val switchX = worldWidth * spawn.normalizedX + (worldWidth * spawn.normalizedWidth - switchWidth) * 0.5f
            // Lifted so the switch's bottom never sinks below groundTop.
            val switchTop = min(
                worldHeight * spawn.normalizedY,
                groundTop - switchHeight
            )
            floorSwitches += FloorSwitch(
                left = switchX,
                top = switchTop,
                width = switchWidth,
                height = switchHeight,
                targetId = spawn.triggerId,
                activationDelaySeconds = spawn.activationDelaySeconds,
                activeDurationSeconds = spawn.activeDurationSeconds,
                requiredEventId = spawn.activationEventId,
                retriggerCooldownSeconds = spawn.retriggerCooldownSeconds
            )
        }
        // Obstacle travel scales by worldHeight, unlike platform horizontal travel, which scales
        // by worldWidth.
        currentLevel.obstacleSpawns.forEach { spawn ->
            obstacles += Obstacle(
                left = worldWidth * spawn.normalizedX,
                top = worldHeight * spawn.normalizedY,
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
                left = worldWidth * spawn.normalizedX,
                top = worldHeight * spawn.normalizedY,
                width = worldWidth * spawn.normalizedWidth,
                height = worldHeight * spawn.normalizedHeight,
                type = spawn.type
            )
        }
        // Each rule starts with its own first interval from randomPickupInterval, so rules do not
        // all fire together.
        randomPickupStates += currentLevel.randomPickupRules.map { rule ->
            ActiveRandomPickupRule(rule, randomPickupInterval(rule))
        }
        // Each timed pickup counts down from its activation delay.
        pendingPickupSpawns += currentLevel.timedPickupSpawns.map { spawn ->
            PendingPickupSpawn(spawn.pickupType, spawn.activationDelaySeconds)
        }
    }

}
