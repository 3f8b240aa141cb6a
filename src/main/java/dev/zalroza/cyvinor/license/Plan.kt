package dev.zalroza.cyvinor.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** License plan, serialized under lowercase names. */
@Serializable
public enum class Plan {
    /**
     * Wire names come from SerialName, so renaming an entry leaves its serialized value unchanged.
     */
    @SerialName("monthly")
    Monthly,

    @SerialName("annual")
    Annual,

    @SerialName("lifetime")
    Lifetime,
    ;

    /** Human-readable plan name for display. */
    public fun displayName(): String = when (this) {
        Monthly -> "Monthly"
        Annual -> "Annual"
        Lifetime -> "Lifetime"
    }
}
