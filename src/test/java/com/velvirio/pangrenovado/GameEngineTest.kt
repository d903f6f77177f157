/*
 * Plain JVM unit tests of GameEngine on a 1000x800 Compose Size, with no Android runtime. Each
 * test makes a fresh engine through startGame, places balls, bullets and power-ups in its public
 * lists, then checks positions, status and score after update, movePlayer and fire. Most expected
 * values follow from one 1/60 s frame, traced at the assertions.
 */
package com.velvirio.pangrenovado

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import org.junit.Assert.assertEquals
import org.junit.Test

class GameEngineTest {
    private val size = Size(1000f, 800f) // ground at y = 700, player spans y 580..700
    private val frame = 1 / 60f
    private fun engine() = GameEngine().apply { startGame(size) }

    @Test
    fun startGame() {
        val g = GameEngine()
        // A zero width leaves the engine in START with no balls; the next call with a real size
        // starts the run.
        g.startGame(Size(0f, 800f))
        assertEquals(GameStatus.START to 0, g.status to g.balls.size)
        g.startGame(size)
        assertEquals(GameStatus.RUNNING, g.status)
        assertEquals(listOf(3), g.balls.map { it.level })
        // The player stands at the centre, 1000 / 2 = 500, with height 0.15 × 800 = 120.
        assertEquals(Player(x = 500f, width = 80f, height = 800f * 0.15f), g.player)
    }

    @Test
    fun updateMovesBallsAndBullets() {
        val g = engine()
        // Moving 300 px/s right, after one frame x would be 965, past 1000 − 50, and y 660 is
        // below 700 − 50.
        g.balls += Ball(Offset(960f, 660f), Offset(300f, 0f), 50f, 2)
        g.fire()
        g.update(frame, size)
        // The starting ball moves 5 px in x and falls by 800 × (1/60)², about 0.22 px, in one
        // frame.
        assertEquals(Offset(205f, 160f + 800f * frame * frame), g.balls[0].position)
        // Both limits apply: x is held at 950 and y at 650, and both velocity parts flip as
        // checked next.
        assertEquals(Offset(950f, 650f), g.balls[1].position) // wall and ground
        assertEquals(Offset(-300f, -900f), g.balls[1].velocity)
        // The bullet fired from the player is expected at y 675 after one frame.
        assertEquals(675f, g.bullets.single().position.y)
    }

    @Test
    fun movePlayerStaysOnScreen() {
        val g = engine()
        g.movePlayer(1f, frame, 1000f)
        // From 500, one frame to the right gives 515, a speed of 15 × 60 = 900 px/s.
        assertEquals(515f, g.player.x)
        g.movePlayer(-1f, 10f, 1000f)
        // Ten seconds to the left would go far past the edge; x stops at 40, half the player's 80
        // width.
        assertEquals(40f, g.player.x)
    }

    @Test
    fun fireAllowsOneBulletOrTwoWithDoubleHarpoon() {
        val g = engine()
        // The second fire does nothing while one bullet is out.
        g.fire(); g.fire()
        assertEquals(1, g.bullets.size)
        g.player = g.player.copy(currentWeapon = WeaponType.DOUBLE_HARPOON)
        g.fire(); g.fire()
        assertEquals(2, g.bullets.size)
    }

    @Test
    fun hitSplitsBallOnceEvenUnderTwoHarpoons() {
        val g = engine()
        g.player = g.player.copy(currentWeapon = WeaponType.DOUBLE_HARPOON)
        g.fire(); g.fire()
        // A second of moving left puts the player at the left edge, away from the ball, so only
        // the bullets at x 500 can touch it.
        g.movePlayer(-1f, 1f, 1000f)
        g.balls[0] = Ball(Offset(500f, 650f), Offset.Zero, 50f, 3)
        g.update(frame, size)
        // Both bullets overlap the ball in the same frame, yet it splits once: two level-2 balls
        // of radius 35 moving at +300 and −300.
        assertEquals(listOf(2 to 35f, 2 to 35f), g.balls.map { it.level to it.radius })
        assertEquals(setOf(300f, -300f), g.balls.map { it.velocity.x }.toSet())
        assertEquals(30, g.player.score)
    }

    @Test
    fun stickyHarpoonStaysAtCeilingForTwoSeconds() {
        val g = engine()
        g.player = g.player.copy(currentWeapon = WeaponType.STICKY_HARPOON)
        // The ball sits far from the bullet's column at x 500, so the harpoon only meets the
        // ceiling.
        g.balls[0] = Ball(Offset(100f, 100f), Offset.Zero, 50f)
        g.fire()
        g.update(0.5f, size)
        g.update(1.9f, size)
        // Still fixed at the ceiling after 0.5 + 1.9 = 2.4 s.
        assertEquals(Offset(500f, 0f), g.bullets.single().position)
        g.update(0.2f, size)
        // Gone 0.2 s later, at 2.6 s in all.
        assertEquals(0, g.bullets.size)
    }

    @Test
    fun shieldFromPowerUpAbsorbsOneHit() {
        val g = engine()
        // Placed at y 640, inside the player's span of 580 to 700, so one frame collects it.
        g.powerUps += PowerUp(Offset(500f, 640f), PowerUpType.SHIELD)
        g.update(frame, size)
        assertEquals(true, g.player.hasShield)
        g.balls[0] = Ball(Offset(500f, 600f), Offset.Zero, 50f)
        g.update(frame, size)
        // The ball overlapping the player removes the shield and no life.
        assertEquals(false to 3, g.player.hasShield to g.player.lives)
        repeat(10) { g.update(frame, size) }
        // Ten more frames with the ball still overlapping the player cost no life.
        assertEquals(3, g.player.lives)
    }

    @Test
    fun lastBallGoneWinsUnlessLastLifeLostInSameFrame() {
        // At x 500 the player is under the ball and loses the last life in the frame the ball
        // goes, giving GAME_OVER; at x 40 the player is clear and the run ends in WIN.
        for ((playerX, status) in listOf(500f to GameStatus.GAME_OVER, 40f to GameStatus.WIN)) {
            val g = engine()
            g.player = g.player.copy(lives = 1)
            // Fired before the player moves, so the bullet starts at x 500 under the ball in both
            // cases.
            g.fire()
            g.player = g.player.copy(x = playerX)
            g.balls[0] = Ball(Offset(500f, 650f), Offset.Zero, 50f, 1)
            g.update(frame, size)
            assertEquals(0, g.balls.size)
            assertEquals(status, g.status)
        }
    }
}
