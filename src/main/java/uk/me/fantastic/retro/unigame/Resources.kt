/*
 * Loads the bomb sound and every animation when the object is first used, so Gdx must already be
 * running. Each animation is a single frame from images/<name>.png with a 0.1-second frame time.
 * The character set is in left, right, up, down order.
 */
package uk.me.fantastic.retro.unigame

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.TextureRegion
import uk.me.fantastic.retro.components.AnimSet

/** The game's sound and animations, over the placeholder files in images/ and sounds/. */
object Resources {
    val BOOM: Sound = Gdx.audio.newSound(Gdx.files.internal("sounds/boom.wav"))
    val EXPLOSION = animation("explosion")
    val POWERUP_BLAST = animation("powerup_blast")
    val POWERUP_HEALTH = animation("powerup_health")
    val POWERUP_REDARROW = animation("powerup_redarrow")
    val POWERUP_BOMB = animation("powerup_bomb")
    val POWERUP_GREENARROW = animation("powerup_greenarrow")
    val BOMB = animation("bomb")
    val CHARACTER = AnimSet(animation("character_left"), animation("character_right"),
            animation("character_up"), animation("character_down"))

    private fun animation(name: String) = Animation(0.1f, TextureRegion(Texture(Gdx.files.internal("images/$name.png"))))
}
