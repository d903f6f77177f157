/*
 * Plays on a GameWorld as GameView builds it, with native graphics so rendered pixels can be
 * checked. Touches go through a TouchInputController as MotionEvents, and control areas are read
 * from the world's private RectF fields after a frame is drawn. Before each test the world gets a
 * 1920x1080 surface, the primary action starts play and one frame is drawn; tests then step at
 * 1/60 s and check the player, balls, score, popups, weapons and pixels.
 */
package com.velvirio.pangrenovado.game.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BallSize
import com.velvirio.pangrenovado.game.entities.Ladder
import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.entities.WeaponType
import com.velvirio.pangrenovado.game.input.TouchInputController
import com.velvirio.pangrenovado.collectPickup
import com.velvirio.pangrenovado.privateField
import com.velvirio.pangrenovado.scoreOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Play on the world as GameView builds it: a context, a landscape surface, a tap to start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameWorldPlayTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a new world and controller.
     */
    private val world = GameWorld(RuntimeEnvironment.getApplication())
    private val touch = TouchInputController(world)
    private val player get() = world.player

    @Before
    fun start() {
        world.onSurfaceChanged(1920, 1080)
        world.handlePrimaryAction()
        // One frame is drawn before any test reads a control's rect.
        frame()
    }

    private fun step(frames: Int = 1) = repeat(frames) { world.update(1f / 60f) }

    private fun frame(): Bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).also { world.render(Canvas(it)) }

    /**
     * Events go straight to the controller, not through a view.
     */
    private fun touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        touch.handleTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    private fun control(name: String): RectF = world.privateField(name).get(world) as RectF

    /**
     * One step between press and release, so the press is held during a frame.
     */
    private fun tapControl(name: String) {
        val rect = control(name)
        touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY())
        step()
        touch(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY())
    }

    /** A free ball hanging still above the player, and one far away so the level goes on. */
    private fun ballAbovePlayer(size: BallSize): Ball {
        // Hanging from the ceiling and far to the left, it keeps the level open after the other
        // ball is destroyed.
        world.balls.clear()
        world.balls += Ball(100f, 100f, 30f, 0f, 0f, BallSize.MEDIUM, attachedToCeiling = true)
        return Ball(player.centerX, world.groundTop * 0.3f, 40f, 0f, 0f, size).also { world.balls += it }
    }

    @Test
    fun stickMovesThePlayerAndClimbsALadder() {
        val startX = player.centerX
        // Press at 400, 800 and drag 120 px right; twenty frames later the player has moved right.
        touch(MotionEvent.ACTION_DOWN, 400f, 800f)
        touch(MotionEvent.ACTION_MOVE, 520f, 800f)
        step(20)
        assertTrue(player.centerX > startX)
        touch(MotionEvent.ACTION_UP, 520f, 800f)

        // 96 px wide and centred on the player, reaching from 20 px above the ground up to 500 px
        // above it.
        world.ladders += Ladder(player.centerX - 48f, world.groundTop - 500f, 96f, 480f, 27f)
        val standingY = player.bottomY
        step()
        touch(MotionEvent.ACTION_DOWN, 400f, 800f)
        // Dragging 120 px up from the same press is expected to start climbing and raise the
        // player's feet.
        touch(MotionEvent.ACTION_MOVE, 400f, 680f)
        step(20)
        assertTrue(player.isClimbing)
        assertTrue(player.bottomY < standingY)
    }

    @Test
    fun fireSplitsABallIntoTwoSmallerAndScores() {
        ballAbovePlayer(BallSize.MEDIUM)
        tapControl("fireControlRect")
        step(60)
        // The hanging MEDIUM ball stays, and the hit one is replaced by two SMALL balls.
        assertEquals(listOf(BallSize.MEDIUM, BallSize.SMALL, BallSize.SMALL), world.balls.map { it.size })
        assertEquals(BallSize.MEDIUM.scoreValue, scoreOf(world))
        // The split shows a "+220" popup and scores the MEDIUM value.
        assertTrue(world.scorePopups.any { it.text == "+220" })
    }

    @Test
    fun smallBallVanishesWhenHit() {
        ballAbovePlayer(BallSize.SMALL)
        // Queues a fire without the on-screen control.
        world.inputState.queueFireTap()
        step(60)
        assertEquals(1, world.balls.size)
        assertEquals(BallSize.SMALL.scoreValue, scoreOf(world))
    }

    @Test
    fun weaponPickupsUnlockWeaponsThatCycleAndFireTheirOwnShots() {
        world.collectPickup(PickupType.WEAPON_TWIN)
        assertEquals(WeaponType.TWIN, player.currentWeapon)
        // Tapping the weapon control goes from TWIN back to BASIC, and the next tap returns to
        // TWIN.
        tapControl("weaponControlRect")
        assertEquals(WeaponType.BASIC, player.currentWeapon)
        tapControl("weaponControlRect")
        assertEquals(WeaponType.TWIN, player.currentWeapon)

        // For each pickup, the counts after two fire taps as [harpoons, spray shots, shuriken
        // shots].
        val shots = mapOf(
            PickupType.WEAPON_TWIN to listOf(2, 0, 0),
            PickupType.WEAPON_CABLE_TRAP to listOf(1, 0, 0),
            PickupType.WEAPON_TRIDENT to listOf(3, 0, 0),
            PickupType.WEAPON_SPRAY to listOf(0, 6, 0),
            PickupType.WEAPON_SHURIKEN to listOf(0, 0, 6),
        )
        for ((pickup, expected) in shots) {
            world.collectPickup(pickup)
            // Cleared before firing, so only this weapon's shots are counted.
            world.harpoons.clear()
            world.sprayShots.clear()
            world.shurikenShots.clear()
            repeat(2) {
                world.inputState.queueFireTap()
                step()
            }
            assertEquals(pickup.name, expected, listOf(world.harpoons.size, world.sprayShots.size, world.shurikenShots.size))
            assertTrue(world.harpoons.all { it.weaponType == player.currentWeapon })
        }
        // With both slots full, a weapon unlocked without equipping still takes the selected slot.
        player.weaponInventory.unlock(WeaponType.TWIN, equipOnUnlock = false)
        assertEquals(player.weaponInventory.selectedWeapon(), player.currentWeapon)
    }

    @Test
    fun sprayRunsOutOfAmmoAndBecomesTrident() {
        world.collectPickup(PickupType.WEAPON_SPRAY)
        // Spray shots are cleared before each tap so each of the 50 taps can fire.
        repeat(50) {
            world.sprayShots.clear()
            world.inputState.queueFireTap()
            step()
        }
        assertEquals(WeaponType.TRIDENT, player.currentWeapon)
        // Once its ammo runs out the spray gives way to TRIDENT and shows a "TRIDENTE" popup.
        assertTrue(world.scorePopups.any { it.text == "TRIDENTE" })
    }

    @Test
    fun everyFrameDrawsThemeEntitiesHudControlsAndOverlays() {
        val running = frame()
        // The pixel at the middle of the player's body is expected to be RGB 213, 0, 249.
        assertEquals(Color.rgb(213, 0, 249), running.getPixel(player.centerX.toInt(), (player.bottomY - player.height / 2).toInt()))
        val ball = world.balls.first()
        // Half a radius right of the first ball's centre shows that size's colour.
        assertEquals(ball.size.colorRgb, running.getPixel((ball.x + ball.radius / 2).toInt(), ball.y.toInt()))
        // Counts columns in the top-left 300x150 that hold a pixel with red above 150; more than
        // 20 such columns shows the HUD was drawn.
        val brightHudPixels = (0 until 300).count { x -> (0 until 150).any { y -> Color.red(running.getPixel(x, y)) > 150 } }
        assertTrue(brightHudPixels > 20)
        assertNotEquals(Color.BLACK, running.getPixel(control("fireControlRect").centerX().toInt(), control("fireControlRect").top.toInt() + 2))

        val state = world.privateField("state")
        for (overlay in listOf(GameState.START, GameState.PAUSED, GameState.GAME_OVER)) {
            state.set(world, overlay)
            // Each overlay state, set by reflection, changes the pixel at 960, 760 from the
            // running frame.
            assertNotEquals(overlay.name, running.getPixel(960, 760), frame().getPixel(960, 760))
        }
    }
}
