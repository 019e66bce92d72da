package uk.me.fantastic.retro.input

import com.badlogic.gdx.Input.Keys
import uk.me.fantastic.retro.pressed
import uk.me.fantastic.retro.utils.Vec

/**
 * An input device on four keys and a button key of the keyboard.
 */
class KeyboardController(val up: Int, val down: Int, val left: Int, val right: Int, val button: Int) : InputDevice() {

    override val leftStick: Vec
        get() = Vec(axis(left, right), axis(up, down))

    override val fire: Boolean
        get() = pressed(button)

    private fun axis(negative: Int, positive: Int) = (if (pressed(positive)) 1f else 0f) - (if (pressed(negative)) 1f else 0f)

    companion object {
        /** Two players at one keyboard: arrows with right Ctrl, and WASD with Space. */
        val devices = listOf(
            KeyboardController(Keys.UP, Keys.DOWN, Keys.LEFT, Keys.RIGHT, Keys.CONTROL_RIGHT),
            KeyboardController(Keys.W, Keys.S, Keys.A, Keys.D, Keys.SPACE))
    }
}
