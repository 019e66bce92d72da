/*
 * Picks a random tile centre that is free of walls and of blocking characters. It then creates an
 * entity with the player's input, movement, animation, collision, health and gun, plus two seconds
 * of spawn invulnerability timed from the Clock system.
 */
package uk.me.fantastic.retro.unigame

import uk.me.fantastic.retro.components.CollisionBox
import uk.me.fantastic.retro.components.Status
import uk.me.fantastic.retro.games.Player
import uk.me.fantastic.retro.systems.Clock

/**
 * Builds a player's character on a free tile of the level, through the game's mappers.
 */
class CharacterFactory(val game: UniGame) {
    /** The health a character starts with, which the HUD counts down from. */
    val health = 3f

    fun createCharacter(player: Player): Int {
        val m = game.mappers
        val world = game.world
        val bg = game.background
        // Lists every tile centre row by row; the level needs at least one free tile, since
        // random() throws on an empty list.
        val (x, y) = (0 until bg.height).flatMap { row -> (0 until bg.width).map { Pair(it * 16f + 8f, row * 16f + 8f) } }
                .filter { !bg.collide(it.first, it.second, BLOCKED_BY_ALL) }.random()
        val e = world.create()
        m.playerMapper.create(e).player = player
        m.inputSourceMapper.create(e).input = player.input
        m.positionMapper.create(e).apply { this.x = x; this.y = y; px = x; py = y }
        m.velocityMapper.create(e)
        m.shipEngineMapper.create(e).apply {
            acceleration = 300f
            maxSpeed = 60f
            cornerSlip = 40f
            fourDirectionsOnly = true
        }
        m.animMapper.create(e).apply {
            animSet = Resources.CHARACTER
            animation = animSet.down!!
        }
        m.imageMapper.create(e)
        world.edit(e).create(CollisionBox::class.java).apply {
            rect.setSize(12f)
            bgTest = BLOCKED_BY_ALL
        }
        m.healthMapper.create(e).health = health
        m.pointsMapper.create(e).points = 1f
        // Owning itself lets Damager find this player as the killer when the character's own body
        // is the attacker.
        m.ownerMapper.create(e).entity = e
        m.gunMapper.create(e)
        world.edit(e).create(Status::class.java).invulnerableExpiryTime = world.getSystem(Clock::class.java).clock + 2f
        // Health lost restarts with each new character, so health powerups refill only what this
        // one has lost.
        player.healthLost = 0f
        return e
    }

    companion object {
        val BLOCKED_BY_ALL = Background.BlockedTile(true, true)
    }
}
