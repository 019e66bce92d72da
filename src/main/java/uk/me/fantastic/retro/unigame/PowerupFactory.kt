/*
 * Creates collectible powerup entities in an Artemis World and lets each subclass choose the look
 * and stat bonus. initialize must run first, because it stores the world and builds the shared
 * archetype that createPowerup instantiates. build then runs a fixed two-step template:
 * createPowerup adds the entity with its position, a lifetime of 20 and a health of 10, and the
 * subclass hook finishBuild sets the animation and the Powerup fields. Because finishBuild runs
 * second, any value it writes replaces the common default.
 */
package uk.me.fantastic.retro.unigame

import com.artemis.Archetype
import com.artemis.ArchetypeBuilder
import com.artemis.World
import uk.me.fantastic.retro.components.Anim
import uk.me.fantastic.retro.components.CollisionBox
import uk.me.fantastic.retro.components.Health
import uk.me.fantastic.retro.components.Image
import uk.me.fantastic.retro.components.Lifetime
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.Powerup

abstract class PowerupFactory(val prob: Float) {

    lateinit var powerupArchetype: Archetype
    lateinit var world: World

    open fun initialize(world: World, game: UniGame) {
        this.world = world

        // Every powerup entity gets the same seven components, so the getSafe lookups in
        // createPowerup and finishBuild find a component rather than the null fallback.
        powerupArchetype = ArchetypeBuilder().add(Powerup::class.java, Anim::class.java, Position::class.java,
                Image::class.java, Lifetime::class.java, CollisionBox::class.java, Health::class.java)
                .build(world)
    }

    /**
     * Open so that a subclass can skip creation entirely, as NoItem does.
     */
    open fun build(x: Float, y : Float) {
        val e = createPowerup(x, y)
        finishBuild(e)
    }

    fun createPowerup(x: Float, y: Float): Int {
        val e = world.create(powerupArchetype)
        // getSafe returns the null fallback when the entity lacks the component, and the ?. then
        // skips the write instead of throwing.
        world.getMapper(Position::class.java).getSafe(e, null)?.x = x
        world.getMapper(Position::class.java).getSafe(e, null)?.y = y
        // These lifetime and health values are defaults shared by every kind; a subclass whose
        // finishBuild writes Health replaces the 10.
        world.getMapper(Lifetime::class.java).getSafe(e, null)?.lifetime = 20f
        world.getMapper(Health::class.java).getSafe(e, null)?.health = 10f
        return e
    }

    abstract fun finishBuild(e: Int)

    class BlastItem(prob : Float) : PowerupFactory(prob) {

        override fun finishBuild(e: Int) {
            world.getMapper(Anim::class.java).getSafe(e, null)?.animation = Resources.POWERUP_BLAST
            world.getMapper(Powerup::class.java).getSafe(e, null)?.gridrange = 1
        }
    }

    class NoItem(prob: Float) : PowerupFactory(prob) {
        override fun finishBuild(e: Int) {

        }

        /**
         * With build doing nothing, createPowerup is never reached, so calling build on this kind
         * adds no entity to the world.
         */
        override fun build(x: Float, y: Float) {

        }
    }

    class HealthDroidItem(prob : Float) : PowerupFactory(prob) {
        override fun finishBuild(e: Int) {
            world.getMapper(Anim::class.java).getSafe(e, null)?.animation = Resources.POWERUP_HEALTH
            // finishBuild runs after createPowerup, so this 999999 overwrites the entity's default
            // Health of 10, while the Powerup component's own health field gets the 10.
            world.getMapper(Health::class.java).getSafe(e, null)?.health = 999999f
            world.getMapper(Powerup::class.java).getSafe(e, null)?.health = 10f
        }
    }

    class GunRateItem(prob : Float) : PowerupFactory(prob) {

        override fun finishBuild(e: Int) {
            world.getMapper(Anim::class.java).getSafe(e, null)?.animation = Resources.POWERUP_REDARROW
            world.getMapper(Powerup::class.java).getSafe(e, null)?.gunrate = 1f
        }
    }

    class GunDroidItem(prob : Float) : PowerupFactory(prob) {
        override fun finishBuild(e: Int) {
            world.getMapper(Anim::class.java).getSafe(e, null)?.animation = Resources.POWERUP_REDARROW
            world.getMapper(Health::class.java).getSafe(e, null)?.health = 999999f
            world.getMapper(Powerup::class.java).getSafe(e, null)?.gunrate = 20f
        }
    }

    class BombsItem(prob : Float) : PowerupFactory(prob) {
        override fun finishBuild(e: Int) {
            world.getMapper(Anim::class.java).getSafe(e, null)?.animation = Resources.POWERUP_BOMB
            world.getMapper(Powerup::class.java).getSafe(e, null)?.maxbombs = 1f
        }
    }

    class BomberSpeedItem(prob : Float) : PowerupFactory(prob) {
        override fun finishBuild(e: Int) {
            world.getMapper(Anim::class.java).getSafe(e, null)?.animation = Resources.POWERUP_GREENARROW
            world.getMapper(Powerup::class.java).getSafe(e, null)?.acceleration = 100f
            world.getMapper(Powerup::class.java).getSafe(e, null)?.speed = 70f
        }
    }

    class AccDroidItem(prob : Float) : PowerupFactory(prob) {

        override fun finishBuild(e: Int) {
            world.getMapper(Anim::class.java).getSafe(e, null)?.animation = Resources.POWERUP_GREENARROW
            world.getMapper(Health::class.java).getSafe(e, null)?.health = 999999f
            world.getMapper(Powerup::class.java).getSafe(e, null)?.acceleration = 200f
        }
    }

    class AccTankItem(prob : Float) : PowerupFactory(prob) {

        override fun finishBuild(e: Int) {
            world.getMapper(Anim::class.java).getSafe(e, null)?.animation = Resources.POWERUP_GREENARROW
            // Health here ends at 200, rather than the default of 10 or the 999999 used by the
            // droid items.
            world.getMapper(Health::class.java).getSafe(e, null)?.health = 200f
            world.getMapper(Powerup::class.java).getSafe(e, null)?.acceleration = 150f
            world.getMapper(Powerup::class.java).getSafe(e, null)?.speed = 15f
        }
    }
}
