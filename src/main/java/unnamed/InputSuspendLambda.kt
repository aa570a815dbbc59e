/*
 * Waits for the holder's session, then restarts input for it on the InputView held by
 * inputManager. label is 0 on the first run and 1 when resumed with the session as result.
 */
package unnamed

// Once the holder's session is published, restarts input for it on the input manager's view.
class InputSuspendLambda(
    @JvmField val holder: SessionHolder,
    @JvmField val inputManager: SharedHolder,
    continuation: Continuation?,
    @JvmField val variant: Int
) : SuspendLambda(2, continuation), Lambda2 {
    @JvmField
    var label: Int = 0

    override fun create(continuation: Continuation?, value: Any?): Continuation? =
        InputSuspendLambda(holder, inputManager, continuation, variant)

    override fun invokeSuspend(result: Any?): Any? {
        Results.throwOnFailure(result)
        val session = when (label) {
            0 -> {
                label = 1
                val published = bridge(this) { holder.awaitSession() }
                // If awaitSession suspends, this returns, and the session later arrives as result
                // with label 1; if it returns at once, the value falls through to restartInput.
                if (published === CoroutineSingletons.COROUTINE_SUSPENDED) return published
                published
            }
            1 -> result
            else -> {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        (inputManager.inner as InputView).restartInput(session as TextInputSession)
        return UnitValue.INSTANCE
    }
}
