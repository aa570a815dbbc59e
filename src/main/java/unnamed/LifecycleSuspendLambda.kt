/*
 * Starts the lifecycle's repeatWhileAtLeast with the block and gives back whatever it returns.
 * label is 0 before the call and 1 after it, when a resume's result is returned unchanged.
 */
package unnamed

// Runs the block while the lifecycle is at least minState, until the lifecycle is destroyed.
class LifecycleSuspendLambda(
    @JvmField val lifecycle: LifecycleRegistry,
    @JvmField val minState: LifecycleState?,
    @JvmField val block: Lambda2,
    continuation: Continuation?,
    @JvmField val variant: Int
) : SuspendLambda(2, continuation), Lambda2 {
    @JvmField
    var label: Int = 0

    override fun create(continuation: Continuation?, value: Any?): Continuation? =
        LifecycleSuspendLambda(lifecycle, minState, block, continuation, variant)

    override fun invokeSuspend(result: Any?): Any? {
        Results.throwOnFailure(result)
        when (label) {
            0 -> {
                label = 1
                // minState must be non-null; the call returns either its result or
                // COROUTINE_SUSPENDED, and in the latter case the resume arrives in state 1.
                return bridge(this) { lifecycle.repeatWhileAtLeast(minState!!, block) }
            }
            1 -> return result
            else -> {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }
}
