// Stand-in for the HTTP client's byte channels, packets and buffer pool.
package unnamed

import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import kotlin.math.min

typealias ByteReadChannel = ByteChannel

typealias OutputChannel = ByteChannel

// One byte channel: written bytes reach the reader on flush; the reader sees the end once the writer closed and all was read.
class ByteChannel {
    private val chunks = kotlinx.coroutines.channels.Channel<ByteArray>(UNLIMITED)
    private val unflushed = ByteArrayOutputStream()
    private var pending: ByteArray? = null
    private var pendingOffset = 0

    @Volatile
    private var cause: Throwable? = null

    fun write(buffer: ByteArray, offset: Int, length: Int) {
        synchronized(unflushed) { unflushed.write(buffer, offset, length) }
    }

    /**
     * Flushed bytes go to an unbounded queue here, so a writer never waits for the reader, unlike
     * Ktor's ByteChannel, whose flush suspends while too many bytes are still unread.
     */
    fun flush() {
        val bytes = synchronized(unflushed) { unflushed.toByteArray().also { unflushed.reset() } }
        if (bytes.isNotEmpty()) chunks.trySend(bytes)
    }

    fun close() {
        flush()
        chunks.close()
    }

    fun closeWithCause(cause: Throwable?) {
        if (cause == null) return close()
        if (chunks.close(cause)) this.cause = cause
    }

    fun flushAndClose(continuation: Continuation): Any? {
        close()
        return UnitValue.INSTANCE
    }

    fun isClosedForRead(): Boolean = pending == null && chunks.isClosedForReceive

    fun closedCause(): Throwable? = cause

    fun cancel(cause: Throwable?) {
        closeWithCause(cause)
        pending = null
    }

    // Reads what is there, waiting if nothing is, up to size bytes; -1 at the end.
    suspend fun readAvailable(buffer: ByteArray, size: Int): Int {
        val chunk = pending ?: chunks.receiveCatching().let { received ->
            received.exceptionOrNull()?.let { throw it }
            received.getOrNull() ?: return -1
        }
        val count = min(size, chunk.size - pendingOffset)
        chunk.copyInto(buffer, 0, pendingOffset, pendingOffset + count)
        pendingOffset += count
        if (pendingOffset == chunk.size) {
            pending = null
            pendingOffset = 0
        } else {
            pending = chunk
        }
        return count
    }
}

class ByteReadPacket(@JvmField val bytes: ByteArray)

object ChannelReads {
    fun readAvailable(channel: ByteReadChannel, buffer: ByteArray, size: Int, continuation: Continuation): Any? =
        bridge(continuation) { channel.readAvailable(buffer, size) }

    fun readRemaining(channel: ByteReadChannel?, continuation: Continuation): Any? = bridge(continuation) {
        val all = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = channel!!.readAvailable(buffer, buffer.size)
            if (count < 0) break
            all.write(buffer, 0, count)
        }
        ByteReadPacket(all.toByteArray())
    }
}

object PacketReads {
    /**
     * The third argument is ignored and the whole packet is decoded, unlike Ktor's readText, which
     * stops after at most the given number of characters.
     */
    fun readText(packet: ByteReadPacket?, charset: Charset, defaults: Int): String = String(packet!!.bytes, charset)
}

class BufferPool(private val bufferSize: Int, private val capacity: Int) {
    private val free = ArrayDeque<ByteArray>()

    fun borrow(): Any = synchronized(free) { free.removeLastOrNull() } ?: ByteArray(bufferSize)

    fun recycle(buffer: ByteArray) {
        synchronized(free) { if (free.size < capacity) free.addLast(buffer) }
    }
}

object BufferPools {
    @JvmField
    val DEFAULT = BufferPool(4096, 128)
}

// The scope a writer block runs in, holding the channel it writes to.
class WriterScope(@JvmField val channel: ByteChannel, override val coroutineContext: CoroutineContext) : CoroutineScope
