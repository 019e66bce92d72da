/*
 * For each entity that has input, animation and ship engine components, picks a facing animation
 * from the left stick of its input device. process skips entities whose input is null.
 * processAcceleration pauses the animation while the stick is centred and swaps in the animation
 * for the stronger stick axis, which Animator then plays.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.IteratingSystem
import uk.me.fantastic.retro.components.Anim
import uk.me.fantastic.retro.components.InputSource
import uk.me.fantastic.retro.components.ShipEngine
import uk.me.fantastic.retro.input.InputDevice

class AnimationSelector: IteratingSystem(Aspect.all(InputSource::class.java,
        Anim::class.java,
        ShipEngine::class.java)) {
    internal lateinit var animMapper: ComponentMapper<Anim>
    internal lateinit var inputSourceMapper: ComponentMapper<InputSource>
    internal lateinit var shipEngineMapper: ComponentMapper<ShipEngine>

    override fun process(entityId: Int) {
        val input = inputSourceMapper[entityId].input
        val engine = shipEngineMapper[entityId]
        val anim = animMapper[entityId]
        if ( input != null ) {
            processAcceleration(world.delta, input, engine, anim)
        }
    }

    /**
     * When both axes have the same nonzero magnitude, the vertical branch wins, so (0.5, -0.5)
     * picks up. Positive y selects down and negative y selects up. If the set has no animation for
     * the chosen direction, the current animation is kept.
     */
    private fun processAcceleration(delta: Float, input: InputDevice, engine: ShipEngine, anim: Anim) {
        val (x, y) = input.leftStick.xy()
        val magX = Math.abs(x)
        val magY = Math.abs(y)
        anim.paused = ! (magX > 0.0f || magY > 0.0f)
        if ( magX > magY ) {
            if (x < 0) {
                anim.animSet.left?.let{ anim.animation = it}
            } else if ( x > 0) {
                anim.animSet.right?.let{ anim.animation = it}
            }
        } else {
            if (y > 0) {
                anim.animSet.down?.let{ anim.animation = it}
            } else if ( y < 0) {
                anim.animSet.up?.let{ anim.animation = it}
            }
        }
    }
}
