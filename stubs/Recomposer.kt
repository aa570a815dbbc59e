// Stand-in for the UI toolkit's recomposer and compositions: runner claim, derived state and invalidation records.
package unnamed

import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.flow.MutableStateFlow

typealias PersistentSet = kotlinx.collections.immutable.PersistentSet<Any?>

// A block run by the recomposer runner: (scope, frame clock, continuation).
typealias RecompositionBlock = Lambda3

enum class RecomposerState { ShutDown, ShuttingDown, Inactive, InactivePendingWork, Idle, PendingWork }

class Recomposer(private val compositions: List<CompositionImpl>) {
    @JvmField
    val stateLock = Any()

    @JvmField
    var closeCause: Throwable? = null

    @JvmField
    val stateFlow = MutableStateFlow(RecomposerState.Inactive)

    @JvmField
    var runnerJob: Job? = null

    @JvmField
    val recomposerInfo = Any()

    // Changes applied to snapshots while the runner observes them.
    @JvmField
    val snapshotInvalidations = LinkedHashSet<Any?>()

    fun knownCompositionsLocked(): List<Any?> = compositions

    // Derives the state from the runner and pending changes; returns the continuation to resume, none here.
    fun deriveStateLocked(): Any? {
        if (stateFlow.value <= RecomposerState.ShuttingDown) return null
        val pending = snapshotInvalidations.isNotEmpty()
        stateFlow.value = when {
            runnerJob == null -> if (pending) RecomposerState.InactivePendingWork else RecomposerState.Inactive
            else -> if (pending) RecomposerState.PendingWork else RecomposerState.Idle
        }
        return null
    }

    companion object {
        @JvmField
        val runningRecomposers = MutableStateFlow<PersistentSet>(persistentSetOf())
    }
}

class SlotTable {
    @JvmField
    val slots = ArrayList<Any?>()
}

class CompositionImpl {
    @JvmField
    val slotTable = SlotTable()

    // Scopes invalidated since the last recomposition.
    @JvmField
    val invalidations = ArrayList<Any?>()

    fun invalidate(scope: RecomposeScope, instance: Any?) {
        // The instance is ignored and a repeated scope is added again, whereas the toolkit's
        // composition also records the instance for each invalidated scope.
        invalidations.add(scope)
    }
}

class RecomposeScope(@JvmField val owner: CompositionImpl?)

class ApplyObserverHandle(private val observer: Lambda2) {
    fun dispose() {
        synchronized(Snapshots.lock) { Snapshots.applyObservers = Snapshots.applyObservers - observer }
    }
}
