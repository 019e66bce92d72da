package uk.me.fantastic.retro

import com.badlogic.gdx.Game
import com.badlogic.gdx.Gdx
import uk.me.fantastic.retro.input.KeyboardController
import uk.me.fantastic.retro.screens.GameSession

/**
 * The libGDX application: plays matches on one level, the one named or else the first listed.
 */
class App(private val levelArg: String? = null) : Game() {
    val level by lazy { levelArg ?: listAllLevels().first() }
    val devices = KeyboardController.devices

    override fun create() {
        newMatch()
    }

    fun newMatch() {
        val old = screen
        setScreen(GameSession(this))
        old?.dispose()
    }

    companion object {
        fun log(message: String) {
            Gdx.app?.log("retro", message) ?: println(message)
        }
    }
}
