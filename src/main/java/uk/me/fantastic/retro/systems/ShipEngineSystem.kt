/*
 * Steers entities that have Velocity, InputSource and ShipEngine from the left stick, but only
 * while the session is in PLAY. process fetches the components and skips entities with no input
 * device. processAcceleration turns the stick position into a target velocity and moves each axis
 * toward it by engine.acceleration times delta.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.IteratingSystem
import uk.me.fantastic.retro.components.InputSource
import uk.me.fantastic.retro.components.ShipEngine
import uk.me.fantastic.retro.components.Velocity
import uk.me.fantastic.retro.input.InputDevice
import uk.me.fantastic.retro.screens.GameSession
import kotlin.math.abs

class ShipEngineSystem(val session: GameSession) : IteratingSystem(Aspect.all(Velocity::class.java, InputSource::class.java, ShipEngine::class.java)) {

    internal lateinit var velocityMapper: ComponentMapper<Velocity>
    internal lateinit var inputSourceMapper: ComponentMapper<InputSource>
    internal lateinit var shipEngineMapper: ComponentMapper<ShipEngine>

    override fun process(entityId: Int) {
        if( session.state != GameSession.GameState.PLAY) return
        val v = velocityMapper.get(entityId)
        val input = inputSourceMapper.get(entityId).input
        val engine = shipEngineMapper.get(entityId)
        if( input != null) {
            processAcceleration(world.delta, input, v, engine)
        }
    }


    private fun processAcceleration(
        delta: Float,
        input: InputDevice,
        v: Velocity,
        engine: ShipEngine
    ) {
        val acceleration = engine.acceleration * delta
        val maxv = engine.maxSpeed
        var (x, y) = input.leftStick.xy()

        // Four-direction mode keeps only the stronger stick axis; on a tie x is zeroed, so (0.5,
        // 0.5) becomes (0, 0.5).
        if(engine.fourDirectionsOnly) {
            if( abs(x) > abs(y)) y = 0.0f
            else x = 0.0f
        }
        val dxv = x * maxv
        // Stick y is negated, so the target y velocity has the opposite sign of the stick reading.
        val dyv = -y * maxv
        // Each axis changes by one full step per frame and is not clamped to the target; an axis
        // already equal to its target is left unchanged.
        if( v.x < dxv ) {
            v.x += acceleration
        } else if ( v.x > dxv ) {
            v.x -= acceleration
        }
        if( v.y < dyv ) {
            v.y += acceleration
        } else if ( v.y > dyv ) {
            v.y -= acceleration
        }
        // with no stick input, snap small residual speeds to a stop
        if( dxv == 0.0f && dyv == 0.0f) {
            if( v.x < acceleration && v.x > -acceleration) { v.x = 0.0f }
            if( v.y  < acceleration && v.y > -acceleration) { v.y = 0.0f }
        }
    }

}
