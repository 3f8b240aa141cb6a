/*
 * Serializable update manifest; missing downloads, checksums or notes decode to empty maps or
 * null.
 */
package dev.zalroza.cyvinor.update

import kotlinx.serialization.Serializable

@Serializable
internal data class VersionManifest(
  val version: String,
  val downloads: Map<String, String> = emptyMap(),
  val sha256s: Map<String, String> = emptyMap(),
  val releaseNotes: String? = null,
)
