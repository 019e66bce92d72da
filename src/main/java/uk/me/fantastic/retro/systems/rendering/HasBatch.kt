package uk.me.fantastic.retro.systems.rendering

import com.badlogic.gdx.graphics.g2d.Batch

/** A renderer that draws with the batch the game hands it. */
interface HasBatch {
    var batch: Batch
}
