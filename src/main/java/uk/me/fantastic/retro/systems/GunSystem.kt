/*
 * Runs over each entity that has a gun, an input and a position. Its gun's cooldown counts down
 * every frame, even outside PLAY. A bomb is a new entity with a fuse lifetime, the gun's blast
 * range, an owner link back to the dropper, and components that block its tile and deal damage.
 */
package uk.me.fantastic.retro.systems

import com.artemis.ComponentMapper
import com.artemis.systems.IteratingSystem
import com.badlogic.gdx.math.MathUtils
import uk.me.fantastic.retro.All3
import uk.me.fantastic.retro.components.Anim
import uk.me.fantastic.retro.components.CollisionBox
import uk.me.fantastic.retro.components.Damage
import uk.me.fantastic.retro.components.ExplodesOnDeath
import uk.me.fantastic.retro.components.Gun
import uk.me.fantastic.retro.components.Health
import uk.me.fantastic.retro.components.Image
import uk.me.fantastic.retro.components.InputSource
import uk.me.fantastic.retro.components.Lifetime
import uk.me.fantastic.retro.components.Owner
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.TileBlocked
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.unigame.Background
import uk.me.fantastic.retro.unigame.Resources

/**
 * In PLAY, drops a bomb at the centre of the owner's tile while its button is held: no faster
 * than the gun's rate, onto a tile without one, and while the tracker counts fewer than the
 * gun's maximum of the owner's bombs.
 */
class GunSystem(val session: GameSession, val tracker: NumericalTracker, val background: Background)
    : IteratingSystem(All3<Gun, InputSource, Position>()) {

    internal lateinit var gunMapper: ComponentMapper<Gun>
    internal lateinit var inputSourceMapper: ComponentMapper<InputSource>
    internal lateinit var positionMapper: ComponentMapper<Position>

    override fun process(entityId: Int) {
        val gun = gunMapper[entityId]
        gun.cooldown -= world.delta
        // The cooldown keeps falling while fire is not held, so a first press after a wait drops
        // at once; this return only skips placing.
        if (session.state != GameSession.GameState.PLAY || inputSourceMapper[entityId].input?.fire != true) return
        val pos = positionMapper[entityId]
        // Snaps to the tile centre: x = 37 gives floor(2.3) = 2, and 2 * 16 + 8 = 40.
        val x = MathUtils.floor(pos.x / 16) * 16f + 8f
        val y = MathUtils.floor(pos.y / 16) * 16f + 8f
        // Only tiles blocked by characters are tested here, such as one already holding a bomb;
        // walls are not part of this check.
        if (gun.cooldown <= 0f && (tracker.entitiesNumbersMap[entityId] ?: 0) < gun.maxBombs &&
                !background.collide(x, y, Background.BlockedTile(false, true))) {
            // With the default rate of 2 the cooldown is 0.5 seconds; raising the rate shortens
            // it.
            gun.cooldown = 1f / gun.rate
            dropBomb(entityId, gun, x, y)
        }
    }

    private fun dropBomb(owner: Int, gun: Gun, x: Float, y: Float) {
        val edit = world.edit(world.create())
        edit.create(Position::class.java).apply { this.x = x; this.y = y; px = x; py = y }
        edit.create(Anim::class.java).animation = Resources.BOMB
        edit.create(Image::class.java)
        // The fuse length in seconds becomes the bomb's Lifetime.
        edit.create(Lifetime::class.java).lifetime = FUSE
        edit.create(ExplodesOnDeath::class.java).gridRange = gun.range
        edit.create(TileBlocked::class.java)
        // The owner link is what Damager follows to credit a kill by this bomb to the dropper's
        // player.
        edit.create(Owner::class.java).entity = owner
        edit.create(Damage::class.java)
        // Sets a 12 by 12 box, smaller than a 16-pixel tile.
        edit.create(CollisionBox::class.java).rect.setSize(12f)
        // Health at its default of 1 makes the bomb itself a possible victim in Damager.
        edit.create(Health::class.java)
    }

    companion object {
        const val FUSE = 3f
    }
}
