package dev.zalroza.cyvinor.ui

/** What a break overlay's Skip does: [onSkip] null hides it; [passwordCheck] null asks for no password. */
class SkipBinding(
    val onSkip: (() -> Unit)?,
    val passwordCheck: ((String) -> Boolean)?,
)
