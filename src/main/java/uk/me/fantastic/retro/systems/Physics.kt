/*
 * Moves every entity that has Position and Velocity once per frame. Gravity first lowers the
 * vertical velocity, then the old coordinates are saved in px/py, and velocity times world.delta
 * is added. A coordinate that leaves 0..maxX or 0..maxY wraps to the opposite edge.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.IteratingSystem
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.Velocity

class Physics(val maxX: Float, val maxY: Float) : IteratingSystem(Aspect.all(Position::class.java, Velocity::class.java)) {

    internal lateinit var positionMapper : ComponentMapper<Position>
    internal lateinit var velocityMapper: ComponentMapper<Velocity>

    override fun process(entityId: Int) {
        val position = positionMapper.get(entityId)
        val velocity = velocityMapper.get(entityId)
        // Gravity is applied before the move, so it affects this frame's step; for example,
        // gravity 10 and delta 0.1 lower y velocity by 1.
        velocity.y -= velocity.gravity * world.delta
        position.px = position.x
        position.py = position.y
        position.x += velocity.x * world.delta
        position.y += velocity.y * world.delta
        // wrap around the play area edges
        if( position.x < 0f) position.x = maxX
        else if(position.x > maxX ) position.x = 0f
        if( position.y < 0f ) position.y = maxY
        else if ( position.y > maxY) position.y = 0f
    }
}
