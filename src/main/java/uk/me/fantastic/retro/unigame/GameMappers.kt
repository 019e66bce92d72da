/*
 * Groups one Artemis ComponentMapper per game component type in a single object, so code can look
 * up Position, Velocity, Health and the other components of an entity by its id through one shared
 * holder. Every field is lateinit and nothing here assigns them, so each must be set before its
 * first read; reading one that is still unset throws UninitializedPropertyAccessException.
 */
package uk.me.fantastic.retro.unigame

import com.artemis.ComponentMapper
import uk.me.fantastic.retro.components.Anim
import uk.me.fantastic.retro.components.Damage
import uk.me.fantastic.retro.components.Gun
import uk.me.fantastic.retro.components.HasPlayer
import uk.me.fantastic.retro.components.Health
import uk.me.fantastic.retro.components.Image
import uk.me.fantastic.retro.components.InputSource
import uk.me.fantastic.retro.components.Lifetime
import uk.me.fantastic.retro.components.Owner
import uk.me.fantastic.retro.components.Points
import uk.me.fantastic.retro.components.Position
import uk.me.fantastic.retro.components.ShipEngine
import uk.me.fantastic.retro.components.Text
import uk.me.fantastic.retro.components.Velocity

/**
 * Holds only mapper references and no logic, and an Artemis ComponentMapper serves the one World
 * it came from, so these fields belong to a single World.
 */
class GameMappers {
    lateinit var playerMapper: ComponentMapper<HasPlayer>
    lateinit var positionMapper: ComponentMapper<Position>
    lateinit var velocityMapper: ComponentMapper<Velocity>
    lateinit var animMapper: ComponentMapper<Anim>
    lateinit var lifetimeMapper: ComponentMapper<Lifetime>
    lateinit var imageMapper: ComponentMapper<Image>
    lateinit var textMapper: ComponentMapper<Text>
    lateinit var healthMapper: ComponentMapper<Health>
    lateinit var shipEngineMapper: ComponentMapper<ShipEngine>
    lateinit var gunMapper: ComponentMapper<Gun>
    lateinit var damageMapper: ComponentMapper<Damage>
    lateinit var ownerMapper: ComponentMapper<Owner>
    lateinit var inputSourceMapper: ComponentMapper<InputSource>
    lateinit var pointsMapper: ComponentMapper<Points>
}
