/*
 * Renders Paywall over a PricingRepository whose backend serves a per-currency catalog at /plans
 * and answers every other path with a payment URL, logging that request's body. The URI handler
 * only records the URI, and telemetry keeps event names only. The test checks USD prices and their
 * derived labels, then the switch to BRL. It then checks that Choose opens one checkout for the
 * BRL monthly price, with three events in order.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import dev.zalroza.cyvinor.license.LicenseManager
import dev.zalroza.cyvinor.license.LicenseState
import dev.zalroza.cyvinor.pricing.PricingPlan
import dev.zalroza.cyvinor.pricing.PricingRepository
import dev.zalroza.cyvinor.pricing.PricingStore
import dev.zalroza.cyvinor.telemetry.Telemetry
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@OptIn(ExperimentalTestApi::class)
class PaywallTest {
    /**
     * USD has monthly and a highlighted annual plan with a trial. BRL has only monthly, so after
     * switching there is a single Choose button.
     */
    private val catalog = mapOf(
        "usd" to """{"plans":[{"id":"monthly","amount":5,"currency":"usd","period":"month","priceId":"m_usd"},
            {"id":"annual","amount":50,"currency":"usd","period":"year","priceId":"a_usd","trialDays":7,"highlight":true}]}""",
        "brl" to """{"plans":[{"id":"monthly","amount":24.9,"currency":"brl","period":"month","priceId":"m_brl"}]}""",
    )
    private val checkouts = mutableListOf<String>()
    private val backend = HttpClient(MockEngine { req ->
        val body = if (req.url.encodedPath == "/plans") {
            // getValue throws for a currency outside the catalog, so only usd and brl can be
            // fetched.
            catalog.getValue(req.url.parameters["currency"]!!)
        } else {
            checkouts += "${req.url.encodedPath} ${(req.body as TextContent).text}"
            """{"url":"http://127.0.0.1:1/pay"}"""
        }
        respond(body, headers = headersOf(HttpHeaders.ContentType, "application/json"))
    }) { install(ContentNegotiation) { json(LicenseManager.json) } }

    /**
     * Never yields cached plans, so prices come only from the backend.
     */
    private val noStore = object : PricingStore {
        override fun load(): List<PricingPlan>? = null
        override fun save(plans: List<PricingPlan>) {}
    }
    private val events = mutableListOf<String>()
    private val telemetry = object : Telemetry {
        override fun track(name: String, properties: Map<String, Any>) { events += name }
        override fun setConsent(accepted: Boolean, anonymousId: String) {}
        override fun setUserProperty(name: String, value: Any) {}
    }

    @Test
    fun pricesFollowTheCurrencyAndChooseOpensTheCheckout() = runComposeUiTest {
        // The trailing lambda supplies usd, so the first load fetches the USD catalog.
        val repo = PricingRepository(backend, noStore, CoroutineScope(Dispatchers.Default), "http://backend") { "usd" }
        val opened = mutableListOf<String>()
        setContent {
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                override fun openUri(uri: String) { opened += uri }
            }) {
                Paywall(repo, telemetry, mutableStateOf(LicenseState.Free))
            }
        }
        waitUntilAtLeastOneExists(hasText("$5"), 5_000)
        // Annual: 50 a year is 4.17 a month, 16 % less than 12 x 5.
        listOf("$50", "$4.17 / month", "Save 16%", "7-day free trial", "Most popular").forEach {
            onNodeWithText(it).assertIsDisplayed()
        }

        // Switching refetches; the catalog's 24.9 is shown with a comma decimal and two places.
        onNodeWithText("BRL").performClick()
        waitUntilAtLeastOneExists(hasText("R$ 24,90"), 5_000)
        onNodeWithText("Choose").performClick()
        waitUntil(timeoutMillis = 5_000) { opened.isNotEmpty() }

        assertEquals(listOf("http://127.0.0.1:1/pay"), opened)
        assertEquals(1, checkouts.size)
        // Only the start of the body is fixed; more fields may follow currency.
        assertTrue(checkouts[0].startsWith("""/checkout {"priceId":"m_brl","currency":"brl","""))
        assertEquals(listOf("paywall_viewed", "plan_selected", "checkout_opened"), events)
    }
}
