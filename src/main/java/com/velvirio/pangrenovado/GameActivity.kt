/*
 * Hosts a GameView and starts its run from intent extras: level, lives, checkpoint level and
 * checkpoint mode. Levels the view reports as unlocked go to ProgressManager. On pause, the
 * current run is saved before the view is paused.
 */
package com.velvirio.pangrenovado

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import com.velvirio.pangrenovado.game.progress.CheckpointMode
import com.velvirio.pangrenovado.game.progress.ProgressManager
import com.velvirio.pangrenovado.game.view.GameView

class GameActivity : ComponentActivity() {

    private lateinit var gameView: GameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Missing extras default to level 0 and 3 lives.
        val initialLevelIndex = intent.getIntExtra(EXTRA_LEVEL_INDEX, 0)
        val initialLives = intent.getIntExtra(EXTRA_LIVES, 3)
        // Defaults to the starting level, e.g. starting at level 7 with no extra gives checkpoint
        // 7.
        val checkpointLevelIndex = intent.getIntExtra(EXTRA_CHECKPOINT_LEVEL_INDEX, initialLevelIndex)
        // An unknown or malformed mode name falls back to EVERY_10
        val checkpointMode = runCatching {
            // A missing extra also yields EVERY_10 through the elvis default.
            CheckpointMode.valueOf(intent.getStringExtra(EXTRA_CHECKPOINT_MODE) ?: "EVERY_10")
        }.getOrDefault(CheckpointMode.EVERY_10)
        val progressManager = ProgressManager(this)
        gameView = GameView(this, startingLevelIndex = initialLevelIndex, onLevelUnlocked = { level ->
            progressManager.unlockLevel(level)
        })
        // Runs before setContentView, so the run is configured before the view is attached.
        gameView.setStartingRun(initialLevelIndex, initialLives, checkpointLevelIndex, checkpointMode)
        setContentView(gameView)
    }

    override fun onPause() {
        // Taken before gameView.pause(), so the saved values come from the run as it stood when
        // paused.
        val current = gameView.currentRunSnapshot()
        // The ProgressManager from onCreate was a local, so a new one is built here.
        ProgressManager(this).saveRun(
            levelIndex = current.levelIndex,
            lives = current.lives,
            checkpointLevelIndex = current.checkpointLevelIndex,
            checkpointMode = current.checkpointMode
        )
        gameView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        gameView.resume()
    }

    companion object {
        /**
         * Keys read in onCreate; callers set these extras to choose the starting run.
         */
        const val EXTRA_LEVEL_INDEX = "extra_level_index"
        const val EXTRA_LIVES = "extra_lives"
        const val EXTRA_CHECKPOINT_LEVEL_INDEX = "extra_checkpoint_level_index"
        const val EXTRA_CHECKPOINT_MODE = "extra_checkpoint_mode"
    }
}
