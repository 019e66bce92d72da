/*
 * A joined player's input, name and colour, with running score, deaths and health lost.
 */
package uk.me.fantastic.retro.games

import com.badlogic.gdx.graphics.Color
import uk.me.fantastic.retro.input.InputDevice

class Player(val input: InputDevice, val name: String, val color: Color) {
    var score = 0
    var deaths = 0
    var healthLost = 0f
}
