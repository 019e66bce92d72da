package uk.me.fantastic.retro.components

import com.artemis.Component
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Rectangle
import uk.me.fantastic.retro.games.Player
import uk.me.fantastic.retro.input.InputDevice
import uk.me.fantastic.retro.unigame.Background

/**
 * The artemis components: plain data that the systems read and write.
 */
class AnimSet(var left: Animation<TextureRegion>? = null, var right: Animation<TextureRegion>? = null,
              var up: Animation<TextureRegion>? = null, var down: Animation<TextureRegion>? = null)

class Anim : Component() {
    lateinit var animation: Animation<TextureRegion>
    var timer = 0f
    var paused = false
    var animSet = AnimSet()
}

class Image : Component() { var texture: TextureRegion? = null }

class InputSource : Component() { var input: InputDevice? = null }

class ShipEngine : Component() {
    var acceleration = 0f
    var maxSpeed = 0f
    var cornerSlip = 0f
    var fourDirectionsOnly = false
}

class Position : Component() {
    var x = 0f
    var y = 0f
    var px = 0f
    var py = 0f
}

class Velocity : Component() {
    var x = 0f
    var y = 0f
    var gravity = 0f
}

class CollisionBox : Component() {
    var rect = Rectangle(0f, 0f, 16f, 16f)
    var bgTest = Background.BlockedTile(true, true)
    var tilesColliding = 0
    var bounciness = 0f
    var antifriction = 1f
}

class ExplodesOnDeath : Component() {
    var gridRange = 1
    var gridDiagonals = false
}

class Health : Component() { var health = 1f }

class Lifetime : Component() { var lifetime = 0f }

/** The entity that owns this one: a character owns itself and its bombs. */
class Owner : Component() { var entity = -1 }

class Points : Component() { var points = 0f }

class HasPlayer : Component() { lateinit var player: Player }

class TileBlocked : Component()

class Text : Component() { var text = "" }

/** Clock times until which the sprite is invulnerable, flashes, or flashes fast. */
class Status : Component() {
    var invulnerableExpiryTime = 0f
    var flashExpiryTime = 0f
    var fastFlashingExpiryTime = 0f
}

/** What touching the powerup adds to a character. */
class Powerup : Component() {
    var gridrange = 0
    var health = 0f
    var gunrate = 0f
    var maxbombs = 0f
    var acceleration = 0f
    var speed = 0f
}

/** Health taken from what this entity hurts. */
class Damage : Component() { var damage = 1f }

/** Drops bombs: rate per second, at most maxBombs alive, blasts of range tiles. */
class Gun : Component() {
    var rate = 2f
    var maxBombs = 1f
    var range = 1
    var cooldown = 0f
}
