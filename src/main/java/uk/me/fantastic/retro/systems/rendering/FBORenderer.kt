package uk.me.fantastic.retro.systems.rendering

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.math.Vector2

/**
 * The game is drawn at its own resolution into a frame buffer, which is then drawn scaled to fit
 * the window and centred in it.
 */
class FBORenderer(val WIDTH: Float, val HEIGHT: Float) {
    private val fbo = FrameBuffer(Pixmap.Format.RGBA8888, WIDTH.toInt(), HEIGHT.toInt(), false)
    private val batch = SpriteBatch()

    init {
        fbo.colorBufferTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest)
    }

    private fun scale() = minOf(Gdx.graphics.width / WIDTH, Gdx.graphics.height / HEIGHT)
    private fun offsetX() = (Gdx.graphics.width - WIDTH * scale()) / 2
    private fun offsetY() = (Gdx.graphics.height - HEIGHT * scale()) / 2

    fun begin() {
        fbo.begin()
        clear()
    }

    fun end() {
        fbo.end()
        clear()
        batch.projectionMatrix.setToOrtho2D(0f, 0f, Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())
        batch.begin()
        batch.draw(fbo.colorBufferTexture, offsetX(), offsetY(), WIDTH * scale(), HEIGHT * scale(),
                0, 0, WIDTH.toInt(), HEIGHT.toInt(), false, true)
        batch.end()
    }

    private fun clear() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
    }

    /** Window pixels, y down from the top, to game coordinates, y up from the bottom. */
    fun convertScreenToGameCoords(x: Int, y: Int) =
            Vector2((x - offsetX()) / scale(), HEIGHT - (y - offsetY()) / scale())

    fun dispose() {
        fbo.dispose()
        batch.dispose()
    }
}
