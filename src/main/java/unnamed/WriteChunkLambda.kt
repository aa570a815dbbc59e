/*
 * A single-step suspend lambda: invokeSuspend writes and flushes with no suspension point and
 * returns Unit.
 */
package unnamed

// Writes buffer[0, count) to the target and flushes; variants 0 and 1 serve the first and second target.
class WriteChunkLambda(
    @JvmField val target: ByteChannel,
    @JvmField val buffer: ByteArray,
    @JvmField val count: Int,
    continuation: Continuation?,
    @JvmField val variant: Int
) : SuspendLambda(2, continuation), Lambda2 {
    @JvmField
    var label: Int = 0

    override fun create(continuation: Continuation?, value: Any?): Continuation? =
        WriteChunkLambda(target, buffer, count, continuation, variant)

    override fun invokeSuspend(result: Any?): Any? {
        if (label != 0) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        Results.throwOnFailure(result)
        // count may be smaller than buffer.size; bytes past count are not written.
        target.write(buffer, 0, count)
        target.flush()
        return UnitValue.INSTANCE
    }
}
