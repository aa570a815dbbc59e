/*
 * Has two states: label 0 calls receive, and label 1 returns the resumed value, so the lambda's
 * result is the received event.
 */
package unnamed

// Receives the next event from the channel.
class ReceiveLambda(@JvmField val events: Channel, continuation: Continuation?, @JvmField val variant: Int) :
    SuspendLambda(2, continuation), Lambda2 {
    @JvmField
    var label: Int = 0

    override fun create(continuation: Continuation?, value: Any?): Continuation? = ReceiveLambda(events, continuation, variant)

    override fun invokeSuspend(result: Any?): Any? {
        Results.throwOnFailure(result)
        when (label) {
            0 -> {
                label = 1
                // receive returns the event directly or COROUTINE_SUSPENDED; in the latter case
                // the event arrives later as result.
                return events.receive(this)
            }
            1 -> return result
            else -> {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }
}
