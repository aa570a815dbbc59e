/*
 * Holds the sign-in screen's state in a MutableStateFlow of AuthUiState, next to the
 * AuthRepository that does the network work. AuthUiState's companion builds copies from a bit
 * mask. Each set bit keeps the current value of one property, counted in constructor order from
 * bit 0, and each clear bit takes the passed argument instead.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

class AuthViewModel(@JvmField val repository: AuthRepository) {
    @JvmField
    val uiState = MutableStateFlow(AuthUiState())
}

data class AuthUiState(
    val step: Int = 0,
    val isInstanceValid: Boolean = false,
    val instanceError: String? = null,
    val isRegistered: Boolean = false,
    val clientId: String? = null,
    val authorizeUrl: String? = null,
    val errorMessage: String? = null,
    val attempts: Int = 0,
    val isSignedIn: Boolean = false,
    val isLoading: Boolean = false
) {
    companion object {
        // A copy that keeps state's value for each property whose bit is set in mask.
        fun copyWithDefaults(
            state: AuthUiState,
            step: Int,
            isInstanceValid: Boolean,
            instanceError: String?,
            isRegistered: Boolean,
            clientId: String?,
            authorizeUrl: String?,
            errorMessage: String?,
            attempts: Int,
            isSignedIn: Boolean,
            isLoading: Boolean,
            mask: Int
        ): AuthUiState {
            // Bit n is tested by shifting 1 left n places, so mask 513 (bits 0 and 9) keeps step
            // and isLoading.
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            // Worked example: mask 5 (bits 0 and 2) keeps state.step and state.instanceError and
            // takes the other eight properties from the arguments, even when those arguments equal
            // the defaults.
            return AuthUiState(
                if (keep(0)) state.step else step,
                if (keep(1)) state.isInstanceValid else isInstanceValid,
                if (keep(2)) state.instanceError else instanceError,
                if (keep(3)) state.isRegistered else isRegistered,
                if (keep(4)) state.clientId else clientId,
                if (keep(5)) state.authorizeUrl else authorizeUrl,
                if (keep(6)) state.errorMessage else errorMessage,
                if (keep(7)) state.attempts else attempts,
                if (keep(8)) state.isSignedIn else isSignedIn,
                if (keep(9)) state.isLoading else isLoading
            )
        }
    }
}
