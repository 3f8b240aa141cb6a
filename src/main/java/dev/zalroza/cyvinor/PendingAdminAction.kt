/*
 * Holds a single no-argument callback; this class never invokes it.
 */
package dev.zalroza.cyvinor

class PendingAdminAction(
    val onConfirmed: () -> Unit,
)
