/*
 * Finds overlapping pairs among entities with Health, Position and CollisionBox and passes each
 * hit to a Damager. Artemis calls begin, then process once for each matching entity, then end. So
 * squares is rebuilt empty, then filled with entity ids by cell, and only then scanned. Boxes are
 * only tested against ids in the same cell, and alreadyDamaged lets each entity be the first party
 * of a hit at most once per frame.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.IteratingSystem
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import uk.me.fantastic.retro.App
import uk.me.fantastic.retro.Square
import uk.me.fantastic.retro.components.CollisionBox
import uk.me.fantastic.retro.components.Health
import uk.me.fantastic.retro.components.Owner
import uk.me.fantastic.retro.components.Points
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.Velocity
import uk.me.fantastic.retro.games.Player
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.unigame.Damager

class SpriteCollider(val session: GameSession, val WIDTH: Float, val HEIGHT: Float)
    : IteratingSystem(Aspect.all(Health::class.java, Position::class.java, CollisionBox::class.java)) {

    /**
     * These mappers are filled in by Artemis injection, not by this class.
     */
    internal lateinit var collisionBoxMapper : ComponentMapper<CollisionBox>
    internal lateinit var velocityMapper : ComponentMapper<Velocity>
    internal lateinit var positionMapper : ComponentMapper<Position>
    internal lateinit var pointsMapper : ComponentMapper<Points>
    internal lateinit var ownerMapper : ComponentMapper<Owner>
    internal lateinit var imageMapper : ComponentMapper<uk.me.fantastic.retro.components.Image>

    /**
     * Indexed as squares[row][column], that is [y/16][x/16].
     */
    lateinit var squares: Array<Array<Square>>

    var alreadyDamaged = ArrayList<Int>()

    lateinit var damager: Damager

    override fun initialize() {
        super.initialize()

        // Built here rather than in the constructor because world is only available once the
        // system is initialized.
        damager = Damager(world, session)
    }

    // Rebuild the 16x16 spatial grid each frame
    override fun begin() {
        // Division truncates: HEIGHT 250 gives 15 rows, and the top 10 units fall into the last
        // row through the clamping in process.
        val rows = (HEIGHT / 16).toInt()
        val cols = (WIDTH/16).toInt()
        squares = Array(rows, { Array(cols, { Square() }) })
    }

    // Register the entity in every grid square touched by a corner of its box
    override fun process(entityId: Int) {
        val p = positionMapper.get(entityId)
        val box = collisionBoxMapper.get(entityId)
        // Copies the box, so centring it on the position leaves the shared CollisionBox untouched.
        val rect = Rectangle(box.rect).setCenter(p.x, p.y)

        var x1 = (rect.x / 16).toInt()
        var x2 = ((rect.x+rect.width) / 16).toInt()
        var y1 = (rect.y / 16).toInt()
        var y2 = ((rect.y+rect.height)/16).toInt()

        // toInt truncates toward zero and clamping keeps boxes that are off the grid inside it.
        // With WIDTH 320, a box spanning x 310 to 330 gets x2 = 20, clamped to 19.
        x1 = MathUtils.clamp(x1, 0, (WIDTH/16).toInt()-1)
        x2 = MathUtils.clamp(x2, 0, (WIDTH/16).toInt()-1)
        y2 = MathUtils.clamp(y2, 0, (HEIGHT/16).toInt()-1)
        y1 = MathUtils.clamp(y1, 0, (HEIGHT/16).toInt()-1)

        squares[y2][x1].entities.add(entityId)
        squares[y2][x2].entities.add(entityId)
        squares[y1][x1].entities.add(entityId)
        squares[y1][x2].entities.add(entityId)

    }

    override fun end() {
        // Cleared here so the once-per-frame limit starts fresh.
        alreadyDamaged = ArrayList()

        for (row in squares) {
            for (square in row) {
                var count = 0
                outer@ for (e in square.entities) {
                    for (e2 in square.entities) {
                        if (e != e2) {
                            count += 1
                            // Caps each cell at 1000 ordered pairs. For example, 33 ids already
                            // give 33*32 = 1056, so the rest of that cell is skipped this frame.
                            if (count > 1000) {
                                App.log("too many collison tests!")
                                break@outer
                            }
                            // Pairs are tested in both orders, so e2 can still hit e later as the
                            // outer entity; only e is barred after its first hit.
                            if (!alreadyDamaged.contains(e)) {
                                if (collision(e, e2)) {
                                    damager.doPowerup(e, e2)
                                    damager.doDamage(e, e2)
                                    alreadyDamaged.add(e)
                                }
                            }
                        }
                    }
                }

            }

        }

    }

    private fun awardPoints(destroyedEntity: Int, ownerOfDeadlyBullet: Player) {
        // An entity with no Points falls back to a fresh Points(), and the value is truncated to
        // an int before being added.
        val points = pointsMapper.getSafe(destroyedEntity, Points())
        ownerOfDeadlyBullet.score += points.points.toInt()
    }


    // Entities sharing an owner, or owned by each other, never collide
    private fun collision(entity1: Int, entity2: Int): Boolean {
        var position1 = positionMapper.get(entity1)
        var sprite1 = collisionBoxMapper.get(entity1)
        // Either owner is null when that entity has no Owner; the exclusion below then doesn't
        // apply and only overlap decides.
        var owner1 = world.getMapper(Owner::class.java).getSafe(entity1, null)

        var position2 = positionMapper.get(entity2)
        var sprite2 = collisionBoxMapper.get(entity2)
        var owner2 = ownerMapper.get(entity2)

        var box1 = Rectangle(sprite1.rect).setCenter(position1.x, position1.y)
        var box2 = Rectangle(sprite2.rect).setCenter(position2.x, position2.y)

        if (owner1 != null && owner2 != null) {
            if (entity1 == entity2 || entity1 == owner2.entity || entity2 == owner1.entity || owner1.entity == owner2.entity) {
                return false
            }
        }

        return box1.overlaps(box2)
    }


}
