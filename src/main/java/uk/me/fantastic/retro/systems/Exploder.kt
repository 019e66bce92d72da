/*
 * Reacts when an entity with ExplodesOnDeath and Position leaves its subscription by spawning a
 * short explosion animation there, damaging any victim it overlaps and playing a sound. If
 * gridRange is positive, it also sends lines of explosions outward in 16-unit steps, four ways or
 * eight with gridDiagonals. All the work happens in the subscription callbacks, and processSystem
 * does nothing. Victims are entities with CollisionBox, Position and Health, tracked by a second
 * subscription built in initialize.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Archetype
import com.artemis.ArchetypeBuilder
import com.artemis.Aspect
import com.artemis.BaseSystem
import com.artemis.ComponentMapper
import com.artemis.EntitySubscription
import com.artemis.utils.IntBag
import com.badlogic.gdx.math.Rectangle

import uk.me.fantastic.retro.App
import uk.me.fantastic.retro.Prefs
import uk.me.fantastic.retro.components.Anim
import uk.me.fantastic.retro.components.CollisionBox
import uk.me.fantastic.retro.components.ExplodesOnDeath
import uk.me.fantastic.retro.components.Health
import uk.me.fantastic.retro.components.Image
import uk.me.fantastic.retro.components.Lifetime
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.Velocity
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.unigame.Background
import uk.me.fantastic.retro.unigame.Damager
import uk.me.fantastic.retro.unigame.Resources

class Exploder(val background: Background, val session: GameSession) : BaseSystem(),
        EntitySubscription.SubscriptionListener {
    lateinit var victims: EntitySubscription
    lateinit var explodeMapper: ComponentMapper<ExplodesOnDeath>
    lateinit var positionMapper: ComponentMapper<Position>
    lateinit var explosionArchetype: Archetype
    lateinit var animMapper: ComponentMapper<Anim>
    lateinit var lifetimeMapper: ComponentMapper<Lifetime>
    lateinit var velocityMapper: ComponentMapper<Velocity>
    lateinit var damager: Damager

    override fun initialize() {
        val subscription = world.aspectSubscriptionManager.get(Aspect.all(ExplodesOnDeath::class.java, Position::class.java))
        // Registering this system as listener is what routes removals to removed(), and from there
        // to doExplode.
        subscription.addSubscriptionListener(this)
        explosionArchetype = ArchetypeBuilder().add(Anim::class.java, Position::class.java,
                Image::class.java, Lifetime::class.java).build(world)
        damager = Damager(world, session)
        // Victims are read fresh from this subscription on every sprite check, so the set reflects
        // the world at explosion time.
        victims = world.aspectSubscriptionManager.get(Aspect.all(CollisionBox::class.java, Position::class.java,
                Health::class.java))
    }

    override fun processSystem() {
    }

    override fun inserted(entities: IntBag) {
    }

    override fun removed(entities: IntBag) {
        (0 until entities.size()).map { entities[it] }.forEach { doExplode(it) }
    }

    fun doExplode(entity: Int) {
        val pos = positionMapper.get(entity)
        createExplosionEffect(pos.x, pos.y)
        spriteCollision(pos.x, pos.y, entity)
        // The centre blast is handled before the range check, so a gridRange of zero or less still
        // explodes and damages what overlaps the origin.
        val e = explodeMapper.get(entity)
        Resources.BOOM.play(Prefs.NumPref.FX_VOLUME.asVolume())

        if (e.gridRange > 0) {
            doHitsInALine(entity, pos.x, pos.y, 16f, 0f, e.gridRange)
            doHitsInALine(entity, pos.x, pos.y, -16f, 0f, e.gridRange)
            doHitsInALine(entity, pos.x, pos.y, 0f, 16f, e.gridRange)
            doHitsInALine(entity, pos.x, pos.y, 0f, -16f, e.gridRange)
            if (e.gridDiagonals) {
                // Diagonal lines are one step shorter: with gridRange 3 each orthogonal line
                // reaches up to 3 cells and each diagonal up to 2, at most 20 extra cells.
                doHitsInALine(entity, pos.x, pos.y, 16f, 16f, e.gridRange - 1)
                doHitsInALine(entity, pos.x, pos.y, -16f, -16f, e.gridRange - 1)
                doHitsInALine(entity, pos.x, pos.y, 16f, -16f, e.gridRange - 1)
                doHitsInALine(entity, pos.x, pos.y, -16f, 16f, e.gridRange - 1)
            }
        }
    }

    // Spreads explosions step by step until a wall or a sprite is hit
    private fun doHitsInALine(entity: Int, ox: Float, oy: Float, xStep: Float, yStep: Float, num: Int) {
        var x = ox
        var y = oy
        // When num is zero or negative the range is empty and nothing spreads, as with diagonals
        // at gridRange 1.
        for (i in 1..num) {
            x += xStep
            y += yStep
            // Walls are tested before the effect is made, so no explosion is drawn on a blocked
            // tile.
            if (backgroundCollision(x, y)) {
                return;
            }
            createExplosionEffect(x, y)
            // The sprite test comes after the effect, so the cell holding the hit victim still
            // shows an explosion before the line stops.
            if (spriteCollision(x, y, entity)) {
                return
            }
        }
    }

    private fun spriteCollision(x: Float, y: Float, explosion: Int): Boolean {
        // A 16 by 16 box centred on the point matches the 16-unit step, so adjacent cells touch
        // without gaps.
        val b = Rectangle(0f, 0f, 16f, 16f)
        b.setCenter(x, y)
        var result = false
        // Every overlapping victim takes damage, not just the first, and the result is true if any
        // was hit.
        for (i in 0..victims.entities.size() - 1) {
            val entity = victims.entities[i];
            val position = world.getMapper(Position::class.java).getSafe(entity, null)
            val box = world.getMapper(CollisionBox::class.java).getSafe(entity, null)
            if (box != null && position != null) {

                val r2 = Rectangle(box.rect).setCenter(position.x, position.y)
                if (b.overlaps(r2)) {
                    App.log("explode collision")
                    damager.doDamage(entity, explosion)
                    result = true
                }
            }
        }
        return result
    }

    private fun backgroundCollision(x: Float, y: Float): Boolean {
        return background.collide(x, y, Background.BlockedTile(true, false))
    }


    fun createExplosionEffect(x: Float, y: Float) {
        // The archetype already holds Anim, Position, Image and Lifetime, so the mapper gets below
        // return existing components.
        val e = world.create(explosionArchetype)
        animMapper.get(e).animation = Resources.EXPLOSION
        positionMapper.get(e).let {
            it.x = x
            it.y = y
        }
        lifetimeMapper.get(e).lifetime = 0.4f
    }

}
