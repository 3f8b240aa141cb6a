package dev.zalroza.cyvinor.overlay

import kotlinx.serialization.Serializable

/**
 * User-adjustable appearance of the overlay.
 *
 * Every field has a default, so any field missing from serialized data falls back to it.
 */
@Serializable
data class OverlayCustomization(
    /**
     * The filename of the overlay image, or `null` when no image is set.
     */
    val imageFilename: String? = null,

    /**
     * Hex background color (e.g. `"#00B894"`), or `null` when no background color is set.
     */
    val backgroundColorHex: String? = null,

    /**
     * Alpha (0–1) to apply to the [backgroundColorHex].
     * Defaults to 1.0 (fully opaque).
     */
    val backgroundColorAlpha: Float = 1f,

    /**
     * Alpha (0–1) applied to the image.
     * Defaults to 1.0 (fully opaque).
     */
    val imageAlpha: Float = 1f,

    /**
     * Horizontal offset of the image from the screen centre.
     */
    val imageOffsetX: Float = 0f,

    /**
     * Vertical offset of the image from the screen centre.
     */
    val imageOffsetY: Float = 0f,

    /**
     * Scale multiplier applied to the image. Defaults to 1.0.
     */
    val imageScale: Float = 1f,

    /** Top text. Empty by default. */
    val textTop: String = "",
    /** Horizontal offset for top text. */
    val textTopOffsetX: Float = 0f,
    /** Vertical offset for top text. */
    val textTopOffsetY: Float = 0f,
    /** Hex color for the top text (e.g. `#FFFFFF`). */
    val textTopColorHex: String = "#FFFFFF",
    /** Font size for top text. */
    val textTopFontSize: Float = 56f,
    /** Font family identifier for top text. */
    val textTopFontFamily: String = "default",

    /** Bottom text. Empty by default. */
    val textBottom: String = "",
    /** Horizontal offset for bottom text. */
    val textBottomOffsetX: Float = 0f,
    /** Vertical offset for bottom text. */
    val textBottomOffsetY: Float = 0f,
    /** Hex color for the bottom text (e.g. `#FFFFFF`). */
    val textBottomColorHex: String = "#FFFFFF",
    /** Font size for bottom text. */
    val textBottomFontSize: Float = 56f,
    /** Font family identifier for bottom text. */
    val textBottomFontFamily: String = "default",

    /**
     * Horizontal offset of the centre content relative to the screen centre.
     */
    val centerOffsetX: Float = 0f,

    /**
     * Vertical offset of the centre content relative to the screen centre.
     */
    val centerOffsetY: Float = 0f,
)
