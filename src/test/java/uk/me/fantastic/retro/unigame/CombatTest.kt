/*
 * Runs combat rules inside a full session from TestGdx.session, using its world, factory and
 * powerup list, and advances it with session.render. character() builds a player character through
 * the factory and clears its invulnerability so hits land at once, and entities() lists the ids
 * matching an aspect at the time of the call. Positions such as 24, 40, 56 and 72 are 16 pixels
 * apart, one tile each, matching the map used in CollisionTest. Damager is called directly with a
 * victim and a source entity, so a test sets health, owners and invulnerability first and then
 * checks health, player scores, deaths and the kill text left in the world.
 */
package uk.me.fantastic.retro.unigame

import com.badlogic.gdx.graphics.Color
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uk.me.fantastic.retro.All
import uk.me.fantastic.retro.App
import uk.me.fantastic.retro.TestDevice
import uk.me.fantastic.retro.TestGdx
import uk.me.fantastic.retro.components.Anim
import uk.me.fantastic.retro.components.CollisionBox
import uk.me.fantastic.retro.components.Damage
import uk.me.fantastic.retro.components.ExplodesOnDeath
import uk.me.fantastic.retro.components.Gun
import uk.me.fantastic.retro.components.Health
import uk.me.fantastic.retro.components.Owner
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.Powerup
import uk.me.fantastic.retro.components.ShipEngine
import uk.me.fantastic.retro.components.Status
import uk.me.fantastic.retro.components.Text
import uk.me.fantastic.retro.foreach
import uk.me.fantastic.retro.games.Player
import uk.me.fantastic.retro.get
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.screens.GameSession.GameState
import uk.me.fantastic.retro.step
import uk.me.fantastic.retro.systems.Deathmatch
import uk.me.fantastic.retro.systems.add

class CombatTest {
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh session and world.
     */
    private val session = TestGdx.session()
    private val world = session.game.world

    private fun entities(aspect: com.artemis.Aspect.Builder) =
            ArrayList<Int>().also { list -> world.aspectSubscriptionManager.get(aspect) foreach { list.add(it) } }

    private fun target(x: Float, y: Float) = world.create().also {
        world.add<Position>(it) { this.x = x; this.y = y }
        world.add<CollisionBox>(it) { rect.setSize(12f) }
        world.add<Health>(it) { health = 5f }
    }

    private fun character(player: Player = Player(TestDevice(), "P", Color.RED)) =
            session.game.factory.createCharacter(player).also { world.get<Status>(it)!!.invulnerableExpiryTime = 0f }

    @Test
    fun blastSpreadsAlongTheGridToItsRangeStoppingAtWallsAndTheFirstSprite() {
        // A bomb at (40, 56) spreading two tiles, diagonals included, when it is deleted.
        val bomb = target(40f, 56f)
        world.add<ExplodesOnDeath>(bomb) { gridRange = 2; gridDiagonals = true }
        world.add<Damage>(bomb) { damage = 2f }
        // A sprite one tile left of the bomb, which must stop the blast going further left.
        val hit = target(24f, 56f)
        // Rendered once so the world holds both entities before the bomb is deleted.
        session.render(0.01f)
        world.delete(bomb)
        session.render(0.01f)
        // Blasts are found by their explosion animation and kept as a set of positions.
        val blasts = entities(All<Anim>()).filter { world.get<Anim>(it)!!.animation == Resources.EXPLOSION }
                .map { world.get<Position>(it)!!.let { p -> Pair(p.x, p.y) } }.toSet()
        // pillars above and below, the wall two tiles left behind the sprite, diagonals one step shorter
        assertEquals(setOf(Pair(40f, 56f), Pair(56f, 56f), Pair(72f, 56f), Pair(24f, 56f),
                Pair(56f, 72f), Pair(24f, 40f), Pair(56f, 40f), Pair(24f, 72f)), blasts)
        // 5 - 2 = 3: the sprite is hit once by the bomb's damage of 2.
        assertEquals(3f, world.get<Health>(hit)!!.health)
    }

