package uk.me.fantastic.retro.systems

import com.artemis.BaseSystem
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.unigame.UniGameParams

/**
 * Times the match in PLAY and ends it when the time limit runs out, or, with limited lives, when
 * no more than one joined player has lives left (none, when only one joined).
 */
class Deathmatch(val session: GameSession, val params: UniGameParams) : BaseSystem() {
    var time = 0f

    override fun processSystem() {
        if (session.state != GameSession.GameState.PLAY) return
        time += world.delta
        val alive = session.players.count { it.deaths < params.lives }
        val lastStanding = if (session.players.size > 1) alive <= 1 else alive == 0
        if ((params.timeLimit > 0 && time >= params.timeLimit) || (params.lives > 0 && lastStanding)) {
            session.state = GameSession.GameState.GAMEOVER
        }
    }
}
