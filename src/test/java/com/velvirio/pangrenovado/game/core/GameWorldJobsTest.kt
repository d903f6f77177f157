/*
 * Robolectric tests of GameWorld built from the application context, started the way GameView
 * starts it: run settings, a 1920x1080 surface size, then the primary action. Each test puts
 * balls, pickups, platforms, switches, cannons or blockers straight into the world's public lists,
 * steps it at 60 frames a second, and checks lives, state, the private level timer and the run
 * snapshot. The helpers place small balls on or above the player, read the timer by reflection,
 * and step until a condition holds or a time runs out.
 */
package com.velvirio.pangrenovado.game.core

import com.velvirio.pangrenovado.game.entities.Ball
import com.velvirio.pangrenovado.game.entities.BallBehavior
import com.velvirio.pangrenovado.game.entities.BallBreakEffect
import com.velvirio.pangrenovado.game.entities.BallSize
import com.velvirio.pangrenovado.game.entities.BonusBall
import com.velvirio.pangrenovado.game.entities.Cannon
import com.velvirio.pangrenovado.game.entities.CannonPayloadType
import com.velvirio.pangrenovado.game.entities.FloorSwitch
import com.velvirio.pangrenovado.game.entities.GroundEffect
import com.velvirio.pangrenovado.game.entities.Obstacle
import com.velvirio.pangrenovado.game.entities.ObstacleType
import com.velvirio.pangrenovado.game.entities.PickupType
import com.velvirio.pangrenovado.game.entities.Platform
import com.velvirio.pangrenovado.game.entities.PlatformMotion
import com.velvirio.pangrenovado.game.entities.PlatformType
import com.velvirio.pangrenovado.game.entities.TriangleBlocker
import com.velvirio.pangrenovado.game.progress.CheckpointMode
import com.velvirio.pangrenovado.collectPickup
import com.velvirio.pangrenovado.privateField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

