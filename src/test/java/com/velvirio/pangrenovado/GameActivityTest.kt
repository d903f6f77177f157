/*
 * Drives GameActivity under Robolectric as a launcher would, with ShadowDeviceSurfaceView so the
 * view's holder can hand out a 1920x1080 bitmap-backed surface, and reads the view's GameWorld and
 * private game thread by reflection. Each test calls launch first, since the view and holder
 * fields come from it, then attachSurface, which builds the level and stops the loop again so the
 * test can tap, render or step frames itself. Pause and resume go through the ActivityController,
 * and saved progress is read back with a fresh ProgressManager. clearLevel is the shared driver
 * that plays a level to its end through a caller-given step.
 */
package com.velvirio.pangrenovado

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.velvirio.pangrenovado.game.core.GameState
import com.velvirio.pangrenovado.game.core.GameWorld
import com.velvirio.pangrenovado.game.progress.CheckpointMode
import com.velvirio.pangrenovado.game.progress.ProgressManager
import com.velvirio.pangrenovado.game.view.GameView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceSurfaceView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameActivityTest {
    private lateinit var controller: ActivityController<GameActivity>
    private lateinit var view: GameView
    private lateinit var holder: DeviceSurfaceHolder
    /**
     * Read through reflection on each access, so after a second launch it follows the new view
     * rather than the old one.
     */
    private val world: GameWorld get() = worldOf(view)

    /**
     * Replaces controller, view and holder together; setup() takes the activity through create,
     * start and resume before the view is looked up.
     */
    private fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), GameActivity::class.java)) {
        controller = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        view = gameViewOf(controller.get())
        holder = Shadow.extract<ShadowDeviceSurfaceView>(view).deviceHolder
    }

    /** The device gives the surface a size; the loop is stopped again so the test drives frames. */
    private fun attachSurface() {
        // The tests rely on this call to build the level: before it the world has no balls, after
        // it the balls are there.
        holder.attach(1920, 1080)
        // detach only sends surfaceDestroyed and keeps the bitmap, so the surface stays valid and
        // a later resume can restart the loop without a new attach.
        holder.detach()
    }

    /**
     * A null gameThread field counts as not running, the same as a thread that has ended.
     */
    private fun loopRunning(): Boolean =
        (GameView::class.java.getDeclaredField("gameThread").apply { isAccessible = true }.get(view) as Thread?)?.isAlive == true

    @Test
    fun launcherStartUsesDefaultsAndExtras() {
        launch()
        attachSurface()
        val defaults = world.currentRunSnapshot()
        // With no extras the run starts at level index 0 with 3 lives and checkpoint 0.
        assertEquals(listOf(0, 3, 0), listOf(defaults.levelIndex, defaults.lives, defaults.checkpointLevelIndex))
        assertEquals(CheckpointMode.EVERY_10, defaults.checkpointMode)

        val intent = Intent(RuntimeEnvironment.getApplication(), GameActivity::class.java)
            .putExtra(GameActivity.EXTRA_LEVEL_INDEX, 6)
            .putExtra(GameActivity.EXTRA_LIVES, 5)
            .putExtra(GameActivity.EXTRA_CHECKPOINT_LEVEL_INDEX, 2)
            .putExtra(GameActivity.EXTRA_CHECKPOINT_MODE, "EVERY_5")
        launch(intent)
        // Before the world is built the run holds the given checkpoint; the level then sets it.
        assertEquals(2, world.currentRunSnapshot().checkpointLevelIndex)
        attachSurface()
        val run = world.currentRunSnapshot()
        // The extras give level 6, 5 lives and checkpoint 2; once the level is built the test
        // expects the checkpoint to read 4.
        assertEquals(listOf(6, 5, 4), listOf(run.levelIndex, run.lives, run.checkpointLevelIndex))
        assertEquals(CheckpointMode.EVERY_5, run.checkpointMode)

        // putExtra changes the same intent, so level 6 and 5 lives are still set; only the mode
        // string changes, and an unknown one is expected to fall back to EVERY_10.
        launch(intent.putExtra(GameActivity.EXTRA_CHECKPOINT_MODE, "EVERY_3"))
        assertEquals(CheckpointMode.EVERY_10, world.currentRunSnapshot().checkpointMode)
    }

    @Test
    fun startScreenShowsOverlayUntilATouchStartsPlay() {
        launch()
        assertEquals(0, world.balls.size)
        attachSurface()
        assertEquals(GameState.START, world.state)
        assertTrue(world.balls.isNotEmpty())
        // Drawn while still in START, so it shows the overlay and can be compared with the frame
        // after the tap.
        val startFrame = frame()
        tap(view, 960f, 540f)
        assertEquals(GameState.RUNNING, world.state)
        // The START overlay darkens the screen; without it the centre differs.
        assertNotEquals(startFrame.getPixel(960, 700), frame().getPixel(960, 700))
    }

    @Test
    fun pauseControlTogglesAndLeavingSavesTheRunAndStopsTheLoop() {
        launch()
        attachSurface()
        tap(view, 960f, 540f)
        frame()
        // A frame is drawn just before this, so the rect is read after rendering rather than
        // straight after the tap.
        val pause = world.privateField("pauseControlRect").get(world) as RectF
        tap(view, pause.centerX(), pause.centerY())
        assertEquals(GameState.PAUSED, world.state)
        tap(view, pause.centerX(), pause.centerY())
        assertEquals(GameState.RUNNING, world.state)

        // Leaving the screen is expected to pause play, end the thread and save level, lives,
        // checkpoint and mode.
        controller.pause()
        assertEquals(GameState.PAUSED, world.state)
        assertTrue(!loopRunning())
        val saved = ProgressManager(controller.get()).loadRun()!!
        assertEquals(listOf(0, 3, 0), listOf(saved.levelIndex, saved.lives, saved.checkpointLevelIndex))
        assertEquals(CheckpointMode.EVERY_10, saved.checkpointMode)

        controller.resume()
        assertEquals(GameState.RUNNING, world.state)
        assertTrue(loopRunning())
        // Changed here so the next step can check that the world, not a reload from the save,
        // carries it through the lost surface.
        world.player.lives = 2
        controller.pause()

        // Home: the surface goes after the pause and comes back, the same size, after the resume.
        holder.release()
        controller.resume()
        holder.attach(1920, 1080)
        assertEquals(GameState.RUNNING to 2, world.state to world.player.lives)
        assertTrue(loopRunning())
        // The last pause ends the loop thread so it does not keep running after the test.
        controller.pause()
    }

    @Test
    fun clearingLevelOneLoadsLevelTwoAndSavesTheUnlock() {
        launch()
        attachSurface()
        tap(view, 960f, 540f)
        // Steps of 1/60 s through GameView, so play runs on the test's thread and not on the game
        // loop.
        clearLevel(world) { view.update(1f / 60f) }
        assertEquals(1, world.currentRunSnapshot().levelIndex)
        assertEquals(GameState.START, world.state)
        // Clearing level index 0 is expected to raise the unlocked count to 2.
        assertEquals(2, ProgressManager(controller.get()).unlockedLevelCount())
    }

    /**
     * Renders into a new bitmap, not the holder's, so it never touches the surface the loop would
     * draw into.
     */
    private fun frame(): Bitmap =
        Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).also { view.render(Canvas(it)) }
}

/**
 * Plays the level as a player would, holding each ball above the player and firing until no ball
 * is left or the level changes.
 */
fun clearLevel(world: GameWorld, step: () -> Unit) {
    // Kept so the loop stops once the next level is loaded, whose new balls would otherwise keep
    // it going.
    val level = world.currentRunSnapshot().levelIndex
    // At most 2,000 steps, about 33 seconds of game time at 1/60 s; if balls remain, the error
    // lists their sizes.
    repeat(2_000) {
        if (world.balls.isEmpty() || world.currentRunSnapshot().levelIndex != level) return
        world.balls.forEach { ball ->
            ball.x = world.player.centerX
            // Each pass puts every ball at 30% of the ground height, straight over the player's
            // centre with no vertical speed.
            ball.y = world.groundTop * 0.3f
            ball.velocityY = 0f
        }
        // Fires only when no harpoon is out, so each shot is a new tap.
        if (world.harpoons.isEmpty()) world.inputState.queueFireTap()
        step()
    }
    error("level not cleared; balls left: ${world.balls.map { it.size }}")
}
