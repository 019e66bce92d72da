/*
 * Keeps the Background's record of blocked tiles in step with entities that have both TileBlocked
 * and Position. It registers itself on that aspect's subscription. Artemis then calls inserted and
 * removed with batches of ids as entities enter or leave the aspect, and processSystem does no
 * per-frame work.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.BaseSystem
import com.artemis.EntitySubscription
import com.artemis.utils.IntBag
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.TileBlocked
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.unigame.Background

class TileManager(val background: Background, val session: GameSession): BaseSystem(), EntitySubscription.SubscriptionListener {
    override fun initialize() {
        var aspectSubscriptionManager = world.getAspectSubscriptionManager()
        var subscription = aspectSubscriptionManager.get(Aspect.all(TileBlocked::class.java, Position::class.java))
        subscription.addSubscriptionListener(this)


    }

    /**
     * All work happens in the subscription callbacks.
     */
    override fun processSystem() {
    }

    override fun removed(entities: IntBag) {
        (0..entities.size()-1).map { entities.get(it) }.forEach {
            removeBlocked(it)
        }
    }


    private fun removeBlocked(e: Int) {
        // An entity whose Position can't be read at this point is skipped rather than unblocking a
        // tile.
        val p = world.getMapper(Position::class.java).getSafe(e, null)
        if (p != null) {
            background.removeBlockedTileCharacter(p.x, p.y)
        }
    }

    private fun addBlocked(e: Int) {
        val p = world.getMapper(Position::class.java).getSafe(e, null)
        if (p != null) {
            background.addBlockedTileCharacter(p.x, p.y)
        }
    }

    override fun inserted(entities: IntBag) {
        (0..entities.size()-1).map { entities.get(it) }.forEach {
            addBlocked(it)
        }
    }
}
