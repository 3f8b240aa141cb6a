package dev.zalroza.cyvinor.ui

/** What the premium window shows for an active licence: the thank-you view or plan management. */
enum class PremiumMode { Celebrate, Manage }
