/*
 * Runs the game loop on its own thread: each frame advances the view by the elapsed time, draws it
 * on the surface canvas, then sleeps toward the target frame time. The volatile running flag must
 * be set before start, and clearing it from another thread ends the loop after the current frame.
 */
package com.velvirio.pangrenovado.game.loop

import android.graphics.Canvas
import android.os.SystemClock
import android.view.SurfaceHolder
import com.velvirio.pangrenovado.game.core.GameConfig
import com.velvirio.pangrenovado.game.view.GameView

class GameThread(
    private val surfaceHolder: SurfaceHolder,
    private val gameView: GameView
) : Thread() {
    @Volatile
    private var running = false

    var currentFps: Int = 0
        private set

    fun setRunning(isRunning: Boolean) {
        running = isRunning
    }

    override fun run() {
        var lastTimeNanos = SystemClock.elapsedRealtimeNanos()
        var fpsTimeNanos = lastTimeNanos
        var frameCount = 0

        while (running) {
            val frameStartNanos = SystemClock.elapsedRealtimeNanos()
            val currentTimeNanos = SystemClock.elapsedRealtimeNanos()
            // The delta spans from the previous frame's start, including its sleep; capping it at
            // MAX_DELTA_TIME stops a long stall from producing one huge update step.
            val deltaSeconds = ((currentTimeNanos - lastTimeNanos) / 1_000_000_000f)
                .coerceAtMost(GameConfig.MAX_DELTA_TIME)
            gameView.update(deltaSeconds)
            val canvas = surfaceHolder.lockCanvas()
            if (canvas != null) {
                try {
                    synchronized(surfaceHolder) {
                        gameView.render(canvas)
                    }
                } finally {
                    // Posting in finally releases the locked canvas even if render throws.
                    surfaceHolder.unlockCanvasAndPost(canvas)
                }
            }

            frameCount += 1
            if (currentTimeNanos - fpsTimeNanos >= 1_000_000_000L) {
                currentFps = frameCount
                frameCount = 0
                fpsTimeNanos = currentTimeNanos
            }

            val elapsedMillis = (SystemClock.elapsedRealtimeNanos() - frameStartNanos) / 1_000_000L
            // For example, a 16 ms target with 10 ms of work sleeps 6 ms; slower frames don't
            // sleep.
            val sleepMillis = (GameConfig.TARGET_FRAME_TIME_MS - elapsedMillis).coerceAtLeast(0L)
            if (sleepMillis > 0L) {
                SystemClock.sleep(sleepMillis)
            }
            lastTimeNanos = currentTimeNanos
        }
    }
}
