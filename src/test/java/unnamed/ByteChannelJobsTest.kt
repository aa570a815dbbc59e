/*
 * Tests byte channel jobs by running them to completion with callLambda: the split job (variant
 * 1), the writer job (variant 2), request body logging (variant 9) and JSON array serialization of
 * a flow (variant 7). Source channels come from channelOf, which writes and flushes each chunk and
 * then closes the channel, so every job sees a finished source.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.IOException
import kotlin.reflect.typeOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ByteChannelJobsTest {
    /**
     * A null cause closes the channel normally; a non-null cause closes it as failed after the
     * chunks.
     */
    private fun channelOf(vararg chunks: String, cause: Throwable? = null) = ByteChannel().apply {
        for (chunk in chunks) chunk.toByteArray().let { write(it, 0, it.size); flush() }
        closeWithCause(cause)
    }

    @Test
    fun splitCopiesEveryChunkToBothTargets() = runBlocking<Unit> {
        val long = "x".repeat(5000)
        val first = ByteChannel()
        val second = ByteChannel()
        // The 5000-byte middle chunk checks that a large chunk arrives whole and in order on both
        // targets, which are closed once the source ends.
        callLambda(SuspendStateMachine(channelOf("ab", long, "cd"), first, second, null, 1), this)
        assertEquals("ab${long}cd", readText(first))
        assertEquals("ab${long}cd", readText(second))
        assertTrue(first.isClosedForRead() && second.isClosedForRead())
    }

    @Test
    fun splitClosesTargetsWithSourceFailure() = runBlocking<Unit> {
        val cause = IOException("source failed")
        val first = ByteChannel()
        val second = ByteChannel()
        // The source's own failure cause, not a new exception, closes both targets, hence
        // assertSame.
        callLambda(SuspendStateMachine(channelOf("ab", cause = cause), first, second, null, 1), this)
        assertSame(cause, first.closedCause())
        assertSame(cause, second.closedCause())
    }

    private fun writer(channel: ByteChannel, block: suspend (WriterScope) -> Unit) =
        SuspendStateMachine({ scope: Any?, continuation: Any? -> bridge(continuation as Continuation) { block(scope as WriterScope) } }, channel, null, 2)

    @Test
    fun writerBlockReachesClosedChannel() = runBlocking<Unit> {
        val channel = ByteChannel()
        callLambda(writer(channel) { "written".toByteArray().let { bytes -> it.channel.write(bytes, 0, bytes.size) } }, this)
        assertEquals("written", readText(channel))
        assertTrue(channel.isClosedForRead())
    }

    @Test
    fun writerFailureOrCancelledParentBecomesCloseCause() = runBlocking<Unit> {
        val failing = ByteChannel()
        val failure = IllegalStateException("write failed")
        // The thrown failure does not escape callLambda, which returns Unit; it becomes the
        // channel's close cause instead.
        assertEquals(Unit, callLambda(writer(failing) { throw failure }, this))
        assertSame(failure, failing.closedCause())
        val cancelled = ByteChannel()
        // With a parent Job that is already cancelled, even an empty block leaves the channel
        // closed with a CancellationException.
        callLambda(writer(cancelled) { }, CoroutineScope(Job().apply { cancel() }))
        assertIs<CancellationException>(cancelled.closedCause())
    }

    private fun logBody(body: ByteChannel): List<String> {
        val logs = ArrayList<String>()
        // The logger receives one entry: the request header, then the body between BODY START and
        // BODY END.
        runBlocking { callLambda(SuspendStateMachine(body, Charsets.UTF_8, StringBuilder("POST /entries\n"), HttpLogger { logs.add(it) }, null, 9), null) }
        return logs
    }

    @Test
    fun requestBodyIsLoggedBetweenMarkers() {
        assertEquals(listOf("POST /entries\nBODY START\n{\"a\":1}\nBODY END\n"), logBody(channelOf("{\"a\":", "1}")))
        // When the body channel fails, the placeholder text stands in for the body between the
        // markers.
        assertEquals(listOf("POST /entries\nBODY START\n[request body omitted]\nBODY END\n"), logBody(channelOf("x", cause = IOException())))
    }

    @Test
    fun flowIsSerializedAsJsonArray() = runBlocking<Unit> {
        val output = ByteChannel()
        val job = SuspendStateMachine(SerializationConverter(Json), flowOf(1, 2, 3), TypeInfo(typeOf<Int>()), Charsets.UTF_8, null, 7)
        callLambda(job, output)
        // output is closed after the job so that readText reaches the end of the channel.
        output.close()
        assertEquals("[1,2,3]", readText(output))
    }
}
