package uk.me.fantastic.retro.input

import uk.me.fantastic.retro.utils.Vec

/**
 * A player's controls: the left stick (y is positive for down) and one button.
 */
abstract class InputDevice {
    abstract val leftStick: Vec
    abstract val fire: Boolean
}
