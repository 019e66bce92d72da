/*
 * Runs one match's state. It creates the UniGame on show, updates joining and pausing before each
 * frame's game render, and disposes the game with the screen. In GETREADY, each device pressing
 * fire that no player uses joins as a new player with the next colour. Play starts once the
 * countdown reaches zero and someone has joined. Escape during GETREADY or PLAY saves that state
 * and opens the menu, whose Resume restores it.
 */
package uk.me.fantastic.retro.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.ScreenAdapter
import com.badlogic.gdx.graphics.Color
import uk.me.fantastic.retro.App
import uk.me.fantastic.retro.games.Player
import uk.me.fantastic.retro.input.InputDevice
import uk.me.fantastic.retro.menu.Menu
import uk.me.fantastic.retro.menu.MenuItem
import uk.me.fantastic.retro.pressed
import uk.me.fantastic.retro.unigame.UniGame

/**
 * One match: devices join players during the get-ready countdown, then the match plays until it
 * is over. Escape pauses it into the menu.
 */
class GameSession(val app: App) : ScreenAdapter() {
    enum class GameState { MENU, GETREADY, PLAY, GAMEOVER }

    val players = ArrayList<Player>()
    var state = GameState.GETREADY
    var readyTimer = 5f
    private var pausedState = state
    lateinit var game: UniGame

    val menu = Menu(MenuItem("Resume") { state = pausedState }, MenuItem("Quit") { Gdx.app.exit() })
    /** The new match starts after this frame, which still draws with the old match's resources. */
    val endMenu = Menu(MenuItem("Play again") { Gdx.app.postRunnable { app.newMatch() } }, MenuItem("Quit") { Gdx.app.exit() })

    override fun show() {
        game = UniGame(this, app.level)
    }

    override fun render(delta: Float) {
        update(delta)
        game.render(delta)
    }

    override fun dispose() {
        game.dispose()
    }

    fun update(delta: Float) {
        if (pressed(Keys.ESCAPE) && (state == GameState.GETREADY || state == GameState.PLAY)) {
            pausedState = state
            state = GameState.MENU
        }
        if (state == GameState.GETREADY) {
            readyTimer = maxOf(0f, readyTimer - delta)
            // Devices already held by a player are filtered out, so holding fire across frames
            // joins a device only once.
            app.devices.filter { it.fire && players.none { p -> p.input == it } }.forEach { join(it) }
            if (readyTimer <= 0f && players.isNotEmpty()) state = GameState.PLAY
        }
    }

    private fun join(device: InputDevice) {
        // Colours cycle after four players: the fifth player gets RED again.
        players.add(Player(device, "Player ${players.size + 1}", colors[players.size % colors.size]))
    }

    private val colors = listOf(Color.RED, Color.CYAN, Color.GREEN, Color.YELLOW)
}
