/*
 * Lays out a price and its unit as two children, measured in that order, and picks the inline or
 * the stacked arrangement by whether their combined width fits.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Places the unit next to the price, lifted off the bottom edge, or below it and
 * right-aligned when both don't fit on one line.
 */
internal object PriceWithUnitMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val gapPx = 2.dp.roundToPx()
        val unitLiftPx = 6.dp.roundToPx()
        // Dropping minWidth lets each child keep its natural width, so the inline sum isn't
        // inflated by a forced minimum.
        val natural = constraints.copy(minWidth = 0)
        val priceP = measurables[0].measure(natural)
        val unitP = measurables[1].measure(natural)
        val inlineWidth = priceP.width + gapPx + unitP.width
        return if (inlineWidth <= constraints.maxWidth) {
            // The unit's bottom sits unitLiftPx above the price's bottom. For example, price 40px,
            // unit 20px and lift 6px give height 40, with the unit at y 14.
            val height = maxOf(priceP.height, unitP.height + unitLiftPx)
            layout(inlineWidth.coerceAtMost(constraints.maxWidth), height) {
                priceP.placeRelative(0, height - priceP.height)
                unitP.placeRelative(
                    priceP.width + gapPx,
                    height - unitP.height - unitLiftPx,
                )
            }
        } else {
            val width = constraints.maxWidth
            val height = priceP.height + unitP.height
            layout(width, height) {
                priceP.placeRelative(0, 0)
                unitP.placeRelative(width - unitP.width, priceP.height)
            }
        }
    }
}
