/*
 * Drives MenuController through the shared TestInput and checks which item actions run, then
 * checks pausing and resuming a GameSession and that a new match leaves the count of managed
 * shaders unchanged. The fixture menu has three items with the middle one hidden, so indices and
 * pointer positions count visible items only. Each action appends its label to chosen, so the list
 * records the order of choices.
 */
package uk.me.fantastic.retro.menu

import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test
import uk.me.fantastic.retro.App
import uk.me.fantastic.retro.TestGdx
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.screens.GameSession.GameState

class MenuTest {
    private val chosen = ArrayList<String>()
    private val menu = Menu(MenuItem("one") { chosen.add("one") }, MenuItem("two") { chosen.add("two") },
            MenuItem("three") { chosen.add("three") }).apply { get(1).setHidden(true) }
    /**
     * The input is cleared after the controller is built, so each test starts with no keys.
     */
    private val controller = MenuController(menu, 480f, 270f).also { TestGdx.input.clear() }

    @Test
    fun keysMoveOverVisibleItemsAndChoose() {
        // Down and Enter in one call; the expected "three" means the move is handled before Enter
        // chooses.
        TestGdx.input.justPressed.addAll(listOf(Keys.DOWN, Keys.ENTER))
        controller.doInput()
        TestGdx.input.clear()
        // Space alone must not choose anything.
        TestGdx.input.justPressed.add(Keys.SPACE)
        controller.doInput()
        assertEquals(listOf("three"), chosen, "Enter, past the hidden item; a device's button doesn't choose")
    }

    @Test
    fun thePointerSelectsTheItemUnderItAndAClickChooses() {
        // two visible items centred on 135, 16 apart: "one" from 151 down, "three" from 135 down
        controller.doMouseInput(240f, 130f)
        // y 130 lies in the band of "three", 135 down to 119, which is visible index 1.
        assertEquals(1, controller.selected)
        // y 145 lies in the band of "one", 151 down to 135.
        controller.doMouseInput(240f, 145f)
        assertEquals(0, controller.selected)
        TestGdx.input.clicked = true
        // clicked stays true for both calls: over "three" it chooses; at y 20, below both items,
        // nothing more is chosen.
        controller.doMouseInput(240f, 130f)
        controller.doMouseInput(240f, 20f)
        assertEquals(listOf("three"), chosen)
    }

    @Test
    fun escapePausesIntoTheMenuAndResumeReturns() {
        // Built without show(); TestGdx is already set up because the controller field touched its
        // input.
        val session = GameSession(App("arena"))
        session.state = GameState.PLAY
        // Escape is held, not just pressed.
        TestGdx.input.held.add(Keys.ESCAPE)
        session.update(0.1f)
        assertEquals(GameState.MENU, session.state)
        // The first menu item resumes play.
        session.menu[0].action()
        assertEquals(GameState.PLAY, session.state)
        session.state = GameState.GAMEOVER
        // Escape is still held here, yet the state must stay GAMEOVER.
        session.update(0.1f)
        assertEquals(GameState.GAMEOVER, session.state, "no pause at game over")
    }

    @Test
    fun playAgainStartsANewMatchAndReleasesTheOldMatchsShader() {
        val app = App("arena").apply { newMatch() }
        val first = app.screen
        // Taken after the first match; equality after the second match means the old match's
        // shader went as the new one came.
        val shaders = ShaderProgram.getNumManagedShaderPrograms()
        app.newMatch()
        assertNotSame(first, app.screen)
        assertEquals(shaders, ShaderProgram.getNumManagedShaderPrograms())
    }
}
