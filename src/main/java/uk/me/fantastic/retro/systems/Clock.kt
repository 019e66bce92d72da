package uk.me.fantastic.retro.systems

import com.artemis.BaseSystem

/** The game time: the world's delta added up. */
class Clock : BaseSystem() {
    var clock = 0f

    override fun processSystem() {
        clock += world.delta
    }
}
