package dev.zalroza.cyvinor

/**
 * Internal, so these routes are visible only inside this module.
 */
internal enum class Route { Timer, Settings }
