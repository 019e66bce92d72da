/*
 * Builds a match from levels/<level>.tmx: the map supplies the walls, and its "size" property
 * picks the HUD layout, defaulting to SMALL. The world's systems run in the order listed, with
 * spawning and steering before physics and collisions, and the two renderers last. render draws
 * the tilemap into the frame buffer first. It then processes the world inside an open batch, so
 * the renderers draw over the tiles, and the frame buffer is scaled onto the window.
 */
package uk.me.fantastic.retro.unigame

import com.artemis.World
import com.artemis.WorldConfigurationBuilder
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer
import uk.me.fantastic.retro.All2
import uk.me.fantastic.retro.Size
import uk.me.fantastic.retro.components.ExplodesOnDeath
import uk.me.fantastic.retro.components.Owner
import uk.me.fantastic.retro.screens.GameSession
import uk.me.fantastic.retro.systems.AnimationSelector
import uk.me.fantastic.retro.systems.Animator
import uk.me.fantastic.retro.systems.BackgroundCollider
import uk.me.fantastic.retro.systems.Clock
import uk.me.fantastic.retro.systems.Deathmatch
import uk.me.fantastic.retro.systems.Exploder
import uk.me.fantastic.retro.systems.GunSystem
import uk.me.fantastic.retro.systems.NumericalTracker
import uk.me.fantastic.retro.systems.Physics
import uk.me.fantastic.retro.systems.PlayerSpawner
import uk.me.fantastic.retro.systems.ShipEngineSystem
import uk.me.fantastic.retro.systems.SpriteCollider
import uk.me.fantastic.retro.systems.TileManager
import uk.me.fantastic.retro.systems.TimedReaper
import uk.me.fantastic.retro.systems.rendering.FBORenderer
import uk.me.fantastic.retro.systems.rendering.HasBatch
import uk.me.fantastic.retro.systems.rendering.SpriteRenderer
import uk.me.fantastic.retro.systems.rendering.UniGameUIRenderer

/**
 * A match on one level: the artemis World with every system, processed and drawn each frame over
 * the level's tiles, at the game's own resolution.
 */
class UniGame(val session: GameSession, level: String) {
    val params = UniGameParams()
    val background = Background("levels/$level.tmx")
    /**
     * Size.valueOf throws if the map's size property is not SMALL, MEDIUM or LARGE.
     */
    val uiLayout = Size.valueOf(background.map.properties.get("size", "SMALL", String::class.java))
    val mappers = GameMappers()
    val factory = CharacterFactory(this)
    /**
     * Drop chances add up to 1.0. A draw of 0.55 passes NoItem's 0.5, leaving 0.05, and
     * BlastItem's 0.1 takes it below zero, so BlastItem drops.
     */
    val powerups = listOf(PowerupFactory.NoItem(0.5f), PowerupFactory.BlastItem(0.1f),
            PowerupFactory.HealthDroidItem(0.05f), PowerupFactory.GunRateItem(0.08f),
            PowerupFactory.GunDroidItem(0.02f), PowerupFactory.BombsItem(0.1f),
            PowerupFactory.BomberSpeedItem(0.07f), PowerupFactory.AccDroidItem(0.04f),
            PowerupFactory.AccTankItem(0.04f))
    private val batch = SpriteBatch()
    private val fboRenderer = FBORenderer(WIDTH, HEIGHT)
    private val camera = OrthographicCamera().apply { setToOrtho(false, WIDTH, HEIGHT) }
    private val mapRenderer = OrthogonalTiledMapRenderer(background.map, batch)
    val world: World

    init {
        val deathmatch = Deathmatch(session, params)
        // This one counter instance is registered as a system and also handed to GunSystem, which
        // reads its counts.
        val bombs = NumericalTracker(All2<ExplodesOnDeath, Owner>())
        world = World(WorldConfigurationBuilder().with(
                Clock(),
                PlayerSpawner(factory, session, params),
                ShipEngineSystem(session),
                AnimationSelector(),
                Physics(WIDTH, HEIGHT),
                BackgroundCollider(background),
                SpriteCollider(session, WIDTH, HEIGHT),
                TileManager(background, session),
                bombs,
                GunSystem(session, bombs, background),
                Exploder(background, session),
                TimedReaper(),
                Animator(),
                deathmatch,
                SpriteRenderer(WIDTH, HEIGHT, 0f, 0f),
                UniGameUIRenderer(session.menu, session.endMenu, session, WIDTH, HEIGHT, deathmatch, this, uiLayout, fboRenderer)
        ).build())
        // inject fills the shared mappers once the world is built; CharacterFactory reaches them
        // through game.mappers.
        world.inject(mappers)
        // Powerup factories need the built world, so they are initialized only after it exists.
        powerups.forEach { it.initialize(world, this) }
        // Every HasBatch system gets this one batch, which render() keeps open around
        // world.process().
        world.systems.filterIsInstance<HasBatch>().forEach { it.batch = batch }
    }

    /** Advances the match by delta, or holds it still while the menu is up, and draws it. */
    fun render(delta: Float) {
        // A zero delta while the menu is up freezes the Clock and gun cooldowns, while the world
        // is still processed and drawn.
        world.setDelta(if (session.state == GameSession.GameState.MENU) 0f else delta)
        fboRenderer.begin()
        // The camera spans the fixed 480 by 270 game area, the same size as the frame buffer.
        batch.projectionMatrix = camera.combined
        batch.color = Color.WHITE
        mapRenderer.setView(camera)
        mapRenderer.render()
        batch.begin()
        world.process()
        batch.end()
        fboRenderer.end()
    }

    /**
     * Releases the world, batch, frame buffer and map; the shared Resources sound and textures are
     * not disposed here.
     */
    fun dispose() {
        world.dispose()
        batch.dispose()
        fboRenderer.dispose()
        background.map.dispose()
    }

    companion object {
        const val WIDTH = 480f
        const val HEIGHT = 270f
    }
}
