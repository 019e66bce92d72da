/*
 * Keeps a running count, per owner entity, of how many entities matching the given aspect carry an
 * Owner component pointing at that owner. initialize registers this system as a listener on the
 * aspect's subscription, and the inserted and removed callbacks then adjust the map. processSystem
 * is empty, so counts change only on subscription events.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.BaseSystem
import com.artemis.EntitySubscription
import com.artemis.utils.IntBag
import uk.me.fantastic.retro.components.Owner

class NumericalTracker(val aspect: Aspect.Builder) : BaseSystem(), EntitySubscription.SubscriptionListener {

    /**
     * Maps an owner entity id to its count; an entry appears on the first insert and stays in the
     * map, possibly at zero, after removals.
     */
    val entitiesNumbersMap = HashMap<Int,Int>()

    override fun initialize() {
        val subscription = world.getAspectSubscriptionManager().get(aspect)
        subscription.addSubscriptionListener( this )
    }

    override fun processSystem() {}

    override fun removed(entities: IntBag) {
        for( e in (0 until entities.size()).map { entities.get(it) }) {
            decCount(e)
        }
    }

    private fun decCount(e: Int) {
        val owner = world.getMapper(Owner::class.java).getSafe(e,null)
        if( owner != null) {
            val n = entitiesNumbersMap[owner.entity]
            if( n != null) entitiesNumbersMap.set(owner.entity, n - 1)
        }
    }

    private fun incCount(e: Int) {
        val owner = world.getMapper(Owner::class.java).getSafe(e,null)
        if( owner != null) {
            val n = entitiesNumbersMap[owner.entity] ?: 0
            entitiesNumbersMap.set(owner.entity, n + 1)
        }
    }

    override fun inserted(entities: IntBag) {
        for( e in (0 until entities.size()).map { entities.get(it) }) {
            incCount(e)
        }
    }
}
