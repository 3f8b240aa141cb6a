/*
 * Plan id enum, serialized as the lowercase names monthly, annual and lifetime.
 */
package dev.zalroza.cyvinor.pricing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The three plan ids. */
@Serializable
enum class PlanId {
  @SerialName("monthly") Monthly,
  @SerialName("annual") Annual,
  @SerialName("lifetime") Lifetime,
}
