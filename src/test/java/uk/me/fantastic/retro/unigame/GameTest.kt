/*
 * Tests the session flow: joining in GETREADY, play starting afterwards, respawns limited by
 * lives, and where the HUD writes for levels of different sizes. RecordingFont is put into
 * Resources before a session is built, so HUD text and coordinates are captured instead of drawn.
 * characters() lists the entities with HasPlayer, which is how these tests count spawned
 * characters.
 */
package uk.me.fantastic.retro.unigame

import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uk.me.fantastic.retro.All
import uk.me.fantastic.retro.Resources
import uk.me.fantastic.retro.TestDevice
import uk.me.fantastic.retro.TestGdx
import uk.me.fantastic.retro.components.HasPlayer
import uk.me.fantastic.retro.foreach
import uk.me.fantastic.retro.get
import uk.me.fantastic.retro.components.Health
import uk.me.fantastic.retro.games.Player
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.screens.GameSession.GameState
import uk.me.fantastic.retro.systems.Deathmatch

/** Records what the HUD writes, and where. */
class RecordingFont : BitmapFont() {
    /**
     * Each entry holds the text, x and y of one draw.
     */
    val drawn = ArrayList<Triple<String, Float, Float>>()

    override fun draw(batch: Batch, layout: GlyphLayout, x: Float, y: Float) {
        // Rebuilds the text from glyph ids, joining runs with newlines, so a multi-line HUD block
        // compares as one string.
        drawn.add(Triple(layout.runs.joinToString("\n") { run -> run.glyphs.joinToString("") { "${it.id.toChar()}" } }, x, y))
    }
}

fun GameSession.characters() = ArrayList<Int>().also { list ->
    game.world.aspectSubscriptionManager.get(All<HasPlayer>()) foreach { list.add(it) }
}

class GameTest {
    @Test
    fun aButtonJoinsAPlayerInGetReadyAndPlayStartsAfterTheCountdown() {
        val session = TestGdx.session()
        // Five seconds with nobody joined must stay in GETREADY.
        session.update(5f)
        assertEquals(GameState.GETREADY, session.state, "nobody joined")
        // A held key joins, not only a just-pressed one.
        TestGdx.input.held.add(Keys.SPACE)
        session.update(0.1f)
        // The key is still held on the second update, yet only one player may join.
        session.update(0.1f)
        assertEquals(1, session.players.size, "a device joins once")
        assertEquals(GameState.PLAY, session.state)
        // A second device's key; the state is set back to GETREADY, where joining is checked.
        TestGdx.input.held.add(Keys.CONTROL_RIGHT)
        session.state = GameState.GETREADY
        session.update(0.1f)
        // Players are named in join order and must get different colours.
        assertEquals(listOf("Player 1", "Player 2"), session.players.map { it.name })
        assertNotEquals(session.players[0].color, session.players[1].color)
    }

    @Test
    fun playerSpawnerRespawnsThroughTheFactoryOnlyWithinLives() {
        val session = TestGdx.session()
        val player = Player(TestDevice(), "P", com.badlogic.gdx.graphics.Color.RED)
        session.players.add(player)
        // 0.2 s is rendered so the spawner creates the character.
        session.render(0.2f)
        val character = session.characters().single()
        val world = session.game.world
        assertEquals(session.game.factory.health, world.get<Health>(character)?.health)
        // The exact set of component classes the factory puts on a character.
        assertEquals(setOf("HasPlayer", "InputSource", "Position", "Velocity", "ShipEngine", "Anim", "Image", "CollisionBox",
                "Health", "Points", "Owner", "Status", "Gun"),
                world.componentManager.getComponentsFor(character, com.artemis.utils.Bag()).map { it.javaClass.simpleName }.toSet())
        // Deaths equal to lives, so no respawn is expected.
        player.deaths = session.game.params.lives
        world.delete(character)
        // Two renders: the delete goes through and the spawner gets a chance to act.
        session.render(0.2f)
        session.render(0.2f)
        assertEquals(0, session.characters().size)
        // A lives value of 0 must bring the character back.
        session.game.params.lives = 0
        session.render(0.2f)
        assertEquals(1, session.characters().size, "lives below 1 are unlimited")
    }

    private fun hud(level: String, players: Int): Pair<GameSession, RecordingFont> {
        val font = RecordingFont()
        // Both fonts are replaced before the session is built.
        Resources.FONT = font
        Resources.FONT_ENGLISH = font
        val session = TestGdx.session(level)
        repeat(players) { session.players.add(Player(TestDevice(), "P$it", com.badlogic.gdx.graphics.Color.RED)) }
        session.state = GameState.PLAY
        session.render(0.01f)
        return Pair(session, font)
    }

    @Test
    fun hudLaysOutScoresByTheLevelsSize() {
        val small = hud("arena", 2).second.drawn
        // On arena, two players share one line at y 257: P0 at x 0, and P1 with its text reversed
        // right of x 300.
        assertTrue(small.any { it.first == "P0 0 *** ###" && it.second == 0f && it.third == 257f }, "$small")
        assertTrue(small.any { it.first == "### *** 0 P1" && it.third == 257f && it.second > 300f }, "$small")
        val medium = hud("tower", 2).second.drawn
        // On tower, P1 gets a four-line block at x 416, y 217.
        assertTrue(medium.any { it.first == "P1\nScore  0\nLives  3\nHealth 3" && it.second == 416f && it.third == 217f }, "$medium")
        val large = hud("hall", 2).second.drawn
        // On hall, both blocks start at y 257, P0 at x 0 and P1 at x 416.
        assertTrue(large.any { it.first.startsWith("P0\n") && it.second == 0f && it.third == 257f }, "$large")
        assertTrue(large.any { it.first.startsWith("P1\n") && it.second == 416f && it.third == 257f }, "$large")
    }

    @Test
    fun hudShowsTheClockAndTheGetReadyText() {
        val (session, font) = hud("arena", 1)
        session.game.world.getSystem(Deathmatch::class.java).time = 54.5f
        font.drawn.clear()
        // Rendering with 0 redraws the HUD without advancing time.
        session.game.render(0f)
        // The clock is drawn at y 8.
        assertTrue(font.drawn.any { it.first == "02:05" && it.third == 8f }, "${font.drawn}")
        session.state = GameState.GETREADY
        // With 3.5 s left, the countdown text must show 3 along with one of the four greetings.
        session.readyTimer = 3.5f
        session.game.render(0f)
        val greetings = (1..4).map { Resources.TEXT.get("getReady$it") }
        assertTrue(font.drawn.any { text -> greetings.any { it in text.first } && "3" in text.first }, "${font.drawn}")
    }
}
