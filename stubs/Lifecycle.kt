// Stand-in for the platform lifecycle: a registry whose owner moves its state, and work that follows it.
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

enum class LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

class LifecycleRegistry(initial: LifecycleState) {
    private val states = MutableStateFlow(initial)

    var currentState: LifecycleState
        get() = states.value
        set(value) {
            states.value = value
        }

    // Runs the block each time the state rises to at least minState, cancels it when the state falls below,
    // and returns once the lifecycle is destroyed.
    suspend fun repeatWhileAtLeast(minState: LifecycleState, block: Lambda2) = kotlinx.coroutines.coroutineScope {
        // No check is made on minState here, unlike repeatOnLifecycle, which throws
        // IllegalArgumentException for INITIALIZED.
        var running: Job? = null
        states.takeWhile { it != LifecycleState.DESTROYED }.collect { state ->
            if (state >= minState) {
                if (running == null) running = launch { callLambda(block, this) }
            } else {
                running?.cancel()
                running = null
            }
        }
        running?.cancel()
    }
}
