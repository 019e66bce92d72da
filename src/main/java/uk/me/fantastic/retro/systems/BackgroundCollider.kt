/*
 * Stops moving entities from pushing further into blocked background tiles. Each frame, process
 * builds the collision box centred on the new position and may nudge a ship sideways past a single
 * blocked corner. It then counts the distinct blocked tiles under the box's four corners. If that
 * count rose above the count stored in the CollisionBox last frame, it restores the previous x,
 * the previous y or both, reflects and damps the velocity, and stores the count for the restored
 * position.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.systems.IteratingSystem
import com.badlogic.gdx.math.Rectangle
import uk.me.fantastic.retro.App
import uk.me.fantastic.retro.components.CollisionBox
import uk.me.fantastic.retro.components.InputSource
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.ShipEngine
import uk.me.fantastic.retro.components.Velocity
import uk.me.fantastic.retro.unigame.Background
import uk.me.fantastic.retro.utils.Vec

/**
 * Detect that the corners of the sprite collided with background tile
 */

class BackgroundCollider(val bg: Background): IteratingSystem(Aspect.all(Position::class.java, Velocity::class.java, CollisionBox::class.java)) {
    /**
     * Scratch set reused by every collideCorners call. It is cleared on entry, so only the
     * returned size is meaningful and calls must not overlap.
     */
    val s = HashSet<Pair<Int, Int>>()

    override fun process(entityId: Int) {
        val pos: Position? = world.getMapper(Position::class.java).getSafe(entityId, null)
        val vel: Velocity? = world.getMapper(Velocity::class.java).getSafe(entityId, null)
        val body: CollisionBox? = world.getMapper(CollisionBox::class.java).getSafe(entityId, null)

        if ( pos != null && vel != null && body != null ) {
            val input: InputSource? = world.getMapper(InputSource::class.java).getSafe(entityId, null)
            // these are the new coordinates
            val currentPosition = Rectangle(body.rect).setCenter(pos.x, pos.y)

            val ship: ShipEngine? = world.getMapper(ShipEngine::class.java).getSafe(entityId, null)
            val tests = body.bgTest
            if ( ship != null && input != null) {
                val inputDevice = input.input
                if (inputDevice != null) {
                    inputDevice.leftStick?.let { left ->
                        val slip = world.delta * ship.cornerSlip
                        // A cornerSlip of zero or less gives no nudge. For example, a delta of
                        // 0.016 and a cornerSlip of 50 give a slip of 0.8 units.
                        if (slip > 0f) {
                            // change current rectangle position by up to 'slip'
                                doSlippage(currentPosition, left, pos, slip, tests)
                        }
                    }
                }
            }

            // px and py hold the previous position, so these three boxes test undoing x only, y
            // only, or both.
            val oldXPosition = Rectangle(body.rect).setCenter(pos.px, pos.y)
            val oldYPosition = Rectangle(body.rect).setCenter(pos.x, pos.py)
            val oldXYPosition = Rectangle(body.rect).setCenter(pos.px, pos.py)

            // Only an increase counts as a hit, so a body already touching tiles may still move
            // while the count does not rise. Example: last frame touched 0 tiles and now the top
            // right corner is in a blocked tile, so 1 > 0. If the box with the old x still touches
            // 0 tiles, only x is undone.
            if (collideCorners(currentPosition, tests) > body.tilesColliding) {
                // if less collisions, then it is an OK move
                // We have some type of corner collision
                // x only, y only, both
               // -----------------
                //  X X X
                //   XXX
                // XXXXXXXXXXXXXX
                // ------------------
                if ( collideCorners(oldXPosition, tests) <= body.tilesColliding ) {
                    // only x has changed collisions
                    // undo x position stores and bounce off in x
                    pos.x = pos.px
                    vel.x = -vel.x * body.bounciness
                    vel.y = vel.y * body.antifriction
                    // The stored count is the one for the restored position, so the next frame
                    // compares against where the body actually is.
                    body.tilesColliding = collideCorners(oldXPosition, tests)
                } else if ( collideCorners(oldYPosition, tests) <= body.tilesColliding ) {
                    // only y has changed collisions
                    pos.y = pos.py
                    vel.y = -vel.y * body.bounciness
                    vel.x = vel.x * body.antifriction
                    body.tilesColliding = collideCorners(oldYPosition, tests)
                } else {
                    // value of now in a whole new set of collisions so undo both and bounce off in x/y
                    pos.x = pos.px
                    pos.y = pos.py
                    vel.x = -vel.x * body.bounciness
                    vel.y = -vel.y * body.bounciness
                    body.tilesColliding = collideCorners(oldXYPosition, tests)
                    App.log("collide corners ${collideCorners(currentPosition, tests)}")
                }
            } else {
                // The same number of tiles or fewer is accepted, and that count becomes the next
                // frame's baseline.
                body.tilesColliding = collideCorners(currentPosition, tests)
            }
        }
    }

