/*
 * A mutable 2D vector; xy() copies it out as a Pair for destructuring.
 */
package uk.me.fantastic.retro.utils

class Vec(var x: Float = 0f, var y: Float = 0f) {
    fun xy() = Pair(x, y)
}
