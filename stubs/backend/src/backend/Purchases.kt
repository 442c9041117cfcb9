/*
 * The backend stand-in's in-app purchase: the product catalog of an IAP feature's key
 * (`/iap/catalog?key=&entitlements=`, from iap/catalog.json; with entitlements, the products that
 * give one of them), and the validation of a purchase (a POST to `/user/purchases`). A purchase is
 * valid when the store stand-in (iap.StoreIapPlugin) sold it with that token and its product is in
 * the catalog; the signed-in user's entry of entitlements.json then holds it as their plan, with
 * the product's entitlements, and answers.
 */
package backend

import iap.StoreIapPlugin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

private fun products(dataDir: File) = Json.parseToJsonElement(File(dataDir, "iap/catalog.json").readText()).jsonObject

private fun JsonObject.text(name: String) = this[name]?.jsonPrimitive?.content.orEmpty()

internal fun catalog(dataDir: File, key: String?, entitlements: String?): String {
    val tags = entitlements?.split(',')
    val skus = products(dataDir)[key]?.jsonArray.orEmpty().map { it.jsonObject }
        .filter { product -> tags == null || product["entitlements"]!!.jsonArray.any { it.jsonPrimitive.content in tags } }
        .map { it["sku"]!! }
    return JsonObject(mapOf("productSkus" to JsonArray(skus))).toString()
}

@Synchronized
internal fun validatePurchase(dataDir: File, userId: String?, body: String): Pair<Int, String> {
    userId ?: return 401 to """{"message":"Sign in first."}"""
    val purchase = Json.parseToJsonElement(body).jsonObject
    val sold = StoreIapPlugin.sold(purchase.text("orderId"))
    val product = products(dataDir).values.flatMap { it.jsonArray }.map { it.jsonObject }.firstOrNull { it.text("sku") == purchase.text("sku") }
    if (sold == null || sold.sku != purchase.text("sku") || sold.purchaseToken != purchase.text("purchaseToken") || product == null) {
        return 422 to """{"message":"The store has no such purchase."}"""
    }
    val file = File(dataDir, "entitlements.json")
    val users = Json.parseToJsonElement(file.readText()).jsonObject
    val tags = product["entitlements"]!!.jsonArray.map { it.jsonPrimitive.content }
    val subscription = mapOf("sku" to product["sku"]!!, "name" to product["name"]!!, "purchaseMethod" to JsonPrimitive("IAP_GOOGLE"), "isAcknowledged" to JsonPrimitive(true))
    val entry = JsonObject(mapOf(
        "subscribed" to JsonPrimitive(true),
        "entitlements" to JsonObject(mapOf("canDownloadVideos" to JsonPrimitive("canDownloadVideos" in tags), "subscriptions" to JsonArray(listOf(JsonObject(subscription))))),
    ))
    file.writeText(JsonObject(users + (userId to entry)).toString())
    return 200 to entry.toString()
}
