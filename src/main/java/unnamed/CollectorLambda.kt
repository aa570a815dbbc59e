/*
 * A two-argument suspend lambda that finishes in one step. It rejects a resume, then turns the
 * focus value that create stored into opening or releasing the field's input session.
 */
package unnamed

// Collects the focus of a text field: opens the field's input session on true, releases it on false.
class CollectorLambda(
    @JvmField val state: TextFieldState?,
    @JvmField val textState: TextState?,
    @JvmField val config: TextConfig?,
    @JvmField val handler: TextHandler?,
    @JvmField val variant: Int,
    continuation: Continuation? = null
) : SuspendLambda(2, continuation), Lambda2 {
    @JvmField
    var label: Int = 0

    @JvmField
    var value: Any? = null

    /**
     * Each start gets a fresh instance carrying the collected focus value, which invokeSuspend
     * reads.
     */
    override fun create(continuation: Continuation?, value: Any?): Continuation? =
        CollectorLambda(state, textState, config, handler, variant, continuation).also { it.value = value }

    override fun invokeSuspend(result: Any?): Any? {
        if (label != 0) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        Results.throwOnFailure(result)
        if (value == true) {
            // An existing session is kept, so a repeated true does not replace it; any value other
            // than true, null included, releases.
            if (state!!.inputSession == null) state.inputSession = FieldInputSession(textState, config, handler)
        } else {
            CommonHelpers.release(state)
        }
        return UnitValue.INSTANCE
    }
}
