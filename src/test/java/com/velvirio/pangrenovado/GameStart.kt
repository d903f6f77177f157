package com.velvirio.pangrenovado

import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.velvirio.pangrenovado.game.core.GameWorld
import com.velvirio.pangrenovado.game.entities.Pickup
import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.view.GameView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.lang.reflect.Field

/**
 * The start: runs GameActivity in Robolectric as the launcher would, plays the device's part (a
 * landscape surface, one tap on the start screen), lets the app's own GameThread run for about
 * two seconds of game time, then writes what the screen shows to target/screen.png and prints
 * level, lives, score and state.
 * Options (-D): level, lives, checkpoint, mode — the four intent extras of GameActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceSurfaceView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameStart {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), GameActivity::class.java)
        System.getProperty("level")?.let { intent.putExtra(GameActivity.EXTRA_LEVEL_INDEX, it.toInt()) }
        System.getProperty("lives")?.let { intent.putExtra(GameActivity.EXTRA_LIVES, it.toInt()) }
        System.getProperty("checkpoint")?.let { intent.putExtra(GameActivity.EXTRA_CHECKPOINT_LEVEL_INDEX, it.toInt()) }
        System.getProperty("mode")?.let { intent.putExtra(GameActivity.EXTRA_CHECKPOINT_MODE, it) }
        val controller = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        val view = gameViewOf(controller.get())
        val holder = Shadow.extract<ShadowDeviceSurfaceView>(view).deviceHolder
        holder.attach(1920, 1080)
        tap(view, 960f, 540f)

        val startClock = SystemClock.elapsedRealtime()
        val deadline = System.currentTimeMillis() + 20_000
        while (SystemClock.elapsedRealtime() - startClock < 2_000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
        }
        // The surface goes away as when the screen turns off: the loop stops after its last frame.
        holder.detach()
        val world = worldOf(view)
        val state = world.state
        controller.pause()

        val screen = File("target/screen.png")
        screen.parentFile.mkdirs()
        screen.outputStream().use { holder.bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val run = world.currentRunSnapshot()
        println(
            "level=${run.levelIndex + 1} lives=${run.lives} score=${scoreOf(world)} state=$state " +
                "checkpoint=${run.checkpointLevelIndex + 1} mode=${run.checkpointMode} screen=${screen.absolutePath}"
        )
    }
}

fun gameViewOf(activity: GameActivity): GameView =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView

fun worldOf(view: GameView): GameWorld =
    GameView::class.java.getDeclaredField("gameWorld").apply { isAccessible = true }.get(view) as GameWorld

fun GameWorld.privateField(name: String): Field =
    GameWorld::class.java.getDeclaredField(name).apply { isAccessible = true }

fun scoreOf(world: GameWorld): Int = world.privateField("score").getInt(world)

/** Drops a pickup on the player and runs one frame, in which the player collects it. */
fun GameWorld.collectPickup(type: PickupType) {
    pickups += Pickup(type, player.centerX - 20f, player.bottomY - 60f, 40f, 40f)
    update(1f / 60f)
}

fun tap(view: GameView, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
}
