/*
 * Reads numeric settings from the "retro" preferences and turns the 0 to 10 volume into a
 * fraction.
 */
package uk.me.fantastic.retro

import com.badlogic.gdx.Gdx

object Prefs {
    /** Numeric preferences stored from 0 to 10. */
    enum class NumPref(val default: Int) {
        FX_VOLUME(10);

        fun asVolume() = Gdx.app.getPreferences("retro").getInteger(name, default).coerceIn(0, 10) / 10f
    }
}
