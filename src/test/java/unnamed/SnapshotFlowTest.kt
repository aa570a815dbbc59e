/*
 * Checks that a flow built from a snapshot-reading lambda emits its first result and emits again
 * only when an applied change alters that result. It also checks that the flow removes its apply
 * observer once its collector is cancelled.
 */
package unnamed

import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SnapshotFlowTest {
    @Test
    fun emitsFirstValueThenEachChange() = runBlocking<Unit> {
        val source = StateSource(1)
        val observers = Snapshots.applyObservers.size
        val values = kotlinx.coroutines.channels.Channel<Any?>(UNLIMITED)
        // Maps the state to 1 or 0, so writes that keep the parity leave the result unchanged.
        val parity: Lambda0 = { (source.getValue() as Int) % 2 }
        val job = launch { callLambda(SuspendStateMachine(parity, null), FlowCollector<Any?> { values.send(it) }) }
        assertEquals(1, values.receive())
        source.setValue(2)
        Snapshots.advanceGlobalSnapshot(Snapshots.emptyObserver)
        assertEquals(0, values.receive())
        // 4 has the same parity as 2: the change is read, but the equal value is not emitted.
        source.setValue(4)
        Snapshots.advanceGlobalSnapshot(Snapshots.emptyObserver)
        // 100 ms without a value counts as no emission.
        assertNull(withTimeoutOrNull(100) { values.receive() })
        job.cancel()
        job.join()
        // Cancelling the collector must unregister the observer it added.
        assertEquals(observers, Snapshots.applyObservers.size)
    }
}
