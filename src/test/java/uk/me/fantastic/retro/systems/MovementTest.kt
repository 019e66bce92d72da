/*
 * Tests Physics, ShipEngineSystem, AnimationSelector with Animator, both lifetime reapers and
 * NumericalTracker, each in a world holding only the systems under test. World.add, defined here
 * and imported by the other test files, is how every test builds entities, and helpers moving and
 * ship add just the components these systems read. Expected values are worked from the step
 * deltas, for example Physics over a 0.5-second step.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Component
import com.artemis.World
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.TextureRegion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uk.me.fantastic.retro.App
import uk.me.fantastic.retro.TestDevice
import uk.me.fantastic.retro.TestGdx
import uk.me.fantastic.retro.components.Anim
import uk.me.fantastic.retro.components.AnimSet
import uk.me.fantastic.retro.components.Image
import uk.me.fantastic.retro.components.InputSource
import uk.me.fantastic.retro.components.Lifetime
import uk.me.fantastic.retro.components.Owner
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.ShipEngine
import uk.me.fantastic.retro.components.Velocity
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.step

/**
 * edit(e).create adds the component to entity e and returns it, so the test keeps the live
 * instance and reads results after stepping.
 */
inline fun <reified T : Component> World.add(e: Int, init: T.() -> Unit = {}): T = edit(e).create(T::class.java).apply(init)

class MovementTest {
    private fun moving(world: World, x: Float, y: Float, vx: Float, vy: Float, gravity: Float = 0f): Position {
        val e = world.create()
        world.add<Velocity>(e) { this.x = vx; this.y = vy; this.gravity = gravity }
        return world.add<Position>(e) { this.x = x; this.y = y }
    }

    @Test
    fun physicsMovesAppliesGravityAndWrapsAtEachEdge() {
        // Judged by the wraps below, the area is 100 wide and 50 tall.
        val world = TestGdx.world(Physics(100f, 50f))
        // After 0.5 s: 10 + 4 × 0.5 = 12 and 10 + 2 × 0.5 = 11, while px, py keep the pre-step 10,
        // 10.
        val plain = moving(world, 10f, 10f, 4f, 2f)
        // Expected to end at 37.5, a drop of 2.5, which equals gravity × delta × delta (10 × 0.5 ×
        // 0.5).
        val falling = moving(world, 10f, 40f, 0f, 0f, gravity = 10f)
        // The four edge cases overshoot by 1 (1 - 2 = -1, 99 + 2 = 101) and are expected exactly
        // on the opposite edge, 100, 0, 50 and 0, not carried on by the overshoot.
        val left = moving(world, 1f, 20f, -4f, 0f)
        val right = moving(world, 99f, 20f, 4f, 0f)
        val bottom = moving(world, 20f, 1f, 0f, -4f)
        val top = moving(world, 20f, 49f, 0f, 4f)
        world.step(0.5f)
        assertEquals(listOf(12f, 11f, 10f, 10f), listOf(plain.x, plain.y, plain.px, plain.py))
        assertEquals(37.5f, falling.y)
        assertEquals(100f, left.x)
        assertEquals(0f, right.x)
        assertEquals(50f, bottom.y)
        assertEquals(0f, top.y)
    }

    private fun ship(world: World, stick: TestDevice): Velocity {
        val e = world.create()
        world.add<InputSource>(e) { input = stick }
        world.add<ShipEngine>(e) { acceleration = 10f; maxSpeed = 50f; fourDirectionsOnly = true }
        world.add<Anim>(e)
        return world.add<Velocity>(e)
    }

    @Test
    fun shipEngineAcceleratesTowardTheStickInFourDirectionsAndSnapsToAStop() {
        val session = GameSession(App("arena"))
        val world = TestGdx.world(ShipEngineSystem(session))
        val right = ship(world, TestDevice(1f, 0f))
        // Stick (0.6, 0.8): the larger y wins in four-direction mode, and the expected velocity
        // (0, -1) has the sign of y flipped.
        val down = ship(world, TestDevice(0.6f, 0.8f))
        // A small leftover velocity with a centred stick, expected to snap to exactly zero.
        val stopping = ship(world, TestDevice()).apply { x = 0.5f; y = -0.5f }
        // The session is not in PLAY yet, so this step must leave every velocity at zero.
        world.step(0.1f)
        assertEquals(listOf(0f, 0f), listOf(right.x, right.y), "untouched outside PLAY")
        session.state = GameSession.GameState.PLAY
        world.step(0.1f)
        // One step at acceleration 10 over 0.1 s gives speed 1.
        assertEquals(listOf(1f, 0f), listOf(right.x, right.y))
        assertEquals(listOf(0f, -1f), listOf(down.x, down.y))
        assertEquals(listOf(0f, 0f), listOf(stopping.x, stopping.y))
    }

    @Test
    fun animationSelectorFacesTheStickAndAnimatorPausesWhenItIsCentred() {
        val world = TestGdx.world(AnimationSelector(), Animator())
        // Four animations of two frames each, 0.1 s per frame.
        val frames = List(4) { Animation(0.1f, TextureRegion(), TextureRegion()) }
        val stick = TestDevice(-1f, 0f)
        val e = world.create()
        world.add<InputSource>(e) { input = stick }
        world.add<ShipEngine>(e)
        // Starts on frames[3], so the first step must switch it.
        val anim = world.add<Anim>(e) { animSet = AnimSet(frames[0], frames[1], frames[2], frames[3]); animation = frames[3] }
        val image = world.add<Image>(e)
        world.step(0.15f)
        assertSame(frames[0], anim.animation)
        // After 0.15 s the timer is past 0.1, so the Image shows the second key frame.
        assertSame(frames[0].keyFrames[1], image.texture)
        stick.leftStick.x = 0.7f
        stick.leftStick.y = 0.7f
        world.step(0.15f)
        assertSame(frames[3], anim.animation, "a tie goes to the vertical, positive y is down")
        stick.leftStick.x = 0f
        stick.leftStick.y = 0f
        world.step(0.15f)
        assertTrue(anim.paused)
        // Two steps of 0.15 add up to 0.3; the third, with the stick centred, doesn't advance the
        // timer.
        assertEquals(0.3f, anim.timer, 1e-6f)
    }

    @Test
    fun reapersDeleteWhenTheLifetimeRunsOut() {
        // Both reapers must pass the same timing.
        for (reaper in listOf(TimedReaper(), TimedReaperDelayed())) {
            val world = TestGdx.world(reaper)
            val e = world.create()
            world.add<Lifetime>(e) { lifetime = 0.5f }
            // Two steps give 0.4, under the 0.5 lifetime; the third reaches 0.6 and the entity
            // must be gone.
            world.step(0.2f, 2)
            assertTrue(world.entityManager.isActive(e))
            world.step(0.2f)
            assertFalse(world.entityManager.isActive(e), "$reaper")
        }
    }

    @Test
    fun numericalTrackerCountsEntitiesPerOwner() {
        val tracker = NumericalTracker(uk.me.fantastic.retro.All<Lifetime>())
        val world = TestGdx.world(tracker)
        // Two entities owned by entity 7; the one created next has no Owner and must not appear in
        // the map.
        val owned = List(2) { world.create().also { e -> world.add<Lifetime>(e); world.add<Owner>(e) { entity = 7 } } }
        world.add<Lifetime>(world.create())
        world.step(0.1f)
        assertEquals(mapOf(7 to 2), tracker.entitiesNumbersMap)
        world.delete(owned[0])
        world.step(0.1f)
        // The count drops only after a step following the delete.
        assertEquals(mapOf(7 to 1), tracker.entitiesNumbersMap)
    }
}
