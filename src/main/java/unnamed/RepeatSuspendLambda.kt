/*
 * Runs the whole collection through bridge as one suspending step. label is 0 before it starts and
 * 1 when it resumes with the result, which is returned. upstream and producer must be non-null.
 */
package unnamed

import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

// Collects the upstream flow in the given context and sends each value into the producer.
class RepeatSuspendLambda(
    @JvmField val collectContext: CoroutineContext?,
    @JvmField val upstream: Flow?,
    @JvmField val producer: ProducerScope?,
    continuation: Continuation?,
    @JvmField val variant: Int
) : SuspendLambda(2, continuation), Lambda2 {
    @JvmField
    var label: Int = 0

    override fun create(continuation: Continuation?, value: Any?): Continuation? =
        RepeatSuspendLambda(collectContext, upstream, producer, continuation, variant)

    override fun invokeSuspend(result: Any?): Any? {
        Results.throwOnFailure(result)
        when (label) {
            0 -> {
                label = 1
                return bridge(this) {
                    // A null collectContext becomes EmptyCoroutineContext, so collection stays in
                    // the caller's context. Each value is sent before the next one is collected,
                    // and the step ends when upstream completes.
                    withContext(collectContext ?: EmptyCoroutineContext) { upstream!!.collect { producer!!.send(it) } }
                }
            }
            1 -> return result
            else -> {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }
}
