/*
 * Every 0.1 seconds, this system finds the session players with no HasPlayer entity and has the
 * factory create a character for each one still allowed lives. begin lists all session players,
 * process strikes out each player that already has an entity, and end spawns whoever is left, so
 * the three steps rely on that order.
 */
package uk.me.fantastic.retro.systems

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.IntervalIteratingSystem
import uk.me.fantastic.retro.components.HasPlayer
import uk.me.fantastic.retro.games.Player
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.unigame.CharacterFactory
import uk.me.fantastic.retro.unigame.UniGameParams

class PlayerSpawner(val factory: CharacterFactory, val session: GameSession, val params: UniGameParams ) : IntervalIteratingSystem(Aspect.all(HasPlayer::class.java), 0.1f) {

    internal lateinit var playerMapper : ComponentMapper<HasPlayer>
    var unSpawnedPlayers = arrayListOf<Player>()

    override fun begin() {
        super.begin()
        session.players.forEach {
            // Removing before adding keeps each player listed only once, because the list carries
            // over from one interval to the next.
            unSpawnedPlayers.remove(it)
            unSpawnedPlayers.add(it)
        }
    }

    override fun process(entityId: Int) {
        val p = playerMapper.get(entityId)
        val player = p.player
        unSpawnedPlayers.remove(player)
    }

    override fun end() {
        super.end()
        // lives below 1 means unlimited lives
        unSpawnedPlayers.forEach {
            if( it.deaths < params.lives || params.lives < 1) {
                spawn(it)
            }
        }
    }

    private fun spawn(player: Player) {
        factory.createCharacter(player)
    }

}
