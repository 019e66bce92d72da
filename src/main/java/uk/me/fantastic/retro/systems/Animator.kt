/*
 * Advances each entity's animation clock by the world frame time unless it is paused, then copies
 * the frame for that time into its Image.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.IteratingSystem
import uk.me.fantastic.retro.components.Anim
import uk.me.fantastic.retro.components.Image

class Animator(): IteratingSystem(Aspect.all(Image::class.java, Anim::class.java)) {
    internal lateinit var animMapper: ComponentMapper<Anim>
    internal lateinit var imageMapper: ComponentMapper<Image>

    override fun process(entityId: Int) {
        val anim = animMapper[entityId]
        val tex = imageMapper[entityId]
        if ( !anim.paused) {
            anim.timer += world.delta
        }
        // This runs even when paused, so a newly chosen animation still replaces the texture.
        tex.texture = anim.animation.getKeyFrame(anim.timer)
    }
}
