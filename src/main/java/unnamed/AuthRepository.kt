package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException

class AuthRepository(@JvmField val preferences: InstancePreferences) {
    /**
     * Registers this app at the instance once and keeps the registration, giving ValuePair(clientId, clientSecret) or a
     * FailureResult; like a suspend call typed Result, a resume carries the value in a ResultHolder.
     */
    fun registerClient(address: String?, continuation: Continuation): Any? {
        val saved = preferences.state.value
        if (saved.clientId != null && saved.address == address) return ValuePair(saved.clientId, saved.clientSecret)
        val resumed = kotlin.coroutines.Continuation<Any?>(continuation.context) { outcome ->
            continuation.resumeWith(outcome.map { ResultHolder(it) })
        }
        return bridge(resumed) {
            try {
                val app = withContext(Dispatchers.IO) {
                    InstanceClient.post(address!!, "/api/v1/apps", mapOf("client_name" to "catalog", "redirect_uris" to "urn:ietf:wg:oauth:2.0:oob"))
                }.jsonObject
                val clientId = app.getValue("client_id").jsonPrimitive.content
                val clientSecret = app.getValue("client_secret").jsonPrimitive.content
                preferences.state.update { it.copy(address = address!!, clientId = clientId, clientSecret = clientSecret) }
                ValuePair(clientId, clientSecret)
            } catch (e: IOException) {
                FailureResult(e)
            }
        }
    }

    // Exchanges the client's credentials and the authorization code for an access token and stores it.
    fun exchangeToken(clientId: String?, clientSecret: String?, code: String?, continuation: Continuation): Any? = bridge(continuation) {
        val address = preferences.state.value.address
        val token = withContext(Dispatchers.IO) {
            InstanceClient.post(
                address,
                "/oauth/token",
                mapOf("grant_type" to "authorization_code", "client_id" to clientId, "client_secret" to clientSecret, "code" to code)
            )
        }.jsonObject.getValue("access_token").jsonPrimitive.content
        preferences.state.update { it.copy(accessToken = token) }
    }
}
