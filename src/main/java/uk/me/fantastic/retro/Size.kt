package uk.me.fantastic.retro

/** The HUD layout: scores top and bottom, in a right column, or in left and right columns. */
enum class Size { SMALL, MEDIUM, LARGE }