    /**
     * 1 2
     * 3 4
     * collision in exactly one corner gives some slip across the direction the stick points
     */
    private fun doSlippage(collisionRectInPosition: Rectangle, stickDirection: Vec, pos: Position, slipAmountArg: Float, tests: Background.BlockedTile) {
        // Only a hit in exactly one corner nudges; no hits or several hits leave the position
        // alone. When the stick is more vertical than horizontal, the nudge is in x, away from the
        // blocked side: a left corner gives +slip and a right corner gives -slip. Otherwise the
        // nudge is in y: a top corner gives -slip and a bottom corner gives +slip. Only pos
        // changes; the rectangle passed in keeps its position.
        var slipAmount = slipAmountArg
        val tl = topleft(collisionRectInPosition, tests) != null
        val tr = topright(collisionRectInPosition, tests) != null
        val bl = bottomleft(collisionRectInPosition, tests) != null
        val br = bottomright(collisionRectInPosition, tests) != null

        if ( Math.abs(stickDirection.x) < Math.abs(stickDirection.y) ) {
            val x = pos.x
            if (tl && !tr && !bl && !br) {
                // nudge right
            } else if (!tl && tr && !bl && !br) {
                // nudge left
                slipAmount = -slipAmount
            } else if (!tl && !tr && bl && !br) {
                // nudge right 2
            } else if (!tl && !tr && !bl && br) {
                // nudge left 2
                slipAmount = -slipAmount;
            } else {
                slipAmount = 0f;
            }
            // nudge in x !
            pos.x = x + slipAmount
        } else {
            val y = pos.y
            if (tl && !tr && !bl && !br) {
                // nudge down
                slipAmount = -slipAmount
            } else if (!tl && tr && !bl && !br) {
                // nudge down
                slipAmount = -slipAmount;
            } else if (!tl && !tr && bl && !br) {
                // nudge up
            } else if (!tl && !tr && !bl && br) {
                // nudge up
            } else {
                slipAmount = 0f;
            }
            // nudge in y!
            pos.y = y + slipAmount;
        }
    }

    fun collide(x: Float, y: Float, tests: Background.BlockedTile):Pair<Int, Int>? {
        return bg.collidedTile(x, y, tests)
    }
    /**
     * Two corners in the same tile count once. For example, a box narrower than a tile whose top
     * corners both land in one blocked tile gives 1.
     */
    fun collideCorners(r: Rectangle, tests: Background.BlockedTile) : Int {
        s.clear()
        addIfNotNull(s, topleft(r, tests))
        addIfNotNull(s, topright(r, tests))
        addIfNotNull(s, bottomleft(r, tests))
        addIfNotNull(s, bottomright(r, tests))
        return s.size
    }
    private fun addIfNotNull(set: HashSet<Pair<Int, Int>>, pair: Pair<Int, Int>? ) {
        pair?.let{set.add(it)}
    }
    /**
     * Top is y plus height, so r.x, r.y is the bottom left corner.
     */
    fun topleft(r: Rectangle,tests: Background.BlockedTile ) = collide(r.x, r.y + r.height, tests)
    fun topright(r: Rectangle,tests: Background.BlockedTile ) = collide(r.x + r.width, r.y + r.height, tests)
    fun bottomleft(r: Rectangle,tests: Background.BlockedTile ) = collide(r.x, r.y, tests)
    fun bottomright(r: Rectangle,tests: Background.BlockedTile ) = collide(r.x + r.width, r.y, tests)
}
