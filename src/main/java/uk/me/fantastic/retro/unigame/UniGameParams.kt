package uk.me.fantastic.retro.unigame

/** The rules of a match: lives below 1 are unlimited, a time limit of 0 or less is none. */
class UniGameParams(var lives: Int = 3, var timeLimit: Float = 180f)
