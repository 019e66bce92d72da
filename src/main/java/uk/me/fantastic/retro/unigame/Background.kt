package uk.me.fantastic.retro.unigame

import com.badlogic.gdx.maps.tiled.TiledMap
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer
import com.badlogic.gdx.maps.tiled.TmxMapLoader
import com.badlogic.gdx.math.MathUtils
import uk.me.fantastic.retro.matrix2d

/**
 * The level's grid of 16-pixel tiles from a TMX map: a non-empty cell of its tile layer is a
 * wall, and characters such as bombs can block tiles too.
 */
class Background(file: String) {
    /** Which kinds of blocked tile a test counts: walls, tiles blocked by characters, or both. */
    class BlockedTile(val walls: Boolean, val characters: Boolean)

    val map: TiledMap = TmxMapLoader().load(file)
    private val layer = map.layers.getByType(TiledMapTileLayer::class.java).first()
    val width = layer.width
    val height = layer.height
    private val walls = matrix2d(height, width) { row, w -> Array(w) { layer.getCell(it, row) != null } }
    private val characters = matrix2d(height, width) { _, w -> Array(w) { 0 } }

    /** The (column, row) of the tile at the point, or null when it is off the map. */
    private fun tile(x: Float, y: Float): Pair<Int, Int>? {
        val column = MathUtils.floor(x / 16)
        val row = MathUtils.floor(y / 16)
        return if (column in 0 until width && row in 0 until height) Pair(column, row) else null
    }

    fun collidedTile(x: Float, y: Float, tests: BlockedTile) = tile(x, y)?.takeIf { (column, row) ->
        (tests.walls && walls[row][column]) || (tests.characters && characters[row][column] > 0)
    }

    fun collide(x: Float, y: Float, tests: BlockedTile) = collidedTile(x, y, tests) != null

    fun addBlockedTileCharacter(x: Float, y: Float) {
        tile(x, y)?.let { (column, row) -> characters[row][column]++ }
    }

    fun removeBlockedTileCharacter(x: Float, y: Float) {
        tile(x, y)?.let { (column, row) -> characters[row][column]-- }
    }
}
