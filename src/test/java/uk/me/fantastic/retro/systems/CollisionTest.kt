/*
 * Checks Background tile queries on the arena map, TileManager's marking of tiles under
 * TileBlocked entities, and how BackgroundCollider answers a move into a wall. The assertions
 * place tiles 16 pixels apart: x 15.9 is column 0 and x 16 is column 1. TileManager marks tiles on
 * a world step and clears them on a later step after the entity is deleted. mover builds a
 * 12-pixel box whose previous position (px, py) and current position describe a single move, so
 * the collider has both ends of it.
 */
package uk.me.fantastic.retro.systems

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uk.me.fantastic.retro.App
import uk.me.fantastic.retro.TestDevice
import uk.me.fantastic.retro.TestGdx
import uk.me.fantastic.retro.components.CollisionBox
import uk.me.fantastic.retro.components.InputSource
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.ShipEngine
import uk.me.fantastic.retro.components.TileBlocked
import uk.me.fantastic.retro.components.Velocity
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.step
import uk.me.fantastic.retro.unigame.Background

/** On the arena level: a border wall around the play area, pillars at even columns of even rows. */
class CollisionTest {
    /**
     * Touches TestGdx first so the headless application exists before the map is loaded.
     */
    private val background = TestGdx.let { Background("levels/arena.tmx") }
    private val walls = Background.BlockedTile(true, false)
    private val characters = Background.BlockedTile(false, true)

    @Test
    fun backgroundFindsWallTilesAndTilesBlockedByCharacters() {
        // x 15.9 is column 0 and y 50 is row 3 (50 / 16 = 3.1), part of the border wall.
        assertEquals(Pair(0, 3), background.collidedTile(15.9f, 50f, walls))
        assertNull(background.collidedTile(16f, 50f, walls))
        // A coordinate off the map gives null rather than a tile.
        assertNull(background.collidedTile(-1f, 50f, walls), "off the map")
        val world = TestGdx.world(TileManager(background, GameSession(App("arena"))))
        val e = world.create()
        world.add<TileBlocked>(e)
        // (24, 56) is column 1, row 3, the same tile as (20, 50) checked below.
        world.add<Position>(e) { x = 24f; y = 56f }
        // The step is needed for TileManager to mark the tile.
        world.step(0.1f)
        assertTrue(background.collide(20f, 50f, characters))
        assertFalse(background.collide(20f, 50f, walls))
        world.delete(e)
        // Another step is needed after the delete before the mark is gone.
        world.step(0.1f)
        assertFalse(background.collide(20f, 50f, characters))
    }

    private class Mover(val position: Position, val velocity: Velocity)

    private fun mover(world: com.artemis.World, from: Pair<Float, Float>, to: Pair<Float, Float>): Mover {
        val e = world.create()
        /**
         * Bounciness 0.5: the assertions expect a blocked axis to reverse at half speed, 10
         * becoming -5.
         */
        world.add<CollisionBox>(e) { rect.setSize(12f); bounciness = 0.5f }
        /**
         * px, py hold where the entity was before the move; x, y where it moved to.
         */
        return Mover(world.add<Position>(e) { x = to.first; y = to.second; px = from.first; py = from.second },
                world.add<Velocity>(e) { x = 10f; y = 10f })
    }

    @Test
    fun backgroundColliderUndoesTheMoveThatHitsAWallAndBounces() {
        val world = TestGdx.world(BackgroundCollider(background))
        // Each mover expects its position put back to from on a blocked move, and the velocity on
        // each blocked axis reversed and halved.
        val inX = mover(world, Pair(24f, 56f), Pair(16f, 56f))
        val inY = mover(world, Pair(40f, 56f), Pair(40f, 48f))
        val inBoth = mover(world, Pair(24f, 40f), Pair(16f, 32f))
        // A free move keeps its target position and its velocity.
        val free = mover(world, Pair(24f, 56f), Pair(30f, 56f))
        world.step(0.1f)
        // Compared as x, y, velocity x, velocity y.
        assertEquals(listOf(24f, 56f, -5f, 10f), inX.let { listOf(it.position.x, it.position.y, it.velocity.x, it.velocity.y) })
        assertEquals(listOf(40f, 56f, 10f, -5f), inY.let { listOf(it.position.x, it.position.y, it.velocity.x, it.velocity.y) })
        assertEquals(listOf(24f, 40f, -5f, -5f), inBoth.let { listOf(it.position.x, it.position.y, it.velocity.x, it.velocity.y) })
        assertEquals(listOf(30f, 56f, 10f, 10f), free.let { listOf(it.position.x, it.position.y, it.velocity.x, it.velocity.y) })
    }

    @Test
    fun cornerSlipNudgesAcrossTheStickWhenOneCornerIsCaught() {
        val world = TestGdx.world(BackgroundCollider(background))
        val e = world.create()
        world.add<CollisionBox>(e) { rect.setSize(12f); tilesColliding = 1 }
        world.add<Velocity>(e)
        world.add<InputSource>(e) { input = TestDevice(0f, -1f) }
        // With px = x and py = y there is no move of its own; any change comes from the corner
        // slip.
        world.add<ShipEngine>(e) { cornerSlip = 20f }
        // moving up, only the top left corner is in the pillar at column 2, row 4
        val position = world.add<Position>(e) { x = 46f; y = 60f; px = 46f; py = 60f }
        world.step(0.1f)
        // A 2-pixel nudge to the right, away from the caught top-left corner, while y stays at 60.
        assertEquals(48f, position.x)
        assertEquals(60f, position.y)
    }
}
