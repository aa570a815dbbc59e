/*
 * Registers the app with a catalog instance and trades an authorization code for an access token.
 * Both requests go through InstanceClient on Dispatchers.IO, and what comes back is written into
 * the shared InstancePreferences state. Both methods take a raw Continuation and hand their
 * suspend bodies to bridge. The order matters: registerClient stores the address along with the
 * credentials, and exchangeToken reads that address back instead of taking one.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException

class AuthRepository(@JvmField val preferences: InstancePreferences) {
    /**
     * Registers this app at the instance once and keeps the registration. Like a suspend call typed Result, it gives a
     * ResultHolder, returned or resumed, holding ValuePair(clientId, clientSecret) or a FailureResult.
     */
    fun registerClient(address: String?, continuation: Continuation): Any? = bridge(continuation) {
        val saved = preferences.state.value
        // The saved registration is reused only when it was made for this same address; a new
        // address, or no clientId yet, registers again and overwrites it.
        if (saved.clientId != null && saved.address == address) {
            ResultHolder(ValuePair(saved.clientId, saved.clientSecret))
        } else try {
            val app = withContext(Dispatchers.IO) {
                InstanceClient.post(address!!, "/api/v1/apps", mapOf("client_name" to "catalog", "redirect_uris" to "urn:ietf:wg:oauth:2.0:oob"))
            }.jsonObject
            val clientId = app.getValue("client_id").jsonPrimitive.content
            val clientSecret = app.getValue("client_secret").jsonPrimitive.content
            // The address is stored with the credentials, which is where exchangeToken later finds
            // it.
            preferences.state.update { it.copy(address = address!!, clientId = clientId, clientSecret = clientSecret) }
            ResultHolder(ValuePair(clientId, clientSecret))
        } catch (e: IOException) {
            // An error status also lands here, because InstanceClient throws IOException for any
            // status but 200; other exceptions are not caught.
            ResultHolder(FailureResult(e))
        }
    }

    // Exchanges the client's credentials and the authorization code for an access token and stores it.
    fun exchangeToken(clientId: String?, clientSecret: String?, code: String?, continuation: Continuation): Any? = bridge(continuation) {
        // The address comes from the stored state, so this only works after registerClient has
        // saved one; a failed request throws out of the call and leaves the stored token
        // unchanged.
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
