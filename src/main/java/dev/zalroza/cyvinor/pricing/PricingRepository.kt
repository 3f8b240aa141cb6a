package dev.zalroza.cyvinor.pricing

import dev.zalroza.cyvinor.license.DEFAULT_BASE_URL
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Fetches subscription plan prices from the backend and exposes them as [state].
 *
 * The catalog is fetched per currency: the client passes the current [currency] as `?currency=`
 * (defaulting to [currencyProvider]) and shows the returned plans as they are. Switching currency
 * re-fetches the catalog.
 *
 * While no list is available the state is [PricingState.Loading] or [PricingState.Error], and
 * `refresh()` can be retried. A list previously persisted by `PricingStore` is used immediately on
 * construction and refreshed in the background.
 */
class PricingRepository(
    private val httpClient: HttpClient,
    private val store: PricingStore,
    private val scope: CoroutineScope,
    private val baseUrl: String = DEFAULT_BASE_URL,
    /** The device currency the catalog defaults to when the user hasn't chosen one. */
    private val currencyProvider: () -> String = { preferredCurrency() },
) {
    private val _state = MutableStateFlow<PricingState>(PricingState.Loading)
    val state: StateFlow<PricingState> = _state.asStateFlow()

    /** Lowercase currency code the catalog is fetched and displayed in. */
    private val _currency = MutableStateFlow(currencyProvider().lowercase())
    val currency: StateFlow<String> = _currency.asStateFlow()

    init {
        // A persisted list shows before any network call; with none, state stays Loading until the
        // first refresh finishes.
        store.load()?.let { _state.value = PricingState.Loaded(it) }
        // Fetch the catalog for the current currency in the background. On failure any cached
        // prices stay visible; otherwise the state becomes an error.
        scope.launch { refresh() }
    }

    /** Selects the currency the catalog is shown in and re-fetches for that currency. */
    suspend fun setCurrency(currency: String) {
        val normalized = currency.lowercase()
        // Comparison happens after lowercasing, so calling with "EUR" while "eur" is selected
        // neither clears the prices nor re-fetches.
        if (_currency.value == normalized) return
        _currency.value = normalized
        // Drop the old currency's prices so the screen shows a loading state (not stale numbers)
        // until the new catalog arrives.
        _state.value = PricingState.Loading
        // State was just set to Loading, so a failed fetch here ends in Error rather than falling
        // back to the previous currency's prices.
        refresh()
    }

    /** Fetches the plan list for the current currency from the server and caches it. */
    suspend fun refresh() {
        runCatching {
            val response = httpClient.get("$baseUrl/plans?currency=${_currency.value}").body<PlansResponse>()
            // Saved only after the body decoded, so a failed or malformed response leaves the
            // persisted list untouched; if saving throws, state is not updated.
            store.save(response.plans)
            _state.value = PricingState.Loaded(response.plans)
        }.onFailure {
            // Keep any cached list; only surface the error when nothing is displayable.
            if (_state.value !is PricingState.Loaded) _state.value = PricingState.Error
        }
    }

    /** Requests a checkout session for [plan] and returns its URL, or null on failure. */
    suspend fun createCheckoutUrl(plan: PricingPlan): String? {
        // A blank price id returns null without a request, the same result callers get for a
        // network or decoding failure.
        if (plan.priceId.isBlank()) return null
        return runCatching {
            // Sends the plan's price id and currency along with the system language tag.
            val response = httpClient.post("$baseUrl/checkout") {
                contentType(ContentType.Application.Json)
                setBody(CheckoutRequest(plan.priceId, plan.currency, systemLocaleLanguageTag()))
            }.body<CheckoutResponse>()
            response.url
        }.getOrNull()
    }
}
