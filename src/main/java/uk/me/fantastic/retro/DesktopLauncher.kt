/*
 * Starts the game in a 960 by 540 desktop window, passing the first non-blank argument as the
 * level name, or null.
 */
package uk.me.fantastic.retro

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

fun main(args: Array<String>) {
    val config = Lwjgl3ApplicationConfiguration()
    config.setTitle("Retro")
    config.setWindowedMode(960, 540)
    Lwjgl3Application(App(args.firstOrNull { it.isNotBlank() }), config)
}