/** Jobs 7-10 of GameWorld, driven through the world as GameView builds it, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class GameWorldJobsTest {
    private val dt = 1f / 60f

    /**
     * The checkpoint given to setStartingRun is the level itself; the run is set, then the surface
     * size, then the primary action that the other tests show takes the world from START to play.
     */
    private fun world(level: Int = 0, lives: Int = 3, mode: CheckpointMode = CheckpointMode.EVERY_10) =
        GameWorld(RuntimeEnvironment.getApplication()).apply {
            setStartingRun(level, lives, level, mode)
            onSurfaceChanged(1920, 1080)
            handlePrimaryAction()
        }

    /** Advances until [done] holds or [seconds] pass; returns the time taken. */
    private fun GameWorld.run(seconds: Float, done: () -> Boolean = { false }): Float {
        var t = 0f
        while (t < seconds && !done()) { update(dt); t += dt }
        return t
    }

    /**
     * Reads the private timer, a nullable Float; the tests call !! on it, so they expect a level
     * with a timer.
     */
    private fun GameWorld.timer() = privateField("levelTimeRemainingSeconds").get(this) as Float?

    private fun GameWorld.ballAt(x: Float, y: Float, size: BallSize = BallSize.SMALL, vx: Float = 0f, effect: BallBreakEffect = BallBreakEffect.NONE) =
        Ball(x, y, worldWidth * 0.033f * size.radiusScale, vx, 0f, size, breakEffect = effect).also { balls += it }

    /**
     * Centred on the player and 30 px above its feet, so it overlaps the player in the next frame.
     */
    private fun GameWorld.ballOnPlayer() = ballAt(player.centerX, player.bottomY - 30f)

    @Test
    fun job7_pickupsAndBonusBallsReachingThePlayerApplyTheirEffect() {
        val w = world()
        val ball = w.ballAt(300f, 300f, vx = 200f)
        // Collected before the ball is read, so the ball's x is taken while frozen.
        w.collectPickup(PickupType.CLOCK)
        val frozenAt = w.timer()!!
        val x = ball.x
        w.run(2f)
        assertTrue(w.pickups.isEmpty())
        assertEquals("clock freezes the balls", x, ball.x, 0f)
        assertEquals("clock stops the level timer", frozenAt, w.timer()!!, 0f)
        w.collectPickup(PickupType.TIME_PLUS)
        // TIME_PLUS adds 5 s to the frozen timer.
        assertEquals(frozenAt + 5f, w.timer()!!, 0.001f)
        // A HEART bonus ball placed on the player is taken in one frame and gives a fourth life.
        w.bonusBalls += BonusBall(PickupType.HEART, w.player.centerX, w.player.bottomY - 30f, 30f, 0f, 0f)
        w.update(dt)
        assertTrue(w.bonusBalls.isEmpty())
        assertEquals(4, w.player.lives)
        w.collectPickup(PickupType.SHIELD)
        w.collectPickup(PickupType.TEMP_SHIELD)
        assertEquals(1, w.player.shieldLayers)
        // After SHIELD and TEMP_SHIELD there is one layer and about 7 s of temporary shield, less
        // the one frame in which it was collected.
        assertEquals(7f, w.player.temporaryShieldTimer, 0.05f)
    }

    @Test
    fun job9_ballHitsCostLivesUntilGameOverAndATouchRestartsAtTheCheckpoint() {
        val w = world(level = 6, lives = 2, mode = CheckpointMode.EVERY_5)
        w.balls.clear()
        w.ballOnPlayer()
        // The ball stays on the player for a full second but costs one life, because the player is
        // invulnerable after the hit.
        w.run(1f)
        assertEquals("one life per hit while invulnerable", 1, w.player.lives)
        w.balls.clear()
        // With the ball gone, 0.6 s more is expected to end the invulnerability.
        w.run(0.6f)
        assertFalse(w.player.isInvulnerable)
        w.ballOnPlayer()
        w.update(dt)
        assertEquals(GameState.GAME_OVER, w.state)
        w.handlePrimaryAction()
        assertEquals(GameState.START, w.state)
        // With EVERY_5 on level index 6, the restart is at index 4 with a new set of 3 lives.
        assertEquals(GameWorld.RunSnapshot(4, 3, 4, CheckpointMode.EVERY_5), w.currentRunSnapshot())
        assertEquals(3, w.player.lives)
    }

    @Test
    fun job10_brokenPlatformDropsItsRewardAndRevealsTheSwitchThatFiresItsCannon() {
        val w = world()
        w.balls.clear()
        // An arc or orbit starts where the platform stands, so the first frame moves it little.
        val arcs = listOf(PlatformMotion.SEMICIRCLE, PlatformMotion.ORBIT).map {
            Platform(800f, 400f, 100f, 20f, PlatformType.SOLID, motion = it, travelDistanceX = 200f, travelDistanceY = 100f, speed = 0.2f)
        }
        arcs.forEach { it.update(dt) }
        assertTrue(arcs.all { abs(it.deltaX) < 1f })
        // After 3.5 s a star-chaos ball changes course now and then, not every frame.
        val star = Ball(500f, 300f, 40f, 200f, 0f, BallSize.MEDIUM, BallBehavior.STAR_CHAOS)
        // 430 frames is about 7.2 s, past the 3.5 s mark; over that time velocityX takes at most
        // three values.
        assertTrue((1..430).map { star.update(dt, 1920, 900f); star.velocityX }.toSet().size <= 3)
        val p = w.player
        // A breakable platform spans the player 500 px down, rewards WEAPON_TWIN and raises event
        // "ev" when destroyed.
        w.platforms += Platform(p.centerX - 100f, 500f, 200f, 30f, PlatformType.BREAKABLE, rewardPickup = PickupType.WEAPON_TWIN, triggerEventOnDestroy = "ev")
        // Under the player's feet and hidden until "ev"; its target "t" matches the cannon below.
        val switch = FloorSwitch(p.centerX - 40f, w.groundTop - 20f, 80f, 20f, "t", activationEventId = "ev", retriggerCooldownSeconds = 5f)
        w.floorSwitches += switch
        w.cannons += Cannon(100f, 0f, 80f, 80f, "t", CannonPayloadType.SHIELD_PICKUP, 0f, 1f, 1f)
        w.run(0.5f)
        // Half a second with the player standing on the hidden switch fires nothing.
        assertEquals("hidden switch does not fire", 0, w.cannons[0].shotsFired)
        w.inputState.queueFireTap()
        // Fires once and steps until the platform is gone, for at most a second.
        w.run(1f) { w.platforms.isEmpty() }
        assertTrue(w.platforms.isEmpty())
        assertTrue(w.pickups.any { it.type == PickupType.WEAPON_TWIN })
        assertTrue(switch.isRevealed)
        w.update(dt)
        // One frame after the switch is revealed, with the player on it, the cannon fires once and
        // its shield pickup appears.
        assertEquals(1, w.cannons[0].shotsFired)
        assertTrue(w.pickups.any { it.type == PickupType.SHIELD })
    }

    @Test
    fun gameOverByTheLevelTimerAlsoRestartsAtTheCheckpointOfTheMode() {
        // Each row is mode, starting level and expected checkpoint: RESET_LEVEL_1 from 3 goes to
        // 0, EVERY_5 from 8 to 4, EVERY_10 from 10 to 9.
        for ((mode, level, checkpoint) in listOf(
            Triple(CheckpointMode.RESET_LEVEL_1, 3, 0),
            Triple(CheckpointMode.EVERY_5, 8, 4),
            Triple(CheckpointMode.EVERY_10, 10, 9),
        )) {
            val w = world(level = level, lives = 2, mode = mode)
            w.balls.clear()
            // With no balls or obstacles, only the timer can end the run.
            w.obstacles.clear()
            // Set below one frame's 1/60 s, so the next update runs it out.
            w.privateField("levelTimeRemainingSeconds").set(w, 0.01f)
            w.update(dt)
            assertEquals(GameState.GAME_OVER, w.state)
            w.handlePrimaryAction()
            assertEquals("$mode", GameWorld.RunSnapshot(checkpoint, 3, checkpoint, mode), w.currentRunSnapshot())
        }
    }

    @Test
    fun shieldsAndFrozenBallsSpareLivesWhileHarmfulObstaclesCostOne() {
        val w = world() // the level's hanging ball stays, so no kill here completes the level
        val p = w.player
        w.collectPickup(PickupType.TEMP_SHIELD)
        val byTemp = w.ballOnPlayer()
        w.update(dt)
        // The temporary shield destroys the ball rather than taking a life.
        assertFalse("temporary shield destroys the ball", byTemp in w.balls)
        // 7.5 s passes the 7 s the temporary shield lasts.
        w.run(7.5f)
        assertEquals(0f, p.temporaryShieldTimer, 0f)
        w.collectPickup(PickupType.SHIELD)
        val byLayer = w.ballOnPlayer()
        w.update(dt)
        assertFalse(byLayer in w.balls)
        // The one shield layer is spent on destroying the ball.
        assertEquals(0, p.shieldLayers)
        w.run(1f)
        w.collectPickup(PickupType.CLOCK)
        w.ballOnPlayer()
        w.run(1f)
        // The ball placed on the player after CLOCK stays frozen there for a second without
        // costing a life.
        assertEquals("frozen balls do no damage", 3, p.lives)
        // Only the ball hanging from the ceiling stays, so the level stays open for the obstacle
        // checks.
        w.balls.removeAll { !it.attachedToCeiling }
        w.obstacles += Obstacle(p.centerX - 30f, w.groundTop - 40f, 60f, 40f, ObstacleType.STONE_BLOCK)
        w.update(dt)
        assertEquals("stone block only pushes", 3, p.lives)
        w.obstacles.clear()
        w.obstacles += Obstacle(p.centerX - 30f, w.groundTop - 40f, 60f, 40f, ObstacleType.SPIKE_TRAP)
        w.update(dt)
        // The spike trap under the player takes one life and starts invulnerability, where the
        // stone block took none.
        assertEquals(2, p.lives)
        assertTrue(p.isInvulnerable)
    }

    @Test
    fun milestoneLevelWaitsForItsHeartAndTheLastLevelWrapsToTheFirst() {
        val unlocked = mutableListOf<Int>()
        val w = world(level = 4)
        w.setOnLevelUnlockedListener { unlocked += it }
        w.balls.clear()
        // The temporary shield lets the one ball on the player be destroyed by touch, ending the
        // level's balls.
        w.collectPickup(PickupType.TEMP_SHIELD)
        w.ballOnPlayer()
        w.update(dt)
        assertTrue("heart waits", w.pickups.single().completesLevelOnCollect)
        // Moved 500 px aside so the waiting heart is not collected at once.
        w.player.centerX += 500f
        val t = w.timer()!!
        w.run(1f)
        assertEquals("timer paused while the heart waits", t, w.timer()!!, 0f)
        // The level does not advance while its heart is uncollected.
        assertEquals(4, w.currentRunSnapshot().levelIndex)
        w.player.centerX -= 500f
        w.update(dt)
        // Collecting the heart reports level 5 as unlocked and gives a fourth life.
        assertEquals(listOf(5), unlocked)
        assertEquals(4, w.player.lives)

        // Level index 11; clearing it is expected to return to index 0 in START without a further
        // unlock report, so the list still holds only 5.
        val last = world(level = 11)
        last.setOnLevelUnlockedListener { unlocked += it }
        last.balls.clear()
        last.ballAt(last.player.centerX, 200f)
        last.inputState.queueFireTap()
        last.run(1.5f) { last.state != GameState.RUNNING }
        assertEquals(GameState.START, last.state)
        assertEquals(0, last.currentRunSnapshot().levelIndex)
        assertEquals(listOf(5), unlocked)
    }

    @Test
    fun timedPickupsRandomRulesAndPlatformRewardsDeliverPickups() {
        val w = world(level = 5) // timed TIME_PLUS at 8 s, random TIME_PLUS every 10-16 s
        w.balls.clear()
        // The timed TIME_PLUS is expected to appear at 8 s, within 0.05 s.
        val timed = w.run(9f) { w.bonusBalls.isNotEmpty() }
        assertEquals(8f, timed, 0.05f)
        assertEquals(PickupType.TIME_PLUS, w.bonusBalls.single().pickupType)
        w.bonusBalls.clear()
        // Measured from the level start by adding the time the timed pickup took.
        val random = timed + w.run(9f) { w.bonusBalls.isNotEmpty() }
        assertTrue("rule fired at $random", random in 10f..16.05f)

        // Level 3: climb the ladder, step right onto the ledge, walk into the reward it drops.
        val l3 = world(level = 2)
        // The platform whose reward is given when the player reaches it, expected to be SHIELD.
        val ledge = l3.platforms.first { it.rewardPickupOnReach == PickupType.SHIELD }
        // Centred on the first ladder so climbing up can start.
        l3.player.centerX = l3.ladders[0].x + l3.ladders[0].width * 0.5f
        l3.inputState.climbingUp = true
        // Climbs for at most 2 s, until the feet are at or above the ledge's top.
        l3.run(2f) { l3.player.bottomY <= ledge.y }
        assertTrue(l3.player.isClimbing)
        l3.inputState.climbingUp = false
        l3.inputState.movingRight = true
        l3.run(0.45f)
        assertEquals("standing on the ledge", ledge.y, l3.player.bottomY, 0f)
        assertEquals(null, ledge.rewardPickupOnReach)
        // Reaching the ledge clears its reward and applies it as one shield layer.
        assertEquals(1, l3.player.shieldLayers)
    }

    @Test
    fun triangleBlockerConvertsABallThenStartsItsChainEvents() {
        val w = world()
        w.balls.clear()
        val ball = w.ballAt(300f, w.groundTop - 50f, BallSize.MEDIUM)
        // Each call adds a new blocker landed 100 px above the ground at the ball's x, so it
        // overlaps the ball.
        fun blocker() = TriangleBlocker(300f, w.groundTop - 100f, 100f, 100f, 8f).also { it.landOn(w.groundTop - 100f); w.triangleBlockers += it }
        blocker()
        w.update(dt)
        assertEquals(BallBehavior.ULTRA_FAST, ball.behavior)
        // The first blocker turns the ball ULTRA_FAST and is used up.
        assertTrue(w.triangleBlockers.isEmpty())
        blocker()
        ball.y = w.groundTop - 50f
        w.run(0.1f)
        // A second blocker on the already converted ball adds an extra ball instead.
        assertEquals("extra ultra-fast ball", 2, w.balls.size)
        w.run(1.5f)
        // Within 1.5 s a water puddle is left on the ground.
        assertEquals(BallBreakEffect.WATER_PUDDLE, w.groundEffects.single().type)
    }

    @Test
    fun gumFromABrokenBallSlowsThePlayerAndWaterSpeedsIt() {
        val w = world()
        val p = w.player
        w.ballAt(p.centerX, 200f, effect = BallBreakEffect.GUM_PUDDLE)
        w.inputState.queueFireTap()
        w.run(1.5f) { w.groundEffects.isNotEmpty() }
        assertEquals(BallBreakEffect.GUM_PUDDLE, w.groundEffects.single().type)
        w.inputState.movingRight = true
        var x = p.centerX
        w.run(0.2f)
        // Expected shift on gum is 650 × 0.35 × 0.2 = 45.5 px, within 8 px.
        assertEquals(650f * 0.35f * 0.2f, p.centerX - x, 8f)
        w.groundEffects.clear()
        // 600 px wide from 100 px left of the player, so it covers the whole walk that follows.
        w.groundEffects += GroundEffect(BallBreakEffect.WATER_PUDDLE, p.centerX - 100f, w.groundTop - 18f, 600f, 18f, 5f)
        x = p.centerX
        w.run(0.2f)
        // Expected shift on water is 650 × 1.9 × 0.2 = 247 px, within 30 px.
        assertEquals(650f * 1.9f * 0.2f, p.centerX - x, 30f)
    }
}
