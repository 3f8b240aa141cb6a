/*
 * Billing period enum whose JSON names are month, year and one_time.
 */
package dev.zalroza.cyvinor.pricing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a plan bills. */
@Serializable
enum class Period {
  @SerialName("month") Month,
  @SerialName("year") Year,
  @SerialName("one_time") OneTime,
}
