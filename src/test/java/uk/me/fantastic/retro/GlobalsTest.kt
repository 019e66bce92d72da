/*
 * Tests the shared helpers: the level listing, the approximate square root and normalization,
 * matrix2d, and the All aspect classes together with world add, get and has. The level test
 * expects exactly arena, hall and tower.
 */
package uk.me.fantastic.retro

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uk.me.fantastic.retro.components.Damage
import uk.me.fantastic.retro.components.Health
import uk.me.fantastic.retro.components.Lifetime
import uk.me.fantastic.retro.components.Points
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.Velocity
import uk.me.fantastic.retro.systems.add

class GlobalsTest {
    @Test
    fun listAllLevelsKeepsOnlyTmxFilesWithoutTheirExtension() {
        // Referencing TestGdx runs its setup before listAllLevels is called.
        TestGdx
        assertEquals(listOf("arena", "hall", "tower"), listAllLevels().sorted())
    }

    @Test
    fun normVectorAndSqrtAreCloseButApproximate() {
        val (x, y) = Pair(3f, 4f).normVector()
        assertEquals(0.6f, x, 0.002f)
        assertEquals(0.8f, y, 0.002f)
        // The tolerance is relative, 0.2 percent of the result, so 0.01 and 100 are held to the
        // same precision.
        for (v in listOf(2f, 100f, 0.01f)) assertEquals(Math.sqrt(v.toDouble()).toFloat(), v.sqrt(), v.sqrt() * 0.002f)
        assertEquals(0f, 0f.sqrt())
        // Normalizing the zero vector yields NaN rather than zero.
        assertTrue(Pair(0f, 0f).normVector().first.isNaN())
    }

    @Test
    fun matrix2dBuildsRowsFromInit() {
        val m = matrix2d(2, 3) { row, width -> Array(width) { row * 10 + it } }
        assertArrayEquals(arrayOf(arrayOf(0, 1, 2), arrayOf(10, 11, 12)), m)
    }

    @Test
    fun aspectsGetHasAndForeachMatchEntitiesHavingEveryType() {
        val world = TestGdx.world()
        val full = world.create()
        world.add<Position>(full)
        world.add<Velocity>(full)
        world.add<Health>(full)
        world.add<Damage>(full)
        world.add<Lifetime>(full)
        val points = world.add<Points>(full)
        val partial = world.create()
        world.add<Position>(partial)
        // Processing the world lets the aspect subscriptions pick up the new entities before they
        // are read.
        world.process()
        val subscriptions = listOf(All<Position>(), All2<Position, Velocity>(), All3<Position, Velocity, Health>(),
                All4<Position, Velocity, Health, Damage>(), All5<Position, Velocity, Health, Damage, Lifetime>(),
                All6<Position, Velocity, Health, Damage, Lifetime, Points>()).map { world.aspectSubscriptionManager.get(it) }
        val visited = subscriptions.map { s -> ArrayList<Int>().also { list -> s foreach { list.add(it) } } }
        // Only the Position-only subscription includes the partial entity; each richer aspect
        // finds just the full one.
        assertEquals(listOf(listOf(full, partial)) + List(5) { listOf(full) }, visited)
        assertSame(points, world.get<Points>(full))
        assertNull(world.get<Points>(partial))
        assertTrue(world.has<Position>(partial))
        assertFalse(world.has<Velocity>(partial))
    }
}
