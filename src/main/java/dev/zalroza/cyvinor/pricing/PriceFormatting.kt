package dev.zalroza.cyvinor.pricing

/**
 * Unknown codes fall back to the uppercased code plus a space, e.g. "chf" → "CHF 5".
 */
private fun currencySymbol(currency: String): String =
    when (currency.lowercase()) {
        "usd" -> "$"
        "eur" -> "€"
        "gbp" -> "£"
        "brl" -> "R$"
        "jpy" -> "¥"
        "cad" -> "CA$"
        "aud" -> "A$"
        else -> "${currency.uppercase()} "
    }

// Comma as decimal separator for BRL, dot elsewhere.
private fun decimalSeparator(currency: String): String =
    if (currency.lowercase() == "brl") "," else "."

private fun symbolNeedsSpace(currency: String): Boolean = currency.lowercase() == "brl"

/**
 * Formats [amount] in [currency], e.g. USD "$4.99", BRL "R$ 4,99".
 * BRL uses "," as decimal separator and a space after the symbol.
 * No decimals for whole amounts.
 */
fun formatMoney(
    amount: Double,
    currency: String,
): String {
    // Adding 0.5 before truncating rounds non-negative amounts to the nearest cent, so 4.99 →
    // 499.0 + 0.5 → 499 cents despite float error.
    val cents = (amount * 100 + 0.5).toLong()
    val whole = cents / 100
    val frac = (cents % 100).toInt()
    val decimal = decimalSeparator(currency)
    val number =
        if (frac == 0) {
            "$whole"
        } else {
            "$whole$decimal${frac.toString().padStart(2, '0')}"
        }
    val symbol = currencySymbol(currency)
    val sep = if (symbolNeedsSpace(currency)) " " else ""
    return "$symbol$sep$number"
}

fun PricingPlan.formattedPrice(): String = formatMoney(amount, currency)

// The plan's amount spread over 12 months, formatted.
fun PricingPlan.monthlyEquivalent(): String = formatMoney(amount / 12.0, currency)

/**
 * Percentage the annual plan saves versus 12× the monthly plan.
 * Returns null unless both plans are present, the monthly amount is positive
 * and there is an actual saving.
 */
fun annualSavingsPercent(plans: List<PricingPlan>): Int? {
    val monthly = plans.firstOrNull { it.id == PlanId.Monthly }?.amount ?: return null
    val yearly = plans.firstOrNull { it.id == PlanId.Annual }?.amount ?: return null
    // Also keeps the division below from dividing by zero.
    if (monthly <= 0.0) return null
    val full = monthly * 12.0
    val savings = 1.0 - yearly / full
    if (savings <= 0.0) return null
    // Truncates rather than rounds: monthly 5, annual 50 gives 1 − 50/60 ≈ 0.167, returned as 16.
    return (savings * 100).toInt()
}
