/*
 * Holds the shared UI font, scaled to 0.6 with linear filtering, and the text bundle from
 * i18n/text; FONT_ENGLISH starts as the same font object.
 */
package uk.me.fantastic.retro

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.utils.I18NBundle

object Resources {
    var FONT = BitmapFont().apply {
        data.setScale(0.6f)
        region.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
    }
    var FONT_ENGLISH = FONT
    val TEXT: I18NBundle = I18NBundle.createBundle(Gdx.files.internal("i18n/text"))
}
