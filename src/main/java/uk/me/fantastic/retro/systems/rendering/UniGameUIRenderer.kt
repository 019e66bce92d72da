/*
 * Draws the in-game overlay each frame as an Artemis system over entities with a Text component.
 * begin draws player scores in the layout picked by uiLayout, the match clock and any text
 * gathered on the previous pass. process then appends each entity's text to a shared buffer, and
 * end draws the start menu, the game-over menu or the get-ready panel according to the session
 * state. Because messages are drawn in begin but gathered in process, entity text appears one
 * frame after it is collected.
 */
package uk.me.fantastic.retro.systems.rendering

import com.artemis.Aspect
import com.artemis.ComponentMapper
import com.artemis.systems.IteratingSystem
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.math.MathUtils
import java.util.Random
import uk.me.fantastic.retro.Resources
import uk.me.fantastic.retro.Size
import uk.me.fantastic.retro.components.Text
import uk.me.fantastic.retro.games.Player
import uk.me.fantastic.retro.menu.Menu
import uk.me.fantastic.retro.menu.MenuController
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.systems.Deathmatch
import uk.me.fantastic.retro.unigame.UniGame

class UniGameUIRenderer(
    menu: Menu,
    endMenu: Menu,
    val session: GameSession,
    val WIDTH: Float,
    val HEIGHT: Float,
    val deathmatch: Deathmatch,
    val game: UniGame,
    val uiLayout: Size,
    val fboRenderer: FBORenderer
) :
    IteratingSystem(Aspect.all(Text::class.java)) , HasBatch {
    /**
     * Assigned from outside through HasBatch; it must be set before the first update, or any
     * access throws.
     */
    override lateinit var batch: Batch

    /**
     * Never assigned here; Artemis injects mapper fields when the system joins a world, and
     * process reads Text through it.
     */
    internal lateinit var textMapper: ComponentMapper<Text>

    override fun begin() {
        super.begin()
        // Passing null restores the batch's default shader before any overlay text is drawn.
        batch.setShader(null)
        drawScores()
        drawClock()
        drawMessages()
    }

    override fun end() {
        super.end()
        if (session.state == GameSession.GameState.MENU) {
            drawMenu()
        } else if (session.state == GameSession.GameState.GAMEOVER) {
            drawGameover()
        } else if (session.state == GameSession.GameState.GETREADY) {
            drawGetReady()
        }
    }

    private fun drawClock() {
        if (deathmatch.params.timeLimit > 0) {
            // Whole seconds remaining, split into minutes and seconds; with timeLimit 125 and time
            // 3.4 this gives 121, shown as 02:01.
            val timeleft = (deathmatch.params.timeLimit - deathmatch.time).toInt()
            val minutes = (timeleft / 60).toString().padStart(2, '0')
            val seconds = (timeleft % 60).toString().padStart(2, '0')
            font.color = Color.WHITE
            val text = "$minutes:$seconds"
            glyphLayout.setText(font, text)
            font.draw(batch, glyphLayout, WIDTH / 2 - glyphLayout.width / 2, 8f)
        }
    }

    private fun drawScores() {
        // Any other Size value draws no scores.
        when (uiLayout) {
            Size.LARGE -> drawScoresLeftRight()
            Size.MEDIUM -> drawScoresRight()
            Size.SMALL -> drawScoresTopBottom()
            else -> {}
        }
    }

    /**
     * Places up to four players in the corners: the first two on the row at y 257, the next two on
     * the row at y 8, alternating left and right.
     */
    private fun drawScoresTopBottom() {
        if (session.players.size > 0) {
            drawScoreLeftJustify(session.players[0], 257f)
        }
        if (session.players.size > 1) {
            drawScoreRightJustify(session.players[1], 257f)
        }
        if (session.players.size > 2) {
            drawScoreLeftJustify(session.players[2], 8f)
        }
        if (session.players.size > 3) {
            drawScoreRightJustify(session.players[3], 8f)
        }
    }

    private fun drawScoresRight() {
        // Draws up to nine players in one right-hand column, each block 40 units below the last;
        // the player at index 3 sits at 257 - 120 = 137.
        for (i in 0..8) {
            if (session.players.size > i) {
                        drawScoreMultiline(session.players[i], WIDTH - 64, 257f - (40 * (i)))            }
        }
    }

    private fun drawScoresLeftRight() {
        // Even indices go in the left column and odd ones in the right, so each pair shares a row:
        // players 2 and 3 both sit at 257 - 64 = 193.
        for (i in 0..14 step 2) {
            if (session.players.size > i) {
                drawScoreMultiline(session.players[i], 0f, 257f - (i * 32))
            }
        }
        for (i in 1..15 step 2) {
            if (session.players.size > i) {
                drawScoreMultiline(session.players[i], WIDTH - 64, 257f - ((i - 1) * 32))
            }
        }
    }

    private fun drawMessages() {
        // Clearing the buffer after drawing means each pass's text is shown once; it is centred,
        // with y set to its own height so the block ends at the bottom edge.
        if (text.length > 0) {
            Resources.FONT.color = Color.WHITE
            glyphLayout.setText(Resources.FONT, text)
            Resources.FONT.draw(batch, glyphLayout, WIDTH / 2 - glyphLayout.width / 2, glyphLayout.height)
            text.setLength(0)
        }
    }

    private fun drawScoreLeftJustify(player: Player, y: Float) {
        font.color = player.color
        // Both counts are clamped to 0..10, so at most ten symbols show; with 3 lives and 1 death
        // the line reads "**".
        val livesLeft = MathUtils.clamp(deathmatch.params.lives - player.deaths, 0, 10)
        val healthLeft = MathUtils.clamp((game.factory.health - player.healthLost).toInt(), 0, 10)
        val lives = "*".repeat(livesLeft)
        val health = "#".repeat(healthLeft)
        glyphLayout.setText(font, "${player.name} ${player.score} $lives $health")
        font.draw(batch, glyphLayout, 0f, y)
    }

    private fun drawScoreRightJustify(player: Player, y: Float) {
        font.color = player.color
        val livesLeft = MathUtils.clamp(deathmatch.params.lives - player.deaths, 0, 10)
        val healthLeft = MathUtils.clamp((game.factory.health - player.healthLost).toInt(), 0, 10)
        val lives = "*".repeat(livesLeft)
        val health = "#".repeat(healthLeft)
        // The order is mirrored and x is WIDTH minus the text width, so the name ends on the right
        // edge.
        glyphLayout.setText(font, "$health $lives ${player.score} ${player.name}")

        font.draw(batch, glyphLayout, WIDTH - glyphLayout.width, y)
    }

    private fun drawScoreMultiline(player: Player, x: Float, y: Float) {
        font.color = player.color
        // Values are shown as numbers here, so the clamp allows up to 100.
        val livesLeft = MathUtils.clamp(deathmatch.params.lives - player.deaths, 0, 100)
        val healthLeft = MathUtils.clamp((game.factory.health - player.healthLost).toInt(), 0, 100)
        glyphLayout.setText(font, "${player.name}\nScore  ${player.score}\nLives  $livesLeft\nHealth $healthLeft")

        font.draw(batch, glyphLayout, x, y)
    }

    override fun process(entityId: Int) {
        // Each entity's text starts on a new line of the buffer.
        text.append('\n')
            .append(textMapper.get(entityId).text)
    }

    private fun drawMenu() {
        menu.doInput()

        // Mouse position is in window pixels and must be mapped into game coordinates before the
        // menu can hit-test it.
        val mouse = fboRenderer.convertScreenToGameCoords(Gdx.input.x, Gdx.input.y)
        menu.doMouseInput(mouse.x, mouse.y)
        menu.draw(batch)
    }

    private fun drawGameover() {
        // Counts down by frame time; the first item of the end menu stays hidden until the timer
        // drops below zero, about two seconds.
        gameovertimer -= world.delta
        endMenu.rootMenu.get(0).setHidden(true)
        if (gameovertimer < 0) {
            endMenu.rootMenu.get(0).setHidden(false)
        }
        endMenu.doInput()
        val mouse = fboRenderer.convertScreenToGameCoords(Gdx.input.x, Gdx.input.y)
        endMenu.doMouseInput(mouse.x, mouse.y)
        endMenu.draw(batch)
    }

    private fun drawGetReady() {
        font.color = Color.WHITE
        // Shows the greeting and readyTimer truncated to whole seconds, padded with spaces into a
        // fixed-width block.
        glyphLayout.setText(font, "                      \n$greeting                      \n           ${session.readyTimer.toInt()}          \n                      \n\n                      \n Button -> Join Game  \n Left stick -> Move   \n Right stick -> Aim   \n                      \n")
        font.draw(batch,
            glyphLayout,
            WIDTH / 2 - glyphLayout.width / 2,
            HEIGHT / 2 + glyphLayout.height / 2)
    }

    private fun randomGreeting(): String {
        // Picks one of four text keys at random; any value other than 0 to 2 falls through to the
        // fourth.
        return when (Random().nextInt(4)) {
            0 -> Resources.TEXT.get("getReady1")
            1 -> Resources.TEXT.get("getReady2")
            2 -> Resources.TEXT.get("getReady3")
            else -> Resources.TEXT.get("getReady4")
        }
    }

    private val glyphLayout = GlyphLayout()

    /**
     * These shadow the constructor parameters, wrapping the passed menus in controllers sized to
     * WIDTH and HEIGHT.
     */
    private val menu: MenuController = MenuController(menu, WIDTH, HEIGHT)
    private val endMenu: MenuController = MenuController(endMenu, WIDTH, HEIGHT)
    var gameovertimer = 2f
    private val text = StringBuilder()

    /**
     * Chosen once at construction, so the greeting stays the same for this renderer's lifetime.
     */
    val greeting = randomGreeting()

    /**
     * Used for scores, the clock and the get-ready panel; messages use Resources.FONT instead.
     */
    private var font = Resources.FONT_ENGLISH
}