    @Test
    fun damagerHurtsKillsScoresAndRespectsInvulnerability() {
        val damager = Damager(world, session)
        val killer = Player(TestDevice(), "Killer", Color.RED)
        val victim = Player(TestDevice(), "Victim", Color.BLUE)
        // The bomb's owner is the killer's character, so a kill by it is credited to the killer.
        val bomb = world.create().also { b -> world.add<Damage>(b) { damage = 2f }; world.add<Owner>(b) { entity = character(killer) } }
        val e = character(victim)
        session.render(0.01f)
        // Set high so the next hit is ignored; a character has 3 health, as this check shows.
        world.get<Status>(e)!!.invulnerableExpiryTime = 100f
        damager.doDamage(e, bomb)
        assertEquals(3f, world.get<Health>(e)!!.health, "invulnerable")
        world.get<Status>(e)!!.invulnerableExpiryTime = 0f
        // 3 - 2 = 1 left, and the victim's healthLost records the 2.
        damager.doDamage(e, bomb)
        assertEquals(listOf(1f, 2f), listOf(world.get<Health>(e)!!.health, victim.healthLost))
        assertTrue(world.get<Status>(e)!!.flashExpiryTime > 0f)
        damager.doDamage(e, bomb)
        // Two more hits take health below zero; the player must still die once and the killer
        // score once.
        damager.doDamage(e, bomb)
        // The render lets the death be handled before the checks.
        session.render(0.01f)
        assertFalse(world.entityManager.isActive(e))
        assertEquals(listOf(1, 1, 0), listOf(victim.deaths, killer.score, killer.deaths), "dead once, scored once")
        assertEquals(listOf("Killer killed Victim"), entities(All<Text>()).map { world.get<Text>(it)!!.text })
    }

    @Test
    fun aPlayerKilledByTheirOwnBombScoresNothingAndDied() {
        val player = Player(TestDevice(), "P", Color.RED)
        val e = character(player)
        // The character owns the bomb, and damage 3 takes all 3 of its health in one hit.
        val bomb = world.create().also { b -> world.add<Damage>(b) { damage = 3f }; world.add<Owner>(b) { entity = e } }
        session.render(0.01f)
        Damager(world, session).doDamage(e, bomb)
        session.render(0.01f)
        assertEquals(listOf(1, 0), listOf(player.deaths, player.score))
        assertEquals(listOf("P died"), entities(All<Text>()).map { world.get<Text>(it)!!.text })
    }

