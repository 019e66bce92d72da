/*
 * Deletes entities when their Lifetime runs out. It uses Artemis's delayed iteration, so entities
 * are visited only once the shortest remaining Lifetime has elapsed rather than every frame.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.DelayedIteratingSystem
import uk.me.fantastic.retro.components.Lifetime

class TimedReaperDelayed() : DelayedIteratingSystem(Aspect.all(
        Lifetime::class.java)) {

    internal lateinit var lifetimeMapper: ComponentMapper<Lifetime>


    override fun processDelta(entityId: Int, accumulatedDelta: Float) {
        var lifetime = lifetimeMapper.get(entityId)
        // accumulatedDelta covers all the time since the last visit, so one subtraction catches
        // up.
        lifetime.lifetime -= accumulatedDelta
    }

    override fun getRemainingDelay(entityId: Int): Float {
        var lifetime = lifetimeMapper.get(entityId)
        return lifetime.lifetime
    }

    override fun processExpired(entityId: Int) {
        world.delete(entityId)
    }

}
