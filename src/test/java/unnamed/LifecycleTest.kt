/*
 * Checks that collecting an upstream flow follows a LifecycleRegistry's state. Collection runs
 * only at or above a minimum state, restarts the flow each time the state climbs back, and ends
 * when the lifecycle is destroyed. INITIALIZED is refused as the minimum.
 */
package unnamed

import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LifecycleTest {
    private fun repeatOn(lifecycle: LifecycleRegistry, minState: LifecycleState, upstream: Flow) =
        SuspendStateMachine(lifecycle, minState, EmptyCoroutineContext, upstream, null, 6)

    @Test
    fun collectsOnlyWhileAtLeastMinimum() = runBlocking<Unit> {
        val lifecycle = LifecycleRegistry(LifecycleState.CREATED)
        // Counts upstream starts, so 1 arrives after reaching RESUMED, and 2 arrives only after
        // dropping to CREATED and climbing back to STARTED.
        var starts = 0
        val upstream = flow {
            emit(++starts)
            awaitCancellation()
        }
        val values = produce<Any?> { callLambda(repeatOn(lifecycle, LifecycleState.STARTED, upstream), this) }
        delay(50)
        // At CREATED, which is below STARTED, nothing may have been emitted after 50 ms.
        assertNull(values.tryReceive().getOrNull())
        lifecycle.currentState = LifecycleState.RESUMED
        assertEquals(1, values.receive())
        lifecycle.currentState = LifecycleState.CREATED
        delay(50)
        lifecycle.currentState = LifecycleState.STARTED
        assertEquals(2, values.receive())
        lifecycle.currentState = LifecycleState.DESTROYED
        assertTrue(values.receiveCatching().isClosed)
    }

    @Test
    fun rejectsInitializedAndSkipsDestroyed() = runBlocking<Unit> {
        val never = flow<Any?> { error("collected") }
        val initialized = LifecycleRegistry(LifecycleState.RESUMED)
        // INITIALIZED is refused even on a RESUMED lifecycle. A DESTROYED lifecycle returns Unit
        // without collecting, and the error-throwing flow would expose any collection.
        val error = assertFailsWith<IllegalArgumentException> { callLambda(repeatOn(initialized, LifecycleState.INITIALIZED, never), null) }
        assertEquals("repeatOnLifecycle cannot start work with the INITIALIZED lifecycle state.", error.message)
        assertEquals(Unit, callLambda(repeatOn(LifecycleRegistry(LifecycleState.DESTROYED), LifecycleState.STARTED, never), null))
    }
}
