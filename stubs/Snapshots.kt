// Stand-in for the UI toolkit's snapshot state system: observable state holders, recorded changes and apply observers.
package unnamed

import kotlinx.coroutines.flow.flow

object Snapshots {
    @JvmField
    val lock = Any()

    // Apply observers, each a Lambda2 of the changed set and the snapshot.
    @JvmField
    var applyObservers: List<Lambda2> = emptyList()

    @JvmField
    val emptyObserver: Lambda1 = { }

    // The observer told of every state read on this thread, if any.
    @JvmField
    val readObserver = ThreadLocal<Lambda1?>()

    private var changes = HashSet<Any?>()

    fun recordRead(state: Any) {
        readObserver.get()?.invoke(state)
    }

    fun recordWrite(state: Any) {
        synchronized(lock) { changes.add(state) }
    }

    // Hands the changes recorded since the last advance to the observer, then to every apply observer.
    fun advanceGlobalSnapshot(observer: Lambda1) {
        val changed: Set<Any?>
        val observers: List<Lambda2>
        synchronized(lock) {
            changed = changes
            changes = HashSet()
            observers = applyObservers
        }
        observer.invoke(changed)
        if (changed.isNotEmpty()) {
            // The second argument is the Snapshots object itself, not the applied snapshot that
            // Compose passes to apply observers.
            for (applyObserver in observers) applyObserver.invoke(changed, this)
        }
    }
}

// A snapshot state: reads are reported to the read observer, a write of a new value is recorded as a change.
open class StateSource(value: Any?) {
    @Volatile
    private var current = value

    fun getValue(): Any? {
        Snapshots.recordRead(this)
        return current
    }

    fun setValue(value: Any?) {
        if (current != value) {
            // The write is seen at once by every reader, with no per-snapshot records, unlike
            // Compose, where a write in a mutable snapshot stays isolated until that snapshot is
            // applied.
            current = value
            Snapshots.recordWrite(this)
        }
    }
}

class MutableIntState(value: Int) : StateSource(value) {
    fun getIntValue(): Int = getValue() as Int

    fun setIntValue(value: Int) = setValue(value)
}

class MutableFloatState(value: Float) : StateSource(value) {
    fun getFloatValue(): Float = getValue() as Float

    fun setFloatValue(value: Float) = setValue(value)
}

interface ObserverRegistration {
    fun remove(channel: Channel)

    fun dispose()
}

// The apply observer of snapshot flows: notifies each channel whose read states changed.
class ObservationHandle : ObserverRegistration, Lambda2 {
    private val readSets = HashMap<Channel, Set<Any?>>()

    fun watch(channel: Channel, reads: Set<Any?>) {
        synchronized(Snapshots.lock) {
            readSets[channel] = reads
            if (this !in Snapshots.applyObservers) {
                Snapshots.applyObservers = ListHelpers.plus(Snapshots.applyObservers, this)
            }
        }
    }

    override fun invoke(changed: Any?, snapshot: Any?): Any? {
        val notified = synchronized(Snapshots.lock) {
            readSets.filterValues { reads -> (changed as Set<*>).any { it in reads } }.keys
        }
        for (channel in notified) channel.trySend(UnitValue.INSTANCE)
        return UnitValue.INSTANCE
    }

    override fun remove(channel: Channel) {
        synchronized(Snapshots.lock) { readSets.remove(channel) }
    }

    override fun dispose() = ApplyObserverHandle(this).dispose()
}

class SnapshotFlowObserver {
    @JvmField
    var observerHandle: Any? = null

    // Runs the producer, recording the states it reads as those the channel waits on.
    fun readValue(channel: Channel, producer: Lambda0?): Any? {
        val reads = HashSet<Any?>()
        val previous = Snapshots.readObserver.get()
        Snapshots.readObserver.set { reads.add(it) }
        val value = try {
            producer!!.invoke()
        } finally {
            Snapshots.readObserver.set(previous)
        }
        (observerHandle as ObservationHandle).watch(channel, reads)
        return value
    }
}

object SnapshotFlows {
    // A flow whose collection is the state machine's snapshot-flow body.
    fun snapshotFlow(producer: Lambda0?): Flow = flow { callLambda(SuspendStateMachine(producer, null), this) }
}
