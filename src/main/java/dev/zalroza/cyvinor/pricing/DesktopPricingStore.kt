/*
 * Stores pricing plans as a pretty-printed JSON list in one file, ignoring read, parse and write
 * failures.
 */
package dev.zalroza.cyvinor.pricing

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal class DesktopPricingStore(private val file: File) : PricingStore {
  /**
   * Unknown keys are skipped, so a file with extra fields still decodes.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    prettyPrint = true
  }
  private val serializer: KSerializer<List<PricingPlan>> = ListSerializer(PricingPlan.serializer())

  /**
   * Null means the file is missing or could not be read or decoded.
   */
  override fun load(): List<PricingPlan>? = runCatching {
    if (!file.exists()) null else json.decodeFromString(serializer, file.readText())
  }.getOrNull()

  override fun save(plans: List<PricingPlan>) {
    runCatching { file.writeText(json.encodeToString(serializer, plans)) }
  }
}
