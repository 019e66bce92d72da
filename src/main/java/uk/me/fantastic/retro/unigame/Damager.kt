package uk.me.fantastic.retro.unigame

import com.artemis.World
import com.badlogic.gdx.math.MathUtils
import uk.me.fantastic.retro.components.Damage
import uk.me.fantastic.retro.components.Gun
import uk.me.fantastic.retro.components.HasPlayer
import uk.me.fantastic.retro.components.Health
import uk.me.fantastic.retro.components.Lifetime
import uk.me.fantastic.retro.components.Owner
import uk.me.fantastic.retro.components.Points
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.Powerup
import uk.me.fantastic.retro.components.ShipEngine
import uk.me.fantastic.retro.components.Status
import uk.me.fantastic.retro.components.Text
import uk.me.fantastic.retro.get
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.systems.Clock

/**
 * The rules of hurting and of picking up powerups, shared by the systems that find the contacts.
 */
class Damager(val world: World, val session: GameSession) {

    private fun clock() = world.getSystem(Clock::class.java).clock

    /**
     * The attacker's Damage comes off the victim's Health, unless the victim is invulnerable or
     * already dead. At zero the victim is deleted, its player dies, the attacker's owner's player
     * scores the victim's Points, and a powerup may drop where it died.
     */
    fun doDamage(victim: Int, attacker: Int) {
        val damage = world.get<Damage>(attacker)?.damage ?: return
        val health = world.get<Health>(victim) ?: return
        val status = world.get<Status>(victim)
        if (victim == attacker || health.health <= 0f || (status != null && clock() < status.invulnerableExpiryTime)) return
        health.health -= damage
        val player = world.get<HasPlayer>(victim)?.player
        if (player != null) {
            player.healthLost += damage
            status?.flashExpiryTime = clock() + FLASH_TIME
        }
        if (health.health > 0f) return
        world.delete(victim)
        val killer = world.get<Owner>(attacker)?.let { world.get<HasPlayer>(it.entity) }?.player
        if (killer != null && killer != player) killer.score += world.get<Points>(victim)?.points?.toInt() ?: 0
        if (player != null) {
            player.deaths++
            message(if (killer != null && killer != player) "${killer.name} killed ${player.name}" else "${player.name} died")
        }
        world.get<Position>(victim)?.let { dropPowerup(it.x, it.y) }
    }

    private fun dropPowerup(x: Float, y: Float) {
        var draw = MathUtils.random()
        session.game.powerups.firstOrNull { draw -= it.prob; draw < 0f }?.build(x, y)
    }

    private fun message(text: String) {
        val edit = world.edit(world.create())
        edit.create(Text::class.java).text = text
        edit.create(Lifetime::class.java).lifetime = MESSAGE_TIME
    }

    /** When other is a powerup and e a player's character, the powerup improves e and is used up. */
    fun doPowerup(e: Int, other: Int) {
        val powerup = world.get<Powerup>(other) ?: return
        val player = world.get<HasPlayer>(e)?.player ?: return
        world.get<Gun>(e)?.let {
            it.range += powerup.gridrange
            it.maxBombs += powerup.maxbombs
            it.rate += powerup.gunrate
        }
        world.get<ShipEngine>(e)?.let {
            it.acceleration += powerup.acceleration
            it.maxSpeed += powerup.speed
        }
        val healthBack = minOf(powerup.health, player.healthLost)
        world.get<Health>(e)?.let { it.health += healthBack }
        player.healthLost -= healthBack
        world.delete(other)
    }

    companion object {
        const val FLASH_TIME = 0.5f
        const val MESSAGE_TIME = 3f
    }
}
