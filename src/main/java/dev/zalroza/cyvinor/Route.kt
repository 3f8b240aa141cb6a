package dev.zalroza.cyvinor

/**
 * Private, so these routes can only be referenced from this file.
 */
private enum class Route { Timer, Settings }
