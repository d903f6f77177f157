/*
 * Smoke-tests every level: it checks that the level ids run 1..n with at least ten levels, then
 * for each index builds a fresh GameWorld on a 1920x1080 surface, starts a run at that level,
 * presses the primary action and steps four simulated seconds at 60 fps. A level passes only if
 * the world then stands at RUNNING or START; any other state fails the test.
 */
package com.velvirio.pangrenovado.game.level

import android.graphics.Bitmap
import android.graphics.Canvas
import com.velvirio.pangrenovado.game.core.GameState
import com.velvirio.pangrenovado.game.core.GameWorld
import com.velvirio.pangrenovado.game.progress.CheckpointMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LevelsTest {
    @Test
    fun everyLevelLoadsAndPlaysAFewSeconds() {
        val levels = Levels.all
        // The ids must be exactly 1, 2, 3 and so on in list order, so a gap, a duplicate or a
        // reordering fails here.
        assertEquals((1..levels.size).toList(), levels.map { it.id })
        assertTrue(levels.size >= 10)
        val canvas = Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        levels.indices.forEach { index ->
            val world = GameWorld(RuntimeEnvironment.getApplication())
            world.setStartingRun(index, 99, 0, CheckpointMode.EVERY_10)
            world.onSurfaceChanged(1920, 1080)
            assertEquals(index, world.currentRunSnapshot().levelIndex)
            world.handlePrimaryAction()
            repeat(240) {
                world.update(1f / 60f)
                // The canvas is drawn on every 20th step only, 12 frames out of 240, so render is
                // exercised without the cost of drawing each step.
                if (it % 20 == 0) world.render(canvas)
            }
            assertTrue("level ${index + 1}", world.state == GameState.RUNNING || world.state == GameState.START)
        }
    }
}
