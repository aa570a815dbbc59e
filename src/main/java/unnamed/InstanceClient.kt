/*
 * Sends GET requests and form-encoded POSTs through one shared HttpClient, building each URI by
 * appending path to address. The body of every 200 answer is parsed into a JsonElement.
 */
package unnamed

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

// Calls the catalog instance's HTTP API and parses its JSON answers.
object InstanceClient {
    private val http = HttpClient.newHttpClient()

    fun get(address: String, path: String): JsonElement = send(HttpRequest.newBuilder(URI.create(address + path)).GET())

    fun post(address: String, path: String, form: Map<String, String?>): JsonElement {
        // Only values are URL-encoded, and null becomes empty: mapOf("code" to "a b", "x" to null)
        // gives code=a+b&x=.
        val body = form.entries.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value ?: "", Charsets.UTF_8) }
        return send(
            HttpRequest.newBuilder(URI.create(address + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
        )
    }

    private fun send(request: HttpRequest.Builder): JsonElement {
        val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // Any status other than 200, other 2xx codes included, throws IOException.
        if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()} from ${response.uri()}")
        return Json.parseToJsonElement(response.body())
    }
}
