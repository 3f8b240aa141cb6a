package dev.zalroza.cyvinor.pricing

/**
 * The currency to price this buyer in: `brl` for a Brazilian locale, `usd` for everything else.
 */
internal fun preferredCurrency(): String {
  val language = systemLocaleLanguageTag()
  // "pt-BR" or "pt_BR" gives "BR"; a bare "pt" gives "", so usd.
  val region = language.replace('_', '-').split('-').getOrNull(1)?.uppercase() ?: ""
  return if (region == "BR") "brl" else "usd"
}
