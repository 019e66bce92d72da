/*
 * Draws each entity that has both a Position and an Image as a sprite centred on its position,
 * through a custom shader, and tints it with the batch colour to make it flash. begin installs the
 * shader and resets the tint. process then picks a tint for each entity from its optional Lifetime
 * and Status, compared against the shared Clock, draws it and resets the tint. The batch, mappers
 * and clock are lateinit, so they must be injected before the system runs.
 */
package uk.me.fantastic.retro.systems.rendering

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.IteratingSystem
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import uk.me.fantastic.retro.components.Image
import uk.me.fantastic.retro.components.Lifetime
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.Status
import uk.me.fantastic.retro.systems.Clock

class SpriteRenderer(width: Float, height: Float, x: Float, y: Float) : IteratingSystem(Aspect.all(Position::class.java, Image::class.java)), HasBatch {
    override lateinit var batch: Batch
    internal lateinit var positionMapper: ComponentMapper<Position>
    internal lateinit var imageMapper: ComponentMapper<Image>
    internal lateinit var clock: Clock

    /**
     * The shader loads at construction, so Gdx.files must already be available when the renderer
     * is created.
     */
    val shader: ShaderProgram = ShaderProgram(Gdx.files.internal("shaders/test.vert"), Gdx.files.internal("shaders/test.frag"))

    /**
     * getKeyFrame with looping picks a colour from clock time; at clock 0.05 with 1/30 frames,
     * 0.05/(1/30)=1.5 gives frame 1, BLACK.
     */
    var flash = Animation(1 / 30f, Color.WHITE, Color.BLACK, Color(0f, 0f, 0f, 0f))
    var colorFlash = Animation(1 / 20f, Color.valueOf("be2633"), Color.valueOf("a3ce27"), Color.valueOf("31a2f2"))
    var fastFlash = Animation(1 / 60f, Color.WHITE, Color.valueOf("be2633"), Color(0f, 0f, 0f, 0f))

    override fun initialize() {
        super.initialize()
        // With pedantic off, setting a uniform the shader does not declare does not throw.
        ShaderProgram.pedantic = false
        if (!shader.isCompiled) {
            System.err.println(shader.log)
            System.exit(0)
        }
        if (shader.log.length > 0)
            println(shader.log)

    }

    override fun dispose() {
        shader.dispose()
    }

    override fun begin() {
        super.begin()
        batch.shader = shader
        // This all-zero colour is the tint for sprites with no flash active.
        batch.color = Color(0f, 0f, 0f, 0f)
    }

    override fun process(entityId: Int) {
        val position = positionMapper.get(entityId)
        val sprite = imageMapper.get(entityId)

        sprite.texture?.let {
            val status = world.getMapper(Status::class.java).getSafe(entityId, null)
            val lifetime = world.getMapper(Lifetime::class.java).getSafe(entityId, null)
            batch.color = Color(0f, 0f, 0f, 0f)
            // Entities whose lifetime value is below 2 flash; Status checks below can replace
            // this.
            if (lifetime != null && lifetime.lifetime < 2f) {
                batch.color = flash.getKeyFrame(clock.clock, true)
            }

            // Status effects override the lifetime flash, in order of priority
            status?.let { status ->
                if (clock.clock < status.invulnerableExpiryTime)
                    batch.color = colorFlash.getKeyFrame(clock.clock, true)
                else if (clock.clock < status.flashExpiryTime)
                    batch.color = flash.getKeyFrame(clock.clock, true)
                else if (clock.clock < status.fastFlashingExpiryTime)
                    batch.color = fastFlash.getKeyFrame(clock.clock, true)
            }

            // Centres the region; a 16x16 region at (100,50) is drawn from (92,42).
            batch.draw(it, position.x - it.regionWidth / 2f, position.y - it.regionHeight / 2f)
            // Resets the tint so the next entity's draw does not inherit this flash.
            batch.color = Color(0f, 0f, 0f, 0f)
        }
    }
}
