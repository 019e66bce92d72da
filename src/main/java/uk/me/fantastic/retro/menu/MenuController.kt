/*
 * Keeps a selection among the visible items only, moved by the arrow keys or the pointer, and runs
 * an item's action on Enter or a left click. Items sit in LINE-high bands centred on half the
 * height.
 */
package uk.me.fantastic.retro.menu

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input.Buttons
import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import uk.me.fantastic.retro.Resources

/**
 * Drives a menu: the keys or the pointer select one of the visible items, Enter or a click
 * chooses it. Items are drawn centred, one line each.
 */
class MenuController(val rootMenu: Menu, val width: Float, val height: Float) {
    var selected = 0
    private var mouseX = -1f
    private var mouseY = -1f
    private val glyphLayout = GlyphLayout()

    private fun items() = rootMenu.filter { it.visible }

    /**
     * Baseline of item i: with 2 items and a height of 270, item 0 sits at 135 + 16 = 151 and item
     * 1 at 135.
     */
    private fun itemY(i: Int, count: Int) = height / 2 + (count / 2f - i) * LINE

    fun doInput() {
        val items = items()
        if (items.isEmpty()) return
        if (Gdx.input.isKeyJustPressed(Keys.UP)) selected--
        if (Gdx.input.isKeyJustPressed(Keys.DOWN)) selected++
        selected = selected.coerceIn(0, items.size - 1)
        if (Gdx.input.isKeyJustPressed(Keys.ENTER)) {
            items[selected].action()
        }
    }

    fun doMouseInput(x: Float, y: Float) {
        val items = items()
        val moved = x != mouseX || y != mouseY
        mouseX = x
        mouseY = y
        // The band runs from an item's baseline down one LINE; a pointer outside every band
        // changes nothing.
        val i = items.indices.firstOrNull { y <= itemY(it, items.size) && y > itemY(it, items.size) - LINE } ?: return
        // Hovering changes the selection only when the pointer moved, so the keys keep control
        // under a still pointer.
        if (moved) selected = i
        if (Gdx.input.isButtonJustPressed(Buttons.LEFT)) {
            selected = i
            items[i].action()
        }
    }

    fun draw(batch: Batch) {
        val items = items()
        val font = Resources.FONT
        items.forEachIndexed { i, item ->
            font.color = if (i == selected) Color.YELLOW else Color.WHITE
            glyphLayout.setText(font, if (i == selected) "> ${item.text} <" else item.text)
            font.draw(batch, glyphLayout, width / 2 - glyphLayout.width / 2, itemY(i, items.size))
        }
    }

    companion object {
        const val LINE = 16f
    }
}
