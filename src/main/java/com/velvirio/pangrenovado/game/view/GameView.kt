/*
 * Hosts the game on a SurfaceView. The view registers itself as the surface callback and forwards
 * size changes, touches and per-frame update/render calls to a GameWorld. It also owns a
 * GameThread that drives those calls. The thread runs only while the surface is valid and the view
 * is not paused. surfaceCreated and resume each start it once the other condition already holds,
 * and pause and surfaceDestroyed stop it by clearing its running flag and joining.
 */
package com.velvirio.pangrenovado.game.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.velvirio.pangrenovado.game.core.GameWorld
import com.velvirio.pangrenovado.game.input.TouchInputController
import com.velvirio.pangrenovado.game.loop.GameThread
import com.velvirio.pangrenovado.game.progress.CheckpointMode

class GameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    startingLevelIndex: Int = 0,
    onLevelUnlocked: ((Int) -> Unit)? = null,
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    private val gameWorld = GameWorld(context)
    private val touchInputController = TouchInputController(gameWorld)

    /**
     * Null whenever no loop is running. A new GameThread is built on every start because a
     * finished Java thread cannot be started again.
     */
    private var gameThread: GameThread? = null
    @Volatile
    private var isPaused: Boolean = false

    init {
        gameWorld.setStartingLevelIndex(startingLevelIndex)
        gameWorld.setOnLevelUnlockedListener(onLevelUnlocked)
        // Without this registration the surface lifecycle callbacks below would never reach this
        // view.
        holder.addCallback(this)
        isFocusable = true
        keepScreenOn = true
    }

    fun setStartingRun(
        levelIndex: Int,
        lives: Int,
        checkpointLevelIndex: Int,
        checkpointMode: CheckpointMode,
    ) {
        gameWorld.setStartingRun(levelIndex, lives, checkpointLevelIndex, checkpointMode)
    }

    fun currentRunSnapshot(): GameWorld.RunSnapshot {
        return gameWorld.currentRunSnapshot()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // After pause() the thread stays stopped even if the surface comes back; resume() restarts
        // it. A resume that came before the surface resumes the game here.
        if (!isPaused) {
            gameWorld.resumeGame()
            startThreadIfNeeded()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        gameWorld.onSurfaceChanged(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        stopThread()
    }

    fun update(deltaTime: Float) {
        gameWorld.update(deltaTime)
    }

    fun render(canvas: Canvas) {
        gameWorld.render(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before layout the width is 0, so touches are declined instead of being passed to the
        // controller against an unsized view.
        if (width == 0) {
            return false
        }

        return touchInputController.handleTouchEvent(event)
    }

    fun pause() {
        isPaused = true
        gameWorld.pauseGame()
        // Held controls are cleared when pausing, before the loop thread is stopped.
        touchInputController.releaseAllControls()

        stopThread()
    }

    fun resume() {
        isPaused = false

        // With no valid surface yet, only the flag is cleared, and surfaceCreated later resumes
        // the world and starts the thread.
        if (holder.surface.isValid) {
            gameWorld.resumeGame()
            startThreadIfNeeded()
        }
    }

    private fun startThreadIfNeeded() {
        // Prevents a second loop from running on the same holder while one is alive.
        if (gameThread?.isAlive == true) {
            return
        }

        gameThread = GameThread(holder, this).also { thread ->
            thread.setRunning(true)
            thread.start()
        }
    }

    private fun stopThread() {
        // The flag is cleared first so the loop can exit. The join then blocks the caller until
        // the thread has ended.
        gameThread?.setRunning(false)
        gameThread?.let { joinSafely(it) }
        gameThread = null
    }

    private fun joinSafely(thread: GameThread) {
        try {
            thread.join()
        } catch (error: InterruptedException) {
            // Restores the interrupt status. The reference is still nulled even though the join
            // did not finish.
            Thread.currentThread().interrupt()
        }
    }
}
