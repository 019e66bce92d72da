package uk.me.fantastic.retro

/** One cell of SpriteCollider's grid: the entities touching it this frame. */
class Square {
    val entities = ArrayList<Int>()
}