    @Test
    fun eachPowerupImprovesTheCharacterThatTouchesIt() {
        val damager = Damager(world, session)
        val player = Player(TestDevice(), "P", Color.RED)
        val e = character(player)
        // 2 lost and 1 left, so the health droid has 2 to give back.
        player.healthLost = 2f
        world.get<Health>(e)!!.health = 1f
        session.render(0.01f)
        val gun = world.get<Gun>(e)!!
        val engine = world.get<ShipEngine>(e)!!
        // Range, bomb count, rate, acceleration, top speed and health as floats, so gains come
        // from subtracting two lists.
        fun effect() = listOf(gun.range.toFloat(), gun.maxBombs, gun.rate, engine.acceleration, engine.maxSpeed, world.get<Health>(e)!!.health)
        val before = effect()
        // Each factory builds one powerup at (80, 80); gains are measured from just before it is
        // applied and build on the ones before, since the same character takes every powerup.
        val gains = session.game.powerups.associate { factory ->
            val count = entities(All<Powerup>()).size
            factory.build(80f, 80f)
            session.render(0.01f)
            // The ids after the first count are the ones this factory just built.
            val created = entities(All<Powerup>()) - entities(All<Powerup>()).take(count).toSet()
            val start = effect()
            // Applied directly, without a collision.
            created.forEach { damager.doPowerup(e, it) }
            session.render(0.01f)
            assertTrue(created.none { world.entityManager.isActive(it) }, "used up")
            // Keyed by the factory's class name; the value is the gain in each field.
            factory.javaClass.simpleName to effect().zip(start) { a, b -> a - b }
        }
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 0f), gains["NoItem"])
        assertEquals(listOf(1f, 0f, 0f, 0f, 0f, 0f), gains["BlastItem"])
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 2f), gains["HealthDroidItem"], "health back, up to what was lost")
        assertEquals(listOf(0f, 0f, 1f, 0f, 0f, 0f), gains["GunRateItem"])
        assertEquals(listOf(0f, 1f, 0f, 0f, 0f, 0f), gains["BombsItem"])
        assertEquals(listOf(0f, 0f, 0f, 100f, 70f, 0f), gains["BomberSpeedItem"])
        assertEquals(listOf(0f, 0f, 0f, 150f, 15f, 0f), gains["AccTankItem"])
        assertEquals(0f, player.healthLost)
        // The powerup probabilities must add up to 1.
        assertEquals(1f, session.game.powerups.sumOf { it.prob.toDouble() }.toFloat(), 1e-6f)
        // By the end, range is above where it started.
        assertTrue(effect()[0] > before[0])
    }

    @Test
    fun spriteColliderSparesOwnersAndDamagesOncePerFrame() {
        val owner = character()
        val other = character()
        // Both characters are first put at (24, 56), then the other one is moved to x 36.
        for (e in listOf(owner, other)) world.get<Position>(e)!!.apply { x = 24f; y = 56f }
        world.get<Position>(other)!!.x = 36f
        // a bomb of the owner's across two grid cells, overlapping both characters
        world.create().also { b ->
            world.add<Position>(b) { x = 32f; y = 56f }
            world.add<CollisionBox>(b) { rect.setSize(12f) }
            world.add<Health>(b) { health = 100f }
            world.add<Owner>(b) { entity = owner }
            // A Damage component with its default values.
            world.add<Damage>(b)
        }
        // The frame is rendered in GETREADY, not PLAY.
        session.state = GameState.GETREADY
        session.render(0.01f)
        assertEquals(3f, world.get<Health>(owner)!!.health)
        // The owner is untouched; the other loses one point, 3 to 2, though the bomb lies across
        // two grid cells.
        assertEquals(2f, world.get<Health>(other)!!.health)
    }

    /**
     * Adds a player who holds fire, renders 0.2 s so the character spawns, then moves it one tile
     * right per 0.1-second frame so each bomb lands on a new cell, and counts the bombs.
     */
    private fun bombsDropped(rate: Float, maxBombs: Float, frames: Int): Int {
        val player = Player(TestDevice(fire = true), "P", Color.RED)
        session.players.add(player)
        session.render(0.2f)
        session.state = GameState.PLAY
        // single() fails unless exactly one character was spawned.
        val e = entities(All<uk.me.fantastic.retro.components.HasPlayer>()).single()
        world.get<Gun>(e)!!.apply { this.rate = rate; this.maxBombs = maxBombs }
        // Set high so the character outlasts its own bombs.
        world.get<Status>(e)!!.invulnerableExpiryTime = 1000f
        for (i in 0 until frames) {
            world.get<Position>(e)!!.apply { x = 24f + 16f * i; y = 56f }
            session.render(0.1f)
        }
        return entities(All<ExplodesOnDeath>()).size
    }

    @Test
    fun gunDropsNoFasterThanItsRate() {
        // Rate 2 over eight frames of 0.1 s, 0.8 s in all, must give two bombs.
        assertEquals(2, bombsDropped(2f, 10f, 8))
    }

    @Test
    fun gunDropsNoMoreThanItsMaximumAlive() {
        // Rate 100 would allow more, but a maximum of 1 alive caps it at one.
        assertEquals(1, bombsDropped(100f, 1f, 8))
    }

    @Test
    fun deathmatchEndsOnTheTimeLimitOrWhenLivesRunOut() {
        val params = UniGameParams(lives = 2, timeLimit = 1f)
        val match = GameSession(App("arena")).apply { state = GameState.PLAY }
        val deathmatch = Deathmatch(match, params)
        // A world holding only Deathmatch, stepped directly instead of through the session.
        val world = TestGdx.world(deathmatch)
        val players = List(2) { Player(TestDevice(), "P$it", Color.RED) }
        match.players.addAll(players)
        // 0.5 s is under the 1-second limit; the second step reaches it.
        world.step(0.5f)
        assertEquals(GameState.PLAY, match.state)
        world.step(0.5f)
        assertEquals(GameState.GAMEOVER, match.state, "time is up")
        // A time limit of 0 must end nothing on its own, as the final check relies on.
        params.timeLimit = 0f
        match.state = GameState.PLAY
        // Deaths equal to lives leaves this player with none.
        players[0].deaths = 2
        world.step(0.5f)
        assertEquals(GameState.GAMEOVER, match.state, "one player left with lives")
        match.players.remove(players[0])
        match.state = GameState.PLAY
        world.step(0.5f)
        assertEquals(GameState.PLAY, match.state, "a lone player plays on while lives remain")
    }
}
