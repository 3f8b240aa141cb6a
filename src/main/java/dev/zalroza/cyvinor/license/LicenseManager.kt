package dev.zalroza.cyvinor.license

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Default license backend base URL. No trailing slash. */
const val DEFAULT_BASE_URL = "https://tomato-license.example"

/**
 * Seven days as a Duration; private, so only this file can read it.
 */
private val REFRESH_BEFORE = 7.toDuration(DurationUnit.DAYS)
