/*
 * Checks the setup and teardown around a Recomposer running a recomposition block. During the
 * block, the runner job is the block's parent job, the recomposer is listed as running, one
 * snapshot apply observer is added, and the composition's scope is invalidated. Afterwards all of
 * that is undone, also when the block throws. Closed, shutting-down and already running
 * recomposers are refused.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class RecomposerTest {
    private val composition = CompositionImpl()
    /**
     * The scope goes into the composition's slot table, and the first test expects
     * composition.invalidations to hold exactly this scope once the block runs.
     */
    private val scope = RecomposeScope(composition).also { composition.slotTable.slots.add(it) }
    private val recomposer = Recomposer(listOf(composition))

    private fun run(block: RecompositionBlock) = runBlocking<Unit> {
        callLambda(SuspendStateMachine(recomposer, block, FrameClock(), null, 14), this)
    }

    /**
     * Every run must leave the recomposer in this state, whether the block returned or threw;
     * observers is the apply-observer count taken before the run.
     */
    private fun assertUndone(observers: Int) {
        assertNull(recomposer.runnerJob)
        assertFalse(recomposer.recomposerInfo in Recomposer.runningRecomposers.value)
        assertEquals(observers, Snapshots.applyObservers.size)
    }

    @Test
    fun runsBlockAsSoleRunnerAndUndoesAll() {
        val observers = Snapshots.applyObservers.size
        val state = StateSource(0)
        var caller: Any? = null
        run { blockScope, _, _ ->
            caller = (blockScope as CoroutineScope).coroutineContext[Job]?.parent
            assertSame(caller, recomposer.runnerJob)
            assertTrue(recomposer.recomposerInfo in Recomposer.runningRecomposers.value)
            assertEquals(observers + 1, Snapshots.applyObservers.size)
            assertEquals(listOf<Any?>(scope), composition.invalidations)
            // A write applied by advancing the global snapshot reaches the recomposer's apply
            // observer, which records the state and moves the state flow to PendingWork.
            state.setValue(1)
            Snapshots.advanceGlobalSnapshot(Snapshots.emptyObserver)
            assertTrue(state in recomposer.snapshotInvalidations)
            assertEquals(RecomposerState.PendingWork, recomposer.stateFlow.value)
            UnitValue.INSTANCE
        }
        assertUndone(observers)
        // The recorded invalidation is still there after the run, so the recomposer ends at
        // InactivePendingWork.
        assertEquals(RecomposerState.InactivePendingWork, recomposer.stateFlow.value)
    }

    @Test
    fun rejectsClosedShutDownOrRunningRecomposer() {
        val cause = IllegalStateException("closed")
        recomposer.closeCause = cause
        // The close cause itself is rethrown, as the same object.
        assertSame(cause, assertFailsWith<IllegalStateException> { run { _, _, _ -> UnitValue.INSTANCE } })
        recomposer.closeCause = null
        recomposer.stateFlow.value = RecomposerState.ShuttingDown
        assertEquals("Recomposer shut down", assertFailsWith<IllegalStateException> { run { _, _, _ -> UnitValue.INSTANCE } }.message)
        recomposer.stateFlow.value = RecomposerState.Idle
        val other = Job()
        recomposer.runnerJob = other
        assertEquals("Recomposer already running", assertFailsWith<IllegalStateException> { run { _, _, _ -> UnitValue.INSTANCE } }.message)
        // A refused start leaves the other runner job in place.
        assertSame(other, recomposer.runnerJob)
    }

    @Test
    fun blockFailureIsRethrownAfterCleanup() {
        val observers = Snapshots.applyObservers.size
        assertFailsWith<ArithmeticException> { run { _, _, _ -> throw ArithmeticException() } }
        assertUndone(observers)
    }
}
