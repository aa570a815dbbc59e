// Stand-in for the catalog instance and its sign-in service: a small HTTP server on the loopback address.
package unnamed

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Serves the catalog it is given (entries with "type", "id" and "title") and signs in registered client apps.
class CatalogInstance(private val catalog: List<JsonObject>) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val clients = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()

    @JvmField
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val address: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use { serve(it) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    // The step a person takes in the browser: a one-time code for a registered client.
    fun authorize(clientId: String): String {
        require(clients.containsKey(clientId)) { "unknown client $clientId" }
        return UUID.randomUUID().toString().also { codes[it] = clientId }
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val params = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.readBytes().decodeToString())
        val post = exchange.requestMethod == "POST"
        val answer: JsonElement? = when {
            post && path == listOf("api", "v1", "apps") -> {
                val id = UUID.randomUUID().toString()
                val secret = UUID.randomUUID().toString()
                clients[id] = secret
                buildJsonObject {
                    put("client_id", id)
                    put("client_secret", secret)
                }
            }
            // Reads only client_id, client_secret and code, and replies with a bare access_token.
            // OAuth 2.0 also requires grant_type in the request and token_type in the reply.
            post && path == listOf("oauth", "token") -> {
                val clientId = params["client_id"]
                val valid = clientId != null && clients[clientId] == params["client_secret"] &&
                    codes.remove(params["code"] ?: "", clientId)
                if (valid) buildJsonObject { put("access_token", UUID.randomUUID().toString().also { tokens.add(it) }) } else null
            }
            path == listOf("api", "catalog", "search") -> {
                val query = params["query"] ?: ""
                val category = params["category"] ?: ""
                val page = params["page"]?.toIntOrNull() ?: 1
                JsonArray(
                    catalog.filter {
                        field(it, "title").contains(query, ignoreCase = true) && (category.isEmpty() || field(it, "type") == category)
                    }.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
                )
            }
            path.size == 3 && path[0] == "api" -> catalog.firstOrNull { field(it, "type") == path[1] && field(it, "id") == path[2] }
            else -> null
        }
        val body = (answer?.toString() ?: "{\"error\":\"not found\"}").toByteArray()
        exchange.sendResponseHeaders(if (answer != null) 200 else if (post) 400 else 404, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun field(entry: JsonObject, name: String) = entry[name]?.jsonPrimitive?.content ?: ""

    private fun parse(form: String?): Map<String, String> = form.orEmpty().split('&').filter { '=' in it }.associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
