/*
 * A suspend state machine in which label records the await it stopped at: 0 before the Down, 1
 * once the Down has arrived, 2 while waiting for Up or Cancel. On resume, result carries the
 * awaited PointerEvent, so event starts from result. When an await returns without suspending, the
 * code falls through to the next stage.
 */
package unnamed

// One tap gesture: waits for a down, starts onPress, then releases on up (and taps) or cancels.
class GestureLambda(
    continuation: Continuation?,
    @JvmField val scope: CoroutineScope?,
    @JvmField val onTap: Lambda1?,
    @JvmField val onPress: Lambda3?,
    @JvmField val pressScope: PressScope?
) : SuspendLambda(2, continuation), Lambda2 {
    @JvmField
    var label: Int = 0

    /** The pointer input the gesture is read from. */
    @JvmField
    var input: Any? = null

    override fun create(continuation: Continuation?, value: Any?): Continuation? =
        GestureLambda(continuation, scope, onTap, onPress, pressScope).also { it.input = value }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        Results.throwOnFailure(result)
        var event = result
        if (label == 0) {
            label = 1
            event = Gestures.awaitEvent(input as GestureScope?, arrayOf(PointerEventType.Down), this)
            if (event === suspended) return suspended
        }
        if (label == 1) {
            val position = (event as PointerEvent).position
            // The press scope is reset before onPress is launched. onPress then runs in its own
            // coroutine in scope, so this gesture goes on waiting for Up or Cancel while onPress
            // runs.
            pressScope!!.reset()
            if (onPress != null) {
                CoroutineBuilders.launch(scope, null, { _, continuation -> onPress.invoke(pressScope, position, continuation) }, 3)
            }
            label = 2
            event = Gestures.awaitEvent(input as GestureScope?, arrayOf(PointerEventType.Up, PointerEventType.Cancel), this)
            if (event === suspended) return suspended
        } else if (label != 2) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        // Only Up counts as a tap, reported at the up position; Cancel cancels the press and calls
        // no tap.
        if ((event as PointerEvent).type == PointerEventType.Up) {
            pressScope!!.release()
            onTap?.invoke(event.position)
        } else {
            pressScope!!.cancel()
        }
        return UnitValue.INSTANCE
    }
}
