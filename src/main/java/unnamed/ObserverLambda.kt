/*
 * Changed sets from every apply pile into snapshotInvalidations under stateLock, and the state is
 * derived under the same lock; the snapshot argument is not read.
 */
package unnamed

// The recomposer's apply observer: records the applied changes for the runner and re-derives the state.
class ObserverLambda(@JvmField val variant: Int, @JvmField val recomposer: Recomposer) : Lambda2 {
    override fun invoke(changed: Any?, snapshot: Any?): Any? {
        synchronized(recomposer.stateLock) {
            recomposer.snapshotInvalidations.addAll(changed as Set<*>)
            recomposer.deriveStateLocked()
        }
        return UnitValue.INSTANCE
    }
}
