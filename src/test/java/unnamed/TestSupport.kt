/*
 * Polls a condition every 5 ms with a five-second limit, and reads a whole byte channel as UTF-8
 * text through the continuation-passing read helpers.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

suspend fun until(check: () -> Boolean) = withTimeout(5000) { while (!check()) delay(5) }

suspend fun readText(channel: ByteChannel): String =
    PacketReads.readText(suspendCoroutineUninterceptedOrReturn { ChannelReads.readRemaining(channel, it) } as ByteReadPacket, Charsets.UTF_8, 2)
