package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

// The instance the app signs in to: its base address, this app's registration there and the access token.
data class InstanceSettings(
    val address: String,
    val clientId: String? = null,
    val clientSecret: String? = null,
    val accessToken: String? = null
)

class InstancePreferences(settings: InstanceSettings) {
    @JvmField
    val state = MutableStateFlow(settings)
}
