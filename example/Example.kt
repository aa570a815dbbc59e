/*
 * Fills a source channel with three newline-ended lines, writing and flushing each, and closes it.
 * Then it runs the split job into two targets and reads each target to its end, printing it as
 * UTF-8 text.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// Splits one byte channel into two with variant 1, started as a caller starts a suspend lambda.
fun main() = runBlocking {
    val source = ByteChannel()
    for (line in listOf("first line\n", "second line\n", "third line\n")) {
        val bytes = line.toByteArray()
        source.write(bytes, 0, bytes.size)
        source.flush()
    }
    source.close()
    val firstTarget = ByteChannel()
    val secondTarget = ByteChannel()
    callLambda(SuspendStateMachine(source, firstTarget, secondTarget, null, 1), this)
    for ((name, target) in listOf("first" to firstTarget, "second" to secondTarget)) {
        // suspendCoroutineUninterceptedOrReturn hands main's continuation to readRemaining and, if
        // that suspends, waits for the resumed value, which is then cast to ByteReadPacket.
        val packet = suspendCoroutineUninterceptedOrReturn { ChannelReads.readRemaining(target, it) } as ByteReadPacket
        print("$name target received:\n" + PacketReads.readText(packet, Charsets.UTF_8, 2))
    }
}
