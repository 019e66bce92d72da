/*
 * Sets up headless libGDX once, when TestGdx is first touched, and gives tests a scripted keyboard
 * and builders for sessions and Artemis worlds. The init block starts a HeadlessApplication, then
 * installs a Mockito GL20 whose shader, program and framebuffer queries report success, and points
 * Gdx.gl, Gdx.gl20 and Gdx.input at the mock and the shared TestInput. Both builders clear that
 * input first, so keys set by one test don't carry into the next. TestDevice supplies a fixed
 * stick and fire flag, and World.step runs a world for a number of frames.
 */
package uk.me.fantastic.retro

import com.artemis.BaseSystem
import com.artemis.World
import com.artemis.WorldConfigurationBuilder
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.mock.input.MockInput
import com.badlogic.gdx.graphics.GL20
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito
import uk.me.fantastic.retro.input.InputDevice
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.utils.Vec
import java.nio.IntBuffer

/** libGDX without a window: files, audio and preferences, a GL that compiles anything, scripted keys. */
object TestGdx {
    /**
     * One instance for every test; it is the object installed as Gdx.input below.
     */
    val input = TestInput()

    init {
        // Started with an empty listener; the Gdx fields assigned after it are the ones the tests
        // see.
        HeadlessApplication(object : ApplicationAdapter() {})
        val gl = Mockito.mock(GL20::class.java)
        // Nonzero handles, so shaders and programs are treated as created.
        Mockito.`when`(gl.glCreateShader(anyInt())).thenReturn(1)
        Mockito.`when`(gl.glCreateProgram()).thenReturn(1)
        Mockito.`when`(gl.glGetProgramInfoLog(anyInt())).thenReturn("")
        Mockito.`when`(gl.glCheckFramebufferStatus(anyInt())).thenReturn(GL20.GL_FRAMEBUFFER_COMPLETE)
        // Writes 1 into the first slot of the result buffer for every shader query, so each
        // compile-status check reads success.
        Mockito.doAnswer { (it.arguments[2] as IntBuffer).put(0, 1); null }.`when`(gl).glGetShaderiv(anyInt(), anyInt(), any())
        Mockito.doAnswer {
            // Only GL_LINK_STATUS is set to 1; other program queries leave the buffer as the
            // caller filled it.
            if (it.arguments[1] == GL20.GL_LINK_STATUS) (it.arguments[2] as IntBuffer).put(0, 1); null
        }.`when`(gl).glGetProgramiv(anyInt(), anyInt(), any())
        Gdx.gl = gl
        Gdx.gl20 = gl
        Gdx.input = input
    }

    /** A session on a level with its whole game built, as the program shows it. */
    fun session(level: String = "arena"): GameSession {
        input.clear()
        // show() is called so the session is built as when it is displayed.
        return GameSession(App(level)).apply { show() }
    }

    fun world(vararg systems: BaseSystem): World {
        input.clear()
        return World(WorldConfigurationBuilder().with(*systems).build())
    }
}

/**
 * Tests fill held and justPressed directly, and entries stay until clear(), so a key added once
 * reads as pressed on every later frame.
 */
class TestInput : MockInput() {
    val held = HashSet<Int>()
    val justPressed = HashSet<Int>()
    var clicked = false

    fun clear() {
        held.clear()
        justPressed.clear()
        clicked = false
    }

    override fun isKeyPressed(key: Int) = key in held
    override fun isKeyJustPressed(key: Int) = key in justPressed
    /**
     * Ignores which button is asked about: any button reads as just pressed while clicked is true.
     */
    override fun isButtonJustPressed(button: Int) = clicked
}

class TestDevice(x: Float = 0f, y: Float = 0f, override var fire: Boolean = false) : InputDevice() {
    override val leftStick = Vec(x, y)
}

/**
 * The delta is set before every process() call, so step(0.1f, 3) runs three frames of 0.1 each.
 */
fun World.step(delta: Float, times: Int = 1) = repeat(times) {
    setDelta(delta)
    process()
}
