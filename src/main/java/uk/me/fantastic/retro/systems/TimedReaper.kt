/*
 * Counts each entity's Lifetime down by the frame delta and deletes the entity once the value
 * drops below zero.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.IteratingSystem
import uk.me.fantastic.retro.components.Lifetime

class TimedReaper() : IteratingSystem(Aspect.all(
        Lifetime::class.java)) {

    internal lateinit var lifetimeMapper: ComponentMapper<Lifetime>

    override fun process(entityId: Int) {
        var lifetime = lifetimeMapper.get(entityId)
        lifetime.lifetime -= world.getDelta()
        // The test is strictly below zero: 0.5 with 0.25-second frames reaches exactly 0 and is
        // deleted one frame later.
        if (lifetime.lifetime < 0) {
            world.delete(entityId)
        }
    }

}
