package com.velvirio.pangrenovado.game.core

import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.entities.Player
import com.velvirio.pangrenovado.game.entities.ScorePopup
import com.velvirio.pangrenovado.game.entities.WeaponType
import com.velvirio.pangrenovado.game.level.BallSpawn
import com.velvirio.pangrenovado.game.level.LevelManager
import com.velvirio.pangrenovado.game.level.RandomPickupRule
import com.velvirio.pangrenovado.game.progress.CheckpointMode
import kotlin.math.max

/**
 * Holds one run's state: the level sequence, the player, score, timers and pending score popups.
 */
class GameWorld {
    private val levelManager = LevelManager()
    private val player = Player()
    private val scorePopups = mutableListOf<ScorePopup>()

    private var state = GameState.START
    private var startingLives = 3
    private var checkpointLevelIndex = 0
    private var checkpointMode = CheckpointMode.THREE_LIVES

    private var score = 0
    private var ballsFrozenTimer = 0f
    private var levelTimeRemainingSeconds: Float? = null
    private var awaitingMilestoneHeart = false
    var onLevelUnlocked: ((Int) -> Unit)? = null

    private fun applyPickup(pickupType: PickupType) {
        when (pickupType) {
            PickupType.WEAPON_TWIN -> unlockWeapon(WeaponType.TWIN)
            PickupType.WEAPON_CABLE_TRAP -> unlockWeapon(WeaponType.CABLE_TRAP)
            PickupType.WEAPON_TRIDENT -> unlockWeapon(WeaponType.TRIDENT)
            PickupType.WEAPON_SPRAY -> unlockWeapon(WeaponType.SPRAY)
            PickupType.WEAPON_SHURIKEN -> unlockWeapon(WeaponType.SHURIKEN)
            PickupType.CLOCK -> {
                // Repeated clocks stack, so two pickups freeze balls for 11 seconds.
                ballsFrozenTimer += 5.5f
                score += 180
            }
            PickupType.TIME_PLUS -> {
                // Null means the level has no time limit, so there is nothing to extend and the
                // pickup pays a smaller score.
                val remaining = levelTimeRemainingSeconds
                if (remaining != null) {
                    levelTimeRemainingSeconds = remaining + 5f
                    score += 140
                } else {
                    score += 120
                }
            }
            PickupType.TEMP_SHIELD -> {
                // max keeps a longer shield already running instead of cutting it back to 7
                // seconds.
                player.temporaryShieldTimer = max(player.temporaryShieldTimer, 7f)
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

    private fun spawnMilestoneHeart() {
        // Set before spawning so shouldSpawnMilestoneHeart returns false while the flag stays
        // true, which stops a second heart.
        awaitingMilestoneHeart = true
        spawnPickup(player.centerX, player.bottomY - player.height * 1.15f, PickupType.HEART, true)
        scorePopups += ScorePopup(
            x = player.centerX,
            y = player.bottomY - player.height * 1.35f,
            text = "VIDA EXTRA",
        )
    }

    private fun completeCurrentLevel() {
        // Lives carry into the next level, with a floor of 1, so a run never starts at 0.
        startingLives = player.lives.coerceAtLeast(1)
        if (levelManager.advanceToNextLevel()) {
            // Called with the index of the level just reached, before it loads.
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

    data class RunSnapshot(
        val levelIndex: Int,
        val lives: Int,
        val checkpointLevelIndex: Int,
        val checkpointMode: CheckpointMode,
    )

}
